package plugin.siren.Utils.Depths;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.DepthsEvents;
import plugin.siren.API.SecretRealmEvents;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.DepthsConfig;
import plugin.siren.Utils.Manual.ManualManager;
import plugin.siren.Utils.Manual.ManualRegistry;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Realm.SecretRealmSite;
import plugin.siren.Utils.Text;

/**
 * Store of every active Deeper-Depths run. One run per player at a time;
 * multiple players can run concurrently. State is in-memory only.
 */
public final class DepthsManager {

    public enum StartResult { DISABLED, ALREADY_RUNNING, SITE_NOT_OPEN, COOLDOWN, STARTED }

    private DepthsManager() {
    }

    private static final Map<String, DepthsRun> RUNS = new ConcurrentHashMap<>();
    private static final Map<UUID, String> OWNER_INDEX = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> LAST_RUN_END_MS = new ConcurrentHashMap<>();
    private static volatile boolean listenersRegistered = false;

    /** Upper bound on the per-floor beast count. */
    private static final int MAX_BEAST_COUNT_PER_FLOOR = 200;

    /** Reset the in-memory state and (one-shot) subscribe to realm-close events.
     *  Listeners stay registered across reloads; they just see an empty {@link #RUNS}. */
    public static synchronized void init() {
        RUNS.clear();
        OWNER_INDEX.clear();
        LAST_RUN_END_MS.clear();
        if (!listenersRegistered) {
            listenersRegistered = true;
            SecretRealmEvents.onSecretRealmClose(DepthsManager::onSecretRealmCloseEvent);
        }
    }

    /** Drop every run, index entry and cooldown. */
    public static synchronized void clearAll() {
        RUNS.clear();
        OWNER_INDEX.clear();
        LAST_RUN_END_MS.clear();
    }

    public static boolean isEnabled() {
        return Cultivation.getDepthsConfig().get().isEnabled();
    }

    /**
     * Register a run for the player at the given open site. No teleport here; the run
     * is only recorded and announced.
     */
    public static synchronized StartResult startRun(@Nonnull PlayerRef playerRef, @Nonnull String siteId) {
        DepthsConfig config = Cultivation.getDepthsConfig().get();
        if (!config.isEnabled()) return StartResult.DISABLED;
        if (OWNER_INDEX.containsKey(playerRef.getUuid())) return StartResult.ALREADY_RUNNING;
        if (restartCooldownRemainingSeconds(playerRef.getUuid()) > 0f) return StartResult.COOLDOWN;

        // The site must still be open; it may have closed in the meantime.
        SecretRealmSite site = findOpenSiteById(siteId);
        if (site == null) return StartResult.SITE_NOT_OPEN;

        DepthsRun run = new DepthsRun(
            UUID.randomUUID().toString(),
            site.getId(), site.getWorld(),
            site.getChunkX(), site.getChunkZ(), site.getRadiusChunks(),
            playerRef.getUuid()
        );
        RUNS.put(run.getId(), run);
        OWNER_INDEX.put(playerRef.getUuid(), run.getId());
        DepthsEvents.fireDepthsRunStart(new DepthsEvents.DepthsRunStartEvent(
            run.getId(), playerRef.getUuid(), site.getId(), site.getWorld()
        ));
        return StartResult.STARTED;
    }

    @Nullable
    private static SecretRealmSite findOpenSiteById(@Nonnull String siteId) {
        for (SecretRealmSite site : SecretRealmManager.allOpen()) {
            if (site.getId().equals(siteId)) return site;
        }
        return null;
    }

    /**
     * Seconds left on the post-run re-entry cooldown, or 0 if clear. A non-positive
     * configured cooldown means no cooldown.
     */
    public static synchronized float restartCooldownRemainingSeconds(@Nonnull UUID ownerUuid) {
        Long end = LAST_RUN_END_MS.get(ownerUuid);
        if (end == null) return 0f;
        float cooldown = Cultivation.getDepthsConfig().get().getRestartCooldownSeconds();
        if (cooldown <= 0f) return 0f;
        float elapsed = (System.currentTimeMillis() - end) / 1000f;
        return Math.max(0f, cooldown - elapsed);
    }

    /** Player chose to push deeper — start the next floor. No-op if the run is not choosing. */
    public static synchronized boolean pushDeeper(@Nonnull String runId) {
        DepthsRun run = RUNS.get(runId);
        if (run == null || run.getEndReason() != null || run.getPhase() != DepthsRun.Phase.CHOOSING) return false;
        run.beginNextFloor();
        return true;
    }

