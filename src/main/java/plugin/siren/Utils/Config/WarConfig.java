/*
 * Holds the settings for sect sieges and maps each one to a named key through CODEC, which builds
 * an instance with the no-argument constructor and then assigns each decoded value through its
 * setter lambda. The field initializers are therefore the values an instance carries before
 * decoding assigns anything. After loading, ifConfigUpdate pulls the name, version and description
 * back to their defaults and reports whether it changed any of them. The getters and setters
 * expose the tunable values, and only the contribution getter clamps what it returns.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class WarConfig {

    /**
     * Each append pairs a key with a setter lambda used when decoding and a getter lambda used
     * when encoding. The single-space key is always encoded as a literal space, whatever Space
     * holds; on decode its setter only records what was read.
     */
    public static final BuilderCodec<WarConfig> CODEC = BuilderCodec.builder(WarConfig.class, WarConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value,
                    config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value,
                    config -> config.ConfigVersion).add()

            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (config, s) -> config.Space = s,
                    config -> " ").add()

            .append(new KeyedCodec<>("Wars-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.WarsEnabled = value,
                    config -> config.WarsEnabled).add()
            .append(new KeyedCodec<>("War-Required-Hold-Seconds", Codec.FLOAT),
                    (config, value) -> config.WarRequiredHoldSeconds = value,
                    config -> config.WarRequiredHoldSeconds).add()
            .append(new KeyedCodec<>("War-Window-Seconds", Codec.FLOAT),
                    (config, value) -> config.WarWindowSeconds = value,
                    config -> config.WarWindowSeconds).add()
            .append(new KeyedCodec<>("War-Defender-Grace-Seconds", Codec.FLOAT),
                    (config, value) -> config.WarDefenderGraceSeconds = value,
                    config -> config.WarDefenderGraceSeconds).add()
            .append(new KeyedCodec<>("War-Cooldown-Hours", Codec.FLOAT),
                    (config, value) -> config.WarCooldownHours = value,
                    config -> config.WarCooldownHours).add()
            .append(new KeyedCodec<>("War-Requires-Defender-Online", Codec.BOOLEAN),
                    (config, value) -> config.WarRequiresDefenderOnline = value,
                    config -> config.WarRequiresDefenderOnline).add()
            .append(new KeyedCodec<>("Description-Wars", Codec.STRING),
                    (config, value) -> config.WarsDesc = value,
                    config -> config.WarsDesc).add()

            .append(new KeyedCodec<>("War-Capture-Contribution-Per-Member", Codec.INTEGER),
                    (config, value) -> config.WarCaptureContributionPerMember = value,
                    config -> config.WarCaptureContributionPerMember).add()
            .build();

    private String ConfigNameDefault = "War Config";
    /**
     * Starts equal to the default, and ifConfigUpdate restores it whenever loaded data gives a
     * name that differs by more than letter case.
     */
    private String ConfigName = ConfigNameDefault;
    /**
     * Raising this constant makes ifConfigUpdate lift any lower stored version up to it.
     */
    private final int ConfigVersionDefault = 2;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean WarsEnabled = true;
    /**
     * The hold, window and grace values are in seconds, while the cooldown below is in hours, so
     * the units differ when tuning these together.
     */
    private float WarRequiredHoldSeconds = 120.0f;
    private float WarWindowSeconds = 600.0f;
    private float WarDefenderGraceSeconds = 8.0f;
    private float WarCooldownHours = 24.0f;
    private boolean WarRequiresDefenderOnline = true;

    /**
     * ifConfigUpdate overwrites any loaded Description-Wars that differs from this text ignoring
     * case, so changes to the help text must be made here rather than in stored data.
     */
    private String WarsDescDefault = "Wars-Enabled is the master toggle. A sect leader declares a siege on a rival sect that holds a claimed hall. The siege stays open for War-Window-Seconds; while an attacking-sect member stands on the hall chunk and no defender has been there within War-Defender-Grace-Seconds, hold time accrues. Reaching War-Required-Hold-Seconds captures the hall (it transfers to the attacking sect); otherwise the siege fails at the window's end. Either way the defender sect is immune again for War-Cooldown-Hours. With War-Requires-Defender-Online, a sect with nobody online cannot be besieged. The defender's own Warding/Trapping formations naturally hinder attackers. War-Capture-Contribution-Per-Member is paid to EVERY current member of the attacking sect the moment a capture succeeds (see Sect-Contribution-Per-Spirit-Stone for the other side of that economy) - a won war is a roster-wide reward, the same reasoning shared sect XP already uses for one member's own advancement.";
    private String WarsDesc = WarsDescDefault;

    private int WarCaptureContributionPerMember = 15;

    private String Space = " ";

    /**
     * Returns true when at least one of the three checks below rewrote a field, and false when the
     * loaded data already matched. For example, a stored version of 1 against a default of 2
     * becomes 2 and returns true, while a stored 3 stays 3, because the check only ever raises.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) { configUpdated = true; this.ConfigName = this.ConfigNameDefault; }
        if (this.ConfigVersionDefault > this.ConfigVersion) { configUpdated = true; this.ConfigVersion = this.ConfigVersionDefault; }
        if (!this.WarsDesc.equalsIgnoreCase(this.WarsDescDefault)) { configUpdated = true; this.WarsDesc = this.WarsDescDefault; }
        return configUpdated;
    }

    public boolean isWarsEnabled() { return WarsEnabled; }
    public void setWarsEnabled(boolean value) { this.WarsEnabled = value; }
    public float getWarRequiredHoldSeconds() { return WarRequiredHoldSeconds; }
    public void setWarRequiredHoldSeconds(float value) { this.WarRequiredHoldSeconds = value; }
    public float getWarWindowSeconds() { return WarWindowSeconds; }
    public void setWarWindowSeconds(float value) { this.WarWindowSeconds = value; }
    public float getWarDefenderGraceSeconds() { return WarDefenderGraceSeconds; }
    public void setWarDefenderGraceSeconds(float value) { this.WarDefenderGraceSeconds = value; }
    public float getWarCooldownHours() { return WarCooldownHours; }
    public void setWarCooldownHours(float value) { this.WarCooldownHours = value; }
    public boolean isWarRequiresDefenderOnline() { return WarRequiresDefenderOnline; }
    public void setWarRequiresDefenderOnline(boolean value) { this.WarRequiresDefenderOnline = value; }
    /**
     * Clamps on read rather than on write, so the setter and codec keep a negative value as given
     * while callers see 0; for example -5 yields 0 and 15 yields 15.
     */
    public int getWarCaptureContributionPerMember() { return Math.max(0, WarCaptureContributionPerMember); }
    public void setWarCaptureContributionPerMember(int value) { this.WarCaptureContributionPerMember = value; }

}
