/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.entity.AnimationUtils;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class DamageSystems {
    private DamageSystems() {
    }

    /** Sends the hit to the entity through every damage system of its store, group by group. */
    public static void executeDamage(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor, Damage damage) {
        if (ref.isValid()) ref.getStore().invoke(ref, damage);
    }

    /** Lowers the living target's health by the hit, unless cancelled; at its minimum the entity dies. */
    public static class ApplyDamage extends DamageEventSystem {
        private final Query<EntityStore> query =
                Query.and(EntityStatMap.getComponentType(), Query.not(DeathComponent.getComponentType()));

        @Override
        public SystemGroup<EntityStore> getGroup() {
            return DamageModule.get().getApplyDamageGroup();
        }

        @Override
        public Query<EntityStore> getQuery() {
            return query;
        }

        @Override
        public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                           CommandBuffer<EntityStore> buffer, Damage damage) {
            if (damage.isCancelled() || damage.getAmount() <= 0f) return;
            Ref<EntityStore> ref = chunk.getReferenceTo(index);
            EntityStatMap stats = chunk.getComponent(index, EntityStatMap.getComponentType());
            int health = DefaultEntityStatTypes.getHealth();
            EntityStatValue value = stats.get(health);
            if (value == null) return;
            if (stats.subtractStatValue(health, damage.getAmount()) <= value.getMin()) {
                buffer.putComponent(ref, DeathComponent.getComponentType(), new DeathComponent(damage));
            }
        }
    }

    /** Plays the hurt animation on a living entity that took a hit. */
    public static class HitAnimation extends DamageEventSystem {
        private final Query<EntityStore> query = Query.not(DeathComponent.getComponentType());

        @Override
        public SystemGroup<EntityStore> getGroup() {
            return DamageModule.get().getInspectDamageGroup();
        }

        @Override
        public Query<EntityStore> getQuery() {
            return query;
        }

        @Override
        public void handle(int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                           CommandBuffer<EntityStore> buffer, Damage damage) {
            if (damage.isCancelled() || damage.getAmount() <= 0f) return;
            AnimationUtils.playAnimation(chunk.getReferenceTo(index), AnimationSlot.Action, "Hurt", false, buffer);
        }
    }
}