    /** Player chose to leave — request an extract. No-op if the run is no longer choosing. */
    public static synchronized boolean extract(@Nonnull String runId) {
        DepthsRun run = RUNS.get(runId);
        if (run == null || run.getEndReason() != null || run.getPhase() != DepthsRun.Phase.CHOOSING) return false;
        run.requestEnd(DepthsRun.EndReason.EXTRACTED);
        return true;
    }

    /**
     * The floor is cleared. Roll the floor's escrow drop chance; on success pick a random
     * manual and stage it in escrow. Flips the run to {@link DepthsRun.Phase#CHOOSING}.
     * No-op if the run isn't {@link DepthsRun.Phase#IN_FLOOR} or no beasts were ever spawned.
     */
    public static synchronized void onFloorCleared(@Nonnull String runId) {
        DepthsRun run = RUNS.get(runId);
        if (run == null || run.getEndReason() != null
            || run.getPhase() != DepthsRun.Phase.IN_FLOOR
            || run.getSpawnedThisFloor() <= 0) return;

        float chance = escrowChanceForFloor(run.getDepth());
        if (ManualManager.isEnabled() && chance > 0f
            && ThreadLocalRandom.current().nextFloat() < chance) {
            String itemId = ManualRegistry.rollDrop();
            if (itemId != null && !itemId.isEmpty()) {
                run.addEscrow(new DepthsRun.EscrowEntry(itemId));
            }
        }
        run.enterChoosing();
        DepthsEvents.fireDepthsFloorClear(new DepthsEvents.DepthsFloorClearEvent(
            run.getId(), run.getOwnerUuid(), run.getDepth(), run.getEscrow().size()));
    }

    /** The floor timed out — forfeit the run as {@link DepthsRun.EndReason#DIED}. */
    public static synchronized void forfeitByTimeout(@Nonnull String runId) {
        DepthsRun run = RUNS.get(runId);
        if (run == null || run.getEndReason() != null) return;
        run.requestEnd(DepthsRun.EndReason.DIED);
    }

    /** Spawning failed — forfeit the run as {@link DepthsRun.EndReason#DIED}. */
    public static synchronized void forfeitBySpawnFailure(@Nonnull String runId) {
        DepthsRun run = RUNS.get(runId);
        if (run == null || run.getEndReason() != null) return;
        run.requestEnd(DepthsRun.EndReason.DIED);
    }

    /** Death ends and completes the run. Idempotent. */
    public static synchronized void onPlayerDeath(@Nonnull PlayerRef playerRef) {
        String runId = OWNER_INDEX.get(playerRef.getUuid());
        if (runId == null) return;
        DepthsRun run = RUNS.get(runId);
        if (run == null || run.getEndReason() != null) return;
        run.requestEnd(DepthsRun.EndReason.DIED);
        completeRun(runId);
    }

    /**
     * Disconnect — counts as a death for a player still in a floor, and as abandoning
     * the run otherwise. Returns the run that was ended, or null when there was no live run.
     */
    @Nullable
    public static synchronized DepthsRun onPlayerLogout(@Nonnull PlayerRef playerRef) {
        String runId = OWNER_INDEX.get(playerRef.getUuid());
        if (runId == null) return null;
        DepthsRun run = RUNS.get(runId);
        if (run == null || run.getEndReason() != null) return null;
        run.requestEnd(run.getPhase() == DepthsRun.Phase.IN_FLOOR
            ? DepthsRun.EndReason.DIED : DepthsRun.EndReason.ABANDONED);
        return run;
    }

    /**
     * A secret-realm site just closed. Any live Deeper-Depths run on that site is
     * ended as {@link DepthsRun.EndReason#ABANDONED}.
     */
    private static void onSecretRealmCloseEvent(@Nonnull SecretRealmEvents.SecretRealmCloseEvent event) {
        for (DepthsRun run : RUNS.values()) {
            if (run.getEndReason() == null && run.getSiteId().equals(event.siteId())) {
                run.requestEnd(DepthsRun.EndReason.ABANDONED);
            }
        }
    }

    /**
     * Award every manual staged in the run's escrow, then clear the escrow list.
     * Returns the number of manuals granted.
     */
    public static synchronized int grantEscrow(@Nonnull ComponentAccessor<EntityStore> accessor,
                                               @Nonnull Ref<EntityStore> ref,
                                               @Nullable PlayerRef playerRef,
                                               @Nonnull DepthsRun run) {
        List<DepthsRun.EscrowEntry> entries = run.drainEscrow();
        if (entries.isEmpty()) return 0;

        int granted = 0;
        for (DepthsRun.EscrowEntry entry : entries) {
            if (ManualManager.award(accessor, ref, entry.itemId())) granted++;
        }

        if (playerRef != null && playerRef.isValid() && granted > 0) {
            playerRef.sendMessage(Text.of("server.cultivation.depths.playerMsg.extracted")
                .param("count", String.valueOf(granted))
                .param("depth", String.valueOf(run.getDepth())));
        }

        if (granted > 0) {
            DepthsEvents.fireDepthsExtract(new DepthsEvents.DepthsExtractEvent(
                run.getId(), run.getOwnerUuid(), run.getDepth(), granted));
        }
        return granted;
    }

