/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/** The components of an entity that is not in a store yet (or was taken out of one). */
public final class Holder<ECS_TYPE> {
    final Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = new LinkedHashMap<>();

    public <T extends Component<ECS_TYPE>> void addComponent(ComponentType<ECS_TYPE, T> type, T component) {
        if (components.putIfAbsent(type, component) != null) {
            throw new IllegalArgumentException("Entity already holds " + type);
        }
    }

    public <T extends Component<ECS_TYPE>> void putComponent(ComponentType<ECS_TYPE, T> type, T component) {
        components.put(type, component);
    }

    public <T extends Component<ECS_TYPE>> void ensureComponent(ComponentType<ECS_TYPE, T> type) {
        components.computeIfAbsent(type, t -> type.newInstance());
    }

    @SuppressWarnings("unchecked")
    public <T extends Component<ECS_TYPE>> T ensureAndGetComponent(ComponentType<ECS_TYPE, T> type) {
        return (T) components.computeIfAbsent(type, t -> type.newInstance());
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends Component<ECS_TYPE>> T getComponent(ComponentType<ECS_TYPE, T> type) {
        return (T) components.get(type);
    }
}
