/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.universe.world.worldgen;

import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;

/** The blocks, and each column's environment and tint, a generator made for one chunk column. */
public class GeneratedBlockChunk {
    private final long index;
    private final int x;
    private final int z;
    private final BlockChunk blocks = new BlockChunk();
    private final int[] environments = new int[32 * 32];
    private final int[] tints = new int[32 * 32];

    public GeneratedBlockChunk(long index, int x, int z) {
        this.index = index;
        this.x = x;
        this.z = z;
    }

    public void setEnvironmentColumn(int x, int z, int environmentId) {
        environments[(z & 31) * 32 + (x & 31)] = environmentId;
    }

    public void setTint(int x, int z, int tint) {
        tints[(z & 31) * 32 + (x & 31)] = tint;
    }

    /** Sets a block (local coordinates); rotation and filler are not kept here. */
    public void setBlock(int x, int y, int z, int blockId, int rotation, byte filler) {
        blocks.setBlock(x, y, z, blockId);
    }

    public BlockChunk getBlockChunk() {
        return blocks;
    }
}
