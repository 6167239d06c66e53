package plugin.siren.Utils.LifeBound;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.LifeBoundTrait;

/**
 * Rolls and resolves the trait of a Life-Bound item against the configured
 * {@link plugin.siren.Utils.Config.LifeBoundConfig#getLifeBoundTraits() trait list}.
 */
public final class LifeBoundTraits {

    /** Trait of a weapon (or any non-armor item) whose own trait is missing or unknown. */
    public static final String DEFAULT_WEAPON_TRAIT = "weaponDamage";
    /** Trait of an armor piece whose own trait is missing or unknown. */
    public static final String DEFAULT_ARMOR_TRAIT = "armorReduction";

    private LifeBoundTraits() {
    }

    /** True when the stack's item is a piece of armor. */
    public static boolean isArmor(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        Item item = stack.getItem();
        return item != null && item.getArmor() != null;
    }

    /** Weighted pick of a trait id among the configured traits of the given kind. */
    @Nonnull
    public static String roll(boolean armor) {
        LifeBoundTrait[] traits = Cultivation.getLifeBoundConfig().get().getLifeBoundTraits();
        float total = 0f;
        for (LifeBoundTrait trait : traits) {
            if (trait != null && trait.isArmor() == armor && !trait.getId().isBlank()) total += trait.getWeight();
        }
        if (total > 0f) {
            float pick = ThreadLocalRandom.current().nextFloat() * total;
            for (LifeBoundTrait trait : traits) {
                if (trait == null || trait.isArmor() != armor || trait.getId().isBlank()) continue;
                pick -= trait.getWeight();
                if (pick <= 0f && trait.getWeight() > 0f) return trait.getId();
            }
        }
        return armor ? DEFAULT_ARMOR_TRAIT : DEFAULT_WEAPON_TRAIT;
    }

    /**
     * The trait the item carries: its own when it is configured for this kind of item, else the
     * default for the kind ({@link #DEFAULT_ARMOR_TRAIT} / {@link #DEFAULT_WEAPON_TRAIT}).
     */
    @Nonnull
    public static LifeBoundTrait resolve(@Nonnull LifeBoundMetadata metadata, boolean armor) {
        LifeBoundTrait own = find(metadata.getTrait(), armor);
        if (own != null) return own;
        String fallbackId = armor ? DEFAULT_ARMOR_TRAIT : DEFAULT_WEAPON_TRAIT;
        LifeBoundTrait fallback = find(fallbackId, armor);
        return fallback != null ? fallback
                : new LifeBoundTrait(fallbackId, armor, 0f, "server.cultivation.lifebound.benefit." + fallbackId, 0f, 0f, "", 0);
    }

    /**
     * What the trait {@code traitId} grants on this bound item at its level, or 0 when the item is
     * not bound or carries another trait.
     */
    public static float amountOf(@Nullable ItemStack stack, @Nonnull String traitId) {
        LifeBoundMetadata metadata = LifeBoundManager.readMetadata(stack);
        if (metadata == null) return 0f;
        LifeBoundTrait trait = resolve(metadata, isArmor(stack));
        return trait.getId().equalsIgnoreCase(traitId) ? trait.getAmount(metadata.getLevel()) : 0f;
    }

    @Nullable
    private static LifeBoundTrait find(@Nullable String id, boolean armor) {
        if (id == null || id.isBlank()) return null;
        for (LifeBoundTrait trait : Cultivation.getLifeBoundConfig().get().getLifeBoundTraits()) {
            if (trait != null && trait.isArmor() == armor && trait.getId().equalsIgnoreCase(id)) return trait;
        }
        return null;
    }
}
