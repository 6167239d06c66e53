/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** The fluid (id and level) of each block of one 32x32x32 chunk section; local coordinates. */
public class FluidSection implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, FluidSection> TYPE =
            ChunkStore.REGISTRY.registerComponent(FluidSection.class, FluidSection::new);

    private int[] fluidIds;
    private byte[] levels;

    public static ComponentType<ChunkStore, FluidSection> getComponentType() {
        return TYPE;
    }

    public synchronized void setFluid(int x, int y, int z, int fluidId, byte level) {
        if (fluidIds == null) {
            if (fluidId == 0) return;
            fluidIds = new int[32 * 32 * 32];
            levels = new byte[32 * 32 * 32];
        }
        int i = ((y & 31) * 32 + (z & 31)) * 32 + (x & 31);
        fluidIds[i] = fluidId;
        levels[i] = level;
    }

    @Override
    public synchronized FluidSection clone() {
        FluidSection copy = new FluidSection();
        if (fluidIds != null) {
            copy.fluidIds = fluidIds.clone();
            copy.levels = levels.clone();
        }
        return copy;
    }
}
