/*
 * Records how much damage each player deals to entities carrying WorldBossComponent, and marks the
 * encounter killed when such an entity gains a DeathComponent. The query limits damage handling to
 * tagged entities. Each hit that is not cancelled and has a positive amount is passed to
 * WorldBossManager under the tag's encounter id, for the player that
 * DungeonBossSystem.creditedPlayer returns. The nested death system reports the kill under that
 * same encounter id, so contributions and the kill mark share one key.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.WorldBossComponent;
import plugin.siren.Utils.Boss.WorldBossManager;

/**
 * Counts each player's damage to the Calamity Beast (inspect group, after the hit landed; a
 * beast's hit counts for its owner), the contributions its rewards are paid by.
 */
public final class WorldBossCombatSystem extends DamageEventSystem {

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getInspectDamageGroup();
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // A component type serves as the query, so only entities carrying WorldBossComponent reach
        // handle.
        return WorldBossComponent.getComponentType();
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
        // Cancelled hits and hits of zero or less add nothing, so a blocked hit never raises
        // anyone's share.
        if (damage.isCancelled() || damage.getAmount() <= 0f) return;
        WorldBossComponent tag = chunk.getComponent(index, WorldBossComponent.getComponentType());
        // This guard means a missing tag ends the handler quietly instead of dereferencing null.
        if (tag == null) return;
        // A null result means no player is credited, and the hit is simply not recorded.
        PlayerRef player = DungeonBossSystem.creditedPlayer(store, damage);
        // Each hit makes its own call with its own amount, keyed by encounter id and player UUID;
        // for example, hits of 12 and 8 from one player make two calls.
        if (player != null) WorldBossManager.addContribution(tag.getEncounterId(), player.getUuid(), damage.getAmount());
    }

    /** The beast's body died: the next pass of {@code WorldBossSystem} resolves the win. */
    public static final class DeathSystem extends DeathSystems.OnDeathSystem {

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return WorldBossComponent.getComponentType();
        }

        @Override
        public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component,
                                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            WorldBossComponent tag = store.getComponent(ref, WorldBossComponent.getComponentType());
            // Only marks the encounter; nothing here pays rewards, and a dying body without the
            // tag is ignored.
            if (tag != null) WorldBossManager.markKilled(tag.getEncounterId());
        }
    }
}
