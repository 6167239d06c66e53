/*
 * Holds one entity's cultivation state as plain mutable fields: a meditation session with its
 * anchor point, several timed activities, trial composure pools, last-notified values and the
 * inner-sense and treasure readings. Each timed activity follows the same cycle: a start or set
 * call raises its flag, an add call accumulates seconds passed in by the caller, and a reset call
 * lowers the flag and zeroes the fields. Resetting a breakthrough, advancement or retreat also
 * disarms the shared heart-devil composure, so the next trial can arm it fresh. The copy
 * constructor copies every field, and clone uses it to give the store an independent snapshot.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * The component stores values only; the timing and every decision are made by whoever calls these
 * methods, passing in elapsed seconds and chances.
 */
public class CultivationStateComponent implements Component<EntityStore> {

    /** Values for {@link #veinBlockNotice}. */
    public static final int VEIN_BLOCK_NONE = 0;
    /**
     * Shallow and depleted are two distinct reasons a vein can be reported; NONE means nothing is
     * shown, and setMeditating resets the notice to NONE.
     */
    public static final int VEIN_BLOCK_SHALLOW = 1;
    public static final int VEIN_BLOCK_DEPLETED = 2;

    /**
     * Toggled only through setMeditating, which also clears the session fields that belong to it.
     */
    private boolean meditating;
    /**
     * Anchor coordinates start at the origin and keep their last value after meditation ends,
     * because no reset path clears them.
     */
    private double anchorX;
    private double anchorY;
    private double anchorZ;

    /** true while a breakthrough ritual is in progress. */
    private boolean breakthroughAttempting;
    /** accumulated breakthrough ritual progress in seconds. */
    private float breakthroughProgressSeconds;
    /** wall-clock millis when the current breakthrough ritual began. */
    private long breakthroughRitualStartMillis;

    /** true while an advancement ritual is in progress. */
    private boolean advancementAttempting;
    /** accumulated advancement ritual progress in seconds. */
    private float advancementProgressSeconds;

    /** true while the player is in a retreat. */
    private boolean retreatAttempting;
    /** accumulated retreat progress in seconds. */
    private float retreatProgressSeconds;
    /**
     * true once this retreat's trial has fired; cleared when a retreat starts or
     * is reset.
     */
    private boolean retreatTrialFired;

    /** true while a sub-vein refinement is in progress. */
    private boolean refinementAttempting;
    /** accumulated sub-vein refinement progress in seconds. */
    private float refinementProgressSeconds;
    /** name of the sub-vein's element being refined; empty when idle. */
    private String refinementElement = "";
    /** the tier a successful refinement reaches. */
    private int refinementTargetTier;

    /** true while a beast evolution is in progress. */
    private boolean beastEvolutionAttempting;
    /** accumulated beast evolution progress in seconds. */
    private float beastEvolutionProgressSeconds;
    /** the role the beast evolves into; empty when idle. */
    private String beastEvolutionTargetRoleId = "";
    /** the success chance captured when the evolution started. */
    private float beastEvolutionSuccessChance;

    /** the ore-vein tier last notified to this player; -1 when none yet. */
    private int lastNotifiedVeinTier = -1;

    /**
     * remaining composure for the heart-devil trial: armed to full once, drained
     * per hit, and reset when the breakthrough, advancement or retreat ends.
     */
    private float heartDevilComposure;
    /** true once this trial's composure has been armed (false between attempts). */
    private boolean heartDevilComposureArmed;

    /** true while a dream trial is in progress. */
    private boolean dreamTrialAttempting;
    /** accumulated dream-trial progress in seconds. */
    private float dreamTrialProgressSeconds;

    /**
     * remaining composure for the dream trial, the dream twin of
     * {@link #heartDevilComposure}: armed once, drained per hit, reset when the
     * dream trial ends.
     */
    private float dreamTrialComposure;
    /** true once this dream trial's composure has been armed (false between dreams). */
    private boolean dreamTrialComposureArmed;

