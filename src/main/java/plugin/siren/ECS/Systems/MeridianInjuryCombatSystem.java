/*
 * Rescales damage by meridian injuries while the damage is still in the filter stage, ordered
 * before TechniqueCombatSystem. handle first multiplies the amount by the defender's damage-taken
 * multiplier. If the source is a live entity, it then multiplies by that attacker's damage-dealt
 * multiplier. The two compound: 10 damage with taken 1.5 and dealt 0.8 becomes 10 × 1.5 × 0.8 =
 * 12.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.Meridian.MeridianInjuryManager;

/**
 * Scales damage by the defender's and attacker's meridian injury multipliers.
 */
public class MeridianInjuryCombatSystem extends DamageEventSystem {

    /**
     * Matches the defender; the attacker is found from the damage source rather than the query.
     */
    private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());

    /**
     * Running before TechniqueCombatSystem means that system sees the injury-scaled amount.
     */
    private static final Set<Dependency<EntityStore>> DEPENDENCIES = Set.of(
            new SystemDependency<>(Order.BEFORE, TechniqueCombatSystem.class)
    );

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        // In the filter group the amount can still be rewritten before the damage is applied.
        return DamageModule.get().getFilterDamageGroup();
    }

    @Nonnull
    @Override
    public Set<Dependency<EntityStore>> getDependencies() {
        return DEPENDENCIES;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void handle(int index,
                       @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull Damage damage) {
        // Cancelled or non-positive damage is left as is.
        if (!MeridianInjuryManager.isEnabled() || damage.isCancelled() || damage.getAmount() <= 0f) return;

        Ref<EntityStore> defenderRef = archetypeChunk.getReferenceTo(index);
        if (defenderRef != null && defenderRef.isValid()) {
            float taken = MeridianInjuryManager.getDamageTakenMultiplier(commandBuffer, defenderRef);
            // A multiplier of exactly 1 skips the write.
            if (taken != 1f) damage.setAmount(damage.getAmount() * taken);
        }

        // Rechecked because a zero taken-multiplier can already reduce the hit to nothing.
        if (damage.getAmount() <= 0f) return;
        // Hits from non-entity sources get only the defender's scaling.
        if (!(damage.getSource() instanceof Damage.EntitySource entitySource)) return;

        Ref<EntityStore> attackerRef = entitySource.getRef();
        if (attackerRef == null || !attackerRef.isValid()) return;

        float dealt = MeridianInjuryManager.getDamageDealtMultiplier(commandBuffer, attackerRef);
        if (dealt != 1f) damage.setAmount(damage.getAmount() * dealt);
    }
}
