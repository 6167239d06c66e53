package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.EntityScaleComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.DepthsBeastComponent;
import plugin.siren.ECS.Components.DepthsRunComponent;
import plugin.siren.Utils.Beast.BeastRegistry;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Config.DepthsConfig;
import plugin.siren.Utils.Depths.DepthsManager;
import plugin.siren.Utils.Depths.DepthsRun;

/**
 * Drives Depths runs.
 *
 * <p>Three jobs, all server-side and tied to the {@link DepthsRunComponent} presence cycle:
 * <ol>
 *   <li><b>Spawn the wave</b> — when a run is {@link DepthsRun.Phase#SPAWNING}, spawn the floor's
 *       beasts at the run site from the Beast-Species table, every spawn tagged with the run +
 *       floor via {@link DepthsBeastComponent} so wave progress can be counted and the beasts torn down
 *       cleanly. {@link SpawnTagSystem} does the tagging.</li>
 *   <li><b>Guard the seat</b> — while a floor is live, enforce the per-floor time limit and detect
 *       floor-clear (all run beasts dead), forwarding both to {@link DepthsManager}.</li>
 *   <li><b>Teardown</b> — when a run ends, remove any lingering run beasts, pay out the escrow of an
 *       extracted or abandoned run and close it via {@link DepthsManager#completeRun(String)}.</li>
 * </ol>
 */
public final class DepthsFloorSystem extends DelayedSystem<EntityStore> {

    /**
     * Ticks to wait for an ended run whose owner we cannot reach before giving up on the escrow
     * settlement and ending it unpaid.
     */
    private static final int MAX_STALLED_END_TICKS = 30;

    /**
     * Consecutive spawn ticks that produced zero beasts before a run is forfeited rather than left to
     * hang (an empty Beast-Species table for the floor's realm gate, or a site whose chunks never
     * become resident).
     */
    private static final int MAX_SPAWN_ATTEMPTS = 5;

    /**
     * Ties one {@link #spawnFloor} tick's beast spawns back to the run they belong to, the depth they
     * were seeded at, and the enemy stat scale that depth earns. {@link SpawnTagSystem} reads it to
     * stamp each newcomer with the right {@link DepthsBeastComponent} and {@code EntityScaleComponent}.
     */
    private record TriggerContext(@Nonnull String runId, int floor, float scale) {}

    /**
     * Holds the run context only while spawnFloor is placing beasts on this thread. Tagging works
     * only because SpawnTagSystem reads it on the same thread while spawnNPC runs; an add that
     * happens after the remove() below stays untagged.
     */
    private static final ThreadLocal<TriggerContext> TRIGGERING_CONTEXT = new ThreadLocal<>();

    public DepthsFloorSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        World world = store.getExternalData().getWorld();
        if (world == null) {
            return;
        }