    /** the weather element last notified to this player; empty when none. */
    private String lastNotifiedWeatherElement = "";

    /** the terrain element last notified to this player; empty when none. */
    private String lastNotifiedTerrainElement = "";

    /** true while a tribulation reward is waiting to be settled. */
    private boolean tribulationRewardPending;
    /** true when that tribulation reward is a breakthrough; false an advancement. */
    private boolean tribulationRewardBreakthrough;

    /** one of the VEIN_BLOCK_* values; reset whenever the meditation state changes. */
    private int veinBlockNotice;
    /** qi per second this session; zeroed when meditation ends. */
    private float qiFlowPerSecond;
    /** meditation seconds this session. */
    private float meditationSeconds;
    /** the partner UUID this session, or null when unpaired. */
    private UUID partneredWith;

    /**
     * the inner-sense reading the player currently carries; set by
     * {@link #setSenseReading} and cleared by {@link #clearSenseReading}.
     */
    private boolean senseActive;
    /**
     * These sense fields are only meaningful while senseActive is true; clearSenseReading zeroes
     * them all as one group.
     */
    private boolean sensePrecise;
    private int senseTier;
    private int senseAlignment;
    private float senseQi;
    private float senseMaxQi;
    private float senseRitualRequired;
    private int senseRitualVerdict;

    /**
     * the treasure reading; {@code senseTreasureActive} marks it present,
     * direction is in degrees and distance in chunks.
     */
    private boolean senseTreasureActive;
    /**
     * Like the sense fields above, these treasure values are written and cleared as a group and
     * are only meaningful while senseTreasureActive is true.
     */
    private boolean senseTreasureIsVault;
    private float senseTreasureDirectionDegrees;
    private int senseTreasureDistanceChunks;

    /**
     * Looks up the registered type through the Cultivation instance rather than storing it, so the
     * registration must exist before this is called.
     */
    public static ComponentType<EntityStore, CultivationStateComponent> getComponentType() {
        return Cultivation.get().getCultivationStateComponentType();
    }

    /**
     * Sets explicit defaults; meditationSeconds and partneredWith are not assigned here, so they
     * keep Java's defaults of 0 and null, which are the same values setMeditating(false) produces.
     */
    public CultivationStateComponent() {
        this.meditating = false;
        this.anchorX = 0.0D;
        this.anchorY = 0.0D;
        this.anchorZ = 0.0D;
        this.breakthroughAttempting = false;
        this.breakthroughProgressSeconds = 0.0f;
        this.breakthroughRitualStartMillis = 0L;
        this.advancementAttempting = false;
        this.advancementProgressSeconds = 0.0f;
        this.retreatAttempting = false;
        this.retreatProgressSeconds = 0.0f;
        this.retreatTrialFired = false;
        this.refinementAttempting = false;
        this.refinementProgressSeconds = 0.0f;
        this.refinementElement = "";
        this.refinementTargetTier = 0;
        this.beastEvolutionAttempting = false;
        this.beastEvolutionProgressSeconds = 0.0f;
        this.beastEvolutionTargetRoleId = "";
        this.beastEvolutionSuccessChance = 0.0f;
        this.lastNotifiedVeinTier = -1;
        this.heartDevilComposure = 0.0f;
        this.heartDevilComposureArmed = false;
        this.dreamTrialAttempting = false;
        this.dreamTrialProgressSeconds = 0.0f;
        this.dreamTrialComposure = 0.0f;
        this.dreamTrialComposureArmed = false;
        this.lastNotifiedWeatherElement = "";
        this.lastNotifiedTerrainElement = "";
        this.tribulationRewardPending = false;
        this.tribulationRewardBreakthrough = false;
        this.veinBlockNotice = VEIN_BLOCK_NONE;
        this.qiFlowPerSecond = 0.0f;
        this.senseActive = false;
        this.sensePrecise = false;
        this.senseTier = 0;
        this.senseAlignment = 0;
        this.senseQi = 0.0f;
        this.senseMaxQi = 0.0f;
        this.senseRitualRequired = 0.0f;
        this.senseRitualVerdict = 0;
        this.senseTreasureActive = false;
        this.senseTreasureIsVault = false;
        this.senseTreasureDirectionDegrees = 0.0f;
        this.senseTreasureDistanceChunks = 0;
    }

