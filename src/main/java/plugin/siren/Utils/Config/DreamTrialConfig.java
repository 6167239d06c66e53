/*
 * Holds the tunable settings for a timed trial at one fixed site, and moves them to and from a
 * keyed file through CODEC, which maps each key onto one private field with a setter lambda and a
 * getter lambda. After decoding, ifConfigUpdate restores the config name, raises an older version
 * number and resets any of the six Description-* texts that differ from their defaults. It returns
 * true when anything changed, so the caller knows to write the file back. The gameplay values are
 * reached through the getters and setters. The name, version and description texts have neither,
 * so they change only through decoding and ifConfigUpdate.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Settings for the Dream Trial: the Hollow Mirror's hand-built anchor site,
 * entry gating and cooldown, how hard its pulses drain composure (scaled by
 * how unresolved the cultivator's Dao still is), what a break costs, the
 * Waking Bell charm, and the per-player atmosphere shown during an attempt.
 *
 * The Description-* fields are rewritten to their defaults by
 * {@link #ifConfigUpdate()} whenever they differ.
 */
public class DreamTrialConfig {

    /**
     * The key strings, not the Java field names, are what the file holds, so each value is read
     * back only under its exact key. The " " entry is a spacer: its getter always yields a single
     * space whatever Space holds, so every encode writes the same blank-looking line. Decoding
     * stores that line's value into Space.
     */
    public static final BuilderCodec<DreamTrialConfig> CODEC = BuilderCodec
            .builder(DreamTrialConfig.class, DreamTrialConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (o, v) -> o.ConfigName = v, o -> o.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (o, v) -> o.ConfigVersion = v, o -> o.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (o, v) -> o.Space = v, o -> " ").add()
            .append(new KeyedCodec<>("DreamTrial-Enabled", Codec.BOOLEAN),
                    (o, v) -> o.DreamTrialEnabled = v, o -> o.DreamTrialEnabled).add()
            .append(new KeyedCodec<>("DreamTrial-World", Codec.STRING),
                    (o, v) -> o.DreamTrialWorld = v, o -> o.DreamTrialWorld).add()
            .append(new KeyedCodec<>("DreamTrial-Chunk-X", Codec.INTEGER),
                    (o, v) -> o.DreamTrialChunkX = v, o -> o.DreamTrialChunkX).add()
            .append(new KeyedCodec<>("DreamTrial-Chunk-Z", Codec.INTEGER),
                    (o, v) -> o.DreamTrialChunkZ = v, o -> o.DreamTrialChunkZ).add()
            .append(new KeyedCodec<>("DreamTrial-Radius-Chunks", Codec.INTEGER),
                    (o, v) -> o.DreamTrialRadiusChunks = v, o -> o.DreamTrialRadiusChunks).add()
            .append(new KeyedCodec<>("Description-DreamTrial-Site", Codec.STRING),
                    (o, v) -> o.DreamTrialSiteDesc = v, o -> o.DreamTrialSiteDesc).add()
            .append(new KeyedCodec<>("DreamTrial-Min-Entry-Realm", Codec.INTEGER),
                    (o, v) -> o.DreamTrialMinEntryRealm = v, o -> o.DreamTrialMinEntryRealm).add()
            .append(new KeyedCodec<>("DreamTrial-Cooldown-Seconds", Codec.FLOAT),
                    (o, v) -> o.DreamTrialCooldownSeconds = v, o -> o.DreamTrialCooldownSeconds).add()
            .append(new KeyedCodec<>("DreamTrial-Duration-Seconds", Codec.FLOAT),
                    (o, v) -> o.DreamTrialDurationSeconds = v, o -> o.DreamTrialDurationSeconds).add()
            .append(new KeyedCodec<>("DreamTrial-Pulse-Interval-Seconds", Codec.FLOAT),
                    (o, v) -> o.DreamTrialPulseIntervalSeconds = v, o -> o.DreamTrialPulseIntervalSeconds).add()
            .append(new KeyedCodec<>("Description-DreamTrial-Entry", Codec.STRING),
                    (o, v) -> o.DreamTrialEntryDesc = v, o -> o.DreamTrialEntryDesc).add()
            .append(new KeyedCodec<>("DreamTrial-Max-Composure", Codec.FLOAT),
                    (o, v) -> o.DreamTrialMaxComposure = v, o -> o.DreamTrialMaxComposure).add()
            .append(new KeyedCodec<>("DreamTrial-Composure-Drain-Per-Pulse", Codec.FLOAT),
                    (o, v) -> o.DreamTrialComposureDrainPerPulse = v, o -> o.DreamTrialComposureDrainPerPulse).add()
            .append(new KeyedCodec<>("DreamTrial-Moral-Irresolution-Weight", Codec.FLOAT),
                    (o, v) -> o.DreamTrialMoralIrresolutionWeight = v, o -> o.DreamTrialMoralIrresolutionWeight).add()
            .append(new KeyedCodec<>("DreamTrial-Elemental-Irresolution-Weight", Codec.FLOAT),
                    (o, v) -> o.DreamTrialElementalIrresolutionWeight = v, o -> o.DreamTrialElementalIrresolutionWeight).add()
            .append(new KeyedCodec<>("DreamTrial-Debuff-Effect", Codec.STRING),
                    (o, v) -> o.DreamTrialDebuffEffect = v, o -> o.DreamTrialDebuffEffect).add()
            .append(new KeyedCodec<>("DreamTrial-Debuff-Duration-Seconds", Codec.FLOAT),
                    (o, v) -> o.DreamTrialDebuffDurationSeconds = v, o -> o.DreamTrialDebuffDurationSeconds).add()
            .append(new KeyedCodec<>("Description-DreamTrial-Pressure", Codec.STRING),
                    (o, v) -> o.DreamTrialPressureDesc = v, o -> o.DreamTrialPressureDesc).add()
            .append(new KeyedCodec<>("DreamTrial-Failure-Mode", Codec.STRING),
                    (o, v) -> o.DreamTrialFailureMode = v, o -> o.DreamTrialFailureMode).add()
            .append(new KeyedCodec<>("DreamTrial-Failure-Qi-Loss-Percent", Codec.FLOAT),
                    (o, v) -> o.DreamTrialFailureQiLossPercent = v, o -> o.DreamTrialFailureQiLossPercent).add()
            .append(new KeyedCodec<>("DreamTrial-Failure-Injury-Chance", Codec.FLOAT),
                    (o, v) -> o.DreamTrialFailureInjuryChance = v, o -> o.DreamTrialFailureInjuryChance).add()
            .append(new KeyedCodec<>("DreamTrial-Success-Qi-Reward", Codec.FLOAT),
                    (o, v) -> o.DreamTrialSuccessQiReward = v, o -> o.DreamTrialSuccessQiReward).add()
            .append(new KeyedCodec<>("Description-DreamTrial-Outcome", Codec.STRING),
                    (o, v) -> o.DreamTrialOutcomeDesc = v, o -> o.DreamTrialOutcomeDesc).add()
            .append(new KeyedCodec<>("WakingBellCharm-Charges", Codec.INTEGER),
                    (o, v) -> o.WakingBellCharmCharges = v, o -> o.WakingBellCharmCharges).add()
            .append(new KeyedCodec<>("WakingBellCharm-Max-Stored-Charges", Codec.INTEGER),
                    (o, v) -> o.WakingBellCharmMaxStoredCharges = v, o -> o.WakingBellCharmMaxStoredCharges).add()
            .append(new KeyedCodec<>("Description-WakingBellCharm", Codec.STRING),
                    (o, v) -> o.WakingBellCharmDesc = v, o -> o.WakingBellCharmDesc).add()
            .append(new KeyedCodec<>("DreamTrial-Atmosphere-Weather-Id", Codec.STRING),
                    (o, v) -> o.DreamTrialAtmosphereWeatherId = v, o -> o.DreamTrialAtmosphereWeatherId).add()
            .append(new KeyedCodec<>("DreamTrial-Atmosphere-Transition-Seconds", Codec.FLOAT),
                    (o, v) -> o.DreamTrialAtmosphereTransitionSeconds = v, o -> o.DreamTrialAtmosphereTransitionSeconds).add()
            .append(new KeyedCodec<>("Description-DreamTrial-Atmosphere", Codec.STRING),
                    (o, v) -> o.DreamTrialAtmosphereDesc = v, o -> o.DreamTrialAtmosphereDesc).add()
            .build();