        for (DepthsRun run : DepthsManager.activeRunsForWorld(world.getName())) {
            tickRun(dt, store, run);
        }
    }

    /** Advances one run a tick through its current {@link DepthsRun.Phase}. */
    private void tickRun(float dt, @Nonnull Store<EntityStore> store, @Nonnull DepthsRun run) {
        // An end reason overrides the phase. The refresh at the end is skipped here, so a snapshot
        // that finishRun clears is not written back in the same tick.
        if (run.getEndReason() != null) {
            finishRun(store, run);
            return;
        }
        switch (run.getPhase()) {
            case SPAWNING -> spawnFloor(store, run);
            case IN_FLOOR -> tickFloor(dt, store, run);
            default -> { }
        }
        // Runs after the phase step so the snapshot already shows a SPAWNING to IN_FLOOR switch
        // made this tick.
        refreshRunComponent(store, run);
    }

    /** Spawns the wave for the run's current floor at the run site, tagged with the run + floor. */
    private void spawnFloor(@Nonnull Store<EntityStore> store, @Nonnull DepthsRun run) {
        World world = store.getExternalData().getWorld();
        if (world == null) {
            return;
        }

        int count = DepthsManager.beastCountForFloor(run.getDepth());
        int speciesGate = DepthsManager.speciesRealmGateForFloor(run.getDepth());
        float eliteScale = DepthsManager.eliteScaleForFloor(run.getDepth());
        List<BeastSpecies> eligible = new ArrayList<>();
        for (BeastSpecies species : BeastRegistry.all()) {
            // Keeps species whose minimum realm is at or above the floor's gate. The fallback
            // below uses the whole registry, so an unmatched gate still spawns something.
            if (species.getMinRealm() >= speciesGate) {
                eligible.add(species);
            }
        }
        if (eligible.isEmpty()) {
            eligible.addAll(BeastRegistry.all()); // fall back to every species when none passes the gate
        }

        // Offsets 16 blocks from the site chunk's minimum block corner on each axis. Spawn
        // positions spread from this point.
        int centerBlockX = ChunkUtil.minBlock(run.getSiteChunkX()) + 16;
        int centerBlockZ = ChunkUtil.minBlock(run.getSiteChunkZ()) + 16;
        // Clamped to at least 1 so the nextInt range below always has its origin under its bound,
        // even when the radius is zero or negative. For example, radius 0 gives span 1 and offsets
        // from -1 to 1 on each axis.
        int span = Math.max(1, run.getSiteRadiusChunks() * ChunkUtil.SIZE);

        int spawned = 0;
        TRIGGERING_CONTEXT.set(new TriggerContext(run.getId(), run.getDepth(), eliteScale));
        try {
            // The emptiness check covers an empty registry. Without it, nextInt(0) would throw.
            for (int i = 0; i < count && !eligible.isEmpty(); i++) {
                BeastSpecies species = eligible.get(ThreadLocalRandom.current().nextInt(eligible.size()));
                // The bound span + 1 makes the offset inclusive on both ends: from -span to +span.
                int blockX = centerBlockX + ThreadLocalRandom.current().nextInt(-span, span + 1);
                int blockZ = centerBlockZ + ThreadLocalRandom.current().nextInt(-span, span + 1);
                Integer groundY = ChunkGeometry.groundHeightAt(world, blockX, blockZ);
                if (groundY == null) {
                    continue; // no ground height known there — skip that slot rather than spawn in the void
                }
                // The +0.5 centres the beast in the block column, and groundY + 1 places it on top
                // of the ground block.
                Vector3d position = new Vector3d(blockX + 0.5, groundY + 1.0, blockZ + 0.5);
                // SpawnTagSystem tags the new NPC from TRIGGERING_CONTEXT.
                NPCPlugin.get().spawnNPC(store, species.getRoleId(), null, position, new Rotation3f());
                spawned++;
            }
        } finally {
            // Cleared in finally so that an exception from spawnNPC cannot leave the context set.
            // A leftover context would tag unrelated NPCs added later on this thread.
            TRIGGERING_CONTEXT.remove();
        }

        // A spawn tick that placed zero beasts must never leave the run hanging.
        if (spawned <= 0) {
            // Only ticks that place nothing count toward forfeiture. A tick that places even one
            // beast moves the run into IN_FLOOR.
            int attempts = run.incrementSpawnAttempts();
            if (attempts >= MAX_SPAWN_ATTEMPTS) {
                Cultivation.LOGGER.atWarning().log(
                        "Depths run %s could not spawn a single beast for floor %d after %d attempts "
                                + "(empty Beast-Species table for this floor's gate, or the site's chunks "
                                + "never became resident) - forfeiting the run rather than paying out an "
                                + "uncontested clear.",
                        run.getId(), run.getDepth(), attempts);
                DepthsManager.forfeitBySpawnFailure(run.getId());
            }
            return; // either forfeited or still waiting; do not enter IN_FLOOR
        }

        // Passes the number actually placed, not count. Slots skipped for missing ground are never
        // waited on.
        run.beginFloorInProgress(spawned);
    }

    /** Enforces the per-floor time limit and clears the floor once every wave beast is dead. */
    private void tickFloor(float dt, @Nonnull Store<EntityStore> store, @Nonnull DepthsRun run) {
        run.advanceFloorTimer(dt);

        DepthsConfig config = Cultivation.getDepthsConfig().get();
        float limit = config.getFloorTimeLimitSeconds();
        // A limit of zero or less turns the timeout off.
        if (limit > 0F && run.getFloorElapsedSeconds() >= limit) {
            DepthsManager.forfeitByTimeout(run.getId());
            // Returning here means a floor that times out is never also reported as cleared in the
            // same tick.
            return;
        }

        // Only beasts tagged with this run and this exact floor count. Leftovers from earlier
        // floors do not hold the clear back.
        if (countRemainingBeasts(store, run.getId(), run.getDepth()) <= 0) {
            DepthsManager.onFloorCleared(run.getId());
        }
    }

    /** Counts the live run beasts still standing for the given run floor. */
    private int countRemainingBeasts(@Nonnull Store<EntityStore> store, @Nonnull String runId, int floor) {
        // A one-element array so the lambda can change the count.
        int[] count = {0};
        store.forEachChunk(DepthsBeastComponent.getComponentType(), (chunk, commandBuffer) -> {
            for (int i = 0; i < chunk.size(); i++) {
                DepthsBeastComponent beast = chunk.getComponent(i, DepthsBeastComponent.getComponentType());
                if (beast != null && beast.getFloor() == floor && beast.getRunId().equals(runId)) {
                    count[0]++;
                }
            }
        });
        return count[0];
    }

    /**
     * Closes a run that has an end reason: removes any lingering run beasts, pays out the escrow of an
     * extracted or abandoned run and clears the owner's run component.
     *
     * <p>This happens only when the owner's entity is reachable in this store; otherwise it is retried
     * on later ticks, and after {@link #MAX_STALLED_END_TICKS} the run is ended unpaid.
     */
    private void finishRun(@Nonnull Store<EntityStore> store, @Nonnull DepthsRun run) {
        // Runs on every retry tick, before the owner check, so run beasts are gone even while
        // settlement waits.
        removeFloorBeasts(store, run.getId());
        PlayerRef ownerPlayerRef = Universe.get().getPlayer(run.getOwnerUuid());
        Ref<EntityStore> ownerRef = ownerPlayerRef != null && ownerPlayerRef.isValid()
                ? ownerPlayerRef.getReference() : null;
        // Escrow is paid and the component cleared only through a ref that lives in this store. An
        // owner in another store counts as unreachable.
        if (ownerRef != null && ownerRef.isValid() && ownerRef.getStore() == store) {
            if (run.getEndReason() == DepthsRun.EndReason.EXTRACTED
                    || run.getEndReason() == DepthsRun.EndReason.ABANDONED) {
                DepthsManager.grantEscrow(store, ownerRef, ownerPlayerRef, run);
            }
            clearRunComponent(store, ownerRef);
            DepthsManager.completeRun(run.getId());
        } else if (run.incrementStalledEndTicks() > MAX_STALLED_END_TICKS) {
            Cultivation.LOGGER.atWarning().log(
                    "Depths run %s could not reach its owner to settle its escrow after %d ticks - "
                            + "ending it unpaid.", run.getId(), MAX_STALLED_END_TICKS);
            DepthsManager.completeRun(run.getId());
        }
        // else: owner not reachable in this store yet — keep the run and retry next tick.
    }

    /** Removes every beast still tagged to the run, regardless of floor — the run-over teardown. */
    private static void removeFloorBeasts(@Nonnull Store<EntityStore> store, @Nonnull String runId) {
        store.forEachChunk(DepthsBeastComponent.getComponentType(), (chunk, commandBuffer) -> {
            for (int i = 0; i < chunk.size(); i++) {
                DepthsBeastComponent beast = chunk.getComponent(i, DepthsBeastComponent.getComponentType());
                // Matches on run id alone, so beasts from every floor of the run are removed.
                if (beast == null || !beast.getRunId().equals(runId)) {
                    continue;
                }
                Ref<EntityStore> beastRef = chunk.getReferenceTo(i);
                if (beastRef != null) {
                    // Queued on the command buffer, so the entities stay in the store until the
                    // buffer is applied.
                    commandBuffer.removeEntity(beastRef, RemoveReason.REMOVE);
                }
            }
        });
    }

    /**
     * Keeps the owner's {@link DepthsRunComponent} snapshot mirrored with the run. Skipped in a tick
     * when the owner is not reachable from this store.
     */
    private void refreshRunComponent(@Nonnull Store<EntityStore> store, @Nonnull DepthsRun run) {
        Ref<EntityStore> ownerRef = resolveOwnerRef(store, run);
        if (ownerRef == null) {
            return;
        }
        DepthsRunComponent component = store.getComponent(ownerRef, DepthsRunComponent.getComponentType());
        if (component == null) {
            component = new DepthsRunComponent();
            // Creates the snapshot the first time the owner is seen during a run. Later ticks only
            // re-sync it.
            store.putComponent(ownerRef, DepthsRunComponent.getComponentType(), component);
        }
        component.sync(run.getId(), run.getDepth(), run.getPhase().name());
    }

    /** Clears the owner's run snapshot once the run is over. */
    private void clearRunComponent(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ownerRef) {
        DepthsRunComponent component = store.getComponent(ownerRef, DepthsRunComponent.getComponentType());
        if (component != null) {
            component.clear();
        }
    }

    /** Resolves the run's owner to a valid ref in the given store, or {@code null} if not reachable. */
    @Nullable
    private Ref<EntityStore> resolveOwnerRef(@Nonnull Store<EntityStore> store, @Nonnull DepthsRun run) {
        PlayerRef playerRef = Universe.get().getPlayer(run.getOwnerUuid());
        if (playerRef == null || !playerRef.isValid()) {
            return null;
        }
        Ref<EntityStore> ownerRef = playerRef.getReference();
        // A ref from another store is rejected because components here may only be read or written
        // in this store.
        if (ownerRef == null || !ownerRef.isValid() || ownerRef.getStore() != store) {
            return null;
        }
        return ownerRef;
    }

    // ------------------------------------------------------------------
    // Spawn tagging + player death
    // ------------------------------------------------------------------

    /**
     * Tags every NPC spawned while a run floor is being seeded with that run's {@link DepthsBeastComponent},
     * marks it non-serialized and applies the depth's enemy scale. NPCs added outside {@link #spawnFloor}
     * (no {@link #TRIGGERING_CONTEXT} set) are left alone.
     */
    public static final class SpawnTagSystem extends RefSystem<EntityStore> {

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return NPCEntity.getComponentType();
        }

        @Override
        public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason,
                                  @Nonnull Store<EntityStore> store,
                                  @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            TriggerContext context = TRIGGERING_CONTEXT.get();
            // Null for any NPC added outside spawnFloor, so ordinary spawns get no run tag.
            if (context == null) {
                return;
            }
            tagBeast(ref, commandBuffer, context.runId(), context.floor(), context.scale());
        }

        @Override
        public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason,
                                   @Nonnull Store<EntityStore> store,
                                   @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        }

        /** Puts the run tag on the beast, keeps it out of serialization and applies its stat scale. */
        private void tagBeast(@Nonnull Ref<EntityStore> ref, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                              @Nonnull String runId, int floor, float enemyScale) {
            commandBuffer.putComponent(ref, DepthsBeastComponent.getComponentType(),
                    new DepthsBeastComponent(runId, floor));
            // Marked non-serialized, so run beasts are not saved with the world.
            commandBuffer.ensureComponent(ref, EntityStore.REGISTRY.getNonSerializedComponentType());
            // A scale of exactly 1.0 adds no scale component.
            if (enemyScale != 1.0F) {
                commandBuffer.putComponent(ref, EntityScaleComponent.getComponentType(),
                        new EntityScaleComponent(enemyScale));
            }
        }
    }

    /**
     * On a player's death, removes the beasts of that player's active run and reports the death to
     * {@link DepthsManager#onPlayerDeath}.
     */
    public static final class PlayerDeathSystem extends DeathSystems.OnDeathSystem {

        /**
         * Matches any entity with a stat map. The PlayerRef check below narrows it to players.
         */
        private static final Query<EntityStore> QUERY =
                Query.and(EntityStatMap.getComponentType());

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return QUERY;
        }

        @Override
        public void onComponentAdded(@Nonnull Ref<EntityStore> ref,
                                     @Nonnull DeathComponent component,
                                     @Nonnull Store<EntityStore> store,
                                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            PlayerRef dyingPlayer = store.getComponent(ref, PlayerRef.getComponentType());
            if (dyingPlayer == null || !dyingPlayer.isValid()) {
                return;
            }
            DepthsRun run = DepthsManager.getActiveRun(dyingPlayer.getUuid());
            if (run != null) {
                // The run's beasts are removed before the death is reported, while the run is
                // still active and its id still resolves.
                removeFloorBeasts(store, run.getId());
            }
            DepthsManager.onPlayerDeath(dyingPlayer);
        }
    }
}
