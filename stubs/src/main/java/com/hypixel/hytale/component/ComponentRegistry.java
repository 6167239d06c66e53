/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.system.ISystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/** The component, resource and system types that every store of one kind (entities, chunks) shares. */
public final class ComponentRegistry<ECS_TYPE> {
    /** Marks an entity that is never saved with its world. */
    public static final class NonSerialized<E> implements Component<E> {
        @Override
        public Component<E> clone() {
            return new NonSerialized<>();
        }
    }

    private final List<ComponentType<ECS_TYPE, ?>> componentTypes = new CopyOnWriteArrayList<>();
    private final List<ResourceType<ECS_TYPE, ?>> resourceTypes = new CopyOnWriteArrayList<>();
    private final List<ISystem<ECS_TYPE>> systems = new CopyOnWriteArrayList<>();
    private volatile List<ISystem<ECS_TYPE>> ordered = List.of();
    @SuppressWarnings({"unchecked", "rawtypes"})
    private final ComponentType<ECS_TYPE, NonSerialized<ECS_TYPE>> nonSerialized =
            registerComponent((Class) NonSerialized.class, NonSerialized::new);

    public <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(Class<T> type, String id, BuilderCodec<T> codec) {
        return add(new ComponentType<>(componentTypes.size(), id, type, codec::newInstance, codec));
    }

    public <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(Class<T> type, Supplier<T> factory) {
        return add(new ComponentType<>(componentTypes.size(), type.getSimpleName(), type, factory, null));
    }

    private <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> add(ComponentType<ECS_TYPE, T> type) {
        componentTypes.add(type);
        return type;
    }

    public <T extends Resource<ECS_TYPE>> ResourceType<ECS_TYPE, T> registerResource(Class<T> type, Supplier<T> factory) {
        ResourceType<ECS_TYPE, T> resourceType = new ResourceType<>(resourceTypes.size(), factory);
        resourceTypes.add(resourceType);
        return resourceType;
    }

    public synchronized void registerSystem(ISystem<ECS_TYPE> system) {
        systems.add(system);
        reorder();
    }

    public synchronized void unregisterSystem(ISystem<ECS_TYPE> system) {
        systems.remove(system);
        reorder();
    }

    /** Ordering may load a system's class, whose initialiser may register more systems: order until none came. */
    private void reorder() {
        List<ISystem<ECS_TYPE>> result;
        int count;
        do {
            count = systems.size();
            result = order(new ArrayList<>(systems));
        } while (count != systems.size());
        ordered = result;
    }

    public ComponentType<ECS_TYPE, NonSerialized<ECS_TYPE>> getNonSerializedComponentType() {
        return nonSerialized;
    }

    public Holder<ECS_TYPE> newHolder() {
        return new Holder<>();
    }

    public List<ComponentType<ECS_TYPE, ?>> getComponentTypes() {
        return Collections.unmodifiableList(componentTypes);
    }

    @Nullable
    public ComponentType<ECS_TYPE, ?> getComponentType(String id) {
        for (ComponentType<ECS_TYPE, ?> type : componentTypes) {
            if (type.getId().equals(id)) return type;
        }
        return null;
    }

    /** Systems by group order, then so that each BEFORE/AFTER dependency holds, else registration order. */
    public List<ISystem<ECS_TYPE>> getSystems() {
        return ordered;
    }

    private static <E> List<ISystem<E>> order(List<ISystem<E>> systems) {
        systems.sort(Comparator.comparingInt(s -> s.getGroup() == null ? -1 : s.getGroup().getOrder()));
        List<ISystem<E>> result = new ArrayList<>();
        List<ISystem<E>> pending = new ArrayList<>(systems);
        while (!pending.isEmpty()) {
            ISystem<E> next = null;
            for (ISystem<E> candidate : pending) {
                if (ready(candidate, pending)) {
                    next = candidate;
                    break;
                }
            }
            if (next == null) next = pending.get(0);
            pending.remove(next);
            result.add(next);
        }
        return List.copyOf(result);
    }

    /** A system is ready once no pending system of its group must run before it. */
    private static <E> boolean ready(ISystem<E> system, List<ISystem<E>> pending) {
        for (ISystem<E> other : pending) {
            if (other == system || other.getGroup() != system.getGroup()) continue;
            for (Dependency<E> dependency : system.getDependencies()) {
                if (dependency.getOrder() == Order.AFTER && dependency.getTarget().isInstance(other)) return false;
            }
            for (Dependency<E> dependency : other.getDependencies()) {
                if (dependency.getOrder() == Order.BEFORE && dependency.getTarget().isInstance(system)) return false;
            }
        }
        return true;
    }
}
