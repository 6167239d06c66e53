/*
 * Holds the tunable settings for the timed retreat feature, along with the codec that moves them
 * between a keyed config document and this object. Each CODEC entry pairs a key with a setter
 * lambda that writes a field and a getter lambda that reads it back. The field initialisers below
 * therefore stand for any value the codec does not set. After decoding, ifConfigUpdate restores
 * the name, the version floor and the description text and reports whether it changed anything.
 * The typed accessors then expose the gameplay values.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/* ─── Retreat Config  （閉關苦修配置設置） ─── */
public class RetreatConfig {

    /**
     * Keys are matched exactly, hyphens included, so renaming one here stops an existing file's
     * value under the old key from reaching its field. The " " entry writes into Space when
     * decoding, but its getter always returns a literal space, so the stored Space value is never
     * what gets encoded.
     */
    public static final BuilderCodec<RetreatConfig> CODEC = BuilderCodec.builder(RetreatConfig.class, RetreatConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, s) -> config.ConfigName = s, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, s) -> config.ConfigVersion = s, config -> config.ConfigVersion).add()

            .append(new KeyedCodec<>(" ", Codec.STRING), (config, s) -> config.Space = s, config -> " ").add()

            .append(new KeyedCodec<>("Retreat-Enabled", Codec.BOOLEAN), (config, b) -> config.RetreatEnabled = b, config -> config.RetreatEnabled).add()

            .append(new KeyedCodec<>("Retreat-Duration-Minutes", Codec.FLOAT), (config, f) -> config.RetreatDurationMinutes = f, config -> config.RetreatDurationMinutes).add()
            .append(new KeyedCodec<>("Retreat-Qi-Payout-Base", Codec.FLOAT), (config, f) -> config.RetreatQiPayoutBase = f, config -> config.RetreatQiPayoutBase).add()
            .append(new KeyedCodec<>("Retreat-Qi-Payout-Realm-Multiplier", Codec.FLOAT), (config, f) -> config.RetreatQiPayoutRealmMultiplier = f, config -> config.RetreatQiPayoutRealmMultiplier).add()
            .append(new KeyedCodec<>("Retreat-Heavenly-Dao-Insight-Gain", Codec.FLOAT), (config, f) -> config.RetreatHeavenlyDaoInsightGain = f, config -> config.RetreatHeavenlyDaoInsightGain).add()
            .append(new KeyedCodec<>("Retreat-Guaranteed-Enlightenment-Chance", Codec.FLOAT), (config, f) -> config.RetreatGuaranteedEnlightenmentChance = f, config -> config.RetreatGuaranteedEnlightenmentChance).add()

            .append(new KeyedCodec<>("Retreat-Trial-Enabled", Codec.BOOLEAN), (config, b) -> config.RetreatTrialEnabled = b, config -> config.RetreatTrialEnabled).add()
            .append(new KeyedCodec<>("Retreat-Trial-Check-Fraction", Codec.FLOAT), (config, f) -> config.RetreatTrialCheckFraction = f, config -> config.RetreatTrialCheckFraction).add()
            .append(new KeyedCodec<>("Retreat-Trial-Chance", Codec.FLOAT), (config, f) -> config.RetreatTrialChance = f, config -> config.RetreatTrialChance).add()

            .append(new KeyedCodec<>("Retreat-Cooldown-Seconds-After-Success", Codec.FLOAT), (config, f) -> config.RetreatCooldownSecondsAfterSuccess = f, config -> config.RetreatCooldownSecondsAfterSuccess).add()

            .append(new KeyedCodec<>("Description-Retreat", Codec.STRING), (config, s) -> config.RetreatDesc = s, config -> config.RetreatDesc).add()
            .build();

    /**
     * ConfigNameDefault has no codec entry, so it always keeps this value and acts as the
     * reference that ifConfigUpdate restores ConfigName to.
     */
    private String ConfigNameDefault = "Retreat Config";
    private String ConfigName = ConfigNameDefault;

    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean RetreatEnabled = true;

    private float RetreatDurationMinutes = 30.0F;
    /**
     * Per the description, the payout is base times multiplier raised to the realm index. With the
     * defaults, index 0 pays a flat 400 Qi, and index 2 pays 400 * 1.30^2 = 400 * 1.69 = 676 Qi.
     */
    private float RetreatQiPayoutBase = 400.0F;
    private float RetreatQiPayoutRealmMultiplier = 1.30F;
    private float RetreatHeavenlyDaoInsightGain = 5.0F;
    /**
     * Chances in this class are written as fractions, so 0.15 stands for a 15% roll. Nothing here
     * clamps them to the 0..1 range.
     */
    private float RetreatGuaranteedEnlightenmentChance = 0.15F;

    private boolean RetreatTrialEnabled = true;
    /**
     * This is a fraction of RetreatDurationMinutes rather than a time. With the defaults, 0.50 of
     * 30 minutes places the trial check at the 15-minute mark.
     */
    private float RetreatTrialCheckFraction = 0.50F;
    /**
     * Per the description, this is rolled once per retreat after the check point is crossed, so
     * the default gives a 35% chance of a trial in any retreat that gets that far.
     */
    private float RetreatTrialChance = 0.35F;

    /** 閉關成功後的冷卻（秒）—— 防止剛結束就立刻再開下一段。 */
    private float RetreatCooldownSecondsAfterSuccess = 1800.0F;

    /**
     * This is the shipped wording that ifConfigUpdate writes back over any edited description.
     * Changes to this text therefore belong here, not in the config file.
     */
    private String RetreatDescDefault = "Closed-Door Retreat (\u95ed\u5173\u82e6\u4fee) is a player-started, timed lockdown - /cultivation retreat - distinct from the passive, log-out-triggered Seclusion this mod also has. Retreat-Enabled is the master switch. A retreat runs Retreat-Duration-Minutes and, unlike breakthrough/advancement/Ascension, has NO vein-quality gate - it can be started anywhere. On completion it pays Retreat-Qi-Payout-Base * Retreat-Qi-Payout-Realm-Multiplier ^ realmIndex Qi, Retreat-Heavenly-Dao-Insight-Gain Heavenly Dao comprehension, and rolls Retreat-Guaranteed-Enlightenment-Chance for one random comprehensible technique. If Retreat-Trial-Enabled, once ritual progress crosses Retreat-Trial-Check-Fraction of the total duration a one-shot risk roll (Retreat-Trial-Chance) may summon the same Heart-Devil torment a breakthrough tribulation would - failing it costs the retreat's composure the same way. Interruption BY ANY MEANS (damage, disconnect, standing up) forfeits the whole payout - there is no partial credit. Retreat-Cooldown-Seconds-After-Success throttles chaining a successful retreat into another one immediately.";
    private String RetreatDesc = RetreatDescDefault;

    /**
     * Receives the decoded value of the " " key; nothing else in this class reads it.
     */
    private String Space = " ";

    /**
     * Comparisons ignore case, so a stored name of "retreat config" counts as matching and is
     * neither rewritten nor flagged. The version only moves upward: a stored 0 becomes 1 and the
     * method returns true, while a stored 3 is left at 3. Gameplay values are never touched, so
     * user tuning survives. The result is true if any of the three checks reset a field.
     */
    public boolean ifConfigUpdate() {

        boolean configUpdated = false;

        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;

        }

        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        if (!RetreatDesc.equalsIgnoreCase(RetreatDescDefault)) {
            configUpdated = true;
            RetreatDesc = RetreatDescDefault;
        }

        return configUpdated;
    }

    /**
     * Setters store whatever they are given without checks, so a negative duration or a chance
     * above 1 is kept as passed.
     */
    public boolean isRetreatEnabled() { return RetreatEnabled; }
    public void setRetreatEnabled(boolean retreatEnabled) { RetreatEnabled = retreatEnabled; }

    public float getRetreatDurationMinutes() { return RetreatDurationMinutes; }
    public void setRetreatDurationMinutes(float m) { RetreatDurationMinutes = m; }

    public float getRetreatQiPayoutBase() { return RetreatQiPayoutBase; }
    public void setRetreatQiPayoutBase(float f) { RetreatQiPayoutBase = f; }

    public float getRetreatQiPayoutRealmMultiplier() { return RetreatQiPayoutRealmMultiplier; }
    public void setRetreatQiPayoutRealmMultiplier(float f) { RetreatQiPayoutRealmMultiplier = f; }

    public float getRetreatHeavenlyDaoInsightGain() { return RetreatHeavenlyDaoInsightGain; }
    public void setRetreatHeavenlyDaoInsightGain(float f) { RetreatHeavenlyDaoInsightGain = f; }

    public float getRetreatGuaranteedEnlightenmentChance() { return RetreatGuaranteedEnlightenmentChance; }
    public void setRetreatGuaranteedEnlightenmentChance(float f) { RetreatGuaranteedEnlightenmentChance = f; }

    public boolean isRetreatTrialEnabled() { return RetreatTrialEnabled; }
    public void setRetreatTrialEnabled(boolean b) { RetreatTrialEnabled = b; }

    public float getRetreatTrialCheckFraction() { return RetreatTrialCheckFraction; }
    public void setRetreatTrialCheckFraction(float f) { RetreatTrialCheckFraction = f; }

    public float getRetreatTrialChance() { return RetreatTrialChance; }
    public void setRetreatTrialChance(float f) { RetreatTrialChance = f; }

    /**
     * This value is in seconds, unlike the minute-based duration. The default of 1800 equals 30
     * minutes, matching the default retreat length.
     */
    public float getRetreatCooldownSecondsAfterSuccess() { return RetreatCooldownSecondsAfterSuccess; }
    public void setRetreatCooldownSecondsAfterSuccess(float f) { RetreatCooldownSecondsAfterSuccess = f; }
}
