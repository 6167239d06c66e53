/*
 * Holds the race-wide settings that CODEC reads from and writes to the config file. Today that is
 * one switch, which lets the admin page give a race without its Unlock-Realm check. After a load,
 * ifConfigUpdate puts the name, version and description back to their defaults whenever any of
 * them differs, and its boolean result reports whether it changed anything.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/** Rules of the race system as a whole (each race's own tuning is its RaceConfig file). */
public class RaceSystemConfig {
    /**
     * Builder order is the key order in the file. The " " key is a spacer: it loads into Space but
     * its getter always writes a single space, whatever was read.
     */
    public static final BuilderCodec<RaceSystemConfig> CODEC = BuilderCodec.builder(RaceSystemConfig.class, RaceSystemConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>("Description", Codec.STRING), (config, value) -> config.Description = value, config -> config.Description).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()
            .append(new KeyedCodec<>("Race-Admin-Bypasses-Realm-Gate", Codec.BOOLEAN), (config, value) -> config.RaceAdminBypassesRealmGate = value, config -> config.RaceAdminBypassesRealmGate).add()
        .build();

    /**
     * Not written to the file; ifConfigUpdate compares ConfigName against it.
     */
    private final String ConfigNameDefault =                    "Race System Config";
    private String ConfigName =                                 ConfigNameDefault;

    private final int ConfigVersionDefault =                    1;
    private int ConfigVersion =                                 ConfigVersionDefault;

    private final String DescriptionDefault =                   "Rules for races as a whole; each race's bonuses and unlock realm are in its own race file. "
                                                              + "Race-Admin-Bypasses-Realm-Gate: when true, an admin setting a player's race from the admin page may give a race "
                                                              + "whose Unlock-Realm the player has not reached; when false the realm gate applies to admins too.";
    private String Description =                                DescriptionDefault;

    private String Space =                                      " ";

    /**
     * False unless the loaded file sets it; it is read only through isRaceAdminBypassesRealmGate.
     */
    private boolean RaceAdminBypassesRealmGate =                false;

    /**
     * Returns false only when the version is exactly 1 and the name and description equal their
     * defaults with letter case counted. Any other state resets all three and returns true, for
     * example version 2, or a description edited in the file.
     */
    public boolean ifConfigUpdate() {
        // check version, name and description; reset them if any differs
        if(ConfigVersion == 1 && ConfigName.equals(ConfigNameDefault) && Description.equals(DescriptionDefault))
            return false;
        ConfigName = ConfigNameDefault;
        ConfigVersion = ConfigVersionDefault;
        Description = DescriptionDefault;
        return true;
    }
    public boolean isRaceAdminBypassesRealmGate() {return RaceAdminBypassesRealmGate;}
}
