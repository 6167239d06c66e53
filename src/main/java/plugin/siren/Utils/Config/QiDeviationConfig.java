/*
 * Holds the tunable settings for the Qi Deviation affliction and converts them to and from named
 * keys through a static codec. Decoding starts from an instance made by the no-argument
 * constructor, so each field carries its declared default before keyed values are applied, and
 * encoding reads the same fields back. After loading, ifConfigUpdate pulls the name, version and
 * description back to their defaults and reports whether anything changed. The getters and setters
 * expose the numeric settings, and the setters keep them inside fixed ranges.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class QiDeviationConfig {
    /**
     * Each entry pairs a key with a setter lambda and a getter lambda. The setter lambdas assign
     * fields directly, so values read from a file bypass the range limits in the public setters
     * below. The entry keyed by a single space always encodes a single space, whatever was decoded
     * into Space.
     */
    public static final BuilderCodec<QiDeviationConfig> CODEC = BuilderCodec.builder(QiDeviationConfig.class, QiDeviationConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()
            .append(new KeyedCodec<>("Deviation-Enabled", Codec.BOOLEAN), (config, value) -> config.DeviationEnabled = value, config -> config.DeviationEnabled).add()
            .append(new KeyedCodec<>("Deviation-Base-Duration-Minutes", Codec.FLOAT), (config, value) -> config.DeviationBaseDurationMinutes = value, config -> config.DeviationBaseDurationMinutes).add()
            .append(new KeyedCodec<>("Deviation-Qi-Gain-Penalty-Percent", Codec.FLOAT), (config, value) -> config.DeviationQiGainPenaltyPercent = value, config -> config.DeviationQiGainPenaltyPercent).add()
            .append(new KeyedCodec<>("Deviation-HeartDevil-Risk-Increase-Percent", Codec.FLOAT), (config, value) -> config.DeviationHeartDevilRiskIncreasePercent = value, config -> config.DeviationHeartDevilRiskIncreasePercent).add()
            .append(new KeyedCodec<>("Deviation-Companion-Cure-Multiplier", Codec.FLOAT), (config, value) -> config.DeviationCompanionCureMultiplier = value, config -> config.DeviationCompanionCureMultiplier).add()
            .append(new KeyedCodec<>("Deviation-Reminder-Interval-Seconds", Codec.FLOAT), (config, value) -> config.DeviationReminderIntervalSeconds = value, config -> config.DeviationReminderIntervalSeconds).add()
            .append(new KeyedCodec<>("Description-Deviation", Codec.STRING), (config, value) -> config.DeviationDesc = value, config -> config.DeviationDesc).add()
            .build();

    /**
     * These are the reference values ifConfigUpdate restores. They are per-instance fields, and
     * only the version default is final.
     */
    private String ConfigNameDefault = "Qi Deviation Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * These are the declared defaults, kept until decoding or a setter replaces them.
     */
    private boolean DeviationEnabled = true;
    private float DeviationBaseDurationMinutes = 15.0F;
    private float DeviationQiGainPenaltyPercent = 35.0F;
    private float DeviationHeartDevilRiskIncreasePercent = 50.0F;
    private float DeviationCompanionCureMultiplier = 3.0F;
    private float DeviationReminderIntervalSeconds = 60.0F;

    /**
     * ifConfigUpdate restores this text whenever the stored description differs from it, ignoring
     * case, so an edited Description-Deviation value does not survive that call.
     */
    private String DeviationDescDefault = "Qi Deviation (走火入魔) is a lingering affliction that starts the moment a Heart-Devil Trial breaks a cultivator's composure (see BreakthroughConfig's HeartDevil-* fields for the trial itself). For Deviation-Base-Duration-Minutes afterward, meditation Qi gain is cut by Deviation-Qi-Gain-Penalty-Percent and another Heart-Devil pulse drains Deviation-HeartDevil-Risk-Increase-Percent more composure - an unstable cultivator inviting more instability. It is cured by waiting it out (the clock runs even offline), by drinking a Clear-Mind Pill (Cultivation_ClearMindPill - the same pill that shields against Heart-Devil pulses), or by meditating alongside a bonded companion (a spouse via Partnered Cultivation, or a master/disciple) within THEIR OWN proximity radius, which burns the remaining time down Deviation-Companion-Cure-Multiplier times as fast. Check your own standing with /cultivation deviation.";
    private String DeviationDesc = DeviationDescDefault;

    private String Space = " ";

    /**
     * Checks the name, version and description against their defaults, resets any that differ, and
     * returns true if at least one was reset. The numeric settings are never touched here. The
     * name and description comparisons ignore case, so "qi deviation config" counts as matching
     * and is left as stored.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // The version only moves upward: a stored 0 becomes 1 and reports a change, while a stored
        // 2 is kept as it is and reports nothing.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        if (!DeviationDesc.equalsIgnoreCase(DeviationDescDefault)) {
            configUpdated = true;
            DeviationDesc = DeviationDescDefault;
        }
        return configUpdated;
    }

    public boolean isDeviationEnabled() { return DeviationEnabled; }
    public void setDeviationEnabled(boolean value) { DeviationEnabled = value; }

    public float getDeviationBaseDurationMinutes() { return DeviationBaseDurationMinutes; }
    /**
     * Negative durations are clamped to 0, so -3 becomes 0.
     */
    public void setDeviationBaseDurationMinutes(float value) { DeviationBaseDurationMinutes = Math.max(0F, value); }

    public float getDeviationQiGainPenaltyPercent() { return DeviationQiGainPenaltyPercent; }
    /**
     * The value is clamped to the range 0 to 100, so 120 becomes 100 and -5 becomes 0.
     */
    public void setDeviationQiGainPenaltyPercent(float value) { DeviationQiGainPenaltyPercent = Math.max(0F, Math.min(100F, value)); }

    public float getDeviationHeartDevilRiskIncreasePercent() { return DeviationHeartDevilRiskIncreasePercent; }
    public void setDeviationHeartDevilRiskIncreasePercent(float value) { DeviationHeartDevilRiskIncreasePercent = Math.max(0F, value); }

    public float getDeviationCompanionCureMultiplier() { return DeviationCompanionCureMultiplier; }
    /**
     * The value has a floor of 1, so 0.5 becomes 1. This setter never stores a multiplier below 1.
     */
    public void setDeviationCompanionCureMultiplier(float value) { DeviationCompanionCureMultiplier = Math.max(1F, value); }

    public float getDeviationReminderIntervalSeconds() { return DeviationReminderIntervalSeconds; }
    /**
     * Negative intervals are clamped to 0, so -10 becomes 0.
     */
    public void setDeviationReminderIntervalSeconds(float value) { DeviationReminderIntervalSeconds = Math.max(0F, value); }
}
