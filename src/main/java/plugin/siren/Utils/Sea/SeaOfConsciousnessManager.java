package plugin.siren.Utils.Sea;

import com.hypixel.hytale.builtin.instances.InstancesPlugin;
import com.hypixel.hytale.builtin.instances.config.InstanceWorldConfig;
import com.hypixel.hytale.builtin.instances.removal.RemovalCondition;
import com.hypixel.hytale.common.util.PathUtil;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.spawn.GlobalSpawnProvider;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.SeaComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Systems.SeaBoundarySystem;
import plugin.siren.Utils.Config.SeaOfConsciousnessConfig;
import plugin.siren.Utils.Depths.DepthsManager;
import plugin.siren.Utils.Duel.DuelManager;

/**
 * Owns the lifecycle of every player's personal <b>Sea of Consciousness</b> world.
 *
 * <p>Each owner's world is named deterministically from the owner's UUID, so one UUID always
 * names the same world, saved under {@code mods/Siren_Cultivation/SeaWorlds/<uuid>}. Entry and
 * exit go through {@code InstancesPlugin}; worlds that sit empty past the configured idle window
 * are unloaded by a recurring sweep.
 */
public final class SeaOfConsciousnessManager {

    /**
     * Any world whose name starts with this prefix is treated as a Sea by isSeaWorld, the sweep
     * and the cap count.
     */
    private static final String WORLD_KEY_PREFIX = "cultivation-sea-";

    /** Spawn point used for the Sea world's global spawn provider. */
    private static final int SEA_SPAWN_X = 16;
    private static final int SEA_SPAWN_Y = 98;
    private static final int SEA_SPAWN_Z = 16;

    private static final Map<UUID, CompletableFuture<World>> memoizedWorlds = new ConcurrentHashMap<>();
    private static final Map<String, Long> firstEmptyMillis = new ConcurrentHashMap<>();
    private static final Map<String, CompletableFuture<Void>> pendingRemovals = new ConcurrentHashMap<>();

    private static volatile boolean idleTaskStarted = false;

    private static final long RECENT_ENTRY_GRACE_MILLIS = 90000L;

    private SeaOfConsciousnessManager() {}

    /** Starts the idle-unload sweep. */
    public static synchronized void init() {
        startIdleUnloadTask();
    }

    /** The deterministic key naming {@code ownerUuid}'s personal Sea of Consciousness world. */
    @Nonnull
    public static String worldKeyFor(@Nonnull UUID ownerUuid) {
        // Dashes are stripped, so the key is the prefix followed by 32 hex digits. ownerOf relies
        // on exactly that length.
        return WORLD_KEY_PREFIX + ownerUuid.toString().replace("-", "");
    }

    public static boolean isSeaWorld(@Nullable String worldName) {
        return worldName != null && worldName.startsWith(WORLD_KEY_PREFIX);
    }

    /** Recovers the owner UUID from a Sea world key, or {@code null} if the key is not one. */
    @Nullable
    public static UUID ownerOf(@Nullable String worldName) {
        if (!isSeaWorld(worldName)) {
            return null;
        }
        String hex = worldName.substring(WORLD_KEY_PREFIX.length());
        if (hex.length() != 32) {
            return null;
        }
        try {
            // Dashes are reinserted at 8-4-4-4-12, the layout UUID.fromString parses.
            String dashed = hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-"
                    + hex.substring(12, 16) + "-" + hex.substring(16, 20) + "-"
                    + hex.substring(20, 32);
            return UUID.fromString(dashed);
        } catch (IllegalArgumentException ex) {
            // Non-hex characters in a 32-character suffix land here instead of propagating.
            return null;
        }
    }