    /**
     * Copies every field, including meditationSeconds and partneredWith. The strings and the UUID
     * are shared references, which is sound because both types are immutable. When adding a field,
     * it must be copied here as well, or clones will silently lose it.
     */
    public CultivationStateComponent(CultivationStateComponent other) {
        this.meditating = other.meditating;
        this.anchorX = other.anchorX;
        this.anchorY = other.anchorY;
        this.anchorZ = other.anchorZ;
        this.breakthroughAttempting = other.breakthroughAttempting;
        this.breakthroughProgressSeconds = other.breakthroughProgressSeconds;
        this.breakthroughRitualStartMillis = other.breakthroughRitualStartMillis;
        this.advancementAttempting = other.advancementAttempting;
        this.advancementProgressSeconds = other.advancementProgressSeconds;
        this.retreatAttempting = other.retreatAttempting;
        this.retreatProgressSeconds = other.retreatProgressSeconds;
        this.retreatTrialFired = other.retreatTrialFired;
        this.refinementAttempting = other.refinementAttempting;
        this.refinementProgressSeconds = other.refinementProgressSeconds;
        this.refinementElement = other.refinementElement;
        this.refinementTargetTier = other.refinementTargetTier;
        this.beastEvolutionAttempting = other.beastEvolutionAttempting;
        this.beastEvolutionProgressSeconds = other.beastEvolutionProgressSeconds;
        this.beastEvolutionTargetRoleId = other.beastEvolutionTargetRoleId;
        this.beastEvolutionSuccessChance = other.beastEvolutionSuccessChance;
        this.lastNotifiedVeinTier = other.lastNotifiedVeinTier;
        this.heartDevilComposure = other.heartDevilComposure;
        this.heartDevilComposureArmed = other.heartDevilComposureArmed;
        this.dreamTrialAttempting = other.dreamTrialAttempting;
        this.dreamTrialProgressSeconds = other.dreamTrialProgressSeconds;
        this.dreamTrialComposure = other.dreamTrialComposure;
        this.dreamTrialComposureArmed = other.dreamTrialComposureArmed;
        this.lastNotifiedWeatherElement = other.lastNotifiedWeatherElement;
        this.lastNotifiedTerrainElement = other.lastNotifiedTerrainElement;
        this.tribulationRewardPending = other.tribulationRewardPending;
        this.tribulationRewardBreakthrough = other.tribulationRewardBreakthrough;
        this.veinBlockNotice = other.veinBlockNotice;
        this.qiFlowPerSecond = other.qiFlowPerSecond;
        this.meditationSeconds = other.meditationSeconds;
        this.partneredWith = other.partneredWith;
        this.senseActive = other.senseActive;
        this.sensePrecise = other.sensePrecise;
        this.senseTier = other.senseTier;
        this.senseAlignment = other.senseAlignment;
        this.senseQi = other.senseQi;
        this.senseMaxQi = other.senseMaxQi;
        this.senseRitualRequired = other.senseRitualRequired;
        this.senseRitualVerdict = other.senseRitualVerdict;
        this.senseTreasureActive = other.senseTreasureActive;
        this.senseTreasureIsVault = other.senseTreasureIsVault;
        this.senseTreasureDirectionDegrees = other.senseTreasureDirectionDegrees;
        this.senseTreasureDistanceChunks = other.senseTreasureDistanceChunks;
    }