    /**
     * Kept as a separate field so ifConfigUpdate has a value to compare against. Field
     * initializers run top to bottom, so this must stay declared above ConfigName or ConfigName
     * would start as null.
     */
    private String ConfigNameDefault = "Dream Trial Config";
    /**
     * After loading, ifConfigUpdate compares this without regard to case. A saved "dream trial
     * config" passes and is kept as written, while "Other" is replaced and reported as an update.
     */
    private String ConfigName = ConfigNameDefault;
    /**
     * ifConfigUpdate only ever raises the version. A saved 0 becomes 1 and counts as an update,
     * while a saved 3 is left alone.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    // ---- The Hollow Mirror's own anchor site ----

    private boolean DreamTrialEnabled = true;
    // Where the hand-built mirror site lives; blank means the site is not set up yet.
    private String DreamTrialWorld = "";
    /**
     * Anchor position in chunk units rather than blocks, paired with DreamTrialChunkZ. Per the
     * site description, the pair 0,0 does not stand for a real site while DreamTrialWorld is
     * blank.
     */
    private int DreamTrialChunkX = 0;
    private int DreamTrialChunkZ = 0;
    /**
     * Per the site description, this is the distance from the anchor chunk within which
     * /cultivation dreamtrial accepts a cultivator.
     */
    private int DreamTrialRadiusChunks = 2;
    /**
     * Player-facing help text. ifConfigUpdate overwrites any edited copy in the file with this
     * string, so wording changes must be made here in code to last.
     */
    private String DreamTrialSiteDescDefault = "The Hollow Mirror is ONE hand-built site, not a rolled Secret Realm - set DreamTrial-World/-Chunk-X/-Chunk-Z to wherever you construct it (a moonlit box canyon or a half-flooded cave-temple both suit it: a still, mirror-flat pool at the centre that the sky in DreamTrial-Atmosphere-Weather-Id reflects). DreamTrial-Radius-Chunks is how close a cultivator must stand to the anchor chunk for /cultivation dreamtrial to accept them. A blank DreamTrial-World refuses every attempt with a distinct 'not yet built' message rather than pretending the site exists at 0,0.";
    private String DreamTrialSiteDesc = DreamTrialSiteDescDefault;

