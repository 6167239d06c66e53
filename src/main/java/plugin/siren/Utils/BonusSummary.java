package plugin.siren.Utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationBonus;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.RaceComponent;
import plugin.siren.ECS.Components.SkillTreeComponent;
import plugin.siren.ECS.SkillTree.SkillTreeStat;
import plugin.siren.Utils.Config.CultivationConfig;
import plugin.siren.Utils.Config.RaceConfig;

/**
 * Collects every cultivation stat bonus a player currently has — from realm, race, skill-tree
 * allocations and registered third-party contributions — as display data (translation keys +
 * formatted amounts). It never touches combat math; it only reads components and config.
 *
 * <p>Zero-amount entries are skipped, so sources that contribute nothing don't show up.
 */
public final class BonusSummary {

    private BonusSummary() {}

    /** One bonus line: {@code sourceKey} names where it came from (or null for a total),
     *  {@code statKey} names the stat, {@code amount} is the signed value, {@code percent} marks a % stat. */
    public record Bonus(String sourceKey, @Nonnull String statKey, float amount, boolean percent) {}

    /** Builds the full per-source list. Pure: reads components and config only. */
    @Nonnull
    public static List<Bonus> collect(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        List<Bonus> bonuses = new ArrayList<>();

        CultivationComponent cult = store.getComponent(ref, CultivationComponent.getComponentType());
        if (cult != null) {
            CultivationConfig config = Cultivation.getCultivationConfig().get();
            addIfNonZero(bonuses, SOURCE_REALM, SkillTreeStat.HEALTH.getTranslationKey(),
                    CultivationManager.getProgressionHealthBonus(store, ref, cult, config.getHealthPerLevel()), false);
            float damageMultiplier = CultivationManager.getProgressionDamageMultiplier(
                    store, ref, cult, config.getDamagePercentPerLevel());
            addIfNonZero(bonuses, SOURCE_REALM, SkillTreeStat.DAMAGE_PERCENT.getTranslationKey(),
                    (damageMultiplier - 1.0f) * 100.0f, true);
        }

        RaceComponent race = store.getComponent(ref, RaceComponent.getComponentType());
        if (race != null) {
            RaceConfig raceConfig = Cultivation.getRaceConfig(race.getRace());
            addIfNonZero(bonuses, SOURCE_RACE, SkillTreeStat.HEALTH.getTranslationKey(),
                    raceConfig.getHealthBonusPercent(), true);
            addIfNonZero(bonuses, SOURCE_RACE, SkillTreeStat.DAMAGE_PERCENT.getTranslationKey(),
                    raceConfig.getDamageBonusPercent(), true);
            addIfNonZero(bonuses, SOURCE_RACE, SkillTreeStat.QI_GAIN_PERCENT.getTranslationKey(),
                    raceConfig.getQiGainRatePercentBonus(), true);
            addIfNonZero(bonuses, SOURCE_RACE, STAT_BREAKTHROUGH_SPEED,
                    raceConfig.getBreakthroughDurationPercentReduction(), true);
        }

        SkillTreeComponent tree = store.getComponent(ref, SkillTreeComponent.getComponentType());
        if (tree != null) {
            for (Map.Entry<SkillTreeStat, Float> entry : SkillTreeManager.sumAllStats(tree).entrySet()) {
                addIfNonZero(bonuses, SOURCE_SKILL_TREE, entry.getKey().getTranslationKey(),
                        entry.getValue(), entry.getKey().isPercent());
            }
        }

        // Third-party bonuses contributed through CultivationModifiers; zero-amount contributions are
        // skipped by addIfNonZero like every first-party source.
        for (CultivationBonus contributed : CultivationModifiers.bonuses(store, ref)) {
            addIfNonZero(bonuses, contributed.sourceKey(), contributed.statKey(),
                    contributed.amount(), contributed.percent());
        }
        return bonuses;
    }

    /** Folds the per-source list into one TOTAL line per stat (flat + percent summed separately). */
    @Nonnull
    public static List<Bonus> total(@Nonnull List<Bonus> bonuses) {
        Map<String, Bonus> totals = new LinkedHashMap<>();
        for (Bonus bonus : bonuses) {
            String key = bonus.statKey() + (bonus.percent() ? "%" : "");
            Bonus existing = totals.get(key);
            float sum = (existing == null ? 0.0f : existing.amount()) + bonus.amount();
            totals.put(key, new Bonus(null, bonus.statKey(), sum, bonus.percent()));
        }
        List<Bonus> result = new ArrayList<>(totals.size());
        for (Bonus bonus : totals.values()) {
            if (bonus.amount() != 0.0f) result.add(bonus);
        }
        return result;
    }

    /** Renders one line to a {@link Message} via the row/total template params. */
    @Nonnull
    public static Message describe(@Nonnull Bonus bonus) {
        String amount = (bonus.amount() >= 0 ? "+" : "") + formatNumber(bonus.amount())
                + (bonus.percent() ? "%" : "");
        if (bonus.sourceKey() == null) {
            return Text.of("server.customUI.cultivation.bonuses.total")
                    .param("stat", Text.of(bonus.statKey()))
                    .param("amount", amount);
        }
        return Text.of("server.customUI.cultivation.bonuses.row")
                .param("source", Text.of(bonus.sourceKey()))
                .param("stat", Text.of(bonus.statKey()))
                .param("amount", amount);
    }

    private static void addIfNonZero(@Nonnull List<Bonus> bonuses, @Nonnull String sourceKey,
                                     @Nonnull String statKey, float amount, boolean percent) {
        if (amount == 0.0f) return;
        bonuses.add(new Bonus(sourceKey, statKey, amount, percent));
    }

    private static String formatNumber(float value) {
        return value == Math.floor(value) ? String.valueOf((int) value) : String.valueOf(value);
    }

    private static final String SOURCE_REALM = "server.customUI.cultivation.bonuses.source.realm";
    private static final String SOURCE_RACE = "server.customUI.cultivation.bonuses.source.race";
    private static final String SOURCE_SKILL_TREE = "server.customUI.cultivation.bonuses.source.skillTree";
    private static final String STAT_BREAKTHROUGH_SPEED = "server.customUI.cultivation.bonuses.stat.breakthroughSpeed";
}