    /**
     * Always returns a fresh copy made by the copy constructor, so changing the clone never
     * affects this instance.
     */
    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new CultivationStateComponent(this);
    }

    public boolean isMeditating() {
        return meditating;
    }

    /**
     * Runs the resets on every call, even when the value does not change, so calling
     * setMeditating(true) twice restarts the session clock.
     */
    public void setMeditating(boolean meditating) {
        this.meditating = meditating;
        // every transition resets the vein notice and the session clock; leaving
        // meditation also clears the qi flow and the partner.
        this.veinBlockNotice = VEIN_BLOCK_NONE;
        this.meditationSeconds = 0.0f;
        // Qi flow and the partner are kept when entering meditation. Any values set before the
        // call carry into the new session, because only this exit branch clears them.
        if (!meditating) {
            this.qiFlowPerSecond = 0.0f;
            this.partneredWith = null;
        }
    }

    public int getVeinBlockNotice() {
        return veinBlockNotice;
    }

    /**
     * No range check is made, so callers must pass one of the VEIN_BLOCK_* constants.
     */
    public void setVeinBlockNotice(int veinBlockNotice) {
        this.veinBlockNotice = veinBlockNotice;
    }

    /**
     * All three coordinates are written together so the anchor is never half-updated.
     */
    public void setAnchor(double x, double y, double z) {
        this.anchorX = x;
        this.anchorY = y;
        this.anchorZ = z;
    }

    public double getAnchorX() {
        return anchorX;
    }

    public double getAnchorY() {
        return anchorY;
    }

    public double getAnchorZ() {
        return anchorZ;
    }

    public int getLastNotifiedVeinTier() {
        return lastNotifiedVeinTier;
    }

    /**
     * Pass -1 to return to the nothing-notified-yet state that the constructor sets.
     */
    public void setLastNotifiedVeinTier(int tier) {
        this.lastNotifiedVeinTier = tier;
    }

    public String getLastNotifiedWeatherElement() {
        return lastNotifiedWeatherElement;
    }

    public void setLastNotifiedWeatherElement(String element) {
        // Null is stored as an empty string, so getters never return null and comparing against
        // the empty string means nothing has been notified.
        this.lastNotifiedWeatherElement = element == null ? "" : element;
    }

    public String getLastNotifiedTerrainElement() {
        return lastNotifiedTerrainElement;
    }

    public void setLastNotifiedTerrainElement(String element) {
        this.lastNotifiedTerrainElement = element == null ? "" : element;
    }

    public boolean isBreakthroughAttempting() {
        return breakthroughAttempting;
    }

    public void setBreakthroughAttempting(boolean breakthroughAttempting) {
        this.breakthroughAttempting = breakthroughAttempting;
    }

    public float getBreakthroughProgressSeconds() {
        return breakthroughProgressSeconds;
    }

    /**
     * Seconds accumulate with no upper bound and no check of breakthroughAttempting; the caller
     * decides when the total is enough. For example, adding 0.05 twenty times gives about 1.0.
     */
    public void addBreakthroughProgress(float seconds) {
        this.breakthroughProgressSeconds += seconds;
    }

    /**
     * Leaves breakthroughRitualStartMillis untouched; a new attempt has to set it again through
     * setBreakthroughRitualStartMillis.
     */
    public void resetBreakthroughProgress() {
        this.breakthroughAttempting = false;
        this.breakthroughProgressSeconds = 0.0f;
        // Disarming here lets the next attempt arm a full composure pool instead of carrying over
        // a drained one.
        disarmHeartDevilComposure();
    }

    public long getBreakthroughRitualStartMillis() {
        return breakthroughRitualStartMillis;
    }

    public void setBreakthroughRitualStartMillis(long millis) {
        this.breakthroughRitualStartMillis = millis;
    }

    public boolean isAdvancementAttempting() {
        return advancementAttempting;
    }

    public void setAdvancementAttempting(boolean advancementAttempting) {
        this.advancementAttempting = advancementAttempting;
    }

    public float getAdvancementProgressSeconds() {
        return advancementProgressSeconds;
    }

    public void addAdvancementProgress(float seconds) {
        this.advancementProgressSeconds += seconds;
    }

    public void resetAdvancementProgress() {
        this.advancementAttempting = false;
        this.advancementProgressSeconds = 0.0f;
        disarmHeartDevilComposure();
    }

    /**
     * Also clears the trial flag so a new retreat can fire its trial once; the heart-devil
     * composure is not touched here, so it still holds whatever resetRetreatProgress last left,
     * which is disarmed.
     */
    public void startRetreat() {
        this.retreatAttempting = true;
        this.retreatProgressSeconds = 0.0f;
        this.retreatTrialFired = false;
    }

    public boolean isRetreatAttempting() {
        return retreatAttempting;
    }

    public float getRetreatProgressSeconds() {
        return retreatProgressSeconds;
    }

    /**
     * Returns the new total so the caller can compare it against a duration in the same call. For
     * example, a total of 9.5 plus 0.5 returns 10.0.
     */
    public float addRetreatProgress(float seconds) {
        this.retreatProgressSeconds += seconds;
        return this.retreatProgressSeconds;
    }

    public boolean isRetreatTrialFired() {
        return retreatTrialFired;
    }

    public void markRetreatTrialFired() {
        this.retreatTrialFired = true;
    }

    /**
     * Clears the same three fields startRetreat sets and also disarms the heart-devil composure,
     * just as the breakthrough and advancement resets do.
     */
    public void resetRetreatProgress() {
        this.retreatAttempting = false;
        this.retreatProgressSeconds = 0.0f;
        this.retreatTrialFired = false;
        disarmHeartDevilComposure();
    }

    /**
     * Restarts progress at zero even if a refinement is already running, replacing its element and
     * target tier.
     */
    public void startRefinement(String elementName, int targetTier) {
        this.refinementAttempting = true;
        this.refinementProgressSeconds = 0.0f;
        // Null becomes an empty string, which matches the idle value set by
        // resetRefinementProgress.
        this.refinementElement = elementName == null ? "" : elementName;
        this.refinementTargetTier = targetTier;
    }

    public boolean isRefinementAttempting() {
        return refinementAttempting;
    }

    public float getRefinementProgressSeconds() {
        return refinementProgressSeconds;
    }

    public void addRefinementProgress(float seconds) {
        this.refinementProgressSeconds += seconds;
    }

    public String getRefinementElement() {
        return refinementElement;
    }

    public int getRefinementTargetTier() {
        return refinementTargetTier;
    }

    public void resetRefinementProgress() {
        this.refinementAttempting = false;
        this.refinementProgressSeconds = 0.0f;
        this.refinementElement = "";
        this.refinementTargetTier = 0;
    }

    /**
     * The success chance is captured once at the start, so later changes to whatever produced it
     * do not affect this evolution; calling this again restarts progress at zero.
     */
    public void startBeastEvolution(String targetRoleId, float successChance) {
        this.beastEvolutionAttempting = true;
        this.beastEvolutionProgressSeconds = 0.0f;
        this.beastEvolutionTargetRoleId = targetRoleId == null ? "" : targetRoleId;
        this.beastEvolutionSuccessChance = successChance;
    }

    public boolean isBeastEvolutionAttempting() {
        return beastEvolutionAttempting;
    }

    public float getBeastEvolutionProgressSeconds() {
        return beastEvolutionProgressSeconds;
    }

    public void addBeastEvolutionProgress(float seconds) {
        this.beastEvolutionProgressSeconds += seconds;
    }

    public String getBeastEvolutionTargetRoleId() {
        return beastEvolutionTargetRoleId;
    }

    public float getBeastEvolutionSuccessChance() {
        return beastEvolutionSuccessChance;
    }

    public void resetBeastEvolutionProgress() {
        this.beastEvolutionAttempting = false;
        this.beastEvolutionProgressSeconds = 0.0f;
        this.beastEvolutionTargetRoleId = "";
        this.beastEvolutionSuccessChance = 0.0f;
    }

    /**
     * A later call overwrites the kind of a reward that is still pending, because only one pending
     * reward is tracked.
     */
    public void markTribulationRewardPending(boolean breakthroughRitual) {
        this.tribulationRewardPending = true;
        this.tribulationRewardBreakthrough = breakthroughRitual;
    }

    public boolean isTribulationRewardPending() {
        return tribulationRewardPending;
    }

    public boolean isTribulationRewardBreakthrough() {
        return tribulationRewardBreakthrough;
    }

    /**
     * Clears both flags, so isTribulationRewardBreakthrough reads false once nothing is pending.
     */
    public void clearTribulationRewardPending() {
        this.tribulationRewardPending = false;
        this.tribulationRewardBreakthrough = false;
    }

    /**
     * Returns the current composure, which is the maximum only on the first call after disarming.
     * For example, arm(100) gives 100; after draining to 60, arm(200) still returns 60.
     */
    public float armHeartDevilComposure(float maxComposure) {
        // The armed flag makes arming idempotent, so calling this on every hit or tick cannot
        // refill the pool mid-trial.
        if (!this.heartDevilComposureArmed) {
            this.heartDevilComposure = maxComposure;
            this.heartDevilComposureArmed = true;
        }
        return this.heartDevilComposure;
    }

    /**
     * No armed check is made: draining an unarmed pool just keeps it at 0.
     */
    public float drainHeartDevilComposure(float amount) {
        // Clamped at zero. For example, 10 drained by 4 gives 6, then drained by 8 gives max(0,
        // -2) = 0, so callers can test for exactly 0 to detect exhaustion.
        this.heartDevilComposure = Math.max(0.0f, this.heartDevilComposure - amount);
        return this.heartDevilComposure;
    }

    public boolean isHeartDevilComposureArmed() {
        return heartDevilComposureArmed;
    }

    public float getHeartDevilComposure() {
        return heartDevilComposure;
    }

    /**
     * Private, so the only routes to it are the breakthrough, advancement and retreat resets.
     */
    private void disarmHeartDevilComposure() {
        this.heartDevilComposureArmed = false;
        this.heartDevilComposure = 0.0f;
    }

    /**
     * Composure is not re-armed or cleared here; it relies on resetDreamTrialProgress having
     * disarmed it after the previous dream.
     */
    public void startDreamTrial() {
        this.dreamTrialAttempting = true;
        this.dreamTrialProgressSeconds = 0.0f;
    }

    public boolean isDreamTrialAttempting() {
        return dreamTrialAttempting;
    }

    public float getDreamTrialProgressSeconds() {
        return dreamTrialProgressSeconds;
    }

    public float addDreamTrialProgress(float seconds) {
        this.dreamTrialProgressSeconds += seconds;
        return this.dreamTrialProgressSeconds;
    }

    /**
     * Clears the dream composure inline, since disarmHeartDevilComposure handles only the
     * heart-devil pool.
     */
    public void resetDreamTrialProgress() {
        this.dreamTrialAttempting = false;
        this.dreamTrialProgressSeconds = 0.0f;
        this.dreamTrialComposureArmed = false;
        this.dreamTrialComposure = 0.0f;
    }

    /**
     * Same once-only arming as the heart-devil pool but on separate fields, so both pools can be
     * active at once without affecting each other.
     */
    public float armDreamTrialComposure(float maxComposure) {
        if (!this.dreamTrialComposureArmed) {
            this.dreamTrialComposure = maxComposure;
            this.dreamTrialComposureArmed = true;
        }
        return this.dreamTrialComposure;
    }

    /**
     * Clamped at zero like the heart-devil drain. For example, 5 drained by 7 gives 0.
     */
    public float drainDreamTrialComposure(float amount) {
        this.dreamTrialComposure = Math.max(0.0f, this.dreamTrialComposure - amount);
        return this.dreamTrialComposure;
    }

    public boolean isDreamTrialComposureArmed() {
        return dreamTrialComposureArmed;
    }

    public float getDreamTrialComposure() {
        return dreamTrialComposure;
    }

    public float getQiFlowPerSecond() {
        return qiFlowPerSecond;
    }

    public void setQiFlowPerSecond(float qiFlowPerSecond) {
        this.qiFlowPerSecond = qiFlowPerSecond;
    }

    public float getMeditationSeconds() {
        return meditationSeconds;
    }

    /**
     * Returns the running total, which setMeditating resets to 0 on every transition.
     */
    public float addMeditationSeconds(float seconds) {
        this.meditationSeconds += seconds;
        return this.meditationSeconds;
    }

    @Nullable
    public UUID getPartneredWith() {
        return partneredWith;
    }

    /**
     * setMeditating(false) also clears this, so a partner survives only while meditation stays on.
     */
    public void setPartneredWith(@Nullable UUID partneredWith) {
        this.partneredWith = partneredWith;
    }

    // --- inner sense ---

    public boolean isSenseActive() {
        return senseActive;
    }

    public boolean isSensePrecise() {
        return sensePrecise;
    }

    public int getSenseTier() {
        return senseTier;
    }

    public int getSenseAlignment() {
        return senseAlignment;
    }

    public float getSenseQi() {
        return senseQi;
    }

    public float getSenseMaxQi() {
        return senseMaxQi;
    }

    /** qi over max qi, clamped to [0, 1]; 0 when max qi is not positive. */
    public float getSenseRatio() {
        // Guarding against a non-positive max avoids a division by zero, which would give infinity
        // or NaN. For example, qi 30 with max 120 gives 0.25, qi 150 with max 100 clamps to 1, and
        // max 0 gives 0.
        return senseMaxQi <= 0.0f ? 0.0f : Math.max(0.0f, Math.min(1.0f, senseQi / senseMaxQi));
    }

    public float getSenseRitualRequired() {
        return senseRitualRequired;
    }

    public int getSenseRitualVerdict() {
        return senseRitualVerdict;
    }

    /** stores the current sense reading and marks the sense active. */
    public void setSenseReading(boolean precise, int tier, int alignment, float qi, float maxQi,
            float ritualRequired, int ritualVerdict) {
        // The active flag is raised together with the values, so readers that check isSenseActive
        // first always see a full reading; the treasure fields are independent and are not
        // touched.
        this.senseActive = true;
        this.sensePrecise = precise;
        this.senseTier = tier;
        this.senseAlignment = alignment;
        this.senseQi = qi;
        this.senseMaxQi = maxQi;
        this.senseRitualRequired = ritualRequired;
        this.senseRitualVerdict = ritualVerdict;
    }

    /** clears the whole sense reading, its tier included. */
    public void clearSenseReading() {
        // Resets to the same values the constructor uses, so a cleared reading cannot be told
        // apart from one that was never set.
        this.senseActive = false;
        this.sensePrecise = false;
        this.senseTier = 0;
        this.senseAlignment = 0;
        this.senseQi = 0.0f;
        this.senseMaxQi = 0.0f;
        this.senseRitualRequired = 0.0f;
        this.senseRitualVerdict = 0;
    }

    // --- treasure sense ---

    public boolean isSenseTreasureActive() {
        return senseTreasureActive;
    }

    public boolean isSenseTreasureVault() {
        return senseTreasureIsVault;
    }

    public float getSenseTreasureDirectionDegrees() {
        return senseTreasureDirectionDegrees;
    }

    public int getSenseTreasureDistanceChunks() {
        return senseTreasureDistanceChunks;
    }

    /** stores the treasure reading and marks it active. */
    public void setSenseTreasureReading(boolean isVault, float directionDegrees, int distanceChunks) {
        // Replaces any earlier treasure reading in full; the inner-sense fields are left as they
        // are.
        this.senseTreasureActive = true;
        this.senseTreasureIsVault = isVault;
        this.senseTreasureDirectionDegrees = directionDegrees;
        this.senseTreasureDistanceChunks = distanceChunks;
    }

    /** clears the treasure reading. */
    public void clearSenseTreasureReading() {
        // Returns the four treasure fields to their constructor defaults.
        this.senseTreasureActive = false;
        this.senseTreasureIsVault = false;
        this.senseTreasureDirectionDegrees = 0.0f;
        this.senseTreasureDistanceChunks = 0;
    }
}
