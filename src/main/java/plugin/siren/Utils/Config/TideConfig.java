/*
 * Keeps the tunable settings for the tide siege feature, plus a config name, a version number and
 * several help-text strings, all in one mutable object. CODEC maps each setting to a string key,
 * with a typed codec, a setter used when decoding and a getter used when encoding. Decoding builds
 * a fresh instance through the no-argument constructor, so every field starts at the default
 * written beside it. After decoding, ifConfigUpdate puts the name and help texts back to their
 * defaults, raises an older version number, and reports whether anything changed. The remaining
 * values are read and written only through plain getters and setters.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * The object is a passive holder with no validation. Setters accept any value, including negative
 * counts or a minimum interval above the maximum, and store it unchanged.
 */
public class TideConfig {
    /**
     * Each append takes a KeyedCodec and two lambdas: the first runs on decode to store a value,
     * the second runs on encode to read one back. The " " entry is a spacer. Its decoder stores
     * whatever text it finds into Space, but its encoder ignores the field and always writes a
     * single space. The help-text keys are encoded from their fields, so whatever ifConfigUpdate
     * restored is what gets written out. build() freezes the list of entries into the static codec
     * that every instance shares.
     */
    public static final BuilderCodec<TideConfig> CODEC = BuilderCodec.builder(TideConfig.class, TideConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

            .append(new KeyedCodec<>("Tide-Enabled", Codec.BOOLEAN), (config, value) -> config.TideEnabled = value, config -> config.TideEnabled).add()
            .append(new KeyedCodec<>("Tide-Lethal", Codec.BOOLEAN), (config, value) -> config.TideLethal = value, config -> config.TideLethal).add()
            .append(new KeyedCodec<>("Tide-Interval-Min-Minutes", Codec.FLOAT), (config, value) -> config.IntervalMinMinutes = value, config -> config.IntervalMinMinutes).add()
            .append(new KeyedCodec<>("Tide-Interval-Max-Minutes", Codec.FLOAT), (config, value) -> config.IntervalMaxMinutes = value, config -> config.IntervalMaxMinutes).add()
            .append(new KeyedCodec<>("Tide-Max-Concurrent-Assaults", Codec.INTEGER), (config, value) -> config.MaxConcurrentAssaults = value, config -> config.MaxConcurrentAssaults).add()
            .append(new KeyedCodec<>("Tide-Tick-Interval-Seconds", Codec.FLOAT), (config, value) -> config.TickIntervalSeconds = value, config -> config.TickIntervalSeconds).add()
            .append(new KeyedCodec<>("Description-General", Codec.STRING), (config, value) -> config.GeneralDesc = value, config -> config.GeneralDesc).add()

            .append(new KeyedCodec<>("Tide-Warning-Duration-Minutes", Codec.FLOAT), (config, value) -> config.WarningDurationMinutes = value, config -> config.WarningDurationMinutes).add()
            .append(new KeyedCodec<>("Tide-Warning-Weather", Codec.STRING), (config, value) -> config.WarningWeather = value, config -> config.WarningWeather).add()
            .append(new KeyedCodec<>("Tide-Wave-Count", Codec.INTEGER), (config, value) -> config.WaveCount = value, config -> config.WaveCount).add()
            .append(new KeyedCodec<>("Tide-Wave-Spacing-Seconds", Codec.FLOAT), (config, value) -> config.WaveSpacingSeconds = value, config -> config.WaveSpacingSeconds).add()
            .append(new KeyedCodec<>("Tide-Resolution-Delay-Seconds", Codec.FLOAT), (config, value) -> config.ResolutionDelaySeconds = value, config -> config.ResolutionDelaySeconds).add()
            .append(new KeyedCodec<>("Tide-Wave-Spawn-Config-Ids", Codec.STRING), (config, value) -> config.WaveSpawnConfigIds = value, config -> config.WaveSpawnConfigIds).add()
            .append(new KeyedCodec<>("Tide-Beacon-Max-Health", Codec.FLOAT), (config, value) -> config.BeaconMaxHealth = value, config -> config.BeaconMaxHealth).add()
            .append(new KeyedCodec<>("Tide-Wave-Scale-Multipliers", Codec.STRING), (config, value) -> config.WaveScaleMultipliers = value, config -> config.WaveScaleMultipliers).add()
            .append(new KeyedCodec<>("Tide-Lord-Role-Id", Codec.STRING), (config, value) -> config.LordRoleId = value, config -> config.LordRoleId).add()
            .append(new KeyedCodec<>("Tide-Lord-Scale-Multiplier", Codec.FLOAT), (config, value) -> config.LordScaleMultiplier = value, config -> config.LordScaleMultiplier).add()

            .append(new KeyedCodec<>("Tide-Assault-Integrity-Max", Codec.FLOAT), (config, value) -> config.AssaultIntegrityMax = value, config -> config.AssaultIntegrityMax).add()
            .append(new KeyedCodec<>("Tide-Breach-Integrity-Cost-Base", Codec.FLOAT), (config, value) -> config.BreachIntegrityCostBase = value, config -> config.BreachIntegrityCostBase).add()
            .append(new KeyedCodec<>("Tide-Breach-Integrity-Cost-Scale-Exponent", Codec.FLOAT), (config, value) -> config.BreachIntegrityCostScaleExponent = value, config -> config.BreachIntegrityCostScaleExponent).add()
            .append(new KeyedCodec<>("Description-Integrity", Codec.STRING), (config, value) -> config.IntegrityDesc = value, config -> config.IntegrityDesc).add()
            .append(new KeyedCodec<>("Description-Waves", Codec.STRING), (config, value) -> config.WavesDesc = value, config -> config.WavesDesc).add()

            .append(new KeyedCodec<>("Tide-Abode-Wave-Count-Scale", Codec.FLOAT), (config, value) -> config.AbodeWaveCountScale = value, config -> config.AbodeWaveCountScale).add()
            .append(new KeyedCodec<>("Tide-Abode-Min-Realm-Ordinal", Codec.INTEGER), (config, value) -> config.AbodeMinRealmOrdinal = value, config -> config.AbodeMinRealmOrdinal).add()
            .append(new KeyedCodec<>("Description-Abode", Codec.STRING), (config, value) -> config.AbodeDesc = value, config -> config.AbodeDesc).add()

            .append(new KeyedCodec<>("Tide-Retarget-Cooldown-Minutes", Codec.FLOAT), (config, value) -> config.RetargetCooldownMinutes = value, config -> config.RetargetCooldownMinutes).add()
            .append(new KeyedCodec<>("Tide-Suppression-Tier-Steps", Codec.INTEGER), (config, value) -> config.SuppressionTierSteps = value, config -> config.SuppressionTierSteps).add()
            .append(new KeyedCodec<>("Tide-Suppression-Duration-Minutes", Codec.FLOAT), (config, value) -> config.SuppressionDurationMinutes = value, config -> config.SuppressionDurationMinutes).add()
            .append(new KeyedCodec<>("Tide-Win-Contribution-Reward", Codec.INTEGER), (config, value) -> config.WinContributionReward = value, config -> config.WinContributionReward).add()
            .append(new KeyedCodec<>("Tide-Loss-Contribution-Penalty", Codec.INTEGER), (config, value) -> config.LossContributionPenalty = value, config -> config.LossContributionPenalty).add()
            .append(new KeyedCodec<>("Description-Penalty", Codec.STRING), (config, value) -> config.PenaltyDesc = value, config -> config.PenaltyDesc).add()
            .build();

    /**
     * The default is kept in an instance field rather than a constant. ConfigName starts equal to
     * it, and ifConfigUpdate compares the two to catch an edited name.
     */
    private String ConfigNameDefault = "Tide Config";
    private String ConfigName = ConfigNameDefault;

    /**
     * ifConfigUpdate only raises the stored version, never lowers it. A decoded value of 0 becomes
     * 1 and is flagged as a change, while a decoded 3 stays 3 and is not flagged.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * Only the codec's decoder writes this field, and no getter or encoder reads it.
     */
    private String Space = " ";

    /**
     * The two switches default to enabled and non-lethal.
     */
    private boolean TideEnabled = true;
    private boolean TideLethal = false;
    /**
     * These defaults give a window of 180 to 360 minutes, which is 3 to 6 hours. The two bounds
     * are stored independently, and nothing here orders them.
     */
    private float IntervalMinMinutes = 180.0f;
    private float IntervalMaxMinutes = 360.0f;
    /**
     * At the default of 1, no more than a single assault is allowed at a time.
     */
    private int MaxConcurrentAssaults = 1;
    /**
     * The value is in seconds, unlike the interval window above, which is in minutes.
     */
    private float TickIntervalSeconds = 1.0f;

    /**
     * Like the other *DescDefault strings, this text is meant to be read in the saved file. An
     * edit that changes more than letter case is replaced with this default when ifConfigUpdate
     * runs.
     */
    private String GeneralDescDefault = "Tide-Enabled is the master switch for the whole Beast Tide event (scheduler, admin /tide trigger, and wave progression alike). Tide-Lethal, off by default, must be consulted by whatever deals a tide beast's damage to a player (the corrupted-beast NPC roles, or a future combat slice) - see BeastTideManager.capNonLethalDamage. Tide-Interval-Min/Max-Minutes jitters how often the automatic scheduler may pick a new target, the same way Celestial-Interval works. Tide-Max-Concurrent-Assaults caps how many sieges may run at once, server-wide.";
    private String GeneralDesc = GeneralDescDefault;

    /**
     * The warning duration is in minutes, while the wave spacing and resolution delay below are in
     * seconds.
     */
    private float WarningDurationMinutes = 5.0f;
    private String WarningWeather = "";
    /**
     * At the defaults, the five waves start 45 seconds apart. The last wave therefore begins 4 ×
     * 45 = 180 seconds after the first, and ResolutionDelaySeconds adds another 30 seconds after
     * it.
     */
    private int WaveCount = 5;
    private float WaveSpacingSeconds = 45.0f;
    private float ResolutionDelaySeconds = 30.0f;
    /**
     * This is one comma-separated string, not a list, so the codec reads and writes it as plain
     * text. It holds five entries by default, matching WaveCount and the five entries in
     * WaveScaleMultipliers. Each of the three has its own setter, so changing one does not change
     * the others.
     */
    private String WaveSpawnConfigIds = "Cultivation_BeastTide_Fodder,Cultivation_BeastTide_Fodder,Cultivation_BeastTide_Bruiser,Cultivation_BeastTide_Bruiser,Cultivation_BeastTide_Elite";
    private float BeaconMaxHealth = 500.0f;
    /**
     * The scale factors are numbers stored as comma-separated text. The codec treats them as a
     * string, so a malformed entry is only caught by whatever code parses it.
     */
    private String WaveScaleMultipliers = "1.0,1.0,1.15,1.15,1.3";
    private String LordRoleId = "Cultivation_Corrupted_Lord_RexCave";
    /**
     * The default factor of 1.8 is larger than any entry in the default WaveScaleMultipliers,
     * whose biggest is 1.3.
     */
    private float LordScaleMultiplier = 1.8f;

    /**
     * At the defaults, the pool of 100 equals five charges of the 20-point base cost. The exponent
     * below sets how that base cost grows for larger beasts.
     */
    private float AssaultIntegrityMax = 100.0f;
    private float BreachIntegrityCostBase = 20.0f;
    private float BreachIntegrityCostScaleExponent = 2.0f;
    /**
     * This help text is reset to its default by ifConfigUpdate, in the same way as GeneralDesc.
     */
    private String IntegrityDescDefault = "Tide-Assault-Integrity-Max is the pool a live siege must be fully drained of via breaches before it resolves LOST - a single beast slipping past the formation wall no longer ends the siege by itself. Tide-Breach-Integrity-Cost-Base is what one baseline (Fodder-tier) beast reaching the anchor costs; Tide-Breach-Integrity-Cost-Scale-Exponent scales that cost up for a heavier beast (Bruiser/Elite/the Lord) via its own EntityScaleComponent multiplier. Killing the beacon (Tide-Beacon-Max-Health) still wins immediately regardless of how much integrity has already been lost - a costly win is still a win.";
    private String IntegrityDesc = IntegrityDescDefault;
    /**
     * This help text is reset to its default by ifConfigUpdate, in the same way as the other
     * descriptions.
     */
    private String WavesDescDefault = "Tide-Wave-Count waves spawn Tide-Wave-Spacing-Seconds apart from the assault's beacon, escalating through Tide-Wave-Spawn-Config-Ids (a comma list of BeaconNPCSpawn asset ids - the asset slice's job, not an NPC Role id) and Tide-Wave-Scale-Multipliers (same indexing, applied via EntityScaleComponent). Tide-Lord-Role-Id spawns once, directly, alongside the final wave. Killing the beacon (Tide-Beacon-Max-Health, a Java-tracked pool - see TideBeacon) at any point wins immediately. If it still stands Tide-Resolution-Delay-Seconds after the last wave, the assault is lost.";
    private String WavesDesc = WavesDescDefault;

    /**
     * Multiplied by the default WaveCount of 5, this scale gives 2.5. AbodeDescDefault describes
     * how that product is rounded.
     */
    private float AbodeWaveCountScale = 0.5f;
    /**
     * This is an integer ordinal compared against a realm, not a name, so the default of 2 depends
     * on how realms are numbered.
     */
    private int AbodeMinRealmOrdinal = 2;
    private String AbodeDescDefault = "A Cave Abode may be targeted instead of a sect hall for a solo cultivator, at Tide-Abode-Wave-Count-Scale of the normal wave count (rounded down, floored at 1) so a lone defender isn't facing a sect-sized assault. Only an abode whose OWNER has reached Tide-Abode-Min-Realm-Ordinal is eligible.";
    private String AbodeDesc = AbodeDescDefault;

    /**
     * The retarget cooldown defaults to 180 minutes, the same as IntervalMinMinutes.
     */
    private float RetargetCooldownMinutes = 180.0f;
    /**
     * The suppression is given as a number of tier steps lasting a number of minutes, here 1 step
     * for 60 minutes.
     */
    private int SuppressionTierSteps = 1;
    private float SuppressionDurationMinutes = 60.0f;
    /**
     * The win reward of 50 and the loss penalty of 30 are both whole-number contribution amounts.
     * Each has its own setter, so either can be changed alone.
     */
    private int WinContributionReward = 50;
    private int LossContributionPenalty = 30;
    /**
     * This help text is reset to its default by ifConfigUpdate, in the same way as the other
     * descriptions.
     */
    private String PenaltyDescDefault = "Losing a tide never rewrites what a hall earned - Tide-Suppression-Tier-Steps/Duration-Minutes describe a TIMED, in-memory-plus-persisted suppression of the hall's EFFECTIVE vein tier (see TidesData and the handoff doc for exactly which readers must consult it) rather than a write to Sect.hallVeinTier. Tide-Loss-Contribution-Penalty is taken from every member's own contribution balance (floored at zero, never negative). Tide-Retarget-Cooldown-Minutes keeps the same hall or abode from being picked again (win or lose) until it elapses.";
    private String PenaltyDesc = PenaltyDescDefault;

    /**
     * Only the name, the version and the five description fields are checked. Gameplay values keep
     * whatever was decoded, even if they differ from their defaults. Every comparison ignores
     * letter case, so a text that differs from its default only in case is kept and not reported.
     * The result is true if at least one field was rewritten, meaning the object no longer matches
     * what was decoded.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;

        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }

        // This comparison is one-way. Decoding a version newer than the default leaves it alone,
        // and no change is reported for it.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        // Each line resets one help text independently. The checks do not stop at the first
        // difference, so all out-of-date texts are restored in a single call.
        if (!GeneralDesc.equalsIgnoreCase(GeneralDescDefault)) { configUpdated = true; GeneralDesc = GeneralDescDefault; }
        if (!WavesDesc.equalsIgnoreCase(WavesDescDefault)) { configUpdated = true; WavesDesc = WavesDescDefault; }
        if (!IntegrityDesc.equalsIgnoreCase(IntegrityDescDefault)) { configUpdated = true; IntegrityDesc = IntegrityDescDefault; }
        if (!AbodeDesc.equalsIgnoreCase(AbodeDescDefault)) { configUpdated = true; AbodeDesc = AbodeDescDefault; }
        if (!PenaltyDesc.equalsIgnoreCase(PenaltyDescDefault)) { configUpdated = true; PenaltyDesc = PenaltyDescDefault; }

        return configUpdated;
    }

    /**
     * These accessors read and write the raw fields with no clamping or parsing. The
     * comma-separated strings come back exactly as stored. Name, version, Space and the
     * description texts have no accessors, so only CODEC and ifConfigUpdate touch them.
     */
    public boolean isTideEnabled() { return TideEnabled; }
    public void setTideEnabled(boolean value) { this.TideEnabled = value; }
    public boolean isTideLethal() { return TideLethal; }
    public void setTideLethal(boolean value) { this.TideLethal = value; }
    public float getIntervalMinMinutes() { return IntervalMinMinutes; }
    public void setIntervalMinMinutes(float value) { this.IntervalMinMinutes = value; }
    public float getIntervalMaxMinutes() { return IntervalMaxMinutes; }
    public void setIntervalMaxMinutes(float value) { this.IntervalMaxMinutes = value; }
    public int getMaxConcurrentAssaults() { return MaxConcurrentAssaults; }
    public void setMaxConcurrentAssaults(int value) { this.MaxConcurrentAssaults = value; }
    public float getTickIntervalSeconds() { return TickIntervalSeconds; }
    public void setTickIntervalSeconds(float value) { this.TickIntervalSeconds = value; }
    public float getWarningDurationMinutes() { return WarningDurationMinutes; }
    public void setWarningDurationMinutes(float value) { this.WarningDurationMinutes = value; }
    public String getWarningWeather() { return WarningWeather; }
    public void setWarningWeather(String value) { this.WarningWeather = value; }
    public int getWaveCount() { return WaveCount; }
    public void setWaveCount(int value) { this.WaveCount = value; }
    public float getWaveSpacingSeconds() { return WaveSpacingSeconds; }
    public void setWaveSpacingSeconds(float value) { this.WaveSpacingSeconds = value; }
    public float getResolutionDelaySeconds() { return ResolutionDelaySeconds; }
    public void setResolutionDelaySeconds(float value) { this.ResolutionDelaySeconds = value; }
    public String getWaveSpawnConfigIds() { return WaveSpawnConfigIds; }
    public void setWaveSpawnConfigIds(String value) { this.WaveSpawnConfigIds = value; }
    public float getBeaconMaxHealth() { return BeaconMaxHealth; }
    public void setBeaconMaxHealth(float value) { this.BeaconMaxHealth = value; }
    public String getWaveScaleMultipliers() { return WaveScaleMultipliers; }
    public void setWaveScaleMultipliers(String value) { this.WaveScaleMultipliers = value; }
    public String getLordRoleId() { return LordRoleId; }
    public void setLordRoleId(String value) { this.LordRoleId = value; }
    /**
     * Like every setter here, this one accepts zero or negative values without checking.
     */
    public float getLordScaleMultiplier() { return LordScaleMultiplier; }
    public void setLordScaleMultiplier(float value) { this.LordScaleMultiplier = value; }
    public float getAssaultIntegrityMax() { return AssaultIntegrityMax; }
    public void setAssaultIntegrityMax(float value) { this.AssaultIntegrityMax = value; }
    public float getBreachIntegrityCostBase() { return BreachIntegrityCostBase; }
    public void setBreachIntegrityCostBase(float value) { this.BreachIntegrityCostBase = value; }
    public float getBreachIntegrityCostScaleExponent() { return BreachIntegrityCostScaleExponent; }
    public void setBreachIntegrityCostScaleExponent(float value) { this.BreachIntegrityCostScaleExponent = value; }
    public float getAbodeWaveCountScale() { return AbodeWaveCountScale; }
    public void setAbodeWaveCountScale(float value) { this.AbodeWaveCountScale = value; }
    public int getAbodeMinRealmOrdinal() { return AbodeMinRealmOrdinal; }
    public void setAbodeMinRealmOrdinal(int value) { this.AbodeMinRealmOrdinal = value; }
    public float getRetargetCooldownMinutes() { return RetargetCooldownMinutes; }
    public void setRetargetCooldownMinutes(float value) { this.RetargetCooldownMinutes = value; }
    public int getSuppressionTierSteps() { return SuppressionTierSteps; }
    public void setSuppressionTierSteps(int value) { this.SuppressionTierSteps = value; }
    public float getSuppressionDurationMinutes() { return SuppressionDurationMinutes; }
    public void setSuppressionDurationMinutes(float value) { this.SuppressionDurationMinutes = value; }
    public int getWinContributionReward() { return WinContributionReward; }
    public void setWinContributionReward(int value) { this.WinContributionReward = value; }
    /**
     * The penalty is stored as given, and any flooring at zero has to happen where the value is
     * applied.
     */
    public int getLossContributionPenalty() { return LossContributionPenalty; }
    public void setLossContributionPenalty(int value) { this.LossContributionPenalty = value; }
}