    // ---- Entry cost, cooldown, and how long you have to survive ----

    private int DreamTrialMinEntryRealm = 2;
    /**
     * 1,800 seconds is 30 minutes. Per the entry description, it starts after every attempt ends,
     * whether it ends in success, failure or an early exit.
     */
    private float DreamTrialCooldownSeconds = 1_800f;
    private float DreamTrialDurationSeconds = 90f;
    /**
     * With the defaults, 90 / 6 gives 15 pulse intervals across a full-length attempt.
     */
    private float DreamTrialPulseIntervalSeconds = 6f;
    private String DreamTrialEntryDescDefault = "DreamTrial-Min-Entry-Realm gates /cultivation dreamtrial the same way Secret Realms gate entry. DreamTrial-Cooldown-Seconds throttles a retry after ANY attempt ends (success, failure, or walking out early - unlike Retreat, which only charges a cooldown after success, the Hollow Mirror is meant to be entered rarely). DreamTrial-Duration-Seconds is how long a cultivator must hold their reflection to succeed; DreamTrial-Pulse-Interval-Seconds is how often the mirror tests them during that time.";
    private String DreamTrialEntryDesc = DreamTrialEntryDescDefault;

    // ---- How hard the pulses hit ----

    private float DreamTrialMaxComposure = 100f;
    /**
     * Traced through the pressure description's formula with the defaults: at pressure 0 a pulse
     * drains 22 × 0.35 = 7.7, so the 100-point pool empties on the thirteenth pulse (7.7 × 13 =
     * 100.1). At pressure 1 a pulse drains 22 × 1.35 = 29.7, so the pool empties on the fourth
     * (29.7 × 4 = 118.8).
     */
    private float DreamTrialComposureDrainPerPulse = 22f;
    // Weights of the moral (Yin/Yang) and elemental irresolution in the pulse pressure.
    private float DreamTrialMoralIrresolutionWeight = 0.5f;
    /**
     * The two default weights sum to 1.0. Changing one without the other shifts how much each kind
     * of irresolution counts toward the pulse pressure.
     */
    private float DreamTrialElementalIrresolutionWeight = 0.5f;
    private String DreamTrialDebuffEffect = "Slow";
    /**
     * At 1.5 seconds this is shorter than the 6-second default pulse interval, so with defaults
     * each debuff runs out before the next pulse applies a new one.
     */
    private float DreamTrialDebuffDurationSeconds = 1.5f;
    private String DreamTrialPressureDescDefault = "Every DreamTrial-Pulse-Interval-Seconds, the mirror drains DreamTrial-Composure-Drain-Per-Pulse * (0.35 + dreamTrialPressure) composure from a per-attempt pool of DreamTrial-Max-Composure and applies DreamTrial-Debuff-Effect for DreamTrial-Debuff-Duration-Seconds. dreamTrialPressure (0..1) is NOT the Heart-Devil Trial's extreme-lean question - it is how UNRESOLVED the cultivator's own Dao still is: DreamTrial-Moral-Irresolution-Weight scales how close their Yin/Yang balance sits to a torn 50/50, and DreamTrial-Elemental-Irresolution-Weight scales how close their chosen element's affinity sits to a rival's (i.e. how close to drifting). A cultivator settled hard into one path and one element faces a nearly harmless mirror; one still torn on both counts faces its fiercest pulses.";
    /**
     * Like the other Description-* fields, this is reset by ifConfigUpdate whenever the loaded
     * text differs from its default other than by letter case.
     */
    private String DreamTrialPressureDesc = DreamTrialPressureDescDefault;