    /**
     * Route a player into their own Sea of Consciousness world, creating it on first entry.
     * Gated on the config switch and on a minimum realm, and refused while a duel, a Depths run
     * or a retreat attempt is active. Must run on the store/world thread of {@code playerRef}'s
     * current world.
     */
    public static void requestEntry(@Nonnull Ref<EntityStore> playerRef,
                                    @Nonnull ComponentAccessor<EntityStore> componentAccessor) {
        PlayerRef playerRefComponent = componentAccessor.getComponent(playerRef, PlayerRef.getComponentType());
        if (playerRefComponent == null || !playerRefComponent.isValid()) {
            return;
        }

        SeaOfConsciousnessConfig config = Cultivation.getSeaOfConsciousnessConfig().get();
        if (!config.isEnabled()) {
            SeaNotices.disabled(playerRefComponent);
            return;
        }

        CultivationComponent cultivation = componentAccessor.getComponent(
                playerRef, CultivationComponent.getComponentType());
        if (cultivation == null) {
            return;
        }
        CultivationRealm required = CultivationRealm.fromName(config.getSeaUnlockRealm());
        // Realms are compared by ordinal, so enum order defines progression. An unrecognised
        // unlock realm name leaves entry ungated.
        if (required != null && cultivation.getRealm().ordinal() < required.ordinal()) {
            SeaNotices.realmTooLow(playerRefComponent, required, cultivation.getRealm());
            return;
        }

        UUID ownerUuid = playerRefComponent.getUuid();
        String key = worldKeyFor(ownerUuid);

        World currentWorld = componentAccessor.getExternalData().getWorld();
        // Entry is refused when the player is already standing in their own Sea.
        if (currentWorld != null && key.equals(currentWorld.getName())) {
            SeaNotices.alreadyThere(playerRefComponent);
            return;
        }

        if (DuelManager.getDuel(ownerUuid) != null) {
            SeaNotices.activeDuel(playerRefComponent);
            return;
        }
        if (DepthsManager.hasActiveRun(ownerUuid)) {
            SeaNotices.activeDepthsRun(playerRefComponent);
            return;
        }
        CultivationStateComponent cultivationState = componentAccessor.getComponent(
                playerRef, CultivationStateComponent.getComponentType());
        if (cultivationState != null && cultivationState.isRetreatAttempting()) {
            SeaNotices.activeRetreat(playerRefComponent);
            return;
        }

        SeaComponent sea = componentAccessor.ensureAndGetComponent(playerRef, SeaComponent.getComponentType());
        // The transform is copied before the teleport so the return point keeps the pre-entry
        // position.
        Transform returnPoint = new Transform(playerRefComponent.getTransform());
        if (currentWorld != null) {
            sea.setReturnPoint(currentWorld.getWorldConfig().getUuid().toString(), returnPoint);
        }
        // This timestamp drives the grace window in redirectIfStrandedInSea, so a player who has
        // just entered is not bounced straight back out.
        sea.setLastEnteredMillis(System.currentTimeMillis());

        String ownerName = playerRefComponent.getUsername();
        DaoComponent dao = componentAccessor.getComponent(playerRef, DaoComponent.getComponentType());
        DaoElement daoElement = dao != null ? dao.getChosenElement() : null;

        CompletableFuture<World> worldFuture = resolveWorld(ownerUuid, ownerName, key, daoElement, sea, config)
                .thenCompose(world -> carveIfNeeded(world, currentWorld, sea, config, cultivation.getRealm()));

        // A future that is already complete without error can be joined without blocking or
        // throwing. Such a world is entered directly, skipping the loading-instance path.
        if (worldFuture.isDone() && !worldFuture.isCompletedExceptionally()) {
            World world = worldFuture.join();
            InstancesPlugin.teleportPlayerToInstance(playerRef, componentAccessor, world, returnPoint);
            return;
        }

        InstancesPlugin.teleportPlayerToLoadingInstance(playerRef, componentAccessor, worldFuture, returnPoint);
        // Futures wrap failures in CompletionException, so the cause is unwrapped before the type
        // test. The memoized future is dropped on any failure so the next entry resolves afresh
        // instead of reusing a failed future.
        worldFuture.exceptionally(error -> {
            Throwable cause = (error instanceof CompletionException && error.getCause() != null)
                    ? error.getCause()
                    : error;
            if (cause instanceof SeaCapExceededException) {
                SeaNotices.tooManyLoaded(playerRefComponent);
            } else {
                Cultivation.LOGGER.atSevere().withCause(error).log(
                        "Sea of Consciousness: failed to resolve world '%s' for %s.", key, ownerUuid);
                SeaNotices.entryFailed(playerRefComponent);
            }
            memoizedWorlds.remove(ownerUuid);
            return null;
        });
    }

