/*
 * Holds the land-protection settings that CODEC reads from and writes back to the file. These are
 * a master switch, separate toggles for sect halls, sect buildings, active and lapsed dwellings
 * and sieges, and a cooldown for refusal messages. After decoding, ifConfigUpdate puts the name
 * and description back to their defaults, raises an older version number and reports whether it
 * changed anything. The boolean getters return the stored values as they are; the cooldown getter
 * clamps them from below at zero.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class LandConfig {

    /**
     * Each append pairs a key with a setter used when decoding and a getter used when encoding.
     * The " " key is a spacer: decoding stores its value in Space, but encoding always writes a
     * single space, whatever Space holds.
     */
    public static final BuilderCodec<LandConfig> CODEC = BuilderCodec.builder(LandConfig.class, LandConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value,
                    config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value,
                    config -> config.ConfigVersion).add()

            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (config, s) -> config.Space = s,
                    config -> " ").add()

            .append(new KeyedCodec<>("Land-Protection-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.LandProtectionEnabled = value,
                    config -> config.LandProtectionEnabled).add()
            .append(new KeyedCodec<>("Protect-Sect-Halls", Codec.BOOLEAN),
                    (config, value) -> config.ProtectSectHalls = value,
                    config -> config.ProtectSectHalls).add()
            .append(new KeyedCodec<>("Protect-Sect-Buildings", Codec.BOOLEAN),
                    (config, value) -> config.ProtectSectBuildings = value,
                    config -> config.ProtectSectBuildings).add()
            .append(new KeyedCodec<>("Protect-Dwellings", Codec.BOOLEAN),
                    (config, value) -> config.ProtectDwellings = value,
                    config -> config.ProtectDwellings).add()
            .append(new KeyedCodec<>("Protect-Lapsed-Dwellings", Codec.BOOLEAN),
                    (config, value) -> config.ProtectLapsedDwellings = value,
                    config -> config.ProtectLapsedDwellings).add()
            .append(new KeyedCodec<>("Protect-During-Siege", Codec.BOOLEAN),
                    (config, value) -> config.ProtectDuringSiege = value,
                    config -> config.ProtectDuringSiege).add()
            .append(new KeyedCodec<>("Denied-Message-Cooldown-Seconds", Codec.FLOAT),
                    (config, value) -> config.DeniedMessageCooldownSeconds = value,
                    config -> config.DeniedMessageCooldownSeconds).add()
            .append(new KeyedCodec<>("Description-Land-Protection", Codec.STRING),
                    (config, value) -> config.LandDesc = value,
                    config -> config.LandDesc).add()
            .build();

    /**
     * ifConfigUpdate restores ConfigNameDefault and ConfigVersionDefault. The name check ignores
     * case, so a name that differs from the default only in case is kept as written, and any other
     * name is replaced.
     */
    private String ConfigNameDefault = "Land Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean LandProtectionEnabled = true;
    private boolean ProtectSectHalls = true;
    private boolean ProtectSectBuildings = true;
    private boolean ProtectDwellings = true;
    private boolean ProtectLapsedDwellings = false;
    private boolean ProtectDuringSiege = false;
    /**
     * A negative value read from the file reaches callers as 0 through
     * getDeniedMessageCooldownSeconds.
     */
    private float DeniedMessageCooldownSeconds = 2.0f;

    /**
     * ifConfigUpdate overwrites any edited copy of the description with this default, so changes
     * to the text belong in this string rather than in the file.
     */
    private String LandDescDefault = "Land-Protection-Enabled is the master toggle for claimed land: while on, only those a claim allows may break or place blocks, open containers, interact or touch entities there. Protect-Sect-Halls and Protect-Sect-Buildings guard a sect's hall chunk and its building plots (each chunk's rules are set on the sect page's land rules; managers and trusted guests always pass). Protect-Dwellings guards Cave Abodes and sect springs while their upkeep is sustained; Protect-Lapsed-Dwellings keeps guarding them after the upkeep lapses. During an open siege the defending sect's land is unlocked so attackers can break in, unless Protect-During-Siege is on. Secret realms follow their own visitor rules while open. A refused player is told at most once every Denied-Message-Cooldown-Seconds. Holders of cultivation.land.bypass, and admins in bypass mode, ignore every claim.";
    private String LandDesc = LandDescDefault;

    private String Space = " ";

    /**
     * Runs three independent checks and sets configUpdated whenever one of them rewrites a field.
     * Example: a file with ConfigVersion 0 and the stock name and text returns true, with the
     * version raised to 1. A file with ConfigVersion 2 keeps 2, because only a lower version is
     * raised.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) { configUpdated = true; this.ConfigName = this.ConfigNameDefault; }
        if (this.ConfigVersionDefault > this.ConfigVersion) { configUpdated = true; this.ConfigVersion = this.ConfigVersionDefault; }
        if (!this.LandDesc.equalsIgnoreCase(this.LandDescDefault)) { configUpdated = true; this.LandDesc = this.LandDescDefault; }
        return configUpdated;
    }

    public boolean isLandProtectionEnabled() { return LandProtectionEnabled; }
    public boolean isProtectSectHalls() { return ProtectSectHalls; }
    public boolean isProtectSectBuildings() { return ProtectSectBuildings; }
    public boolean isProtectDwellings() { return ProtectDwellings; }
    public boolean isProtectLapsedDwellings() { return ProtectLapsedDwellings; }
    public boolean isProtectDuringSiege() { return ProtectDuringSiege; }
    /**
     * Clamps from below at zero, so -3 becomes 0; no upper bound is applied.
     */
    public float getDeniedMessageCooldownSeconds() { return Math.max(0f, DeniedMessageCooldownSeconds); }
}