    // ---- What a break (or early walkout) actually costs ----

    private String DreamTrialFailureMode = "QI_LOSS";
    /**
     * A percentage on a 0–100 scale per the outcome description. With 35, a cultivator holding
     * 1,000 banked Qi would lose 350 under QI_LOSS.
     */
    private float DreamTrialFailureQiLossPercent = 35f;
    /**
     * Per the outcome description, this chance is rolled only when the failure mode is INJURY, and
     * that mode costs no Qi.
     */
    private float DreamTrialFailureInjuryChance = 0.7f;
    /**
     * Per the outcome description, this Qi is credited in full on success and is not scaled by the
     * composure left.
     */
    private float DreamTrialSuccessQiReward = 600f;
    private String DreamTrialOutcomeDescDefault = "Holding composure for the full DreamTrial-Duration-Seconds succeeds, banking DreamTrial-Success-Qi-Reward Qi outright. Breaking (composure hits zero) or leaving early triggers DreamTrial-Failure-Mode: DEMOTE drops a sub-stage (same as an abandoned breakthrough); QI_LOSS costs DreamTrial-Failure-Qi-Loss-Percent % of banked Qi; INJURY rolls DreamTrial-Failure-Injury-Chance for a lingering meridian injury and costs no Qi at all. Every attempt, win or lose, starts DreamTrial-Cooldown-Seconds before another may begin.";
    private String DreamTrialOutcomeDesc = DreamTrialOutcomeDescDefault;

    // ---- Waking Bell charm ----

    private int WakingBellCharmCharges = 1;
    /**
     * Per the charm description, stored charges never exceed this cap. With the defaults each
     * charm adds one charge, so the cap of 3 is reached after three charms.
     */
    private int WakingBellCharmMaxStoredCharges = 3;
    private String WakingBellCharmDescDefault = "A Waking Bell charm banks WakingBellCharm-Charges Dream Trial escape-hatch charges (capped at WakingBellCharm-Max-Stored-Charges), each negating one Hollow Mirror pulse's composure drain outright - the mirror still shows its reflection, but takes nothing from the cultivator that pulse. The Dream Trial's counterpart to the Clear-Mind Pill.";
    private String WakingBellCharmDesc = WakingBellCharmDescDefault;

    // ---- Per-player atmosphere ----

    private String DreamTrialAtmosphereWeatherId = "Cultivation_DreamTrial_HollowMirror";
    /**
     * The name of a Weather asset. Per the atmosphere description it is pushed to each admitted
     * player alone and cleared when the attempt ends, leaving the world's own weather untouched.
     */
    private float DreamTrialAtmosphereTransitionSeconds = 3f;
    private String DreamTrialAtmosphereDescDefault = "The sky a cultivator sees inside the Hollow Mirror's radius, pushed as a per-player WeatherTracker override the instant /cultivation dreamtrial admits them and cleared the instant the attempt ends (success, failure, or an early walkout) - never the world's own weather, so nobody else's sky changes. DreamTrial-Atmosphere-Transition-Seconds is how long the sky takes to close in and clear. DreamTrial-Atmosphere-Weather-Id names the Weather asset; point it at any weather in any pack to reskin the trial.";
    private String DreamTrialAtmosphereDesc = DreamTrialAtmosphereDescDefault;