    /**
     * Exit a player from their Sea of Consciousness back to their recorded return point. Must run
     * on the store/world thread of {@code playerRef}'s current world.
     */
    public static void requestExit(@Nonnull Ref<EntityStore> playerRef,
                                   @Nonnull ComponentAccessor<EntityStore> componentAccessor) {
        PlayerRef playerRefComponent = componentAccessor.getComponent(playerRef, PlayerRef.getComponentType());
        World currentWorld = componentAccessor.getExternalData().getWorld();

        if (currentWorld == null || !isSeaWorld(currentWorld.getName())) {
            if (playerRefComponent != null && playerRefComponent.isValid()) {
                SeaNotices.notThere(playerRefComponent);
            }
            return;
        }

        if (playerRefComponent != null) {
            // Boundary tracking for this player is dropped before they leave the Sea.
            SeaBoundarySystem.forget(playerRefComponent.getUuid());
        }

        // If InstancesPlugin rejects the exit with IllegalArgumentException, the player is
        // teleported manually to the stored return point, else to the default world's spawn.
        try {
            InstancesPlugin.exitInstance(playerRef, componentAccessor);
        } catch (IllegalArgumentException ex) {
            Cultivation.LOGGER.atWarning().withCause(ex).log(
                    "Sea of Consciousness: could not exit a player via InstancesPlugin - falling back to the stored return point.");
            SeaComponent sea = componentAccessor.getComponent(playerRef, SeaComponent.getComponentType());
            World returnWorld = null;
            Transform returnTransform = null;
            if (sea != null && !sea.getReturnWorldUuid().isEmpty()) {
                try {
                    UUID returnWorldUuid = UUID.fromString(sea.getReturnWorldUuid());
                    returnWorld = Universe.get().getWorld(returnWorldUuid);
                } catch (IllegalArgumentException ignored) {
                    // Malformed stored UUID - fall through to the default-world fallback below.
                }
                if (returnWorld != null) {
                    // The stored transform is used only when its world resolved; otherwise a spawn
                    // point is computed for the fallback world.
                    returnTransform = sea.toReturnTransform();
                }
            }
            if (returnWorld == null) {
                returnWorld = Universe.get().getDefaultWorld();
            }
            if (returnWorld == null) {
                Cultivation.LOGGER.atSevere().log(
                        "Sea of Consciousness: no fallback world available to exit a player from their Sea.");
                return;
            }
            if (returnTransform == null) {
                ISpawnProvider spawnProvider = returnWorld.getWorldConfig().getSpawnProvider();
                // The all-zero UUID is only used for the spawn lookup when no PlayerRef component
                // is present.
                UUID uuidForSpawn = playerRefComponent != null ? playerRefComponent.getUuid() : new UUID(0, 0);
                returnTransform = spawnProvider != null
                        ? spawnProvider.getSpawnPoint(returnWorld, uuidForSpawn)
                        : new Transform(0, 0, 0, 0f, 0f, 0f);
            }
            if (playerRefComponent != null && playerRefComponent.isValid()) {
                SeaNotices.exitFailedFallback(playerRefComponent);
            }
            Teleport teleportComponent = Teleport.createForPlayer(returnWorld, returnTransform);
            componentAccessor.addComponent(playerRef, Teleport.getComponentType(), teleportComponent);
        }
    }

