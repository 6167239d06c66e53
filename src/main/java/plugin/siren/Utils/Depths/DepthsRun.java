package plugin.siren.Utils.Depths;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The live state of one Depths run. A mutable holder; mutation goes through
 * the methods below so the floor flow and the settlement logic stay coherent.
 */
public final class DepthsRun {

    public enum Phase { SPAWNING, IN_FLOOR, CHOOSING }

    /** Immutable — one claimed-but-unawarded item. */
    public record EscrowEntry(@Nonnull String itemId) {}

    // ── Site identity ────────────────────────────────────────────────────────
    private final String id;
    private final String siteId;
    private final String siteWorld;
    private final int siteChunkX;
    private final int siteChunkZ;
    private final int siteRadiusChunks;
    private final UUID ownerUuid;

    // ── Floor flow ───────────────────────────────────────────────────────────
    private int depth = 1;
    private Phase phase = Phase.SPAWNING;
    private final List<EscrowEntry> escrow = new ArrayList<>();
    private float floorElapsedSeconds;
    private int spawnedThisFloor;
    private int spawnAttempts;

    // ── Settlement hand-off ──────────────────────────────────────────────────
    @Nullable private EndReason endReason;     // why the run should stop
    private int stalledEndTicks;               // ticks spent waiting after an end request

    public enum EndReason { EXTRACTED, DIED, ABANDONED }

    public DepthsRun(@Nonnull String id, @Nonnull String siteId, @Nonnull String siteWorld,
                     int siteChunkX, int siteChunkZ, int siteRadiusChunks, @Nonnull UUID ownerUuid) {
        this.id = id;
        this.siteId = siteId;
        this.siteWorld = siteWorld;
        this.siteChunkX = siteChunkX;
        this.siteChunkZ = siteChunkZ;
        this.siteRadiusChunks = siteRadiusChunks;
        this.ownerUuid = ownerUuid;
    }

    @Nonnull public String getId() { return id; }
    @Nonnull public String getSiteId() { return siteId; }
    @Nonnull public String getSiteWorld() { return siteWorld; }
    public int getSiteChunkX() { return siteChunkX; }
    public int getSiteChunkZ() { return siteChunkZ; }
    public int getSiteRadiusChunks() { return siteRadiusChunks; }

    /** The player who owns this run. */
    @Nonnull public UUID getOwnerUuid() { return ownerUuid; }

    public int getDepth() { return depth; }
    @Nonnull public Phase getPhase() { return phase; }

    // ── Floor ────────────────────────────────────────────────────────────────

    public void beginFloorInProgress(int spawnedCount) {
        this.phase = Phase.IN_FLOOR;
        this.floorElapsedSeconds = 0f;
        this.spawnedThisFloor = spawnedCount;
    }

    public void advanceFloorTimer(float dt) { this.floorElapsedSeconds += dt; }

    public float getFloorElapsedSeconds() { return floorElapsedSeconds; }

    public int getSpawnedThisFloor() { return spawnedThisFloor; }

    public int incrementSpawnAttempts() { return ++spawnAttempts; }

    public void enterChoosing() { this.phase = Phase.CHOOSING; }

    /** Advances to the next floor and resets its flow. */
    public void beginNextFloor() {
        this.depth++;
        this.phase = Phase.SPAWNING;
        this.floorElapsedSeconds = 0f;
        this.spawnedThisFloor = 0;
        this.spawnAttempts = 0;
    }

    // ── Escrow ───────────────────────────────────────────────────────────────

    public void addEscrow(@Nonnull EscrowEntry entry) { this.escrow.add(entry); }

    @Nonnull public List<EscrowEntry> getEscrow() { return escrow; }

    /** Empties the escrow and returns what was in it. */
    @Nonnull
    public List<EscrowEntry> drainEscrow() {
        if (escrow.isEmpty()) return List.of();
        List<EscrowEntry> drained = new ArrayList<>(escrow);
        escrow.clear();
        return drained;
    }

    // ── Settlement ───────────────────────────────────────────────────────────

    @Nullable public EndReason getEndReason() { return endReason; }

    /** Sets the end reason — first writer wins, later requests are ignored. */
    public void requestEnd(@Nonnull EndReason reason) {
        if (this.endReason == null) {
            this.endReason = reason;
            this.stalledEndTicks = 0;
        }
    }

    /** Counts a stalled-end tick; returns the running count. */
    public int incrementStalledEndTicks() { return ++stalledEndTicks; }
}
