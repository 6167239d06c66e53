/*
 * Holds the Calamity Beast event settings and maps them to and from keyed config entries through
 * CODEC, starting from the field defaults that the no-arg constructor sets up. The tunable values
 * (switches, timing, spawn radius, relocation, boss entity and reward tiers) are exposed through
 * plain getters and setters that store whatever they are given. The config name, version and the
 * five description texts have no accessors. ifConfigUpdate forces the name and descriptions back
 * to their built-in text and raises an older version number, and reports whether it changed
 * anything.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Server config for the Calamity Beast ("World Boss") event.
 * <p>
 * The beast is spawned by its own scheduler, not by
 * {@code CelestialManager.pickWeighted}.
 */
public class WorldBossConfig {
    /**
     * Each append pairs a key with a setter used when decoding and a getter used when encoding,
     * and entries are written in this order. The description strings are encoded too, so their
     * text appears in the stored file beside the values it explains. The " " entry's getter
     * returns a literal space rather than the Space field, so encoding always writes a single
     * space whatever was decoded for that key.
     */
    public static final BuilderCodec<WorldBossConfig> CODEC = BuilderCodec.builder(WorldBossConfig.class, WorldBossConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

            .append(new KeyedCodec<>("Boss-Enabled", Codec.BOOLEAN), (config, value) -> config.BossEnabled = value, config -> config.BossEnabled).add()
            .append(new KeyedCodec<>("Boss-Lethal", Codec.BOOLEAN), (config, value) -> config.BossLethal = value, config -> config.BossLethal).add()
            .append(new KeyedCodec<>("Description-General", Codec.STRING), (config, value) -> config.GeneralDesc = value, config -> config.GeneralDesc).add()

            .append(new KeyedCodec<>("Boss-Interval-Min-Minutes", Codec.FLOAT), (config, value) -> config.IntervalMinMinutes = value, config -> config.IntervalMinMinutes).add()
            .append(new KeyedCodec<>("Boss-Interval-Max-Minutes", Codec.FLOAT), (config, value) -> config.IntervalMaxMinutes = value, config -> config.IntervalMaxMinutes).add()
            .append(new KeyedCodec<>("Boss-Omen-Duration-Minutes", Codec.FLOAT), (config, value) -> config.OmenDurationMinutes = value, config -> config.OmenDurationMinutes).add()
            .append(new KeyedCodec<>("Boss-Omen-Weather", Codec.STRING), (config, value) -> config.OmenWeather = value, config -> config.OmenWeather).add()
            .append(new KeyedCodec<>("Description-Scheduling", Codec.STRING), (config, value) -> config.SchedulingDesc = value, config -> config.SchedulingDesc).add()

            .append(new KeyedCodec<>("Boss-Spawn-Min-Radius-Blocks", Codec.INTEGER), (config, value) -> config.SpawnMinRadiusBlocks = value, config -> config.SpawnMinRadiusBlocks).add()
            .append(new KeyedCodec<>("Boss-Spawn-Max-Radius-Blocks", Codec.INTEGER), (config, value) -> config.SpawnMaxRadiusBlocks = value, config -> config.SpawnMaxRadiusBlocks).add()
            .append(new KeyedCodec<>("Boss-Max-Relocations", Codec.INTEGER), (config, value) -> config.MaxRelocations = value, config -> config.MaxRelocations).add()
            .append(new KeyedCodec<>("Boss-Relocation-Check-Seconds", Codec.FLOAT), (config, value) -> config.RelocationCheckSeconds = value, config -> config.RelocationCheckSeconds).add()
            .append(new KeyedCodec<>("Description-Spawn", Codec.STRING), (config, value) -> config.SpawnDesc = value, config -> config.SpawnDesc).add()

            .append(new KeyedCodec<>("Boss-Role-Ids", Codec.STRING), (config, value) -> config.RoleIds = value, config -> config.RoleIds).add()
            .append(new KeyedCodec<>("Boss-Max-Health", Codec.FLOAT), (config, value) -> config.MaxHealth = value, config -> config.MaxHealth).add()
            .append(new KeyedCodec<>("Boss-Timeout-Minutes", Codec.FLOAT), (config, value) -> config.TimeoutMinutes = value, config -> config.TimeoutMinutes).add()
            .append(new KeyedCodec<>("Description-Boss", Codec.STRING), (config, value) -> config.BossDesc = value, config -> config.BossDesc).add()

            .append(new KeyedCodec<>("Boss-Reward-Contribution-Tiers", Codec.STRING), (config, value) -> config.RewardContributionTiers = value, config -> config.RewardContributionTiers).add()
            .append(new KeyedCodec<>("Description-Rewards", Codec.STRING), (config, value) -> config.RewardsDesc = value, config -> config.RewardsDesc).add()
        .build();
    
    /**
     * Reference value for ifConfigUpdate. A stored ConfigName that differs from it is replaced.
     */
    private String ConfigNameDefault =                          "World Boss Config";
    private String ConfigName =                                 ConfigNameDefault;

    /**
     * ifConfigUpdate only ever raises ConfigVersion to this value. A stored 0 becomes 1, while a
     * stored 3 is left at 3.
     */
    private final int ConfigVersionDefault =                    1;
    private int ConfigVersion =                                 ConfigVersionDefault;

    /**
     * Filled from the " " key on decode. Nothing else in this class reads it.
     */
    private String Space =                                      " ";

    // --- Master switch ---------------------------------------------------
    private boolean BossEnabled =                               true;
    /**
     * Only stored and returned here. Nothing in this class acts on it.
     */
    private boolean BossLethal =                                true;
    /**
     * Each *DescDefault string is the canonical text that ifConfigUpdate restores into its
     * matching description field, so any edit made to a description in the file is overwritten on
     * the next check.
     */
    private String GeneralDescDefault =
            "Boss-Enabled is the master switch for the whole Calamity Beast event. Boss-Lethal, ON by default "
          + "(unlike Beast Tide's Tide-Lethal), must be consulted by whatever deals the beast's damage to a "
          + "player - a Calamity Beast is an opt-in wandering event, not a siege that can catch an unprepared "
          + "bystander.";
    private String GeneralDesc =                                GeneralDescDefault;

    // --- Spawn intervals ---------------------------------------------------
    // bounds in minutes for the jittered gap between spawns.
    // OmenDurationMinutes is the warning-phase length before the beast
    // actually appears.
    private float IntervalMinMinutes =                          240.0f;
    /**
     * Nothing in this class checks that the minimum is no greater than the maximum. The setters
     * and the codec accept any float, including a min above the max.
     */
    private float IntervalMaxMinutes =                          480.0f;
    /**
     * Also in minutes, so the 5.0 default is a five-minute warning phase.
     */
    private float OmenDurationMinutes =                         5.0f;
    // weather shown during the warning phase - blank leaves whatever sky is
    // already showing untouched
    private String OmenWeather =                                "";

    /**
     * Restored into SchedulingDesc by ifConfigUpdate whenever the stored text differs, ignoring
     * case.
     */
    private String SchedulingDescDefault =
            "Boss-Interval-Min/Max-Minutes jitters how often the Calamity Beast's OWN scheduler (not "
          + "CelestialManager.pickWeighted - see this file's class javadoc) may spawn a new one. "
          + "Boss-Omen-Duration-Minutes is the warning-phase length before the beast actually appears, and "
          + "Boss-Omen-Weather is the sky shown during it (blank falls back to whatever sky is already showing).";
    private String SchedulingDesc =                             SchedulingDescDefault;

    // --- Spawn radius + relocation -------------------------------------------
    // the beast spawns between SpawnMinRadiusBlocks and SpawnMaxRadiusBlocks
    // of a player. Every RelocationCheckSeconds it checks whether any player
    // has engaged it; if not, it relocates up to MaxRelocations times before
    // despawning instead.
    private int SpawnMinRadiusBlocks =                          110;//110 blocks
    /**
     * Stored as an int count of blocks. No check against SpawnMinRadiusBlocks is made here, so a
     * max below the min is accepted as given.
     */
    private int SpawnMaxRadiusBlocks =                          200;//200 blocks
    private int MaxRelocations =                                2;//total times the beast may relocate before despawning
    /**
     * A float, so fractional intervals such as 30.5 seconds can be set.
     */
    private float RelocationCheckSeconds =                      120.0f;//seconds between engagement checks
    private String SpawnDescDefault =
            "The Calamity Beast spawns between Boss-Spawn-Min-Radius-Blocks and Boss-Spawn-Max-Radius-Blocks "
          + "of a chosen player, with no fixed target location (unlike a Beast Tide's sect hall/Cave Abode "
          + "anchor). Every Boss-Relocation-Check-Seconds it checks for engagement; if still unengaged it "
          + "relocates, up to Boss-Max-Relocations times, then despawns instead.";
    private String SpawnDesc =                                  SpawnDescDefault;

    // --- Boss entity ---------------------------------------------------------
    // RoleIds is a comma-separated list of NPCRole ids, one of which is picked
    // at spawn
    private String RoleIds =                                    "Cultivation_WorldBoss_Serpent,Cultivation_WorldBoss_Tiger,Cultivation_WorldBoss_Phoenix";//placeholder role ids
    /**
     * Float health pool. A value of zero or below is not rejected here.
     */
    private float MaxHealth =                                   3000.0f;
    /**
     * Measured in minutes, unlike RelocationCheckSeconds. With the defaults, 30 minutes is 1800
     * seconds, or fifteen 120-second check intervals.
     */
    private float TimeoutMinutes =                              30.0f;//total time-to-live in minutes
    private String BossDescDefault =
            "Boss-Role-Ids (comma-separated) lists the NPCRole ids one of which is picked at spawn - these are "
          + "PLACEHOLDER names the asset slice must match exactly, or this default must be updated to match "
          + "whatever it ships. Boss-Max-Health is the beast's health pool. Boss-Timeout-Minutes is its total "
          + "time-to-live before a forced despawn, independent of Boss-Max-Relocations.";
    private String BossDesc =                                   BossDescDefault;

    // --- Rewards ---------------------------------------------------------------
    // comma-separated list of threshold:reward pairs, ascending by threshold
    private String RewardContributionTiers =                    "10:20,50:75,150:200";
    private String RewardsDescDefault =
            "Boss-Reward-Contribution-Tiers is a comma-separated list of threshold:reward pairs, ascending by "
          + "threshold, used to pay out damage-contribution-based rewards once the beast falls - see "
          + "WorldBossData for the persisted per-player pending-reward ledger a later slice pays out on next "
          + "login.";
    private String RewardsDesc =                                RewardsDescDefault;

    /**
     * Returns true if any of the seven checks below overwrote a field, so a caller can tell when
     * the in-memory copy no longer matches what was loaded. Tunable values such as intervals,
     * radii and rewards are never touched.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        
        // check config name
        if(!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        
        // check config version
        if(ConfigVersionDefault > ConfigVersion) { // config version is smaller
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        // check descriptions
        if(!GeneralDesc.equalsIgnoreCase(GeneralDescDefault)) {
            configUpdated = true;
            GeneralDesc = GeneralDescDefault;
        }

        if(!SchedulingDesc.equalsIgnoreCase(SchedulingDescDefault)) {
            configUpdated = true;
            SchedulingDesc = SchedulingDescDefault;
        }

        if(!SpawnDesc.equalsIgnoreCase(SpawnDescDefault)) {
            configUpdated = true;
            SpawnDesc = SpawnDescDefault;
        }

        if(!BossDesc.equalsIgnoreCase(BossDescDefault)) {
            configUpdated = true;
            BossDesc = BossDescDefault;
        }

        if(!RewardsDesc.equalsIgnoreCase(RewardsDescDefault)) {
            configUpdated = true;
            RewardsDesc = RewardsDescDefault;
        }
        
        // False only when the name, version and all five descriptions already matched their
        // defaults.
        return configUpdated;
    }
    
    // Getters/Setters
    public boolean isBossEnabled() {return BossEnabled;}
    public void setBossEnabled(boolean value) {BossEnabled = value;}

    public boolean isBossLethal() {return BossLethal;}
    public void setBossLethal(boolean value) {BossLethal = value;}

    public float getIntervalMinMinutes() {return IntervalMinMinutes;}
    public void setIntervalMinMinutes(float value) {IntervalMinMinutes = value;}
    public float getIntervalMaxMinutes() {return IntervalMaxMinutes;}
    public void setIntervalMaxMinutes(float value) {IntervalMaxMinutes = value;}
    public float getOmenDurationMinutes() {return OmenDurationMinutes;}
    public void setOmenDurationMinutes(float value) {OmenDurationMinutes = value;}
    public String getOmenWeather() {return OmenWeather;}
    public void setOmenWeather(String value) {OmenWeather = value;}

    public int getSpawnMinRadiusBlocks() {return SpawnMinRadiusBlocks;}
    public void setSpawnMinRadiusBlocks(int value) {SpawnMinRadiusBlocks = value;}
    public int getSpawnMaxRadiusBlocks() {return SpawnMaxRadiusBlocks;}
    public void setSpawnMaxRadiusBlocks(int value) {SpawnMaxRadiusBlocks = value;}
    /**
     * Count of relocations read as a plain int. Zero or a negative value is stored unchanged.
     */
    public int getMaxRelocations() {return MaxRelocations;}
    public void setMaxRelocations(int value) {MaxRelocations = value;}
    public float getRelocationCheckSeconds() {return RelocationCheckSeconds;}
    public void setRelocationCheckSeconds(float value) {RelocationCheckSeconds = value;}

    public String getRoleIds() {return RoleIds;}
    public void setRoleIds(String value) {RoleIds = value;}
    public float getMaxHealth() {return MaxHealth;}
    public void setMaxHealth(float value) {MaxHealth = value;}
    public float getTimeoutMinutes() {return TimeoutMinutes;}
    public void setTimeoutMinutes(float value) {TimeoutMinutes = value;}

    /**
     * Returns the raw tier string, not a parsed structure, so each reader parses the
     * threshold:reward pairs itself.
     */
    public String getRewardContributionTiers() {return RewardContributionTiers;}
    public void setRewardContributionTiers(String value) {RewardContributionTiers = value;}
}
