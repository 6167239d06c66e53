package plugin.siren.Utils.Tide;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * The mutable state of one Beast Tide engagement: its phase, wave progress, integrity pool,
 * the spawned beacon and target {@code Ref}, the breached-Beast dedupe set, and the result.
 */
public final class TideAssault {

    public enum Phase { WARNING, WAVES, RESOLUTION }

    public enum Result { WON, LOST }

    private final String     id;
    private final String     worldName;
    private final boolean    abode;
    private final String     targetKey;
    private final String     displayName;
    private final Vector3d   anchorPosition;
    private final int        waveCount;
    private final float      waveSpacingSeconds;
    private final float      resolutionDelaySeconds;
    private final String[]   spawnConfigIds;
    private final float[]    waveScales;
    private final float      beaconMaxHealth;
    private final float      maxIntegrity;
    private final long       startedAtMillis;

    /** Beast breaches this assault has counted (no double-count). */
    private final Set<Integer> breachedBeastRefIndices = new HashSet<>();

    private Phase                             phase                = Phase.WARNING;
    private TideBeacon                        beacon;
    /** The spawned target; {@code null} until a beacon is attached. */
    private Ref<EntityStore>                  targetRef;
    private int                               currentWaveIndex;
    private float                             secondsSinceLastWave;
    private float                             integrity;
    private boolean                           cacheStallWarned;
    private Result                            result;
    private boolean                           forceStopped;
    private boolean                           lordSpawned;

    public TideAssault(@Nonnull String id, @Nonnull String worldName, boolean abode,
                        @Nonnull String targetKey, @Nonnull String displayName,
                        @Nonnull Vector3d anchorPosition, int waveCount, float waveSpacingSeconds,
                        float resolutionDelaySeconds, @Nonnull String[] spawnConfigIds,
                        @Nonnull float[] waveScales, float beaconMaxHealth, float maxIntegrity) {
        this.id                    = id;
        this.worldName             = worldName;
        this.abode                 = abode;
        this.targetKey             = targetKey;
        this.displayName           = displayName;
        this.anchorPosition        = anchorPosition;
        this.waveCount             = Math.max(1, waveCount);
        this.waveSpacingSeconds    = Math.max(1f, waveSpacingSeconds);
        this.resolutionDelaySeconds = Math.max(0f, resolutionDelaySeconds);
        this.spawnConfigIds        = spawnConfigIds.length == 0 ? new String[]{ "" } : spawnConfigIds;
        this.waveScales            = waveScales.length == 0 ? new float[]{ 1f } : waveScales;
        this.beaconMaxHealth       = beaconMaxHealth;
        this.maxIntegrity          = Math.max(1f, maxIntegrity);
        this.integrity             = this.maxIntegrity;
        this.startedAtMillis       = System.currentTimeMillis();
    }

    // ------------------------------------------------------------------
    // Identity / intel - stable for the assault's whole life.
    // ------------------------------------------------------------------

    @Nonnull public String   getId()          { return id; }
    @Nonnull public String   getWorldName()   { return worldName; }
    public boolean isAbode()                  { return abode; }
    @Nonnull public String   getTargetKey()   { return targetKey; }
    @Nonnull public String   getDisplayName() { return displayName; }
    @Nonnull public Vector3d getAnchorPosition() { return anchorPosition; }
    public float   getBeaconMaxHealth()       { return beaconMaxHealth; }

    // ------------------------------------------------------------------
    // Integrity.
    // ------------------------------------------------------------------

    public float getMaxIntegrity()             { return maxIntegrity; }
    public float getIntegrity()                { return integrity; }

    /** Marks a Beast ref as a counted breach. Returns false if it was already counted. */
    public boolean markBreachedIfNew(int beastRefIndex) {
        return breachedBeastRefIndices.add(beastRefIndex);
    }

    /** Deducts integrity. Returns true the moment the pool bottoms out (the loss condition). */
    public boolean applyIntegrityDamage(float amount) {
        if (amount <= 0f || integrity <= 0f) return false;
        integrity = Math.max(0f, integrity - amount);
        return integrity <= 0f;
    }

    public long getStartedAtMillis() { return startedAtMillis; }

    // ------------------------------------------------------------------
    // Target front end.
    // ------------------------------------------------------------------

    @Nonnull public Phase getPhase()       { return phase; }
    public boolean isBeaconSpawned()       { return beacon != null; }
    @Nullable public TideBeacon getBeacon() { return beacon; }
    /** The spawned target; null until a beacon is attached. */
    @Nullable public Ref<EntityStore> getTargetRef() { return targetRef; }

    /** Arms this assault with its spawned beacon and target. */
    public void attachBeacon(@Nonnull TideBeacon beacon, @Nonnull Ref<EntityStore> targetRef) {
        this.beacon    = beacon;
        this.targetRef = targetRef;
    }

    // ------------------------------------------------------------------
    // Waves.
    // ------------------------------------------------------------------

    public int   getCurrentWaveIndex()                 { return currentWaveIndex; }
    public int   getWaveCount()                        { return waveCount; }
    public boolean allWavesTriggered()                 { return currentWaveIndex >= waveCount; }

    /** Spawn-config id for the current wave; the last entry persists past the list's end. */
    @Nonnull
    public String currentWaveSpawnConfigId() {
        int idx = Math.min(currentWaveIndex, spawnConfigIds.length - 1);
        return spawnConfigIds[idx];
    }

    /** Scale for the current wave; the last entry persists past the list's end. */
    public float currentWaveScale() {
        int idx = Math.min(currentWaveIndex, waveScales.length - 1);
        return waveScales[idx];
    }

    /** Enters {@link Phase#WAVES} and makes the first wave due immediately. */
    public void enterWaves() {
        phase = Phase.WAVES;
        currentWaveIndex = 0;
        secondsSinceLastWave = waveSpacingSeconds;
    }

    /** @return true when a wave is due. */
    public boolean advanceWaveTimer(float dt) {
        secondsSinceLastWave += dt;
        return !allWavesTriggered() && secondsSinceLastWave >= waveSpacingSeconds;
    }

    public void onWaveTriggered() {
        ++currentWaveIndex;
        secondsSinceLastWave = 0f;
    }

    /** True once the resolution delay has passed after the final wave. */
    public boolean isResolutionDue() {
        return allWavesTriggered() && secondsSinceLastWave >= resolutionDelaySeconds;
    }

    // ------------------------------------------------------------------
    // Cache-stall warning flag.
    // ------------------------------------------------------------------

    public boolean hasWarnedCacheStall()   { return cacheStallWarned; }
    public void markCacheStallWarned()     { cacheStallWarned = true; }

    // ------------------------------------------------------------------
    // Resolution.
    // ------------------------------------------------------------------

    @Nullable public Result getResult()    { return result; }
    public void enterResolution(@Nonnull Result result) {
        this.phase  = Phase.RESOLUTION;
        this.result = result;
    }

    public boolean isForceStopped()        { return forceStopped; }
    public void forceStop()                { this.forceStopped = true; }

    public boolean isLordSpawned()         { return lordSpawned; }
    public void markLordSpawned()          { this.lordSpawned = true; }
}
