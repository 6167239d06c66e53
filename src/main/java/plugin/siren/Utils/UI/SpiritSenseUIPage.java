/*
 * Builds a Spirit Sense page for the player: it appends the palette-styled page document and the
 * navigation tabs, then fills in a status line, a square grid of chunks centred on the player's
 * chunk, and a description of the chunk underfoot. build stops early at each failed check (sense
 * disabled in config, missing components or world, locked stage) and leaves only a message in
 * #Standing with no grid. The stage from SpiritSenseRange decides the grid radius and whether
 * cells show exact qi or a magnitude band. The ritual requirement turns on the ritual markers and
 * the verdict line. handleDataEvent reacts only to navigation events, which SenseEventData.CODEC
 * decodes.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.SpiritSenseMap;
import plugin.siren.Utils.SpiritSenseRange;
import plugin.siren.Utils.SpiritSenseStage;
import plugin.siren.Utils.SpiritVeinManager;
import plugin.siren.Utils.Text;

/**
 * The Spirit Sense page: a grid of the chunks around the player showing
 * terrain colour, vein tier and qi, drawn in the player's palette.
 *
 * <p>The current sense stage decides the radius and whether each chunk shows
 * an exact qi reading or only a magnitude band. A locked sense shows the
 * realm and stage needed instead of the grid.
 */
public class SpiritSenseUIPage extends InteractiveCustomUIPage<SpiritSenseUIPage.SenseEventData> {

    /**
     * Each path is loaded through CultivationAPI.document with the player's palette, so the page,
     * every row and every cell take on that styling.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/SpiritSensePage.ui";
    private static final String ROW_PATH = "Pages/Cultivation/SpiritSenseRow.ui";
    private static final String CELL_PATH = "Pages/Cultivation/SpiritSenseCell.ui";
    /**
     * Rows are appended into this container, and row and cell selectors are built by indexing off
     * it, such as #Grid[2][4].
     */
    private static final String GRID = "#Grid";

    /** Terrain wash for a chunk with no known terrain colour. */
    private static final String UNCHARTED_COLOUR = "#14100A";

    /** Tier washes for rich and dragon veins. */
    private static final String RICH_WASH = "#D9A63E";
    private static final String DRAGON_WASH = "#5FBFA0";

