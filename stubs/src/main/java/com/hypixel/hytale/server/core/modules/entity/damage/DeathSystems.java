/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class DeathSystems {
    private DeathSystems() {
    }

    /** Runs when an entity matching its query dies (a {@link DeathComponent} is put on it). */
    public abstract static class OnDeathSystem extends RefChangeSystem<EntityStore, DeathComponent> {
        @Override
        public ComponentType<EntityStore, DeathComponent> componentType() {
            return DeathComponent.getComponentType();
        }
    }

    /** Takes dead entities that are not players out of the world {@link #CORPSE_SECONDS} after they died. */
    public static class CorpseRemoval extends DelayedEntitySystem<EntityStore> {
        public static final float CORPSE_SECONDS = 3f;
        private final Query<EntityStore> query =
                Query.and(DeathComponent.getComponentType(), Query.not(Player.getComponentType()));

        public CorpseRemoval() {
            super(0.5f);
        }

        @Override
        public Query<EntityStore> getQuery() {
            return query;
        }

        @Override
        public void tick(float dt, int index, ArchetypeChunk<EntityStore> chunk, Store<EntityStore> store,
                         CommandBuffer<EntityStore> buffer) {
            DeathComponent death = chunk.getComponent(index, DeathComponent.getComponentType());
            death.deadSeconds += dt;
            if (death.deadSeconds >= CORPSE_SECONDS) buffer.removeEntity(chunk.getReferenceTo(index), RemoveReason.REMOVE);
        }
    }

    /** Brings a dead entity back: takes its {@link DeathComponent} off and fills its health. */
    public static void respawn(Ref<EntityStore> ref, Store<EntityStore> store) {
        store.removeComponentIfExists(ref, DeathComponent.getComponentType());
        EntityStatMap stats = store.getComponent(ref, EntityStatMap.getComponentType());
        if (stats != null) stats.maximizeStatValue(DefaultEntityStatTypes.getHealth());
    }
}
