package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.FistComponent;
import plugin.siren.Utils.Config.FistConfig;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.Oath.AreaEffectHitTracker;

/**
 * Numeric core of the fist art: the XP curve, what counts as a bare-handed blow, and the damage
 * bonus the ladder (and the cultivator's realm) pays to bare hands and the fist techniques.
 * Configuration is read fresh from {@link Cultivation#getFistConfig()} on every call.
 */
public final class FistManager {

    private FistManager() {}

    private static FistConfig config() {
        return Cultivation.getFistConfig().get();
    }

    /** True when the fist art is enabled. */
    public static boolean isEnabled() {
        return config().isFistArtsEnabled();
    }

    /** The top of the fist ladder. */
    public static int getMaxLevel() {
        return config().getMaxLevel();
    }

    /** XP required to advance from {@code currentLevel}; {@link Float#MAX_VALUE} once capped. */
    public static float getXpRequiredForNext(int currentLevel) {
        if (currentLevel >= getMaxLevel()) return Float.MAX_VALUE;
        FistConfig c = config();
        return c.getBaseXpRequirement() * (float) Math.pow(c.getXpGrowthRate(), Math.max(0, currentLevel - 1));
    }

    /** XP progress toward the next level as a 0..1 fraction (1.0 at the cap). */
    public static float getLevelProgress(@Nonnull FistComponent fist) {
        if (fist.isMaxLevel()) return 1.0f;
        float required = getXpRequiredForNext(fist.getLevel());
        return required <= 0.0f ? 0.0f : Math.max(0.0f, Math.min(1.0f, fist.getXp() / required));
    }

    /** Fist XP for a bare-handed blow that landed {@code damageDealt} after mitigation. */
    public static float getXpForDamage(float damageDealt) {
        return Math.max(0f, damageDealt) * config().getXpPerDamageDealt();
    }

    /**
     * Adds {@code amount} XP and levels up while the banked XP covers the next level.
     *
     * @return how many levels were gained.
     */
    public static int addXp(@Nonnull ComponentAccessor<EntityStore> accessor,
                            @Nonnull Ref<EntityStore> ref,
                            @Nonnull FistComponent fist,
                            @Nullable PlayerRef playerRef,
                            float amount) {
        if (amount <= 0.0f || fist.isMaxLevel()) return 0;
        fist.addXp(amount);
        int levelsGained = 0;
        while (!fist.isMaxLevel()) {
            float required = getXpRequiredForNext(fist.getLevel());
            if (fist.getXp() < required) break;
            fist.setXp(fist.getXp() - required);
            fist.setLevel(fist.getLevel() + 1);
            levelsGained++;
        }
        if (fist.isMaxLevel()) fist.setXp(0f);
        return levelsGained;
    }

    /** The attacking entity behind a damage instance, or {@code null} when it has none. */
    @Nullable
    public static Ref<EntityStore> attackerOf(@Nonnull Damage damage) {
        if (damage.getSource() instanceof Damage.EntitySource source) {
            Ref<EntityStore> ref = source.getRef();
            return ref != null && ref.isValid() ? ref : null;
        }
        return null;
    }

    /**
     * True when nothing in the entity's hand counts against the fist art: an empty hand always
     * does; anything else only when empty hands are not required and it is not a weapon.
     */
    public static boolean isUnarmed(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(accessor, ref);
        if (held == null) return true;
        if (config().isUnarmedRequiresEmptyHand()) return false;
        return !isWeapon(held.stack());
    }

    /**
     * True when {@code damage} is a direct blow by {@code attackerRef} (not an area effect) struck
     * with an unarmed hand.
     */
    public static boolean isBareHandedBlow(@Nonnull ComponentAccessor<EntityStore> accessor,
                                           @Nonnull Ref<EntityStore> attackerRef,
                                           @Nonnull Damage damage) {
        if (AreaEffectHitTracker.isAreaEffect()) return false;
        Ref<EntityStore> source = attackerOf(damage);
        if (source == null || source.getIndex() != attackerRef.getIndex()) return false;
        return isUnarmed(accessor, attackerRef);
    }

    /**
     * Fist damage bonus in percent: the max-level bonus in proportion to the level reached
     * (level 50 of 100 pays half), plus the per-realm bonus for each realm past the first.
     * Zero when disabled or the entity has no fist ladder.
     */
    public static float getDamageBonusPercent(@Nonnull ComponentAccessor<EntityStore> accessor,
                                              @Nonnull Ref<EntityStore> ref) {
        if (!isEnabled()) return 0f;
        FistComponent fist = accessor.getComponent(ref, FistComponent.getComponentType());
        if (fist == null) return 0f;
        FistConfig c = config();
        float bonus = c.getDamageBonusPercentAtMax() * fist.getLevel() / (float) getMaxLevel();
        CultivationComponent cultivation = accessor.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation != null) {
            bonus += c.getDamageBonusPercentPerRealm() * cultivation.getRealm().ordinal();
        }
        return bonus;
    }

    /** {@link #getDamageBonusPercent} as a damage multiplier. */
    public static float getDamageMultiplier(@Nonnull ComponentAccessor<EntityStore> accessor,
                                            @Nonnull Ref<EntityStore> ref) {
        return 1f + getDamageBonusPercent(accessor, ref) / 100f;
    }

    /** Weapons are told by their item id, as Hytale names them ({@code Weapon_...}). */
    private static boolean isWeapon(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        String id = stack.getItemId();
        return id != null && id.toLowerCase(Locale.ROOT).contains("weapon");
    }
}
