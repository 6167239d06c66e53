package plugin.siren.Utils;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.Color;

import javax.annotation.Nonnull;

/**
 * Shared helpers of the plugin's world-map marker providers: marker tints and the position of a
 * chunk's marker.
 */
public final class CultivationMarkers {

    private CultivationMarkers() {
    }

    /** A marker tint from an RGB value ({@code 0xRRGGBB}). */
    @Nonnull
    public static Color rgb(int rgb) {
        return new Color((byte) ((rgb >> 16) & 0xFF), (byte) ((rgb >> 8) & 0xFF), (byte) (rgb & 0xFF));
    }

    /** The centre of a chunk's block columns, where a marker for the whole chunk sits. */
    @Nonnull
    public static Transform centreOf(int chunkX, int chunkZ) {
        double half = ChunkUtil.SIZE / 2.0;
        return new Transform(ChunkUtil.minBlock(chunkX) + half, 0.0, ChunkUtil.minBlock(chunkZ) + half);
    }
}
