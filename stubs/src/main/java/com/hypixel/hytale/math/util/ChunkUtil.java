/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.math.util;

/** Chunk math: chunks are 32x32 block columns, 320 blocks tall, cut into 32-block sections. */
public final class ChunkUtil {
    public static final int SIZE = 32;
    public static final int BITS = 5;
    public static final int HEIGHT = 320;
    public static final int SECTIONS = HEIGHT / SIZE;

    private ChunkUtil() {
    }

    /** Packs chunk x (high 32 bits) and z (low 32 bits) into one index. */
    public static long indexChunk(int chunkX, int chunkZ) {
        return ((long) chunkX << 32) | (chunkZ & 0xFFFFFFFFL);
    }

    public static long indexChunkFromBlock(int blockX, int blockZ) {
        return indexChunk(chunkCoordinate(blockX), chunkCoordinate(blockZ));
    }

    public static int xOfChunkIndex(long index) {
        return (int) (index >> 32);
    }

    public static int zOfChunkIndex(long index) {
        return (int) index;
    }

    public static int chunkCoordinate(int block) {
        return block >> BITS;
    }

    public static int minBlock(int chunk) {
        return chunk << BITS;
    }

    /** The section (0..9) holding block height y. */
    public static int indexSection(int y) {
        return y >> BITS;
    }
}