    /**
     * Redirects a player who is found inside a Sea world to their stored return point (or the
     * default world's spawn), unless they entered it recently. Returns whether a redirect was
     * queued.
     */
    public static boolean redirectIfStrandedInSea(@Nonnull Ref<EntityStore> playerRef,
                                                  @Nonnull ComponentAccessor<EntityStore> componentAccessor,
                                                  @Nonnull World currentWorld) {
        if (!isSeaWorld(currentWorld.getName())) {
            return false;
        }

        SeaComponent sea = componentAccessor.getComponent(playerRef, SeaComponent.getComponentType());
        // A player whose entry was recorded within the grace window is left where they are.
        if (sea != null && System.currentTimeMillis() - sea.getLastEnteredMillis() < RECENT_ENTRY_GRACE_MILLIS) {
            return false;
        }
        Transform returnTransform = sea != null ? sea.toReturnTransform() : null;
        World returnWorld = null;
        if (sea != null && !sea.getReturnWorldUuid().isEmpty()) {
            try {
                returnWorld = Universe.get().getWorld(UUID.fromString(sea.getReturnWorldUuid()));
            } catch (IllegalArgumentException ignored) {
                // Malformed stored UUID - fall through to the default-world fallback below.
            }
        }
        if (returnWorld == null) {
            returnWorld = Universe.get().getDefaultWorld();
            // The stored transform belongs to the stored world, so it is discarded when falling
            // back to the default world.
            returnTransform = null;
        }
        if (returnWorld == null) {
            Cultivation.LOGGER.atSevere().log(
                    "Sea of Consciousness: a player joined stranded inside a Sea world with no fallback world to redirect them to.");
            return false;
        }
        if (returnTransform == null) {
            ISpawnProvider spawnProvider = returnWorld.getWorldConfig().getSpawnProvider();
            PlayerRef playerRefComponent = componentAccessor.getComponent(playerRef, PlayerRef.getComponentType());
            UUID uuidForSpawn = playerRefComponent != null ? playerRefComponent.getUuid() : new UUID(0, 0);
            returnTransform = spawnProvider != null
                    ? spawnProvider.getSpawnPoint(returnWorld, uuidForSpawn)
                    : new Transform(0, 0, 0, 0f, 0f, 0f);
        }
        Teleport teleportComponent = Teleport.createForPlayer(returnWorld, returnTransform);
        componentAccessor.addComponent(playerRef, Teleport.getComponentType(), teleportComponent);
        return true;
    }

    /**
     * Lookup-or-create chain keyed by owner. {@link #memoizedWorlds} holds the in-flight (or
     * completed) future so concurrent entries for the same owner all share one world; {@link
     * #pendingRemovals} holds an in-flight unload keyed by the same world name, so a fresh entry
     * for that world waits out the unload's {@code Universe.removeWorld} call before re-creating
     * it.
     */
    @Nonnull
    private static synchronized CompletableFuture<World> resolveWorld(
            @Nonnull UUID ownerUuid,
            @Nonnull String ownerName,
            @Nonnull String key,
            @Nullable DaoElement daoElement,
            @Nonnull SeaComponent sea,
            @Nonnull SeaOfConsciousnessConfig seaConfig) {

        CompletableFuture<World> existing = memoizedWorlds.get(ownerUuid);
        if (existing != null) {
            // A memoized world still gets the forced fields reapplied, so a changed owner name or
            // Dao element reaches the display name and weather.
            return existing.thenApply(world -> {
                applyForcedFields(world.getWorldConfig(), ownerName, daoElement, sea, seaConfig);
                return world;
            });
        }

        CompletableFuture<Void> pendingRemoval = pendingRemovals.get(key);
        if (pendingRemoval != null) {
            // Not memoized here: the deferred resolve must not find this future as its own "existing" world.
            return pendingRemoval
                    .handle((ignored, err) -> (Void) null)
                    .thenComposeAsync(ignored -> resolveWorld(ownerUuid, ownerName, key, daoElement, sea, seaConfig));
        }

        // A world can be loaded without being memoized, for example after clearAll. It is adopted
        // here rather than re-created.
        World loaded = Universe.get().getWorld(key);
        if (loaded != null) {
            applyForcedFields(loaded.getWorldConfig(), ownerName, daoElement, sea, seaConfig);
            CompletableFuture<World> future = CompletableFuture.completedFuture(loaded);
            memoizedWorlds.put(ownerUuid, future);
            return future;
        }

        // The cap applies only when a new world must be made; Seas that are already loaded or
        // memoized bypass it. Seas of all owners count toward the cap.
        if (isLoadedSeaWorldCountAtLeast(seaConfig.getMaxLoadedWorlds())) {
            return CompletableFuture.failedFuture(new SeaCapExceededException());
        }

        Path savePath = Path.of("mods", "Siren_Cultivation", "SeaWorlds", ownerUuid.toString());
        if (!PathUtil.isInTrustedRoot(savePath)) {
            return CompletableFuture.failedFuture(new IllegalStateException(
                    "Sea of Consciousness: save path is not within a trusted root: " + savePath.toAbsolutePath()));
        }
        // firstEver only decides whether the creation is logged.
        boolean firstEver = !Files.isDirectory(savePath);
        if (firstEver) {
            Cultivation.LOGGER.atInfo().log(
                    "Sea of Consciousness: creating a new Sea for %s at '%s'.", ownerUuid, savePath.toAbsolutePath());
        }

        CompletableFuture<World> future = WorldConfig.load(savePath).thenCompose(freshConfig -> {
            applyForcedFields(freshConfig, ownerName, daoElement, sea, seaConfig);
            return Universe.get().makeWorld(key, savePath, freshConfig, true);
        });
        // The future is stored before it completes, so a second entry for the same owner while the
        // world is still loading gets this same future instead of making a second world.
        memoizedWorlds.put(ownerUuid, future);
        return future;
    }

