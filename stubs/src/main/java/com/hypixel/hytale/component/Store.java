/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The entities of one world (or its chunks), their components and resources, and the systems of
 * the registry run over them: delayed systems on {@link #tick}, ref systems on add and remove,
 * ref-change systems when their component is added, entity event systems on {@link #invoke}.
 */
public final class Store<ECS_TYPE> implements ComponentAccessor<ECS_TYPE> {
    private final ComponentRegistry<ECS_TYPE> registry;
    private final ECS_TYPE externalData;
    private final Map<Integer, Ref<ECS_TYPE>> entities = new LinkedHashMap<>();
    private final Map<ResourceType<ECS_TYPE, ?>, Resource<ECS_TYPE>> resources = new IdentityHashMap<>();
    private final Map<ISystem<ECS_TYPE>, float[]> elapsed = new IdentityHashMap<>();
    private final AtomicInteger nextIndex = new AtomicInteger(1);

    public Store(ComponentRegistry<ECS_TYPE> registry, ECS_TYPE externalData) {
        this.registry = registry;
        this.externalData = externalData;
    }

    public ComponentRegistry<ECS_TYPE> getRegistry() {
        return registry;
    }

    @Override
    public ECS_TYPE getExternalData() {
        return externalData;
    }

    public synchronized List<Ref<ECS_TYPE>> getEntities() {
        return new ArrayList<>(entities.values());
    }

    public int getEntityCount() {
        return entities.size();
    }

    @Nullable
    @Override
    public <T extends Component<ECS_TYPE>> T getComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type) {
        return ref.getComponent(type);
    }

    @Override
    public <T extends Component<ECS_TYPE>> void putComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type, @Nonnull Component<ECS_TYPE> component) {
        if (!ref.isValid()) return;
        boolean added = ref.components.put(type, component) == null;
        if (added) componentAdded(ref, type, type.getTypeClass().cast(component));
    }

    @Override
    public <T extends Component<ECS_TYPE>> void addComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type, @Nonnull T component) {
        if (!ref.isValid()) throw new IllegalStateException("Entity " + ref + " was removed");
        if (ref.components.containsKey(type)) throw new IllegalArgumentException(ref + " already holds " + type);
        putComponent(ref, type, component);
    }

    @Override
    public <T extends Component<ECS_TYPE>> T ensureAndGetComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type) {
        T present = ref.getComponent(type);
        if (present != null) return present;
        T created = type.newInstance();
        putComponent(ref, type, created);
        return created;
    }

    @Override
    public <T extends Component<ECS_TYPE>> void removeComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type) {
        if (ref.components.remove(type) == null) throw new IllegalArgumentException(ref + " does not hold " + type);
    }

    public <T extends Component<ECS_TYPE>> boolean removeComponentIfExists(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type) {
        return ref.components.remove(type) != null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T extends Resource<ECS_TYPE>> T getResource(@Nonnull ResourceType<ECS_TYPE, T> type) {
        return (T) resources.computeIfAbsent(type, ResourceType::newInstance);
    }

    @Override
    public Ref<ECS_TYPE> addEntity(@Nonnull Holder<ECS_TYPE> holder, @Nonnull AddReason reason) {
        Ref<ECS_TYPE> ref = new Ref<>(this, nextIndex.getAndIncrement());
        ref.components.putAll(holder.components);
        synchronized (this) {
            entities.put(ref.getIndex(), ref);
        }
        for (ISystem<ECS_TYPE> system : registry.getSystems()) {
            if (system instanceof RefSystem<ECS_TYPE> refSystem && matches(refSystem.getQuery(), ref)) {
                CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
                refSystem.onEntityAdded(ref, reason, this, buffer);
                buffer.flush();
            }
        }
        return ref;
    }

    @Override
    public void removeEntity(@Nonnull Ref<ECS_TYPE> ref, @Nonnull RemoveReason reason) {
        if (!ref.isValid()) return;
        for (ISystem<ECS_TYPE> system : registry.getSystems()) {
            if (system instanceof RefSystem<ECS_TYPE> refSystem && matches(refSystem.getQuery(), ref)) {
                CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
                refSystem.onEntityRemove(ref, reason, this, buffer);
                buffer.flush();
            }
        }
        synchronized (this) {
            entities.remove(ref.getIndex());
        }
        ref.invalidate();
    }

    /** Takes an entity out of the store, handing back its components. */
    public Holder<ECS_TYPE> takeEntity(@Nonnull Ref<ECS_TYPE> ref, @Nonnull RemoveReason reason) {
        Holder<ECS_TYPE> holder = new Holder<>();
        holder.components.putAll(ref.components);
        removeEntity(ref, reason);
        return holder;
    }

    /** Visits the entities matching the query as one chunk. */
    public void forEachChunk(@Nonnull Query<ECS_TYPE> query, @Nonnull BiConsumer<ArchetypeChunk<ECS_TYPE>, CommandBuffer<ECS_TYPE>> consumer) {
        ArchetypeChunk<ECS_TYPE> chunk = new ArchetypeChunk<>(select(query));
        CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
        consumer.accept(chunk, buffer);
        buffer.flush();
    }

    /** Sends an event to one entity through every entity event system of its type, group by group. */
    public <E> void invoke(@Nonnull Ref<ECS_TYPE> ref, @Nonnull E event) {
        ArchetypeChunk<ECS_TYPE> chunk = new ArchetypeChunk<>(List.of(ref));
        for (ISystem<ECS_TYPE> system : registry.getSystems()) {
            if (system instanceof EntityEventSystem<ECS_TYPE, ?> eventSystem && eventSystem.getEventType().isInstance(event)
                    && ref.isValid() && matches(eventSystem.getQuery(), ref)) {
                CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
                handle(eventSystem, chunk, buffer, event);
                buffer.flush();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <E> void handle(EntityEventSystem<ECS_TYPE, ?> system, ArchetypeChunk<ECS_TYPE> chunk, CommandBuffer<ECS_TYPE> buffer, Object event) {
        ((EntityEventSystem<ECS_TYPE, E>) system).handle(0, chunk, this, buffer, (E) event);
    }

    /** Runs every delayed system whose interval has passed. */
    public void tick(float dt) {
        List<ISystem<ECS_TYPE>> systems = registry.getSystems();
        for (int i = 0; i < systems.size(); i++) {
            ISystem<ECS_TYPE> system = systems.get(i);
            if (system instanceof DelayedSystem<ECS_TYPE> delayed) {
                float due = due(system, delayed.getIntervalSec(), dt);
                if (due > 0f) delayed.delayedTick(due, i, this);
            } else if (system instanceof DelayedEntitySystem<ECS_TYPE> delayed) {
                float due = due(system, delayed.getIntervalSec(), dt);
                if (due <= 0f) continue;
                ArchetypeChunk<ECS_TYPE> chunk = new ArchetypeChunk<>(select(delayed.getQuery()));
                CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
                for (int index = 0; index < chunk.size(); index++) {
                    if (chunk.getReferenceTo(index).isValid()) {
                        delayed.tick(due, index, chunk, this, buffer);
                    }
                }
                buffer.flush();
            }
        }
    }

    private float due(ISystem<ECS_TYPE> system, float interval, float dt) {
        float[] acc = elapsed.computeIfAbsent(system, s -> new float[1]);
        acc[0] += dt;
        if (acc[0] < interval) return 0f;
        float due = acc[0];
        acc[0] = 0f;
        return due;
    }

    private List<Ref<ECS_TYPE>> select(@Nullable Query<ECS_TYPE> query) {
        List<Ref<ECS_TYPE>> selected = new ArrayList<>();
        for (Ref<ECS_TYPE> ref : getEntities()) {
            if (matches(query, ref)) selected.add(ref);
        }
        return selected;
    }

    private static <E> boolean matches(@Nullable Query<E> query, Ref<E> ref) {
        return ref.isValid() && (query == null || query.test(ref));
    }

    @SuppressWarnings("unchecked")
    private <T extends Component<ECS_TYPE>> void componentAdded(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        for (ISystem<ECS_TYPE> system : registry.getSystems()) {
            if (system instanceof RefChangeSystem<ECS_TYPE, ?> change && change.componentType() == type
                    && matches(change.getQuery(), ref)) {
                CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
                ((RefChangeSystem<ECS_TYPE, T>) change).onComponentAdded(ref, component, this, buffer);
                buffer.flush();
            }
        }
    }
}
