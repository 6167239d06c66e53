/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.entity.effect;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashMap;
import java.util.Map;

/** The effects active on an entity, each with the seconds it has left ({@link TickSystem} counts them down). */
public class EffectControllerComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, EffectControllerComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(EffectControllerComponent.class, EffectControllerComponent::new);

    private final Map<String, Float> active = new LinkedHashMap<>();

    public static ComponentType<EntityStore, EffectControllerComponent> getComponentType() {
        return TYPE;
    }

    /** Starts the effect for the duration; if already active, extends, overwrites or keeps it. */
    public synchronized boolean addEffect(Ref<EntityStore> ref, EntityEffect effect, float duration, OverlapBehavior overlap,
                                          ComponentAccessor<EntityStore> accessor) {
        Float left = active.get(effect.getId());
        if (left != null && overlap == OverlapBehavior.IGNORE) return false;
        active.put(effect.getId(), left != null && overlap == OverlapBehavior.EXTEND ? left + duration : duration);
        return true;
    }

    /** Effect id to seconds left. */
    public synchronized Map<String, Float> getActiveEffects() {
        return Map.copyOf(active);
    }

    synchronized void tick(float dt) {
        active.replaceAll((id, left) -> left - dt);
        active.values().removeIf(left -> left <= 0f);
    }

    @Override
    public synchronized EffectControllerComponent clone() {
        EffectControllerComponent copy = new EffectControllerComponent();
        copy.active.putAll(active);
        return copy;
    }

    /** Counts the effects of every entity down, dropping those that run out. */
    public static class TickSystem extends DelayedEntitySystem<EntityStore> {
        public TickSystem() {
            super(0.25f);
        }

        @Override
        public Query<EntityStore> getQuery() {
            return TYPE;
        }

        @Override
        public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                         CommandBuffer<EntityStore> buffer) {
            chunk.getComponent(index, TYPE).tick(dt);
        }
    }
}
