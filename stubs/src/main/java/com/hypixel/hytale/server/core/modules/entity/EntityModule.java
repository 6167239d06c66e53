/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.modules.entity;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import org.joml.Vector3dc;

/**
 * The entity module: the spatial resources of each world's entities, and the stand-in's own systems.
 * The host calls {@link #init()} once at start, before any entity is added.
 */
public class EntityModule {
    private static final EntityModule INSTANCE = new EntityModule();

    private final ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> entitySpatialResourceType =
            registerSpatial(ref -> true);
    private final ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> playerSpatialResourceType =
            registerSpatial(ref -> ref.getStore().getComponent(ref, Player.getComponentType()) != null);
    private boolean initialized;

    public static EntityModule get() {
        return INSTANCE;
    }

    /**
     * Registers the stand-in's systems once: damage (see DamageModule.init), teleports, effect
     * timers, the world clock, and the binding of each store's spatial resources to that store.
     */
    public static synchronized void init() {
        if (INSTANCE.initialized) return;
        INSTANCE.initialized = true;
        DamageModule.init();
        EntityStore.REGISTRY.registerSystem(new SpatialBindSystem());
        EntityStore.REGISTRY.registerSystem(new Teleport.ApplySystem());
        EntityStore.REGISTRY.registerSystem(new EffectControllerComponent.TickSystem());
        EntityStore.REGISTRY.registerSystem(new WorldTimeResource.TickSystem());
    }

    /** Every entity with a position. */
    public ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> getEntitySpatialResourceType() {
        return entitySpatialResourceType;
    }

    /** Every player with a position. */
    public ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> getPlayerSpatialResourceType() {
        return playerSpatialResourceType;
    }

    @SuppressWarnings("unchecked")
    private static ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> registerSpatial(Query<EntityStore> filter) {
        Class<SpatialResource<Ref<EntityStore>, EntityStore>> type = (Class<SpatialResource<Ref<EntityStore>, EntityStore>>) (Class<?>) SpatialResource.class;
        return EntityStore.REGISTRY.registerResource(type, () -> new SpatialResource<>(new EntitySpatialStructure(filter)));
    }

    /** Searches its store's entities that pass the filter by their TransformComponent position. */
    static final class EntitySpatialStructure implements SpatialResource.SpatialStructure<Ref<EntityStore>> {
        private final Query<EntityStore> filter;
        private volatile Store<EntityStore> store;

        EntitySpatialStructure(Query<EntityStore> filter) {
            this.filter = filter;
        }

        @Override
        public void collect(Vector3dc center, double radius, List<Ref<EntityStore>> results) {
            Store<EntityStore> searched = store;
            if (searched == null) return;
            for (Ref<EntityStore> ref : searched.getEntities()) {
                TransformComponent transform = searched.getComponent(ref, TransformComponent.getComponentType());
                if (transform != null && transform.getPosition().distanceSquared(center) <= radius * radius && filter.test(ref)) {
                    results.add(ref);
                }
            }
        }
    }

    /** Tells a store's spatial resources which store they search, when its first entities arrive. */
    static final class SpatialBindSystem extends RefSystem<EntityStore> {
        @Override
        public Query<EntityStore> getQuery() {
            return Query.any();
        }

        @Override
        public void onEntityAdded(Ref<EntityStore> ref, AddReason reason, Store<EntityStore> store, CommandBuffer<EntityStore> buffer) {
            for (ResourceType<EntityStore, SpatialResource<Ref<EntityStore>, EntityStore>> type
                    : List.of(INSTANCE.entitySpatialResourceType, INSTANCE.playerSpatialResourceType)) {
                ((EntitySpatialStructure) store.getResource(type).getSpatialStructure()).store = store;
            }
        }

        @Override
        public void onEntityRemove(Ref<EntityStore> ref, RemoveReason reason, Store<EntityStore> store, CommandBuffer<EntityStore> buffer) {
        }
    }
}
