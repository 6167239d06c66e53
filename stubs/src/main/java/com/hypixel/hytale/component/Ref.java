/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/** A live entity of a {@link Store}: its components, and whether it still exists. */
public final class Ref<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    private final int index;
    final Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = new LinkedHashMap<>();
    private volatile boolean valid = true;

    Ref(Store<ECS_TYPE> store, int index) {
        this.store = store;
        this.index = index;
    }

    public Store<ECS_TYPE> getStore() {
        return store;
    }

    public int getIndex() {
        return index;
    }

    public boolean isValid() {
        return valid;
    }

    void invalidate() {
        valid = false;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    <T extends Component<ECS_TYPE>> T getComponent(ComponentType<ECS_TYPE, T> type) {
        return valid ? (T) components.get(type) : null;
    }

    @Override
    public String toString() {
        return "Ref#" + index;
    }
}
