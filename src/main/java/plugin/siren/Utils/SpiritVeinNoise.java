package plugin.siren.Utils;

/**
 * Smooth, seeded noise over chunk coordinates that lays the Spirit Veins out as a landscape:
 * {@link #elevation} rises and falls over roughly eight chunks (where a chunk sits within its
 * tier's Qi band), {@link #region} drifts over a few dozen chunks (which areas are spirit-rich,
 * where the rare tiers cluster). Both return values in [0, 1] and depend only on the coordinates
 * and the world seed.
 */
public final class SpiritVeinNoise {

    /** Chunks from one elevation lattice point to the next: one rise or fall. */
    private static final int ELEVATION_CELL_CHUNKS = 8;
    /** Chunks from one region lattice point to the next. */
    private static final int REGION_CELL_CHUNKS = 32;
    private static final long ELEVATION_SALT = 0x5DEECE66DL;
    private static final long REGION_SALT = 0x2545F4914F6CDD1DL;

    private SpiritVeinNoise() {
    }

    /** The smooth Qi surface at a chunk: a main wave of about eight chunks plus a finer, weaker one. */
    public static float elevation(int chunkX, int chunkZ, long worldSeed) {
        float main = valueNoise(chunkX, chunkZ, ELEVATION_CELL_CHUNKS, worldSeed ^ ELEVATION_SALT);
        float detail = valueNoise(chunkX, chunkZ, ELEVATION_CELL_CHUNKS / 2, worldSeed ^ (ELEVATION_SALT * 31L));
        return clamp01(main * 0.75f + detail * 0.25f);
    }

    /** How spirit-rich the wider region around a chunk is: 0 barren, 1 rich; averages one half. */
    public static float region(int chunkX, int chunkZ, long worldSeed) {
        return clamp01(valueNoise(chunkX, chunkZ, REGION_CELL_CHUNKS, worldSeed ^ REGION_SALT));
    }

    /** Value noise: random values on a lattice of the given cell size, blended with a smoothstep. */
    private static float valueNoise(int x, int z, int cell, long seed) {
        int cellX = Math.floorDiv(x, cell);
        int cellZ = Math.floorDiv(z, cell);
        float fx = smooth((x - cellX * cell) / (float) cell);
        float fz = smooth((z - cellZ * cell) / (float) cell);
        float v00 = lattice(cellX, cellZ, seed);
        float v10 = lattice(cellX + 1, cellZ, seed);
        float v01 = lattice(cellX, cellZ + 1, seed);
        float v11 = lattice(cellX + 1, cellZ + 1, seed);
        float top = v00 + (v10 - v00) * fx;
        float bottom = v01 + (v11 - v01) * fx;
        return top + (bottom - top) * fz;
    }

    private static float smooth(float t) {
        return t * t * (3f - 2f * t);
    }

    /** A lattice point's value in [0, 1), mixed from its coordinates and the seed (splitmix64). */
    private static float lattice(int x, int z, long seed) {
        long h = seed + x * 0x9E3779B97F4A7C15L + z * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h = h ^ (h >>> 31);
        return (h >>> 40) / (float) (1L << 24);
    }

    private static float clamp01(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
