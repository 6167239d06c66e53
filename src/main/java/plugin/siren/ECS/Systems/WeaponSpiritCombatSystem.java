/*
 * Turns damage events into weapon spirit progress. For each uncancelled, positive hit while the
 * feature is enabled, handle compares the victim's current health against the damage amount to
 * decide whether the hit is lethal. A lethal hit sends the attacking player's held stack to
 * WeaponSpiritManager.recordKill. A non-lethal hit that drops a player under the near-death
 * percent sends that player's held stack to announceNearDeathIfDue. In both branches
 * LifeBoundManager.locateHeldItem finds the stack, and a changed stack is written back into its
 * slot.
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
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.WeaponSpiritConfig;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.WeaponSpirit.WeaponSpiritManager;

/**
 * Feeds weapon spirits from combat.
 * <p>
 * On a lethal hit, the attacking player's held weapon records the kill. On a
 * non-lethal hit that leaves a player below the configured near-death health
 * percent, that player's held weapon may announce it. Both go through
 * {@link WeaponSpiritManager}.
 * <p>
 * It runs in the filter-damage group, ordered after {@link LifeBoundCombatSystem},
 * and skips cancelled events.
 */
public class WeaponSpiritCombatSystem extends DamageEventSystem {

    /**
     * Only entities with a stat map reach handle, since health is read from that map; handle still
     * null-checks the component and the health entry.
     */
    private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());

    /**
     * Ordered AFTER {@link LifeBoundCombatSystem}.
     */
    private static final Set<Dependency<EntityStore>> DEPENDENCIES =
            Set.of(new SystemDependency<>(Order.AFTER, LifeBoundCombatSystem.class));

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

    /**
     * Runs once per damage event on a matching entity, where index and chunk identify the victim.
     * Each guard returns early, so the work is skipped when the event is cancelled, the feature is
     * off, the amount is zero or negative, or health cannot be read.
     */
    @Override
    public void handle(
            int index,
            @Nonnull ArchetypeChunk<EntityStore> chunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Damage damage) {
        if (damage.isCancelled()) {
            return;
        }

        // The config is fetched on every event, so its values are read afresh each time rather
        // than cached in a field.
        WeaponSpiritConfig config = Cultivation.getWeaponSpiritConfig().get();
        if (!config.isWeaponSpiritEnabled()) {
            return;
        }

        float finalDamage = damage.getAmount();
        if (finalDamage <= 0) {
            return;
        }

        EntityStatMap statMap = chunk.getComponent(index, EntityStatMap.getComponentType());
        if (statMap == null) {
            return;
        }
        EntityStatValue health = statMap.get(DefaultEntityStatTypes.getHealth());
        if (health == null) {
            return;
        }

        // Current health is taken as the value before this hit, and the damage is subtracted from
        // it to project the outcome. Example: health 20, min 0, damage 25 gives remaining -5,
        // which is at or below the minimum, so the hit counts as fatal.
        float remainingHealth = health.get() - finalDamage;
        boolean fatal = remainingHealth <= health.getMin();

        // The same victim reference is used for the self-damage check on the kill side and for the
        // player lookup on the near-death side.
        Ref<EntityStore> victim = chunk.getReferenceTo(index);
        if (fatal) {
            handleKillSide(commandBuffer, damage, victim, config);
        } else {
            handleNearDeathSide(commandBuffer, victim, health, remainingHealth, config);
        }
    }

    /**
     * Credits a killing blow to the weapon held by the attacking player, via
     * {@link WeaponSpiritManager#recordKill}.
     */
    private static void handleKillSide(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                       @Nonnull Damage damage,
                                       @Nonnull Ref<EntityStore> victim,
                                       @Nonnull WeaponSpiritConfig config) {
        if (!(damage.getSource() instanceof Damage.EntitySource entitySource)) {
            return; // not dealt by an entity - no wielder to credit
        }
        Ref<EntityStore> source = entitySource.getRef();
        if (source == null || !source.isValid()) {
            return;
        }
        // Self-damage is not credited as a kill.
        if (source.getIndex() == victim.getIndex()) {
            return;
        }
        PlayerRef killerPlayerRef = commandBuffer.getComponent(source, PlayerRef.getComponentType());
        if (killerPlayerRef == null || !killerPlayerRef.isValid()) {
            return;
        }

        LifeBoundManager.HeldItemLocation located =
                LifeBoundManager.locateHeldItem(commandBuffer, source);
        if (located == null) {
            return;
        }

        ItemStack updated = WeaponSpiritManager.recordKill(
                located.stack(), killerPlayerRef, config);
        // The manager's result is compared by reference. The slot is rewritten only when a
        // different stack instance comes back, and the old stack is passed as the expected current
        // content.
        if (updated != located.stack()) {
            located.container().replaceItemStackInSlot(
                    located.slot(), located.stack(), updated);
        }
    }

    /**
     * Lets the victim's own held weapon react when a surviving hit leaves them low. The percent is
     * measured within the stat's min to max range, not from zero.
     */
    private static void handleNearDeathSide(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                            @Nonnull Ref<EntityStore> victim,
                                            @Nonnull EntityStatValue health,
                                            float remainingHealth,
                                            @Nonnull WeaponSpiritConfig config) {
        float minHealth = health.getMin();
        float maxHealth = health.getMax();
        if (maxHealth <= minHealth) {
            return; // no health range - no fraction to reason about
        }
        // Example: min 0, max 100, remaining 15 gives 15 percent. With a threshold of 20 the
        // method continues. A remaining health of 20 or more would return at the next check.
        float healthPercent = (remainingHealth - minHealth) / (maxHealth - minHealth) * 100f;
        if (healthPercent >= config.getWeaponSpiritNearDeathHealthPercent()) {
            return;
        }

        PlayerRef victimPlayerRef = commandBuffer.getComponent(victim, PlayerRef.getComponentType());
        if (victimPlayerRef == null || !victimPlayerRef.isValid()) {
            return;
        }

        LifeBoundManager.HeldItemLocation located =
                LifeBoundManager.locateHeldItem(commandBuffer, victim);
        if (located == null) {
            return;
        }

        // The computed percent is passed through, and whether an announcement is due is decided
        // inside the manager. A changed stack is written back the same way as on the kill side.
        ItemStack updated = WeaponSpiritManager.announceNearDeathIfDue(
                located.stack(), victimPlayerRef, healthPercent, config);
        if (updated != located.stack()) {
            located.container().replaceItemStackInSlot(
                    located.slot(), located.stack(), updated);
        }
    }
}