    /**
     * Pins every property that makes this world a Sea rather than an ordinary one — the Sea
     * world-gen and spawn, the element-matched weather, disabled water ticking, no removal
     * conditions, no PvP or NPC spawning, and persistent saving. An existing save is rewritten to
     * match, and {@code markChanged()} is only called when something actually changed.
     */
    private static void applyForcedFields(
            @Nonnull WorldConfig config,
            @Nonnull String ownerName,
            @Nullable DaoElement daoElement,
            @Nonnull SeaComponent sea,
            @Nonnull SeaOfConsciousnessConfig seaConfig) {
        boolean changed = false;

        if (!(config.getWorldGenProvider() instanceof SeaWorldGenProvider)) {
            config.setWorldGenProvider(new SeaWorldGenProvider(
                    SeaWorldGenProvider.DEFAULT_TINT,
                    "Default",
                    seaConfig.getFloorY(),
                    seaConfig.getLevelY(),
                    "Soil_Sand",
                    "Water_Source"));
            changed = true;
        }

        if (!(config.getSpawnProvider() instanceof GlobalSpawnProvider)) {
            config.setSpawnProvider(new GlobalSpawnProvider(
                    new Transform(SEA_SPAWN_X, SEA_SPAWN_Y, SEA_SPAWN_Z, 0f, 0f, 0f)));
            changed = true;
        }

        String desiredWeather = daoElement != null
                ? "Cultivation_Sea_" + daoElement.name()
                : "Cultivation_Sea_Default";
        // The weather is rewritten when either the component's record or the world config
        // disagrees, which keeps the two in step.
        if (!desiredWeather.equals(sea.getWeatherElement())
                || !desiredWeather.equals(config.getForcedWeather())) {
            config.setForcedWeather(desiredWeather);
            sea.setWeatherElement(desiredWeather);
            changed = true;
        }

        // Disable the "Water" fluid ticker so the Sea's water does not tick.
        Set<String> desiredTickers = Set.of("Water");
        if (!desiredTickers.equals(config.getDisabledFluidTickers())) {
            config.setDisabledFluidTickers(desiredTickers);
            changed = true;
        }

        InstanceWorldConfig instanceConfig = InstanceWorldConfig.ensureAndGet(config);
        // Clearing the removal conditions keeps InstancesPlugin from removing the world itself;
        // unloading is left to the idle sweep.
        if (instanceConfig.getRemovalConditions().length != 0) {
            instanceConfig.setRemovalConditions(RemovalCondition.EMPTY);
            changed = true;
        }

        if (!"SeaOfConsciousness".equals(config.getGameplayConfig())) {
            config.setGameplayConfig("SeaOfConsciousness");
            changed = true;
        }
        if (config.isPvpEnabled()) {
            config.setPvpEnabled(false);
            changed = true;
        }
        if (config.isSpawningNPC()) {
            // No NPC spawning in a player's own quiet interior world.
            config.setSpawningNPC(false);
            changed = true;
        }
        if (config.isDeleteOnRemove()) {
            config.setDeleteOnRemove(false);
            changed = true;
        }
        // A Sea must persist across universe restarts, so it is never deleted on start.
        if (config.isDeleteOnUniverseStart()) {
            config.setDeleteOnUniverseStart(false);
            changed = true;
        }
        // A Sea must persist at rest; force chunk saving on.
        if (!config.canSaveChunks()) {
            config.setCanSaveChunks(true);
            changed = true;
        }
        // Save newly generated chunks too, not just edited ones.
        if (!config.shouldSaveNewChunks()) {
            config.setSaveNewChunks(true);
            changed = true;
        }
        // Player data inside a Sea is saved.
        if (!config.isSavingPlayers()) {
            config.setSavingPlayers(true);
            changed = true;
        }

        String desiredDisplayName = "Sea of Consciousness (" + ownerName + ")";
        if (!desiredDisplayName.equals(config.getDisplayName())) {
            config.setDisplayName(desiredDisplayName);
            changed = true;
        }

        // markChanged runs only on a real difference, so re-entering an up-to-date Sea does not
        // mark its config changed.
        if (changed) {
            config.markChanged();
        }
    }

