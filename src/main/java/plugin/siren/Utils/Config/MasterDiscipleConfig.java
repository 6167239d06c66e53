/*
 * Holds the tunable values for master-disciple bonds, including realm gap, disciple cap,
 * shared-meditation radius and Qi multiplier, offer expiry, cooldowns and breakthrough rewards,
 * and maps them to and from a keyed data file through CODEC. Decoding starts from the no-argument
 * constructor's field initializers and overwrites fields directly, bypassing the setters' clamps.
 * ifConfigUpdate then restores the name, the version floor and the description text. The getters
 * and setters give typed access, and each numeric setter clamps to a minimum.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Tunables for the Master-Disciple (师徒) Teaching system, live once
 * {@link #MasterDiscipleEnabled} is turned on.
 */
public class MasterDiscipleConfig {
    /**
     * Same layout as MarketConfig: key, decode lambda and encode lambda, in write order. The
     * single-space key always encodes as a single space, and the description key is overwritten by
     * ifConfigUpdate.
     */
    public static final BuilderCodec<MasterDiscipleConfig> CODEC = BuilderCodec.builder(MasterDiscipleConfig.class, MasterDiscipleConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, s) -> config.ConfigName = s, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, s) -> config.ConfigVersion = s, config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (config, s) -> config.Space = s, config -> " ").add()
            .append(new KeyedCodec<>("Master-Disciple-Enabled", Codec.BOOLEAN), (config, s) -> config.MasterDiscipleEnabled = s, config -> config.MasterDiscipleEnabled).add()
            .append(new KeyedCodec<>("Bond-Min-Realm-Gap", Codec.INTEGER), (config, s) -> config.BondMinRealmGap = s, config -> config.BondMinRealmGap).add()
            .append(new KeyedCodec<>("Bond-Max-Disciples-Per-Master", Codec.INTEGER), (config, s) -> config.BondMaxDisciplesPerMaster = s, config -> config.BondMaxDisciplesPerMaster).add()
            .append(new KeyedCodec<>("Bond-Radius-Blocks", Codec.FLOAT), (config, s) -> config.BondRadiusBlocks = s, config -> config.BondRadiusBlocks).add()
            .append(new KeyedCodec<>("Bond-Qi-Multiplier", Codec.FLOAT), (config, s) -> config.BondQiMultiplier = s, config -> config.BondQiMultiplier).add()
            .append(new KeyedCodec<>("Bond-Offer-Expiry-Seconds", Codec.FLOAT), (config, s) -> config.BondOfferExpirySeconds = s, config -> config.BondOfferExpirySeconds).add()
            .append(new KeyedCodec<>("Bond-Teach-Cooldown-Hours", Codec.FLOAT), (config, s) -> config.BondTeachCooldownHours = s, config -> config.BondTeachCooldownHours).add()
            .append(new KeyedCodec<>("Bond-Dissolve-Cooldown-Hours", Codec.FLOAT), (config, s) -> config.BondDissolveCooldownHours = s, config -> config.BondDissolveCooldownHours).add()
            .append(new KeyedCodec<>("Bond-Breakthrough-Qi-Reward-Base", Codec.FLOAT), (config, s) -> config.BondBreakthroughQiRewardBase = s, config -> config.BondBreakthroughQiRewardBase).add()
            .append(new KeyedCodec<>("Bond-Breakthrough-Sect-Contribution-Enabled", Codec.BOOLEAN), (config, s) -> config.BondBreakthroughSectContributionEnabled = s, config -> config.BondBreakthroughSectContributionEnabled).add()
            .append(new KeyedCodec<>("Description-MasterDisciple", Codec.STRING), (config, s) -> config.MasterDiscipleDesc = s, config -> config.MasterDiscipleDesc).add()
            .build();

    /**
     * Reference name: ifConfigUpdate replaces any decoded ConfigName that differs from it,
     * ignoring case.
     */
    private String ConfigNameDefault = "Master-Disciple Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * Unlike both MarketConfig toggles, this system starts enabled.
     */
    private boolean MasterDiscipleEnabled = true;
    /**
     * Gap counted in whole realms. Per the description text the master must lead by at least this
     * many, so with 2 a realm-5 master can bond a realm-3 disciple but not a realm-4 one.
     */
    private int BondMinRealmGap = 2;
    private int BondMaxDisciplesPerMaster = 3;
    private float BondRadiusBlocks = 8.0f;
    /**
     * A factor, not a percentage: 1.15 means 15 percent more Qi, and per the description it
     * multiplies with other Qi sources.
     */
    private float BondQiMultiplier = 1.15f;
    /**
     * Offer lifetime is in seconds, while the two cooldowns below are in hours.
     */
    private float BondOfferExpirySeconds = 120.0f;
    private float BondTeachCooldownHours = 24.0f;
    private float BondDissolveCooldownHours = 1.0f;
    /**
     * Base amount that, per the description, is scaled by the disciple's new realm before the
     * master is credited.
     */
    private float BondBreakthroughQiRewardBase = 15.0f;
    private boolean BondBreakthroughSectContributionEnabled = true;
    /**
     * Help text that ifConfigUpdate restores whenever the loaded copy differs, so editing it in
     * the file has no lasting effect.
     */
    private String MasterDiscipleDescDefault = "Master-Disciple bonds (师徒) let a higher-realm cultivator formally take on a lower-realm one, consensually - the master sends an offer (/cultivation masterdisciple offer <player>), which the prospective disciple must accept (/cultivation masterdisciple accept <player>) before anything binds. The master's realm must lead the disciple's by at least Bond-Min-Realm-Gap realms, and a master may hold at most Bond-Max-Disciples-Per-Master at once - a disciple, by contrast, has exactly one master. While both are meditating together within Bond-Radius-Blocks in the same world, each draws Bond-Qi-Multiplier times as much Qi (multiplying with every other source, same as Partnered Cultivation). The master may teach one known technique to the disciple with /cultivation masterdisciple teach <disciple> <technique>, gated by Bond-Teach-Cooldown-Hours per bond - the same TechniqueUnlockManager.grant every other route to an art goes through. When the disciple breaks through to a new realm the master is credited Bond-Breakthrough-Qi-Reward-Base Qi (scaled by the new realm) and, if Bond-Breakthrough-Sect-Contribution-Enabled, shared progression toward their own sect. Either side may end the bond with /cultivation masterdisciple dissolve <player>; doing so bars either of them from forming a NEW bond for Bond-Dissolve-Cooldown-Hours.";
    private String MasterDiscipleDesc = MasterDiscipleDescDefault;

    /**
     * Holds whatever the single-space key decodes to; encoding always writes a single space
     * instead.
     */
    private String Space = " ";

    /**
     * Resets the name and description to their defaults and raises an older version, returning
     * true if any of the three changed. Tunable values are left alone.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;

        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }

        // Only a lower decoded version is raised: 0 becomes 1, while 2 stays 2.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        // Case-insensitive comparison, so a copy differing only in letter case is kept.
        if (!MasterDiscipleDesc.equalsIgnoreCase(MasterDiscipleDescDefault)) {
            configUpdated = true;
            MasterDiscipleDesc = MasterDiscipleDescDefault;
        }

        return configUpdated;
    }

    public boolean isMasterDiscipleEnabled() {
        return MasterDiscipleEnabled;
    }

    public void setMasterDiscipleEnabled(boolean v) {
        MasterDiscipleEnabled = v;
    }

    public int getBondMinRealmGap() {
        return BondMinRealmGap;
    }

    public void setBondMinRealmGap(int v) {
        // Floor of 0; under the description's at-least rule, 0 asks for no realm lead.
        BondMinRealmGap = Math.max(0, v);
    }

    public int getBondMaxDisciplesPerMaster() {
        return BondMaxDisciplesPerMaster;
    }

    public void setBondMaxDisciplesPerMaster(int v) {
        // Floor of 0 rather than 1, so this setter can set the cap to zero disciples.
        BondMaxDisciplesPerMaster = Math.max(0, v);
    }

    public float getBondRadiusBlocks() {
        return BondRadiusBlocks;
    }

    public void setBondRadiusBlocks(float v) {
        // Negative radii become 0.
        BondRadiusBlocks = Math.max(0.0f, v);
    }

    public float getBondQiMultiplier() {
        return BondQiMultiplier;
    }

    public void setBondQiMultiplier(float v) {
        // Floor of 0, so a value such as 0.5 would halve Qi while bonded; only values above 1 give
        // a boost.
        BondQiMultiplier = Math.max(0.0f, v);
    }

    public float getBondOfferExpirySeconds() {
        return BondOfferExpirySeconds;
    }

    public void setBondOfferExpirySeconds(float v) {
        // Negative expiry times become 0 seconds.
        BondOfferExpirySeconds = Math.max(0.0f, v);
    }

    public float getBondTeachCooldownHours() {
        return BondTeachCooldownHours;
    }

    public void setBondTeachCooldownHours(float v) {
        // Negative hours become 0.
        BondTeachCooldownHours = Math.max(0.0f, v);
    }

    public float getBondDissolveCooldownHours() {
        return BondDissolveCooldownHours;
    }

    public void setBondDissolveCooldownHours(float v) {
        // Negative hours become 0, clamped independently of the teach cooldown.
        BondDissolveCooldownHours = Math.max(0.0f, v);
    }

    public float getBondBreakthroughQiRewardBase() {
        return BondBreakthroughQiRewardBase;
    }

    public void setBondBreakthroughQiRewardBase(float v) {
        // Negative base rewards become 0.
        BondBreakthroughQiRewardBase = Math.max(0.0f, v);
    }

    public boolean isBondBreakthroughSectContributionEnabled() {
        return BondBreakthroughSectContributionEnabled;
    }

    public void setBondBreakthroughSectContributionEnabled(boolean v) {
        BondBreakthroughSectContributionEnabled = v;
    }
}
