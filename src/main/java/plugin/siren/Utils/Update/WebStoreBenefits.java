package plugin.siren.Utils.Update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationTitle;
import plugin.siren.API.StoreBenefit;
import plugin.siren.API.StoreBenefitEvents;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.WebStoreConfig;
import plugin.siren.Utils.TitleManager;
import plugin.siren.Utils.WebStoreData;
import plugin.siren.Utils.WebStoreEntry;

/**
 * Synchronizes the web-store entitlement list and hands out {@link StoreBenefit} grants.
 * <p>
 * Polls each benefit's endpoint on {@link RemoteScheduler} and keeps an in-memory, UUID-keyed
 * snapshot of who is entitled to which product.
 */
public final class WebStoreBenefits {

    /** The first sweep runs a short fixed delay after startup. */
    private static final long FIRST_SYNC_DELAY_SECONDS = 25L;

    /**
     * Upper bound on the random offset added to the periodic sweep's first delay, so servers started
     * together do not all poll at the same moment.
     */
    private static final long JITTER_BOUND_SECONDS = TimeUnit.MINUTES.toSeconds(10L);

    /** All registered benefits by key. */
    private static final Map<String, StoreBenefit> BENEFITS = Collections.synchronizedMap(new LinkedHashMap<>());

    /** Entitlement snapshot: product slug -> entitled player UUIDs. Swapped atomically per product. */
    private static volatile Map<String, Set<UUID>> entitled = Map.of();

    /** Last time each product's endpoint answered successfully, epoch-millis, as slug -> timestamp. */
    private static final Map<String, Long> lastFetchOk = Collections.synchronizedMap(new HashMap<>());

    /** The persisted entitlement list; bound by {@link #init}. */
    private static volatile Config<WebStoreData> data;

    /** Wall-clock time the last sweep started. */
    private static volatile long lastSweepMillis;

    /**
     * Wall-clock time of the next sweep. Planned, not promised: it is written as the current sweep
     * starts, from the configured interval.
     */
    private static volatile long nextSweepMillis;

    /** When a recheck was last forced, epoch-millis. {@code 0} = never. */
    private static volatile long lastForcedMillis;

    private static volatile boolean started;

    private WebStoreBenefits() {
    }

    // --- registration ------------------------------------------------------------------------

    /**
     * Registers a benefit. A benefit with a {@link StoreBenefit#getTitleNameKey() title name key}
     * also gains a {@link plugin.siren.API.CultivationTitle} of the same key, gated on
     * entitlement. Registering replaces any existing benefit with the same key.
     */
    public static void register(@Nonnull StoreBenefit benefit) {
        BENEFITS.put(benefit.getKey(), benefit);

        if (benefit.getTitleNameKey() != null) {
            CultivationAPI.registerTitle(CultivationTitle.builder(benefit.getKey())
                    .name(benefit.getTitleNameKey())
                    .section("server.customUI.cultivation.title.section.store")
                    .unlocked((store, ref, playerRef) ->
                            hasBenefit(playerRef.getUuid(), benefit.getProductSlug()))
                    .hint("server.customUI.cultivation.title.hint.store")
                    .build());
        }

        // Registered after start(): fetch it now rather than waiting for the next interval.
        if (started && RemoteScheduler.isRunning() && enabled()) {
            RemoteScheduler.execute(() -> fetch(benefit));
        }
    }

    /**
     * Removes a benefit, and the title it backed with it if it had one. The entitlement snapshot
     * is left untouched.
     */
    public static void unregister(@Nonnull String key) {
        StoreBenefit removed = BENEFITS.remove(key);
        if (removed != null && removed.getTitleNameKey() != null) {
            CultivationAPI.unregisterTitle(key);
        }
    }

    /** All registered benefits, in registration order. */
    @Nonnull
    public static List<StoreBenefit> getBenefits() {
        synchronized (BENEFITS) {
            return new ArrayList<>(BENEFITS.values());
        }
    }

    // --- entitlement -------------------------------------------------------------------------

