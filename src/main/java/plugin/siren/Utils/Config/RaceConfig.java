/*
 * Stores one race's unlock requirement, four percent bonuses and a Yin-Yang bias, with
 * descriptions for whoever edits the file, and reads and writes them through CODEC. ifConfigUpdate
 * resets the name and all three descriptions to their defaults, raises an older version number and
 * returns whether it changed anything. The getters pass every value through unchanged, so any
 * range checks fall to the code that uses them.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * One race's tuning; every race (see PlayerRace.all()) has its own file of this shape.
 * The code gives no per-race numbers, so every race starts neutral: no bonuses, no Yin/Yang bias,
 * selectable from any realm. Server owners tune each race file.
 */
public class RaceConfig {
    /**
     * The unlock realm has its own description, the four bonuses share one, and the Yin bias has
     * its own. The three spacer keys differ in length so each stays a separate key, and each is
     * always written as a single space.
     */
    public static final BuilderCodec<RaceConfig> CODEC = BuilderCodec.builder(RaceConfig.class, RaceConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

            .append(new KeyedCodec<>("Unlock-Realm", Codec.STRING), (config, value) -> config.UnlockRealm = value, config -> config.UnlockRealm).add()
            .append(new KeyedCodec<>("Description-Unlock-Realm", Codec.STRING), (config, value) -> config.UnlockRealmDesc = value, config -> config.UnlockRealmDesc).add()
            .append(new KeyedCodec<>("  ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

            .append(new KeyedCodec<>("Health-Bonus-Percent", Codec.FLOAT), (config, value) -> config.HealthBonusPercent = value, config -> config.HealthBonusPercent).add()
            .append(new KeyedCodec<>("Damage-Bonus-Percent", Codec.FLOAT), (config, value) -> config.DamageBonusPercent = value, config -> config.DamageBonusPercent).add()
            .append(new KeyedCodec<>("Qi-Gain-Rate-Percent-Bonus", Codec.FLOAT), (config, value) -> config.QiGainRatePercentBonus = value, config -> config.QiGainRatePercentBonus).add()
            .append(new KeyedCodec<>("Breakthrough-Duration-Percent-Reduction", Codec.FLOAT), (config, value) -> config.BreakthroughDurationPercentReduction = value, config -> config.BreakthroughDurationPercentReduction).add()
            .append(new KeyedCodec<>("Description-Bonuses", Codec.STRING), (config, value) -> config.BonusesDesc = value, config -> config.BonusesDesc).add()
            .append(new KeyedCodec<>("   ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

            .append(new KeyedCodec<>("Qi-Alignment-Yin-Bias-Percent", Codec.FLOAT), (config, value) -> config.QiAlignmentYinBiasPercent = value, config -> config.QiAlignmentYinBiasPercent).add()
            .append(new KeyedCodec<>("Description-Qi-Alignment-Yin-Bias-Percent", Codec.STRING), (config, value) -> config.YinBiasDesc = value, config -> config.YinBiasDesc).add()
            .build();

    /**
     * Every instance has the same default name, so after ifConfigUpdate every race's file carries
     * the same ConfigName.
     */
    private String ConfigNameDefault = "Race Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    // Realm name (e.g. "QI_CONDENSATION") a cultivator must reach to pick this race; blank = any realm.
    private String UnlockRealm = "";
    /**
     * ifConfigUpdate keeps each description in line with its default, so text edited in a race
     * file does not survive. Only a change of case does, because the comparison ignores case.
     */
    private String UnlockRealmDescDefault = "The realm a cultivator must have reached before they may choose this race (a realm name such as QI_CONDENSATION or \"Qi Condensation\"). Leave blank to let anyone choose it from the start.";
    private String UnlockRealmDesc = UnlockRealmDescDefault;

    // Percent bonuses; 0 = none (the plainest value: the code names no per-race numbers).
    private float HealthBonusPercent = 0f;
    private float DamageBonusPercent = 0f;
    private float QiGainRatePercentBonus = 0f;
    private float BreakthroughDurationPercentReduction = 0f;
    private String BonusesDescDefault = "Health-Bonus-Percent multiplies max health, Damage-Bonus-Percent multiplies outgoing damage, Qi-Gain-Rate-Percent-Bonus multiplies every Qi gain, and Breakthrough-Duration-Percent-Reduction shortens breakthrough and advancement rituals (never below a tenth of their length). All are percents; negative values are penalties.";
    private String BonusesDesc = BonusesDescDefault;

    // Signed percent: positive leans meditation alignment toward Yin, negative toward Yang, 0 neutral.
    private float QiAlignmentYinBiasPercent = 0f;
    private String YinBiasDescDefault = "How far this race's Qi leans toward Yin (positive) or Yang (negative), in percent, whenever meditation, kills or Ascension shift a cultivator's Yin-Yang alignment. 0 is neutral.";
    private String YinBiasDesc = YinBiasDescDefault;

    private String Space = " ";

    /**
     * Runs five independent checks, and any one that rewrites a field makes the result true.
     * Example: a file with the stock name and text but ConfigVersion 0 returns true and holds
     * version 1 afterward; the same file at version 1 returns false.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // A stored version above the default is left as it is.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        if (!UnlockRealmDesc.equalsIgnoreCase(UnlockRealmDescDefault)) {
            configUpdated = true;
            UnlockRealmDesc = UnlockRealmDescDefault;
        }
        if (!BonusesDesc.equalsIgnoreCase(BonusesDescDefault)) {
            configUpdated = true;
            BonusesDesc = BonusesDescDefault;
        }
        if (!YinBiasDesc.equalsIgnoreCase(YinBiasDescDefault)) {
            configUpdated = true;
            YinBiasDesc = YinBiasDescDefault;
        }
        return configUpdated;
    }

    public String getUnlockRealm() {
        // Returned as stored, neither trimmed nor resolved to a realm.
        return UnlockRealm;
    }

    public float getHealthBonusPercent() {
        // The bonus getters return the file's numbers unclamped, so -20 reaches callers as -20.
        return HealthBonusPercent;
    }

    public float getDamageBonusPercent() {
        return DamageBonusPercent;
    }

    public float getQiGainRatePercentBonus() {
        return QiGainRatePercentBonus;
    }

    public float getBreakthroughDurationPercentReduction() {
        // Also unclamped: this getter applies no lower limit on the resulting ritual length.
        return BreakthroughDurationPercentReduction;
    }

    public float getQiAlignmentYinBiasPercent() {
        // Returned signed and unclamped, so values above 100 or below -100 pass through.
        return QiAlignmentYinBiasPercent;
    }
}
