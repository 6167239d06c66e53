/*
 * Holds the update-check settings together with a header of name, version and description, all
 * read and written through CODEC. ifConfigUpdate restores the header to its defaults. The getters
 * do not hand out raw values: a null or blank manifest URL falls back to the built-in one, and the
 * check interval is clamped to 1 to 168 hours. The key made of a single space always encodes as a
 * single space, whatever was read for it, so it acts as a spacer entry between the header and the
 * settings.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class UpdateConfig {
    /**
     * Each entry pairs a key with a setter and a getter. The getter of the single-space entry
     * ignores the stored Space field and returns a literal space, so a value read under that key
     * is never written back.
     */
    public static final BuilderCodec<UpdateConfig> CODEC = BuilderCodec.builder(UpdateConfig.class, UpdateConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>("Description", Codec.STRING), (config, value) -> config.Description = value, config -> config.Description).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()
            .append(new KeyedCodec<>("Update-Check-Enabled", Codec.BOOLEAN), (config, value) -> config.UpdateCheckEnabled = value, config -> config.UpdateCheckEnabled).add()
            .append(new KeyedCodec<>("Update-Manifest-Url", Codec.STRING), (config, value) -> config.UpdateManifestUrl = value, config -> config.UpdateManifestUrl).add()
            .append(new KeyedCodec<>("Check-Interval-Hours", Codec.INTEGER), (config, value) -> config.CheckIntervalHours = value, config -> config.CheckIntervalHours).add()
            .append(new KeyedCodec<>("Notify-Admins-On-Join", Codec.BOOLEAN), (config, value) -> config.NotifyAdminsOnJoin = value, config -> config.NotifyAdminsOnJoin).add()
        .build();

    /**
     * This serves both as the initial setting and as the value getUpdateManifestUrl falls back to.
     */
    private static final String DEFAULT_MANIFEST_URL = "https://modsite.example/api/cultivation/latest.json";

    /**
     * The Default fields are instance finals that ifConfigUpdate compares against and copies back.
     */
    private final String ConfigNameDefault =                    "Update Config";
    private String ConfigName =                                 ConfigNameDefault;

    private final int ConfigVersionDefault =                    1;
    private int ConfigVersion =                                 ConfigVersionDefault;

    /**
     * ifConfigUpdate matches this text exactly, so any change to it makes every previously saved
     * description count as outdated and be replaced.
     */
    private final String DescriptionDefault =                   "Checks whether a newer Cultivation has been released, and whether installed addons declare that they work with this version. "
                                                              + "A plain GET of public JSON, nothing is sent. "
                                                              + "Update-Check-Enabled switches both checks (checked live, no restart); when off, nothing is fetched. "
                                                              + "Update-Manifest-Url is the JSON that names the latest release: {\"latest\": \"1.2.0\", \"download\": \"https://...\"}. "
                                                              + "Check-Interval-Hours is how often to ask again (1-168, restart to apply). "
                                                              + "Notify-Admins-On-Join tells players holding cultivation.admin about an available update when they join.";
    private String Description =                                DescriptionDefault;

    private String Space =                                      " ";

    /**
     * These are the settings values used when no saved value replaces them. The interval of 6 lies
     * inside the 1 to 168 clamp.
     */
    private boolean UpdateCheckEnabled =                        true;
    private String UpdateManifestUrl =                          DEFAULT_MANIFEST_URL;
    private int CheckIntervalHours =                            6;
    private boolean NotifyAdminsOnJoin =                        true;

    /**
     * Returns false when the version is 1 and both the name and the description equal their
     * defaults. Otherwise it resets all three header fields and returns true, leaving the settings
     * as read. For example, a saved ConfigVersion of 0 returns true and becomes 1.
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
    public boolean isUpdateCheckEnabled() {return UpdateCheckEnabled;}
    public String getUpdateManifestUrl() {
        // Trimming makes a URL of only spaces count as empty, just like null, so both fall back to
        // the default.
        String url = UpdateManifestUrl == null ? "" : UpdateManifestUrl.trim();
        return url.isEmpty() ? DEFAULT_MANIFEST_URL : url;
    }
    /**
     * Clamps the interval: 0 or a negative value gives 1, 500 gives 168, and 6 stays 6.
     */
    public int getCheckIntervalHours() {return Math.max(1, Math.min(168, CheckIntervalHours));}
    public boolean isNotifyAdminsOnJoin() {return NotifyAdminsOnJoin;}
}