    /**
     * Whether {@code playerUuid} is currently entitled to the product behind {@code productSlug}.
     *
     * @return whether they are. Always {@code false} when the web store is disabled by
     *         operator config ({@link WebStoreConfig#isWebStoreEnabled()}), when the operator has
     *         disabled this one benefit in config ({@link WebStoreConfig#isBenefitDisabled}), or
     *         for a null UUID. Operator disables are checked before the entitlement snapshot, so
     *         the snapshot itself is kept while a benefit is switched off.
     */
    public static boolean hasBenefit(@Nullable UUID playerUuid, @Nonnull String productSlug) {
        if (playerUuid == null) {
            return false;
        }
        WebStoreConfig config = Cultivation.getWebStoreConfig().get();
        if (!config.isWebStoreEnabled() || config.isBenefitDisabled(productSlug)) {
            return false;
        }
        Set<UUID> owners = entitled.get(productSlug);
        return owners != null && owners.contains(playerUuid);
    }

    /** How many players are currently entitled to {@code productSlug}. */
    public static int countFor(@Nonnull String productSlug) {
        Set<UUID> owners = entitled.get(productSlug);
        return owners == null ? 0 : owners.size();
    }

    /**
     * When {@code productSlug}'s endpoint last answered successfully, epoch-millis; {@code 0} means
     * it never has this session.
     */
    public static long lastFetchOkMillis(@Nonnull String productSlug) {
        Long millis = lastFetchOk.get(productSlug);
        return millis == null ? 0L : millis;
    }

    /** When the sweep last ran, epoch-millis. {@code 0} = not yet this session. */
    public static long getLastSweepMillis() {
        return lastSweepMillis;
    }

    /** When the next sweep fires, epoch-millis. A plan, not a promise - see the field's note. */
    public static long getNextSweepMillis() {
        return nextSweepMillis;
    }

    // --- persisted state ---------------------------------------------------------------------

    /**
     * Binds the persisted entitlement list and loads it as the initial snapshot.
     */
    public static void init(@Nonnull Config<WebStoreData> holder) {
        data = holder;
        Map<String, Set<UUID>> loaded = new HashMap<>();
        for (WebStoreEntry entry : holder.get().getEntries()) {
            Set<UUID> uuids = new HashSet<>();
            for (String raw : entry.getUuids()) {
                UUID parsed = parseUuid(raw);
                if (parsed != null) {
                    uuids.add(parsed);
                }
            }
            if (entry.getProduct() != null && !entry.getProduct().isEmpty()) {
                loaded.put(entry.getProduct(), Set.copyOf(uuids));
            }
        }
        entitled = Map.copyOf(loaded);
    }

    // --- scheduling --------------------------------------------------------------------------

    /**
     * Starts the periodic sweep. Idempotent. The initial fetch runs after a short delay, so
     * benefits registered during startup are picked up without the timing mattering.
     */
    public static void start() {
        if (started) {
            return;
        }
        started = true;
        if (!enabled()) {
            Cultivation.LOGGER.atInfo().log("Web store benefits are disabled in WebStoreConfig"
                    + " - no entitlement list will be fetched until it is switched back on.");
        }
        long intervalSeconds = TimeUnit.HOURS.toSeconds(
                Cultivation.getWebStoreConfig().get().getCheckIntervalHours());
        // The jitter shifts the phase of every periodic sweep; the boot sweep itself is not jittered.
        long jitterSeconds = (long) (Math.random() * JITTER_BOUND_SECONDS);
        long firstIntervalDelay = intervalSeconds + FIRST_SYNC_DELAY_SECONDS + jitterSeconds;

        RemoteScheduler.schedule(WebStoreBenefits::sweep,
                FIRST_SYNC_DELAY_SECONDS, TimeUnit.SECONDS);
        RemoteScheduler.scheduleAtFixedRate(WebStoreBenefits::sweep, firstIntervalDelay,
                intervalSeconds, TimeUnit.SECONDS);
        nextSweepMillis = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(FIRST_SYNC_DELAY_SECONDS);
    }

