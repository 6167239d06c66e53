/*
 * Holds the tunable settings for meridian injuries and maps them to and from a keyed document
 * through CODEC, whose decoder builds an instance with the field defaults below and then runs one
 * setter for each decoded key. Many setters clamp as they store: most numbers to at least zero,
 * two counts to at least one, the pill floor into zero to one and the drain cap to at least one.
 * The per-injury magnitude and recovery bands start from the MeridianInjury constants and are read
 * back through lookups keyed by the injury. ifConfigUpdate resets the name, version and
 * description to built-in values and reports whether any of them changed.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Meridian.MeridianInjury;

public class MeridianConfig {
    /**
     * Keys are appended in this order, so encoding writes them in this order too. The key made of
     * a single space has a getter that returns a constant, so encoding always writes one space
     * whatever was decoded into Space. Setters that clamp take effect on decode:
     * Recovery-Rate-Idle of -2.5 is stored as 0.0, Composure-Drain-Multiplier-Cap of 0.5 becomes
     * 1.0, and Max-Simultaneous-Injuries of 0 passes through setMaxSimultaneousInjuries and
     * becomes 1. The per-injury band keys, the booleans and the strings are stored exactly as
     * decoded, with no clamping.
     */
    public static final BuilderCodec<MeridianConfig> CODEC =
        BuilderCodec.builder(MeridianConfig.class, MeridianConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (c, v) -> c.ConfigName = v, c -> c.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (c, v) -> c.ConfigVersion = v, c -> c.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (c, v) -> c.Space = v, c -> " ").add()
            .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN), (c, v) -> c.Enabled = v, MeridianConfig::isEnabled).add()
            .append(new KeyedCodec<>("Max-Simultaneous-Injuries", Codec.INTEGER), (c, v) -> c.setMaxSimultaneousInjuries(v), MeridianConfig::getMaxSimultaneousInjuries).add()
            .append(new KeyedCodec<>("Recovery-Rate-Idle", Codec.FLOAT), (c, v) -> c.RecoveryRateIdle = Math.max(0.0f, v), MeridianConfig::getRecoveryRateIdle).add()
            .append(new KeyedCodec<>("Recovery-Rate-Meditating", Codec.FLOAT), (c, v) -> c.RecoveryRateMeditating = Math.max(0.0f, v), MeridianConfig::getRecoveryRateMeditating).add()
            .append(new KeyedCodec<>("Recovery-Rate-Meditating-With-Companion", Codec.FLOAT), (c, v) -> c.RecoveryRateMeditatingWithCompanion = Math.max(0.0f, v), MeridianConfig::getRecoveryRateMeditatingWithCompanion).add()
            .append(new KeyedCodec<>("Reminder-Interval-Seconds", Codec.FLOAT), (c, v) -> c.ReminderIntervalSeconds = Math.max(0.0f, v), MeridianConfig::getReminderIntervalSeconds).add()
            .append(new KeyedCodec<>("CrippledMeridian-Magnitude-Min-Percent", Codec.FLOAT), (c, v) -> c.CrippledMeridianMagnitudeMinPercent = v, c -> c.CrippledMeridianMagnitudeMinPercent).add()
            .append(new KeyedCodec<>("CrippledMeridian-Magnitude-Max-Percent", Codec.FLOAT), (c, v) -> c.CrippledMeridianMagnitudeMaxPercent = v, c -> c.CrippledMeridianMagnitudeMaxPercent).add()
            .append(new KeyedCodec<>("CrippledMeridian-Recovery-Min-Seconds", Codec.FLOAT), (c, v) -> c.CrippledMeridianRecoveryMinSeconds = v, c -> c.CrippledMeridianRecoveryMinSeconds).add()
            .append(new KeyedCodec<>("CrippledMeridian-Recovery-Max-Seconds", Codec.FLOAT), (c, v) -> c.CrippledMeridianRecoveryMaxSeconds = v, c -> c.CrippledMeridianRecoveryMaxSeconds).add()
            .append(new KeyedCodec<>("CrackedDantian-Magnitude-Min-Percent", Codec.FLOAT), (c, v) -> c.CrackedDantianMagnitudeMinPercent = v, c -> c.CrackedDantianMagnitudeMinPercent).add()
            .append(new KeyedCodec<>("CrackedDantian-Magnitude-Max-Percent", Codec.FLOAT), (c, v) -> c.CrackedDantianMagnitudeMaxPercent = v, c -> c.CrackedDantianMagnitudeMaxPercent).add()
            .append(new KeyedCodec<>("CrackedDantian-Recovery-Min-Seconds", Codec.FLOAT), (c, v) -> c.CrackedDantianRecoveryMinSeconds = v, c -> c.CrackedDantianRecoveryMinSeconds).add()
            .append(new KeyedCodec<>("CrackedDantian-Recovery-Max-Seconds", Codec.FLOAT), (c, v) -> c.CrackedDantianRecoveryMaxSeconds = v, c -> c.CrackedDantianRecoveryMaxSeconds).add()
            .append(new KeyedCodec<>("SlackHand-Magnitude-Min-Percent", Codec.FLOAT), (c, v) -> c.SlackHandMagnitudeMinPercent = v, c -> c.SlackHandMagnitudeMinPercent).add()
            .append(new KeyedCodec<>("SlackHand-Magnitude-Max-Percent", Codec.FLOAT), (c, v) -> c.SlackHandMagnitudeMaxPercent = v, c -> c.SlackHandMagnitudeMaxPercent).add()
            .append(new KeyedCodec<>("SlackHand-Recovery-Min-Seconds", Codec.FLOAT), (c, v) -> c.SlackHandRecoveryMinSeconds = v, c -> c.SlackHandRecoveryMinSeconds).add()
            .append(new KeyedCodec<>("SlackHand-Recovery-Max-Seconds", Codec.FLOAT), (c, v) -> c.SlackHandRecoveryMaxSeconds = v, c -> c.SlackHandRecoveryMaxSeconds).add()
            .append(new KeyedCodec<>("ScarredSea-Magnitude-Min-Percent", Codec.FLOAT), (c, v) -> c.ScarredSeaMagnitudeMinPercent = v, c -> c.ScarredSeaMagnitudeMinPercent).add()
            .append(new KeyedCodec<>("ScarredSea-Magnitude-Max-Percent", Codec.FLOAT), (c, v) -> c.ScarredSeaMagnitudeMaxPercent = v, c -> c.ScarredSeaMagnitudeMaxPercent).add()
            .append(new KeyedCodec<>("ScarredSea-Recovery-Min-Seconds", Codec.FLOAT), (c, v) -> c.ScarredSeaRecoveryMinSeconds = v, c -> c.ScarredSeaRecoveryMinSeconds).add()
            .append(new KeyedCodec<>("ScarredSea-Recovery-Max-Seconds", Codec.FLOAT), (c, v) -> c.ScarredSeaRecoveryMaxSeconds = v, c -> c.ScarredSeaRecoveryMaxSeconds).add()
            .append(new KeyedCodec<>("SpiritFault-Magnitude-Min-Percent", Codec.FLOAT), (c, v) -> c.SpiritFaultMagnitudeMinPercent = v, c -> c.SpiritFaultMagnitudeMinPercent).add()
            .append(new KeyedCodec<>("SpiritFault-Magnitude-Max-Percent", Codec.FLOAT), (c, v) -> c.SpiritFaultMagnitudeMaxPercent = v, c -> c.SpiritFaultMagnitudeMaxPercent).add()
            .append(new KeyedCodec<>("SpiritFault-Recovery-Min-Seconds", Codec.FLOAT), (c, v) -> c.SpiritFaultRecoveryMinSeconds = v, c -> c.SpiritFaultRecoveryMinSeconds).add()
            .append(new KeyedCodec<>("SpiritFault-Recovery-Max-Seconds", Codec.FLOAT), (c, v) -> c.SpiritFaultRecoveryMaxSeconds = v, c -> c.SpiritFaultRecoveryMaxSeconds).add()
            .append(new KeyedCodec<>("UnsetRibs-Magnitude-Min-Percent", Codec.FLOAT), (c, v) -> c.UnsetRibsMagnitudeMinPercent = v, c -> c.UnsetRibsMagnitudeMinPercent).add()
            .append(new KeyedCodec<>("UnsetRibs-Magnitude-Max-Percent", Codec.FLOAT), (c, v) -> c.UnsetRibsMagnitudeMaxPercent = v, c -> c.UnsetRibsMagnitudeMaxPercent).add()
            .append(new KeyedCodec<>("UnsetRibs-Recovery-Min-Seconds", Codec.FLOAT), (c, v) -> c.UnsetRibsRecoveryMinSeconds = v, c -> c.UnsetRibsRecoveryMinSeconds).add()
            .append(new KeyedCodec<>("UnsetRibs-Recovery-Max-Seconds", Codec.FLOAT), (c, v) -> c.UnsetRibsRecoveryMaxSeconds = v, c -> c.UnsetRibsRecoveryMaxSeconds).add()
            .append(new KeyedCodec<>("Deepen-Duration-Fraction", Codec.FLOAT), (c, v) -> c.DeepenDurationFraction = Math.max(0.0f, v), MeridianConfig::getDeepenDurationFraction).add()
            .append(new KeyedCodec<>("Deepen-Magnitude-Step-Percent", Codec.FLOAT), (c, v) -> c.DeepenMagnitudeStepPercent = Math.max(0.0f, v), MeridianConfig::getDeepenMagnitudeStepPercent).add()
            .append(new KeyedCodec<>("Tribulation-Injury-Health-Fraction", Codec.FLOAT), (c, v) -> c.TribulationInjuryHealthFraction = Math.max(0.0f, v), MeridianConfig::getTribulationInjuryHealthFraction).add()
            .append(new KeyedCodec<>("Tribulation-Injury-Base-Chance", Codec.FLOAT), (c, v) -> c.TribulationInjuryBaseChance = Math.max(0.0f, v), MeridianConfig::getTribulationInjuryBaseChance).add()
            .append(new KeyedCodec<>("HeartDevil-Injury-Chance", Codec.FLOAT), (c, v) -> c.HeartDevilInjuryChance = Math.max(0.0f, v), MeridianConfig::getHeartDevilInjuryChance).add()
            .append(new KeyedCodec<>("HeartDevil-Injury-Second-Chance", Codec.FLOAT), (c, v) -> c.HeartDevilInjurySecondChance = Math.max(0.0f, v), MeridianConfig::getHeartDevilInjurySecondChance).add()
            .append(new KeyedCodec<>("Backfire-Chance-Exhausted", Codec.FLOAT), (c, v) -> c.BackfireChanceExhausted = Math.max(0.0f, v), MeridianConfig::getBackfireChanceExhausted).add()
            .append(new KeyedCodec<>("Backfire-Chance-Full", Codec.FLOAT), (c, v) -> c.BackfireChanceFull = Math.max(0.0f, v), MeridianConfig::getBackfireChanceFull).add()
            .append(new KeyedCodec<>("CrackedDantian-Blocks-Breakthrough", Codec.BOOLEAN), (c, v) -> c.CrackedDantianBlocksBreakthrough = v, MeridianConfig::isCrackedDantianBlocksBreakthrough).add()
            .append(new KeyedCodec<>("CrackedDantian-Leak-Fraction-Per-Second", Codec.FLOAT), (c, v) -> c.CrackedDantianLeakFractionPerSecond = Math.max(0.0f, v), MeridianConfig::getCrackedDantianLeakFractionPerSecond).add()
            .append(new KeyedCodec<>("CrackedDantian-Leak-Max-Seconds", Codec.FLOAT), (c, v) -> c.CrackedDantianLeakMaxSeconds = Math.max(0.0f, v), MeridianConfig::getCrackedDantianLeakMaxSeconds).add()
            .append(new KeyedCodec<>("Scarred-Pill-Potency-Floor", Codec.FLOAT), (c, v) -> c.ScarredPillPotencyFloor = Math.max(0.0f, Math.min(1.0f, v)), MeridianConfig::getScarredPillPotencyFloor).add()
            .append(new KeyedCodec<>("Composure-Drain-Multiplier-Cap", Codec.FLOAT), (c, v) -> c.ComposureDrainMultiplierCap = Math.max(1.0f, v), MeridianConfig::getComposureDrainMultiplierCap).add()
            .append(new KeyedCodec<>("Backfire-Chance-Overcharged-At-Max", Codec.FLOAT), (c, v) -> c.BackfireChanceOverchargedAtMax = Math.max(0.0f, v), MeridianConfig::getBackfireChanceOverchargedAtMax).add()
            .append(new KeyedCodec<>("Backfire-Overcharge-Double-Threshold", Codec.FLOAT), (c, v) -> c.BackfireOverchargeDoubleThreshold = Math.max(0.0f, v), MeridianConfig::getBackfireOverchargeDoubleThreshold).add()
            .append(new KeyedCodec<>("Backfire-Overcharge-Magnitude-Bias", Codec.FLOAT), (c, v) -> c.BackfireOverchargeMagnitudeBias = Math.max(0.0f, v), MeridianConfig::getBackfireOverchargeMagnitudeBias).add()
            .append(new KeyedCodec<>("MendingPill-Seconds", Codec.FLOAT), (c, v) -> c.MendingPillSeconds = Math.max(0.0f, v), MeridianConfig::getMendingPillSeconds).add()
            .append(new KeyedCodec<>("MendingPill-Max-Injuries-Touched", Codec.INTEGER), (c, v) -> c.setMendingPillMaxInjuriesTouched(v), MeridianConfig::getMendingPillMaxInjuriesTouched).add()
            .append(new KeyedCodec<>("Description-Meridian", Codec.STRING), (c, v) -> c.DescriptionMeridian = v, c -> c.DescriptionMeridian).add()
            .build();

    /**
     * ConfigNameDefault has no codec key, so it is never decoded; it is only the reference value
     * that ifConfigUpdate compares ConfigName against and copies back into it.
     */
    private String ConfigNameDefault = "Meridian Injuries Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * Raising this constant makes ifConfigUpdate lift any lower stored version up to it.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;
    /**
     * Only the codec setter writes this field, and no getter reads it; encoding emits the constant
     * single space instead.
     */
    private String Space = " ";

    /**
     * When decoded, Enabled is stored as is, because the codec setter assigns the field directly.
     */
    private boolean Enabled = true;
    /**
     * The default of 3 is kept at one or more whenever it is set through
     * setMaxSimultaneousInjuries, and the codec uses that setter.
     */
    private int MaxSimultaneousInjuries = 3;
    /**
     * With the defaults, the three recovery rates run 1, 4 and 8. Decoding clamps each to zero or
     * more but does not keep their order, so a document may list them in any relation.
     */
    private float RecoveryRateIdle = 1.0f;
    private float RecoveryRateMeditating = 4.0f;
    private float RecoveryRateMeditatingWithCompanion = 8.0f;
    /**
     * The default of 180 seconds is three minutes; decoding clamps negative values to 0.
     */
    private float ReminderIntervalSeconds = 180.0f;

    /**
     * Each of the six injuries has four band fields, and each field starts from the matching
     * MeridianInjury getter, so the enum supplies the defaults and a decoded document overrides
     * them per instance. The four lookup methods below return these fields rather than the enum
     * values.
     */
    private float CrippledMeridianMagnitudeMinPercent = MeridianInjury.CRIPPLED_MERIDIAN.getMagnitudeMinPercent();
    private float CrippledMeridianMagnitudeMaxPercent = MeridianInjury.CRIPPLED_MERIDIAN.getMagnitudeMaxPercent();
    private float CrippledMeridianRecoveryMinSeconds = MeridianInjury.CRIPPLED_MERIDIAN.getRecoveryMinSeconds();
    private float CrippledMeridianRecoveryMaxSeconds = MeridianInjury.CRIPPLED_MERIDIAN.getRecoveryMaxSeconds();

    private float CrackedDantianMagnitudeMinPercent = MeridianInjury.CRACKED_DANTIAN.getMagnitudeMinPercent();
    private float CrackedDantianMagnitudeMaxPercent = MeridianInjury.CRACKED_DANTIAN.getMagnitudeMaxPercent();
    private float CrackedDantianRecoveryMinSeconds = MeridianInjury.CRACKED_DANTIAN.getRecoveryMinSeconds();
    private float CrackedDantianRecoveryMaxSeconds = MeridianInjury.CRACKED_DANTIAN.getRecoveryMaxSeconds();

    private float SlackHandMagnitudeMinPercent = MeridianInjury.SLACK_HAND.getMagnitudeMinPercent();
    private float SlackHandMagnitudeMaxPercent = MeridianInjury.SLACK_HAND.getMagnitudeMaxPercent();
    private float SlackHandRecoveryMinSeconds = MeridianInjury.SLACK_HAND.getRecoveryMinSeconds();
    private float SlackHandRecoveryMaxSeconds = MeridianInjury.SLACK_HAND.getRecoveryMaxSeconds();

    private float ScarredSeaMagnitudeMinPercent = MeridianInjury.SCARRED_SEA.getMagnitudeMinPercent();
    private float ScarredSeaMagnitudeMaxPercent = MeridianInjury.SCARRED_SEA.getMagnitudeMaxPercent();
    private float ScarredSeaRecoveryMinSeconds = MeridianInjury.SCARRED_SEA.getRecoveryMinSeconds();
    private float ScarredSeaRecoveryMaxSeconds = MeridianInjury.SCARRED_SEA.getRecoveryMaxSeconds();

    private float SpiritFaultMagnitudeMinPercent = MeridianInjury.SPIRIT_FAULT.getMagnitudeMinPercent();
    private float SpiritFaultMagnitudeMaxPercent = MeridianInjury.SPIRIT_FAULT.getMagnitudeMaxPercent();
    private float SpiritFaultRecoveryMinSeconds = MeridianInjury.SPIRIT_FAULT.getRecoveryMinSeconds();
    private float SpiritFaultRecoveryMaxSeconds = MeridianInjury.SPIRIT_FAULT.getRecoveryMaxSeconds();

    private float UnsetRibsMagnitudeMinPercent = MeridianInjury.UNSET_RIBS.getMagnitudeMinPercent();
    private float UnsetRibsMagnitudeMaxPercent = MeridianInjury.UNSET_RIBS.getMagnitudeMaxPercent();
    private float UnsetRibsRecoveryMinSeconds = MeridianInjury.UNSET_RIBS.getRecoveryMinSeconds();
    private float UnsetRibsRecoveryMaxSeconds = MeridianInjury.UNSET_RIBS.getRecoveryMaxSeconds();

    /**
     * Both deepen settings are clamped to zero or more on decode; the defaults are a fraction of
     * 0.5 and a magnitude step of 0.15.
     */
    private float DeepenDurationFraction = 0.5f;
    private float DeepenMagnitudeStepPercent = 0.15f;

    /**
     * The tribulation settings are clamped only from below, at zero. A base chance decoded as 1.4
     * is therefore kept as 1.4.
     */
    private float TribulationInjuryHealthFraction = 0.5f;
    private float TribulationInjuryBaseChance = 0.25f;

    /**
     * The default first chance of 1.0 is the highest value a probability can take. The second
     * chance defaults to 0.2, and both are clamped only at zero.
     */
    private float HeartDevilInjuryChance = 1.0f;
    private float HeartDevilInjurySecondChance = 0.2f;

    /**
     * With the defaults, the exhausted chance of 0.08 is higher than the full chance of 0.03.
     * Decoding clamps each at zero without relating the two values.
     */
    private float BackfireChanceExhausted = 0.08f;
    private float BackfireChanceFull = 0.03f;

    /**
     * The boolean is stored as decoded. The two leak settings are clamped to zero or more, with
     * defaults of 0.002 per second and 180 seconds.
     */
    private boolean CrackedDantianBlocksBreakthrough = true;
    private float CrackedDantianLeakFractionPerSecond = 0.002f;
    private float CrackedDantianLeakMaxSeconds = 180.0f;

    /**
     * This floor is the only setting clamped from both sides. Its setter applies min before max,
     * so 1.7 becomes 1.0 and -0.2 becomes 0.0.
     */
    private float ScarredPillPotencyFloor = 0.4f;
    /**
     * This cap is clamped from below at 1.0 rather than 0, so a decoded 0.5 is stored as 1.0.
     */
    private float ComposureDrainMultiplierCap = 2.5f;

    /**
     * All three overcharge settings are clamped at zero from below only, with defaults of 0.45,
     * 0.75 and 1.0.
     */
    private float BackfireChanceOverchargedAtMax = 0.45f;
    private float BackfireOverchargeDoubleThreshold = 0.75f;
    private float BackfireOverchargeMagnitudeBias = 1.0f;

    /**
     * The default of 900 seconds is fifteen minutes. The injury count below is kept at one or more
     * through setMendingPillMaxInjuriesTouched, which the codec uses.
     */
    private float MendingPillSeconds = 900.0f;
    private int MendingPillMaxInjuriesTouched = 2;

    /**
     * ifConfigUpdate compares DescriptionMeridian against this text, so editing the text here
     * makes every stored description that differs from it be replaced on the next update check.
     */
    private String DescriptionMeridianDefault =
        "Meridian Injuries are six independently-inflictable named afflictions a cultivator can carry at once (Crippled Meridian, A Crack in the Dantian, A Hand That Will Not Close, Scarred Sea of Qi, A Fault in the Spirit, Ribs That Never Set) - see each injury's own tooltip for what it does while carried. They are rolled from a broken tribulation bolt, a failed Heart-Devil Trial, or a technique backfire, each drawing a magnitude and a recovery-seconds count from its own configured band. Recovery ticks down while online, faster while meditating, faster still with a bonded companion meditating alongside you (Recovery-Rate-*), and is capped at Max-Simultaneous-Injuries carried at once - past that cap, being injured again deepens your shallowest existing injury instead of adding a new one. A Crack in the Dantian additionally caps how much Qi you can bank while it is carried, and can spill the excess away gradually if you were already over that cap the moment it was inflicted.";
    private String DescriptionMeridian = DescriptionMeridianDefault;

    /**
     * Only the name, the version and the description are checked; none of the tunable settings is
     * touched. Returns true if at least one of the three was replaced, and false when the stored
     * values already match.
     */
    public boolean ifConfigUpdate() {
        boolean updated = false;
        // The comparison ignores case, so a stored name of "meridian injuries config" counts as a
        // match and is kept as written.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            updated = true;
            ConfigName = ConfigNameDefault;
        }
        // The version is only ever raised. A stored 0 becomes 1, but a stored 5 stays 5 because
        // the default of 1 is not greater.
        if (ConfigVersionDefault > ConfigVersion) {
            updated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        // As with the name, the comparison ignores case, so a stored description that differs from
        // the default only in letter case is left in place.
        if (!DescriptionMeridian.equalsIgnoreCase(DescriptionMeridianDefault)) {
            updated = true;
            DescriptionMeridian = DescriptionMeridianDefault;
        }
        return updated;
    }

    public boolean isEnabled() {
        return Enabled;
    }

    public void setEnabled(boolean enabled) {
        Enabled = enabled;
    }

    public int getMaxSimultaneousInjuries() {
        return MaxSimultaneousInjuries;
    }

    /**
     * Clamps to one or more, so 0 or -4 are stored as 1. The codec decodes through this setter as
     * well, so a decoded value gets the same clamp.
     */
    public void setMaxSimultaneousInjuries(int maxSimultaneousInjuries) {
        MaxSimultaneousInjuries = Math.max(1, maxSimultaneousInjuries);
    }

    public float getRecoveryRateIdle() {
        return RecoveryRateIdle;
    }

    public float getRecoveryRateMeditating() {
        return RecoveryRateMeditating;
    }

    public float getRecoveryRateMeditatingWithCompanion() {
        return RecoveryRateMeditatingWithCompanion;
    }

    public float getReminderIntervalSeconds() {
        return ReminderIntervalSeconds;
    }

    /**
     * Returns the configured lower magnitude bound for the given injury. The switch expression has
     * no default branch, so it must list every MeridianInjury constant, and adding a constant to
     * the enum stops this from compiling until a case is added. A null argument makes the switch
     * throw NullPointerException.
     */
    public float getMagnitudeMinPercent(@Nonnull MeridianInjury injury) {
        return switch (injury) {
            case CRIPPLED_MERIDIAN -> CrippledMeridianMagnitudeMinPercent;
            case CRACKED_DANTIAN -> CrackedDantianMagnitudeMinPercent;
            case SLACK_HAND -> SlackHandMagnitudeMinPercent;
            case SCARRED_SEA -> ScarredSeaMagnitudeMinPercent;
            case SPIRIT_FAULT -> SpiritFaultMagnitudeMinPercent;
            case UNSET_RIBS -> UnsetRibsMagnitudeMinPercent;
        };
    }

    /**
     * Works the same way as getMagnitudeMinPercent but returns the upper magnitude bound. The
     * minimum and maximum are separate fields, and neither lookup compares them with the other.
     */
    public float getMagnitudeMaxPercent(@Nonnull MeridianInjury injury) {
        return switch (injury) {
            case CRIPPLED_MERIDIAN -> CrippledMeridianMagnitudeMaxPercent;
            case CRACKED_DANTIAN -> CrackedDantianMagnitudeMaxPercent;
            case SLACK_HAND -> SlackHandMagnitudeMaxPercent;
            case SCARRED_SEA -> ScarredSeaMagnitudeMaxPercent;
            case SPIRIT_FAULT -> SpiritFaultMagnitudeMaxPercent;
            case UNSET_RIBS -> UnsetRibsMagnitudeMaxPercent;
        };
    }

    /**
     * Returns the lower recovery-seconds bound for the given injury, using the same exhaustive
     * switch, so a missing case fails to compile and a null argument throws.
     */
    public float getRecoveryMinSeconds(@Nonnull MeridianInjury injury) {
        return switch (injury) {
            case CRIPPLED_MERIDIAN -> CrippledMeridianRecoveryMinSeconds;
            case CRACKED_DANTIAN -> CrackedDantianRecoveryMinSeconds;
            case SLACK_HAND -> SlackHandRecoveryMinSeconds;
            case SCARRED_SEA -> ScarredSeaRecoveryMinSeconds;
            case SPIRIT_FAULT -> SpiritFaultRecoveryMinSeconds;
            case UNSET_RIBS -> UnsetRibsRecoveryMinSeconds;
        };
    }

    /**
     * Returns the upper recovery-seconds bound for the given injury; its decoded value is stored
     * without clamping, like the other band fields.
     */
    public float getRecoveryMaxSeconds(@Nonnull MeridianInjury injury) {
        return switch (injury) {
            case CRIPPLED_MERIDIAN -> CrippledMeridianRecoveryMaxSeconds;
            case CRACKED_DANTIAN -> CrackedDantianRecoveryMaxSeconds;
            case SLACK_HAND -> SlackHandRecoveryMaxSeconds;
            case SCARRED_SEA -> ScarredSeaRecoveryMaxSeconds;
            case SPIRIT_FAULT -> SpiritFaultRecoveryMaxSeconds;
            case UNSET_RIBS -> UnsetRibsRecoveryMaxSeconds;
        };
    }

    /**
     * The deepen value returned here was clamped to zero or more at decode, or is the default of
     * 0.5 if the key was never decoded.
     */
    public float getDeepenDurationFraction() {
        return DeepenDurationFraction;
    }

    public float getDeepenMagnitudeStepPercent() {
        return DeepenMagnitudeStepPercent;
    }

    /**
     * The health fraction is the decoded value clamped at zero, or the default of 0.5.
     */
    public float getTribulationInjuryHealthFraction() {
        return TribulationInjuryHealthFraction;
    }

    public float getTribulationInjuryBaseChance() {
        return TribulationInjuryBaseChance;
    }

    /**
     * The value can be above 1.0, because decoding clamps it only at zero.
     */
    public float getHeartDevilInjuryChance() {
        return HeartDevilInjuryChance;
    }

    public float getHeartDevilInjurySecondChance() {
        return HeartDevilInjurySecondChance;
    }

    /**
     * Returns the exhausted-case chance, which defaults to 0.08 and is clamped at zero on decode.
     */
    public float getBackfireChanceExhausted() {
        return BackfireChanceExhausted;
    }

    public float getBackfireChanceFull() {
        return BackfireChanceFull;
    }

    public boolean isCrackedDantianBlocksBreakthrough() {
        return CrackedDantianBlocksBreakthrough;
    }

    public float getCrackedDantianLeakFractionPerSecond() {
        return CrackedDantianLeakFractionPerSecond;
    }

    public float getCrackedDantianLeakMaxSeconds() {
        return CrackedDantianLeakMaxSeconds;
    }

    /**
     * The value is always within zero to one inclusive, whether it comes from the default of 0.4
     * or from the clamping codec setter.
     */
    public float getScarredPillPotencyFloor() {
        return ScarredPillPotencyFloor;
    }

    /**
     * The value is always at least 1.0, whether it is the default of 2.5 or a decoded value after
     * clamping.
     */
    public float getComposureDrainMultiplierCap() {
        return ComposureDrainMultiplierCap;
    }

    /**
     * Like the other chances, this value can be above 1.0, because decoding only raises negatives
     * to zero.
     */
    public float getBackfireChanceOverchargedAtMax() {
        return BackfireChanceOverchargedAtMax;
    }

    public float getBackfireOverchargeDoubleThreshold() {
        return BackfireOverchargeDoubleThreshold;
    }

    public float getBackfireOverchargeMagnitudeBias() {
        return BackfireOverchargeMagnitudeBias;
    }

    public float getMendingPillSeconds() {
        return MendingPillSeconds;
    }

    /**
     * The value is at least one whenever it was set through setMendingPillMaxInjuriesTouched or
     * decoded, since the codec uses that setter.
     */
    public int getMendingPillMaxInjuriesTouched() {
        return MendingPillMaxInjuriesTouched;
    }

    /**
     * Clamps to one or more, so 0 is stored as 1. The codec uses this setter too, so a decoded
     * value is clamped the same way.
     */
    public void setMendingPillMaxInjuriesTouched(int mendingPillMaxInjuriesTouched) {
        MendingPillMaxInjuriesTouched = Math.max(1, mendingPillMaxInjuriesTouched);
    }
}
