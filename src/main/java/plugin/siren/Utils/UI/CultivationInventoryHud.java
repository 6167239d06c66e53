/*
 * Builds and refreshes a right-side HUD panel that summarizes a player's cultivation progress,
 * body training, Dao, identity and arts. build appends the UI document, themed with the player's
 * palette when the player has an entity reference. refresh reads the player's components through
 * the given accessor and fills text and visibility of named elements through one UICommandBuilder.
 * Each section builder returns the pixel height it used, and refresh adds these to a fixed base so
 * the root anchor fits the visible rows. The selectors refresh sets, such as #InvRealm, address
 * elements of the document that build appends.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.API.CultivationTitle;
import plugin.siren.Compatibility.Marriage.MarriageCompat;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BodyTemperingComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.FistComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.BodyTemperingManager;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.FistManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.SpiritSenseRange;
import plugin.siren.Utils.SpiritSenseStage;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.Text;

@SuppressWarnings({"java:S2166","java:S6539"})
public class CultivationInventoryHud extends CustomUIHud {

    // Passed to the CustomUIHud constructor as this HUD's key.
    public static final String KEY = "plugin.siren:cultivation_inventory_hud";

    private static final String DOCUMENT_PATH = "Hud/Cultivation/CultivationInventoryHud.ui";

    // WIDTH, MARGIN and TOP place the panel; the remaining constants are pixel heights that
    // refresh and the section builders sum into the panel height.
    private static final int WIDTH = 320;
    private static final int MARGIN = 20;
    private static final int TOP = 90;
    private static final int PADDING = 24;
    private static final int TITLE_HEIGHT = 27;
    private static final int ROW = 17;
    private static final int REALM_ROW = 23;
    private static final int BAR_ROW = 10;
    private static final int POINTS_ROW = 20;
    private static final int HEADING_ROW = 28;
    // Added once with PADDING and TITLE_HEIGHT, giving a base height of 24 + 27 + 34 = 85 before
    // any section.
    private static final int WRAP_RESERVE = 34;

    public CultivationInventoryHud(@Nonnull PlayerRef playerRef) {
        super(playerRef, KEY);
    }

    @Override
    protected void build(@Nonnull UICommandBuilder commandBuilder) {
        // The reference can be null; the palette is then null and the document is appended with a
        // null palette.
        Ref<EntityStore> ref = getPlayerRef().getReference();
        CultivationPalette palette = ref != null ? CultivationAPI.getPalette(ref.getStore(), ref) : null;
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
    }

    // Returns without sending anything when the entity has no CultivationComponent, so the HUD
    // keeps whatever it last showed.
    public void refresh(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        CultivationComponent cultivation = accessor.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null) {
            return;
        }

        // A new builder per refresh, so only the commands set below are sent in this update.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        CultivationPalette palette = CultivationAPI.getPalette(accessor, ref);
        int height = PADDING + TITLE_HEIGHT + WRAP_RESERVE;
        commandBuilder.set("#InvTitle.TextSpans", Text.of("server.customUI.cultivation.invHud.title"));

        // Each builder adds its rows to the running height. For example, a player with no points,
        // no status and no other sections gets 85 + 67 = 152; adding a points row and a status row
        // makes it 152 + 20 + 17 = 189.
        height += buildProgression(commandBuilder, accessor, ref, cultivation, palette);
        height += buildBody(commandBuilder, accessor, ref);
        height += buildDao(commandBuilder, accessor, ref, cultivation);
        height += buildIdentity(commandBuilder, accessor, ref);
        height += buildArts(commandBuilder, accessor, ref, cultivation);

        // Set after every section has run so the anchor carries the final summed height.
        commandBuilder.setObject("#InvHudRoot.Anchor", anchor(height));
        update(false, commandBuilder);
    }

    // Only the height varies between calls; width 320, top 90 and right margin 20 stay fixed,
    // anchoring the panel to the right edge.
    private static @Nonnull Anchor anchor(int height) {
        Anchor anchor = new Anchor();
        anchor.setWidth(Value.of(WIDTH));
        anchor.setHeight(Value.of(height));
        anchor.setTop(Value.of(TOP));
        anchor.setRight(Value.of(MARGIN));
        return anchor;
    }

    // Always shows realm, stage, qi text and qi bar, then an optional skill-points row and an
    // optional status row, returning 67 to 104 pixels.
    private static int buildProgression(@Nonnull UICommandBuilder commandBuilder,
                                        @Nonnull ComponentAccessor<EntityStore> accessor,
                                        @Nonnull Ref<EntityStore> ref,
                                        @Nonnull CultivationComponent cultivation,
                                        @Nullable CultivationPalette palette) {
        // Realm, stage and qi lines plus the qi bar
        int height = REALM_ROW + ROW + ROW + BAR_ROW;
        commandBuilder.set("#InvRealm.TextSpans", CultivationManager.getRankLabel(accessor, ref, cultivation));
        commandBuilder.set("#InvStage.TextSpans", Text.of("server.customUI.cultivation.invHud.stage")
            .param("stage", CultivationManager.getSubRankLabel(accessor, ref, cultivation))
            .param("level", CultivationManager.getGlobalLevel(accessor, ref, cultivation)));

        // At max level no qi requirement is read; the text switches to the max message and the bar
        // is shown full.
        if (CultivationManager.isMaxLevel(accessor, ref, cultivation)) {
            commandBuilder.set("#InvQi.TextSpans", Text.of("server.customUI.cultivation.invHud.qiMax"));
            commandBuilder.set("#InvQiBar.Value", 1.0f);
        } else {
            float qi = CultivationManager.getQi(accessor, ref, cultivation);
            // The requirement is truncated to an int before both the percent and the bar are
            // computed.
            int required = (int) CultivationManager.getQiRequiredForNext(accessor, ref, cultivation);
            // qi is a float, so the division is not integer division: qi 450 with required 600
            // gives round(75.0) = 75. A requirement of zero or less shows 0 instead of dividing.
            int percent = required <= 0 ? 0 : Math.round(qi / required * 100.0f);
            commandBuilder.set("#InvQi.TextSpans", Text.of("server.customUI.cultivation.invHud.qi")
                .param("qi", (int) qi).param("required", required).param("percent", percent));
            // Unlike the percent text, the bar fraction is clamped to 0..1, so qi 900 over 600
            // shows 150 percent text but a full bar.
            commandBuilder.set("#InvQiBar.Value", required <= 0 ? 0.0f : Math.min(1.0f, Math.max(0.0f, qi / required)));
        }

        SkillTreeComponent skills = accessor.getComponent(ref, SkillTreeComponent.getComponentType());
        // A missing SkillTreeComponent counts as zero points.
        int points = skills == null ? 0 : skills.getAvailablePoints();
        // Visibility is set on every refresh in both directions, so the row hides again once
        // points reach zero.
        commandBuilder.set("#InvPoints.Visible", points > 0);
        if (points > 0) {
            commandBuilder.set("#InvPoints.TextSpans",
                Text.of("server.customUI.cultivation.invHud.points").param("points", points)
                    .color(CultivationPalette.hex(palette, CultivationPalette.Semantic.HEADING, "#F6D77B")));
            height += POINTS_ROW;
        }

        // The status checks below run in priority order and the first match wins: an attempt in
        // progress, then readiness for breakthrough, then for advancement, then meditation. A
        // meditating player who is ready for breakthrough therefore shows the ready status.
        CultivationStateComponent state = accessor.getComponent(ref, CultivationStateComponent.getComponentType());
        String statusKey = null;
        // Stays POSITIVE for the two ready states; attempts and meditation switch it to NEUTRAL.
        CultivationPalette.Semantic statusTone = CultivationPalette.Semantic.POSITIVE;

        if (state != null && state.isBreakthroughAttempting()) {
            statusKey = "server.customUI.cultivation.invHud.statusBreakthrough";
            statusTone = CultivationPalette.Semantic.NEUTRAL;
        } else if (state != null && state.isAdvancementAttempting()) {
            statusKey = "server.customUI.cultivation.invHud.statusAdvancement";
            statusTone = CultivationPalette.Semantic.NEUTRAL;
        } else if (CultivationManager.isReadyForBreakthrough(accessor, ref, cultivation)) {
            statusKey = "server.customUI.cultivation.invHud.statusReadyBreakthrough";
        } else if (CultivationManager.isReadyForAdvancement(accessor, ref, cultivation)) {
            statusKey = "server.customUI.cultivation.invHud.statusReadyAdvancement";
        } else if (state != null && state.isMeditating()) {
            statusKey = "server.customUI.cultivation.invHud.statusMeditating";
            statusTone = CultivationPalette.Semantic.NEUTRAL;
        }

        // No match leaves statusKey null, which hides the row and adds no height.
        commandBuilder.set("#InvStatus.Visible", statusKey != null);
        if (statusKey != null) {
            commandBuilder.set("#InvStatus.TextSpans", Text.of(statusKey)
                .color(CultivationPalette.hex(palette, statusTone,
                    statusTone == CultivationPalette.Semantic.NEUTRAL ? "#E4D6B0" : "#5FBFA0")));
            height += ROW;
        }
        return height;
    }

    // A subsystem that is disabled is treated like a missing component, and with neither present
    // the section is skipped with no heading. Tempering adds three rows and fist adds two, so both
    // together give 28 + 51 + 34 = 113 pixels.
    private static int buildBody(@Nonnull UICommandBuilder commandBuilder,
                                 @Nonnull ComponentAccessor<EntityStore> accessor,
                                 @Nonnull Ref<EntityStore> ref) {
        BodyTemperingComponent tempering = BodyTemperingManager.isEnabled()
            ? accessor.getComponent(ref, BodyTemperingComponent.getComponentType()) : null;
        FistComponent fist = FistManager.isEnabled()
            ? accessor.getComponent(ref, FistComponent.getComponentType()) : null;
        if (tempering == null && fist == null) {
            return 0;
        }

        commandBuilder.set("#InvBodySection.Visible", true);
        commandBuilder.set("#InvBodyHeading.TextSpans", Text.of("server.customUI.cultivation.invHud.bodyHeading"));
        int height = HEADING_ROW;

        if (tempering != null) {
            commandBuilder.set("#InvTempering.Visible", true);
            commandBuilder.set("#InvTempering.TextSpans", tempering.isMaxLevel()
                ? Text.of("server.customUI.cultivation.invHud.temperingMax").param("level", tempering.getLevel())
                : Text.of("server.customUI.cultivation.invHud.tempering").param("level", tempering.getLevel())
                    .param("max", BodyTemperingManager.getMaxLevel())
                    .param("percent", Math.round(BodyTemperingManager.getLevelProgress(tempering) * 100.0f)));
            height += ROW;

            // The protection score feeds both the armor row and the damage reduction row below.
            float protection = BodyTemperingManager.getProtectionScore(accessor, ref);
            commandBuilder.set("#InvArmor.Visible", true);
            // A score of zero or less shows the bare message; otherwise 0.35 shows as armor 35
            // with the XP multiplier to two decimals.
            commandBuilder.set("#InvArmor.TextSpans", protection <= 0.0f
                ? Text.of("server.customUI.cultivation.invHud.armorBare")
                : Text.of("server.customUI.cultivation.invHud.armor")
                    .param("armor", Math.round(protection * 100.0f))
                    .param("rate", String.format(Locale.ROOT, "%.2f", BodyTemperingManager.getXpMultiplier(protection))));
            height += ROW;

            commandBuilder.set("#InvProtection.Visible", true);
            commandBuilder.set("#InvProtection.TextSpans",
                Text.of("server.customUI.cultivation.invHud.protection")
                    .param("percent", String.format(Locale.ROOT, "%.1f",
                        BodyTemperingManager.getDamageReductionPercent(tempering, protection))));
            height += ROW;
        }

        if (fist != null) {
            commandBuilder.set("#InvFist.Visible", true);
            commandBuilder.set("#InvFist.TextSpans", fist.isMaxLevel()
                ? Text.of("server.customUI.cultivation.invHud.fistMax").param("level", fist.getLevel())
                : Text.of("server.customUI.cultivation.invHud.fist").param("level", fist.getLevel())
                    .param("max", FistManager.getMaxLevel())
                    .param("percent", Math.round(FistManager.getLevelProgress(fist) * 100.0f)));
            height += ROW;

            commandBuilder.set("#InvFistDamage.Visible", true);
            // The label key depends on whether the player is unarmed, while the percent always
            // comes from getDamageBonusPercent.
            commandBuilder.set("#InvFistDamage.TextSpans",
                Text.of(FistManager.isUnarmed(accessor, ref)
                        ? "server.customUI.cultivation.invHud.fistDamage"
                        : "server.customUI.cultivation.invHud.fistDamageArmed")
                    .param("percent", String.format(Locale.ROOT, "%.1f",
                        FistManager.getDamageBonusPercent(accessor, ref))));
            height += ROW;
        }
        return height;
    }

    // Skipped when there is no DaoComponent, or when there is no chosen element, no strongest
    // affinity and Yin-Yang is inactive.
    private static int buildDao(@Nonnull UICommandBuilder commandBuilder,
                                @Nonnull ComponentAccessor<EntityStore> accessor,
                                @Nonnull Ref<EntityStore> ref,
                                @Nonnull CultivationComponent cultivation) {
        DaoComponent dao = accessor.getComponent(ref, DaoComponent.getComponentType());
        if (dao == null) {
            return 0;
        }
        DaoElement chosen = dao.getChosenElement();
        DaoElement strongest = dao.getStrongestAffinity();
        boolean yinYang = DaoManager.isYinYangActive(cultivation);

        if (chosen == null && strongest == null && !yinYang) {
            return 0;
        }

        commandBuilder.set("#InvDaoSection.Visible", true);
        commandBuilder.set("#InvDaoHeading.TextSpans", Text.of("server.customUI.cultivation.invHud.daoHeading"));
        int height = HEADING_ROW;

        // Whenever the section shows, this row shows too, using the daoNone text when no element
        // is chosen, so the section is at least 28 + 17 = 45 pixels.
        commandBuilder.set("#InvDao.Visible", true);
        commandBuilder.set("#InvDao.TextSpans", chosen == null
            ? Text.of("server.customUI.cultivation.invHud.daoNone")
            : Text.of("server.customUI.cultivation.invHud.dao")
                .param("element", Text.of(chosen.getTranslationKey())));
        height += ROW;

        if (strongest != null) {
            commandBuilder.set("#InvAffinity.Visible", true);
            commandBuilder.set("#InvAffinity.TextSpans", Text.of("server.customUI.cultivation.invHud.affinity")
                .param("element", Text.of(strongest.getTranslationKey()))
                .param("percent", Math.round(dao.getAffinity(strongest))));
            height += ROW;
        }

        if (yinYang) {
            commandBuilder.set("#InvYinYang.Visible", true);
            commandBuilder.set("#InvYinYang.TextSpans", Text.of("server.customUI.cultivation.invHud.yinYang")
                .param("yin", Math.round(dao.getYinPercent()))
                .param("yang", 100 - Math.round(dao.getYinPercent())));
            height += ROW;

            // The path row needs both Yin-Yang active and the path option enabled in the Dao
            // config.
            if (Cultivation.getDaoConfig().get().isPathEnabled()) {
                commandBuilder.set("#InvPath.Visible", true);
                commandBuilder.set("#InvPath.TextSpans", Text.of("server.customUI.cultivation.invHud.path")
                    .param("path", Text.of(DaoManager.getPath(dao, cultivation).getTranslationKey())));
                height += ROW;
            }
        }
        return height;
    }

    // Race, title, sect rank and partner each add one row when present; with none present the
    // section is skipped.
    private static int buildIdentity(@Nonnull UICommandBuilder commandBuilder,
                                     @Nonnull ComponentAccessor<EntityStore> accessor,
                                     @Nonnull Ref<EntityStore> ref) {
        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        // Without a PlayerRef component there is no UUID, and sect and partner lookups are
        // skipped.
        UUID uuid = playerRef == null ? null : playerRef.getUuid();

        Message raceName = null;
        RaceComponent raceComponent = CultivationAPI.getRaceComponent(accessor, ref);
        if (raceComponent != null) {
            PlayerRace race = raceComponent.getRace();
            if (race != null) {
                raceName = race.toMessage();
            }
        }

        CultivationSettingsComponent settings = accessor.getComponent(ref, CultivationSettingsComponent.getComponentType());
        String titleKey = settings == null ? null : settings.getTitleId();
        // A null or empty title id gives no title without calling getTitle.
        CultivationTitle title = titleKey == null || titleKey.isEmpty() ? null : CultivationAPI.getTitle(titleKey);

        Sect sect = uuid == null ? null : CultivationAPI.getSect(uuid);
        // The partner lookup runs only when Cultivation.ifMarriage() returns true.
        String partner = uuid == null || !Cultivation.ifMarriage() ? null : MarriageCompat.getPartnerName(uuid);

        // A blank partner name counts as absent here and in the partner row below, so the two
        // checks agree.
        if (raceName == null && title == null && sect == null && (partner == null || partner.isBlank())) {
            return 0;
        }

        commandBuilder.set("#InvIdentitySection.Visible", true);
        commandBuilder.set("#InvIdentityHeading.TextSpans", Text.of("server.customUI.cultivation.invHud.identityHeading"));
        int height = HEADING_ROW;

        if (raceName != null) {
            commandBuilder.set("#InvRace.Visible", true);
            commandBuilder.set("#InvRace.TextSpans",
                Text.of("server.customUI.cultivation.invHud.race").param("race", raceName));
            height += ROW;
        }
        if (title != null) {
            // A separate element from #InvTitle, which refresh fills with the panel heading.
            commandBuilder.set("#InvTitle2.Visible", true);
            commandBuilder.set("#InvTitle2.TextSpans",
                Text.of("server.customUI.cultivation.invHud.title2").param("title", title.getName()));
            height += ROW;
        }
        if (sect != null && uuid != null) {
            // The switch expression names every rank, so each member's rank maps to one label key
            // that takes the sect name.
            String rankKey = switch (sect.rankOf(uuid)) {
                case PATRIARCH -> "server.customUI.cultivation.invHud.sectLeader";
                case ELDER -> "server.customUI.cultivation.invHud.sectElder";
                case INNER -> "server.customUI.cultivation.invHud.sectInner";
                case OUTER -> "server.customUI.cultivation.invHud.sectOuter";
            };
            commandBuilder.set("#InvSect.Visible", true);
            commandBuilder.set("#InvSect.TextSpans", Text.of(rankKey).param("sect", sect.getName()));
            height += ROW;
        }
        if (partner != null && !partner.isBlank()) {
            commandBuilder.set("#InvPartner.Visible", true);
            commandBuilder.set("#InvPartner.TextSpans",
                Text.of("server.customUI.cultivation.invHud.partner").param("partner", partner));
            height += ROW;
        }
        return height;
    }

    // Techniques and spirit beasts are read only when their systems are enabled; spirit sense is
    // always evaluated and counts as absent at LOCKED.
    private static int buildArts(@Nonnull UICommandBuilder commandBuilder,
                                 @Nonnull ComponentAccessor<EntityStore> accessor,
                                 @Nonnull Ref<EntityStore> ref,
                                 @Nonnull CultivationComponent cultivation) {
        TechniqueComponent techniques = TechniqueManager.isSystemEnabled()
            ? accessor.getComponent(ref, TechniqueComponent.getComponentType()) : null;
        // The technique row shows the count of learned ids, not their names.
        int learned = techniques == null ? 0 : techniques.getLearnedTechniqueIds().size();

        // The stage is computed from the spirit vein config read at this refresh.
        SpiritSenseStage sense = SpiritSenseRange.stageOf(accessor, ref, cultivation, Cultivation.getSpiritVeinConfig().get());

        SpiritBeastComponent beast = BeastManager.isEnabled()
            ? accessor.getComponent(ref, SpiritBeastComponent.getComponentType()) : null;
        // A beast component alone is not enough; hasBeast must also be true.
        boolean hasBeast = beast != null && beast.hasBeast();

        if (learned == 0 && sense == SpiritSenseStage.LOCKED && !hasBeast) {
            return 0;
        }

        commandBuilder.set("#InvArtsSection.Visible", true);
        commandBuilder.set("#InvArtsHeading.TextSpans", Text.of("server.customUI.cultivation.invHud.artsHeading"));
        int height = HEADING_ROW;

        if (learned > 0) {
            commandBuilder.set("#InvTechniques.Visible", true);
            commandBuilder.set("#InvTechniques.TextSpans",
                Text.of("server.customUI.cultivation.invHud.techniques").param("count", learned));
            height += ROW;
        }
        if (sense != SpiritSenseStage.LOCKED) {
            commandBuilder.set("#InvSense.Visible", true);
            commandBuilder.set("#InvSense.TextSpans",
                Text.of("server.customUI.cultivation.invHud.sense")
                    .param("stage", Text.of(sense.getTranslationKey())));
            height += ROW;
        }
        if (hasBeast) {
            commandBuilder.set("#InvBeasts.Visible", true);
            commandBuilder.set("#InvBeasts.TextSpans",
                Text.of("server.customUI.cultivation.invHud.beast")
                    .param("beast", BeastManager.getSpecies(beast) != null
                        ? Text.of(BeastManager.getSpecies(beast).getTranslationKey())
                        : Message.raw(beast.getSpeciesRoleId()))
                    .param("level", beast.getGlobalLevel()));
            height += ROW;
        }
        return height;
    }
}
