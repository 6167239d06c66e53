/*
 * Scales or cancels damage events from cultivation modifiers during the damage filter phase, for
 * damaged entities that carry an entity stat map. The defender's side runs first: a matching
 * immunity cancels the event, otherwise the defense factor scales the amount. The attacker's side
 * then multiplies in damage dealt and, for bare-handed blows, the unarmed modifier, so these
 * factors act on the already reduced amount. The dependency set orders it ahead of
 * TechniqueCombatSystem.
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
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Utils.CultivationModifiers;
import plugin.siren.Utils.FistManager;

/**
 * Applies cultivation modifiers to damage in the filter phase: immunities cancel damage of a
 * matching cause outright, defense scales damage taken, and the attacker's damage-dealt modifier
 * (plus the unarmed modifier for bare-handed blows) scales damage dealt. Runs before
 * TechniqueCombatSystem. Does nothing when no modifiers are present.
 */
public class CultivationModifierCombatSystem extends DamageEventSystem {

    /**
     * The entity at the handled index is the one being damaged; only entities with an entity stat
     * map reach this handler.
     */
    private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());

    private static final Set<Dependency<EntityStore>> DEPENDENCIES =
            Set.of(new SystemDependency<>(Order.BEFORE, TechniqueCombatSystem.class));

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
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
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull Damage damage) {
        // Events with no modifiers, an earlier cancellation, or a zero or negative amount pass
        // through untouched.
        if (CultivationModifiers.isEmpty() || damage.isCancelled() || damage.getAmount() <= 0f) {
            return;
        }

        // Defending side: immunity cancels outright, defense scales the amount down.
        Ref<EntityStore> defenderRef = archetypeChunk.getReferenceTo(index);
        if (defenderRef != null && defenderRef.isValid()) {
            // The cause is looked up from its index; if no asset is found, the immunity check is
            // skipped but defense still applies.
            DamageCause cause = DamageCause.getAssetMap().getAsset(damage.getDamageCauseIndex());
            // Returning here keeps a cancelled hit away from the attacker's modifiers.
            if (cause != null && CultivationModifiers.isImmuneTo(commandBuffer, defenderRef, cause.getId())) {
                damage.setCancelled(true);
                return;
            }
            float taken = CultivationModifiers.damageTaken(commandBuffer, defenderRef);
            // For example, 20 damage with a taken factor of 0.8 becomes 16.
            if (taken != 1f) damage.setAmount(damage.getAmount() * taken);
        }

        // A defense factor of zero or below leaves nothing to scale, so the attacker's side is
        // skipped.
        if (damage.getAmount() <= 0f) return; // nothing left to deal

        // Attacking side: damage dealt, plus the unarmed modifier for bare-handed blows.
        if (damage.getSource() instanceof Damage.EntitySource entitySource) {
            Ref<EntityStore> attackerRef = entitySource.getRef();
            if (attackerRef != null && attackerRef.isValid()) {
                float dealt = CultivationModifiers.damageDealt(commandBuffer, attackerRef);
                if (FistManager.isBareHandedBlow(commandBuffer, attackerRef, damage)) {
                    // The attacker factors multiply: dealt 1.5 and unarmed 1.2 give 1.8, turning
                    // 16 into 28.8.
                    dealt *= CultivationModifiers.unarmedDamage(commandBuffer, attackerRef);
                }
                if (dealt != 1f) damage.setAmount(damage.getAmount() * dealt);
            }
        }
    }
}
