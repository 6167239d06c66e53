/*
 * Defines a fixed table of meridian injury kinds. Each kind binds a short id, two localization
 * keys, a magnitude range, a recovery range, two pool flags and a backfire weight. All values are
 * set once through the constructor and read back through plain getters. Only backfire pool
 * membership is computed rather than stored, from the weight.
 */
package plugin.siren.ECS.Meridian;

import javax.annotation.Nonnull;

/**
 * The persistent meridian injuries. Each carries a magnitude band (in percent), a recovery
 * band (in seconds), whether it belongs to the tribulation and heart-devil pools, and a
 * backfire weight; a weight of 0 keeps an injury out of the backfire pool.
 */
public enum MeridianInjury {

    /**
     * Recovery bounds are written as minutes times sixty, so 15f * 60f is 900 seconds and 30f *
     * 60f is 1800 seconds; the arguments follow the constructor order of magnitude min and max,
     * recovery min and max, tribulation flag, heart-devil flag, then weight.
     */
    CRIPPLED_MERIDIAN("CrippledMeridian", "server.cultivation.meridian.name.crippledMeridian",
            "server.cultivation.meridian.desc.crippledMeridian", 20f, 45f, 15f * 60f, 30f * 60f,
            false, false, 3),
    CRACKED_DANTIAN("CrackedDantian", "server.cultivation.meridian.name.crackedDantian",
            "server.cultivation.meridian.desc.crackedDantian", 10f, 25f, 20f * 60f, 40f * 60f,
            true, false, 1),
    SLACK_HAND("SlackHand", "server.cultivation.meridian.name.slackHand",
            "server.cultivation.meridian.desc.slackHand", 12f, 25f, 10f * 60f, 20f * 60f,
            true, false, 2),
    SCARRED_SEA("ScarredSea", "server.cultivation.meridian.name.scarredSea",
            "server.cultivation.meridian.desc.scarredSea", 15f, 35f, 15f * 60f, 30f * 60f,
            false, true, 2),
    /**
     * Of the heart-devil entries, only this one is kept out of the backfire pool.
     */
    SPIRIT_FAULT("SpiritFault", "server.cultivation.meridian.name.spiritFault",
            "server.cultivation.meridian.desc.spiritFault", 20f, 40f, 20f * 60f, 40f * 60f,
            false, true, 0),
    /**
     * Among entries with nonzero weight the weights sum to 3 + 1 + 2 + 2 = 8, so
     * CRIPPLED_MERIDIAN's weight of 3 is three parts of that eight-part total.
     */
    UNSET_RIBS("UnsetRibs", "server.cultivation.meridian.name.unsetRibs",
            "server.cultivation.meridian.desc.unsetRibs", 12f, 25f, 10f * 60f, 20f * 60f,
            true, false, 0);

    private final String id;
    private final String nameKey;
    private final String descriptionKey;
    /** Magnitude band, in percent. */
    private final float magnitudeMinPercent;
    private final float magnitudeMaxPercent;
    /** Recovery band floor, in seconds. */
    private final float recoveryMinSeconds;
    /** Recovery band ceiling, in seconds. */
    private final float recoveryMaxSeconds;
    /**
     * The two pool flags are independent; no entry above sets both, though the constructor does
     * not forbid it.
     */
    private final boolean tribulationPool;
    private final boolean heartDevilPool;
    /** Relative likelihood of being the one inflicted when a backfire strikes. */
    private final int backfireWeight;

    /**
     * No validation happens here, so min not exceeding max and a non-negative weight hold only
     * because the literals above keep them.
     */
    MeridianInjury(String id, String nameKey, String descriptionKey,
                   float magnitudeMinPercent, float magnitudeMaxPercent,
                   float recoveryMinSeconds, float recoveryMaxSeconds,
                   boolean tribulationPool, boolean heartDevilPool, int backfireWeight) {
        this.id = id;
        this.nameKey = nameKey;
        this.descriptionKey = descriptionKey;
        this.magnitudeMinPercent = magnitudeMinPercent;
        this.magnitudeMaxPercent = magnitudeMaxPercent;
        this.recoveryMinSeconds = recoveryMinSeconds;
        this.recoveryMaxSeconds = recoveryMaxSeconds;
        this.tribulationPool = tribulationPool;
        this.heartDevilPool = heartDevilPool;
        this.backfireWeight = backfireWeight;
    }

    @Nonnull
    public String getId() {
        return id;
    }

    @Nonnull
    public String getNameKey() {
        return nameKey;
    }

    @Nonnull
    public String getDescriptionKey() {
        return descriptionKey;
    }

    public float getMagnitudeMinPercent() {
        return magnitudeMinPercent;
    }

    public float getMagnitudeMaxPercent() {
        return magnitudeMaxPercent;
    }

    public float getRecoveryMinSeconds() {
        return recoveryMinSeconds;
    }

    public float getRecoveryMaxSeconds() {
        return recoveryMaxSeconds;
    }

    public boolean isInTribulationPool() {
        return tribulationPool;
    }

    public boolean isInHeartDevilPool() {
        return heartDevilPool;
    }

    public int getBackfireWeight() {
        return backfireWeight;
    }

    /**
     * A negative weight would also count as outside the pool; with the table above, four of the
     * six entries return true.
     */
    public boolean isInBackfirePool() {
        return backfireWeight > 0;
    }
}