    /**
     * Carves every realm-gated stage from the unlock realm up through the player's current realm
     * that has not been carved into this Sea yet, one stage at a time. Each stage is one async
     * call that {@link SeaComponent#markStageCarved} records on success; failures are logged and
     * skipped so entry does not hard-fail and a later entry retries them.
     */
    @Nonnull
    private static CompletableFuture<World> carveIfNeeded(@Nonnull World world,
                                                          @Nullable World originWorld,
                                                          @Nonnull SeaComponent sea,
                                                          @Nonnull SeaOfConsciousnessConfig config,
                                                          @Nonnull CultivationRealm currentRealm) {
        // Seas from before geometry version 1 get their carved mask reset so every stage re-carves.
        if (sea.getGeometryVersion() < SeaGeometry.VERSION) {
            // A Sea whose recorded geometry version is older than SeaGeometry.VERSION has its mask
            // cleared, so every stage is carved again under the current geometry.
            sea.setCarvedStageMask(0);
            sea.setGeometryVersion(SeaGeometry.VERSION);
        }

        CultivationRealm required = CultivationRealm.fromName(config.getSeaUnlockRealm());
        // An unknown unlock realm name falls back to QI_CONDENSATION here. requestEntry skips the
        // realm gate entirely for such a name.
        int unlockOrdinal = required != null ? required.ordinal() : CultivationRealm.QI_CONDENSATION.ordinal();
        int currentOrdinal = currentRealm.ordinal();

        CompletableFuture<World> chain = CompletableFuture.completedFuture(world);
        // The range is inclusive. With unlock ordinal 2 and current ordinal 4, stages 2, 3 and 4
        // are checked. A current realm below the unlock realm carves nothing.
        for (int ordinal = unlockOrdinal; ordinal <= currentOrdinal; ordinal++) {
            final int stageOrdinal = ordinal;
            if (sea.isStageCarved(stageOrdinal)) {
                continue;
            }
            // The stages are chained, so each carve starts only after the previous one finishes.
            // handle() swallows a carve failure so the remaining stages still run and entry still
            // yields the world.
            chain = chain.thenCompose(w -> SeaGeometry.carveStage(w, stageOrdinal).handle((ignored, carveError) -> {
                if (carveError != null) {
                    Cultivation.LOGGER.atSevere().withCause(carveError).log(
                            "Sea of Consciousness: geometry carve failed for realm-ordinal stage %d in world '%s' - "
                                    + "that landmark may be missing until a later entry retries it.",
                            stageOrdinal, w.getName());
                    return w;
                }
                // Record the carve on the origin world's thread, since SeaComponent is store-bound.
                if (originWorld != null) {
                    try {
                        originWorld.execute(() -> sea.markStageCarved(stageOrdinal));
                    } catch (Exception hopError) {
                        // Unrecorded stages are retried on the next entry.
                        Cultivation.LOGGER.atWarning().withCause(hopError).log(
                                "Sea of Consciousness: could not hop back to the origin world to record stage %d as "
                                        + "carved for '%s' - a later entry will retry it.", stageOrdinal, w.getName());
                    }
                } else {
                    // With no origin world there is no thread to hop to, so the stage is recorded
                    // directly on whichever thread completed the carve.
                    sea.markStageCarved(stageOrdinal);
                }
                return w;
            }));
        }
        return chain;
    }

    /** Sentinel for {@link #resolveWorld} failing because the loaded-world cap is already hit. */
    private static final class SeaCapExceededException extends RuntimeException {
        private SeaCapExceededException() {
            // Passing false for suppression and writable stack trace makes this a cheap sentinel
            // with no message or stack; it is only ever matched by type in requestEntry.
            super(null, null, false, false);
        }
    }

    /**
     * Counts loaded Sea worlds against {@code max}; a non-positive {@code max} always counts as
     * reached.
     */
    private static boolean isLoadedSeaWorldCountAtLeast(int max) {
        // A non-positive max blocks every new Sea from being created.
        if (max <= 0) {
            return true;
        }
        int count = 0;
        for (World world : Universe.get().getWorlds().values()) {
            // Counting stops at max. With max 3, the third Sea found returns true.
            if (isSeaWorld(world.getName()) && ++count >= max) {
                return true;
            }
        }
        return false;
    }