    /**
     * How {@link #forceRecheck} resolved the request.
     */
    public enum RecheckResult {
        /** Queued; {@code done} completes when the sweep finishes. */
        STARTED,
        /** Inside the cooldown window; nothing queued, {@code done} never completes. */
        COOLDOWN,
        /** The web store is disabled by operator, or the scheduler isn't running. */
        DISABLED
    }

    /**
     * Forces an immediate re-sync of every benefit - the on-demand complement to the periodic sweep.
     * <p>
     * Cooldown-gated by {@link WebStoreConfig#getRecheckCooldownSeconds}, since every sweep sends one
     * outbound request per registered benefit.
     * <p>
     * {@code done} completes on {@link RemoteScheduler} once the sweep finishes, whether or not it
     * succeeded. Callers getting {@link RecheckResult#COOLDOWN} should never wait on it.
     */
    @Nonnull
    public static RecheckResult forceRecheck(@Nonnull CompletableFuture<Void> done) {
        if (!enabled() || !RemoteScheduler.isRunning()) {
            return RecheckResult.DISABLED;
        }
        long cooldownMillis = TimeUnit.SECONDS.toMillis(
                Cultivation.getWebStoreConfig().get().getRecheckCooldownSeconds());
        long now = System.currentTimeMillis();
        if (now - lastForcedMillis < cooldownMillis) {
            return RecheckResult.COOLDOWN;
        }
        lastForcedMillis = now;
        RemoteScheduler.execute(() -> {
            try {
                sweep();
            } finally {
                done.complete(null);
            }
        });
        return RecheckResult.STARTED;
    }

    /** Seconds left on the forced-recheck cooldown, 0 when a recheck is allowed now. */
    public static long recheckCooldownRemainingSeconds() {
        long cooldownMillis = TimeUnit.SECONDS.toMillis(
                Cultivation.getWebStoreConfig().get().getRecheckCooldownSeconds());
        long elapsed = System.currentTimeMillis() - lastForcedMillis;
        return Math.max(0L, TimeUnit.MILLISECONDS.toSeconds(cooldownMillis - elapsed));
    }

    /**
     * Re-checks whether {@code playerRef}'s equipped title is still backed by a benefit the
     * current snapshot entitles them to, and clears it if the backing grant is gone.
     */
    public static void validateEquippedTitle(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef) {
        String equipped = TitleManager.equippedTitleId(store, ref);
        if (equipped == null) {
            return;
        }
        StoreBenefit backing;
        synchronized (BENEFITS) {
            backing = BENEFITS.get(equipped);
        }
        if (backing == null || backing.getTitleNameKey() == null) {
            return; // not a store title - nothing for us to police
        }
        if (!hasBenefit(playerRef.getUuid(), backing.getProductSlug())) {
            TitleManager.equip(store, ref, playerRef, null);
        }
    }

    private static boolean enabled() {
        return Cultivation.getWebStoreConfig().get().isWebStoreEnabled();
    }

    /** One sweep: fetch every benefit, then persist the snapshot once. */
    private static void sweep() {
        lastSweepMillis = System.currentTimeMillis();
        nextSweepMillis = lastSweepMillis
                + TimeUnit.HOURS.toMillis(Cultivation.getWebStoreConfig().get().getCheckIntervalHours());
        if (!enabled()) {
            return; // disabled by operator: no fetch, no snapshot change
        }
        int grants = 0;
        int revokes = 0;
        List<String> failedSlugs = new ArrayList<>();
        // Snapshot of the registry so per-benefit callbacks run outside our iteration.
        List<StoreBenefit> snapshot = getBenefits();
        for (StoreBenefit benefit : snapshot) {
            Fetched fetched = fetch(benefit);
            grants += fetched.granted;
            revokes += fetched.revoked;
            if (fetched.failed) {
                failedSlugs.add(benefit.getProductSlug());
            }
        }
        persist();
        // One rollup per sweep, fired even when nothing changed so failures are still reported.
        StoreBenefitEvents.fireSyncCompleted(new StoreBenefitEvents.SyncCompletedEvent(
                snapshot.size(), grants, revokes, List.copyOf(failedSlugs)));
    }