    /**
     * Remove the run from the registry, arm the owner's re-entry cooldown and fire the
     * run-end event. Idempotent.
     */
    public static synchronized void completeRun(@Nonnull String runId) {
        DepthsRun run = RUNS.remove(runId);
        if (run == null) return;
        OWNER_INDEX.remove(run.getOwnerUuid(), runId);
        LAST_RUN_END_MS.put(run.getOwnerUuid(), System.currentTimeMillis());
        DepthsRun.EndReason reason = run.getEndReason() != null
            ? run.getEndReason() : DepthsRun.EndReason.ABANDONED;
        DepthsEvents.fireDepthsRunEnd(new DepthsEvents.DepthsRunEndEvent(
            run.getId(), run.getOwnerUuid(), reason, run.getDepth()));
    }

    /** The floor used for floor-derived scaling. Equals the depth (at least 1) until
     *  {@link DepthsConfig#getMaxScalingFloor()}, then holds. */
    public static int effectiveFloor(int depth) {
        int cap = Math.max(1, Cultivation.getDepthsConfig().get().getMaxScalingFloor());
        return Math.min(Math.max(1, depth), cap);
    }

    /** Beast count for {@code depth}, growing with {@link #effectiveFloor} and clamped to
     *  1..{@link #MAX_BEAST_COUNT_PER_FLOOR}. */
    public static int beastCountForFloor(int depth) {
        DepthsConfig config = Cultivation.getDepthsConfig().get();
        int floor = effectiveFloor(depth);
        float raw = config.getBeastCountBasePerFloor() + config.getBeastCountGrowthPerFloor() * (floor - 1);
        return Math.max(1, Math.min(MAX_BEAST_COUNT_PER_FLOOR, Math.round(raw)));
    }

    /** Minimum species realm required on {@code depth}. Escalates one step every
     *  {@code minSpeciesRealmGateEveryNFloors} (0 = flat). Gated on {@link #effectiveFloor}. */
    public static int speciesRealmGateForFloor(int depth) {
        DepthsConfig config = Cultivation.getDepthsConfig().get();
        int floor = effectiveFloor(depth);
        int every = Math.max(0, config.getMinSpeciesRealmGateEveryNFloors());
        int steps = every > 0 ? (floor - 1) / every : 0;
        return Cultivation.getSecretRealmConfig().get().getBeastMinSpeciesRealm() + steps;
    }

    /** Elite multiplier on {@code depth}. 1.0 below the start floor, then ramps by the
     *  per-floor scale. Gated on {@link #effectiveFloor}. */
    public static float eliteScaleForFloor(int depth) {
        DepthsConfig config = Cultivation.getDepthsConfig().get();
        int floor = effectiveFloor(depth);
        int start = Math.max(1, config.getEliteScaleStartFloor());
        if (floor < start) return 1.0f;
        return 1.0f + config.getEliteScalePerFloor() * (floor - start + 1);
    }

    /** Manual-drop chance for floor {@code depth}, ramping with the floor and clamped to 0..1.
     *  Gated on {@link #effectiveFloor}. */
    public static float escrowChanceForFloor(int depth) {
        DepthsConfig config = Cultivation.getDepthsConfig().get();
        int floor = effectiveFloor(depth);
        float chance = config.getEscrowBaseChance() + config.getEscrowChancePerFloor() * (floor - 1);
        return Math.max(0.0f, Math.min(1.0f, chance));
    }

    @Nullable
    public static DepthsRun getRun(@Nonnull String runId) {
        return RUNS.get(runId);
    }

    @Nullable
    public static DepthsRun getActiveRun(@Nonnull UUID ownerUuid) {
        String runId = OWNER_INDEX.get(ownerUuid);
        return runId == null ? null : RUNS.get(runId);
    }

    public static boolean hasActiveRun(@Nonnull UUID ownerUuid) {
        return OWNER_INDEX.containsKey(ownerUuid);
    }

    /** Runs anchored in the given world. Returns a fresh list so callers can
     *  iterate without holding the manager's monitor. */
    @Nonnull
    public static List<DepthsRun> activeRunsForWorld(@Nonnull String worldName) {
        List<DepthsRun> result = new ArrayList<>();
        for (DepthsRun run : RUNS.values()) {
            if (run.getSiteWorld().equals(worldName)) result.add(run);
        }
        return result;
    }
}
