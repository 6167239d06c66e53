/*
 * Holds the tunable numbers and explanatory texts for spirit beast breeding, incubation and
 * offspring trait rolls, and maps them to and from keyed config entries through CODEC. Decoded
 * values land in raw fields. The public getters clamp those values into usable ranges on each
 * read, while the codec writes the raw values back unchanged. ifConfigUpdate resets the name and
 * the three description strings to their built-in text, raises an older version number, and
 * reports whether it changed anything.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class BreedingConfig
{

    /**
     * Each append binds one key to a setter used when decoding and a getter used when encoding.
     * These getter lambdas read the raw fields, not the clamped public getters, so a saved file
     * keeps an out-of-range value such as a radius of 0 exactly as written. The builder creates
     * each instance through the no-arg constructor before any setter runs.
     */
    public static final BuilderCodec<BreedingConfig> CODEC = BuilderCodec.builder(BreedingConfig.class, BreedingConfig::new)

                    .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                            (c, v) -> c.ConfigName = v,
                            c -> c.ConfigName).add()

                    .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                            (c, v) -> c.ConfigVersion = v,
                            c -> c.ConfigVersion).add()

                    .append(new KeyedCodec<>(" ", Codec.STRING),
                            (c, v) -> c.Space = v,
                            c -> " ").add()

                    .append(new KeyedCodec<>("Breeding-Enabled", Codec.BOOLEAN),
                            (c, v) -> c.BreedingEnabled = v,
                            c -> c.BreedingEnabled).add()

                    .append(new KeyedCodec<>("Breeding-Pen-Radius-Blocks", Codec.FLOAT),
                            (c, v) -> c.BreedingPenRadiusBlocks = v,
                            c -> c.BreedingPenRadiusBlocks).add()

                    .append(new KeyedCodec<>("Breeding-Ritual-Duration-Seconds", Codec.FLOAT),
                            (c, v) -> c.BreedingRitualDurationSeconds = v,
                            c -> c.BreedingRitualDurationSeconds).add()

                    .append(new KeyedCodec<>("Breeding-Ritual-Tick-Interval-Seconds", Codec.FLOAT),
                            (c, v) -> c.BreedingRitualTickIntervalSeconds = v,
                            c -> c.BreedingRitualTickIntervalSeconds).add()

                    .append(new KeyedCodec<>("Breeding-Qi-Drain-Per-Second", Codec.FLOAT),
                            (c, v) -> c.BreedingQiDrainPerSecond = v,
                            c -> c.BreedingQiDrainPerSecond).add()

                    .append(new KeyedCodec<>("Breeding-Minimum-Qi-To-Start", Codec.FLOAT),
                            (c, v) -> c.BreedingMinimumQiToStart = v,
                            c -> c.BreedingMinimumQiToStart).add()

                    .append(new KeyedCodec<>("Breeding-Offer-Expiry-Seconds", Codec.FLOAT),
                            (c, v) -> c.BreedingOfferExpirySeconds = v,
                            c -> c.BreedingOfferExpirySeconds).add()

                    .append(new KeyedCodec<>("Description-Breeding", Codec.STRING),
                            (c, v) -> c.BreedingDesc = v,
                            c -> c.BreedingDesc).add()

                    .append(new KeyedCodec<>("Incubation-Hours-Min", Codec.FLOAT),
                            (c, v) -> c.IncubationHoursMin = v,
                            c -> c.IncubationHoursMin).add()

                    .append(new KeyedCodec<>("Incubation-Hours-Max", Codec.FLOAT),
                            (c, v) -> c.IncubationHoursMax = v,
                            c -> c.IncubationHoursMax).add()

                    .append(new KeyedCodec<>("Description-Incubation", Codec.STRING),
                            (c, v) -> c.IncubationDesc = v,
                            c -> c.IncubationDesc).add()

                    .append(new KeyedCodec<>("Trait-Inheritance-Parent-A-Chance", Codec.FLOAT),
                            (c, v) -> c.TraitInheritanceParentAChance = v,
                            c -> c.TraitInheritanceParentAChance).add()

                    .append(new KeyedCodec<>("Trait-Inheritance-Species-Match-Chance", Codec.FLOAT),
                            (c, v) -> c.TraitInheritanceSpeciesMatchChance = v,
                            c -> c.TraitInheritanceSpeciesMatchChance).add()

                    .append(new KeyedCodec<>("Quality-Roll-Min", Codec.FLOAT),
                            (c, v) -> c.QualityRollMin = v,
                            c -> c.QualityRollMin).add()

                    .append(new KeyedCodec<>("Quality-Roll-Max", Codec.FLOAT),
                            (c, v) -> c.QualityRollMax = v,
                            c -> c.QualityRollMax).add()

                    .append(new KeyedCodec<>("Quality-Bonus-Per-Realm", Codec.FLOAT),
                            (c, v) -> c.QualityBonusPerRealm = v,
                            c -> c.QualityBonusPerRealm).add()

                    .append(new KeyedCodec<>("Hatch-Xp-Bonus-Base", Codec.FLOAT),
                            (c, v) -> c.HatchXpBonusBase = v,
                            c -> c.HatchXpBonusBase).add()

                    .append(new KeyedCodec<>("Hybrid-Vigor-Xp-Multiplier", Codec.FLOAT),
                            (c, v) -> c.HybridVigorXpMultiplier = v,
                            c -> c.HybridVigorXpMultiplier).add()

                    .append(new KeyedCodec<>("Description-Traits", Codec.STRING),
                            (c, v) -> c.TraitsDesc = v,
                            c -> c.TraitsDesc).add()

                    .build();

    /**
     * Kept beside ConfigName so ifConfigUpdate can restore it; a file that names the config
     * differently gets this name back on the next check.
     */
    private String ConfigNameDefault = "Spirit Beast Breeding Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * Compared with the decoded ConfigVersion in ifConfigUpdate, which only raises a lower stored
     * version, so a file that reports 2 keeps 2.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * These initializers are the values a freshly constructed object holds before decoding
     * overwrites any of them.
     */
    private boolean BreedingEnabled = true;
    private float BreedingPenRadiusBlocks = 6.0F;
    /**
     * Read through getBreedingRitualDurationSeconds, which floors it at 1 second.
     */
    private float BreedingRitualDurationSeconds = 30.0F;
    private float BreedingRitualTickIntervalSeconds = 1.0F;
    private float BreedingQiDrainPerSecond = 3.0F;
    private float BreedingMinimumQiToStart = 90.0F;
    private float BreedingOfferExpirySeconds = 60.0F;
    /**
     * The description texts are prose for whoever reads the file. No getter here exposes them, and
     * ifConfigUpdate replaces any edited copy with this default.
     */
    private String BreedingDescDefault = "Breeding-Enabled is the master toggle for spirit beast breeding. Two cultivators, each already keeping a bound beast, stand together within Breeding-Pen-Radius-Blocks of either one's Beast Pen (see /cultivation beast breed offer|accept); the ritual then drains Breeding-Qi-Drain-Per-Second from BOTH of them for Breeding-Ritual-Duration-Seconds and produces ONE Spirit Beast Egg for whoever sent the offer. Either party leaving the radius, or either running out of Qi, ends the ritual for both - the Qi already drawn is not refunded, the same as an interrupted alchemy refine. Breeding-Minimum-Qi-To-Start is checked for both cultivators before the ritual is allowed to begin at all. A bred egg carries its own metadata (which species it will hatch, its parents, its rolled traits and quality), so it can never merge into a stack with a plain wild-hatched egg or with any other bred egg - the engine's own item-stacking rules already keep that separate, nothing here has to enforce it.";
    private String BreedingDesc = BreedingDescDefault;

    /**
     * The two incubation bounds may be stored in either order because the getters sort them, so
     * Min 12 and Max 4 read back as 4 and 12.
     */
    private float IncubationHoursMin = 4.0F;
    private float IncubationHoursMax = 12.0F;
    private String IncubationDescDefault = "How long a bred Spirit Beast Egg takes to hatch, rolled once between Incubation-Hours-Min and -Max the moment the breeding ritual completes. Using the egg early (via /cultivation beast breed's usual hatch interaction) before that time reports how much longer it needs rather than consuming it - the countdown runs in real wall-clock time whether or not the server is online to tick it, exactly like Cave Abode upkeep.";
    private String IncubationDesc = IncubationDescDefault;

    /**
     * The chance fields are clamped into 0..1 by their getters, so a stored 1.4 reads as 1.0 and
     * -0.2 reads as 0.
     */
    private float TraitInheritanceParentAChance = 0.5F;
    private float TraitInheritanceSpeciesMatchChance = 0.65F;
    /**
     * The quality bounds are sorted and kept within 0..1 by their getters, with the cases traced
     * at those getters.
     */
    private float QualityRollMin = 0.4F;
    private float QualityRollMax = 0.8F;
    /**
     * Unlike its neighbours, this value has no clamp, so a negative bonus is returned exactly as
     * stored.
     */
    private float QualityBonusPerRealm = 0.03F;
    private float HatchXpBonusBase = 40.0F;
    private float HybridVigorXpMultiplier = 1.5F;
    private String TraitsDescDefault = "How a bred offspring's species and starting nature are decided. Trait-Inheritance-Parent-A-Chance weighs which parent's element the offspring favors (Parent A is whoever SENT the /cultivation beast breed offer); Trait-Inheritance-Species-Match-Chance is the odds the egg actually inherits a species of that favored element at all (bounded by the parents' own average realm, same as a wild egg's realm bound) rather than a plain random hatch. Quality is rolled between Quality-Roll-Min and -Max, plus Quality-Bonus-Per-Realm per realm the parents average - it scales Hatch-Xp-Bonus-Base, a one-time starting XP gift the hatched beast receives (doubled further by Hybrid-Vigor-Xp-Multiplier when the two parents did not share an element at all). None of this changes the one-beast-per-cultivator rule or how an ordinary tamed or wild-hatched beast grows.";
    private String TraitsDesc = TraitsDescDefault;

    /**
     * Receives the value of the single-space key when decoding. That key's encoder ignores this
     * field and always writes a single space.
     */
    private String Space = " ";

    /**
     * CODEC uses this as its instance factory, so every decoded object starts from the field
     * initializers.
     */
    public BreedingConfig() {}

    /**
     * Brings the name, version and description texts back in line with the built-in defaults. It
     * returns true if any of those fields changed and false if all of them already matched. The
     * string comparisons ignore case, so a text that differs only in letter case is left alone and
     * not reported. Tuning values such as the radius or the chances are never touched. Example: a
     * file with ConfigVersion 0 and an edited Description-Traits comes back with version 1 and the
     * default text, and the call returns true.
     */
    public boolean ifConfigUpdate()
    {
        // Every one of the five checks runs, and any single change makes the result true.
        boolean configUpdated = false;

        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // This check only goes one way: a stored version above the default is kept and does not
        // flag an update.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        if (!BreedingDesc.equalsIgnoreCase(BreedingDescDefault)) {
            configUpdated = true;
            BreedingDesc = BreedingDescDefault;
        }
        if (!IncubationDesc.equalsIgnoreCase(IncubationDescDefault)) {
            configUpdated = true;
            IncubationDesc = IncubationDescDefault;
        }
        if (!TraitsDesc.equalsIgnoreCase(TraitsDescDefault)) {
            configUpdated = true;
            TraitsDesc = TraitsDescDefault;
        }

        return configUpdated;
    }

    public boolean isBreedingEnabled() { return BreedingEnabled; }
    public void setBreedingEnabled(boolean value) { this.BreedingEnabled = value; }

    /**
     * Floors the radius at 1 block, so a stored 0 or a negative radius reads as 1, while 6.0
     * passes through.
     */
    public float getBreedingPenRadiusBlocks() { return Math.max(1F, BreedingPenRadiusBlocks); }
    public void setBreedingPenRadiusBlocks(float value) { this.BreedingPenRadiusBlocks = value; }

    public float getBreedingRitualDurationSeconds() { return Math.max(1F, BreedingRitualDurationSeconds); }
    public void setBreedingRitualDurationSeconds(float value) { this.BreedingRitualDurationSeconds = value; }

    /**
     * Floors the interval at a quarter second, so a stored 0.1 or 0 reads as 0.25.
     */
    public float getBreedingRitualTickIntervalSeconds() { return Math.max(0.25F, BreedingRitualTickIntervalSeconds); }
    public void setBreedingRitualTickIntervalSeconds(float value) { this.BreedingRitualTickIntervalSeconds = value; }

    /**
     * A negative drain reads as 0.
     */
    public float getBreedingQiDrainPerSecond() { return Math.max(0F, BreedingQiDrainPerSecond); }
    public void setBreedingQiDrainPerSecond(float value) { this.BreedingQiDrainPerSecond = value; }

    /**
     * A negative minimum reads as 0, so the start check this value feeds can always be met.
     */
    public float getBreedingMinimumQiToStart() { return Math.max(0F, BreedingMinimumQiToStart); }
    public void setBreedingMinimumQiToStart(float value) { this.BreedingMinimumQiToStart = value; }

    /**
     * Floors the expiry at 1 second, so a stored 0 reads as 1.
     */
    public float getBreedingOfferExpirySeconds() { return Math.max(1F, BreedingOfferExpirySeconds); }
    public void setBreedingOfferExpirySeconds(float value) { this.BreedingOfferExpirySeconds = value; }

    /**
     * Takes the smaller of the two raw bounds and floors it at 0. Min 4 and Max 12 give 4, Min 12
     * and Max 4 also give 4, and Min -3 and Max 12 give 0.
     */
    public float getIncubationHoursMin() { return Math.max(0F, Math.min(IncubationHoursMin, IncubationHoursMax)); }
    public void setIncubationHoursMin(float value) { this.IncubationHoursMin = value; }

    /**
     * Takes the larger raw bound with no floor. Paired with the getter above, the two describe an
     * ordered range whenever both raw values are non-negative.
     */
    public float getIncubationHoursMax() { return Math.max(IncubationHoursMin, IncubationHoursMax); }
    public void setIncubationHoursMax(float value) { this.IncubationHoursMax = value; }

    /**
     * Clamped to 0..1.
     */
    public float getTraitInheritanceParentAChance() { return Math.max(0F, Math.min(1F, TraitInheritanceParentAChance)); }
    public void setTraitInheritanceParentAChance(float value) { this.TraitInheritanceParentAChance = value; }

    /**
     * Clamped to 0..1 in the same way as the parent-A chance.
     */
    public float getTraitInheritanceSpeciesMatchChance() { return Math.max(0F, Math.min(1F, TraitInheritanceSpeciesMatchChance)); }
    public void setTraitInheritanceSpeciesMatchChance(float value) { this.TraitInheritanceSpeciesMatchChance = value; }

    /**
     * Returns the smaller of the two raw quality bounds, floored at 0, so Min 0.9 and Max 0.5 give
     * 0.5.
     */
    public float getQualityRollMin() { return Math.max(0F, Math.min(QualityRollMin, QualityRollMax)); }
    public void setQualityRollMin(float value) { this.QualityRollMin = value; }

    /**
     * Caps the raw max at 1, then raises it to the raw min if that is larger. Max 1.3 gives 1.0,
     * while Min 0.9 and Max 0.5 give 0.9, so this pair of getters still reads 0.5 to 0.9. A raw
     * min above 1 overrides the cap.
     */
    public float getQualityRollMax() { return Math.max(QualityRollMin, Math.min(1F, QualityRollMax)); }
    public void setQualityRollMax(float value) { this.QualityRollMax = value; }

    public float getQualityBonusPerRealm() { return QualityBonusPerRealm; }
    public void setQualityBonusPerRealm(float value) { this.QualityBonusPerRealm = value; }

    /**
     * A negative base reads as 0.
     */
    public float getHatchXpBonusBase() { return Math.max(0F, HatchXpBonusBase); }
    public void setHatchXpBonusBase(float value) { this.HatchXpBonusBase = value; }

    /**
     * Floors the multiplier at 1, so 0.5 reads as 1.0 and 1.5 passes through unchanged.
     */
    public float getHybridVigorXpMultiplier() { return Math.max(1F, HybridVigorXpMultiplier); }
    public void setHybridVigorXpMultiplier(float value) { this.HybridVigorXpMultiplier = value; }

}
