package plugin.siren.Utils;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * The terrain wash of the Spirit Sense grid: one colour per chunk, read from the surface block at
 * the chunk's centre and shaded by its height, so the grid looks like a small map of the land.
 * A chunk that is not loaded (or has no ground) is uncharted and gets no colour.
 */
public final class SpiritSenseMap {

    /** Surface colours by a word in the block type id, first match wins. */
    private static final String[][] SURFACE_COLOURS = {
            {"water", "#2F5A8A"},
            {"lava", "#C4521E"},
            {"snow", "#E6ECEF"},
            {"ice", "#A9D3E6"},
            {"sand", "#CDB77A"},
            {"grass", "#4E7A34"},
            {"leaves", "#2F5C2A"},
            {"wood", "#6B4A2B"},
            {"dirt", "#6E5233"},
            {"soil", "#6E5233"},
            {"clay", "#9A6B4F"},
            {"gravel", "#7D7A72"},
            {"stone", "#7A7A78"},
            {"rock", "#7A7A78"},
    };

    private SpiritSenseMap() {
    }

    /** The chunk's terrain colour as {@code #RRGGBB}, or an empty string when it is uncharted. */
    @Nonnull
    public static String colourOf(@Nonnull World world, int chunkX, int chunkZ) {
        int blockX = ChunkUtil.minBlock(chunkX) + 16;
        int blockZ = ChunkUtil.minBlock(chunkZ) + 16;
        Integer groundY = ChunkGeometry.groundHeightAt(world, blockX, blockZ);
        if (groundY == null) return "";
        String blockId = ChunkGeometry.blockIdAt(world, blockX, groundY, blockZ);
        if (blockId == null) return "";
        return shade(baseColour(blockId), groundY);
    }

    @Nonnull
    private static String baseColour(@Nonnull String blockId) {
        String id = blockId.toLowerCase(Locale.ROOT);
        for (String[] entry : SURFACE_COLOURS) {
            if (id.contains(entry[0])) return entry[1];
        }
        // An unlisted block still gets a steady colour of its own, kept dim like the ground.
        int hash = id.hashCode();
        return String.format(Locale.ROOT, "#%02X%02X%02X",
                0x40 + (hash & 0x3F), 0x40 + ((hash >> 8) & 0x3F), 0x40 + ((hash >> 16) & 0x3F));
    }

    /** Higher ground reads lighter, lower ground darker: up to a fifth either way around y = 100. */
    @Nonnull
    private static String shade(@Nonnull String hex, int height) {
        float factor = 1f + Math.max(-0.2f, Math.min(0.2f, (height - 100) / 250f));
        int rgb = Integer.parseInt(hex.substring(1), 16);
        int r = Math.min(255, Math.round(((rgb >> 16) & 0xFF) * factor));
        int g = Math.min(255, Math.round(((rgb >> 8) & 0xFF) * factor));
        int b = Math.min(255, Math.round((rgb & 0xFF) * factor));
        return String.format(Locale.ROOT, "#%02X%02X%02X", r, g, b);
    }
}
