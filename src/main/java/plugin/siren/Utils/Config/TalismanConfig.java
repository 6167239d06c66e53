/*
 * Holds the tunable settings for talisman inscription, grading, the two concealment durations and
 * mastery progression, together with the codec that ties each setting to a named key. Decoding
 * starts from a fresh instance, so the field initializers are the starting values, and the codec's
 * setter lambdas then write decoded values straight into the fields. Getters clamp most numbers
 * into a usable range on every read. Setters and the codec store raw values, so an out-of-range
 * number stays in the stored data but never reaches a caller through a getter. ifConfigUpdate puts
 * back the name, raises the version to its floor, restores the fixed description texts and reports
 * whether it changed anything.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import plugin.siren.Utils.Talisman.TalismanGrade;

/**
 * Each setting is a private field with a getter and setter pair. getGradeCharges and
 * getGradePotency route a TalismanGrade to the matching clamped per-grade getter, so callers
 * holding a grade need not pick the getter themselves.
 */
public class TalismanConfig {

    /**
     * Built from one append/add pair per key. The first lambda stores a decoded value into its
     * field and the second reads the field for encoding. Both lambdas touch fields directly and
     * skip the getter clamps, so a radius of 0.1 decodes and re-encodes as 0.1 even though
     * getDeskInteractionRadiusBlocks returns 0.5. The blank-named key stores into Space, but its
     * getter returns a literal single space, so encoding emits that space whatever Space holds.
     * Keys are matched as exact strings, so renaming one changes which stored entry feeds the
     * field.
     */
    public static final BuilderCodec<TalismanConfig> CODEC =
            ((BuilderCodec.Builder)
                    BuilderCodec.builder(TalismanConfig.class, TalismanConfig::new)
                            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                                    (c, v) -> c.ConfigName = v,
                                    c -> c.ConfigName)
                            .add()
                            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                                    (c, v) -> c.ConfigVersion = v,
                                    c -> c.ConfigVersion)
                            .add()
                            .append(new KeyedCodec<>(" ", Codec.STRING),
                                    (c, v) -> c.Space = v,
                                    c -> " ")
                            .add()


                            .append(new KeyedCodec<>("Talisman-Enabled", Codec.BOOLEAN),
                                    (c, v) -> c.TalismanEnabled = v,
                                    c -> c.TalismanEnabled)
                            .add()
                            .append(new KeyedCodec<>("Desk-Interaction-Radius-Blocks", Codec.FLOAT),
                                    (c, v) -> c.DeskInteractionRadiusBlocks = v,
                                    c -> c.DeskInteractionRadiusBlocks)
                            .add()
                            .append(new KeyedCodec<>("Materials-Required-Per-Inscribe", Codec.INTEGER),
                                    (c, v) -> c.MaterialsRequiredPerInscribe = v,
                                    c -> c.MaterialsRequiredPerInscribe)
                            .add()
                            .append(new KeyedCodec<>("Inscribe-Duration-Seconds", Codec.FLOAT),
                                    (c, v) -> c.InscribeDurationSeconds = v,
                                    c -> c.InscribeDurationSeconds)
                            .add()
                            .append(new KeyedCodec<>("Inscribe-Tick-Interval-Seconds", Codec.FLOAT),
                                    (c, v) -> c.InscribeTickIntervalSeconds = v,
                                    c -> c.InscribeTickIntervalSeconds)
                            .add()
                            .append(new KeyedCodec<>("Inscribe-Qi-Drain-Per-Second", Codec.FLOAT),
                                    (c, v) -> c.InscribeQiDrainPerSecond = v,
                                    c -> c.InscribeQiDrainPerSecond)
                            .add()
                            .append(new KeyedCodec<>("Inscribe-Minimum-Qi-To-Start", Codec.FLOAT),
                                    (c, v) -> c.InscribeMinimumQiToStart = v,
                                    c -> c.InscribeMinimumQiToStart)
                            .add()
                            .append(new KeyedCodec<>("Inscribe-Base-Failure-Chance", Codec.FLOAT),
                                    (c, v) -> c.InscribeBaseFailureChance = v,
                                    c -> c.InscribeBaseFailureChance)
                            .add()
                            .append(new KeyedCodec<>("Inscribe-Min-Failure-Chance", Codec.FLOAT),
                                    (c, v) -> c.InscribeMinFailureChance = v,
                                    c -> c.InscribeMinFailureChance)
                            .add()
                            .append(new KeyedCodec<>("Inscribe-Mastery-Failure-Reduction-At-Max", Codec.FLOAT),
                                    (c, v) -> c.InscribeMasteryFailureReductionAtMax = v,
                                    c -> c.InscribeMasteryFailureReductionAtMax)
                            .add()
                            .append(new KeyedCodec<>("Inscribe-Botch-Chance-Of-Failure", Codec.FLOAT),
                                    (c, v) -> c.InscribeBotchChanceOfFailure = v,
                                    c -> c.InscribeBotchChanceOfFailure)
                            .add()
                            .append(new KeyedCodec<>("Inscribe-Botch-Explosion-Damage-Percent-Of-Max-Health",
                                            Codec.FLOAT),
                                    (c, v) -> c.InscribeBotchExplosionDamagePercentOfMaxHealth = v,
                                    c -> c.InscribeBotchExplosionDamagePercentOfMaxHealth)
                            .add()
                            .append(new KeyedCodec<>("Inscribe-Botch-Explosion-Lethal", Codec.BOOLEAN),
                                    (c, v) -> c.InscribeBotchExplosionLethal = v,
                                    c -> c.InscribeBotchExplosionLethal)
                            .add()
                            .append(new KeyedCodec<>("Description-Talisman", Codec.STRING),
                                    (c, v) -> c.TalismanDesc = v,
                                    c -> c.TalismanDesc)
                            .add()


                            .append(new KeyedCodec<>("Grade-Mastery-Weight", Codec.FLOAT),
                                    (c, v) -> c.GradeMasteryWeight = v,
                                    c -> c.GradeMasteryWeight)
                            .add()
                            .append(new KeyedCodec<>("Grade-Affinity-Weight", Codec.FLOAT),
                                    (c, v) -> c.GradeAffinityWeight = v,
                                    c -> c.GradeAffinityWeight)
                            .add()
                            .append(new KeyedCodec<>("Grade-Random-Jitter", Codec.FLOAT),
                                    (c, v) -> c.GradeRandomJitter = v,
                                    c -> c.GradeRandomJitter)
                            .add()
                            .append(new KeyedCodec<>("Grade-Threshold-Mid", Codec.FLOAT),
                                    (c, v) -> c.GradeThresholdMid = v,
                                    c -> c.GradeThresholdMid)
                            .add()
                            .append(new KeyedCodec<>("Grade-Threshold-High", Codec.FLOAT),
                                    (c, v) -> c.GradeThresholdHigh = v,
                                    c -> c.GradeThresholdHigh)
                            .add()
                            .append(new KeyedCodec<>("Grade-Threshold-Perfect", Codec.FLOAT),
                                    (c, v) -> c.GradeThresholdPerfect = v,
                                    c -> c.GradeThresholdPerfect)
                            .add()
                            .append(new KeyedCodec<>("Grade-Charges-Low", Codec.INTEGER),
                                    (c, v) -> c.GradeChargesLow = v,
                                    c -> c.GradeChargesLow)
                            .add()
                            .append(new KeyedCodec<>("Grade-Charges-Mid", Codec.INTEGER),
                                    (c, v) -> c.GradeChargesMid = v,
                                    c -> c.GradeChargesMid)
                            .add()
                            .append(new KeyedCodec<>("Grade-Charges-High", Codec.INTEGER),
                                    (c, v) -> c.GradeChargesHigh = v,
                                    c -> c.GradeChargesHigh)
                            .add()
                            .append(new KeyedCodec<>("Grade-Charges-Perfect", Codec.INTEGER),
                                    (c, v) -> c.GradeChargesPerfect = v,
                                    c -> c.GradeChargesPerfect)
                            .add()
                            .append(new KeyedCodec<>("Grade-Potency-Low", Codec.FLOAT),
                                    (c, v) -> c.GradePotencyLow = v,
                                    c -> c.GradePotencyLow)
                            .add()
                            .append(new KeyedCodec<>("Grade-Potency-Mid", Codec.FLOAT),
                                    (c, v) -> c.GradePotencyMid = v,
                                    c -> c.GradePotencyMid)
                            .add()
                            .append(new KeyedCodec<>("Grade-Potency-High", Codec.FLOAT),
                                    (c, v) -> c.GradePotencyHigh = v,
                                    c -> c.GradePotencyHigh)
                            .add()
                            .append(new KeyedCodec<>("Grade-Potency-Perfect", Codec.FLOAT),
                                    (c, v) -> c.GradePotencyPerfect = v,
                                    c -> c.GradePotencyPerfect)
                            .add()
                            .append(new KeyedCodec<>("Description-TalismanGrade", Codec.STRING),
                                    (c, v) -> c.TalismanGradeDesc = v,
                                    c -> c.TalismanGradeDesc)
                            .add()


                            .append(new KeyedCodec<>("BreathConcealing-Base-Duration-Seconds", Codec.FLOAT),
                                    (c, v) -> c.BreathConcealingBaseDurationSeconds = v,
                                    c -> c.BreathConcealingBaseDurationSeconds)
                            .add()
                            .append(new KeyedCodec<>("Description-BreathConcealing", Codec.STRING),
                                    (c, v) -> c.BreathConcealingDesc = v,
                                    c -> c.BreathConcealingDesc)
                            .add()
                            .append(new KeyedCodec<>("Concealing-Base-Duration-Seconds", Codec.FLOAT),
                                    (c, v) -> c.ConcealingBaseDurationSeconds = v,
                                    c -> c.ConcealingBaseDurationSeconds)
                            .add()
                            .append(new KeyedCodec<>("Description-Concealing", Codec.STRING),
                                    (c, v) -> c.ConcealingDesc = v,
                                    c -> c.ConcealingDesc)
                            .add()


                            .append(new KeyedCodec<>("Mastery-Max-Level", Codec.INTEGER),
                                    (c, v) -> c.MasteryMaxLevel = v,
                                    c -> c.MasteryMaxLevel)
                            .add()
                            .append(new KeyedCodec<>("Mastery-Base-Xp-Requirement", Codec.FLOAT),
                                    (c, v) -> c.MasteryBaseXpRequirement = v,
                                    c -> c.MasteryBaseXpRequirement)
                            .add()
                            .append(new KeyedCodec<>("Mastery-Xp-Growth-Rate", Codec.FLOAT),
                                    (c, v) -> c.MasteryXpGrowthRate = v,
                                    c -> c.MasteryXpGrowthRate)
                            .add()
                            .append(new KeyedCodec<>("Mastery-Xp-Per-Success", Codec.FLOAT),
                                    (c, v) -> c.MasteryXpPerSuccess = v,
                                    c -> c.MasteryXpPerSuccess)
                            .add()
                            .append(new KeyedCodec<>("Mastery-Xp-Per-Grade-Step", Codec.FLOAT),
                                    (c, v) -> c.MasteryXpPerGradeStep = v,
                                    c -> c.MasteryXpPerGradeStep)
                            .add()
                            .append(new KeyedCodec<>("Mastery-Xp-Failure-Fraction", Codec.FLOAT),
                                    (c, v) -> c.MasteryXpFailureFraction = v,
                                    c -> c.MasteryXpFailureFraction)
                            .add()
                            .append(new KeyedCodec<>("Description-TalismanMastery", Codec.STRING),
                                    (c, v) -> c.TalismanMasteryDesc = v,
                                    c -> c.TalismanMasteryDesc)
                            .add())
                    .build();

    /**
     * ConfigName is compared against this reference name in ifConfigUpdate and starts out equal to
     * it.
     */
    private String ConfigNameDefault = "Talisman Config";
    private String ConfigName = ConfigNameDefault;

    /**
     * ifConfigUpdate only ever raises ConfigVersion to this floor and never lowers it, so a stored
     * version above 1 is kept.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean TalismanEnabled = true;

    /**
     * Raw radius as stored. Its getter never returns less than 0.5, so values below that affect
     * only the stored data.
     */
    private float DeskInteractionRadiusBlocks = 4.0F;

    private int MaterialsRequiredPerInscribe = 3;

    private float InscribeDurationSeconds = 60.0F;

    private float InscribeTickIntervalSeconds = 1.0F;

    private float InscribeQiDrainPerSecond = 2.0F;

    private float InscribeMinimumQiToStart = 20.0F;

    /**
     * The base, minimum and mastery-reduction values below make up the failure-chance settings.
     * The base and minimum getters each clamp to 0..1 on their own, and nothing in this class
     * compares them, so keeping the minimum at or below the base is left to the configured values.
     */
    private float InscribeBaseFailureChance = 0.35F;

    private float InscribeMinFailureChance = 0.05F;

    private float InscribeMasteryFailureReductionAtMax = 0.25F;

    /**
     * Read through a 0..1 clamp like the two chances above. The default is 0.30.
     */
    private float InscribeBotchChanceOfFailure = 0.30F;

    private float InscribeBotchExplosionDamagePercentOfMaxHealth = 12.0F;

    private boolean InscribeBotchExplosionLethal = false;

    /**
     * ifConfigUpdate restores this default whenever the stored description differs from it by more
     * than letter case. Edits made to the description in stored data therefore do not survive an
     * update pass, and changing the text means changing this default.
     */
    private String TalismanDescDefault = """
            Talisman-Enabled is the master toggle for the Talisman Desk. Place one with the Talisman Desk Flag, then /cultivation talisman inscribe <talisman> [element] while within Desk-Interaction-Radius-Blocks of it to begin inscribing that Cultivation_Talisman_* - it consumes Materials-Required-Per-Inscribe talisman papers from your inventory immediately (their loss is the cost of even a cancelled or interrupted attempt) and seats you into an Inscribe-Duration-Seconds ritual, checked every Inscribe-Tick-Interval-Seconds, that drains Inscribe-Qi-Drain-Per-Second of Qi the whole time it runs (Inscribe-Minimum-Qi-To-Start is the floor checked only at the start). Wandering more than the interaction radius from the desk, or running out of Qi mid-ritual, interrupts it immediately into a failed roll - exactly as bad as failing the ritual outright, never worse, but never a clean escape either; /cultivation talisman cancel is the only way to stop without risking that roll, and still loses the materials already spent. A completed ritual rolls Inscribe-Base-Failure-Chance minus Inscribe-Mastery-Failure-Reduction-At-Max (scaled by mastery), floored at Inscribe-Min-Failure-Chance. Inscribe-Botch-Chance-Of-Failure of every failure (not every attempt) botches the talisman outright: the inscriber takes Inscribe-Botch-Explosion-Damage-Percent-Of-Max-Health damage (non-lethal unless Inscribe-Botch-Explosion-Lethal is on) through the same DamageSystems.executeDamage path the Pill Cauldron's own botch uses. A plain failure (no botch) only wastes the materials.""";
    private String TalismanDesc = TalismanDescDefault;

    /**
     * The two grade weights and the jitter are only floored at 0 on read. No sum or ratio between
     * the weights is checked in this class.
     */
    private float GradeMasteryWeight = 0.5F;

    private float GradeAffinityWeight = 0.5F;
    private float GradeRandomJitter = 0.12F;

    /**
     * The grade thresholds are returned exactly as stored, with no clamp and no ordering check.
     * Their defaults rise 0.30, 0.60, 0.85, all inside 0..1.
     */
    private float GradeThresholdMid = 0.30F;
    private float GradeThresholdHigh = 0.60F;
    private float GradeThresholdPerfect = 0.85F;

    /**
     * Charges per grade. Each getter lifts values below 1 up to 1, so no grade yields zero or
     * negative charges. The defaults are 1, 2, 3 and 5 for LOW, MID, HIGH and PERFECT.
     */
    private int GradeChargesLow = 1;
    private int GradeChargesMid = 2;
    private int GradeChargesHigh = 3;
    private int GradeChargesPerfect = 5;

    /**
     * Potency values per grade are floored at 0 on read and have no upper bound. The defaults are
     * 1.0, 1.2, 1.5 and 2.0 from LOW to PERFECT.
     */
    private float GradePotencyLow = 1.0F;

    private float GradePotencyMid = 1.2F;

    private float GradePotencyHigh = 1.5F;

    private float GradePotencyPerfect = 2.0F;

    /**
     * Like the other description defaults, this one is restored by ifConfigUpdate whenever the
     * stored copy differs by more than letter case.
     */
    private String TalismanGradeDescDefault = """
            An inscribed talisman's grade (low/mid/high/perfect) is rolled from a 0..1 quality score: the inscriber's talisman-mastery ladder fraction weighted by Grade-Mastery-Weight, plus their elemental affinity for the talisman's own DaoElement (normalized against their single strongest affinity - a perfect match scores 1, no affinity in that element at all scores 0, and a cultivator with no affinities recorded yet scores a neutral 0.5) weighted by Grade-Affinity-Weight (the two weights are normalized against each other), plus up to +/-Grade-Random-Jitter of randomness, banded by Grade-Threshold-Mid/-High/-Perfect. Every talisman's grade multiplies its banked charges (Grade-Charges-Low/-Mid/-High/-Perfect) - how many times it can be triggered before it is spent. Which OTHER trait the grade also multiplies is declared per talisman rather than fixed for all six (see TalismanManager#gradeDimensionsFor): a fire-and-forget talisman (Explosive, Flying-Sword-Recall, Barrier, Formation Flag) additionally scales its potency (Grade-Potency-Low/-Mid/-High/-Perfect, the magnitude of its effect) - unlike a refined pill, whose grade never touches raw magnitude. The two concealment talismans (Breath-Concealing, Concealing) instead scale a DURATION - see Description-BreathConcealing and Description-Concealing - reusing the same Grade-Potency-* values as the duration multiplier rather than a magnitude multiplier, since a concealment effect is either active or it is not.""";
    private String TalismanGradeDesc = TalismanGradeDescDefault;

    /**
     * The getter lifts both concealment base durations to at least 1 second, so a stored 0 reads
     * as 1.
     */
    private float BreathConcealingBaseDurationSeconds = 30.0F;

    private String BreathConcealingDescDefault = """
            The Breath-Concealing Talisman (斂息符) makes hostile NPCs lose you as a target for BreathConcealing-Base-Duration-Seconds x the talisman's grade multiplier (Grade-Potency-Low/-Mid/-High/-Perfect). Engine note for whoever implements the effect (slice S2): MarkedEntitySupport is downstream bookkeeping EvaluatorTick rewrites from TargetMemory every tick, so a single clear is overwritten on the hostile's very next tick - the effect must repeatedly clear CombatActionEvaluator.clearPrimaryTarget(), TargetMemory.setClosestHostile(null) plus remove the player from getKnownHostiles(), and MarkedEntitySupport.setMarkedEntity(slot, null) (default slot name "LockedTarget") for the whole duration, not just once on activation.""";
    private String BreathConcealingDesc = BreathConcealingDescDefault;

    private float ConcealingBaseDurationSeconds = 30.0F;

    private String ConcealingDescDefault = """
            The Concealing Talisman (隐匿符) makes OTHER PLAYERS lose track of you for Concealing-Base-Duration-Seconds x the talisman's grade multiplier (Grade-Potency-Low/-Mid/-High/-Perfect). This is NOT invisibility: any viewer with entity markers enabled in their client settings sees you anyway (the engine's own hidden-player path is skipped for them entirely), and it does not remove you from the player list either. Describe it to your players as 'cultivators lose track of you on the map,' never as true invisibility - the Breath-Concealing Talisman above is the one that actually breaks NPC targeting.""";
    private String ConcealingDesc = ConcealingDescDefault;

    /**
     * The mastery max level reads as at least 1, and the base requirement reads as at least 1.0.
     * The growth rate is confined to 1..2 by its getter.
     */
    private int MasteryMaxLevel = 50;

    private float MasteryBaseXpRequirement = 40.0F;
    private float MasteryXpGrowthRate = 1.08F;

    /**
     * Both XP gains are floored at 0 on read. The failure fraction is clamped to 0..1, so it can
     * never exceed the full amount it is a fraction of.
     */
    private float MasteryXpPerSuccess = 15.0F;

    private float MasteryXpPerGradeStep = 8.0F;
    private float MasteryXpFailureFraction = 0.25F;

    private String TalismanMasteryDescDefault = """
            Talisman mastery (符箓境界): the ladder a cultivator climbs by inscribing talismans, independent of the Qi realms, alchemy mastery, and every other track in this mod. A successful inscription banks Mastery-Xp-Per-Success plus Mastery-Xp-Per-Grade-Step per grade above low; a failed-but-not-botched attempt banks Mastery-Xp-Failure-Fraction of that; a botched attempt banks nothing. Levels cost Mastery-Base-Xp-Requirement x Mastery-Xp-Growth-Rate^(level-1), the same curve Alchemy uses, up to Mastery-Max-Level. The ladder feeds straight back into the grade roll and the failure chance - see Description-TalismanGrade and Description-Talisman.""";
    private String TalismanMasteryDesc = TalismanMasteryDescDefault;

    
    /**
     * Only the blank-named codec key writes into this field. That key's encoder returns its own
     * literal rather than reading this field.
     */
    private String Space = " ";
    
    /**
     * Resets only the values this class owns: the name, the version floor and the five description
     * texts. Numeric and boolean settings are never touched. Each check that finds a difference
     * assigns the default and sets the flag, so the result is true if at least one value changed
     * and false if all matched. Example: a stored ConfigVersion of 0 with matching texts becomes 1
     * and returns true, while a stored version of 3 stays 3 and, with matching texts, returns
     * false.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        
        
        // The comparison ignores case, so a stored name that differs only in letter case is kept
        // as is. Because the call is made on the field, a null ConfigName throws
        // NullPointerException here.
        if(!this.ConfigName.equalsIgnoreCase(ConfigNameDefault)){
            configUpdated = true;
            this.ConfigName = ConfigNameDefault;
        }
        // Only a lower stored version is raised. Equal or higher versions pass through unchanged
        // and do not set the flag.
        if(ConfigVersionDefault > this.ConfigVersion){
            configUpdated = true;
            this.ConfigVersion = ConfigVersionDefault;
        }
        // The same case-insensitive rule applies to every description below. Text that differs
        // only in case stays, and any other difference is overwritten with the default. As with
        // the name, a null stored text throws NullPointerException on this call.
        if(!this.TalismanDesc.equalsIgnoreCase(TalismanDescDefault)){
            configUpdated = true;
            this.TalismanDesc = TalismanDescDefault;
        }
        if(!this.TalismanGradeDesc.equalsIgnoreCase(TalismanGradeDescDefault)){
            configUpdated = true;
            this.TalismanGradeDesc = TalismanGradeDescDefault;
        }
        if(!this.BreathConcealingDesc.equalsIgnoreCase(BreathConcealingDescDefault)){
            configUpdated = true;
            this.BreathConcealingDesc = BreathConcealingDescDefault;
        }
        if(!this.ConcealingDesc.equalsIgnoreCase(ConcealingDescDefault)){
            configUpdated = true;
            this.ConcealingDesc = ConcealingDescDefault;
        }
        if(!this.TalismanMasteryDesc.equalsIgnoreCase(TalismanMasteryDescDefault)){
            configUpdated = true;
            this.TalismanMasteryDesc = TalismanMasteryDescDefault;
        }
        
        // True means the values in memory now differ from what was decoded for at least one of the
        // checked fields.
        return configUpdated;
    }
    
    
 
    public boolean isTalismanEnabled() {
        return this.TalismanEnabled;
    }
    
    public void setTalismanEnabled(boolean Value) {
        this.TalismanEnabled = Value;
    }

    /**
     * Floors the radius at 0.5 blocks, so a stored 0 or negative radius returns 0.5. There is no
     * upper limit.
     */
    public float getDeskInteractionRadiusBlocks() {
        return Math.max(0.5f, this.DeskInteractionRadiusBlocks);
    }

    /**
     * Like every setter here, this stores the raw value without checks. The range is applied by
     * the getter on each read, and the codec encodes the raw field.
     */
    public void setDeskInteractionRadiusBlocks(float Value) {
        this.DeskInteractionRadiusBlocks = Value;
    }

    /**
     * At least one material per inscription, so 0 or a negative count returns 1.
     */
    public int getMaterialsRequiredPerInscribe() {
        return Math.max(1, this.MaterialsRequiredPerInscribe);
    }

    public void setMaterialsRequiredPerInscribe(int Value) {
        this.MaterialsRequiredPerInscribe = Value;
    }

    /**
     * The duration is floored at 1 second, so a stored 0.5 returns 1.0.
     */
    public float getInscribeDurationSeconds() {
        return Math.max(1.0f, this.InscribeDurationSeconds);
    }

    public void setInscribeDurationSeconds(float Value) {
        this.InscribeDurationSeconds = Value;
    }

    /**
     * The tick interval is floored at 0.25 seconds, so a stored 0 or negative interval never comes
     * back as zero or below.
     */
    public float getInscribeTickIntervalSeconds() {
        return Math.max(0.25f, this.InscribeTickIntervalSeconds);
    }

    public void setInscribeTickIntervalSeconds(float Value) {
        this.InscribeTickIntervalSeconds = Value;
    }

    /**
     * A negative drain reads as 0. Large values pass through unchanged.
     */
    public float getInscribeQiDrainPerSecond() {
        return Math.max(0.0f, this.InscribeQiDrainPerSecond);
    }

    public void setInscribeQiDrainPerSecond(float Value) {
        this.InscribeQiDrainPerSecond = Value;
    }

    /**
     * A negative starting floor reads as 0, which means no minimum.
     */
    public float getInscribeMinimumQiToStart() {
        return Math.max(0.0f, this.InscribeMinimumQiToStart);
    }

    public void setInscribeMinimumQiToStart(float Value) {
        this.InscribeMinimumQiToStart = Value;
    }

    /**
     * Clamped to 0..1, so a stored 1.4 returns 1.0 and -0.2 returns 0.0.
     */
    public float getInscribeBaseFailureChance() {
        return Math.max(0.0f, Math.min(1.0f, this.InscribeBaseFailureChance));
    }

    public void setInscribeBaseFailureChance(float Value) {
        this.InscribeBaseFailureChance = Value;
    }

    /**
     * Clamped to 0..1 on its own, without reference to the base chance.
     */
    public float getInscribeMinFailureChance() {
        return Math.max(0.0f, Math.min(1.0f, this.InscribeMinFailureChance));
    }

    public void setInscribeMinFailureChance(float Value) {
        this.InscribeMinFailureChance = Value;
    }

    /**
     * Only floored at 0. Unlike the base and minimum chances, this getter has no upper bound of 1,
     * so a stored 1.5 is returned as 1.5.
     */
    public float getInscribeMasteryFailureReductionAtMax() {
        return Math.max(0.0f, this.InscribeMasteryFailureReductionAtMax);
    }

    public void setInscribeMasteryFailureReductionAtMax(float Value) {
        this.InscribeMasteryFailureReductionAtMax = Value;
    }

    /**
     * Clamped to 0..1 like the other chance values. The default is 0.30.
     */
    public float getInscribeBotchChanceOfFailure() {
        return Math.max(0.0f, Math.min(1.0f, this.InscribeBotchChanceOfFailure));
    }

    public void setInscribeBotchChanceOfFailure(float Value) {
        this.InscribeBotchChanceOfFailure = Value;
    }

    /**
     * Floored at 0 with no upper limit. Unlike the chance values, it is not capped at 1, and its
     * default is 12.
     */
    public float getInscribeBotchExplosionDamagePercentOfMaxHealth() {
        return Math.max(0.0f, this.InscribeBotchExplosionDamagePercentOfMaxHealth);
    }

    public void setInscribeBotchExplosionDamagePercentOfMaxHealth(float Value) {
        this.InscribeBotchExplosionDamagePercentOfMaxHealth = Value;
    }

    public boolean isInscribeBotchExplosionLethal() {
        return this.InscribeBotchExplosionLethal;
    }

    public void setInscribeBotchExplosionLethal(boolean Value) {
        this.InscribeBotchExplosionLethal = Value;
    }

    /**
     * Returns the stored weight, or 0 if negative. A weight of 0 is passed through as is, and the
     * other weight's getter does not look at this one.
     */
    public float getGradeMasteryWeight() {
        return Math.max(0.0f, this.GradeMasteryWeight);
    }

    public void setGradeMasteryWeight(float Value) {
        this.GradeMasteryWeight = Value;
    }

    public float getGradeAffinityWeight() {
        return Math.max(0.0f, this.GradeAffinityWeight);
    }

    public void setGradeAffinityWeight(float Value) {
        this.GradeAffinityWeight = Value;
    }

    /**
     * Only floored at 0. A negative stored jitter reads as 0.
     */
    public float getGradeRandomJitter() {
        return Math.max(0.0f, this.GradeRandomJitter);
    }

    public void setGradeRandomJitter(float Value) {
        this.GradeRandomJitter = Value;
    }

    /**
     * Returned exactly as stored. Unlike most getters here, no clamp applies to any of the three
     * thresholds.
     */
    public float getGradeThresholdMid() {
        return this.GradeThresholdMid;
    }

    public void setGradeThresholdMid(float Value) {
        this.GradeThresholdMid = Value;
    }

    public float getGradeThresholdHigh() {
        return this.GradeThresholdHigh;
    }

    public void setGradeThresholdHigh(float Value) {
        this.GradeThresholdHigh = Value;
    }

    public float getGradeThresholdPerfect() {
        return this.GradeThresholdPerfect;
    }

    public void setGradeThresholdPerfect(float Value) {
        this.GradeThresholdPerfect = Value;
    }

    /**
     * Lifts values below 1 to 1. The other three charge getters follow the same rule.
     */
    public int getGradeChargesLow() {
        return Math.max(1, this.GradeChargesLow);
    }

    public void setGradeChargesLow(int Value) {
        this.GradeChargesLow = Value;
    }

    public int getGradeChargesMid() {
        return Math.max(1, this.GradeChargesMid);
    }

    public void setGradeChargesMid(int Value) {
        this.GradeChargesMid = Value;
    }

    public int getGradeChargesHigh() {
        return Math.max(1, this.GradeChargesHigh);
    }

    public void setGradeChargesHigh(int Value) {
        this.GradeChargesHigh = Value;
    }

    public int getGradeChargesPerfect() {
        return Math.max(1, this.GradeChargesPerfect);
    }

    public void setGradeChargesPerfect(int Value) {
        this.GradeChargesPerfect = Value;
    }

    /**
     * Maps each of the four grades to its clamped charge getter. As a switch expression on an enum
     * with no default branch, it throws NullPointerException for a null Grade. Example: HIGH
     * returns getGradeChargesHigh, which is 3 by default or 1 if the stored value is 0.
     */
    public int getGradeCharges(TalismanGrade Grade) {
        return switch (Grade) {
            case LOW -> getGradeChargesLow();
            case MID -> getGradeChargesMid();
            case HIGH -> getGradeChargesHigh();
            case PERFECT -> getGradeChargesPerfect();
        };
    }

    /**
     * Floored at 0 on read. The other three potency getters follow the same rule.
     */
    public float getGradePotencyLow() {
        return Math.max(0.0f, this.GradePotencyLow);
    }

    public void setGradePotencyLow(float Value) {
        this.GradePotencyLow = Value;
    }

    public float getGradePotencyMid() {
        return Math.max(0.0f, this.GradePotencyMid);
    }

    public void setGradePotencyMid(float Value) {
        this.GradePotencyMid = Value;
    }

    public float getGradePotencyHigh() {
        return Math.max(0.0f, this.GradePotencyHigh);
    }

    public void setGradePotencyHigh(float Value) {
        this.GradePotencyHigh = Value;
    }

    public float getGradePotencyPerfect() {
        return Math.max(0.0f, this.GradePotencyPerfect);
    }

    public void setGradePotencyPerfect(float Value) {
        this.GradePotencyPerfect = Value;
    }

    /**
     * Same routing as getGradeCharges, but to the potency getters, so the results are floored at 0
     * rather than 1. Example: PERFECT returns 2.0 by default, and a stored -1 returns 0.0. A null
     * Grade throws NullPointerException.
     */
    public float getGradePotency(TalismanGrade Grade) {
        return switch (Grade) {
            case LOW -> getGradePotencyLow();
            case MID -> getGradePotencyMid();
            case HIGH -> getGradePotencyHigh();
            case PERFECT -> getGradePotencyPerfect();
        };
    }

    /**
     * A stored 0 or negative duration reads as 1 second. There is no upper limit.
     */
    public float getBreathConcealingBaseDurationSeconds() {
        return Math.max(1.0f, this.BreathConcealingBaseDurationSeconds);
    }

    public void setBreathConcealingBaseDurationSeconds(float Value) {
        this.BreathConcealingBaseDurationSeconds = Value;
    }

    /**
     * Same 1-second floor as the breath-concealing duration, applied independently.
     */
    public float getConcealingBaseDurationSeconds() {
        return Math.max(1.0f, this.ConcealingBaseDurationSeconds);
    }

    public void setConcealingBaseDurationSeconds(float Value) {
        this.ConcealingBaseDurationSeconds = Value;
    }

    /**
     * At least level 1, so a stored 0 returns 1.
     */
    public int getMasteryMaxLevel() {
        return Math.max(1, this.MasteryMaxLevel);
    }

    public void setMasteryMaxLevel(int Value) {
        this.MasteryMaxLevel = Value;
    }

    /**
     * Floored at 1.0, so a zero or negative base requirement reads as 1.0.
     */
    public float getMasteryBaseXpRequirement() {
        return Math.max(1.0f, this.MasteryBaseXpRequirement);
    }

    public void setMasteryBaseXpRequirement(float Value) {
        this.MasteryBaseXpRequirement = Value;
    }

    /**
     * Clamped to 1..2, so a stored 2.5 returns 2.0 and 0.9 returns 1.0. The returned rate is
     * therefore never below 1.
     */
    public float getMasteryXpGrowthRate() {
        return Math.max(1.0f, Math.min(2.0f, this.MasteryXpGrowthRate));
    }

    public void setMasteryXpGrowthRate(float Value) {
        this.MasteryXpGrowthRate = Value;
    }

    /**
     * A negative XP gain reads as 0.
     */
    public float getMasteryXpPerSuccess() {
        return Math.max(0.0f, this.MasteryXpPerSuccess);
    }

    public void setMasteryXpPerSuccess(float Value) {
        this.MasteryXpPerSuccess = Value;
    }

    /**
     * Floored at 0 like the per-success gain. A negative step reads as 0.
     */
    public float getMasteryXpPerGradeStep() {
        return Math.max(0.0f, this.MasteryXpPerGradeStep);
    }

    public void setMasteryXpPerGradeStep(float Value) {
        this.MasteryXpPerGradeStep = Value;
    }

    /**
     * Clamped to 0..1, so a stored 1.5 returns 1.0 and -0.1 returns 0.0.
     */
    public float getMasteryXpFailureFraction() {
        return Math.max(0.0f, Math.min(1.0f, this.MasteryXpFailureFraction));
    }

    /**
     * Stored unclamped. A value of 1.5 stays 1.5 here and in encoded data, but
     * getMasteryXpFailureFraction reads it back as 1.0.
     */
    public void setMasteryXpFailureFraction(float Value) {
        this.MasteryXpFailureFraction = Value;
    }

    
}
