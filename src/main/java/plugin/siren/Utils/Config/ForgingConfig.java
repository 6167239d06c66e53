/*
 * Holds the tunable numbers for forge tempering: anchor range, per-tier material costs, ritual
 * timing and Qi drain, failure, botch and demotion odds, and grade banding. Instances come from
 * the static CODEC, which builds each object through the no-argument constructor and then applies
 * each keyed value from the file through the field setters. The public getters clamp most raw
 * values into usable ranges when they are read, so a bad file value cannot push a caller below
 * those floors. ifConfigUpdate puts the name, version floor and both description texts back to
 * their defaults after loading and reports whether it changed anything.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class ForgingConfig {
    /**
     * Assigned once in the static block at the bottom; it maps each dash-separated file key to one
     * private field.
     */
    public static final BuilderCodec<ForgingConfig> CODEC;
    /**
     * Reference text for the ConfigName key; ifConfigUpdate writes it back whenever the loaded
     * name differs from it by more than letter case.
     */
    private String ConfigNameDefault = "Forging Config";
    private String ConfigName;
    /**
     * ifConfigUpdate compares against the literal 1 rather than reading this field.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = 1;
    /**
     * Master switch read through isForgingEnabled; nothing else in this class checks it.
     */
    private boolean ForgingEnabled = true;
    // --forge anchor
    private float ForgeAnchorInteractionRadiusBlocks = 4.0F;
    // --materials/tiers
    private int ForgeMaxTier = 5;
    /**
     * Raw per-tier material counts as loaded; the getters raise anything below 1 to 1, so a file
     * value of 0 or -3 still costs one unit.
     */
    private int ForgeMaterialsRequiredTier2 = 2;
    private int ForgeMaterialsRequiredTier3 = 3;
    private int ForgeMaterialsRequiredTier4 = 4;
    private int ForgeMaterialsRequiredTier5 = 5;
    // --ritual
    private float ForgeRitualDurationSeconds = 45.0F;
    /**
     * Seconds between ritual checks; the getter never returns less than 0.25 even if the file
     * holds 0.
     */
    private float ForgeRitualTickIntervalSeconds = 1.0F;
    private float ForgeQiDrainPerSecond = 2.0F;
    private float ForgeMinimumQiToStart = 20.0F;
    // --success/failure/botch
    private float ForgeBaseFailureChance = 0.30F;
    /**
     * Lower bound that getForgeFailureChance applies last, so it holds even when base plus
     * per-tier growth would come out smaller.
     */
    private float ForgeMinFailureChance = 0.05F;
    private float ForgeFailureChanceIncreasePerTier = 0.05F;
    /**
     * Fraction of failures, not of attempts, that turn into botches; its getter clamps it into
     * 0..1.
     */
    private float ForgeBotchChanceOfFailure = 0.25F;
    private float ForgeBotchExplosionDamagePercentOfMaxHealth = 10.0F;
    private boolean ForgeBotchExplosionLethal = false;
    /**
     * Default 2 means, through demotesOnFailure, that every failed attempt targeting tier 2 or
     * higher demotes.
     */
    private int ForgeDemoteOnFailFromTier = 2;
    // --description
    private String ForgingDescDefault = "Forging-Enabled is the master toggle for the Forge. Place a Forge Anchor with the Forge Flag, then /cultivation forge combine while holding a forgeable Cultivation weapon/armor and within Forge-Anchor-Interaction-Radius-Blocks of it to begin tempering it one tier higher - it consumes Forge-Materials-Required-Tier<N> of that target tier's forging material immediately (their loss is the cost of even a cancelled or interrupted attempt) and seats you into a Forge-Ritual-Duration-Seconds ritual, checked every Forge-Ritual-Tick-Interval-Seconds, that drains Forge-Qi-Drain-Per-Second of Qi the whole time it runs (Forge-Minimum-Qi-To-Start is the floor checked only at the start). Wandering more than the interaction radius from the forge, or running out of Qi mid-ritual, interrupts it immediately into a failed roll - exactly as bad as failing outright, never worse; /cultivation forge cancel is the only way to stop without risking that roll, and still loses the materials already spent, though it hands the item itself back untouched. A completed ritual rolls Forge-Base-Failure-Chance plus Forge-Failure-Chance-Increase-Per-Tier per tier above 1, floored at Forge-Min-Failure-Chance. Forge-Botch-Chance-Of-Failure of every failure (not every attempt) botches the temper outright: the smith takes Forge-Botch-Explosion-Damage-Percent-Of-Max-Health damage (non-lethal unless Forge-Botch-Explosion-Lethal is on). The item is NEVER destroyed by a failed or botched attempt - past Forge-Demote-On-Fail-From-Tier it loses one tier instead, otherwise it comes back unchanged.";
    /**
     * Filled from ForgingDescDefault in the constructor and overwritten by the Description-Forging
     * key on load, then forced back to the default by ifConfigUpdate.
     */
    private String ForgingDesc;
    // --grade
    private float GradeMaterialWeight = 1.0f;
    /**
     * Half-width of the random spread added to the grade score; its getter floors it at 0 but sets
     * no upper limit.
     */
    private float GradeRandomJitter = 0.15f;
    /**
     * Grade band edges on the 0..1 score; unlike most fields they are returned unclamped, and
     * their relative order is whatever the file holds.
     */
    private float GradeThresholdMid = 0.3f;
    private float GradeThresholdHigh = 0.6f;
    private float GradeThresholdPerfect = 0.85f;
    // --description-ForgeGrade
    private String ForgeGradeDescDefault = "A successfully forged tier's grade (low/mid/high/perfect) is rolled from a 0..1 quality score built from which forging material the target tier required (Common/Refined/Pristine, weighted by Grade-Material-Weight - see ForgingManager's own class doc for the exact mapping), plus up to +/-Grade-Random-Jitter of randomness, banded by Grade-Threshold-Mid/-High/-Perfect. The grade is stamped onto the item alongside its tier and shown in its tooltip as a mark of how cleanly the temper went.";
    /**
     * Same lifecycle as ForgingDesc, but bound to the Description-ForgeGrade key.
     */
    private String ForgeGradeDesc;
    /**
     * Read by the codec's one-space key on decode; the encoder writes a literal space instead of
     * this field.
     */
    private String Space = " ";

    /**
     * Copies the three default strings into their live fields so that a key the decoder does not
     * set still holds the default text rather than null.
     */
    public ForgingConfig() {
        this.ConfigName = this.ConfigNameDefault;
        this.ForgingDesc = this.ForgingDescDefault;
        this.ForgeGradeDesc = this.ForgeGradeDescDefault;
    }

    /**
     * Runs three kinds of repair and ORs them into one flag: the name and both descriptions are
     * reset when they differ from their defaults ignoring case, and the version is raised to 1
     * when it is below 1. A loaded value of "forging config" therefore counts as unchanged and is
     * left as it is.
     */
    public boolean ifConfigUpdate() {
        boolean changed = false;
        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            changed = true;
            this.ConfigName = this.ConfigNameDefault;
        }
        // Only raises the version: 0 or -5 becomes 1, while 2 or higher is left untouched and does
        // not set the flag.
        if (1 > this.ConfigVersion) {
            changed = true;
            this.ConfigVersion = 1;
        }
        // Editing the description text in the file therefore never survives this call; the default
        // text always comes back, apart from case-only edits.
        if (!this.ForgingDesc.equalsIgnoreCase(this.ForgingDescDefault)) {
            changed = true;
            this.ForgingDesc = this.ForgingDescDefault;
        }
        if (!this.ForgeGradeDesc.equalsIgnoreCase(this.ForgeGradeDescDefault)) {
            changed = true;
            this.ForgeGradeDesc = this.ForgeGradeDescDefault;
        }
        return changed;
    }

    public boolean isForgingEnabled() { return this.ForgingEnabled; }
    public void setForgingEnabled(boolean value) { this.ForgingEnabled = value; }

    /**
     * Floored at half a block, so a 0 or negative radius in the file still gives a reachable
     * anchor.
     */
    public float getForgeAnchorInteractionRadiusBlocks() { return Math.max(0.5f, this.ForgeAnchorInteractionRadiusBlocks); }
    public void setForgeAnchorInteractionRadiusBlocks(float value) { this.ForgeAnchorInteractionRadiusBlocks = value; }

    /**
     * Never below 1; no upper bound is applied, and getForgeMaterialsRequiredForTier does not
     * consult this value.
     */
    public int getForgeMaxTier() { return Math.max(1, this.ForgeMaxTier); }
    public void setForgeMaxTier(int value) { this.ForgeMaxTier = value; }

    /**
     * Each per-tier getter floors its count at 1 so an attempt always consumes at least one unit.
     */
    public int getForgeMaterialsRequiredTier2() { return Math.max(1, this.ForgeMaterialsRequiredTier2); }
    public void setForgeMaterialsRequiredTier2(int value) { this.ForgeMaterialsRequiredTier2 = value; }
    public int getForgeMaterialsRequiredTier3() { return Math.max(1, this.ForgeMaterialsRequiredTier3); }
    public void setForgeMaterialsRequiredTier3(int value) { this.ForgeMaterialsRequiredTier3 = value; }
    public int getForgeMaterialsRequiredTier4() { return Math.max(1, this.ForgeMaterialsRequiredTier4); }
    public void setForgeMaterialsRequiredTier4(int value) { this.ForgeMaterialsRequiredTier4 = value; }
    public int getForgeMaterialsRequiredTier5() { return Math.max(1, this.ForgeMaterialsRequiredTier5); }
    public void setForgeMaterialsRequiredTier5(int value) { this.ForgeMaterialsRequiredTier5 = value; }

    /**
     * @return how many units of the forging material associated with
     * {@code targetTier} an attempt to reach that tier consumes; unknown
     * tiers fall back to the tier 2 amount.
     */
    public int getForgeMaterialsRequiredForTier(int targetTier) {
        // Maps a target tier to its cost through the clamped getters, so with defaults tier 4
        // costs 4 and tier 5 costs 5.
        return switch (targetTier) {
            case 2 -> this.getForgeMaterialsRequiredTier2();
            case 3 -> this.getForgeMaterialsRequiredTier3();
            case 4 -> this.getForgeMaterialsRequiredTier4();
            case 5 -> this.getForgeMaterialsRequiredTier5();
            // Any tier outside 2..5, such as 1, 0 or 6, falls back to the tier 2 count, which is 2
            // with defaults, whatever ForgeMaxTier says.
            default -> Math.max(1, this.getForgeMaterialsRequiredTier2());
        };
    }

    /**
     * Floored at one second; no ceiling.
     */
    public float getForgeRitualDurationSeconds() { return Math.max(1.0f, this.ForgeRitualDurationSeconds); }
    public void setForgeRitualDurationSeconds(float value) { this.ForgeRitualDurationSeconds = value; }

    /**
     * The 0.25-second floor keeps the interval positive even if the file sets 0 or a negative
     * value.
     */
    public float getForgeRitualTickIntervalSeconds() { return Math.max(0.25f, this.ForgeRitualTickIntervalSeconds); }
    public void setForgeRitualTickIntervalSeconds(float value) { this.ForgeRitualTickIntervalSeconds = value; }

    /**
     * Negative drain is clamped to 0, so a ritual can be made free but cannot add Qi through this
     * value.
     */
    public float getForgeQiDrainPerSecond() { return Math.max(0.0f, this.ForgeQiDrainPerSecond); }
    public void setForgeQiDrainPerSecond(float value) { this.ForgeQiDrainPerSecond = value; }

    /**
     * Floor at 0 only; this class does not compare it against the drain or the duration.
     */
    public float getForgeMinimumQiToStart() { return Math.max(0.0f, this.ForgeMinimumQiToStart); }
    public void setForgeMinimumQiToStart(float value) { this.ForgeMinimumQiToStart = value; }

    /**
     * Clamped into 0..1 so the sum in getForgeFailureChance starts from a valid probability.
     */
    public float getForgeBaseFailureChance() { return Math.max(0.0f, Math.min(1.0f, this.ForgeBaseFailureChance)); }
    public void setForgeBaseFailureChance(float value) { this.ForgeBaseFailureChance = value; }

    /**
     * Clamped into 0..1 as well, which keeps the final floor in getForgeFailureChance no greater
     * than its 1.0 cap.
     */
    public float getForgeMinFailureChance() { return Math.max(0.0f, Math.min(1.0f, this.ForgeMinFailureChance)); }
    public void setForgeMinFailureChance(float value) { this.ForgeMinFailureChance = value; }

    /**
     * Floored at 0 so a higher tier never lowers the failure chance; no upper clamp, the final cap
     * in getForgeFailureChance handles that.
     */
    public float getForgeFailureChanceIncreasePerTier() { return Math.max(0.0f, this.ForgeFailureChanceIncreasePerTier); }
    public void setForgeFailureChanceIncreasePerTier(float value) { this.ForgeFailureChanceIncreasePerTier = value; }

    /**
     * @return the chance a freshly completed {@code targetTier} forge attempt fails,
     * given {@link #getForgeBaseFailureChance()} plus
     * {@link #getForgeFailureChanceIncreasePerTier()} per tier above the first,
     * capped at 1 and floored at {@link #getForgeMinFailureChance()}.
     */
    public float getForgeFailureChance(int targetTier) {
        // Tiers at or below 1 add nothing because of the max with 0. With defaults, tier 3 gives
        // 0.30 + 0.05 * 2 = 0.40 and tier 5 gives 0.50.
        final float chance = this.getForgeBaseFailureChance()
                + this.getForgeFailureChanceIncreasePerTier() * Math.max(0, targetTier - 1);
        // The cap is applied before the floor, so the floor decides if they ever cross; since the
        // floor is itself clamped to at most 1, the result always lies between it and 1. Example:
        // base 0, step 0 and min 0.05 yields 0.05.
        return Math.max(this.getForgeMinFailureChance(), Math.min(1.0f, chance));
    }

    /** @return chance that a given forge failure also botches (damage explosion) rather than just failing. */
    public float getForgeBotchChanceOfFailure() { return Math.max(0.0f, Math.min(1.0f, this.ForgeBotchChanceOfFailure)); }
    /**
     * Values outside 0..1 are stored as given; only the getter clamps them.
     */
    public void setForgeBotchChanceOfFailure(float value) { this.ForgeBotchChanceOfFailure = value; }

    /** @return botch explosion damage, as a percent of the smith's max health, never negative. */
    public float getForgeBotchExplosionDamagePercentOfMaxHealth() { return Math.max(0.0f, this.ForgeBotchExplosionDamagePercentOfMaxHealth); }
    public void setForgeBotchExplosionDamagePercentOfMaxHealth(float value) { this.ForgeBotchExplosionDamagePercentOfMaxHealth = value; }

    /** @return whether a botch explosion is allowed to kill the smith outright (default false). */
    public boolean isForgeBotchExplosionLethal() { return this.ForgeBotchExplosionLethal; }
    public void setForgeBotchExplosionLethal(boolean value) { this.ForgeBotchExplosionLethal = value; }

    /** @return the tier from which a failed or botched attempt demotes the item by one step instead of leaving it untouched; 0 or below disables demotion entirely. */
    public int getForgeDemoteOnFailFromTier() { return Math.max(0, this.ForgeDemoteOnFailFromTier); }
    public void setForgeDemoteOnFailFromTier(int value) { this.ForgeDemoteOnFailFromTier = value; }

    /** @return whether a failed/botched attempt targeting {@code targetTier} demotes rather than leaving the item untouched. */
    public boolean demotesOnFailure(int targetTier) {
        // The getter has already turned any negative file value into 0, which the test below
        // treats as off.
        final int from = this.getForgeDemoteOnFailFromTier();
        // With the default from of 2, target tier 1 returns false and tiers 2 to 5 return true;
        // setting from to 4 limits demotion to targets 4 and above.
        return from > 0 && targetTier >= from;
    }

    /**
     * Floored at 0 so the material part of the grade score is never negative; no upper limit.
     */
    public float getGradeMaterialWeight() { return Math.max(0.0f, this.GradeMaterialWeight); }
    public void setGradeMaterialWeight(float value) { this.GradeMaterialWeight = value; }

    /**
     * Floored at 0; a jitter of 0 makes the material part alone decide the score.
     */
    public float getGradeRandomJitter() { return Math.max(0.0f, this.GradeRandomJitter); }
    public void setGradeRandomJitter(float value) { this.GradeRandomJitter = value; }

    /**
     * Unlike most getters here, the three threshold getters return the stored value with no
     * clamping.
     */
    public float getGradeThresholdMid() { return this.GradeThresholdMid; }
    public void setGradeThresholdMid(float value) { this.GradeThresholdMid = value; }

    public float getGradeThresholdHigh() { return this.GradeThresholdHigh; }
    public void setGradeThresholdHigh(float value) { this.GradeThresholdHigh = value; }

    public float getGradeThresholdPerfect() { return this.GradeThresholdPerfect; }
    public void setGradeThresholdPerfect(float value) { this.GradeThresholdPerfect = value; }

    static {
        // Each append binds one file key to a setter lambda used when decoding and a getter lambda
        // used when encoding, and build produces the codec stored in CODEC. The getters here read
        // the raw fields, so saving writes back exactly what was loaded, unclamped. The one-space
        // key always encodes a literal space, whatever Space holds.
        CODEC = BuilderCodec.builder(ForgingConfig.class, ForgingConfig::new)
                        .append(new KeyedCodec<>("ConfigName",
                                        Codec.STRING),
                                (config,
                                        value) -> config.ConfigName =
                                        value,
                                config -> config.ConfigName)
                        .add()
                .append(new KeyedCodec<>("ConfigVersion",
                                Codec.INTEGER),
                        (config,
                                value) -> config.ConfigVersion =
                                value,
                        config -> config.ConfigVersion)
                .add()
                .append(new KeyedCodec<>(" ",
                                Codec.STRING),
                        (config,
                                value) -> config.Space =
                                value,
                        config -> " ")
                .add()
                // --forge anchor
                .append(new KeyedCodec<>("Forging-Enabled",
                                Codec.BOOLEAN),
                        (config,
                                value) -> config.ForgingEnabled =
                                value,
                        config -> config.ForgingEnabled)
                .add()
                .append(new KeyedCodec<>("Forge-Anchor-Interaction-Radius-Blocks",
                                Codec.FLOAT),
                        (config,
                                value) -> config.ForgeAnchorInteractionRadiusBlocks =
                                value,
                        config -> config.ForgeAnchorInteractionRadiusBlocks)
                .add()
                // --materials/tiers
                .append(new KeyedCodec<>("Forge-Max-Tier",
                                Codec.INTEGER),
                        (config,
                                value) -> config.ForgeMaxTier =
                                value,
                        config -> config.ForgeMaxTier)
                .add()
                .append(new KeyedCodec<>("Forge-Materials-Required-Tier2",
                                Codec.INTEGER),
                        (config,
                                value) -> config.ForgeMaterialsRequiredTier2 =
                                value,
                        config -> config.ForgeMaterialsRequiredTier2)
                .add()
                .append(new KeyedCodec<>("Forge-Materials-Required-Tier3",
                                Codec.INTEGER),
                        (config,
                                value) -> config.ForgeMaterialsRequiredTier3 =
                                value,
                        config -> config.ForgeMaterialsRequiredTier3)
                .add()
                .append(new KeyedCodec<>("Forge-Materials-Required-Tier4",
                                Codec.INTEGER),
                        (config,
                                value) -> config.ForgeMaterialsRequiredTier4 =
                                value,
                        config -> config.ForgeMaterialsRequiredTier4)
                .add()
                .append(new KeyedCodec<>("Forge-Materials-Required-Tier5",
                                Codec.INTEGER),
                        (config,
                                value) -> config.ForgeMaterialsRequiredTier5 =
                                value,
                        config -> config.ForgeMaterialsRequiredTier5)
                .add()
                // --ritual
                .append(new KeyedCodec<>("Forge-Ritual-Duration-Seconds",
                                Codec.FLOAT),
                        (config,
                                value) -> config.ForgeRitualDurationSeconds =
                                value,
                        config -> config.ForgeRitualDurationSeconds)
                .add()
                .append(new KeyedCodec<>("Forge-Ritual-Tick-Interval-Seconds",
                                Codec.FLOAT),
                        (config,
                                value) -> config.ForgeRitualTickIntervalSeconds =
                                value,
                        config -> config.ForgeRitualTickIntervalSeconds)
                .add()
                .append(new KeyedCodec<>("Forge-Qi-Drain-Per-Second",
                                Codec.FLOAT),
                        (config,
                                value) -> config.ForgeQiDrainPerSecond =
                                value,
                        config -> config.ForgeQiDrainPerSecond)
                .add()
                .append(new KeyedCodec<>("Forge-Minimum-Qi-To-Start",
                                Codec.FLOAT),
                        (config,
                                value) -> config.ForgeMinimumQiToStart =
                                value,
                        config -> config.ForgeMinimumQiToStart)
                .add()
                // --success/failure/botch
                .append(new KeyedCodec<>("Forge-Base-Failure-Chance",
                                Codec.FLOAT),
                        (config,
                                value) -> config.ForgeBaseFailureChance =
                                value,
                        config -> config.ForgeBaseFailureChance)
                .add()
                .append(new KeyedCodec<>("Forge-Min-Failure-Chance",
                                Codec.FLOAT),
                        (config,
                                value) -> config.ForgeMinFailureChance =
                                value,
                        config -> config.ForgeMinFailureChance)
                .add()
                .append(new KeyedCodec<>("Forge-Failure-Chance-Increase-Per-Tier",
                                Codec.FLOAT),
                        (config,
                                value) -> config.ForgeFailureChanceIncreasePerTier =
                                value,
                        config -> config.ForgeFailureChanceIncreasePerTier)
                .add()
                .append(new KeyedCodec<>("Forge-Botch-Chance-Of-Failure",
                                Codec.FLOAT),
                        (config,
                                value) -> config.ForgeBotchChanceOfFailure =
                                value,
                        config -> config.ForgeBotchChanceOfFailure)
                .add()
                .append(new KeyedCodec<>("Forge-Botch-Explosion-Damage-Percent-Of-Max-Health",
                                Codec.FLOAT),
                        (config,
                                value) -> config.ForgeBotchExplosionDamagePercentOfMaxHealth =
                                value,
                        config -> config.ForgeBotchExplosionDamagePercentOfMaxHealth)
                .add()
                .append(new KeyedCodec<>("Forge-Botch-Explosion-Lethal",
                                Codec.BOOLEAN),
                        (config,
                                value) -> config.ForgeBotchExplosionLethal =
                                value,
                        config -> config.ForgeBotchExplosionLethal)
                .add()
                .append(new KeyedCodec<>("Forge-Demote-On-Fail-From-Tier",
                                Codec.INTEGER),
                        (config,
                                value) -> config.ForgeDemoteOnFailFromTier =
                                value,
                        config -> config.ForgeDemoteOnFailFromTier)
                .add()
                // --description
                .append(new KeyedCodec<>("Description-Forging",
                                Codec.STRING),
                        (config,
                                value) -> config.ForgingDesc =
                                value,
                        config -> config.ForgingDesc)
                .add()
                // --grade
                .append(new KeyedCodec<>("Grade-Material-Weight",
                                Codec.FLOAT),
                        (config,
                                value) -> config.GradeMaterialWeight =
                                value,
                        config -> config.GradeMaterialWeight)
                .add()
                .append(new KeyedCodec<>("Grade-Random-Jitter",
                                Codec.FLOAT),
                        (config,
                                value) -> config.GradeRandomJitter =
                                value,
                        config -> config.GradeRandomJitter)
                .add()
                .append(new KeyedCodec<>("Grade-Threshold-Mid",
                                Codec.FLOAT),
                        (config,
                                value) -> config.GradeThresholdMid =
                                value,
                        config -> config.GradeThresholdMid)
                .add()
                .append(new KeyedCodec<>("Grade-Threshold-High",
                                Codec.FLOAT),
                        (config, value)
                                -> config.GradeThresholdHigh = value,
                        config
                                -> config.GradeThresholdHigh)
                .add()
                .append(new KeyedCodec<>("Grade-Threshold-Perfect",
                                Codec.FLOAT),
                        (config,
                                value) -> config.GradeThresholdPerfect =
                                value,
                        config -> config.GradeThresholdPerfect)
                .add()
                // --description-ForgeGrade
                .append(new KeyedCodec<>("Description-ForgeGrade",
                                Codec.STRING),
                        (config,
                                value) -> config.ForgeGradeDesc =
                                value,
                        config -> config.ForgeGradeDesc)
                .add()

                .build();
    }
}
