/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Changes made while a system runs. Component reads and writes go straight to the store; entity
 * removals and {@link #run} tasks wait until the system's pass is over.
 */
public final class CommandBuffer<ECS_TYPE> implements ComponentAccessor<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    private final List<Runnable> deferred = new ArrayList<>();

    CommandBuffer(Store<ECS_TYPE> store) {
        this.store = store;
    }

    public Store<ECS_TYPE> getStore() {
        return store;
    }

    @Nullable
    @Override
    public <T extends Component<ECS_TYPE>> T getComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type) {
        return store.getComponent(ref, type);
    }

    @Override
    public <T extends Component<ECS_TYPE>> void putComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type, @Nonnull Component<ECS_TYPE> component) {
        store.putComponent(ref, type, component);
    }

    @Override
    public <T extends Component<ECS_TYPE>> void addComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type, @Nonnull T component) {
        store.addComponent(ref, type, component);
    }

    @Override
    public <T extends Component<ECS_TYPE>> T ensureAndGetComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type) {
        return store.ensureAndGetComponent(ref, type);
    }

    @Override
    public <T extends Component<ECS_TYPE>> void removeComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> type) {
        store.removeComponent(ref, type);
    }

    @Override
    public <T extends Resource<ECS_TYPE>> T getResource(@Nonnull ResourceType<ECS_TYPE, T> type) {
        return store.getResource(type);
    }

    @Override
    public ECS_TYPE getExternalData() {
        return store.getExternalData();
    }

    @Override
    public Ref<ECS_TYPE> addEntity(@Nonnull Holder<ECS_TYPE> holder, @Nonnull AddReason reason) {
        return store.addEntity(holder, reason);
    }

    @Override
    public void removeEntity(@Nonnull Ref<ECS_TYPE> ref, @Nonnull RemoveReason reason) {
        deferred.add(() -> store.removeEntity(ref, reason));
    }

    /** Runs the task against the store once the current pass is over. */
    public void run(@Nonnull Consumer<Store<ECS_TYPE>> task) {
        deferred.add(() -> task.accept(store));
    }

    void flush() {
        while (!deferred.isEmpty()) {
            List<Runnable> batch = new ArrayList<>(deferred);
            deferred.clear();
            batch.forEach(Runnable::run);
        }
    }
}
