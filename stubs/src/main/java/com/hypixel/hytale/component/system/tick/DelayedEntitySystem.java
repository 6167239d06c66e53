/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.component.system.tick;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.ISystem;

/** Visits every entity matching its query once every interval. */
public abstract class DelayedEntitySystem<ECS_TYPE> implements ISystem<ECS_TYPE> {
    private final float intervalSec;

    protected DelayedEntitySystem(float intervalSec) {
        this.intervalSec = intervalSec;
    }

    public float getIntervalSec() {
        return intervalSec;
    }

    @Override
    public abstract Query<ECS_TYPE> getQuery();

    public abstract void tick(float dt, int index, ArchetypeChunk<ECS_TYPE> archetypeChunk, Store<ECS_TYPE> store,
                              CommandBuffer<ECS_TYPE> commandBuffer);
}
