package plugin.siren.Utils.Refinement;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.RefinementConfig;
import plugin.siren.Utils.ItemDisplayComposer;

/**
 * Headless weapon-refinement rules: the refinement a weapon carries, the tier a ritual aims for,
 * how long it takes and how likely it is to hold, what success and failure do to the weapon, and
 * the damage a refined tier is worth. Rates live in {@link RefinementConfig}, read fresh per call.
 */
public final class RefinementManager {

    private RefinementManager() {
    }

    @Nonnull
    private static RefinementConfig config() {
        return Cultivation.getRefinementConfig().get();
    }

    /** @return {@code true} iff refinement is globally enabled. */
    public static boolean isEnabled() {
        return config().isRefinementEnabled();
    }

    /** @return the refinement metadata on {@code stack}, or {@code null} if it was never refined. */
    @Nullable
    public static RefinementMetadata readMetadata(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        return stack.getFromMetadataOrNull(RefinementMetadata.KEYED_CODEC);
    }

    /** @return the element of a refinement, or {@code null} for none. */
    @Nullable
    public static DaoElement elementOf(@Nullable RefinementMetadata meta) {
        return meta == null ? null : meta.getElement();
    }

    /** @return the tier of a refinement, or {@code 0} for none. */
    public static int tierOf(@Nullable RefinementMetadata meta) {
        return meta == null ? 0 : meta.getTier();
    }

    /** @return the item's refinement tier, or {@code 0} when unrefined. */
    public static int getTier(@Nullable ItemStack stack) {
        return tierOf(readMetadata(stack));
    }

    /**
     * The tier a refinement toward {@code element} would reach: one past the current tier when the
     * weapon is already refined toward that element, otherwise tier 1 (a new element starts over).
     */
    public static int getTargetTier(@Nullable ItemStack stack, @Nonnull DaoElement element) {
        RefinementMetadata meta = readMetadata(stack);
        if (meta == null || meta.getElement() != element) {
            return 1;
        }
        return meta.getTier() + 1;
    }

    /** Ritual length for reaching {@code targetTier}: the base duration times the tier. */
    public static float getDurationSeconds(int targetTier) {
        return config().getRefinementBaseDurationSeconds() * Math.max(1, targetTier);
    }

    /**
     * Chance (0..1) that a refinement to {@code targetTier} holds: the base chance less the per-tier
     * loss for every tier past the first, never below the configured minimum.
     */
    public static float getSuccessChance(int targetTier) {
        RefinementConfig cfg = config();
        float percent = cfg.getRefinementBaseSuccessChance()
                - cfg.getRefinementSuccessChanceLossPerTier() * Math.max(0, targetTier - 1);
        percent = Math.max(cfg.getRefinementMinSuccessChance(), Math.min(100f, percent));
        return percent / 100f;
    }

    /** Bonus damage percent a weapon of {@code tier} deals. */
    public static float getDamageBonusPercent(int tier) {
        return Math.max(0, tier) * config().getRefinementDamageBonusPercentPerTier();
    }

    /** Stamps {@code element} at {@code targetTier} onto the weapon and refreshes its display. */
    @Nonnull
    public static ItemStack applySuccess(@Nonnull ItemStack stack, @Nonnull DaoElement element, int targetTier) {
        RefinementMetadata meta = new RefinementMetadata(element, Math.max(1, targetTier));
        return ItemDisplayComposer.refresh(stack.withMetadata(RefinementMetadata.KEY, RefinementMetadata.CODEC, meta));
    }

    /**
     * A failed refinement: the weapon drops one tier, and back to plain at zero. A weapon with no
     * refinement is returned as the same instance, unchanged.
     */
    @Nonnull
    public static ItemStack applyFailure(@Nonnull ItemStack stack, int targetTier) {
        RefinementMetadata meta = readMetadata(stack);
        if (meta == null || meta.getTier() <= 0 || meta.getElement() == null) {
            return stack;
        }
        int demoted = meta.getTier() - 1;
        RefinementMetadata next = demoted <= 0 ? null : new RefinementMetadata(meta.getElement(), demoted);
        return ItemDisplayComposer.refresh(stack.withMetadata(RefinementMetadata.KEY, RefinementMetadata.CODEC, next));
    }

    private static final int[] NUMERAL_VALUES = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private static final String[] NUMERAL_SYMBOLS = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};

    /** A tier as a Roman numeral ({@code 4 -> "IV"}); {@code "0"} for tier zero or below. */
    @Nonnull
    public static String getTierNumeral(int tier) {
        if (tier <= 0) {
            return "0";
        }
        StringBuilder sb = new StringBuilder();
        int rest = tier;
        for (int i = 0; i < NUMERAL_VALUES.length; i++) {
            while (rest >= NUMERAL_VALUES[i]) {
                sb.append(NUMERAL_SYMBOLS[i]);
                rest -= NUMERAL_VALUES[i];
            }
        }
        return sb.toString();
    }
}
