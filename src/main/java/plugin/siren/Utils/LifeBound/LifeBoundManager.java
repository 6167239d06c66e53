/*
 * Life-Bound items are bound to a player, level up from combat XP, and grant combat bonuses.
 * Binding writes owner, level, XP and a rolled trait into the item's metadata. Hit handlers then
 * call the grant methods, which check ownership, scale the XP, loop through level thresholds and
 * write the metadata back. Buff getters and tooltip builders only read that metadata. Every method
 * that changes an item returns a stack, and the caller must store that stack because the stack
 * passed in is not treated as updated.
 */
package plugin.siren.Utils.LifeBound;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Config.LifeBoundConfig;
import plugin.siren.Utils.Config.LifeBoundTrait;
import plugin.siren.Utils.ItemDisplayComposer;
import plugin.siren.Utils.SkillTreeManager;
import plugin.siren.Utils.Text;

public class LifeBoundManager {

    // ── Slot helpers ──────────────────────────────────────────────────────────

    @Nullable
    public static HeldItemLocation locateHeldItem(@Nonnull ComponentAccessor<EntityStore> store,
                                                  @Nonnull Ref<EntityStore> ref) {
        // The tool slot is checked first, so an active tools item takes priority over the hotbar
        // selection. It counts only when the tools item is in use and the stack is non-empty.
        InventoryComponent.Tool tool = store.getComponent(ref, InventoryComponent.Tool.getComponentType());
        if (tool != null && tool.isUsingToolsItem()) {
            ItemStack stack = tool.getActiveItem();
            if (stack != null && !stack.isEmpty()) {
                return new HeldItemLocation(tool.getInventory(), (short) tool.getActiveSlot(), stack);
            }
        }

        // Falls back to the active hotbar slot. When neither source holds a non-empty stack the
        // method returns null, so callers must handle "nothing held".
        InventoryComponent.Hotbar hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbar != null) {
            ItemStack stack = hotbar.getActiveItem();
            if (stack != null && !stack.isEmpty()) {
                return new HeldItemLocation(hotbar.getInventory(), (short) hotbar.getActiveSlot(), stack);
            }
        }

