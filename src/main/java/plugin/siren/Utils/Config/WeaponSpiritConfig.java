/*
 * Holds the tunable settings for weapon spirits and maps each one to a named key through CODEC,
 * which constructs an instance with its field defaults and then assigns each decoded value through
 * a setter lambda. After loading, ifConfigUpdate resets the name and description to their built-in
 * text and raises an outdated version, reporting whether anything changed. The getters apply the
 * value rules on read: several floor at zero, the Xp growth rate is held between 1 and 2, and the
 * bonded technique id is never returned as null. Setters store values as given, so the stored
 * fields can hold values that the getters clamp.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class WeaponSpiritConfig {

    /**
     * Each append pairs a key with a setter used on decode and a getter used on encode. The
     * single-space key always encodes a literal space regardless of Space, and decoding it only
     * stores what was read.
     */
    public static final BuilderCodec<WeaponSpiritConfig> CODEC = BuilderCodec.builder(WeaponSpiritConfig.class, WeaponSpiritConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value,
                    config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value,
                    config -> config.ConfigVersion).add()

            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (config, s) -> config.Space = s,
                    config -> " ").add()

            .append(new KeyedCodec<>("WeaponSpirit-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.WeaponSpiritEnabled = value,
                    config -> config.WeaponSpiritEnabled).add()
            .append(new KeyedCodec<>("WeaponSpirit-Voice-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.WeaponSpiritVoiceEnabled = value,
                    config -> config.WeaponSpiritVoiceEnabled).add()
            .append(new KeyedCodec<>("WeaponSpirit-Awaken-Required-Refinement-Tier", Codec.INTEGER),
                    (config, value) -> config.WeaponSpiritAwakenRequiredRefinementTier = value,
                    config -> config.WeaponSpiritAwakenRequiredRefinementTier).add()
            .append(new KeyedCodec<>("WeaponSpirit-Awaken-Required-Kills", Codec.INTEGER),
                    (config, value) -> config.WeaponSpiritAwakenRequiredKills = value,
                    config -> config.WeaponSpiritAwakenRequiredKills).add()
            .append(new KeyedCodec<>("WeaponSpirit-Max-Level", Codec.INTEGER),
                    (config, value) -> config.WeaponSpiritMaxLevel = value,
                    config -> config.WeaponSpiritMaxLevel).add()
            .append(new KeyedCodec<>("WeaponSpirit-Base-Xp-Requirement", Codec.FLOAT),
                    (config, value) -> config.WeaponSpiritBaseXpRequirement = value,
                    config -> config.WeaponSpiritBaseXpRequirement).add()
            .append(new KeyedCodec<>("WeaponSpirit-Xp-Growth-Rate", Codec.FLOAT),
                    (config, value) -> config.WeaponSpiritXpGrowthRate = value,
                    config -> config.WeaponSpiritXpGrowthRate).add()
            .append(new KeyedCodec<>("WeaponSpirit-Nurture-Qi-To-Xp-Rate", Codec.FLOAT),
                    (config, value) -> config.WeaponSpiritNurtureQiToXpRate = value,
                    config -> config.WeaponSpiritNurtureQiToXpRate).add()
            .append(new KeyedCodec<>("WeaponSpirit-Nurture-Max-Qi-Per-Use", Codec.FLOAT),
                    (config, value) -> config.WeaponSpiritNurtureMaxQiPerUse = value,
                    config -> config.WeaponSpiritNurtureMaxQiPerUse).add()
            .append(new KeyedCodec<>("WeaponSpirit-Nurture-Cooldown-Seconds", Codec.FLOAT),
                    (config, value) -> config.WeaponSpiritNurtureCooldownSeconds = value,
                    config -> config.WeaponSpiritNurtureCooldownSeconds).add()
            .append(new KeyedCodec<>("WeaponSpirit-Bonded-Technique-Id", Codec.STRING),
                    (config, value) -> config.WeaponSpiritBondedTechniqueId = value,
                    config -> config.WeaponSpiritBondedTechniqueId).add()
            .append(new KeyedCodec<>("WeaponSpirit-NearDeath-Health-Percent", Codec.FLOAT),
                    (config, value) -> config.WeaponSpiritNearDeathHealthPercent = value,
                    config -> config.WeaponSpiritNearDeathHealthPercent).add()
            .append(new KeyedCodec<>("WeaponSpirit-NearDeath-Announce-Cooldown-Seconds", Codec.FLOAT),
                    (config, value) -> config.WeaponSpiritNearDeathAnnounceCooldownSeconds = value,
                    config -> config.WeaponSpiritNearDeathAnnounceCooldownSeconds).add()

            .append(new KeyedCodec<>("Description-WeaponSpirit", Codec.STRING),
                    (config, value) -> config.WeaponSpiritDesc = value,
                    config -> config.WeaponSpiritDesc).add()
            .build();

    private String ConfigNameDefault = "Weapon Spirit Config";
    /**
     * Starts at the default, and ifConfigUpdate restores it whenever loaded data holds a name that
     * differs by more than letter case.
     */
    private String ConfigName = ConfigNameDefault;
    /**
     * Raising this constant makes ifConfigUpdate lift any lower stored version to it; a higher
     * stored version is left alone.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean WeaponSpiritEnabled = true;
    private boolean WeaponSpiritVoiceEnabled = true;
    /**
     * These two thresholds are plain ints with no clamping in their getters, so zero or negative
     * values from loaded data reach callers unchanged.
     */
    private int WeaponSpiritAwakenRequiredRefinementTier = 5;
    private int WeaponSpiritAwakenRequiredKills = 30;
    /**
     * Returned exactly as stored; unlike the Xp and nurture values below, its getter applies no
     * floor or ceiling.
     */
    private int WeaponSpiritMaxLevel = 5;
    private float WeaponSpiritBaseXpRequirement = 300.0f;
    private float WeaponSpiritXpGrowthRate = 1.6f;
    private float WeaponSpiritNurtureQiToXpRate = 0.5f;
    private float WeaponSpiritNurtureMaxQiPerUse = 400.0f;
    private float WeaponSpiritNurtureCooldownSeconds = 60.0f;
    /**
     * Null-safe on both sides: the getter and setter each map null to an empty string, so callers
     * always receive a non-null string.
     */
    private String WeaponSpiritBondedTechniqueId = "";
    /**
     * Returned as stored with no clamp, unlike the announce cooldown beside it, whose getter
     * floors at zero.
     */
    private float WeaponSpiritNearDeathHealthPercent = 20.0f;
    private float WeaponSpiritNearDeathAnnounceCooldownSeconds = 45.0f;

    /**
     * ifConfigUpdate overwrites any loaded Description-WeaponSpirit that differs from this text
     * ignoring case, so edits to the help text must be made here to survive loading.
     */
    private String WeaponSpiritDescDefault = "Weapon Spirits (\u5668\u7075): a Life-Bound Treasure wakes a spirit once it has both reached WeaponSpirit-Awaken-Required-Refinement-Tier in refinement (see RefinementConfig) and landed WeaponSpirit-Awaken-Required-Kills kills while held by its bound owner. Kill-counting toward the second bar only begins once the first is already met - a weapon below the required tier carries no Weapon Spirit data whatsoever, however many kills it lands. Once awake, /cultivation spirit nurture <qi> feeds banked Qi to the spirit, converting it to spirit Xp at WeaponSpirit-Nurture-Qi-To-Xp-Rate, up to WeaponSpirit-Nurture-Max-Qi-Per-Use per use and no more often than every WeaponSpirit-Nurture-Cooldown-Seconds. The ladder runs 1..WeaponSpirit-Max-Level (WeaponSpirit-Base-Xp-Requirement at level 1, x WeaponSpirit-Xp-Growth-Rate per level after) and is entirely separate from the cultivation realm ladder and the alchemy mastery ladder. Reaching WeaponSpirit-Max-Level resolves WeaponSpirit-Bonded-Technique-Id (if any) as the one art the spirit lends its owner from then on. WeaponSpirit-Voice-Enabled mutes the spirit's flavor lines without touching any of the above; WeaponSpirit-Enabled turns the whole feature off for any weapon that has not already awakened.";
    private String WeaponSpiritDesc = WeaponSpiritDescDefault;

    private String Space = " ";

    /**
     * Returns true when at least one of the three checks rewrote a field and false when the loaded
     * data already matched the defaults. For example, a stored version of 0 with a default of 1
     * becomes 1 and returns true, while a name differing only in case is kept and changes nothing.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) { configUpdated = true; this.ConfigName = this.ConfigNameDefault; }
        if (this.ConfigVersionDefault > this.ConfigVersion) { configUpdated = true; this.ConfigVersion = this.ConfigVersionDefault; }
        // Because the comparison ignores case, a stored description that differs only in letter
        // case is kept as it is and does not count as an update.
        if (!this.WeaponSpiritDesc.equalsIgnoreCase(this.WeaponSpiritDescDefault)) { configUpdated = true; this.WeaponSpiritDesc = this.WeaponSpiritDescDefault; }
        return configUpdated;
    }

    public boolean isWeaponSpiritEnabled() { return WeaponSpiritEnabled; }
    public void setWeaponSpiritEnabled(boolean value) { this.WeaponSpiritEnabled = value; }
    public boolean isWeaponSpiritVoiceEnabled() { return WeaponSpiritVoiceEnabled; }
    public void setWeaponSpiritVoiceEnabled(boolean value) { this.WeaponSpiritVoiceEnabled = value; }
    public int getWeaponSpiritAwakenRequiredRefinementTier() { return WeaponSpiritAwakenRequiredRefinementTier; }
    public void setWeaponSpiritAwakenRequiredRefinementTier(int value) { this.WeaponSpiritAwakenRequiredRefinementTier = value; }
    public int getWeaponSpiritAwakenRequiredKills() { return WeaponSpiritAwakenRequiredKills; }
    public void setWeaponSpiritAwakenRequiredKills(int value) { this.WeaponSpiritAwakenRequiredKills = value; }
    public int getWeaponSpiritMaxLevel() { return WeaponSpiritMaxLevel; }
    public void setWeaponSpiritMaxLevel(int value) { this.WeaponSpiritMaxLevel = value; }
    /**
     * Floors at zero on read only, so -50 yields 0 and the default 300 passes through, while the
     * field keeps whatever was set.
     */
    public float getWeaponSpiritBaseXpRequirement() { return Math.max(0.0f, WeaponSpiritBaseXpRequirement); }
    public void setWeaponSpiritBaseXpRequirement(float value) { this.WeaponSpiritBaseXpRequirement = value; }
    /**
     * Clamps into the range 1.0 to 2.0 on read: 2.5 yields 2.0, 0.8 yields 1.0 and the default 1.6
     * passes through unchanged. The stored field keeps the original value, so encoding writes back
     * what was set rather than the clamped one.
     */
    public float getWeaponSpiritXpGrowthRate() { return Math.max(1.0f, Math.min(2.0f, WeaponSpiritXpGrowthRate)); }
    public void setWeaponSpiritXpGrowthRate(float value) { this.WeaponSpiritXpGrowthRate = value; }
    /**
     * This getter and the two nurture getters below each floor at zero and leave the stored value
     * untouched, so a stored -1 reads as 0 while the default values pass through as they are.
     */
    public float getWeaponSpiritNurtureQiToXpRate() { return Math.max(0.0f, WeaponSpiritNurtureQiToXpRate); }
    public void setWeaponSpiritNurtureQiToXpRate(float value) { this.WeaponSpiritNurtureQiToXpRate = value; }
    public float getWeaponSpiritNurtureMaxQiPerUse() { return Math.max(0.0f, WeaponSpiritNurtureMaxQiPerUse); }
    public void setWeaponSpiritNurtureMaxQiPerUse(float value) { this.WeaponSpiritNurtureMaxQiPerUse = value; }
    public float getWeaponSpiritNurtureCooldownSeconds() { return Math.max(0.0f, WeaponSpiritNurtureCooldownSeconds); }
    public void setWeaponSpiritNurtureCooldownSeconds(float value) { this.WeaponSpiritNurtureCooldownSeconds = value; }
    /**
     * A null from decoded data or from the field is returned as an empty string.
     */
    public String getWeaponSpiritBondedTechniqueId() { return WeaponSpiritBondedTechniqueId == null ? "" : WeaponSpiritBondedTechniqueId; }
    public void setWeaponSpiritBondedTechniqueId(String value) { this.WeaponSpiritBondedTechniqueId = value == null ? "" : value; }
    public float getWeaponSpiritNearDeathHealthPercent() { return WeaponSpiritNearDeathHealthPercent; }
    public void setWeaponSpiritNearDeathHealthPercent(float value) { this.WeaponSpiritNearDeathHealthPercent = value; }
    /**
     * Floors at zero on read, so a negative cooldown from loaded data reads as 0 while the default
     * 45 passes through.
     */
    public float getWeaponSpiritNearDeathAnnounceCooldownSeconds() { return Math.max(0.0f, WeaponSpiritNearDeathAnnounceCooldownSeconds); }
    public void setWeaponSpiritNearDeathAnnounceCooldownSeconds(float value) { this.WeaponSpiritNearDeathAnnounceCooldownSeconds = value; }

}
