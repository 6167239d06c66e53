/*
 * Holds the single on/off switch for the Heavenly Realm plus a fixed help text, built through the
 * static CODEC from this class's constructor. ifConfigUpdate resets the name and description to
 * their defaults, raises the version to at least 1, and reports whether it changed anything.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Master toggle for the Heavenly Realm dimension.
 */
public class HeavenlyRealmConfig {
    public static final BuilderCodec<HeavenlyRealmConfig> CODEC;
    /**
     * Reference name; ifConfigUpdate restores it when the loaded name differs beyond letter case.
     */
    private String ConfigNameDefault = "Heavenly Realm Config";
    private String ConfigName;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = 1;
    private String Space = " ";
    private boolean Enabled = true;
    /**
     * Copied into GeneralDesc by the constructor and restored by ifConfigUpdate, so edits to the
     * file's description do not persist.
     */
    private String GeneralDescDefault = "Heavenly-Realm-Enabled is the master switch for the whole Heavenly Realm"
            + " dimension - a permanent, persistent, Ascension-gated realm. Entry is granted through a"
            + " command (not a physical gate), so this switch alone controls whether that command"
            + " works.";
    private String GeneralDesc;

    /**
     * Presets both strings so keys the decoder leaves unset still hold their defaults instead of
     * null.
     */
    public HeavenlyRealmConfig() {
        this.ConfigName = this.ConfigNameDefault;
        this.GeneralDesc = this.GeneralDescDefault;
    }

    /**
     * A version below 1 is raised to 1; higher versions are kept and do not count as a change.
     */
    public boolean ifConfigUpdate() {
        boolean changed = false;
        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            changed = true;
            this.ConfigName = this.ConfigNameDefault;
        }
        if (1 > this.ConfigVersion) {
            changed = true;
            this.ConfigVersion = 1;
        }
        if (!this.GeneralDesc.equalsIgnoreCase(this.GeneralDescDefault)) {
            changed = true;
            this.GeneralDesc = this.GeneralDescDefault;
        }
        return changed;
    }

    public boolean isEnabled() { return this.Enabled; }
    public void setEnabled(boolean value) { this.Enabled = value; }

    static {
        // Maps five keys to fields; the one-space key always encodes a literal space, and
        // Heavenly-Realm-Enabled feeds isEnabled.
        CODEC = BuilderCodec.builder(HeavenlyRealmConfig.class, HeavenlyRealmConfig::new)
                        .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                                (config, value) -> config.ConfigName = value,
                                config -> config.ConfigName)
                        .add()
                .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                        (config, value) -> config.ConfigVersion = value,
                        config -> config.ConfigVersion)
                .add()
                .append(new KeyedCodec<>(" ", Codec.STRING),
                        (config, value) -> config.Space = value,
                        config -> " ")
                .add()
                .append(new KeyedCodec<>("Heavenly-Realm-Enabled", Codec.BOOLEAN),
                        (config, value) -> config.Enabled = value,
                        config -> config.Enabled)
                .add()
                .append(new KeyedCodec<>("Description-General", Codec.STRING),
                        (config, value) -> config.GeneralDesc = value,
                        config -> config.GeneralDesc)
                .add()
                .build();
    }
}