        return null;
    }

    /**
     * Carries the container and slot together with the stack, so a caller can write a rebuilt
     * stack back to the exact slot it came from.
     */
    public record HeldItemLocation(ItemContainer container, short slot, ItemStack stack) {}

    // ── Metadata helpers ──────────────────────────────────────────────────────

    @Nullable
    public static LifeBoundMetadata readMetadata(@Nullable ItemStack stack) {
        // A null or empty stack yields null without reading metadata. Every buff and grant method
        // below treats that null as "not Life-Bound".
        if (stack == null || stack.isEmpty()) return null;
        return stack.getFromMetadataOrNull(LifeBoundMetadata.KEYED_CODEC);
    }

    // ── XP helpers ────────────────────────────────────────────────────────────

    /** XP required to advance FROM currentLevel to currentLevel+1.
     *  Uses: base * growthRate^(level-1).
     *  Level 1→2: base XP, 2→3: base*rate, 3→4: base*rate², etc. */
    public static float getXpRequiredForNext(int currentLevel, LifeBoundConfig config) {
        // Example: with base 100 and growth rate 1.5, level 3 needs 100 × 1.5² = 225 XP to reach
        // level 4. At level 1 the exponent is 0, so the result is the base itself.
        return (float) (config.getLifeBoundBaseXpRequirement() * Math.pow(config.getLifeBoundXpGrowthRate(), currentLevel - 1));
    }

    // ── Bind ──────────────────────────────────────────────────────────────────

    @Nonnull
    public static ItemStack bind(@Nonnull ItemStack stack, @Nonnull PlayerRef owner) {
        // A new bind always starts at level 1 with 0 XP, so rebinding throws away any earlier
        // progress.
        LifeBoundMetadata metadata = new LifeBoundMetadata(owner.getUuid(), 0f, 1);
        // Roll the item's trait now, depending on whether it is armor or not.
        metadata.setTrait(LifeBoundTraits.roll(LifeBoundTraits.isArmor(stack)));
        return writeMetadata(stack, metadata, owner.getUuid());
    }

    /**
     * Returns null for unbound or ownerless items, so an admin cannot level an item nobody owns.
     */
    @Nullable
    public static ItemStack adminSetLevel(@Nonnull ItemStack stack, int level, @Nullable Float xp, @Nonnull LifeBoundConfig config) {
        LifeBoundMetadata metadata = readMetadata(stack);
        if (metadata == null || metadata.getOwner() == null) return null;

        // Clamps the level into 1..max. For example, with max 10 a request for 15 becomes 10 and a
        // request for 0 becomes 1.
        int clampedLevel = Math.max(1, Math.min(level, config.getLifeBoundMaxLevel()));
        metadata.setLevel(clampedLevel);
        // A missing, NaN or infinite XP value becomes 0, and a negative value is raised to 0 on
        // the next line.
        float resolvedXp = xp != null && Float.isFinite(xp) ? xp : 0f;
        // At max level XP is forced to 0, which matches the invariant that applyXp keeps for
        // awakened items.
        metadata.setXp(clampedLevel >= config.getLifeBoundMaxLevel() ? 0f : Math.max(0f, resolvedXp));
        return writeMetadata(stack, metadata, metadata.getOwner());
    }

    // ── Ownership ─────────────────────────────────────────────────────────────

    /**
     * Checks whether the current user is the rightful owner of the LifeBound item.
     * If a different player is using the item and lifeBoundResetOnTransfer is true,
     * the item is reset (new bind) for the current user and they are notified.
     * If lifeBoundResetOnTransfer is false, the original owner's progress is preserved.
     */
    @Nonnull
    public static ItemStack ensureOwnership(@Nonnull ItemStack stack, @Nonnull LifeBoundMetadata metadata, @Nonnull PlayerRef user, @Nonnull LifeBoundConfig config) {
        // A null stored owner never equals the user's UUID, so an ownerless item falls through to
        // the transfer rules.
        if (user.getUuid().equals(metadata.getOwner())) {
            return stack;
        }

        // With reset disabled the stack comes back unchanged and still owned by someone else. The
        // grant methods detect this through their own owner check and award nothing.
        if (!config.isLifeBoundResetOnTransfer()) {
            return stack;
        }

        // Reset: bind the item to the new user and notify them.
        ItemStack rebound = bind(stack, user);
        // When rebinding happens, the new owner starts from level 1 with a freshly rolled trait.
        user.sendMessage(Text.of("server.cultivation.lifebound.playerMsg.reclaimed"));
        return rebound;
    }

    // ── XP Grants ─────────────────────────────────────────────────────────────

    @Nonnull
    public static ItemStack grantWeaponHitXp(@Nonnull ItemStack stack, @Nonnull PlayerRef attacker, float damageDealt, @Nonnull LifeBoundConfig config) {
        // Non-Life-Bound items return unchanged, so callers can pass any held stack without
        // checking it first.
        LifeBoundMetadata metadata = readMetadata(stack);
        if (metadata == null) return stack;

        ItemStack effective = ensureOwnership(stack, metadata, attacker, config);
        // Re-read metadata if reset happened (ensureOwnership creates a new stack)
        LifeBoundMetadata effectiveMeta = (effective == stack) ? metadata : readMetadata(effective);
        // This rejects the case where ownership was kept by the original owner because reset is
        // off. Hits by a non-owner then grant no XP to anyone.
        if (effectiveMeta == null || !attacker.getUuid().equals(effectiveMeta.getOwner())) {
            return effective;
        }

        // XP scales linearly with damage. For example, 12 damage at 0.5 XP per damage gives 6 XP
        // before the skill-tree multiplier.
        float xpAmount = damageDealt * config.getLifeBoundWeaponXpPerDamageDealt();
        return applyXp(effective, effectiveMeta, xpAmount, config, attacker);
    }

    /**
     * Mirrors grantWeaponHitXp, but the XP comes from damage taken and the defender must own the
     * armor piece.
     */
    @Nonnull
    public static ItemStack grantArmorHitXp(@Nonnull ItemStack stack, @Nonnull PlayerRef defender, float damageTaken, @Nonnull LifeBoundConfig config) {
        LifeBoundMetadata metadata = readMetadata(stack);
        if (metadata == null) return stack;

        ItemStack effective = ensureOwnership(stack, metadata, defender, config);
        LifeBoundMetadata effectiveMeta = (effective == stack) ? metadata : readMetadata(effective);
        if (effectiveMeta == null || !defender.getUuid().equals(effectiveMeta.getOwner())) {
            return effective;
        }

        float xpAmount = damageTaken * config.getLifeBoundArmorXpPerDamageTaken();
        return applyXp(effective, effectiveMeta, xpAmount, config, defender);
    }

    // ── Buff calculations ─────────────────────────────────────────────────────

    public static float getWeaponDamageMultiplier(@Nullable ItemStack heldItem, @Nonnull UUID userUuid, @Nonnull LifeBoundConfig config) {
        LifeBoundMetadata metadata = readMetadata(heldItem);
        // Items that are absent, not Life-Bound, or owned by someone else give the neutral
        // multiplier 1.0.
        if (metadata == null || !userUuid.equals(metadata.getOwner())) {
            return 1.0f;
        }

        // Only an item whose trait is weapon damage gives a damage bonus.
        if (!LifeBoundTraits.resolve(metadata, false).getId().equalsIgnoreCase("weaponDamage")) {
            return 1.0f;
        }

        float bonusPercent = getWeaponDamagePercentBonus(metadata.getLevel(), config);
        // Converts percent to a factor. For example, a 10% bonus gives 1.10.
        return 1.0f + bonusPercent / 100.0f;
    }

    public static float getWeaponDamagePercentBonus(int level, @Nonnull LifeBoundConfig config) {
        // The per-level bonus is capped first, then the awakened bonus is added on top. Example:
        // per level 2, cap 20, max level 10; level 5 gives 10, and level 10 gives 20 plus the
        // awakened percent.
        float bonus = Math.min(level * config.getLifeBoundWeaponDamagePercentPerLevel(),
                               config.getLifeBoundWeaponMaxDamagePercent());
        if (isAwakenedLevel(level, config)) {
            bonus += config.getAwakenedBonusPercent();
        }
        return bonus;
    }

    public static boolean isAwakenedLevel(int level, @Nonnull LifeBoundConfig config) {
        // Any level at or above the configured max counts as awakened, so an item stored above max
        // still qualifies.
        return level >= config.getLifeBoundMaxLevel();
    }

    public static float getArmorDamageReductionPercent(@Nullable ItemContainer armorContainer, @Nonnull UUID userUuid, @Nonnull LifeBoundConfig config) {
        if (armorContainer == null) return 0.0f;

        float total = 0.0f;
        // Sums over every slot of the container, adding a value only for pieces owned by the user
        // whose resolved trait is armor reduction.
        for (short slot = 0; slot < armorContainer.getCapacity(); slot++) {
            ItemStack stack = armorContainer.getItemStack(slot);
            LifeBoundMetadata metadata = readMetadata(stack);
            if (metadata == null || !userUuid.equals(metadata.getOwner())) continue;

            // Only an item whose trait is armor reduction counts toward the total.
            if (!LifeBoundTraits.resolve(metadata, true).getId().equalsIgnoreCase("armorReduction")) {
                continue;
            }

            total += getArmorReductionPercentForLevel(metadata.getLevel(), config);
        }

        // The cap applies to the summed total, awakened bonuses included, so several awakened
        // pieces cannot go past it.
        return Math.min(total, config.getLifeBoundArmorMaxDamageReductionPercent());
    }

    public static float getArmorReductionPercentForLevel(int level, @Nonnull LifeBoundConfig config) {
        // Grows linearly to the at-max value. Example: level 5 of max 10 with 30% at max gives
        // 15%.
        float reduction = ((float) level / config.getLifeBoundMaxLevel()) * config.getLifeBoundArmorReductionPercentAtMaxLevel();
        if (isAwakenedLevel(level, config)) {
            reduction += config.getAwakenedBonusPercent();
        }
        return reduction;
    }

    // ── Description builder ───────────────────────────────────────────────────

    @Nonnull
    /**
     * Description shown inside the item tooltip: level, XP progress, owner and benefit.
     */
    public static Message buildDescription(@Nonnull ItemStack stack, @Nonnull LifeBoundMetadata metadata) {
        LifeBoundConfig config = Cultivation.getLifeBoundConfig().get();
        // The owner name falls back to "Unknown" when there is no owner, no player is returned, or
        // the returned reference is invalid.
        PlayerRef owner = metadata.getOwner() == null ? null : Universe.get().getPlayer(metadata.getOwner());
        String ownerName = (owner != null && owner.isValid()) ? owner.getUsername() : "Unknown";

        // Resolve the trait according to whether the item is armor.
        boolean armorTrait = stack.getItem().getArmor() != null;
        LifeBoundTrait trait = LifeBoundTraits.resolve(metadata, armorTrait);

        Message benefit;
        if (trait.getId().equalsIgnoreCase("armorReduction")) {
            int pct = Math.round(getArmorReductionPercentForLevel(metadata.getLevel(), config));
            benefit = Text.of("server.cultivation.lifebound.benefit.armorReduction").param("percent", String.valueOf(pct));
        } else if (trait.getId().equalsIgnoreCase("weaponDamage")) {
            int pct = Math.round(getWeaponDamagePercentBonus(metadata.getLevel(), config));
            benefit = Text.of("server.cultivation.lifebound.benefit.weaponDamage").param("percent", String.valueOf(pct));
        } else {
            // Other traits supply their own message key and per-level amount, rounded to a whole
            // number for display.
            benefit = Text.of(trait.getBenefitKey())
                .param("amount", String.valueOf(Math.round(trait.getAmount(metadata.getLevel()))));
        }

        // Once the trait's technique is unlocked at this level, name it alongside the benefit.
        if (trait.hasUnlockedTechnique(metadata.getLevel())) {
            // If the technique id does not resolve, the plain benefit is shown without the
            // technique name.
            Technique art = Technique.fromId(trait.getUnlockTechnique());
            if (art != null) {
                benefit = Text.of("server.cultivation.lifebound.benefit.withArt")
                    .param("benefit", benefit)
                    .param("art", art.toNameMessage());
            }
        }

        // At max level a separate message without XP fields is used, since XP is held at 0 there.
        if (metadata.getLevel() >= config.getLifeBoundMaxLevel()) {
            return Text.of("server.cultivation.lifebound.description.maxLevel")
                .param("level", String.valueOf(metadata.getLevel()))
                .param("owner", ownerName)
                .param("benefit", benefit);
        }

        // Required and current XP are both truncated to integers for display. For example, 224.9
        // shows as 224.
        int xpRequired = (int) getXpRequiredForNext(metadata.getLevel(), config);
        return Text.of("server.cultivation.lifebound.description")
            .param("level", String.valueOf(metadata.getLevel()))
            .param("xp", String.valueOf((int) metadata.getXp()))
            .param("xpRequired", String.valueOf(xpRequired))
            .param("owner", ownerName)
            .param("benefit", benefit);
    }

    @Nonnull
    public static Message buildNameSuffix(@Nonnull LifeBoundMetadata metadata) {
        LifeBoundConfig config = Cultivation.getLifeBoundConfig().get();
        if (isAwakenedLevel(metadata.getLevel(), config)) {
            return Text.of("server.cultivation.lifebound.nameSuffixAwakened");
        }
        return Text.of("server.cultivation.lifebound.nameSuffix").param("level", String.valueOf(metadata.getLevel()));
    }

    // ── Internals ─────────────────────────────────────────────────────────────

    @Nonnull
    private static ItemStack applyXp(@Nonnull ItemStack stack, @Nonnull LifeBoundMetadata metadata, float xpAmount,
                                     @Nonnull LifeBoundConfig config, @Nonnull PlayerRef ownerRef) {
        // Zero or negative amounts, and items already at max, return the stack untouched without
        // writing metadata.
        if (xpAmount <= 0f || metadata.getLevel() >= config.getLifeBoundMaxLevel()) {
            return stack;
        }

        // The owner's skill tree can scale Life-Bound XP gain.
        Ref<EntityStore> ownerEntityRef = ownerRef.getReference();
        if (ownerEntityRef != null && ownerEntityRef.isValid()) {
            SkillTreeComponent skillTree = ownerEntityRef.getStore().getComponent(ownerEntityRef, SkillTreeComponent.getComponentType());
            if (skillTree != null) {
                xpAmount *= SkillTreeManager.getLifeBoundXpGainMultiplier(skillTree);
            }
        }

        // XP is added before the loop, so a single large grant can cross several thresholds.
        // Example: base 100, rate 2, level 1 with 50 XP, plus 300 gives 350. The loop then reaches
        // level 2 with 250, level 3 with 50, and stops because 400 is needed.
        metadata.addXp(xpAmount);
        boolean leveledUp = false;
        while (metadata.getLevel() < config.getLifeBoundMaxLevel()) {
            float required = getXpRequiredForNext(metadata.getLevel(), config);
            if (metadata.getXp() < required) {
                break;
            }

            // Let an addon veto this level step. XP still accrues above, so the item keeps
            // filling toward the threshold, but the level waits.
            if (!CultivationEvents.firePreLifeBoundLevelUp(new CultivationEvents.PreLifeBoundLevelUpEvent(
                    ownerRef, stack, metadata.getLevel(), metadata.getLevel() + 1))) {
                // Only this step is blocked. Levels already gained in this call stay, and the
                // leftover XP stays stored above the threshold.
                break;
            }

            // Subtracting rather than zeroing carries the excess XP into the next level.
            metadata.setXp(metadata.getXp() - required);
            metadata.setLevel(metadata.getLevel() + 1);
            leveledUp = true;
        }

        // Any leftover XP is discarded at max level, which keeps the tooltip and later grants
        // consistent.
        if (metadata.getLevel() >= config.getLifeBoundMaxLevel()) {
            metadata.setXp(0f);
        }

        ItemStack updated = writeMetadata(stack, metadata, ownerRef.getUuid());
        // One message and one event go out per call and report the final level, even when several
        // levels were gained at once.
        if (leveledUp && ownerRef.isValid()) {
            if (isAwakenedLevel(metadata.getLevel(), config)) {
                ownerRef.sendMessage(Text.of("server.cultivation.lifebound.playerMsg.awakened"));
            } else {
                ownerRef.sendMessage(Text.of("server.cultivation.lifebound.playerMsg.levelUp")
                    .param("level", String.valueOf(metadata.getLevel())));
            }

            // Addon hook: notify listeners of the completed level-up.
            CultivationEvents.fireLifeBoundLevelUp(new CultivationEvents.LifeBoundLevelUpEvent(
                ownerRef, updated, metadata.getLevel()));
        }

        return updated;
    }

    @Nonnull
    private static ItemStack writeMetadata(@Nonnull ItemStack stack, @Nonnull LifeBoundMetadata metadata, @Nonnull UUID ownerUuid) {
        // Metadata is stored under the "LifeBound" key, and the display is refreshed right away so
        // the tooltip and name suffix never lag behind the stored level.
        ItemStack updated = stack.withMetadata("LifeBound", LifeBoundMetadata.CODEC, metadata);
        // Refresh the item's displayed name and description from the new metadata.
        return ItemDisplayComposer.refresh(updated);
    }
}
