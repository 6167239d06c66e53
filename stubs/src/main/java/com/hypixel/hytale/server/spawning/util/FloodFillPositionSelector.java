/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.spawning.util;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * A beacon's spawn positions: the ground columns reached by flood fill from the beacon's column
 * over loaded chunks, stepping at most one block up or down, within the radius.
 */
public class FloodFillPositionSelector implements Component<EntityStore> {
    private static final ComponentType<EntityStore, FloodFillPositionSelector> TYPE =
            EntityStore.REGISTRY.registerComponent(FloodFillPositionSelector.class, FloodFillPositionSelector::new);

    @Nullable
    private List<Vector3d> positions;

    public static ComponentType<EntityStore, FloodFillPositionSelector> getComponentType() {
        return TYPE;
    }

    /** True until the positions have been worked out. */
    public synchronized boolean shouldRebuildCache() {
        return positions == null;
    }

    public synchronized void buildCache(World world, Vector3d origin, int radius) {
        List<Vector3d> found = new ArrayList<>();
        int ox = (int) Math.floor(origin.x);
        int oz = (int) Math.floor(origin.z);
        Set<Long> seen = new HashSet<>();
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        Integer start = groundAt(world, ox, oz);
        if (start != null) queue.add(new int[]{ox, oz, start});
        seen.add(ChunkUtil.indexChunk(ox, oz));
        while (!queue.isEmpty()) {
            int[] column = queue.poll();
            found.add(new Vector3d(column[0] + 0.5, column[2] + 1, column[1] + 0.5));
            for (int[] step : new int[][]{{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                int x = column[0] + step[0];
                int z = column[1] + step[1];
                if ((x - ox) * (x - ox) + (z - oz) * (z - oz) > radius * radius || !seen.add(ChunkUtil.indexChunk(x, z))) continue;
                Integer ground = groundAt(world, x, z);
                if (ground != null && Math.abs(ground - column[2]) <= 1) queue.add(new int[]{x, z, ground});
            }
        }
        positions = found;
    }

    /** A random cached position, or null when there is none. */
    @Nullable
    public synchronized Vector3d pickPosition(Random random) {
        return positions == null || positions.isEmpty() ? null : new Vector3d(positions.get(random.nextInt(positions.size())));
    }

    @Nullable
    private static Integer groundAt(World world, int x, int z) {
        Ref<ChunkStore> ref = world.getChunkStore().getChunkReference(ChunkUtil.indexChunkFromBlock(x, z));
        BlockChunk chunk = ref == null ? null : world.getChunkStore().getStore().getComponent(ref, BlockChunk.getComponentType());
        return chunk == null ? null : chunk.getHeight(x, z);
    }

    @Override
    public synchronized FloodFillPositionSelector clone() {
        FloodFillPositionSelector copy = new FloodFillPositionSelector();
        copy.positions = positions == null ? null : new ArrayList<>(positions);
        return copy;
    }
}
