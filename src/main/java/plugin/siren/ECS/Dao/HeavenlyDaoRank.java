package plugin.siren.ECS.Dao;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A cultivator's standing with the Heavenly Dao, ranked by a fraction: each rank
 * starts at its own minimum fraction.
 */
public enum HeavenlyDaoRank {

    UNHEEDING(0.00f, "server.cultivation.heavenlyDao.rank.unheeding"),
    LISTENING(0.15f, "server.cultivation.heavenlyDao.rank.listening"),
    GLIMPSING(0.35f, "server.cultivation.heavenlyDao.rank.glimpsing"),
    CONVERSANT(0.60f, "server.cultivation.heavenlyDao.rank.conversant"),
    HEAVEN_ALIGNED(0.85f, "server.cultivation.heavenlyDao.rank.heavenAligned");

    private final float minFraction;
    private final String translationKey;

    HeavenlyDaoRank(float minFraction, String translationKey) {
        this.minFraction = minFraction;
        this.translationKey = translationKey;
    }

    /** Lowest fraction this rank requires. */
    public float getMinFraction() {
        return minFraction;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    /** The rank a fraction earns - the highest rung it clears. */
    @Nonnull
    public static HeavenlyDaoRank forFraction(float fraction) {
        HeavenlyDaoRank best = UNHEEDING;
        for (HeavenlyDaoRank rank : values()) {
            if (fraction >= rank.minFraction) {
                best = rank;
            }
        }
        return best;
    }

    /** Case-insensitive by-name lookup; null for blank or unknown names. */
    @Nullable
    public static HeavenlyDaoRank fromName(@Nullable String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        for (HeavenlyDaoRank rank : values()) {
            if (rank.name().equalsIgnoreCase(name.trim())) {
                return rank;
            }
        }
        return null;
    }
}