    /** The outcome of one fetch, for the sweep's {@link StoreBenefitEvents.SyncCompletedEvent}. */
    private record Fetched(int granted, int revoked, boolean failed) {
    }

    /**
     * Fetches one benefit's list and swaps it into the snapshot, firing grant and revoke events
     * for every player whose entitlement changed. Blocking network I/O.
     */
    @Nonnull
    private static Fetched fetch(@Nonnull StoreBenefit benefit) {
        String slug = benefit.getProductSlug();

        WebStoreConfig config = Cultivation.getWebStoreConfig().get();
        Set<UUID> fresh;
        if (config.isBenefitDisabled(slug)) {
            // A benefit the operator switched off is treated as entitling nobody; nothing is fetched.
            fresh = Set.of();
        } else {
            // Any reason the endpoint could not answer means "keep the previous snapshot".
            JsonObject body = RemoteJson.getObject(
                    config.getBaseUrl() + slug + ".json");
            if (body == null) {
                Cultivation.LOGGER.atFine().log(
                        "Web store sweep for %s came to nothing - the endpoint was unreachable or unusable; "
                                + "keeping the previous list.", slug);
                return new Fetched(0, 0, true);
            }
            JsonElement uuidsElement = body.get("uuids");
            if (uuidsElement == null || !uuidsElement.isJsonArray()) {
                Cultivation.LOGGER.atFine().log("Web store sweep for %s skipped - the response has no \"uuids\" array;"
                        + " keeping the previous list.", slug);
                return new Fetched(0, 0, true);
            }
            Set<UUID> parsed = new HashSet<>();
            for (JsonElement element : uuidsElement.getAsJsonArray()) {
                if (element == null || !element.isJsonPrimitive()) {
                    continue;
                }
                UUID uuid = parseUuid(element.getAsString());
                if (uuid != null) {
                    parsed.add(uuid);
                }
            }
            fresh = Set.copyOf(parsed);
            // Only a real answer resets the freshness clock: a disabled benefit is not "fresh".
            lastFetchOk.put(slug, System.currentTimeMillis());
        }

        Set<UUID> previous = entitled.getOrDefault(slug, Set.of());
        if (previous.equals(fresh)) {
            // Identical lists fire no events and leave the snapshot as it is.
            return new Fetched(0, 0, false);
        }
        Map<String, Set<UUID>> copy = new HashMap<>(entitled);
        copy.put(slug, fresh);
        entitled = Map.copyOf(copy);

        // One event per player whose entitlement actually changed.
        int granted = 0;
        int revoked = 0;
        for (UUID uuid : fresh) {
            if (!previous.contains(uuid)) {
                granted++;
                StoreBenefitEvents.fireBenefitGranted(
                        new StoreBenefitEvents.BenefitGrantedEvent(uuid, benefit));
            }
        }
        for (UUID uuid : previous) {
            if (!fresh.contains(uuid)) {
                revoked++;
                StoreBenefitEvents.fireBenefitRevoked(
                        new StoreBenefitEvents.BenefitRevokedEvent(uuid, benefit));
            }
        }
        return new Fetched(granted, revoked, false);
    }

    /** Persists the current snapshot to the bound config. */
    private static void persist() {
        Config<WebStoreData> holder = data;
        if (holder == null) {
            return; // not bound yet - nothing to write onto
        }
        Map<String, Set<UUID>> snapshot = entitled;
        List<WebStoreEntry> entries = new ArrayList<>(snapshot.size());
        for (Map.Entry<String, Set<UUID>> entry : snapshot.entrySet()) {
            String[] uuids = entry.getValue().stream().map(UUID::toString).sorted()
                    .toArray(String[]::new);
            entries.add(new WebStoreEntry(entry.getKey(), uuids));
        }
        entries.sort((a, b) -> a.getProduct().compareTo(b.getProduct()));
        holder.get().setEntries(entries.toArray(new WebStoreEntry[0]));
        holder.get().setLastSyncMillis(System.currentTimeMillis());
        holder.save();
    }

    /** Parses a UUID string from the endpoint, or {@code null} if it is not one. */
    @Nullable
    private static UUID parseUuid(@Nullable String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(raw.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
