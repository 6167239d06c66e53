/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/**
 * The block ids of one chunk column (0 = air), one lazily made array per 32-block section, and the
 * height of the top non-air block of each column. x and z may be world or local coordinates.
 */
public class BlockChunk implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, BlockChunk> TYPE =
            ChunkStore.REGISTRY.registerComponent(BlockChunk.class, BlockChunk::new);
    private static final int SIZE = ChunkUtil.SIZE;

    private final int[][] sections = new int[ChunkUtil.SECTIONS][];
    private final int[] heights = new int[SIZE * SIZE];

    public static ComponentType<ChunkStore, BlockChunk> getComponentType() {
        return TYPE;
    }

    public synchronized int getBlock(int x, int y, int z) {
        if (y < 0 || y >= ChunkUtil.HEIGHT) return 0;
        int[] section = sections[ChunkUtil.indexSection(y)];
        return section == null ? 0 : section[index(x, y, z)];
    }

    public synchronized void setBlock(int x, int y, int z, int blockId) {
        if (y < 0 || y >= ChunkUtil.HEIGHT) return;
        int s = ChunkUtil.indexSection(y);
        if (sections[s] == null) {
            if (blockId == 0) return;
            sections[s] = new int[SIZE * SIZE * SIZE];
        }
        sections[s][index(x, y, z)] = blockId;
        int column = (z & 31) * SIZE + (x & 31);
        if (blockId != 0 && y > heights[column]) {
            heights[column] = y;
        } else if (blockId == 0 && y == heights[column]) {
            int top = y;
            while (top > 0 && getBlock(x, top, z) == 0) top--;
            heights[column] = top;
        }
    }

    /** The y of the top non-air block of the column (0 when the column is empty). */
    public synchronized int getHeight(int x, int z) {
        return heights[(z & 31) * SIZE + (x & 31)];
    }

    private static int index(int x, int y, int z) {
        return ((y & 31) * SIZE + (z & 31)) * SIZE + (x & 31);
    }

    @Override
    public synchronized BlockChunk clone() {
        BlockChunk copy = new BlockChunk();
        for (int i = 0; i < sections.length; i++) {
            if (sections[i] != null) copy.sections[i] = sections[i].clone();
        }
        System.arraycopy(heights, 0, copy.heights, 0, heights.length);
        return copy;
    }
}
