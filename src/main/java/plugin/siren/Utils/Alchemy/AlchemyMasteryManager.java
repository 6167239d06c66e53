package plugin.siren.Utils.Alchemy;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AlchemyMasteryComponent;
import plugin.siren.Utils.Config.AlchemyConfig;

/**
 * Alchemy mastery progression, levels, XP thresholds, ladder fraction, and XP grants.
 * Config is read on each call.
 */
public final class AlchemyMasteryManager {

    private AlchemyMasteryManager() {
    }

    @Nonnull
    private static AlchemyConfig config() {
        return Cultivation.getAlchemyConfig().get();
    }

    public static boolean isEnabled() {
        return config().isAlchemyEnabled();
    }

    public static int getMaxLevel() {
        return config().getMasteryMaxLevel();
    }

    /**
     * Get the existing mastery component or create a fresh one on the player.
     */
    @Nonnull
    public static AlchemyMasteryComponent getOrCreate(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                      @Nonnull Ref<EntityStore> ref) {
        AlchemyMasteryComponent comp = accessor.getComponent(ref, AlchemyMasteryComponent.getComponentType());
        if (comp == null) {
            comp = new AlchemyMasteryComponent();
            accessor.putComponent(ref, AlchemyMasteryComponent.getComponentType(), comp);
        }
        return comp;
    }

    /**
     * XP required to advance from {@code level} to {@code level + 1}.
     * {@link Float#MAX_VALUE} once at the max level.
     * Computed as {@code baseXpRequirement * xpGrowthRate ^ max(0, level - 1)}.
     */
    public static float getXpRequiredForNext(int level) {
        if (level >= getMaxLevel()) {
            return Float.MAX_VALUE;
        }
        AlchemyConfig cfg = config();
        return cfg.getMasteryBaseXpRequirement()
            * (float) Math.pow(cfg.getMasteryXpGrowthRate(), Math.max(0, level - 1));
    }

    /**
     * Mastery progress along the ladder, 0.0 at level 1, 1.0 at the max level.
     * Feeds the grade formula.
     */
    public static float getLadderFraction(@Nonnull AlchemyMasteryComponent comp) {
        int max = getMaxLevel();
        if (max <= 1) {
            return 1.0F;
        }
        return Math.max(0.0F, Math.min(1.0F, (float) (comp.getLevel() - 1) / (max - 1)));
    }

    /**
     * Convenience: read the live ladder fraction off a player, 0.0 when alchemy is disabled.
     */
    public static float getLadderFraction(@Nonnull ComponentAccessor<EntityStore> accessor,
                                          @Nonnull Ref<EntityStore> ref) {
        if (!isEnabled()) {
            return 0.0F;
        }
        return getLadderFraction(getOrCreate(accessor, ref));
    }

    /**
     * Base XP awarded per completed refine (from config).
     */
    public static float getBaseXpPerSuccess() {
        return config().getMasteryXpPerSuccess();
    }

    /**
     * Extra XP per grade step above Low (from config).
     */
    public static float getXpPerGradeStep() {
        return config().getMasteryXpPerGradeStep();
    }

    /**
     * Fraction of base XP a player earns on a refine failure, 0 means none.
     */
    public static float getXpFailureFraction() {
        return config().getMasteryXpFailureFraction();
    }

    /**
     * Grant XP and promote while thresholds are crossed.
     *
     * @return how many levels were gained (0 when none).
     */
    public static int addXp(@Nonnull ComponentAccessor<EntityStore> accessor,
                            @Nonnull Ref<EntityStore> ref,
                            @Nonnull AlchemyMasteryComponent comp,
                            @Nullable PlayerRef playerRef,
                            float amount) {
        if (!isEnabled() || amount <= 0.0F || comp.isMaxLevel()) {
            return 0;
        }
        int gained = 0;
        comp.addXp(amount);
        while (!comp.isMaxLevel()) {
            float required = getXpRequiredForNext(comp.getLevel());
            if (comp.getXp() < required) {
                break;
            }
            comp.setXp(comp.getXp() - required);
            comp.setLevel(comp.getLevel() + 1);
            gained++;
        }
        return gained;
    }
}
