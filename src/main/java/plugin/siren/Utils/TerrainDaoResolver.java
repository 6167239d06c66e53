package plugin.siren.Utils;

import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.worldgen.chunk.ChunkGenerator;
import com.hypixel.hytale.server.worldgen.chunk.ZoneBiomeResult;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads the generated world's biome name at a position, for terrain-based dao resolution. Defensively
 * guarded: if the world's generator isn't a {@link ChunkGenerator}, the lookup returns null, the biome
 * is absent, or anything is thrown, it returns {@code null} and the caller must fall through to its
 * defaults.
 */
public final class TerrainDaoResolver {

    private TerrainDaoResolver() {}

    /** The biome name at the given position, or {@code null} if it can't be read. */
    public static @Nullable String getBiomeName(@Nonnull World world, int blockX, int blockZ) {
        try {
            IWorldGen generator = world.getChunkStore().getGenerator();
            if (!(generator instanceof ChunkGenerator chunkGenerator)) {
                return null;
            }

            int seed = (int) world.getWorldConfig().getSeed();
            ZoneBiomeResult result = chunkGenerator.getZoneBiomeResultAt(seed, blockX, blockZ);
            if (result == null || result.getBiome() == null) {
                return null;
            }

            return result.getBiome().getName();
        } catch (Throwable ignored) {
            // Read-only world inspection only — any failure just means no biome name.
            return null;
        }
    }
}
