package plugin.siren.Utils.Heaven;

import com.hypixel.hytale.builtin.instances.InstancesPlugin;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Ascension.AscensionRewards;
import plugin.siren.Utils.Duel.DuelManager;

/**
 * Entry and exit flow for the Heavenly Realm, a single shared instance world that is spawned
 * from an instance asset on first use and reused afterwards.
 *
 * <p>Players enter with their current transform as the return point, so
 * {@link InstancesPlugin#exitInstance(Ref, ComponentAccessor)} can send them back later.
 */
public final class HeavenlyRealmManager {

    /** Unique world/instance name for the singular, shared, persistent Heavenly Realm world. */
    public static final String WORLD_KEY = "cultivation-heavenly-realm";

    /** Instance asset the realm is spawned from. */
    private static final String INSTANCE_NAME = "Cultivation/HeavenlyRealm";

    private static Config<HeavenlyRealmData> dataFile;

    /** Memoizes the in-flight (or completed) world resolution so a burst of concurrent entry
     * requests can't each trigger one. */
    @Nullable
    private static CompletableFuture<World> memoizedWorldFuture;

    private HeavenlyRealmManager() {}

    /**
     * Call this before the first entry; otherwise carving happens without persisting the geometry
     * version.
     */
    public static void init(@Nonnull Config<HeavenlyRealmData> file) {
        dataFile = file;
    }

    public static boolean isHeavenlyWorld(@Nullable String worldName) {
        return WORLD_KEY.equals(worldName);
    }

    public static void requestEntry(@Nonnull Ref<EntityStore> playerRef,
                                    @Nonnull ComponentAccessor<EntityStore> accessor) {
        PlayerRef playerRefComponent = accessor.getComponent(playerRef, PlayerRef.getComponentType());
        if (playerRefComponent == null || !playerRefComponent.isValid()) {
            return;
        }

        if (!AscensionRewards.hasAscended(accessor, playerRef)) {
            HeavenlyRealmNotices.notAscended(playerRefComponent);
            return;
        }

        if (DuelManager.getDuel(playerRefComponent.getUuid()) != null) {
            HeavenlyRealmNotices.activeDuel(playerRefComponent);
            return;
        }

        if (!Cultivation.getHeavenlyRealmConfig().get().isEnabled()) {
            HeavenlyRealmNotices.realmDisabled(playerRefComponent);
            return;
        }

        if (!InstancesPlugin.doesInstanceAssetExist(INSTANCE_NAME)) {
            Cultivation.LOGGER.atSevere().log(
                    "Heavenly Realm: instance asset '%s' is missing on disk - cannot spawn the realm.",
                    INSTANCE_NAME);
            HeavenlyRealmNotices.instanceMissing(playerRefComponent);
            return;
        }

        // The return point is taken before the world resolves, so it is where the player stood
        // when they asked to enter.
        Transform returnPoint = new Transform(playerRefComponent.getTransform());

        CompletableFuture<World> worldFuture = resolveWorld();
        // Fast path: a future that completed normally can be joined without blocking, so the
        // player goes straight in with no loading screen. A failed or cancelled future falls
        // through to the loading path, whose failure handler below clears it.
        if (worldFuture.isDone() && !worldFuture.isCompletedExceptionally()) {
            World world = worldFuture.join();
            InstancesPlugin.teleportPlayerToInstance(playerRef, accessor, world, returnPoint);
            return;
        }

        InstancesPlugin.teleportPlayerToLoadingInstance(playerRef, accessor, worldFuture, returnPoint);

        // Every request waiting on the same failed future gets its own notice and its own clear.
        worldFuture.exceptionally(ex -> {
            Cultivation.LOGGER.atSevere().withCause(ex).log(
                    "Heavenly Realm: failed to resolve world '%s'.", WORLD_KEY);
            HeavenlyRealmNotices.entryFailed(playerRefComponent);
            // Forget the failed future so the next request tries again.
            clearMemoizedFuture();
            return null;
        });
    }

    public static void requestExit(@Nonnull Ref<EntityStore> playerRef,
                                   @Nonnull ComponentAccessor<EntityStore> accessor) {
        try {
            // An IllegalArgumentException from this call is treated as the player having no return
            // context.
            InstancesPlugin.exitInstance(playerRef, accessor);
        } catch (IllegalArgumentException noReturnContext) {
            // The instance exit was refused: send the player to the default world's spawn instead.
            Cultivation.LOGGER.atWarning().withCause(noReturnContext).log(
                    "Heavenly Realm: could not exit a player from the realm - falling back to the default world.");
            World defaultWorld = Universe.get().getDefaultWorld();
            if (defaultWorld == null) {
                return;
            }
            PlayerRef playerRefComponent = accessor.getComponent(playerRef, PlayerRef.getComponentType());
            if (playerRefComponent == null || !playerRefComponent.isValid()) {
                return;
            }
            HeavenlyRealmNotices.returnFallback(playerRefComponent);
            ISpawnProvider spawnProvider = defaultWorld.getWorldConfig().getSpawnProvider();
            // With no spawn provider the player goes to a default Transform.
            Transform spawnTransform = spawnProvider != null
                    ? spawnProvider.getSpawnPoint(defaultWorld, playerRefComponent.getUuid())
                    : new Transform();
            Teleport teleportComponent = Teleport.createForPlayer(defaultWorld, spawnTransform);
            accessor.addComponent(playerRef, Teleport.getComponentType(), teleportComponent);
        }
    }

