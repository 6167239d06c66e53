/*
 * Holds the mutable state of one world-boss encounter, read and written by WorldBossManager, which
 * also reaches the package-private timing and relocation counters. The phase moves from OMEN to
 * ACTIVE only through enterActive, while RESOLUTION can be entered from any phase. Every scalar
 * field is volatile, so a change made on one thread is seen by readers on others. Damage credits
 * go into a concurrent map, so several threads can merge into it at once.
 */
package plugin.siren.Utils.Boss;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * One Calamity Beast: the omen before it appears, its active prowl (spawned body, position,
 * relocations, damage contributions per player), and its end.
 */
public final class WorldBossEncounter {

    /**
     * Declared in the order an encounter normally passes through; RESOLUTION is final, and nothing
     * here moves an encounter out of it.
     */
    public enum Phase { OMEN, ACTIVE, RESOLUTION }

    private final String id;
    private final String worldName;
    private final String roleId;
    /**
     * Running damage total per player; it only ever grows, because addContribution drops
     * non-positive amounts and nothing here removes entries.
     */
    private final Map<UUID, Float> contributions = new ConcurrentHashMap<>();

    /**
     * Replaced with a new vector on each relocation; volatile, so announcements and spawners read
     * the latest spot.
     */
    private volatile Vector3d position;
    private volatile Phase phase = Phase.OMEN;
    @Nullable
    private volatile Ref<EntityStore> bossRef;
    /**
     * Set together with bossRef in attachBoss and never cleared here, so it stays true after the
     * body is gone.
     */
    private volatile boolean bossSpawned;
    private volatile boolean forceStopped;
    private volatile boolean killed;
    /**
     * Grows only through advance; the manager compares it against the timeout.
     */
    private volatile float activeSeconds;
    /**
     * Seconds since the last relocation check, reset to zero by resetRelocationCheck each time the
     * manager runs a check.
     */
    private volatile float sinceRelocationCheck;
    private volatile int relocations;

    public WorldBossEncounter(@Nonnull String id, @Nonnull String worldName, @Nonnull String roleId,
                              @Nonnull Vector3d position) {
        this.id = id;
        this.worldName = worldName;
        this.roleId = roleId;
        this.position = position;
    }

    @Nonnull public String getId() { return id; }
    @Nonnull public String getWorldName() { return worldName; }
    @Nonnull public String getRoleId() { return roleId; }
    @Nonnull public Vector3d getPosition() { return position; }
    public void setPosition(@Nonnull Vector3d position) { this.position = position; }
    @Nonnull public Phase getPhase() { return phase; }

    /** The omen is over: the beast may spawn. */
    public void enterActive() {
        // Does nothing outside OMEN, so a force-stopped or resolved encounter cannot be made
        // active again.
        if (phase == Phase.OMEN) phase = Phase.ACTIVE;
    }

    public void enterResolution() {
        // Unconditional: callers that must act only once check the phase before calling.
        this.phase = Phase.RESOLUTION;
    }

    @Nullable public Ref<EntityStore> getBossRef() { return bossRef; }
    public boolean isBossSpawned() { return bossSpawned; }

    public void attachBoss(@Nonnull Ref<EntityStore> ref) {
        this.bossRef = ref;
        this.bossSpawned = true;
    }

    public boolean isForceStopped() { return forceStopped; }
    public void forceStop() { this.forceStopped = true; }

    /** The body died; the next pass of the manager resolves the win. */
    public boolean isKilled() { return killed; }
    public void markKilled() { this.killed = true; }

    /** Damage dealt to the beast per player. */
    @Nonnull public Map<UUID, Float> getContributions() { return contributions; }

    public void addContribution(@Nonnull UUID player, float amount) {
        // Zero and negative amounts are dropped; positive ones add up per player, e.g. 10 then 5.5
        // gives 15.5.
        if (amount > 0f) contributions.merge(player, amount, Float::sum);
    }

    /** Seconds the beast has been active (prowling). */
    public float activeElapsedSeconds() { return activeSeconds; }

    /**
     * Adds the same delta to both the lifetime counter and the relocation-check counter.
     */
    void advance(float dt) {
        activeSeconds += dt;
        sinceRelocationCheck += dt;
    }

    float sinceRelocationCheck() { return sinceRelocationCheck; }
    void resetRelocationCheck() { sinceRelocationCheck = 0f; }
    int getRelocations() { return relocations; }
    /**
     * Counts relocations already made; the manager compares this with the configured maximum
     * before it moves the beast again.
     */
    void countRelocation() { relocations++; }
}
