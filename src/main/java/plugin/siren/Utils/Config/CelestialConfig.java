/*
 * Holds the celestial-event settings as plain fields with default values, and describes through
 * one BuilderCodec how each field maps to a named key so an instance can be decoded from and
 * encoded to a config document. The codec creates instances with the no-argument constructor, so
 * each field starts at its initializer and a decoded key then overwrites it through that entry's
 * setter lambda. After loading, ifConfigUpdate pulls the name, the version and the five
 * description texts back to their shipped values and reports whether it changed anything. The
 * other settings are reached only through the getter and setter pairs, and none of them checks its
 * input.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class CelestialConfig {

    /**
     * Each append pairs a KeyedCodec, which gives the key text and its value type, with a lambda
     * that stores a decoded value into a field and one that reads the field back for encoding;
     * add() closes that entry and build() finishes the codec. Key strings are hyphenated while
     * fields are not, so renaming a field is invisible to stored files, but renaming a key string
     * means a value saved under the old key is no longer matched to its field.
     */
    public static final BuilderCodec<CelestialConfig> CODEC = BuilderCodec.builder(CelestialConfig.class, CelestialConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value,
                    config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value,
                    config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ").add()

            // --- Scheduler ---
            .append(new KeyedCodec<>("Celestial-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.CelestialEnabled = value,
                    config -> config.CelestialEnabled).add()
            .append(new KeyedCodec<>("Celestial-Interval-Min-Minutes", Codec.FLOAT),
                    (config, value) -> config.CelestialIntervalMinMinutes = value,
                    config -> config.CelestialIntervalMinMinutes).add()
            .append(new KeyedCodec<>("Celestial-Interval-Max-Minutes", Codec.FLOAT),
                    (config, value) -> config.CelestialIntervalMaxMinutes = value,
                    config -> config.CelestialIntervalMaxMinutes).add()
            .append(new KeyedCodec<>("Celestial-Check-Interval-Seconds", Codec.FLOAT),
                    (config, value) -> config.CelestialCheckIntervalSeconds = value,
                    config -> config.CelestialCheckIntervalSeconds).add()
            .append(new KeyedCodec<>("Celestial-Sky-Transition-Seconds", Codec.FLOAT),
                    (config, value) -> config.CelestialSkyTransitionSeconds = value,
                    config -> config.CelestialSkyTransitionSeconds).add()
            .append(new KeyedCodec<>("Celestial-Announce-Titles-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.CelestialAnnounceTitlesEnabled = value,
                    config -> config.CelestialAnnounceTitlesEnabled).add()
            .append(new KeyedCodec<>("Description-Celestial-Schedule", Codec.STRING),
                    (config, value) -> config.CelestialScheduleDesc = value,
                    config -> config.CelestialScheduleDesc).add()
            .append(new KeyedCodec<>("  ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ").add()

            // --- Spirit Tide ---
            .append(new KeyedCodec<>("Spirit-Tide-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.SpiritTideEnabled = value,
                    config -> config.SpiritTideEnabled).add()
            .append(new KeyedCodec<>("Spirit-Tide-Weight", Codec.FLOAT),
                    (config, value) -> config.SpiritTideWeight = value,
                    config -> config.SpiritTideWeight).add()
            .append(new KeyedCodec<>("Spirit-Tide-Duration-Minutes", Codec.FLOAT),
                    (config, value) -> config.SpiritTideDurationMinutes = value,
                    config -> config.SpiritTideDurationMinutes).add()
            .append(new KeyedCodec<>("Spirit-Tide-Vein-Regen-Multiplier", Codec.FLOAT),
                    (config, value) -> config.SpiritTideVeinRegenMultiplier = value,
                    config -> config.SpiritTideVeinRegenMultiplier).add()
            .append(new KeyedCodec<>("Spirit-Tide-Weather", Codec.STRING),
                    (config, value) -> config.SpiritTideWeather = value,
                    config -> config.SpiritTideWeather).add()
            .append(new KeyedCodec<>("Description-Spirit-Tide", Codec.STRING),
                    (config, value) -> config.SpiritTideDesc = value,
                    config -> config.SpiritTideDesc).add()
            .append(new KeyedCodec<>("   ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ").add()

            // --- Meteor Shower ---
            .append(new KeyedCodec<>("Meteor-Shower-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.MeteorShowerEnabled = value,
                    config -> config.MeteorShowerEnabled).add()
            .append(new KeyedCodec<>("Meteor-Shower-Weight", Codec.FLOAT),
                    (config, value) -> config.MeteorShowerWeight = value,
                    config -> config.MeteorShowerWeight).add()
            .append(new KeyedCodec<>("Meteor-Shower-Duration-Minutes", Codec.FLOAT),
                    (config, value) -> config.MeteorShowerDurationMinutes = value,
                    config -> config.MeteorShowerDurationMinutes).add()
            .append(new KeyedCodec<>("Meteor-Shower-Site-Density-Percent", Codec.FLOAT),
                    (config, value) -> config.MeteorShowerSiteDensityPercent = value,
                    config -> config.MeteorShowerSiteDensityPercent).add()
            .append(new KeyedCodec<>("Meteor-Shower-Vein-Tier", Codec.INTEGER),
                    (config, value) -> config.MeteorShowerVeinTier = value,
                    config -> config.MeteorShowerVeinTier).add()
            .append(new KeyedCodec<>("Meteor-Shower-Vein-Qi", Codec.FLOAT),
                    (config, value) -> config.MeteorShowerVeinQi = value,
                    config -> config.MeteorShowerVeinQi).add()
            .append(new KeyedCodec<>("Meteor-Shower-Weather", Codec.STRING),
                    (config, value) -> config.MeteorShowerWeather = value,
                    config -> config.MeteorShowerWeather).add()
            .append(new KeyedCodec<>("Description-Meteor-Shower", Codec.STRING),
                    (config, value) -> config.MeteorShowerDesc = value,
                    config -> config.MeteorShowerDesc).add()
            .append(new KeyedCodec<>("    ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ").add()

            // --- Blood Moon ---
            .append(new KeyedCodec<>("Blood-Moon-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.BloodMoonEnabled = value,
                    config -> config.BloodMoonEnabled).add()
            .append(new KeyedCodec<>("Blood-Moon-Weight", Codec.FLOAT),
                    (config, value) -> config.BloodMoonWeight = value,
                    config -> config.BloodMoonWeight).add()
            .append(new KeyedCodec<>("Blood-Moon-Duration-Minutes", Codec.FLOAT),
                    (config, value) -> config.BloodMoonDurationMinutes = value,
                    config -> config.BloodMoonDurationMinutes).add()
            .append(new KeyedCodec<>("Blood-Moon-Devil-Damage-Bonus-Percent", Codec.FLOAT),
                    (config, value) -> config.BloodMoonDevilDamageBonusPercent = value,
                    config -> config.BloodMoonDevilDamageBonusPercent).add()
            .append(new KeyedCodec<>("Blood-Moon-Righteous-Damage-Penalty-Percent", Codec.FLOAT),
                    (config, value) -> config.BloodMoonRighteousDamagePenaltyPercent = value,
                    config -> config.BloodMoonRighteousDamagePenaltyPercent).add()
            .append(new KeyedCodec<>("Blood-Moon-Weather", Codec.STRING),
                    (config, value) -> config.BloodMoonWeather = value,
                    config -> config.BloodMoonWeather).add()
            .append(new KeyedCodec<>("Description-Blood-Moon", Codec.STRING),
                    (config, value) -> config.BloodMoonDesc = value,
                    config -> config.BloodMoonDesc).add()
            .append(new KeyedCodec<>("     ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ").add()

            // --- Starfall Convergence ---
            .append(new KeyedCodec<>("Starfall-Convergence-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.StarfallConvergenceEnabled = value,
                    config -> config.StarfallConvergenceEnabled).add()
            .append(new KeyedCodec<>("Starfall-Convergence-Weight", Codec.FLOAT),
                    (config, value) -> config.StarfallConvergenceWeight = value,
                    config -> config.StarfallConvergenceWeight).add()
            .append(new KeyedCodec<>("Starfall-Convergence-Duration-Minutes", Codec.FLOAT),
                    (config, value) -> config.StarfallConvergenceDurationMinutes = value,
                    config -> config.StarfallConvergenceDurationMinutes).add()
            .append(new KeyedCodec<>("Starfall-Convergence-Enlightenment-Chance-Multiplier", Codec.FLOAT),
                    (config, value) -> config.StarfallConvergenceEnlightenmentChanceMultiplier = value,
                    config -> config.StarfallConvergenceEnlightenmentChanceMultiplier).add()
            .append(new KeyedCodec<>("Starfall-Convergence-Weather", Codec.STRING),
                    (config, value) -> config.StarfallConvergenceWeather = value,
                    config -> config.StarfallConvergenceWeather).add()
            .append(new KeyedCodec<>("Description-Starfall-Convergence", Codec.STRING),
                    (config, value) -> config.StarfallConvergenceDesc = value,
                    config -> config.StarfallConvergenceDesc).add()
            .build();

    /**
     * The value ifConfigUpdate resets ConfigName to; it is not final, unlike the version default,
     * but nothing in this class assigns it after construction.
     */
    private String ConfigNameDefault = "Celestial Config";
    /**
     * Decoded from the "ConfigName" key; a loaded name differing from the default in more than
     * letter case is replaced the next time ifConfigUpdate runs.
     */
    private String ConfigName = ConfigNameDefault;
    /**
     * The shipped schema version; ifConfigUpdate raises any lower stored version to this value.
     */
    private final int ConfigVersionDefault = 2;
    /**
     * Example: a file holding 1 becomes 2 after ifConfigUpdate, while a file holding 3 keeps 3,
     * because the check only raises the version.
     */
    private int ConfigVersion = ConfigVersionDefault;

    // --- Scheduler ---
    private boolean CelestialEnabled = true;
    /**
     * Both interval bounds are plain floats in minutes; nothing in this class checks that the
     * minimum is at or below the maximum, or that either is positive.
     */
    private float CelestialIntervalMinMinutes = 60f;
    /**
     * With the defaults, the range between the two bounds runs from 60 to 120 minutes.
     */
    private float CelestialIntervalMaxMinutes = 120f;
    /**
     * Measured in seconds, unlike the minute-based interval fields above, so mixing the two units
     * when editing is easy to do.
     */
    private float CelestialCheckIntervalSeconds = 30f;
    /**
     * Also in seconds; the default of 4 is stored as given and never clamped here.
     */
    private float CelestialSkyTransitionSeconds = 4f;
    private boolean CelestialAnnounceTitlesEnabled = true;

    /**
     * The text ifConfigUpdate compares against and restores, so editing this string changes what
     * every loaded config is reset to; this class only stores the text and acts on none of what it
     * says.
     */
    private String CelestialScheduleDescDefault = "Celestial Events are server-wide timed phenomena (Spirit Tide, Meteor Shower, Blood Moon, plus anything an addon registers). While Celestial-Enabled, the scheduler waits a random interval between Celestial-Interval-Min-Minutes and Celestial-Interval-Max-Minutes after each event ends (or after boot, if none is running yet), then starts one, chosen at random weighted by each event's own Weight among those currently Enabled. Only one event runs at a time. A tribulation storm covering a player's own position always wins over the celestial sky for THAT player; the celestial sky covers everyone else, and resumes for that player the moment they step out of the storm. /celestial start/stop lets an admin skip the wait for testing.";
    /**
     * Starts equal to the default; a file value survives only until ifConfigUpdate runs, unless it
     * differs from the default in letter case alone.
     */
    private String CelestialScheduleDesc = CelestialScheduleDescDefault;

    // --- Spirit Tide ---
    private boolean SpiritTideEnabled = true;
    /**
     * The weight is stored exactly as decoded or set, with no check for zero or negative values in
     * this class.
     */
    private float SpiritTideWeight = 1.0f;
    /**
     * A float in minutes, so fractional values such as 7.5 are kept as they are.
     */
    private float SpiritTideDurationMinutes = 15f;
    /**
     * A plain multiplier with a default of 2.5; a value of 1 would make it neutral if it is
     * applied by multiplication, and nothing here limits the range.
     */
    private float SpiritTideVeinRegenMultiplier = 2.5f;
    private String SpiritTideWeather = ""; // "" = use the shipped weather; otherwise a Weather asset id.

    /**
     * Follows the same reset rule as the schedule description: a loaded text differing in more
     * than letter case is replaced by this default.
     */
    private String SpiritTideDescDefault = "Spirit Tide (\u7075\u6f6e): while it runs, every Spirit Vein on the server regenerates Spirit-Tide-Vein-Regen-Multiplier times faster - a tide of ambient Qi lifting every meditation spot at once, not just a favoured few. Spirit-Tide-Weather names the Weather asset for its sky; blank uses the shipped one.";
    private String SpiritTideDesc = SpiritTideDescDefault;

    // --- Meteor Shower ---
    private boolean MeteorShowerEnabled = true;
    private float MeteorShowerWeight = 1.0f;
    private float MeteorShowerDurationMinutes = 10f;
    /**
     * Stored as a percentage number, 3f by default, under a key whose name also says Percent; this
     * class neither converts it to a fraction nor limits it to 0 through 100.
     */
    private float MeteorShowerSiteDensityPercent = 3f;
    /**
     * The only integer among the event settings, so a fractional tier cannot be expressed; the
     * codec entry for it uses Codec.INTEGER to match.
     */
    private int MeteorShowerVeinTier = 1;
    /**
     * Qi amount kept as a float, default 2000, with no lower or upper bound enforced here.
     */
    private float MeteorShowerVeinQi = 2000f;
    /**
     * Empty by default, like SpiritTideWeather; this class never checks the string against any
     * asset.
     */
    private String MeteorShowerWeather = "";

    /**
     * Restored to this default by ifConfigUpdate whenever the loaded text differs in more than
     * letter case.
     */
    private String MeteorShowerDescDefault = "Meteor Shower (\u6d41\u661f): while it runs, roughly Meteor-Shower-Site-Density-Percent % of the chunks a cultivator meditates in turn out to hold a fallen meteor - their Spirit Vein is temporarily raised to Meteor-Shower-Vein-Tier at Meteor-Shower-Vein-Qi Qi for as long as the shower lasts, then settles back to whatever it truly was. Nothing is permanently rewritten: a site is only ever touched (boosted or reverted) at the moment a cultivator's meditation actually reaches that chunk, so an unvisited site simply never manifests. Meteor-Shower-Weather names the Weather asset for its sky; blank uses the shipped one.";
    private String MeteorShowerDesc = MeteorShowerDescDefault;

    // --- Blood Moon ---
    private boolean BloodMoonEnabled = true;
    private float BloodMoonWeight = 1.0f;
    private float BloodMoonDurationMinutes = 12f;
    /**
     * Both Blood Moon percentages default to 20 but live in separate fields and keys, so the bonus
     * and the penalty can be tuned independently.
     */
    private float BloodMoonDevilDamageBonusPercent = 20f;
    /**
     * Stored as a positive percentage number under a key named Penalty; this class does not turn
     * it into a negative value or a fraction.
     */
    private float BloodMoonRighteousDamagePenaltyPercent = 20f;
    /**
     * Empty by default, like the other event weather ids; it is stored and encoded as given.
     */
    private String BloodMoonWeather = "";

    /**
     * Kept in step with the shipped text by ifConfigUpdate in the same way as the other four
     * descriptions.
     */
    private String BloodMoonDescDefault = "Blood Moon (\u8840\u6708): while it runs, a cultivator walking the Devil path deals Blood-Moon-Devil-Damage-Bonus-Percent % more damage, and one walking the Righteous path deals Blood-Moon-Righteous-Damage-Penalty-Percent % less - in any fight, not only against each other. Requires Path-Enabled (DaoConfig) and applies to whichever path DaoManager.getPath currently reports for the attacker; an unaligned cultivator is unaffected. Blood-Moon-Weather names the Weather asset for its sky; blank uses the shipped one.";
    private String BloodMoonDesc = BloodMoonDescDefault;

    // --- Starfall Convergence ---
    private boolean StarfallConvergenceEnabled = true;
    private float StarfallConvergenceWeight = 1.0f;
    private float StarfallConvergenceDurationMinutes = 12f;
    /**
     * Multiplier with default 2.0, stored as given; values below 1 are not rejected here.
     */
    private float StarfallConvergenceEnlightenmentChanceMultiplier = 2.0f;
    /**
     * Empty by default; no code in this class reads or validates the id.
     */
    private String StarfallConvergenceWeather = "";

    /**
     * The fifth description that ifConfigUpdate compares and restores, using the same
     * case-insensitive test.
     */
    private String StarfallConvergenceDescDefault = "Starfall Convergence (\u661f\u9668\u6c47\u805a): while it runs, both the Dao Enlightenment roll (DaoEnlightenmentManager) and the Technique Enlightenment roll (TechniqueUnlockManager) are Starfall-Convergence-Enlightenment-Chance-Multiplier times as likely to land - a night sky thick with falling stars, read as an omen favoring sudden insight. Composes multiplicatively with the Reclusive Cultivator preset's own multiplier on those same two rolls, rather than replacing it. Starfall-Convergence-Weather names the Weather asset for its sky; blank uses the shipped one.";
    private String StarfallConvergenceDesc = StarfallConvergenceDescDefault;

    /**
     * The single sink for all five spacer keys, whose names are one to five spaces long so that
     * each is a distinct key sitting between two of the groups marked in the codec. Each spacer
     * decodes into this one field, so after loading it holds whichever spacer came last; no getter
     * exposes it, and on encoding every spacer writes a literal single space whatever this field
     * holds.
     */
    private String Space = " ";

    /**
     * Runs seven independent checks with no early return, so every stale value is corrected in one
     * call; the result is true when at least one field was reset. Example: a file with version 1
     * and all texts matching returns true with the version raised to 2; a file where only
     * MeteorShowerDesc was edited returns true with that text restored. The enabled flags,
     * weights, durations and other tuning values are never touched, so edits to them survive.
     */
    public boolean ifConfigUpdate() {
        // Starts false and is only ever set to true, so one reset anywhere is enough to make the
        // method report a change.
        boolean configUpdated = false;

        // Compared ignoring case, so a stored "CELESTIAL CONFIG" counts as a match and is left
        // exactly as loaded.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // The comparison is strict, so a stored version equal to or above the default is left
        // alone and the version is never lowered.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        // An edit that changes only letter case passes this test and is kept; any other difference
        // is overwritten with the default.
        if (!CelestialScheduleDesc.equalsIgnoreCase(CelestialScheduleDescDefault)) {
            configUpdated = true;
            CelestialScheduleDesc = CelestialScheduleDescDefault;
        }

        // Same pattern as above, applied to the Spirit Tide description.
        if (!SpiritTideDesc.equalsIgnoreCase(SpiritTideDescDefault)) {
            configUpdated = true;
            SpiritTideDesc = SpiritTideDescDefault;
        }

        if (!MeteorShowerDesc.equalsIgnoreCase(MeteorShowerDescDefault)) {
            configUpdated = true;
            MeteorShowerDesc = MeteorShowerDescDefault;
        }

        if (!BloodMoonDesc.equalsIgnoreCase(BloodMoonDescDefault)) {
            configUpdated = true;
            BloodMoonDesc = BloodMoonDescDefault;
        }

        if (!StarfallConvergenceDesc.equalsIgnoreCase(StarfallConvergenceDescDefault)) {
            configUpdated = true;
            StarfallConvergenceDesc = StarfallConvergenceDescDefault;
        }

        // True means the in-memory object now differs from what was decoded; false means none of
        // the seven checked values changed.
        return configUpdated;
    }

    /**
     * Returns the field as decoded or as last set; this class has no accessor for the name or
     * version.
     */
    public boolean isCelestialEnabled() {
        return CelestialEnabled;
    }

    /**
     * Changes only the in-memory value; the codec's getter lambda reads the same field, so the new
     * value is what gets written the next time this object is encoded.
     */
    public void setCelestialEnabled(boolean value) {
        CelestialEnabled = value;
    }

    public float getCelestialIntervalMinMinutes() {
        return CelestialIntervalMinMinutes;
    }

    /**
     * Stored as given; setting a minimum above the current maximum is not rejected here.
     */
    public void setCelestialIntervalMinMinutes(float value) {
        CelestialIntervalMinMinutes = value;
    }

    public float getCelestialIntervalMaxMinutes() {
        return CelestialIntervalMaxMinutes;
    }

    /**
     * Same as the minimum setter: no comparison against the other bound and no sign check.
     */
    public void setCelestialIntervalMaxMinutes(float value) {
        CelestialIntervalMaxMinutes = value;
    }

    public float getCelestialCheckIntervalSeconds() {
        return CelestialCheckIntervalSeconds;
    }

    /**
     * Accepts zero or negative seconds without complaint; the class applies no limit.
     */
    public void setCelestialCheckIntervalSeconds(float value) {
        CelestialCheckIntervalSeconds = value;
    }

    public float getCelestialSkyTransitionSeconds() {
        return CelestialSkyTransitionSeconds;
    }

    public void setCelestialSkyTransitionSeconds(float value) {
        CelestialSkyTransitionSeconds = value;
    }

    public boolean isCelestialAnnounceTitlesEnabled() {
        return CelestialAnnounceTitlesEnabled;
    }

    public void setCelestialAnnounceTitlesEnabled(boolean value) {
        CelestialAnnounceTitlesEnabled = value;
    }

    public boolean isSpiritTideEnabled() {
        return SpiritTideEnabled;
    }

    public void setSpiritTideEnabled(boolean value) {
        SpiritTideEnabled = value;
    }

    public float getSpiritTideWeight() {
        return SpiritTideWeight;
    }

    /**
     * The weight is stored as given, so zero or negative values reach any reader unchanged.
     */
    public void setSpiritTideWeight(float value) {
        SpiritTideWeight = value;
    }

    public float getSpiritTideDurationMinutes() {
        return SpiritTideDurationMinutes;
    }

    public void setSpiritTideDurationMinutes(float value) {
        SpiritTideDurationMinutes = value;
    }

    public float getSpiritTideVeinRegenMultiplier() {
        return SpiritTideVeinRegenMultiplier;
    }

    public void setSpiritTideVeinRegenMultiplier(float value) {
        SpiritTideVeinRegenMultiplier = value;
    }

    public String getSpiritTideWeather() {
        return SpiritTideWeather;
    }

    /**
     * Stores the string as given; this class never checks it against any Weather asset, so an
     * unknown id is kept and encoded like any other.
     */
    public void setSpiritTideWeather(String value) {
        SpiritTideWeather = value;
    }

    public boolean isMeteorShowerEnabled() {
        return MeteorShowerEnabled;
    }

    public void setMeteorShowerEnabled(boolean value) {
        MeteorShowerEnabled = value;
    }

    public float getMeteorShowerWeight() {
        return MeteorShowerWeight;
    }

    public void setMeteorShowerWeight(float value) {
        MeteorShowerWeight = value;
    }

    public float getMeteorShowerDurationMinutes() {
        return MeteorShowerDurationMinutes;
    }

    public void setMeteorShowerDurationMinutes(float value) {
        MeteorShowerDurationMinutes = value;
    }

    public float getMeteorShowerSiteDensityPercent() {
        return MeteorShowerSiteDensityPercent;
    }

    /**
     * Takes a percentage number such as 3 rather than a fraction, matching how the default is
     * stored.
     */
    public void setMeteorShowerSiteDensityPercent(float value) {
        MeteorShowerSiteDensityPercent = value;
    }

    public int getMeteorShowerVeinTier() {
        return MeteorShowerVeinTier;
    }

    /**
     * Stores any int, including zero or negative tiers, without validation.
     */
    public void setMeteorShowerVeinTier(int value) {
        MeteorShowerVeinTier = value;
    }

    public float getMeteorShowerVeinQi() {
        return MeteorShowerVeinQi;
    }

    public void setMeteorShowerVeinQi(float value) {
        // Qi value stored as given, with no bound applied.
        MeteorShowerVeinQi = value;
    }

    public String getMeteorShowerWeather() {
        return MeteorShowerWeather;
    }

    public void setMeteorShowerWeather(String value) {
        MeteorShowerWeather = value;
    }

    public boolean isBloodMoonEnabled() {
        return BloodMoonEnabled;
    }

    public void setBloodMoonEnabled(boolean value) {
        BloodMoonEnabled = value;
    }

    public float getBloodMoonWeight() {
        return BloodMoonWeight;
    }

    public void setBloodMoonWeight(float value) {
        BloodMoonWeight = value;
    }

    public float getBloodMoonDurationMinutes() {
        return BloodMoonDurationMinutes;
    }

    public void setBloodMoonDurationMinutes(float value) {
        BloodMoonDurationMinutes = value;
    }

    public float getBloodMoonDevilDamageBonusPercent() {
        return BloodMoonDevilDamageBonusPercent;
    }

    public void setBloodMoonDevilDamageBonusPercent(float value) {
        // Bonus percentage stored as given; it is independent of the penalty setter below.
        BloodMoonDevilDamageBonusPercent = value;
    }

    public float getBloodMoonRighteousDamagePenaltyPercent() {
        return BloodMoonRighteousDamagePenaltyPercent;
    }

    public void setBloodMoonRighteousDamagePenaltyPercent(float value) {
        // Penalty percentage stored as given, kept as a positive number like its default.
        BloodMoonRighteousDamagePenaltyPercent = value;
    }

    public String getBloodMoonWeather() {
        return BloodMoonWeather;
    }

    public void setBloodMoonWeather(String value) {
        BloodMoonWeather = value;
    }

    public boolean isStarfallConvergenceEnabled() {
        return StarfallConvergenceEnabled;
    }

    public void setStarfallConvergenceEnabled(boolean value) {
        StarfallConvergenceEnabled = value;
    }

    public float getStarfallConvergenceWeight() {
        return StarfallConvergenceWeight;
    }

    public void setStarfallConvergenceWeight(float value) {
        StarfallConvergenceWeight = value;
    }

    public float getStarfallConvergenceDurationMinutes() {
        return StarfallConvergenceDurationMinutes;
    }

    public void setStarfallConvergenceDurationMinutes(float value) {
        StarfallConvergenceDurationMinutes = value;
    }

    public float getStarfallConvergenceEnlightenmentChanceMultiplier() {
        return StarfallConvergenceEnlightenmentChanceMultiplier;
    }

    public void setStarfallConvergenceEnlightenmentChanceMultiplier(float value) {
        // Multiplier stored as given; this class applies no clamp on either side.
        StarfallConvergenceEnlightenmentChanceMultiplier = value;
    }

    public String getStarfallConvergenceWeather() {
        return StarfallConvergenceWeather;
    }

    public void setStarfallConvergenceWeather(String value) {
        // Like the other weather setters, stores the id unchecked; an empty string is kept as
        // empty.
        StarfallConvergenceWeather = value;
    }
}