    /**
     * Resolves the one shared Heavenly Realm world: reuses it if already loaded, loads it if it
     * was saved before, and otherwise spawns it from the instance asset; then carves its geometry if needed.
     */
    @Nonnull
    private static synchronized CompletableFuture<World> resolveWorld() {
        if (memoizedWorldFuture != null) {
            return memoizedWorldFuture;
        }

        World loaded = Universe.get().getWorld(WORLD_KEY);
        if (loaded != null) {
            // An already loaded world still goes through the carve check, since its persisted
            // geometry version may be older than the current one.
            memoizedWorldFuture = carveIfNeeded(loaded);
            return memoizedWorldFuture;
        }

        if (Universe.get().isWorldLoadable(WORLD_KEY)) {
            memoizedWorldFuture = Universe.get().loadWorld(WORLD_KEY).thenCompose(HeavenlyRealmManager::carveIfNeeded);
            return memoizedWorldFuture;
        }

        // First-ever spawn: the world does not exist yet, so spawn it from the instance asset.
        World forWorld = Universe.get().getDefaultWorld();
        if (forWorld == null) {
            // The failed future is memoized like any other; the entry failure handler clears it,
            // so the next request tries again.
            memoizedWorldFuture = CompletableFuture.failedFuture(
                    new IllegalStateException("Heavenly Realm: no default world available to spawn the first-ever instance for."));
            return memoizedWorldFuture;
        }

        // An empty transform serves as the world's own return point; each player's return point is
        // passed when they are teleported in.
        Transform worldReturnPoint = new Transform();
        CompletableFuture<World> spawnFuture = InstancesPlugin.get().spawnInstance(
                INSTANCE_NAME, WORLD_KEY, forWorld, worldReturnPoint);

        memoizedWorldFuture = spawnFuture.thenCompose(HeavenlyRealmManager::carveIfNeeded);
        return memoizedWorldFuture;
    }

    /** Carves {@link HeavenlyRealmGeometry} unless the persisted
     * {@link HeavenlyRealmData#getCarvedGeometryVersion()} shows it was already carved. */
    @Nonnull
    private static CompletableFuture<World> carveIfNeeded(@Nonnull World world) {
        int carvedVersion;
        if (dataFile != null) {
            carvedVersion = dataFile.get().getCarvedGeometryVersion();
        } else {
            Cultivation.LOGGER.atWarning().log(
                    "Heavenly Realm: HeavenlyRealmManager.init() was never called - carving without persisting CarvedGeometryVersion.");
            // With no data file the version counts as 0, so every fresh resolution carves again,
            // because nothing records that the carve already happened.
            carvedVersion = 0;
        }

        // Uses >= so a stored version newer than the current geometry also skips carving.
        if (carvedVersion >= HeavenlyRealmGeometry.VERSION) {
            return CompletableFuture.completedFuture(world);
        }

        // handle() turns a carve failure into normal completion with the world, so players still
        // enter. The version stays unsaved and the memo is dropped, so the next resolution carves
        // again.
        return HeavenlyRealmGeometry.carve(world).handle((ignored, carveError) -> {
            if (carveError != null) {
                Cultivation.LOGGER.atSevere().withCause(carveError).log(
                        "Heavenly Realm: geometry carve failed for world '%s' - the realm exists but its terrain may be incomplete.",
                        WORLD_KEY);
                // Don't persist a version bump on failure, and drop the memoized future.
                clearMemoizedFuture();
                return world;
            }

            // The version is persisted only after a successful carve.
            if (dataFile != null) {
                dataFile.get().setCarvedGeometryVersion(HeavenlyRealmGeometry.VERSION);
                dataFile.save();
            }
            return world;
        });
    }

    /**
     * Synchronized on the same lock as resolveWorld, so a clear can't interleave with a resolution
     * in progress.
     */
    private static synchronized void clearMemoizedFuture() {
        memoizedWorldFuture = null;
    }

    /** Forgets the memoized world future. */
    public static void clearAll() {
        clearMemoizedFuture();
    }
}
