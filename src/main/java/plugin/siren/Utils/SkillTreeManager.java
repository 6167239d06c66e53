/*
 * Unlocks skill-tree nodes for a player and turns the unlocked nodes into live stat effects. An
 * unlock first passes the checks in resultFor, then a cancellable pre-unlock event. Only then are
 * points spent and the node recorded, after which applyModifiers recomputes the totals of every
 * unlocked node and writes them onto the entity's stat map and movement settings. The multiplier
 * getters are used for values that are not pushed onto the entity: each one rescans the registry
 * on every call instead of caching, so it always matches the current unlock set.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.EnumMap;
import java.util.Map;

import plugin.siren.API.CultivationEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.SkillTree.SkillNode;
import plugin.siren.ECS.SkillTree.SkillTreeRegistry;
import plugin.siren.ECS.SkillTree.SkillTreeStat;
import plugin.siren.Utils.Config.SkillTreeConfig;

public class SkillTreeManager {

    /**
     * Each stat bonus is stored under a fixed key, so every recompute writes to the same key for
     * that stat.
     */
    private static final String HEALTH_MODIFIER_KEY = "SkillTree_Health";
    private static final String MANA_MODIFIER_KEY = "SkillTree_Mana";
    private static final String STAMINA_MODIFIER_KEY = "SkillTree_Stamina";
    private static final String BREATH_MODIFIER_KEY = "SkillTree_Breath";

    public enum UnlockResult {
        SUCCESS,
        ALREADY_UNLOCKED,
        PREREQUISITE_MISSING,
        INSUFFICIENT_POINTS,
        UNKNOWN_NODE
    }

    private SkillTreeManager() {}

    public static boolean canUnlock(SkillTreeComponent tree, SkillNode node, boolean permOnly) {
        return resultFor(tree, node, permOnly) == UnlockResult.SUCCESS;
    }

    /**
     * The order of checks matters. An already-unlocked node is reported even under admin bypass
     * (permOnly), and bypass then skips both prerequisites and the point check.
     */
    private static UnlockResult resultFor(SkillTreeComponent tree, SkillNode node, boolean permOnly) {
        if (tree.isUnlocked(node.id())) return UnlockResult.ALREADY_UNLOCKED;
        if (permOnly) return UnlockResult.SUCCESS;
        SkillNode prereq = SkillTreeRegistry.getPrerequisite(node);
        if (prereq != null && !tree.isUnlocked(prereq.id())) return UnlockResult.PREREQUISITE_MISSING;
        SkillNode secondaryPrereq = SkillTreeRegistry.getSecondPrerequisite(node);
        if (secondaryPrereq != null && !tree.isUnlocked(secondaryPrereq.id())) return UnlockResult.PREREQUISITE_MISSING;
        if (!tree.hasPoints(node.pointCost())) return UnlockResult.INSUFFICIENT_POINTS;
        return UnlockResult.SUCCESS;
    }

    public static UnlockResult unlockNode(
        ComponentAccessor<EntityStore> store,
        Ref<EntityStore> ref,
        SkillTreeComponent tree,
        String nodeId) {

        // Nodes are looked up by id first, so an unknown id returns UNKNOWN_NODE before any check
        // or event runs.
        SkillNode node = SkillTreeRegistry.get(nodeId);
        if (node == null) return UnlockResult.UNKNOWN_NODE;

        boolean permOnly = AdminBypass.isActive(store, ref);

        UnlockResult preCheckResult = resultFor(tree, node, permOnly);
        if (preCheckResult != UnlockResult.SUCCESS) return preCheckResult;

        PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
        CultivationEvents.PreSkillUnlockEvent preEvent = new CultivationEvents.PreSkillUnlockEvent(
            ref, player, node, node.pointCost());
        // A cancelled pre-event is reported as PREREQUISITE_MISSING, because the enum has no
        // separate cancelled value.
        if (!CultivationEvents.firePreSkillUnlock(preEvent)) {
            return UnlockResult.PREREQUISITE_MISSING;
        }

        // The cost is read back from the event after it fires, clamped at 0, and checked again
        // because the event's cost can differ from the node's. For example, a node costs 3, the
        // event comes back with 5, and the player holds 4: the result is INSUFFICIENT_POINTS.
        // Under bypass the cost is 0.
        int cost = permOnly ? 0 : Math.max(0, preEvent.pointCost());
        if (!tree.hasPoints(cost)) return UnlockResult.INSUFFICIENT_POINTS;

        tree.spendPoints(cost);
        tree.unlock(node.id());
        // The modifiers are recomputed before the unlock event fires, so listeners see the updated
        // stats.
        applyModifiers(store, ref, tree);
        CultivationEvents.fireSkillUnlock(new CultivationEvents.SkillUnlockEvent(ref, player, node));
        return UnlockResult.SUCCESS;
    }

    /**
     * Like unlockNode, but it still checks prerequisites, never checks or spends points, ignores
     * admin bypass, and records the node through unlockGranted.
     */
    public static UnlockResult grantNode(
        ComponentAccessor<EntityStore> store,
        Ref<EntityStore> ref,
        SkillTreeComponent tree,
        String nodeId) {

        SkillNode node = SkillTreeRegistry.get(nodeId);
        if (node == null) return UnlockResult.UNKNOWN_NODE;
        if (tree.isUnlocked(node.id())) return UnlockResult.ALREADY_UNLOCKED;

        SkillNode prereq = SkillTreeRegistry.getPrerequisite(node);
        if (prereq != null && !tree.isUnlocked(prereq.id())) return UnlockResult.PREREQUISITE_MISSING;
        SkillNode secondaryPrereq = SkillTreeRegistry.getSecondPrerequisite(node);
        if (secondaryPrereq != null && !tree.isUnlocked(secondaryPrereq.id())) return UnlockResult.PREREQUISITE_MISSING;

        PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
        CultivationEvents.PreSkillUnlockEvent preEvent = new CultivationEvents.PreSkillUnlockEvent(
            ref, player, node, 0);
        if (!CultivationEvents.firePreSkillUnlock(preEvent)) {
            return UnlockResult.PREREQUISITE_MISSING;
        }

        tree.unlockGranted(node.id());
        applyModifiers(store, ref, tree);
        CultivationEvents.fireSkillUnlock(new CultivationEvents.SkillUnlockEvent(ref, player, node));
        return UnlockResult.SUCCESS;
    }

    public static Map<SkillTreeStat, Float> sumAllStats(SkillTreeComponent tree) {
        // Every stat is seeded with 0, so applyModifiers can unbox totals.get for a stat that no
        // unlocked node grants.
        Map<SkillTreeStat, Float> result = new EnumMap<>(SkillTreeStat.class);
        for (SkillTreeStat stat : SkillTreeStat.values()) {
            result.put(stat, 0.0F);
        }
        for (SkillNode node : SkillTreeRegistry.all()) {
            if (!tree.isUnlocked(node.id())) continue;
            for (SkillNode.StatBonus bonus : node.bonuses()) {
                result.merge(bonus.stat(), bonus.amount(), Float::sum);
            }
        }
        return result;
    }

    public static void applyModifiers(
        ComponentAccessor<EntityStore> store,
        Ref<EntityStore> ref,
        SkillTreeComponent tree) {

        Map<SkillTreeStat, Float> totals = sumAllStats(tree);
        // Each call passes the full total rather than a delta, so calling applyModifiers
        // repeatedly does not stack bonuses.
        applyStatMapBonus(store, ref, DefaultEntityStatTypes.getHealth(), HEALTH_MODIFIER_KEY, totals.get(SkillTreeStat.HEALTH));
        applyStatMapBonus(store, ref, DefaultEntityStatTypes.getMana(), MANA_MODIFIER_KEY, totals.get(SkillTreeStat.MANA));
        applyStatMapBonus(store, ref, DefaultEntityStatTypes.getStamina(), STAMINA_MODIFIER_KEY, totals.get(SkillTreeStat.STAMINA));
        applyStatMapBonus(store, ref, DefaultEntityStatTypes.getOxygen(), BREATH_MODIFIER_KEY, totals.get(SkillTreeStat.BREATH));
        applyMoveSpeedBonus(store, ref, totals.get(SkillTreeStat.MOVE_SPEED_PERCENT));
    }

    public static void applyKeyedStatBonus(
        ComponentAccessor<EntityStore> store,
        Ref<EntityStore> ref,
        int statId,
        String modifierKey,
        float amount) {
        applyStatMapBonus(store, ref, statId, modifierKey, amount);
    }

    private static void applyStatMapBonus(
        ComponentAccessor<EntityStore> store,
        Ref<EntityStore> ref,
        int statId,
        String modifierKey,
        float total) {
        // An entity with no stat map is skipped silently.
        EntityStatMap statMap = store.getComponent(ref, EntityStatMap.getComponentType());
        if (statMap == null) return;
        // The total is an additive bonus on the stat's maximum, not on its current value.
        StaticModifier mod = new StaticModifier(
            Modifier.ModifierTarget.MAX,
            StaticModifier.CalculationType.ADDITIVE,
            total
        );
        statMap.putModifier(statId, modifierKey, mod);
        statMap.maximizeStatValue(statId);
    }

    private static void applyMoveSpeedBonus(
        ComponentAccessor<EntityStore> store,
        Ref<EntityStore> ref,
        float percentBonus) {
        MovementManager movementManager = store.getComponent(ref, MovementManager.getComponentType());
        Player player = store.getComponent(ref, Player.getComponentType());
        if (movementManager == null || player == null) return;

        MovementSettings defaults = movementManager.getDefaultSettings();
        MovementSettings current = movementManager.getSettings();
        if (defaults == null || current == null) return;

        // Speed is computed from the default settings, not the current ones, so repeated calls
        // don't compound. For example, a default of 5.0 with a 20 percent bonus gives 5.0 × 1.2 =
        // 6.0.
        current.baseSpeed = defaults.baseSpeed * (1.0f + (percentBonus / 100.0f));
        // The changed settings are sent over the player's connection.
        movementManager.update(player.getPlayerConnection());
    }

    public static float getDamageMultiplier(SkillTreeComponent tree) {
        // A DAMAGE_PERCENT total of 25 gives 1.25.
        return 1.0f + (sumStat(tree, SkillTreeStat.DAMAGE_PERCENT) / 100.0f);
    }

    public static float getQiGainMultiplier(SkillTreeComponent tree) {
        return 1.0f + (sumStat(tree, SkillTreeStat.QI_GAIN_PERCENT) / 100.0f);
    }

    public static float getRitualSpeedMultiplier(SkillTreeComponent tree) {
        // Unlike the others, this subtracts: a total of 10 gives 0.9.
        return 1.0f - (sumStat(tree, SkillTreeStat.RITUAL_SPEED_PERCENT) / 100.0f);
    }

    public static float getDamageReductionPercent(SkillTreeComponent tree) {
        return sumStat(tree, SkillTreeStat.DAMAGE_REDUCTION_PERCENT);
    }

    public static float getQiCostReductionPercent(SkillTreeComponent tree) {
        // The summed reduction is clamped to the configured cap. For example, a total of 40 with a
        // cap of 30 returns 30.
        float cap = Cultivation.getSkillTreeConfig().get().getQiCostReductionCapPercent();
        return Math.min(cap, sumStat(tree, SkillTreeStat.QI_COST_REDUCTION_PERCENT));
    }

    public static float getLifeBoundXpGainMultiplier(SkillTreeComponent tree) {
        return 1.0f + (sumStat(tree, SkillTreeStat.LIFEBOUND_XP_GAIN_PERCENT) / 100.0f);
    }

    public static int getVeinDrainRadiusBonus(SkillTreeComponent tree) {
        // The cast truncates, so a total of 2.7 gives a radius bonus of 2.
        return (int) sumStat(tree, SkillTreeStat.VEIN_DRAIN_RADIUS);
    }

    /**
     * Scans every registered node and adds the amounts of matching bonuses from unlocked nodes
     * only. It returns 0 if none match.
     */
    private static float sumStat(SkillTreeComponent tree, SkillTreeStat target) {
        float total = 0.0F;
        for (SkillNode node : SkillTreeRegistry.all()) {
            if (!tree.isUnlocked(node.id())) continue;
            for (SkillNode.StatBonus bonus : node.bonuses()) {
                if (bonus.stat() == target) {
                    total += bonus.amount();
                }
            }
        }
        return total;
    }
}