    /**
     * Receives the decoded value of the " " key and nothing more. The codec's getter never reads
     * it back.
     */
    private String Space = " ";

    /**
     * Compares each tracked value with its default and overwrites it in place. There is no early
     * return, so one call fixes every stale field at once. The string checks ignore case, so text
     * that differs only in letter case is neither replaced nor reported. It must run after
     * decoding, since until then the fields still hold their initial defaults and every check
     * passes.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // One-way check: a loaded version at or above the default is kept unchanged.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        // The next six checks follow one pattern: a description text that differs from its default
        // is replaced, and the call is marked as having changed something.
        if (!DreamTrialSiteDesc.equalsIgnoreCase(DreamTrialSiteDescDefault)) {
            configUpdated = true;
            DreamTrialSiteDesc = DreamTrialSiteDescDefault;
        }
        if (!DreamTrialEntryDesc.equalsIgnoreCase(DreamTrialEntryDescDefault)) {
            configUpdated = true;
            DreamTrialEntryDesc = DreamTrialEntryDescDefault;
        }
        if (!DreamTrialPressureDesc.equalsIgnoreCase(DreamTrialPressureDescDefault)) {
            configUpdated = true;
            DreamTrialPressureDesc = DreamTrialPressureDescDefault;
        }
        if (!DreamTrialOutcomeDesc.equalsIgnoreCase(DreamTrialOutcomeDescDefault)) {
            configUpdated = true;
            DreamTrialOutcomeDesc = DreamTrialOutcomeDescDefault;
        }
        if (!WakingBellCharmDesc.equalsIgnoreCase(WakingBellCharmDescDefault)) {
            configUpdated = true;
            WakingBellCharmDesc = WakingBellCharmDescDefault;
        }
        if (!DreamTrialAtmosphereDesc.equalsIgnoreCase(DreamTrialAtmosphereDescDefault)) {
            configUpdated = true;
            DreamTrialAtmosphereDesc = DreamTrialAtmosphereDescDefault;
        }
        // True means at least one field now differs from what was loaded, so the file no longer
        // matches memory until it is saved again.
        return configUpdated;
    }

    public boolean isDreamTrialEnabled() { return DreamTrialEnabled; }

    public void setDreamTrialEnabled(boolean value) { this.DreamTrialEnabled = value; }

    /**
     * Returns "" rather than null while the site is not set up, so callers can test for blank
     * directly.
     */
    public String getDreamTrialWorld() { return DreamTrialWorld; }

    // Normalized to "" rather than null.
    public void setDreamTrialWorld(String value) {
        // Keeps the blank-means-not-built rule from the field comment intact even when a caller
        // passes null.
        this.DreamTrialWorld = (value != null) ? value : "";
    }

    public int getDreamTrialChunkX() { return DreamTrialChunkX; }

    public void setDreamTrialChunkX(int value) { this.DreamTrialChunkX = value; }

    public int getDreamTrialChunkZ() { return DreamTrialChunkZ; }

    public void setDreamTrialChunkZ(int value) { this.DreamTrialChunkZ = value; }

    public int getDreamTrialRadiusChunks() { return DreamTrialRadiusChunks; }

    /**
     * Stores the radius as given, with no clamping. A value of 0 or below is kept just as it is.
     */
    public void setDreamTrialRadiusChunks(int value) { this.DreamTrialRadiusChunks = value; }

    public int getDreamTrialMinEntryRealm() { return DreamTrialMinEntryRealm; }

    public void setDreamTrialMinEntryRealm(int value) { this.DreamTrialMinEntryRealm = value; }

    public float getDreamTrialCooldownSeconds() { return DreamTrialCooldownSeconds; }

    public void setDreamTrialCooldownSeconds(float value) { this.DreamTrialCooldownSeconds = value; }

    public float getDreamTrialDurationSeconds() { return DreamTrialDurationSeconds; }

    public void setDreamTrialDurationSeconds(float value) { this.DreamTrialDurationSeconds = value; }

    public float getDreamTrialPulseIntervalSeconds() { return DreamTrialPulseIntervalSeconds; }

