/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;

import javax.annotation.Nullable;

/** The entity side of a world: its {@link Store} of entities, whose component types live in {@link #REGISTRY}. */
public class EntityStore {
    public static final ComponentRegistry<EntityStore> REGISTRY = new ComponentRegistry<>();

    private final World world;
    private final Store<EntityStore> store;

    public EntityStore(World world) {
        this.world = world;
        this.store = new Store<>(REGISTRY, this);
    }

    public World getWorld() {
        return world;
    }

    public Store<EntityStore> getStore() {
        return store;
    }

    /** The entity whose network id (its ref index) is given, if it still exists. */
    @Nullable
    public Ref<EntityStore> getRefFromNetworkId(int networkId) {
        for (Ref<EntityStore> ref : store.getEntities()) {
            if (ref.getIndex() == networkId) return ref;
        }
        return null;
    }
}
