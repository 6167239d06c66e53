/*
 * Holds the tunable values for partnered cultivation, its Yin-Yang convergence, the solo streak
 * bonus and the Twin Spirit Pact, and maps each one to a key of a persisted config through CODEC.
 * Decoding starts from a fresh instance carrying the initial values declared below and overwrites
 * fields as keys are read; encoding reads them back through the getters, or straight from the
 * fields for the name, version and descriptions. After a load, ifConfigUpdate puts the fixed text
 * fields back to their defaults and raises an old version, reporting whether anything changed.
 * Numeric setters clamp negatives to zero; boolean and string setters store what they are given.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

// Owns Partnered Cultivation (双修) geometry/pacing, its convergence rule, the
// Solitary Cultivation counterpart and the Twin Spirit Pact settings.
public class PartnerConfig {
    /**
     * Each append pairs a key with a decoder lambda that writes the field directly and an encoder
     * that reads it, so values decoded here do not pass through the zero clamp the numeric setters
     * apply. The description entries have no getters and are read from their fields. The " " entry
     * decodes into Space, but its encoder always returns a single space whatever Space holds. The
     * instance comes from PartnerConfig::new, so a key the decoder never reads leaves that field
     * at its initial value below.
     */
    public static final BuilderCodec<PartnerConfig> CODEC = BuilderCodec.builder(PartnerConfig.class, PartnerConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (PartnerConfig config, String name) -> config.ConfigName = name, config -> config.ConfigName)
            .add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (PartnerConfig config, Integer version) -> config.ConfigVersion = version, config -> config.ConfigVersion)
            .add()
            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (config, space) -> config.Space = space, config -> " ").add()

            // Partnered Cultivation (双修)
            .append(new KeyedCodec<>("Partnered-Cultivation-Enabled", Codec.BOOLEAN),
                    (PartnerConfig config, Boolean enabled) -> config.PartneredCultivationEnabled = enabled, PartnerConfig::isPartneredCultivationEnabled)
            .add()
            .append(new KeyedCodec<>("Partner-Radius-Blocks", Codec.FLOAT),
                    (PartnerConfig config, Float radius) -> config.PartnerRadiusBlocks = radius, PartnerConfig::getPartnerRadiusBlocks)
            .add()
            .append(new KeyedCodec<>("Partner-Qi-Multiplier", Codec.FLOAT),
                    (PartnerConfig config, Float multiplier) -> config.PartnerQiMultiplier = multiplier, PartnerConfig::getPartnerQiMultiplier)
            .add()
            .append(new KeyedCodec<>("Partner-Unlock-Realm", Codec.STRING),
                    (PartnerConfig config, String realm) -> config.PartnerUnlockRealm = realm, PartnerConfig::getPartnerUnlockRealm)
            .add()

            // Partner Yin-Yang convergence
            .append(new KeyedCodec<>("Partner-Convergence-Enabled", Codec.BOOLEAN),
                    (PartnerConfig config, Boolean enabled) -> config.PartnerConvergenceEnabled = enabled, PartnerConfig::isPartnerConvergenceEnabled)
            .add()
            .append(new KeyedCodec<>("Partner-Convergence-Shift-Per-Tick", Codec.FLOAT),
                    (PartnerConfig config, Float shift) -> config.PartnerConvergenceShiftPerTick = shift, PartnerConfig::getPartnerConvergenceShiftPerTick)
            .add()
            .append(new KeyedCodec<>("Partner-Convergence-Deadzone-Percent", Codec.FLOAT),
                    (PartnerConfig config, Float deadzone) -> config.PartnerConvergenceDeadzonePercent = deadzone, PartnerConfig::getPartnerConvergenceDeadzonePercent)
            .add()
            .append(new KeyedCodec<>("Description-Partner", Codec.STRING),
                    (PartnerConfig config, String text) -> config.PartnerDesc = text, config -> config.PartnerDesc)
            .add()

            // Solitary Cultivation bonus (solo counterpart to Partnered Cultivation)
            .append(new KeyedCodec<>("Solo-Cultivation-Bonus-Enabled", Codec.BOOLEAN),
                    (PartnerConfig config, Boolean enabled) -> config.SoloCultivationBonusEnabled = enabled, PartnerConfig::isSoloCultivationBonusEnabled)
            .add()
            .append(new KeyedCodec<>("Solo-Qi-Multiplier-Percent-Per-Streak-Day", Codec.FLOAT),
                    (PartnerConfig config, Float percent) -> config.SoloQiMultiplierPercentPerStreakDay = percent, PartnerConfig::getSoloQiMultiplierPercentPerStreakDay)
            .add()
            .append(new KeyedCodec<>("Solo-Qi-Multiplier-Max-Percent", Codec.FLOAT),
                    (PartnerConfig config, Float max) -> config.SoloQiMultiplierMaxPercent = max, PartnerConfig::getSoloQiMultiplierMaxPercent)
            .add()
            .append(new KeyedCodec<>("Solo-Alignment-Stabilization-Fraction", Codec.FLOAT),
                    (PartnerConfig config, Float fraction) -> config.SoloAlignmentStabilizationFraction = fraction, PartnerConfig::getSoloAlignmentStabilizationFraction)
            .add()
            .append(new KeyedCodec<>("Description-Solo", Codec.STRING),
                    (PartnerConfig config, String text) -> config.SoloDesc = text, config -> config.SoloDesc)
            .add()

            // Twin Spirit Pact: two married cultivators, each bonded to a Spirit Beast,
            // share a reservoir.
            .append(new KeyedCodec<>("Twin-Pact-Enabled", Codec.BOOLEAN),
                    (PartnerConfig config, Boolean enabled) -> config.TwinPactEnabled = enabled, PartnerConfig::isTwinPactEnabled)
            .add()
            .append(new KeyedCodec<>("Twin-Pact-Reservoir-Base", Codec.FLOAT),
                    (PartnerConfig config, Float base) -> config.TwinPactReservoirBase = base, PartnerConfig::getTwinPactReservoirBase)
            .add()
            .append(new KeyedCodec<>("Twin-Pact-Reservoir-Per-Beast-Level", Codec.FLOAT),
                    (PartnerConfig config, Float perLevel) -> config.TwinPactReservoirPerBeastLevel = perLevel, PartnerConfig::getTwinPactReservoirPerBeastLevel)
            .add()
            .append(new KeyedCodec<>("Twin-Pact-Fill-Percent-Of-Qi-Drawn", Codec.FLOAT),
                    (PartnerConfig config, Float percent) -> config.TwinPactFillPercentOfQiDrawn = percent, PartnerConfig::getTwinPactFillPercentOfQiDrawn)
            .add()
            .append(new KeyedCodec<>("Twin-Pact-Decay-Per-Second", Codec.FLOAT),
                    (PartnerConfig config, Float decay) -> config.TwinPactDecayPerSecond = decay, PartnerConfig::getTwinPactDecayPerSecond)
            .add()
            .append(new KeyedCodec<>("Twin-Pact-Cast-Radius-Blocks", Codec.FLOAT),
                    (PartnerConfig config, Float radius) -> config.TwinPactCastRadiusBlocks = radius, PartnerConfig::getTwinPactCastRadiusBlocks)
            .add()
            .append(new KeyedCodec<>("Twin-Pact-Requires-Both-Beasts-Summoned", Codec.BOOLEAN),
                    (PartnerConfig config, Boolean requires) -> config.TwinPactRequiresBothBeastsSummoned = requires, PartnerConfig::isTwinPactRequiresBothBeastsSummoned)
            .add()
            .append(new KeyedCodec<>("Twin-Pact-Depth-Seconds-To-Learn", Codec.FLOAT),
                    (PartnerConfig config, Float seconds) -> config.TwinPactDepthSecondsToLearn = seconds, PartnerConfig::getTwinPactDepthSecondsToLearn)
            .add()
            .append(new KeyedCodec<>("Description-Twin-Pact", Codec.STRING),
                    (PartnerConfig config, String text) -> config.TwinPactDesc = text, config -> config.TwinPactDesc)
            .add()

            .build();


    /**
     * ifConfigUpdate compares ConfigName with this default ignoring case and restores it on any
     * other difference, so a renamed config is put back on the next check.
     */
    private String ConfigNameDefault = "Partner Config";
    private String ConfigName = ConfigNameDefault;

    /**
     * ifConfigUpdate only ever raises the stored version: a loaded ConfigVersion of 2 becomes 3,
     * while 5 is left as it is.
     */
    private final int ConfigVersionDefault = 3;
    private int ConfigVersion = ConfigVersionDefault;

    // --- Partnered Cultivation (双修) ---
    // Two married cultivators meditating in the same world within
    // PartnerRadiusBlocks of each other are partnered while both stay seated;
    // each then draws PartnerQiMultiplier times as much Qi from the spirit vein.
    // PartnerUnlockRealm gates who may partner at all.
    private boolean PartneredCultivationEnabled = true;
    /**
     * A negative value given to setPartnerRadiusBlocks is stored as 0.
     */
    private float PartnerRadiusBlocks = 8.0f;
    /**
     * The default 1.25 means each partner draws 25% more Qi than the same draw alone. The setter
     * floors it at 0, and 0 stays allowed.
     */
    private float PartnerQiMultiplier = 1.25f;
    /**
     * Kept as a plain string; nothing in this class checks it against a list of realms, and the
     * setter accepts any value, null included.
     */
    private String PartnerUnlockRealm = "BODY_REFINEMENT";

    // --- Partner Yin-Yang convergence ---
    // While partnered, both partners' Yin-Yang balances pull toward each other
    // by PartnerConvergenceShiftPerTick each tick.
    private boolean PartnerConvergenceEnabled = true;
    /**
     * SoloAlignmentStabilizationFraction is a fraction of this value, so changing it also changes
     * the pull on unpartnered cultivators.
     */
    private float PartnerConvergenceShiftPerTick = 0.2f;
    // Neither partner shifts while their Yin percentages are within this many
    // percentage points of each other.
    private float PartnerConvergenceDeadzonePercent = 1.0f;
    /**
     * Shipped in the config only as a note for whoever edits the file. ifConfigUpdate overwrites
     * any copy that differs from this default other than by case, so wording changes belong here.
     */
    private String PartnerDescDefault = "Partnered Cultivation (双修) lets two MARRIED cultivators cultivate together, and requires the Marriage mod (Siren:Marriage) - without it the whole feature is off no matter what these values say. There is no command to start it: when two married cultivators are both meditating in the same world within Partner-Radius-Blocks of each other, they are partnered for as long as both stay seated. While partnered each of them draws Partner-Qi-Multiplier times as much Qi from the spirit vein (multiplying with the vein tier, weather resonance, formations, the abode and a Gatherer beast, so it compounds), and - with Partner-Convergence-Enabled - their Yin-Yang balances pull toward each other by Partner-Convergence-Shift-Per-Tick each tick, so a deeply Yin cultivator sitting with a Yang partner is drawn back toward center and away from the Heart-Devil Trial. Neither shifts while their Yin percentages are within Partner-Convergence-Deadzone-Percent of each other. Partner-Unlock-Realm gates who may partner at all. Check your own standing with /cultivation partner.";
    private String PartnerDesc = PartnerDescDefault;

    // --- Solitary Cultivation bonus ---
    // The solo counterpart to Partnered Cultivation: every consecutive calendar
    // day a cultivator meditates and banks Qi extends a streak; while
    // unpartnered, each streak day raises Qi gain by
    // SoloQiMultiplierPercentPerStreakDay percent, capped at
    // SoloQiMultiplierMaxPercent percent.
    private boolean SoloCultivationBonusEnabled = true;
    /**
     * With the defaults, day 10 of a streak gives 10 × 0.5 = 5 percent.
     */
    private float SoloQiMultiplierPercentPerStreakDay = 0.5f;
    /**
     * With the defaults the cap is reached after 15 / 0.5 = 30 streak days; longer streaks add
     * nothing more.
     */
    private float SoloQiMultiplierMaxPercent = 15.0f;
    // Fraction of PartnerConvergenceShiftPerTick applied per meditation tick
    // while unpartnered, pulling the balance back toward center.
    private float SoloAlignmentStabilizationFraction = 0.3f;
    /**
     * Reset by ifConfigUpdate in the same way as PartnerDescDefault, so edits made to this text in
     * the config file do not last.
     */
    private String SoloDescDefault = "The Solitary Cultivation bonus is the solo counterpart to Partnered Cultivation above, for a cultivator with no partner at all - Solo-Cultivation-Bonus-Enabled turns it off with no other change if false. Every calendar day a cultivator meditates and actually banks Qi (without missing a day) extends their solo streak; while unpartnered, each streak day raises their Qi gain by Solo-Qi-Multiplier-Percent-Per-Streak-Day %, capped at Solo-Qi-Multiplier-Max-Percent %. While unpartnered and Yin-Yang is active, their balance is also pulled back toward center each meditation tick, by Solo-Alignment-Stabilization-Fraction times Partner-Convergence-Shift-Per-Tick - a gentler, self-only version of the pull a partner would otherwise provide.";
    private String SoloDesc = SoloDescDefault;

    // --- Twin Spirit Pact (双生契约) ---
    // Two MARRIED cultivators, each bonded to a Spirit Beast, share a Twin
    // Spirit Reservoir. Capacity: TwinPactReservoirBase +
    // TwinPactReservoirPerBeastLevel x (the two beasts' combined level).
    // It decays by TwinPactDecayPerSecond per second.
    private boolean TwinPactEnabled = true;
    /**
     * By the capacity rule above, beasts at levels 5 and 7 give 50 + 2 × 12 = 74, and two level 0
     * beasts give just the base of 50.
     */
    private float TwinPactReservoirBase = 50.0f;
    private float TwinPactReservoirPerBeastLevel = 2.0f;
    private float TwinPactFillPercentOfQiDrawn = 5.0f;
    /**
     * At the default 0.05, a reservoir of 74 with no top-up empties in 74 / 0.05 = 1480 seconds,
     * about 3 per minute.
     */
    private float TwinPactDecayPerSecond = 0.05f;
    private float TwinPactCastRadiusBlocks = 24.0f;
    /**
     * Unlike the float settings, this flag has no clamp; the setter stores the value given.
     */
    private boolean TwinPactRequiresBothBeastsSummoned = true;
    /**
     * The default of 3600 seconds is one hour.
     */
    private float TwinPactDepthSecondsToLearn = 3600.0f;
    /**
     * Like the other description defaults, ifConfigUpdate restores this text whenever the stored
     * copy differs from it other than by case.
     */
    private String TwinPactDescDefault = "The Twin Spirit Pact (S1 foundation) ties Partnered Cultivation to Spirit Beasts: once two MARRIED cultivators each have a bonded Spirit Beast, they share a Twin Spirit Reservoir. Twin-Pact-Enabled turns the whole feature off with no other change if false. The reservoir's capacity is Twin-Pact-Reservoir-Base plus Twin-Pact-Reservoir-Per-Beast-Level times the two beasts' combined level, decays by Twin-Pact-Decay-Per-Second every second it isn't topped up, and - once Twin-Pact-Requires-Both-Beasts-Summoned - only counts as spendable while both companions are summoned. Twin-Pact-Fill-Percent-Of-Qi-Drawn, Twin-Pact-Cast-Radius-Blocks and Twin-Pact-Depth-Seconds-To-Learn are declared here but not yet used - they belong to the partnered-meditation fill and dual-technique slices landing after this one.";
    private String TwinPactDesc = TwinPactDescDefault;

    /**
     * Holds whatever the " " key decoded; the encoder ignores it and writes a single space.
     */
    private String Space = " ";

    /**
     * Brings the fixed fields of a loaded config back in line with this class and returns true if
     * any of them changed. Each check runs whatever the earlier ones found, so one call repairs
     * every field at once. Tunable values such as radii, multipliers and flags are never touched,
     * so settings the server owner has chosen survive.
     */
    public boolean ifConfigUpdate() {
        // Set by any check below and never cleared, so one difference is enough to return true.
        boolean configUpdated = false;

        // equalsIgnoreCase means a name differing only by case, such as "partner config", counts
        // as unchanged and is kept.
        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            configUpdated = true;
            this.ConfigName = this.ConfigNameDefault;
        }
        // A newer stored version is kept, so this check never lowers ConfigVersion.
        if (this.ConfigVersionDefault > this.ConfigVersion) {
            configUpdated = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }

        // As with the name, a description differing only by letter case is not rewritten.
        if (!this.PartnerDesc.equalsIgnoreCase(this.PartnerDescDefault)) {
            configUpdated = true;
            this.PartnerDesc = this.PartnerDescDefault;
        }

        // Same rule as the partner description, applied to the solo text.
        if (!this.SoloDesc.equalsIgnoreCase(this.SoloDescDefault)) {
            configUpdated = true;
            this.SoloDesc = this.SoloDescDefault;
        }

        // Same rule again, for the Twin Spirit Pact text.
        if (!this.TwinPactDesc.equalsIgnoreCase(this.TwinPactDescDefault)) {
            configUpdated = true;
            this.TwinPactDesc = this.TwinPactDescDefault;
        }

        // True when at least one of the five fields was rewritten; false when the loaded config
        // already matched every default.
        return configUpdated;
    }

    /**
     * Read-only view of the flag; nothing in this class combines it with the other feature flags.
     */
    public boolean isPartneredCultivationEnabled() {
        return this.PartneredCultivationEnabled;
    }

    public void setPartneredCultivationEnabled(boolean value) {
        this.PartneredCultivationEnabled = value;
    }

    public float getPartnerRadiusBlocks() {
        return this.PartnerRadiusBlocks;
    }

    /**
     * Math.max keeps the stored radius at 0 or above: -3 becomes 0 and 5.5 stays 5.5.
     */
    public void setPartnerRadiusBlocks(float value) {
        this.PartnerRadiusBlocks = Math.max(0f, value);
    }

    public float getPartnerQiMultiplier() {
        return this.PartnerQiMultiplier;
    }

    /**
     * Floors at 0, so a call with -1 stores 0, while values between 0 and 1 pass through
     * unchanged.
     */
    public void setPartnerQiMultiplier(float value) {
        this.PartnerQiMultiplier = Math.max(0f, value);
    }

    public String getPartnerUnlockRealm() {
        return this.PartnerUnlockRealm;
    }

    /**
     * No trimming, case change or null check is done here.
     */
    public void setPartnerUnlockRealm(String value) {
        this.PartnerUnlockRealm = value;
    }

    public boolean isPartnerConvergenceEnabled() {
        return this.PartnerConvergenceEnabled;
    }

    public void setPartnerConvergenceEnabled(boolean value) {
        this.PartnerConvergenceEnabled = value;
    }

    public float getPartnerConvergenceShiftPerTick() {
        return this.PartnerConvergenceShiftPerTick;
    }

    /**
     * Floored at 0, so this setter can only give a pull toward the partner or none at all.
     */
    public void setPartnerConvergenceShiftPerTick(float value) {
        this.PartnerConvergenceShiftPerTick = Math.max(0f, value);
    }

    public float getPartnerConvergenceDeadzonePercent() {
        return this.PartnerConvergenceDeadzonePercent;
    }

    /**
     * Floored at 0; a deadzone of 0 means any gap between the two Yin percentages counts.
     */
    public void setPartnerConvergenceDeadzonePercent(float value) {
        this.PartnerConvergenceDeadzonePercent = Math.max(0f, value);
    }

    public boolean isSoloCultivationBonusEnabled() {
        return this.SoloCultivationBonusEnabled;
    }

    public void setSoloCultivationBonusEnabled(boolean value) {
        this.SoloCultivationBonusEnabled = value;
    }

    public float getSoloQiMultiplierPercentPerStreakDay() {
        return this.SoloQiMultiplierPercentPerStreakDay;
    }

    /**
     * Floored at 0, so a streak can raise the bonus but this setting can never make it negative.
     */
    public void setSoloQiMultiplierPercentPerStreakDay(float value) {
        this.SoloQiMultiplierPercentPerStreakDay = Math.max(0f, value);
    }

    public float getSoloQiMultiplierMaxPercent() {
        return this.SoloQiMultiplierMaxPercent;
    }

    /**
     * Floored at 0 but not compared with the per-day rate, so a cap below one day's percent is
     * accepted as it is.
     */
    public void setSoloQiMultiplierMaxPercent(float value) {
        this.SoloQiMultiplierMaxPercent = Math.max(0f, value);
    }

    public float getSoloAlignmentStabilizationFraction() {
        return this.SoloAlignmentStabilizationFraction;
    }

    /**
     * Floored at 0 but not capped at 1. With the defaults the solo pull is 0.3 × 0.2 = 0.06 per
     * meditation tick.
     */
    public void setSoloAlignmentStabilizationFraction(float value) {
        this.SoloAlignmentStabilizationFraction = Math.max(0f, value);
    }

    /**
     * The Twin Spirit Pact accessors below follow the same pattern on single lines: booleans are
     * stored as given, and every float setter floors its value at 0.
     */
    public boolean isTwinPactEnabled() { return this.TwinPactEnabled; }
    public void setTwinPactEnabled(boolean value) { this.TwinPactEnabled = value; }

    public float getTwinPactReservoirBase() { return this.TwinPactReservoirBase; }
    /**
     * Floored at 0, so the capacity can never fall below 0 because of the base term.
     */
    public void setTwinPactReservoirBase(float value) { this.TwinPactReservoirBase = Math.max(0f, value); }

    public float getTwinPactReservoirPerBeastLevel() { return this.TwinPactReservoirPerBeastLevel; }
    public void setTwinPactReservoirPerBeastLevel(float value) { this.TwinPactReservoirPerBeastLevel = Math.max(0f, value); }

    public float getTwinPactFillPercentOfQiDrawn() { return this.TwinPactFillPercentOfQiDrawn; }
    public void setTwinPactFillPercentOfQiDrawn(float value) { this.TwinPactFillPercentOfQiDrawn = Math.max(0f, value); }

    public float getTwinPactDecayPerSecond() { return this.TwinPactDecayPerSecond; }
    public void setTwinPactDecayPerSecond(float value) { this.TwinPactDecayPerSecond = Math.max(0f, value); }

    public float getTwinPactCastRadiusBlocks() { return this.TwinPactCastRadiusBlocks; }
    public void setTwinPactCastRadiusBlocks(float value) { this.TwinPactCastRadiusBlocks = Math.max(0f, value); }

    public boolean isTwinPactRequiresBothBeastsSummoned() { return this.TwinPactRequiresBothBeastsSummoned; }
    public void setTwinPactRequiresBothBeastsSummoned(boolean value) { this.TwinPactRequiresBothBeastsSummoned = value; }

    public float getTwinPactDepthSecondsToLearn() { return this.TwinPactDepthSecondsToLearn; }
    /**
     * A value of 0 from this setter is stored as it is; no minimum learning time is enforced here.
     */
    public void setTwinPactDepthSecondsToLearn(float value) { this.TwinPactDepthSecondsToLearn = Math.max(0f, value); }
}
