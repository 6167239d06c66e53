/*
 * Tracks a player's talisman mastery level and XP on an ECS component and turns the level into the
 * 0..1 ladder fraction used by inscription rolls. Level costs grow geometrically from configured
 * values, and addXp can raise several levels in one call. The accessor variant of
 * getLadderFraction attaches a fresh component through getOrCreate when none exists.
 */
package plugin.siren.Utils.Talisman;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.TalismanMasteryComponent;
import plugin.siren.Utils.Config.TalismanConfig;

public final class TalismanMasteryManager {

    private TalismanMasteryManager() {}

    @Nonnull
    private static TalismanConfig config() {
        return Cultivation.getTalismanConfig().get();
    }

    public static boolean isEnabled() { return config().isTalismanEnabled(); }

    public static int getMaxLevel() { return config().getMasteryMaxLevel(); }

    /**
     * Attaches a new default component when the entity has none, so later calls see the same
     * instance.
     */
    @Nonnull
    public static TalismanMasteryComponent getOrCreate(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                       @Nonnull Ref<EntityStore> ref) {
        TalismanMasteryComponent comp = accessor.getComponent(ref, TalismanMasteryComponent.getComponentType());
        if (comp == null) {
            comp = new TalismanMasteryComponent();
            accessor.putComponent(ref, TalismanMasteryComponent.getComponentType(), comp);
        }
        return comp;
    }

    /**
     * The cost to leave a level is base × growth^(level − 1). With base 100 and growth 1.5, level
     * 1 costs 100 and level 3 costs 225. At the maximum level it returns Float.MAX_VALUE, so no
     * amount of XP reaches it.
     */
    public static float getXpRequiredForNext(int currentLevel) {
        if (currentLevel >= getMaxLevel()) return Float.MAX_VALUE;
        TalismanConfig cfg = config();
        return cfg.getMasteryBaseXpRequirement() * (float) Math.pow(cfg.getMasteryXpGrowthRate(), Math.max(0, currentLevel - 1));
    }

    /**
     * Maps level 1 to 0 and the maximum level to 1; with max 10, level 4 gives 3/9 ≈ 0.33. A
     * maximum of 1 or less counts as fully mastered.
     */
    public static float getLadderFraction(@Nonnull TalismanMasteryComponent mastery) {
        int max = getMaxLevel();
        if (max <= 1) return 1.0f;
        return Math.max(0.0f, Math.min(1.0f, (mastery.getLevel() - 1) / (float) (max - 1)));
    }

    /**
     * Returns 0 while the feature is disabled, without touching the entity.
     */
    public static float getLadderFraction(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        if (!isEnabled()) return 0.0f;
        return getLadderFraction(getOrCreate(accessor, ref));
    }

    public static float getBaseXpPerSuccess() {
        return config().getMasteryXpPerSuccess();
    }

    public static float getXpPerGradeStep() {
        return config().getMasteryXpPerGradeStep();
    }

    public static float getXpFailureFraction() {
        return config().getMasteryXpFailureFraction();
    }

    /**
     * Returns the number of levels gained, or 0 when the feature is disabled, the amount is not
     * positive or the level is already at maximum. Each level-up subtracts its cost, so extra XP
     * carries over; for example, 250 XP at costs 100 and 150 gains two levels.
     */
    public static int addXp(@Nonnull ComponentAccessor<EntityStore> accessor,
                            @Nonnull Ref<EntityStore> ref,
                            @Nonnull TalismanMasteryComponent mastery,
                            @Nullable PlayerRef playerRef,
                            float amount) {
        if (!isEnabled() || amount <= 0.0f || mastery.isMaxLevel()) return 0;
        mastery.addXp(amount);

        int levelsGained = 0;
        while (!mastery.isMaxLevel()) {
            float required = getXpRequiredForNext(mastery.getLevel());
            if (mastery.getXp() < required) break;
            mastery.setXp(mastery.getXp() - required);
            mastery.setLevel(mastery.getLevel() + 1);
            levelsGained++;
        }
        return levelsGained;
    }
}