    /**
     * The player may dismiss the page, and every event payload it receives is decoded by
     * SenseEventData.CODEC.
     */
    public SpiritSenseUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, SenseEventData.CODEC);
    }

    /**
     * The document is appended before any cmd.set call because the #Standing, #Grid and #Underfoot
     * elements it sets come from that document.
     */
    @Override
    public void build(@Nonnull final Ref<EntityStore> ref, @Nonnull final UICommandBuilder cmd,
                      @Nonnull final UIEventBuilder evt, @Nonnull final Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        cmd.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        // The navigation tabs are built before the config and stage checks, so a player can still
        // switch tabs from a disabled or locked page; an invalid or missing PlayerRef gives a page
        // without tabs.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef != null && playerRef.isValid()) {
            CultivationNav.build(cmd, evt, playerRef, "sense", palette);
        }

        SpiritVeinConfig config = Cultivation.getSpiritVeinConfig().get();
        if (!config.isSpiritSenseEnabled()) {
            cmd.set("#Standing.TextSpans", Text.of("server.customUI.cultivation.sense.disabled"));
            return;
        }

        CultivationComponent comp = store.getComponent(ref, CultivationComponent.getComponentType());
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        World world = store.getExternalData().getWorld();
        // Any missing piece gives the unavailable message and no grid.
        if (comp == null || transform == null || world == null) {
            cmd.set("#Standing.TextSpans", Text.of("server.customUI.cultivation.sense.unavailable"));
            return;
        }

        // The current stage decides both the radius and whether readings are
        // exact or shown as magnitude bands.
        SpiritSenseStage stage = SpiritSenseRange.stageOf(store, ref, comp, config);
        if (!stage.isUnlocked()) {
            cmd.set("#Standing.TextSpans", Text.of("server.customUI.cultivation.sense.locked")
                    .param("realm", realmName(config.getSpiritSenseQualitativeMinRealm()))
                    .param("stage", stageName(config.getSpiritSenseQualitativeMinStage())));
            return;
        }

        int radius = SpiritSenseRange.radiusChunks(store, ref, comp, config);
        boolean quantitative = stage.isPrecise();
        // The chunks parameter is the grid's width in chunks; a radius of 2 gives 5, for a 5 by 5
        // grid.
        cmd.set("#Standing.TextSpans", Text.of(quantitative
                        ? "server.customUI.cultivation.sense.standing.precise"
                        : "server.customUI.cultivation.sense.standing.vague")
                .param("stage", Text.of(stage.getTranslationKey()))
                .param("chunks", String.valueOf(radius * 2 + 1)));

        Vector3d pos = transform.getPosition();
        // Flooring before the int cast keeps negative positions in the right block: x = -0.5
        // floors to -1, where a plain cast would give 0 and could place the player one chunk off.
        int centreChunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int centreChunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
        // A requirement of zero or less hides every ritual marker in the grid and the verdict line
        // under it.
        float required = SpiritSenseRange.ritualRequirement(store, ref, comp);

        buildGrid(cmd, world, centreChunkX, centreChunkZ, radius, quantitative, required, palette);
        describeHere(cmd, world, centreChunkX, centreChunkZ, quantitative, required, palette);
    }

    /** Fill the grid with one row per line of chunks, one cell per chunk in it. */
    private void buildGrid(@Nonnull UICommandBuilder cmd, @Nonnull World world,
                           int centreChunkX, int centreChunkZ, int radius,
                           boolean quantitative, float required, @Nullable CultivationPalette palette) {
        // Clearing first matters because the row and cell selectors below count children from
        // index 0; leftover children would shift every index.
        cmd.clear(GRID);
        String row = CultivationAPI.document(palette, ROW_PATH);
        String cell = CultivationAPI.document(palette, CELL_PATH);
        // One timestamp serves the whole grid, so every cell is read as of the same moment.
        long now = System.currentTimeMillis();

        int rowIndex = 0;
        // Rows run along z and cells along x; with radius 1 the rows are z = -1, 0, 1, each
        // holding 3 cells, and the player's chunk lands at #Grid[1][1].
        for (int z = -radius; z <= radius; z++) {
            // The selector is taken before the append: the row about to be appended becomes child
            // number rowIndex of the cleared grid.
            String rowSelector = GRID + "[" + rowIndex + "]";
            cmd.append(GRID, row);
            rowIndex++;

            int cellIndex = 0;
            for (int x = -radius; x <= radius; x++) {
                String cellSelector = rowSelector + "[" + cellIndex + "]";
                cmd.append(rowSelector, cell);
                cellIndex++;
                // Only offset (0, 0) is the player's own chunk, which gets the #Focus highlight.
                boolean hereChunk = x == 0 && z == 0;
                buildCell(cmd, world, cellSelector, centreChunkX + x, centreChunkZ + z,
                        hereChunk, quantitative, required, now);
            }
        }
    }

    private void buildCell(@Nonnull UICommandBuilder cmd, @Nonnull World world,
                           @Nonnull String selector, int chunkX, int chunkZ,
                           boolean hereChunk, boolean quantitative, float required, long now) {
        SpiritVeinManager.VeinReading reading =
                SpiritSenseRange.read(world, chunkX, chunkZ, now);
        // An empty colour from the map falls back to the uncharted wash.
        String wash = SpiritSenseMap.colourOf(world, chunkX, chunkZ);
        cmd.setObject(selector + " #Terrain.Background",
                new PatchStyle().setColor(Value.of(wash.isEmpty() ? UNCHARTED_COLOUR : wash)));

        // Tier 0 hides the tier patch and leaves its background untouched; tier 1 gets the rich
        // wash and tier 2 or higher gets the dragon wash.
        boolean rich = reading.tier() >= 1;
        cmd.set(selector + " #Tier.Visible", rich);
        if (rich) {
            cmd.setObject(selector + " #Tier.Background", new PatchStyle()
                    .setColor(Value.of(reading.tier() >= 2 ? DRAGON_WASH : RICH_WASH)));
        }
        // Verdict 0 means the chunk can hold the ritual.
        cmd.set(selector + " #RitualMark.Visible", required > 0f
                && SpiritSenseRange.verdictFor(reading, required) == 0);
        cmd.set(selector + " #Focus.Visible", hereChunk);

        /* The stage picks the surface: exact reading or magnitude banding. */
        cmd.set(selector + " #Reading.Visible", quantitative);
        // #Reading and #Band are always set to opposite visibility, so a cell shows exactly one of
        // them.
        cmd.set(selector + " #Band.Visible", !quantitative);
        if (quantitative) {
            cmd.set(selector + " #Qi.TextSpans", qiAmount(reading.qi()));
            // The fill percent is rounded from the ratio: a ratio of 0.456 gives 45.6, shown as
            // 46.
            cmd.set(selector + " #QiFill.TextSpans",
                    Text.of("server.customUI.cultivation.sense.cell.percent")
                            .param("percent", String.valueOf(Math.round(reading.ratio() * 100f))));
        } else {
            cmd.set(selector + " #Band.TextSpans", Text.of(bandKey(reading.ratio())));
        }
    }

    /**
     * A cell's quantitative amount: whole qi below 10,000, thousands with
     * one decimal above, so large amounts fit the cell.
     */
    @Nonnull
    private static Message qiAmount(float qi) {
        // Negative qi shows as 0. Rounding comes before the threshold, so 9999.6 rounds to 10000
        // and takes the thousands form as "10.0"; 12345 shows as "12.3". Locale.ROOT keeps a
        // period as the decimal mark whatever the server locale.
        int whole = Math.round(Math.max(0f, qi));
        if (whole < 10_000) {
            return Text.of("server.customUI.cultivation.sense.cell.qi")
                    .param("qi", String.valueOf(whole));
        }
        return Text.of("server.customUI.cultivation.sense.cell.qi.thousands")
                .param("qi", String.format(Locale.ROOT, "%.1f", whole / 1000f));
    }

    /** The chunk the player stands in, spelt out below the grid. */
    private void describeHere(@Nonnull UICommandBuilder cmd, @Nonnull World world,
                              int chunkX, int chunkZ, boolean quantitative, float required,
                              @Nullable CultivationPalette palette) {
        // The tile underfoot is read again with a fresh timestamp, separate from the one the grid
        // used, so this line can differ slightly from the centre cell.
        SpiritVeinManager.VeinReading reading = SpiritSenseRange.read(
                world, chunkX, chunkZ, System.currentTimeMillis());
        // The precise form gives rounded qi out of rounded max qi; the vague form gives only the
        // tier and the magnitude band.
        cmd.set("#Underfoot.TextSpans", quantitative
                ? Text.of("server.customUI.cultivation.sense.here.precise")
                        .param("tier", Text.of(tierKey(reading.tier())))
                        .param("qi", String.valueOf(Math.round(reading.qi())))
                        .param("max", String.valueOf(Math.round(reading.maxQi())))
                : Text.of("server.customUI.cultivation.sense.here.vague")
                        .param("tier", Text.of(tierKey(reading.tier())))
                        .param("band", Text.of(bandKey(reading.ratio()))));

        boolean ritualView = required > 0f;
        cmd.set("#RitualVerdict.Visible", ritualView);
        if (ritualView) {
            // The same verdict picks both the message key and its colour, so the text and its tint
            // always agree.
            int verdict = SpiritSenseRange.verdictFor(reading, required);
            cmd.set("#RitualVerdict.TextSpans",
                    Text.of(verdictKey(verdict, quantitative))
                            .param("required", String.valueOf(Math.round(required)))
                            .param("qi", String.valueOf(Math.round(reading.qi())))
                            .color(verdictColour(palette, verdict)));
        }
    }

    /** The translation key for the ritual verdict line: 1 shallow, 2 depleted, otherwise ready. */
    @Nonnull
    private static String verdictKey(int verdict, boolean quantitative) {
        // Any verdict other than 1 or 2, 0 included, maps to the ready keys. Each outcome has a
        // precise and a vague variant, matching the stage.
        return switch (verdict) {
            case 1 -> quantitative
                    ? "server.customUI.cultivation.sense.verdict.shallow.precise"
                    : "server.customUI.cultivation.sense.verdict.shallow";
            case 2 -> quantitative
                    ? "server.customUI.cultivation.sense.verdict.depleted.precise"
                    : "server.customUI.cultivation.sense.verdict.depleted";
            default -> quantitative
                    ? "server.customUI.cultivation.sense.verdict.ready.precise"
                    : "server.customUI.cultivation.sense.verdict.ready";
        };
    }

    /** Palette colour for a verdict, with fallback hex values. */
    @Nonnull
    private static String verdictColour(@Nullable CultivationPalette palette, int verdict) {
        // The mapping follows verdictKey: 1 is negative, 2 is neutral and anything else is
        // positive. Each case passes its own fallback hex to CultivationPalette.hex.
        return switch (verdict) {
            case 1 ->
                    CultivationPalette.hex(palette, CultivationPalette.Semantic.NEGATIVE, "#E88A7A");
            case 2 ->
                    CultivationPalette.hex(palette, CultivationPalette.Semantic.NEUTRAL, "#E4D6B0");
            default ->
                    CultivationPalette.hex(palette, CultivationPalette.Semantic.POSITIVE, "#7DFFC2");
        };
    }

    /** The magnitude band a chunk falls in as the sense renders it. */
    @Nonnull
    private static String bandKey(float ratio) {
        // Both bounds are inclusive: 0.66 is deep, 0.5 is middling, and 0.2 or a negative ratio is
        // thin.
        if (ratio >= 0.66f) return "server.customUI.cultivation.sense.band.deep";
        if (ratio >= 0.33f) return "server.customUI.cultivation.sense.band.middling";
        return "server.customUI.cultivation.sense.band.thin";
    }

    @Nonnull
    private static String tierKey(int tier) {
        // Values other than 1 and 2 map to the normal tier key.
        return switch (tier) {
            case 1 -> "server.customUI.cultivation.sense.tier.rich";
            case 2 -> "server.customUI.cultivation.sense.tier.dragon";
            default -> "server.customUI.cultivation.sense.tier.normal";
        };
    }

    @Nonnull
    private static Message realmName(int ordinal) {
        CultivationRealm[] values = CultivationRealm.values();
        // An out-of-range realm ordinal in config is clamped instead of throwing.
        return Text.of(values[Math.max(0, Math.min(values.length - 1, ordinal))].getTranslationKey());
    }

    @Nonnull
    private static Message stageName(int ordinal) {
        // Stage ordinals from config are clamped the same way: -1 gives the first stage and an
        // ordinal past the end gives the last.
        CultivationStage[] values = CultivationStage.values();
        return Text.of(values[Math.max(0, Math.min(values.length - 1, ordinal))].getTranslationKey());
    }

    @Override
    public void handleDataEvent(@Nonnull final Ref<EntityStore> ref, @Nonnull final Store<EntityStore> store,
                                @Nonnull final SenseEventData data) {
        // Events without a Nav value carry nothing this page acts on and are ignored.
        if (data.nav == null) {
            return;
        }
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null) {
            return;
        }
        // Switch to the chosen navigation tab.
        CultivationNav.open(store, ref, playerRef, data.nav);
    }

    /**
     * Event payload for this page: the codec maps the "Nav" key to nav, the tab to open. A null
     * nav is ignored by handleDataEvent.
     */
    public static class SenseEventData {
        public static final BuilderCodec<SenseEventData> CODEC = BuilderCodec.builder(
                        SenseEventData.class, SenseEventData::new)
                .addField(new KeyedCodec<>("Nav", Codec.STRING),
                        (e, v) -> e.nav = v, e -> e.nav)
                .build();

        private String nav;
    }
}
