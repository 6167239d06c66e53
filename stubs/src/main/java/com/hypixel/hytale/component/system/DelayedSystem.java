/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.Store;

/** A store-wide system run once every interval. */
public abstract class DelayedSystem<ECS_TYPE> implements ISystem<ECS_TYPE> {
    private final float intervalSec;

    protected DelayedSystem(float intervalSec) {
        this.intervalSec = intervalSec;
    }

    public float getIntervalSec() {
        return intervalSec;
    }

    public abstract void delayedTick(float dt, int systemIndex, Store<ECS_TYPE> store);
}
