/*
 * Holds the alchemy tuning values of the cultivation plugin and maps each one to a named key
 * through a BuilderCodec, so the whole object can be decoded from stored config data and encoded
 * back. Decoding builds a fresh instance with AlchemyConfig::new, whose field initializers supply
 * the defaults, then writes each decoded key into its field through the matching setter lambda.
 * After loading, ifConfigUpdate puts the name, version and description strings back to their
 * built-in values and reports whether anything changed. Game code reads values through the
 * getters, most of which clamp the raw field to a fixed range on every read, while the setters and
 * the codec work on the raw field.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import plugin.siren.Utils.Alchemy.PillGrade;

/**
 * Every key appended in CODEC has a matching private field. The descriptive strings come in pairs:
 * a Default field holds the built-in text, and a plain field is the one the codec reads and
 * writes.
 */
public class AlchemyConfig
{
    /**
     * Each append binds one key to a value codec, a setter lambda used when decoding and a getter
     * lambda used when encoding. The getter lambdas read the raw fields, not the clamping public
     * getters, so an out-of-range value is written back unchanged. For example,
     * Herbs-Required-Per-Refine = -5 is saved as -5 even though getHerbsRequiredPerRefine returns
     * 1. A field with no append here is never read from or written to stored data by this codec.
     */
    public static final BuilderCodec<AlchemyConfig> CODEC =
            BuilderCodec.builder(AlchemyConfig.class, AlchemyConfig::new)
                    .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                            (entry, value) -> entry.ConfigName = value,
                            entry -> entry.ConfigName).add()
                    .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                            (entry, value) -> entry.ConfigVersion = value,
                            entry -> entry.ConfigVersion).add()
                    .append(new KeyedCodec<>(" ", Codec.STRING),
                            (entry, value) -> entry.Space = value,
                            entry -> " ").add()

                    .append(new KeyedCodec<>("QiPill-Gain-Multiplier", Codec.FLOAT),
                            (entry, value) -> entry.QiPillGainMultiplier = value,
                            entry -> entry.QiPillGainMultiplier).add()
                    .append(new KeyedCodec<>("QiPill-Duration-Seconds", Codec.FLOAT),
                            (entry, value) -> entry.QiPillDurationSeconds = value,
                            entry -> entry.QiPillDurationSeconds).add()
                    .append(new KeyedCodec<>("Description-QiPill", Codec.STRING),
                            (entry, value) -> entry.QiPillDesc = value,
                            entry -> entry.QiPillDesc).add()

                    .append(new KeyedCodec<>("ClarityPill-Ritual-Speed-Multiplier", Codec.FLOAT),
                            (entry, value) -> entry.ClarityPillRitualSpeedMultiplier = value,
                            entry -> entry.ClarityPillRitualSpeedMultiplier).add()
                    .append(new KeyedCodec<>("ClarityPill-Duration-Seconds", Codec.FLOAT),
                            (entry, value) -> entry.ClarityPillDurationSeconds = value,
                            entry -> entry.ClarityPillDurationSeconds).add()
                    .append(new KeyedCodec<>("Description-ClarityPill", Codec.STRING),
                            (entry, value) -> entry.ClarityPillDesc = value,
                            entry -> entry.ClarityPillDesc).add()

                    .append(new KeyedCodec<>("WardPill-Shield-Charges", Codec.INTEGER),
                            (entry, value) -> entry.WardPillShieldCharges = value,
                            entry -> entry.WardPillShieldCharges).add()
                    .append(new KeyedCodec<>("WardPill-Max-Stored-Charges", Codec.INTEGER),
                            (entry, value) -> entry.WardPillMaxStoredCharges = value,
                            entry -> entry.WardPillMaxStoredCharges).add()
                    .append(new KeyedCodec<>("Description-WardPill", Codec.STRING),
                            (entry, value) -> entry.WardPillDesc = value,
                            entry -> entry.WardPillDesc).add()

                    .append(new KeyedCodec<>("ClearMindPill-Charges", Codec.INTEGER),
                            (entry, value) -> entry.ClearMindPillCharges = value,
                            entry -> entry.ClearMindPillCharges).add()
                    .append(new KeyedCodec<>("ClearMindPill-Max-Stored-Charges", Codec.INTEGER),
                            (entry, value) -> entry.ClearMindPillMaxStoredCharges = value,
                            entry -> entry.ClearMindPillMaxStoredCharges).add()
                    .append(new KeyedCodec<>("Description-ClearMindPill", Codec.STRING),
                            (entry, value) -> entry.ClearMindPillDesc = value,
                            entry -> entry.ClearMindPillDesc).add()

                    .append(new KeyedCodec<>("Description-MendingPill", Codec.STRING),
                            (entry, value) -> entry.MendingPillDesc = value,
                            entry -> entry.MendingPillDesc).add()

                    .append(new KeyedCodec<>("Alchemy-Enabled", Codec.BOOLEAN),
                            (entry, value) -> entry.AlchemyEnabled = value,
                            entry -> entry.AlchemyEnabled).add()
                    .append(new KeyedCodec<>("Cauldron-Interaction-Radius-Blocks", Codec.FLOAT),
                            (entry, value) -> entry.CauldronInteractionRadiusBlocks = value,
                            entry -> entry.CauldronInteractionRadiusBlocks).add()

                    .append(new KeyedCodec<>("Herbs-Required-Per-Refine", Codec.INTEGER),
                            (entry, value) -> entry.HerbsRequiredPerRefine = value,
                            entry -> entry.HerbsRequiredPerRefine).add()
                    .append(new KeyedCodec<>("Refine-Duration-Seconds", Codec.FLOAT),
                            (entry, value) -> entry.RefineDurationSeconds = value,
                            entry -> entry.RefineDurationSeconds).add()
                    .append(new KeyedCodec<>("Refine-Tick-Interval-Seconds", Codec.FLOAT),
                            (entry, value) -> entry.RefineTickIntervalSeconds = value,
                            entry -> entry.RefineTickIntervalSeconds).add()
                    .append(new KeyedCodec<>("Refine-Qi-Drain-Per-Second", Codec.FLOAT),
                            (entry, value) -> entry.RefineQiDrainPerSecond = value,
                            entry -> entry.RefineQiDrainPerSecond).add()
                    .append(new KeyedCodec<>("Refine-Minimum-Qi-To-Start", Codec.FLOAT),
                            (entry, value) -> entry.RefineMinimumQiToStart = value,
                            entry -> entry.RefineMinimumQiToStart).add()

                    .append(new KeyedCodec<>("Refine-Base-Failure-Chance", Codec.FLOAT),
                            (entry, value) -> entry.RefineBaseFailureChance = value,
                            entry -> entry.RefineBaseFailureChance).add()
                    .append(new KeyedCodec<>("Refine-Min-Failure-Chance", Codec.FLOAT),
                            (entry, value) -> entry.RefineMinFailureChance = value,
                            entry -> entry.RefineMinFailureChance).add()
                    .append(new KeyedCodec<>("Refine-Mastery-Failure-Reduction-At-Max", Codec.FLOAT),
                            (entry, value) -> entry.RefineMasteryFailureReductionAtMax = value,
                            entry -> entry.RefineMasteryFailureReductionAtMax).add()
                    .append(new KeyedCodec<>("Refine-HerbQuality-Failure-Reduction", Codec.FLOAT),
                            (entry, value) -> entry.RefineHerbQualityFailureReduction = value,
                            entry -> entry.RefineHerbQualityFailureReduction).add()

                    .append(new KeyedCodec<>("Refine-Botch-Chance-Of-Failure", Codec.FLOAT),
                            (entry, value) -> entry.RefineBotchChanceOfFailure = value,
                            entry -> entry.RefineBotchChanceOfFailure).add()
                    .append(new KeyedCodec<>("Refine-Botch-Explosion-Damage-Percent-Of-Max-Health", Codec.FLOAT),
                            (entry, value) -> entry.RefineBotchExplosionDamagePercentOfMaxHealth = value,
                            entry -> entry.RefineBotchExplosionDamagePercentOfMaxHealth).add()
                    .append(new KeyedCodec<>("Refine-Botch-Explosion-Lethal", Codec.BOOLEAN),
                            (entry, value) -> entry.RefineBotchExplosionLethal = value,
                            entry -> entry.RefineBotchExplosionLethal).add()

                    .append(new KeyedCodec<>("Description-Alchemy", Codec.STRING),
                            (entry, value) -> entry.AlchemyDesc = value,
                            entry -> entry.AlchemyDesc).add()

                    .append(new KeyedCodec<>("Grade-Herb-Weight", Codec.FLOAT),
                            (entry, value) -> entry.GradeHerbWeight = value,
                            entry -> entry.GradeHerbWeight).add()
                    .append(new KeyedCodec<>("Grade-Mastery-Weight", Codec.FLOAT),
                            (entry, value) -> entry.GradeMasteryWeight = value,
                            entry -> entry.GradeMasteryWeight).add()
                    .append(new KeyedCodec<>("Grade-Random-Jitter", Codec.FLOAT),
                            (entry, value) -> entry.GradeRandomJitter = value,
                            entry -> entry.GradeRandomJitter).add()

                    .append(new KeyedCodec<>("Grade-Threshold-Mid", Codec.FLOAT),
                            (entry, value) -> entry.GradeThresholdMid = value,
                            entry -> entry.GradeThresholdMid).add()
                    .append(new KeyedCodec<>("Grade-Threshold-High", Codec.FLOAT),
                            (entry, value) -> entry.GradeThresholdHigh = value,
                            entry -> entry.GradeThresholdHigh).add()
                    .append(new KeyedCodec<>("Grade-Threshold-Perfect", Codec.FLOAT),
                            (entry, value) -> entry.GradeThresholdPerfect = value,
                            entry -> entry.GradeThresholdPerfect).add()

                    .append(new KeyedCodec<>("Grade-Potency-Low", Codec.FLOAT),
                            (entry, value) -> entry.GradePotencyLow = value,
                            entry -> entry.GradePotencyLow).add()
                    .append(new KeyedCodec<>("Grade-Potency-Mid", Codec.FLOAT),
                            (entry, value) -> entry.GradePotencyMid = value,
                            entry -> entry.GradePotencyMid).add()
                    .append(new KeyedCodec<>("Grade-Potency-High", Codec.FLOAT),
                            (entry, value) -> entry.GradePotencyHigh = value,
                            entry -> entry.GradePotencyHigh).add()
                    .append(new KeyedCodec<>("Grade-Potency-Perfect", Codec.FLOAT),
                            (entry, value) -> entry.GradePotencyPerfect = value,
                            entry -> entry.GradePotencyPerfect).add()

                    .append(new KeyedCodec<>("Description-AlchemyGrade", Codec.STRING),
                            (entry, value) -> entry.AlchemyGradeDesc = value,
                            entry -> entry.AlchemyGradeDesc).add()

                    .append(new KeyedCodec<>("Mastery-Max-Level", Codec.INTEGER),
                            (entry, value) -> entry.MasteryMaxLevel = value,
                            entry -> entry.MasteryMaxLevel).add()
                    .append(new KeyedCodec<>("Mastery-Base-Xp-Requirement", Codec.FLOAT),
                            (entry, value) -> entry.MasteryBaseXpRequirement = value,
                            entry -> entry.MasteryBaseXpRequirement).add()
                    .append(new KeyedCodec<>("Mastery-Xp-Growth-Rate", Codec.FLOAT),
                            (entry, value) -> entry.MasteryXpGrowthRate = value,
                            entry -> entry.MasteryXpGrowthRate).add()
                    .append(new KeyedCodec<>("Mastery-Xp-Per-Success", Codec.FLOAT),
                            (entry, value) -> entry.MasteryXpPerSuccess = value,
                            entry -> entry.MasteryXpPerSuccess).add()
                    .append(new KeyedCodec<>("Mastery-Xp-Per-Grade-Step", Codec.FLOAT),
                            (entry, value) -> entry.MasteryXpPerGradeStep = value,
                            entry -> entry.MasteryXpPerGradeStep).add()
                    .append(new KeyedCodec<>("Mastery-Xp-Failure-Fraction", Codec.FLOAT),
                            (entry, value) -> entry.MasteryXpFailureFraction = value,
                            entry -> entry.MasteryXpFailureFraction).add()

                    .append(new KeyedCodec<>("Description-AlchemyMastery", Codec.STRING),
                            (entry, value) -> entry.AlchemyMasteryDesc = value,
                            entry -> entry.AlchemyMasteryDesc).add()
                    .build();

    /**
     * Nothing here reassigns this field. ifConfigUpdate compares ConfigName against it ignoring
     * case, so a stored name that differs only in letter case is kept exactly as stored.
     */
    private String ConfigNameDefault = "Alchemy Config";
    private String ConfigName = ConfigNameDefault;

    /**
     * Compared by ifConfigUpdate, which only raises a stored version that is lower than this
     * value. Stored 2 becomes 3 and counts as an update; stored 5 stays 5 and counts as no change.
     * Raising this number therefore makes every older saved config report an update once.
     */
    private final int ConfigVersionDefault = 3;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * The Qi and Clarity pill numbers pass through their getters unclamped, so a zero or negative
     * value from stored data reaches callers as is.
     */
    private float QiPillGainMultiplier = 1.5f;
    private float QiPillDurationSeconds = 300.0f;
    /**
     * For each description pair, the codec reads and writes the plain field. ifConfigUpdate
     * restores the Default whenever the two differ beyond letter case, so any edit to this text in
     * stored data is lost on that call.
     */
    private String QiPillDescDefault = "The Qi Gathering Pill multiplies every source of cultivation Qi (meditation drain and absorbed cores) by QiPill-Gain-Multiplier for QiPill-Duration-Seconds after consumption. Re-consuming refreshes the timer.";
    private String QiPillDesc = QiPillDescDefault;

    private float ClarityPillRitualSpeedMultiplier = 0.75f;
    private float ClarityPillDurationSeconds = 300.0f;
    private String ClarityPillDescDefault = "The Clarity Pill multiplies breakthrough/advancement ritual durations by ClarityPill-Ritual-Speed-Multiplier (below 1 = faster) for ClarityPill-Duration-Seconds after consumption. Stacks multiplicatively with race and skill tree ritual-speed bonuses.";
    private String ClarityPillDesc = ClarityPillDescDefault;

    /**
     * The Ward and Clear-Mind charge counts are also returned raw. Nothing in this class checks
     * that a per-pill charge count stays at or below the matching max stored count.
     */
    private int WardPillShieldCharges = 1;
    private int WardPillMaxStoredCharges = 3;
    private String WardPillDescDefault = "Each Tribulation Ward Pill banks WardPill-Shield-Charges shield charge(s), up to WardPill-Max-Stored-Charges stored at once. Every charge fully negates the damage of one tribulation lightning strike (the bolt still falls). Charges persist until used.";
    private String WardPillDesc = WardPillDescDefault;

    private int ClearMindPillCharges = 1;
    private int ClearMindPillMaxStoredCharges = 3;
    private String ClearMindPillDescDefault = "Each Clear-Mind Pill banks ClearMindPill-Charges charge(s), up to ClearMindPill-Max-Stored-Charges stored at once. Every charge holds the cultivator's composure through one Heart-Devil Trial pulse (that pulse drains no composure, though the inner demon still appears). Charges persist until used.";
    private String ClearMindPillDesc = ClearMindPillDescDefault;

    /**
     * Only description text is kept for this pill in this class. The numeric keys the text names
     * are not fields here, and no getter for them exists in this file.
     */
    private String MendingPillDescDefault = "The Meridian-Mending Pill reduces the DEEPEST (longest-remaining) Meridian Injury a cultivator carries by MendingPill-Seconds (see MeridianConfig, alongside every other Meridian Injury number) times this pill's grade potency. If that fully clears it, the remainder spills into the next-deepest injury, up to MendingPill-Max-Injuries-Touched distinct injuries per pill. Refuses to be consumed - wasting nothing - if the cultivator is not carrying any Meridian Injury at all.";
    private String MendingPillDesc = MendingPillDescDefault;

    private boolean AlchemyEnabled = true;
    /**
     * The getters floor these values: the radius at 0.5 blocks, herbs at 1, duration at 1 second
     * and the tick interval at 0.25 seconds. Qi drain and the starting Qi threshold are floored at
     * 0. None of these values has an upper bound.
     */
    private float CauldronInteractionRadiusBlocks = 4.0f;
    private int HerbsRequiredPerRefine = 3;
    private float RefineDurationSeconds = 60.0f;
    private float RefineTickIntervalSeconds = 1.0f;
    private float RefineQiDrainPerSecond = 2.0f;
    private float RefineMinimumQiToStart = 20.0f;

    /**
     * The base and minimum chances are clamped to 0..1 on read. The two reductions are only
     * floored at 0, so a reduction larger than the base chance (for example 0.5 against 0.35) is
     * not limited by this class.
     */
    private float RefineBaseFailureChance = 0.35f;
    private float RefineMinFailureChance = 0.05f;
    private float RefineMasteryFailureReductionAtMax = 0.25f;
    private float RefineHerbQualityFailureReduction = 0.15f;

    /**
     * The botch chance is clamped to 0..1. The explosion damage is held as 12.0, not as a 0..1
     * fraction like the chance fields, and its getter only floors it at 0.
     */
    private float RefineBotchChanceOfFailure = 0.30f;
    private float RefineBotchExplosionDamagePercentOfMaxHealth = 12.0f;
    private boolean RefineBotchExplosionLethal = false;

    private String AlchemyDescDefault = "Alchemy-Enabled is the master toggle for the Pill Cauldron. Place one with the Pill Cauldron Flag, then /cultivation alchemy refine <qigain|ritualspeed|tribulationshield|clearmind> while within Cauldron-Interaction-Radius-Blocks of it to begin refining that Cultivation_*Pill - it consumes Herbs-Required-Per-Refine Spirit Herbs from your inventory immediately (their loss is the cost of even a cancelled or interrupted attempt) and seats you into a Refine-Duration-Seconds ritual, checked every Refine-Tick-Interval-Seconds, that drains Refine-Qi-Drain-Per-Second of Qi the whole time it runs (Refine-Minimum-Qi-To-Start is the floor checked only at the start). Wandering more than the interaction radius from the cauldron, or running out of Qi mid-ritual, interrupts it immediately into a failed roll - exactly as bad as failing the ritual outright, never worse, but never a clean escape either; /cultivation alchemy cancel is the only way to stop without risking that roll, and still loses the herbs already spent. A completed ritual rolls Refine-Base-Failure-Chance minus Refine-Mastery-Failure-Reduction-At-Max (scaled by mastery) and Refine-HerbQuality-Failure-Reduction (scaled by herb quality), floored at Refine-Min-Failure-Chance. Refine-Botch-Chance-Of-Failure of every failure (not every attempt) botches the flame outright: the alchemist takes Refine-Botch-Explosion-Damage-Percent-Of-Max-Health damage (through the normal damage pipeline, non-lethal unless Refine-Botch-Explosion-Lethal is on) through the same DamageSystems.executeDamage path tribulation lightning uses. A plain failure (no botch) only wastes the herbs.";
    private String AlchemyDesc = AlchemyDescDefault;

    /**
     * The weights and the jitter are each floored at 0 and are not normalized here. The defaults
     * happen to sum to 1.0 (0.6 + 0.4), but a stored pair such as 3 and 1 is returned as 3 and 1.
     */
    private float GradeHerbWeight = 0.6f;
    private float GradeMasteryWeight = 0.4f;
    private float GradeRandomJitter = 0.12f;
    /**
     * The thresholds are returned raw, with no check that Mid < High < Perfect. The defaults
     * ascend: 0.3, 0.6, 0.85.
     */
    private float GradeThresholdMid = 0.3f;
    private float GradeThresholdHigh = 0.6f;
    private float GradeThresholdPerfect = 0.85f;
    /**
     * The potencies are floored at 0 on read and are looked up per grade through getGradePotency.
     */
    private float GradePotencyLow = 1.0f;
    private float GradePotencyMid = 1.3f;
    private float GradePotencyHigh = 1.7f;
    private float GradePotencyPerfect = 2.2f;

    private String AlchemyGradeDescDefault = "A refined pill's grade (low/mid/high/perfect) is rolled from a 0..1 quality score: the herbs' average AlchemyHerbMetadata quality weighted by Grade-Herb-Weight, plus the alchemist's alchemy-mastery ladder fraction weighted by Grade-Mastery-Weight (the two weights are normalized against each other), plus up to +/-Grade-Random-Jitter of randomness, banded by Grade-Threshold-Mid/-High/-Perfect. The grade then multiplies the pill's DURATION (or banked charges, for the two charge-based pills) by Grade-Potency-Low/-Mid/-High/-Perfect - never its raw magnitude, so a low-grade pill is the same strength for less time rather than a weaker pill.";
    private String AlchemyGradeDesc = AlchemyGradeDescDefault;

    /**
     * The mastery getters clamp as follows: max level to at least 1, base XP to at least 1.0,
     * growth rate to 1.0..2.0, XP per success and per grade step to at least 0, and the failure
     * fraction to 0..1.
     */
    private int MasteryMaxLevel = 50;
    private float MasteryBaseXpRequirement = 40.0f;
    private float MasteryXpGrowthRate = 1.08f;
    private float MasteryXpPerSuccess = 15.0f;
    private float MasteryXpPerGradeStep = 8.0f;
    private float MasteryXpFailureFraction = 0.25f;

    private String AlchemyMasteryDescDefault = "Alchemy mastery (丹道境界): the ladder a cultivator climbs by refining pills, independent of the Qi realms and every other track in this mod. A successful refine banks Mastery-Xp-Per-Success plus Mastery-Xp-Per-Grade-Step per grade above low; a failed-but-not-botched attempt banks Mastery-Xp-Failure-Fraction of that; a botched attempt banks nothing. Levels cost Mastery-Base-Xp-Requirement x Mastery-Xp-Growth-Rate^(level-1), the same curve Fist-Arts uses, up to Mastery-Max-Level. The ladder feeds straight back into the grade roll and the failure chance - see Description-AlchemyGrade and Description-Alchemy.";
    private String AlchemyMasteryDesc = AlchemyMasteryDescDefault;

    /**
     * Receives whatever is decoded under the single-space key. The codec's getter for that key
     * always encodes a literal " ", not this field, so the stored entry is rewritten as a space
     * every time it is saved.
     */
    private String Space = " ";

    /**
     * Brings the name, version and every description string back to their built-in values, and
     * leaves all numeric and boolean tuning untouched, so user balance edits survive. It must run
     * after decoding for the restored values to replace what was loaded.
     */
    public boolean ifConfigUpdate()
    {
        // Only ever set to true. Every check below runs with no early return, so a single call
        // resets all stale fields together rather than stopping at the first one.
        boolean configUpdated = false;

        // Compared ignoring case: "alchemy config" counts as a match and is kept, while any other
        // text is replaced and flags an update.
        if(!(ConfigName.equalsIgnoreCase(ConfigNameDefault)))
        {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }

        // Only an older stored version triggers this branch. Equal or newer versions leave both
        // the field and the flag unchanged.
        if(ConfigVersionDefault > ConfigVersion)
        {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        // Each description check calls equalsIgnoreCase on the stored field itself, so it needs
        // that field to be non-null when the method runs.
        if(!(QiPillDesc.equalsIgnoreCase(QiPillDescDefault)))
        {
            configUpdated = true;
            QiPillDesc = QiPillDescDefault;
        }
        if(!(ClarityPillDesc.equalsIgnoreCase(ClarityPillDescDefault)))
        {
            configUpdated = true;
            ClarityPillDesc = ClarityPillDescDefault;
        }
        if(!(WardPillDesc.equalsIgnoreCase(WardPillDescDefault)))
        {
            configUpdated = true;
            WardPillDesc = WardPillDescDefault;
        }
        if(!(ClearMindPillDesc.equalsIgnoreCase(ClearMindPillDescDefault)))
        {
            configUpdated = true;
            ClearMindPillDesc = ClearMindPillDescDefault;
        }
        // This is the only description check that treats null as differing. A null MendingPillDesc
        // is replaced by the default and counts as an update instead of reaching equalsIgnoreCase.
        if(MendingPillDesc == null || !(MendingPillDesc.equalsIgnoreCase(MendingPillDescDefault)))
        {
            configUpdated = true;
            MendingPillDesc = MendingPillDescDefault;
        }
        if(!(AlchemyDesc.equalsIgnoreCase(AlchemyDescDefault)))
        {
            configUpdated = true;
            AlchemyDesc = AlchemyDescDefault;
        }
        if(!(AlchemyGradeDesc.equalsIgnoreCase(AlchemyGradeDescDefault)))
        {
            configUpdated = true;
            AlchemyGradeDesc = AlchemyGradeDescDefault;
        }
        if(!(AlchemyMasteryDesc.equalsIgnoreCase(AlchemyMasteryDescDefault)))
        {
            configUpdated = true;
            AlchemyMasteryDesc = AlchemyMasteryDescDefault;
        }

        // True when at least one field was reset, so the caller can tell that this instance no
        // longer matches the data it was decoded from.
        return configUpdated;
    }

    /**
     * These accessors from here through the Clear-Mind charges read and write the raw fields
     * without any bounds.
     */
    public float getQiPillGainMultiplier() { return QiPillGainMultiplier; }
    public void setQiPillGainMultiplier(float value) { this.QiPillGainMultiplier = value; }

    public float getQiPillDurationSeconds() { return QiPillDurationSeconds; }
    public void setQiPillDurationSeconds(float value) { this.QiPillDurationSeconds = value; }

    public float getClarityPillRitualSpeedMultiplier() { return ClarityPillRitualSpeedMultiplier; }
    public void setClarityPillRitualSpeedMultiplier(float value) { this.ClarityPillRitualSpeedMultiplier = value; }

    public float getClarityPillDurationSeconds() { return ClarityPillDurationSeconds; }
    public void setClarityPillDurationSeconds(float value) { this.ClarityPillDurationSeconds = value; }

    public int getWardPillShieldCharges() { return WardPillShieldCharges; }
    public void setWardPillShieldCharges(int value) { this.WardPillShieldCharges = value; }

    public int getWardPillMaxStoredCharges() { return WardPillMaxStoredCharges; }
    public void setWardPillMaxStoredCharges(int value) { this.WardPillMaxStoredCharges = value; }

    public int getClearMindPillCharges() { return ClearMindPillCharges; }
    public void setClearMindPillCharges(int value) { this.ClearMindPillCharges = value; }

    public int getClearMindPillMaxStoredCharges() { return ClearMindPillMaxStoredCharges; }
    public void setClearMindPillMaxStoredCharges(int value) { this.ClearMindPillMaxStoredCharges = value; }

    public boolean isAlchemyEnabled() { return AlchemyEnabled; }
    public void setAlchemyEnabled(boolean value) { this.AlchemyEnabled = value; }

    /**
     * Example: a stored radius of 0.2 reads as 0.5, but the field and the encoded value stay 0.2
     * because the setter and the codec bypass this clamp.
     */
    public float getCauldronInteractionRadiusBlocks() { return Math.max(0.5f, CauldronInteractionRadiusBlocks); }
    public void setCauldronInteractionRadiusBlocks(float value) { this.CauldronInteractionRadiusBlocks = value; }

    /**
     * Example: a stored 0 or -3 herbs reads as 1, so a refine that depends on this value always
     * uses at least one herb.
     */
    public int getHerbsRequiredPerRefine() { return Math.max(1, HerbsRequiredPerRefine); }
    public void setHerbsRequiredPerRefine(int value) { this.HerbsRequiredPerRefine = value; }

    /**
     * A duration of 0 or less reads as 1 second.
     */
    public float getRefineDurationSeconds() { return Math.max(1.0f, RefineDurationSeconds); }
    public void setRefineDurationSeconds(float value) { this.RefineDurationSeconds = value; }

    /**
     * Example: 0.1 reads as 0.25, so the tick interval seen by callers is never below a quarter
     * second.
     */
    public float getRefineTickIntervalSeconds() { return Math.max(0.25f, RefineTickIntervalSeconds); }
    public void setRefineTickIntervalSeconds(float value) { this.RefineTickIntervalSeconds = value; }

    /**
     * Negative drain reads as 0, so this value never adds Qi. The same floor applies to the
     * starting threshold below.
     */
    public float getRefineQiDrainPerSecond() { return Math.max(0.0f, RefineQiDrainPerSecond); }
    public void setRefineQiDrainPerSecond(float value) { this.RefineQiDrainPerSecond = value; }

    public float getRefineMinimumQiToStart() { return Math.max(0.0f, RefineMinimumQiToStart); }
    public void setRefineMinimumQiToStart(float value) { this.RefineMinimumQiToStart = value; }

    /**
     * Clamped on both sides: 1.4 reads as 1.0 and -0.2 reads as 0.0. The minimum chance below uses
     * the same 0..1 clamp.
     */
    public float getRefineBaseFailureChance() { return Math.max(0.0f, Math.min(1.0f, RefineBaseFailureChance)); }
    public void setRefineBaseFailureChance(float value) { this.RefineBaseFailureChance = value; }

    public float getRefineMinFailureChance() { return Math.max(0.0f, Math.min(1.0f, RefineMinFailureChance)); }
    public void setRefineMinFailureChance(float value) { this.RefineMinFailureChance = value; }

    /**
     * Floored at 0 with no upper bound, so the value read here is never negative and cannot raise
     * a chance. The herb-quality reduction below follows the same rule.
     */
    public float getRefineMasteryFailureReductionAtMax() { return Math.max(0.0f, RefineMasteryFailureReductionAtMax); }
    public void setRefineMasteryFailureReductionAtMax(float value) { this.RefineMasteryFailureReductionAtMax = value; }

    public float getRefineHerbQualityFailureReduction() { return Math.max(0.0f, RefineHerbQualityFailureReduction); }
    public void setRefineHerbQualityFailureReduction(float value) { this.RefineHerbQualityFailureReduction = value; }

    /**
     * Clamped to 0..1, so a stored 1.5 reads as 1.0.
     */
    public float getRefineBotchChanceOfFailure() { return Math.max(0.0f, Math.min(1.0f, RefineBotchChanceOfFailure)); }
    public void setRefineBotchChanceOfFailure(float value) { this.RefineBotchChanceOfFailure = value; }

    /**
     * Floored at 0 only: a stored 150.0 is returned as 150.0.
     */
    public float getRefineBotchExplosionDamagePercentOfMaxHealth() { return Math.max(0.0f, RefineBotchExplosionDamagePercentOfMaxHealth); }
    public void setRefineBotchExplosionDamagePercentOfMaxHealth(float value) { this.RefineBotchExplosionDamagePercentOfMaxHealth = value; }

    public boolean isRefineBotchExplosionLethal() { return RefineBotchExplosionLethal; }
    public void setRefineBotchExplosionLethal(boolean value) { this.RefineBotchExplosionLethal = value; }

    /**
     * Negative weights read as 0. If both weights are stored negative, both read as 0.
     */
    public float getGradeHerbWeight() { return Math.max(0.0f, GradeHerbWeight); }
    public void setGradeHerbWeight(float value) { this.GradeHerbWeight = value; }

    public float getGradeMasteryWeight() { return Math.max(0.0f, GradeMasteryWeight); }
    public void setGradeMasteryWeight(float value) { this.GradeMasteryWeight = value; }

    public float getGradeRandomJitter() { return Math.max(0.0f, GradeRandomJitter); }
    public void setGradeRandomJitter(float value) { this.GradeRandomJitter = value; }

    /**
     * No clamp on any threshold, so a negative or out-of-order value is passed on unchanged.
     */
    public float getGradeThresholdMid() { return GradeThresholdMid; }
    public void setGradeThresholdMid(float value) { this.GradeThresholdMid = value; }

    public float getGradeThresholdHigh() { return GradeThresholdHigh; }
    public void setGradeThresholdHigh(float value) { this.GradeThresholdHigh = value; }

    public float getGradeThresholdPerfect() { return GradeThresholdPerfect; }
    public void setGradeThresholdPerfect(float value) { this.GradeThresholdPerfect = value; }

    /**
     * Negative potency reads as 0. The same floor applies to the Mid, High and Perfect potencies
     * below.
     */
    public float getGradePotencyLow() { return Math.max(0.0f, GradePotencyLow); }
    public void setGradePotencyLow(float value) { this.GradePotencyLow = value; }

    public float getGradePotencyMid() { return Math.max(0.0f, GradePotencyMid); }
    public void setGradePotencyMid(float value) { this.GradePotencyMid = value; }

    public float getGradePotencyHigh() { return Math.max(0.0f, GradePotencyHigh); }
    public void setGradePotencyHigh(float value) { this.GradePotencyHigh = value; }

    public float getGradePotencyPerfect() { return Math.max(0.0f, GradePotencyPerfect); }
    public void setGradePotencyPerfect(float value) { this.GradePotencyPerfect = value; }

    /**
     * Picks the clamped potency getter for the given grade. With the defaults, MID returns 1.3,
     * and a stored -1 for PERFECT returns 0. A null grade throws a NullPointerException from the
     * switch.
     */
    public float getGradePotency(PillGrade grade) {
        return switch (grade) {
            case LOW -> getGradePotencyLow();
            case MID -> getGradePotencyMid();
            case HIGH -> getGradePotencyHigh();
            case PERFECT -> getGradePotencyPerfect();
        };
    }

    /**
     * A stored 0 or negative level cap reads as 1.
     */
    public int getMasteryMaxLevel() { return Math.max(1, MasteryMaxLevel); }
    public void setMasteryMaxLevel(int value) { this.MasteryMaxLevel = value; }

    /**
     * Example: 0.5 reads as 1.0, so the base requirement is never below one XP.
     */
    public float getMasteryBaseXpRequirement() { return Math.max(1.0f, MasteryBaseXpRequirement); }
    public void setMasteryBaseXpRequirement(float value) { this.MasteryBaseXpRequirement = value; }

    /**
     * Clamped to 1.0..2.0: 2.5 reads as 2.0 and 0.9 reads as 1.0, so the rate read here is never
     * below 1.
     */
    public float getMasteryXpGrowthRate() { return Math.max(1.0f, Math.min(2.0f, MasteryXpGrowthRate)); }
    public void setMasteryXpGrowthRate(float value) { this.MasteryXpGrowthRate = value; }

    /**
     * Negative XP per success reads as 0. The per-grade-step value below is floored the same way.
     */
    public float getMasteryXpPerSuccess() { return Math.max(0.0f, MasteryXpPerSuccess); }
    public void setMasteryXpPerSuccess(float value) { this.MasteryXpPerSuccess = value; }

    public float getMasteryXpPerGradeStep() { return Math.max(0.0f, MasteryXpPerGradeStep); }
    public void setMasteryXpPerGradeStep(float value) { this.MasteryXpPerGradeStep = value; }

    /**
     * Clamped to 0..1: a stored 1.2 reads as 1.0 and -0.1 reads as 0.0.
     */
    public float getMasteryXpFailureFraction() { return Math.max(0.0f, Math.min(1.0f, MasteryXpFailureFraction)); }
    public void setMasteryXpFailureFraction(float value) { this.MasteryXpFailureFraction = value; }
}
