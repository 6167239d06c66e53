package plugin.siren.Utils.Expedition;

import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.function.IntFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.BeastConfig;

/**
 * Definition of one expedition type: id and aliases, duration, reward item, base reward amount, base beast XP and
 * an optional pool of manuals. Level scaling and the manual drop chance come from {@link BeastConfig}.
 */
public final class ExpeditionType {

    private final String id;
    private final String[] aliases;
    private final String translationKey;
    private final long durationMillis;
    private final IntFunction<String> rewardItemIdFn;
    private final int baseRewardAmount;
    private final float baseBeastXp;
    private final String[] manualPool; // empty = type never pays manuals

    private ExpeditionType(String id, String[] aliases, String translationKey, long durationMillis,
                           IntFunction<String> rewardItemIdFn, int baseRewardAmount, float baseBeastXp, String[] manualPool) {
        this.id = id;
        this.aliases = aliases;
        this.translationKey = translationKey;
        this.durationMillis = durationMillis;
        this.rewardItemIdFn = rewardItemIdFn;
        this.baseRewardAmount = baseRewardAmount;
        this.baseBeastXp = baseBeastXp;
        this.manualPool = manualPool;
    }

    @Nonnull public String getId() { return id; }
    @Nonnull public String getTranslationKey() { return translationKey; }
    public long getDurationMillis() { return durationMillis; }

    /** Case-insensitive match against the canonical id or any alias. */
    public boolean matches(@Nonnull String input) {
        if (id.equalsIgnoreCase(input)) return true;
        for (String alias : aliases) if (alias.equalsIgnoreCase(input)) return true;
        return false;
    }

    /** The reward item id for the beast's level at send time. */
    @Nonnull
    public String rewardItemId(int beastGlobalLevel) { return rewardItemIdFn.apply(beastGlobalLevel); }

    /** Reward amount scaled by the beast's level (config scalar) and the bonus multiplier, never below 1. */
    public int computeRewardAmount(int beastGlobalLevel, float bonusMultiplier) {
        float scale = Cultivation.getBeastConfig().get().getExpeditionRewardLevelScale();
        float amount = baseRewardAmount * (1f + scale * Math.max(0, beastGlobalLevel)) * bonusMultiplier;
        return Math.max(1, Math.round(amount));
    }

    /** Beast XP scaled by the beast's level (config scalar) and the bonus multiplier. */
    public float computeBeastXp(int beastGlobalLevel, float bonusMultiplier) {
        float scale = Cultivation.getBeastConfig().get().getExpeditionRewardLevelScale();
        return baseBeastXp * (1f + scale * Math.max(0, beastGlobalLevel)) * bonusMultiplier;
    }

    /** Chance to drop a manual; 0 when this type has no manual pool. */
    public float getManualDropChance() {
        if (manualPool.length == 0) return 0f;
        return Cultivation.getBeastConfig().get().getExpeditionDelveManualDropChance();
    }

    /** Rolls one manual from this type's pool; {@code null} when the pool is empty. */
    @Nullable
    public String rollManualId() {
        if (manualPool.length == 0) return null;
        return manualPool[ThreadLocalRandom.current().nextInt(manualPool.length)];
    }

    // ---- The three starting types ----------------------------------------------------------------------------

    /** Two-hour forage paying spirit herbs. */
    public static ExpeditionType forageTheMistyVale() {
        return new ExpeditionType("forage_misty_vale", new String[]{"forage", "vale", "herbs"},
                "server.cultivation.beast.expedition.type.forage.name", TimeUnit.HOURS.toMillis(2),
                level -> "Cultivation_SpiritHerb", 6, 18f, new String[0]);
    }

    /** Four-hour hunt paying a beast core tiered by the beast's level. */
    public static ExpeditionType huntTheRidge() {
        return new ExpeditionType("hunt_the_ridge", new String[]{"hunt", "ridge"},
                "server.cultivation.beast.expedition.type.hunt.name", TimeUnit.HOURS.toMillis(4),
                ExpeditionType::tieredCoreItemId, 4, 45f, new String[0]);
    }

    /** Eight-hour delve paying spirit stones, with a chance at a cultivation manual. */
    public static ExpeditionType delveTheOldCavern() {
        return new ExpeditionType("delve_old_cavern", new String[]{"delve", "cavern", "cave"},
                "server.cultivation.beast.expedition.type.delve.name", TimeUnit.HOURS.toMillis(8),
                level -> "Cultivation_SpiritStone", 5, 90f,
                new String[]{
                        "Cultivation_Manual_IronSinew",
                        "Cultivation_Manual_HiddenEdge",
                        "Cultivation_Manual_ClearSpring",
                        "Cultivation_Manual_OneStep",
                        "Cultivation_Manual_QiInfusion"
                });
    }

    /** Ascending core by the beast's send-time level, using the config tier thresholds. */
    private static String tieredCoreItemId(int beastGlobalLevel) {
        BeastConfig c = Cultivation.getBeastConfig().get();
        if (beastGlobalLevel >= c.getExpeditionHuntDivineCoreLevel()) return "Cultivation_DivineCore";
        if (beastGlobalLevel >= c.getExpeditionHuntProfoundCoreLevel()) return "Cultivation_ProfoundCore";
        return "Cultivation_SpiritCore";
    }
}