    /** Schedules the recurring idle-unload sweep. Safe to call more than once — only starts once. */
    private static synchronized void startIdleUnloadTask() {
        if (idleTaskStarted) {
            return;
        }
        idleTaskStarted = true;
        // The period is read once at startup and never falls below 5 s; the first sweep waits one
        // full period. With a fixed delay, sweeps never overlap.
        long periodSeconds = Math.max(5, Cultivation.getSeaOfConsciousnessConfig().get().getIdleCheckSeconds());
        HytaleServer.SCHEDULED_EXECUTOR.scheduleWithFixedDelay(
                SeaOfConsciousnessManager::sweepIdle, periodSeconds, periodSeconds, TimeUnit.SECONDS);
    }

    /** Unloads Sea worlds that have sat empty past the configured idle window. */
    private static void sweepIdle() {
        try {
            // Negative minutes clamp to 0, which unloads a Sea on the first sweep that finds it
            // empty. For example, 5 minutes gives 300000 ms.
            long idleMillis = Math.max(0,
                    Cultivation.getSeaOfConsciousnessConfig().get().getIdleUnloadMinutes()) * 60_000L;
            long now = System.currentTimeMillis();
            for (World world : Universe.get().getWorlds().values()) {
                String name = world.getName();
                if (!isSeaWorld(name)) {
                    continue;
                }
                if (world.getPlayerCount() == 0) {
                    // computeIfAbsent keeps the time the world was first seen empty, so idleness
                    // is measured from that sweep rather than from now.
                    long since = firstEmptyMillis.computeIfAbsent(name, ignored -> now);
                    if (now - since >= idleMillis) {
                        unload(name);
                    }
                } else {
                    firstEmptyMillis.remove(name);
                }
            }
            // Entries for worlds that are no longer loaded are pruned so the map does not grow
            // without bound.
            firstEmptyMillis.keySet().removeIf(name -> Universe.get().getWorld(name) == null);
        } catch (Throwable t) {
            Cultivation.LOGGER.atSevere().withCause(t).log("Sea of Consciousness: idle-unload sweep failed.");
        }
    }

    /**
     * Removes an idle Sea world from the universe so it releases memory. Does nothing while a
     * removal of the same world is already pending.
     */
    private static void unload(@Nonnull String worldKey) {
        World world = Universe.get().getWorld(worldKey);
        // This re-checks the world because a player may have joined since the sweep counted it as
        // empty. The idle timer restarts in that case.
        if (world == null || world.getPlayerCount() != 0) {
            firstEmptyMillis.remove(worldKey);
            return;
        }
        if (pendingRemovals.containsKey(worldKey)) {
            return;
        }

        UUID owner = ownerOf(worldKey);
        firstEmptyMillis.remove(worldKey);
        if (owner != null) {
            // Dropping the memoized future keeps the next entry from being handed the world that
            // is being removed.
            memoizedWorlds.remove(owner);
        }

        CompletableFuture<Void> removal = new CompletableFuture<>();
        // The pending removal is registered before removeWorld starts, so a concurrent
        // resolveWorld waits for it instead of reviving a world that is being torn down.
        pendingRemovals.put(worldKey, removal);
        removal.whenComplete((ignored, error) -> pendingRemovals.remove(worldKey));

        CompletableFuture.runAsync(() -> {
            try {
                Universe.get().removeWorld(worldKey);
                Cultivation.LOGGER.atInfo().log(
                        "Sea of Consciousness: unloaded idle Sea world '%s'.", worldKey);
            } catch (Exception e) {
                Cultivation.LOGGER.atSevere().withCause(e).log(
                        "Sea of Consciousness: failed to unload idle Sea world '%s'.", worldKey);
            } finally {
                // Completing in finally means the pendingRemovals entry is always cleared, even
                // when removeWorld throws. Otherwise the world's key would block future entries.
                removal.complete(null);
            }
        });
    }

    /** Clears all per-owner world tracking state. */
    public static void clearAll() {
        // idleTaskStarted is left set, so the sweep keeps running and a later init does not
        // schedule a second one.
        memoizedWorlds.clear();
        firstEmptyMillis.clear();
        pendingRemovals.clear();
    }
}
