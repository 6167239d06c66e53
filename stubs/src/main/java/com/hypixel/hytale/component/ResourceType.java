/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.component;

import java.util.function.Supplier;

/** The registered handle of a per-store resource. */
public final class ResourceType<ECS_TYPE, T extends Resource<ECS_TYPE>> {
    private final int index;
    private final Supplier<T> factory;

    ResourceType(int index, Supplier<T> factory) {
        this.index = index;
        this.factory = factory;
    }

    int getIndex() {
        return index;
    }

    T newInstance() {
        return factory.get();
    }
}
