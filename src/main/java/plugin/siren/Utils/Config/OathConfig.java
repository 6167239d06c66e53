/*
 * Holds the server settings for the oath feature: the master and per-kind toggles, the offer
 * expiry and wager cap, breach penalties and Dao-Heart Flaw tuning. CODEC maps each config-file
 * key straight onto a private field, and defaults come from the field initializers, so a key
 * absent from the file keeps its default. The setters clamp their inputs into ranges, but decoding
 * goes through the codec lambdas and skips those clamps. After loading, ifConfigUpdate resets the
 * name, version and description text and reports whether any of them changed.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Server knobs for the Heavenly Oaths feature. The {@code Description-Oaths}
 * string is restored automatically if hand-edited (see {@link #ifConfigUpdate()}).
 *
 * All oath toggles are ON by default; a server disables the feature by turning
 * off {@code Oaths-Enabled} or the individual per-kind toggles.
 */
public class OathConfig {

    /**
     * Each append pairs a file key with a lambda that writes the field and one that reads it back
     * for encoding. The lambdas assign fields directly, so file values are not clamped: a
     * Breach-Qi-Loss-Percent of 150 in the file stays 150, while setBreachQiLossPercent(150) would
     * store 100. The " " entry's getter ignores the Space field and always writes a single space,
     * so that key shows up in the output as a blank spacer line between the header and the oath
     * settings.
     */
    public static final BuilderCodec<OathConfig> CODEC = BuilderCodec.builder(OathConfig.class, OathConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (oathConfig, string) -> oathConfig.ConfigName = string, oathConfig -> oathConfig.ConfigName)
            .add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (oathConfig, integer) -> oathConfig.ConfigVersion = integer, oathConfig -> oathConfig.ConfigVersion)
            .add()
            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (oathConfig, string) -> oathConfig.Space = string, oathConfig -> " ")
            .add()
            // --- Oaths -> Master toggle + per-kind toggles --- //
            .append(new KeyedCodec<>("Oaths-Enabled", Codec.BOOLEAN),
                    (oathConfig, value) -> oathConfig.OathsEnabled = value, oathConfig -> oathConfig.OathsEnabled)
            .add()
            .append(new KeyedCodec<>("Oath-NonAggression-Enabled", Codec.BOOLEAN),
                    (oathConfig, value) -> oathConfig.OathNonAggressionEnabled = value, oathConfig -> oathConfig.OathNonAggressionEnabled)
            .add()
            .append(new KeyedCodec<>("Oath-SectLoyalty-Enabled", Codec.BOOLEAN),
                    (oathConfig, value) -> oathConfig.OathSectLoyaltyEnabled = value, oathConfig -> oathConfig.OathSectLoyaltyEnabled)
            .add()
            .append(new KeyedCodec<>("Oath-WageredDuel-Enabled", Codec.BOOLEAN),
                    (oathConfig, value) -> oathConfig.OathWageredDuelEnabled = value, oathConfig -> oathConfig.OathWageredDuelEnabled)
            .add()
            .append(new KeyedCodec<>("Oath-MasterTeach-Enabled", Codec.BOOLEAN),
                    (oathConfig, value) -> oathConfig.OathMasterTeachEnabled = value, oathConfig -> oathConfig.OathMasterTeachEnabled)
            .add()
            // --- Sworn --- //
            .append(new KeyedCodec<>("Oath-Offer-Expiry-Seconds", Codec.FLOAT),
                    (oathConfig, value) -> oathConfig.OathOfferExpirySeconds = value, oathConfig -> oathConfig.OathOfferExpirySeconds)
            .add()
            .append(new KeyedCodec<>("Oath-Max-Wager", Codec.INTEGER),
                    (oathConfig, value) -> oathConfig.OathMaxWager = value, oathConfig -> oathConfig.OathMaxWager)
            .add()
            // --- Breach penalties --- //
            .append(new KeyedCodec<>("Breach-Qi-Loss-Percent", Codec.FLOAT),
                    (oathConfig, value) -> oathConfig.BreachQiLossPercent = value, oathConfig -> oathConfig.BreachQiLossPercent)
            .add()
            .append(new KeyedCodec<>("Breach-Karma-Swing", Codec.FLOAT),
                    (oathConfig, value) -> oathConfig.BreachKarmaSwing = value, oathConfig -> oathConfig.BreachKarmaSwing)
            .add()
            // --- Dao-Heart Flaw --- //
            .append(new KeyedCodec<>("Flaw-Base-Duration-Minutes", Codec.FLOAT),
                    (oathConfig, value) -> oathConfig.FlawBaseDurationMinutes = value, oathConfig -> oathConfig.FlawBaseDurationMinutes)
            .add()
            .append(new KeyedCodec<>("Flaw-Severity-Percent", Codec.FLOAT),
                    (oathConfig, value) -> oathConfig.FlawSeverityPercent = value, oathConfig -> oathConfig.FlawSeverityPercent)
            .add()
            .append(new KeyedCodec<>("Flaw-HeartDevil-Risk-Increase-Percent", Codec.FLOAT),
                    (oathConfig, value) -> oathConfig.FlawHeartDevilRiskIncreasePercent = value,
                    oathConfig -> oathConfig.FlawHeartDevilRiskIncreasePercent)
            .add()
            .append(new KeyedCodec<>("Flaw-Companion-Cure-Multiplier", Codec.FLOAT),
                    (oathConfig, value) -> oathConfig.FlawCompanionCureMultiplier = value, oathConfig -> oathConfig.FlawCompanionCureMultiplier)
            .add()
            .append(new KeyedCodec<>("Flaw-Companion-Radius-Blocks", Codec.FLOAT),
                    (oathConfig, value) -> oathConfig.FlawCompanionRadiusBlocks = value, oathConfig -> oathConfig.FlawCompanionRadiusBlocks)
            .add()
            .append(new KeyedCodec<>("Flaw-Reminder-Interval-Seconds", Codec.FLOAT),
                    (oathConfig, value) -> oathConfig.FlawReminderIntervalSeconds = value, oathConfig -> oathConfig.FlawReminderIntervalSeconds)
            .add()
            // --- Description (auto-healed) --- //
            .append(new KeyedCodec<>("Description-Oaths", Codec.STRING),
                    (oathConfig, string) -> oathConfig.OathsDesc = string, oathConfig -> oathConfig.OathsDesc)
            .add()
            .build();

    /**
     * Reference value for ifConfigUpdate, which compares it ignoring case; a file name differing
     * only in case is kept as written.
     */
    private String ConfigNameDefault = "Heavenly Oath Config";
    private String ConfigName = ConfigNameDefault;

    /**
     * ifConfigUpdate only raises a lower stored version to this value; a file with a higher
     * version such as 5 keeps 5.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    // --- Oaths -> Master toggle + per-kind toggles (all ON by default) --- //
    private boolean OathsEnabled = true;
    /**
     * Each per-kind toggle is its own key, stored apart from OathsEnabled; nothing in this class
     * ties them together.
     */
    private boolean OathNonAggressionEnabled = true;
    private boolean OathSectLoyaltyEnabled = true;
    private boolean OathWageredDuelEnabled = true;
    private boolean OathMasterTeachEnabled = true;

    // --- Sworn --- //
    private float OathOfferExpirySeconds = 120.0f; // unanswered offer lapses
    private int OathMaxWager = 0;                  // 0 == uncapped staked Qi

    // --- Breach: what Heaven takes when an oath is broken --- //
    private float BreachQiLossPercent = 15.0f; // % of banked Qi stripped
    private float BreachKarmaSwing = 25.0f;    // +N 业力 onto the breaker

    // --- Dao-Heart Flaw --- //
    private float FlawBaseDurationMinutes = 30.0f;             // realm breakthrough blocked this long
    private float FlawSeverityPercent = 50.0f;                 // scales the Heart-Devil risk increase
    private float FlawHeartDevilRiskIncreasePercent = 40.0f;   // max extra Heart-Devil Trial risk at full severity
    private float FlawCompanionCureMultiplier = 3.0f;          // xN clock drain near the wronged party (>=1)
    private float FlawCompanionRadiusBlocks = 8.0f;            // "near" for the companion cure
    private float FlawReminderIntervalSeconds = 60.0f;         // interval between flaw reminders

    /**
     * Serves both as the value written for a fresh config and as the text ifConfigUpdate restores,
     * so any wording change made here replaces the description in existing files on the next
     * update check.
     */
    private String OathsDescDefault = "Oaths-Enabled is the master toggle for /cultivation oath. Two cultivators swear one of four kinds (each with its own Oath-*-Enabled toggle): Non-Aggression (broken by attacking each other), Sect-Loyalty (broken by leaving the sect sworn to), Wagered-Duel (a Qi stake, up to Oath-Max-Wager - 0 means uncapped - enforced on the loser), and Master-Teach (a master's oath to teach a disciple). Swearing is always offer-and-accept, never one-sided; an unanswered offer expires after Oath-Offer-Expiry-Seconds. Breaking a sworn oath is punished by Heaven, not by the other party: the breaker instantly loses Breach-Qi-Loss-Percent of their banked Qi, gains Breach-Karma-Swing karma (业力, the same ledger tribulations read), and is afflicted with a Dao-Heart Flaw that BLOCKS any realm breakthrough for Flaw-Base-Duration-Minutes (the clock runs even offline) and, scaled by Flaw-Severity-Percent, raises Heart-Devil Trial risk by up to Flaw-HeartDevil-Risk-Increase-Percent. The flaw cures three ways: waiting it out, a future cleansing item, or meditating within Flaw-Companion-Radius-Blocks of the very party the oath was broken against, which burns it down Flaw-Companion-Cure-Multiplier times as fast.";
    private String OathsDesc = OathsDescDefault;

    /**
     * Receives whatever the " " key decodes to; encoding never reads it back.
     */
    private String Space = " ";

    /**
     * Returns true if at least one field was reset, false if the loaded values already matched.
     * All three checks run every time rather than stopping at the first hit, so one call fixes
     * every stale field together.
     */
    public boolean ifConfigUpdate() {
        boolean update = false;
        // A case-insensitive mismatch counts as an edit, so "heavenly oath config" passes
        // unchanged but "My Oaths" is reset.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            update = true;
            ConfigName = ConfigNameDefault;
        }
        // Example: a stored version of 0 is lower than the default of 1, so it becomes 1 and the
        // flag is set; a stored 1 or higher is left alone.
        if (ConfigVersionDefault > ConfigVersion) {
            update = true;
            ConfigVersion = ConfigVersionDefault;
        }
        // Case-insensitive like the name check, so a hand edit that only changes letter case
        // survives, while any other change to the wording is overwritten with the default.
        if (!OathsDesc.equalsIgnoreCase(OathsDescDefault)) {
            update = true;
            OathsDesc = OathsDescDefault;
        }
        return update;
    }

    /**
     * The getter and setter pairs for the toggles store the value as given, with no clamping.
     */
    public boolean isOathsEnabled() { return OathsEnabled; }
    public void setOathsEnabled(boolean v) { OathsEnabled = v; }

    public boolean isOathNonAggressionEnabled() { return OathNonAggressionEnabled; }
    public void setOathNonAggressionEnabled(boolean v) { OathNonAggressionEnabled = v; }

    public boolean isOathSectLoyaltyEnabled() { return OathSectLoyaltyEnabled; }
    public void setOathSectLoyaltyEnabled(boolean v) { OathSectLoyaltyEnabled = v; }

    public boolean isOathWageredDuelEnabled() { return OathWageredDuelEnabled; }
    public void setOathWageredDuelEnabled(boolean v) { OathWageredDuelEnabled = v; }

    public boolean isOathMasterTeachEnabled() { return OathMasterTeachEnabled; }
    public void setOathMasterTeachEnabled(boolean v) { OathMasterTeachEnabled = v; }

    public float getOathOfferExpirySeconds() { return OathOfferExpirySeconds; }
    /**
     * Negative inputs are floored to 0; no upper bound applies.
     */
    public void setOathOfferExpirySeconds(float v) { OathOfferExpirySeconds = Math.max(0.0f, v); }

    public int getOathMaxWager() { return OathMaxWager; }
    /**
     * Negative inputs are floored to 0, and 0 means an uncapped stake, so setOathMaxWager(-10)
     * removes the cap instead of blocking wagers.
     */
    public void setOathMaxWager(int v) { OathMaxWager = Math.max(0, v); }

    public float getBreachQiLossPercent() { return BreachQiLossPercent; }
    /**
     * Clamped into 0 to 100: 150 becomes 100 and -5 becomes 0, so the stored value stays a valid
     * percentage.
     */
    public void setBreachQiLossPercent(float v) { BreachQiLossPercent = Math.max(0.0f, Math.min(100.0f, v)); }

    public float getBreachKarmaSwing() { return BreachKarmaSwing; }
    /**
     * Only a lower bound of 0 applies, so any large positive swing is accepted as given.
     */
    public void setBreachKarmaSwing(float v) { BreachKarmaSwing = Math.max(0.0f, v); }

    public float getFlawBaseDurationMinutes() { return FlawBaseDurationMinutes; }
    /**
     * Floored at 0; a value of 0 is accepted.
     */
    public void setFlawBaseDurationMinutes(float v) { FlawBaseDurationMinutes = Math.max(0.0f, v); }

    public float getFlawSeverityPercent() { return FlawSeverityPercent; }
    /**
     * Same 0 to 100 clamp as the Qi loss percent, for example 120 becomes 100.
     */
    public void setFlawSeverityPercent(float v) { FlawSeverityPercent = Math.max(0.0f, Math.min(100.0f, v)); }

    public float getFlawHeartDevilRiskIncreasePercent() { return FlawHeartDevilRiskIncreasePercent; }
    /**
     * Only floored at 0, so values above 100 are accepted here, unlike the severity and Qi loss
     * percentages.
     */
    public void setFlawHeartDevilRiskIncreasePercent(float v) { FlawHeartDevilRiskIncreasePercent = Math.max(0.0f, v); }

    public float getFlawCompanionCureMultiplier() { return FlawCompanionCureMultiplier; }
    /**
     * Floored at 1 rather than 0, matching the >=1 note on the field: 0.5 becomes 1.0, so the
     * near-companion rate is never below the base rate.
     */
    public void setFlawCompanionCureMultiplier(float v) { FlawCompanionCureMultiplier = Math.max(1.0f, v); }

    public float getFlawCompanionRadiusBlocks() { return FlawCompanionRadiusBlocks; }
    /**
     * Floored at 0; a radius of 0 is accepted.
     */
    public void setFlawCompanionRadiusBlocks(float v) { FlawCompanionRadiusBlocks = Math.max(0.0f, v); }

    public float getFlawReminderIntervalSeconds() { return FlawReminderIntervalSeconds; }
    /**
     * Floored at 0 with no minimum gap enforced, so 0 is accepted as the reminder interval.
     */
    public void setFlawReminderIntervalSeconds(float v) { FlawReminderIntervalSeconds = Math.max(0.0f, v); }
}