    /**
     * Stored as given. Per the entry description, this value and the duration together decide how
     * many pulses an attempt holds.
     */
    public void setDreamTrialPulseIntervalSeconds(float value) { this.DreamTrialPulseIntervalSeconds = value; }

    public float getDreamTrialMaxComposure() { return DreamTrialMaxComposure; }

    public void setDreamTrialMaxComposure(float value) { this.DreamTrialMaxComposure = value; }

    public float getDreamTrialComposureDrainPerPulse() { return DreamTrialComposureDrainPerPulse; }

    /**
     * The base drain before the pressure term is applied. Per the pressure description, the actual
     * drain per pulse is this value times (0.35 + pressure).
     */
    public void setDreamTrialComposureDrainPerPulse(float value) { this.DreamTrialComposureDrainPerPulse = value; }

    public float getDreamTrialMoralIrresolutionWeight() { return DreamTrialMoralIrresolutionWeight; }

    public void setDreamTrialMoralIrresolutionWeight(float value) { this.DreamTrialMoralIrresolutionWeight = value; }

    public float getDreamTrialElementalIrresolutionWeight() { return DreamTrialElementalIrresolutionWeight; }

    public void setDreamTrialElementalIrresolutionWeight(float value) { this.DreamTrialElementalIrresolutionWeight = value; }

    public String getDreamTrialDebuffEffect() { return DreamTrialDebuffEffect; }

    public void setDreamTrialDebuffEffect(String value) { this.DreamTrialDebuffEffect = value; }

    public float getDreamTrialDebuffDurationSeconds() { return DreamTrialDebuffDurationSeconds; }

    public void setDreamTrialDebuffDurationSeconds(float value) { this.DreamTrialDebuffDurationSeconds = value; }

    public String getDreamTrialFailureMode() { return DreamTrialFailureMode; }

    public void setDreamTrialFailureMode(String value) {
        // A null falls back to "QI_LOSS", the same as the field's default. Any other string,
        // including one that names none of DEMOTE, QI_LOSS or INJURY, is stored as given.
        this.DreamTrialFailureMode = (value != null) ? value : "QI_LOSS";
    }

    public float getDreamTrialFailureQiLossPercent() { return DreamTrialFailureQiLossPercent; }

    /**
     * Expects a percentage on the same 0–100 scale as the field, not a 0–1 fraction.
     */
    public void setDreamTrialFailureQiLossPercent(float value) { this.DreamTrialFailureQiLossPercent = value; }

    public float getDreamTrialFailureInjuryChance() { return DreamTrialFailureInjuryChance; }

    public void setDreamTrialFailureInjuryChance(float value) { this.DreamTrialFailureInjuryChance = value; }

    public float getDreamTrialSuccessQiReward() { return DreamTrialSuccessQiReward; }

    /**
     * Stored as given and read back unchanged by the getter above.
     */
    public void setDreamTrialSuccessQiReward(float value) { this.DreamTrialSuccessQiReward = value; }

    public int getWakingBellCharmCharges() { return WakingBellCharmCharges; }

    /**
     * The number of charges a single Waking Bell charm adds. It is stored as given, with no check
     * against the max stored charges.
     */
    public void setWakingBellCharmCharges(int value) { this.WakingBellCharmCharges = value; }

    public int getWakingBellCharmMaxStoredCharges() { return WakingBellCharmMaxStoredCharges; }

    public void setWakingBellCharmMaxStoredCharges(int value) { this.WakingBellCharmMaxStoredCharges = value; }

    public String getDreamTrialAtmosphereWeatherId() { return DreamTrialAtmosphereWeatherId; }

    /**
     * Takes any string. It names the Weather asset used for the trial's sky, so pointing it at
     * another asset reskins the trial.
     */
    public void setDreamTrialAtmosphereWeatherId(String value) { this.DreamTrialAtmosphereWeatherId = value; }

    /**
     * Per the atmosphere description, this one duration covers both closing the sky in on
     * admission and clearing it when the attempt ends.
     */
    public float getDreamTrialAtmosphereTransitionSeconds() { return DreamTrialAtmosphereTransitionSeconds; }

    public void setDreamTrialAtmosphereTransitionSeconds(float value) { this.DreamTrialAtmosphereTransitionSeconds = value; }

}
