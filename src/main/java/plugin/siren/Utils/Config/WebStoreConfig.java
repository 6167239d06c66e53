/*
 * Holds the web store settings and maps them to and from a keyed config document through one
 * BuilderCodec, one key per field. Getters do not return raw fields: they clamp numbers into fixed
 * ranges, fill in a default URL and treat a null list as empty. ifConfigUpdate compares the name,
 * version and description against the built-in defaults and restores them if they differ. The
 * other settings are left as they were.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

public class WebStoreConfig {
    /**
     * Decoding starts from WebStoreConfig::new, so the field initialisers below give the starting
     * value of every field. Each append pairs a key with a setter lambda and a getter lambda.
     */
    public static final BuilderCodec<WebStoreConfig> CODEC = BuilderCodec.builder(WebStoreConfig.class, WebStoreConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>("Description", Codec.STRING), (config, value) -> config.Description = value, config -> config.Description).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()
            .append(new KeyedCodec<>("Web-Store-Enabled", Codec.BOOLEAN), (config, value) -> config.WebStoreEnabled = value, config -> config.WebStoreEnabled).add()
            .append(new KeyedCodec<>("Check-Interval-Hours", Codec.INTEGER), (config, value) -> config.CheckIntervalHours = value, config -> config.CheckIntervalHours).add()
            .append(new KeyedCodec<>("Allow-Recheck-Command", Codec.BOOLEAN), (config, value) -> config.AllowRecheckCommand = value, config -> config.AllowRecheckCommand).add()
            .append(new KeyedCodec<>("Recheck-Cooldown-Seconds", Codec.INTEGER), (config, value) -> config.RecheckCooldownSeconds = value, config -> config.RecheckCooldownSeconds).add()
            .append(new KeyedCodec<>("Base-Url", Codec.STRING), (config, value) -> config.BaseUrl = value, config -> config.BaseUrl).add()
            .append(new KeyedCodec<>("Disabled-Benefits", new ArrayCodec<>(Codec.STRING, String[]::new)), (config, value) -> config.DisabledBenefits = value, config -> config.DisabledBenefits).add()
        .build();
    
    /**
     * The default constants are instance fields, so ifConfigUpdate can compare the loaded values
     * against them.
     */
    private final String ConfigNameDefault =                    "Web Store Config";
    private String ConfigName =                                 ConfigNameDefault;
    
    private final int ConfigVersionDefault =                    1;
    private int ConfigVersion =                                 ConfigVersionDefault;
    
    private final String DescriptionDefault =                   "Applies purchases from the Treasure Pavilion (shop.example/store) to players on this server. "
                                                              + "The server periodically reads a public list of entitled player UUIDs per product - a plain GET, nothing is sent. "
                                                              + "Web-Store-Enabled switches the whole system (checked live, no restart). "
                                                              + "Check-Interval-Hours is how often to re-read the lists (1-168, restart to apply). "
                                                              + "Allow-Recheck-Command gates /cultivation store recheck; Recheck-Cooldown-Seconds rate-limits it. "
                                                              + "Disabled-Benefits lists product slugs this server refuses, e.g. [\"cultivation-test-benefits\"].";
    private String Description =                                DescriptionDefault;
    
    private String Space =                                      " ";
    
    private boolean WebStoreEnabled =                           true;
    private int CheckIntervalHours =                            6;
    private boolean AllowRecheckCommand =                       true;
    private int RecheckCooldownSeconds =                        60;
    private String BaseUrl =                                    "https://shop.example/api/get/entitlements/";
    private String[] DisabledBenefits =                         new String[0];
    
    /**
     * Returns false only when all three header fields match their defaults. Otherwise it
     * overwrites all three and returns true. For example, a stored version of 0 yields true and
     * sets the version to 1. The version is compared with the literal 1, which equals
     * ConfigVersionDefault.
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
    public boolean isWebStoreEnabled() {return WebStoreEnabled;}
    public void setWebStoreEnabled(boolean value) {WebStoreEnabled = value;}
    /**
     * Clamps to 1..168 without changing the stored field: 0 reads as 1, and 200 reads as 168.
     */
    public int getCheckIntervalHours() {return Math.max(1, Math.min(168, CheckIntervalHours));}
    public void setCheckIntervalHours(int value) {CheckIntervalHours = value;}
    public boolean isAllowRecheckCommand() {return AllowRecheckCommand;}
    public void setAllowRecheckCommand(boolean value) {AllowRecheckCommand = value;}
    /**
     * Clamps to 10..3600, so a stored 5 reads as 10 and a stored 5000 reads as 3600.
     */
    public int getRecheckCooldownSeconds() {return Math.max(10, Math.min(3600, RecheckCooldownSeconds));}
    public void setRecheckCooldownSeconds(int value) {RecheckCooldownSeconds = value;}
    /**
     * A null or blank value falls back to the built-in URL. Any other value is trimmed and given a
     * trailing slash, so " host/api " becomes "host/api/".
     */
    public String getBaseUrl() {
        String url = BaseUrl == null ? "" : BaseUrl.trim();
        if(url.isEmpty())
            return "https://shop.example/api/get/entitlements/";
        return url.endsWith("/") ? url : url + "/";
    }
    /**
     * A null list reads as a new empty array. Otherwise the stored array itself is returned, so
     * changes made by a caller alter this config.
     */
    public String[] getDisabledBenefits() {return DisabledBenefits == null ? new String[0] : DisabledBenefits;}
    /**
     * Each entry is trimmed and compared ignoring case, and null entries are skipped. The slug
     * itself is not trimmed, so " Test-Benefit " in the list matches "test-benefit". A null slug
     * never matches, and the method returns false.
     */
    public boolean isBenefitDisabled(String productSlug) {
        for(String disabled : getDisabledBenefits())
            if(disabled != null && disabled.trim().equalsIgnoreCase(productSlug))
                return true;
        return false;
    }
}
