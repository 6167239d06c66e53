/*
 * Rescales each damage event that hits an entity with a stat map, in two independent halves. When
 * FistManager.attackerOf resolves an attacker, a multiplier starting at 1 picks up the cultivation
 * multiplier (unless EndlessLevelingBridge reports it is present) and the fist multiplier for a
 * bare-handed blow. It is then applied once, floored at zero, and if both sides are players
 * OathBreachHooks is told of the attack. Next, for any defender with a skill tree, the tree's
 * reduction percent (capped at 90) comes off what remains. BodyTemperingProtectionSystem runs
 * after this system and reduces the result further.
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
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.EndlessLevelingBridge;
import plugin.siren.Utils.FistManager;
import plugin.siren.Utils.Oath.OathBreachHooks;
import plugin.siren.Utils.SkillTreeManager;

/**
 * The cultivation scaling of a hit, first in the filter-damage group: a cultivating attacker deals
 * more by level, race and skill tree ({@link CultivationManager#getDamageMultiplier}; handed to
 * Endless Leveling instead while it is loaded), a bare-handed blow adds the fist art's bonus, and
 * the defender's Warding skill-tree nodes take their percent off. A blow between players may break a non-aggression oath.
 */
public class CultivationDamageSystem extends DamageEventSystem {

    /**
     * This query names a single component type, so any entity with a stat map is handled.
     */
    private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());

    /** Skill-tree damage reduction never takes more than this share of a hit. */
    private static final float MAX_SKILL_REDUCTION_PERCENT = 90f;

    @Nullable
    @Override
    public SystemGroup<EntityStore> getGroup() {
        return DamageModule.get().getFilterDamageGroup();
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return QUERY;
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
        // Cancelled or non-positive hits pass through untouched, so neither the multipliers nor
        // the oath hook fire for them.
        if (damage.isCancelled() || damage.getAmount() <= 0f) return;

        Ref<EntityStore> attackerRef = FistManager.attackerOf(damage);
        if (attackerRef != null) {
            // Starting at 1 lets each source multiply in on its own. For example, a cultivation
            // multiplier of 1.5 and a fist multiplier of 1.2 give 1.8, so a 10 damage blow becomes
            // 18.
            float multiplier = 1f;
            CultivationComponent cultivation = commandBuffer.getComponent(attackerRef, CultivationComponent.getComponentType());
            if (cultivation != null && !EndlessLevelingBridge.isPresent()) {
                multiplier *= CultivationManager.getDamageMultiplier(commandBuffer, attackerRef, cultivation);
            }
            if (FistManager.isEnabled() && FistManager.isBareHandedBlow(commandBuffer, attackerRef, damage)) {
                multiplier *= FistManager.getDamageMultiplier(commandBuffer, attackerRef);
            }
            // A product of exactly 1 leaves the amount alone, and a negative product is clamped to
            // 0 so the amount never goes below zero.
            if (multiplier != 1f) damage.setAmount(damage.getAmount() * Math.max(0f, multiplier));
            PlayerRef attacker = commandBuffer.getComponent(attackerRef, PlayerRef.getComponentType());
            PlayerRef victim = commandBuffer.getComponent(chunk.getReferenceTo(index), PlayerRef.getComponentType());
            // The oath hook fires for every positive hit between two players, whatever the
            // multiplier turned out to be.
            if (attacker != null && victim != null) OathBreachHooks.onPlayerAttack(attacker.getUuid(), victim.getUuid());
        }

        // The defender half runs even when no attacker was found, so environmental hits are also
        // reduced by the skill tree.
        Ref<EntityStore> defenderRef = chunk.getReferenceTo(index);
        SkillTreeComponent tree = defenderRef == null ? null
                : commandBuffer.getComponent(defenderRef, SkillTreeComponent.getComponentType());
        if (tree != null) {
            // If the tree reports 95 percent, the cap lowers it to 90, and a 40 damage hit becomes
            // 40 × 0.1 = 4.
            float reduction = Math.min(MAX_SKILL_REDUCTION_PERCENT, SkillTreeManager.getDamageReductionPercent(tree));
            if (reduction > 0f) damage.setAmount(damage.getAmount() * (1f - reduction / 100f));
        }
    }
}
