/*
 * Changes each hit on an entity with stats for Life-Bound gear, in a fixed order. First the
 * attacker's bound weapon scales the amount, then the defender's bound armor reduces it, and only
 * then is XP granted to the weapon and to every bound armor piece, based on the final amount. It
 * runs in the filter-damage group after TechniqueCombatSystem, so it sees damage that technique
 * buffs have already changed. Any grown stack is written back into the slot it came from.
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
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.LifeBoundConfig;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.LifeBound.LifeBoundMetadata;
import plugin.siren.Utils.Oath.AreaEffectHitTracker;

/**
 * Life-Bound treasures in combat, in the filter-damage group after the technique buffs. A blow
 * struck with a bound weapon by its owner is raised by the weapon's damage bonus and banks weapon
 * XP for the damage it deals; bound armor its owner wears takes its reduction off a hit and banks
 * armor XP for the damage that still gets through. Area effects (techniques, talismans) are not
 * struck with the weapon and leave it alone.
 */
public class LifeBoundCombatSystem extends DamageEventSystem {

    /**
     * Only an EntityStatMap is required, so non-player targets are handled too; the armor step
     * below additionally needs a PlayerRef and an armor inventory.
     */
    private static final Query<EntityStore> QUERY = Query.and(EntityStatMap.getComponentType());

    /**
     * Ordering after TechniqueCombatSystem means Qi Infusion, Iron Body and Qi Barrier have
     * already changed the amount before the weapon multiplier is applied.
     */
    private static final Set<Dependency<EntityStore>> DEPENDENCIES =
            Set.of(new SystemDependency<>(Order.AFTER, TechniqueCombatSystem.class));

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
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                       @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
        // A cancelled or non-positive hit neither changes nor grants anything.
        if (damage.isCancelled() || damage.getAmount() <= 0f) return;
        LifeBoundConfig config = Cultivation.getLifeBoundConfig().get();

        // Attacker: the bound weapon in hand.
        LifeBoundManager.HeldItemLocation weapon = null;
        PlayerRef attacker = null;
        // Hits flagged as area effects, and hits whose source is not an entity, skip the weapon
        // step entirely, so they get no bonus and grant no weapon XP.
        if (!AreaEffectHitTracker.isAreaEffect() && damage.getSource() instanceof Damage.EntitySource source) {
            Ref<EntityStore> attackerRef = source.getRef();
            if (attackerRef != null && attackerRef.isValid()) {
                attacker = commandBuffer.getComponent(attackerRef, PlayerRef.getComponentType());
                // A held item is looked up only for a player attacker; a non-player attacker
                // leaves weapon null.
                weapon = attacker == null ? null : LifeBoundManager.locateHeldItem(commandBuffer, attackerRef);
                // The weapon is kept only when its stack carries Life-Bound metadata; otherwise it
                // is cleared below, so the XP step later ignores an ordinary held item.
                if (weapon != null && LifeBoundManager.readMetadata(weapon.stack()) != null) {
                    float multiplier = LifeBoundManager.getWeaponDamageMultiplier(weapon.stack(), attacker.getUuid(), config);
                    // A multiplier of exactly 1 skips the write; for example, 20 damage with a
                    // multiplier of 1.25 becomes 25.
                    if (multiplier != 1f) damage.setAmount(damage.getAmount() * multiplier);
                } else {
                    weapon = null;
                }
            }
        }

        // Defender: bound armor pieces.
        Ref<EntityStore> defenderRef = chunk.getReferenceTo(index);
        PlayerRef defender = defenderRef == null ? null : commandBuffer.getComponent(defenderRef, PlayerRef.getComponentType());
        InventoryComponent.Armor armor = defender == null ? null
                : commandBuffer.getComponent(defenderRef, InventoryComponent.Armor.getComponentType());
        ItemContainer armorContainer = armor == null ? null : armor.getInventory();
        if (armorContainer != null) {
            float reduction = LifeBoundManager.getArmorDamageReductionPercent(armorContainer, defender.getUuid(), config);
            // The reduction is capped at 100 percent so the factor never goes below zero; for
            // example, 40 percent on 25 damage leaves 15.
            if (reduction > 0f) damage.setAmount(damage.getAmount() * (1f - Math.min(100f, reduction) / 100f));
        }

        // XP is based on the amount after both the weapon and the armor changes, not on the raw
        // hit.
        float dealt = damage.getAmount();
        // A hit the armor fully absorbed grants no XP to either side.
        if (dealt <= 0f) return;
        if (weapon != null) {
            ItemStack grown = LifeBoundManager.grantWeaponHitXp(weapon.stack(), attacker, dealt, config);
            // The grant may return a different stack object; it is written back only when that
            // object differs from the current one.
            if (grown != weapon.stack()) weapon.container().replaceItemStackInSlot(weapon.slot(), weapon.stack(), grown);
        }
        if (armorContainer != null) {
            // Every armor slot is walked, and each bound piece is granted XP for the full dealt
            // amount rather than a share of it.
            for (short slot = 0; slot < armorContainer.getCapacity(); slot++) {
                ItemStack piece = armorContainer.getItemStack(slot);
                LifeBoundMetadata metadata = LifeBoundManager.readMetadata(piece);
                if (metadata == null) continue;
                ItemStack grown = LifeBoundManager.grantArmorHitXp(piece, defender, dealt, config);
                if (grown != piece) armorContainer.replaceItemStackInSlot(slot, piece, grown);
            }
        }
    }
}
