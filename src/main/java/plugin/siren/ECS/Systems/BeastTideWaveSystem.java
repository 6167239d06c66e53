/*
 * Runs Beast Tide assaults for the world that owns this store, once per interval. Each tick may
 * auto-start an assault, then moves each active assault in this world through its phases. In the
 * warning phase it spawns a target anchor and a beacon. In the waves phase it triggers waves on a
 * timer and spawns the Lord on the final wave. In resolution, or on a forced stop, it removes both
 * entities and hands the assault back to the manager. Spawns are tagged by setting a thread-local
 * context that the nested SpawnTagSystem reads when each NPC is added.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.EntityScaleComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.TideEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.TideBeastComponent;
import plugin.siren.Utils.Config.TideConfig;
import plugin.siren.Utils.Tide.BeastTideManager;
import plugin.siren.Utils.Tide.TideAssault;
import plugin.siren.Utils.Tide.TideBeacon;

/**
 * Wave-progression system for Beast Tide assaults.
 *
 * <p>Drives {@link TideAssault} phases for the store's world: beacon spawning,
 * wave triggering through {@link TideBeacon#triggerWave}, the Lord spawn on the
 * final wave, win/loss detection and cleanup.</p>
 *
 * <p>Spawned NPCs are tagged through a {@link TriggerContext} stored in a
 * ThreadLocal around each spawn call. {@link SpawnTagSystem} reads the context on
 * {@code onEntityAdded} and applies {@link TideBeastComponent} via the command
 * buffer.</p>
 */
public final class BeastTideWaveSystem extends DelayedSystem<EntityStore> {

    /**
     * Holds the assault id and scale only while a wave or Lord spawn call is running on this
     * thread. An NPC is tagged only if its add callback runs on the same thread while this is set.
     */
    private static final ThreadLocal<TriggerContext> TRIGGERING_CONTEXT = new ThreadLocal<>();

    public BeastTideWaveSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        // Runs before the world check, so auto-start is tried on every tick even when the store
        // has no world.
        BeastTideManager.maybeAutoStart();

        World world = store.getExternalData().getWorld();
        if (world == null) return;

        // Only assaults registered under this world's name are ticked, so each world's store
        // drives its own assaults.
        for (TideAssault assault : BeastTideManager.activeAssaultsForWorld(world.getName())) {
            tickAssault(dt, store, assault);
        }
    }

    private void tickAssault(float dt, @Nonnull Store<EntityStore> store, @Nonnull TideAssault assault) {
        // A forced stop is checked before the phase, so it overrides every phase, including waves
        // in progress.
        if (assault.isForceStopped()) {
            forceCleanup(store, assault);
            return;
        }
        switch (assault.getPhase()) {
            case WARNING -> {
                // The beacon-spawned flag keeps this to one spawn per assault; attachBeacon is
                // only reached when both the anchor and the beacon spawn succeed.
                if (!assault.isBeaconSpawned()) spawnBeaconAndTarget(store, assault);
            }
            case WAVES -> tickWaves(dt, store, assault);
            case RESOLUTION -> resolve(store, assault);
            default -> {
            }
        }
    }

    private void spawnBeaconAndTarget(@Nonnull Store<EntityStore> store, @Nonnull TideAssault assault) {
        // The anchor is spawned first because the beacon is attached together with its ref; a null
        // ref stops the setup here.
        Ref<EntityStore> targetRef = spawnTargetAnchor(store, assault);
        if (targetRef == null) return;

        TideBeacon beacon = TideBeacon.spawn(
                store,
                assault.getAnchorPosition(),
                assault.currentWaveSpawnConfigId(),
                assault.getBeaconMaxHealth());
        if (beacon == null) return;

        assault.attachBeacon(beacon, targetRef);
    }

    @Nullable
    private Ref<EntityStore> spawnTargetAnchor(@Nonnull Store<EntityStore> store, @Nonnull TideAssault assault) {
        // The anchor is a bare entity at the assault's anchor position with zero rotation, a UUID
        // and the registry's non-serialized component type; waves and the Lord aim at this ref.
        Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
        holder.addComponent(
                TransformComponent.getComponentType(),
                new TransformComponent(assault.getAnchorPosition(), Rotation3f.ZERO));
        holder.ensureComponent(UUIDComponent.getComponentType());
        holder.ensureComponent(EntityStore.REGISTRY.getNonSerializedComponentType());
        return store.addEntity(holder, AddReason.SPAWN);
    }

    private void tickWaves(float dt, @Nonnull Store<EntityStore> store, @Nonnull TideAssault assault) {
        TideBeacon beacon = assault.getBeacon();
        Ref<EntityStore> targetRef = assault.getTargetRef();
        // Nothing happens until attachBeacon has supplied both the beacon and the anchor ref.
        if (beacon == null || targetRef == null) return;

        // Checked before the timer, so a destroyed beacon ends the assault as WON without
        // triggering another wave.
        if (beacon.isDestroyed()) {
            assault.enterResolution(TideAssault.Result.WON);
            return;
        }

        if (assault.advanceWaveTimer(dt)) {
            // If the beacon's position cache is not ready, no wave fires and onWaveTriggered is
            // not called, so the wave index does not move. The info log is written only once per
            // assault.
            if (!beacon.isPositionCacheReady(store)) {
                if (!assault.hasWarnedCacheStall()) {
                    assault.markCacheStallWarned();
                    Cultivation.LOGGER.atInfo().log(
                            "Beast Tide %s: position cache not ready yet for wave %d/%d - waiting.",
                            assault.getId(), assault.getCurrentWaveIndex() + 1, assault.getWaveCount());
                }
            } else {
                // The index is read before triggerWave, because triggerWave calls onWaveTriggered.
                // With 5 waves, index 4 equals 5 - 1 and is the final wave.
                int waveIndexBeingTriggered = assault.getCurrentWaveIndex();
                boolean isFinalWave = waveIndexBeingTriggered == assault.getWaveCount() - 1;
                triggerWave(store, assault, beacon, targetRef);
                if (isFinalWave) {
                    maybeSpawnLord(store, assault, targetRef);
                }
            }
        }

        // Checked on every waves-phase tick after the beacon check, so a due resolution with the
        // beacon still standing ends as LOST.
        if (assault.isResolutionDue()) {
            assault.enterResolution(TideAssault.Result.LOST);
        }
    }

    private void triggerWave(@Nonnull Store<EntityStore> store, @Nonnull TideAssault assault,
                              @Nonnull TideBeacon beacon, @Nonnull Ref<EntityStore> targetRef) {
        int waveIndex = assault.getCurrentWaveIndex();
        TideEvents.PreTideWaveEvent preEvent = new TideEvents.PreTideWaveEvent(assault.getId(), waveIndex);
        // A listener can cancel only the spawn. onWaveTriggered and the wave event below still
        // run, so a cancelled wave still counts toward the wave total.
        boolean proceed = TideEvents.firePreTideWave(preEvent);

        if (proceed) {
            // The context carries the current wave's scale, which SpawnTagSystem applies to each
            // NPC added during beacon.triggerWave.
            TRIGGERING_CONTEXT.set(new TriggerContext(assault.getId(), assault.currentWaveScale()));
            try {
                beacon.triggerWave(store, targetRef);
            } finally {
                // Cleared in finally, so an exception in the spawn cannot leave later unrelated
                // spawns on this thread tagged.
                TRIGGERING_CONTEXT.remove();
            }
        }

        assault.onWaveTriggered();
        TideEvents.fireTideWave(new TideEvents.TideWaveEvent(assault.getId(), waveIndex, assault.getWaveCount()));
    }

    private void maybeSpawnLord(@Nonnull Store<EntityStore> store, @Nonnull TideAssault assault,
                                @Nonnull Ref<EntityStore> targetRef) {
        if (assault.isLordSpawned()) return;
        // Marked before the config checks, so a blank or unknown role id skips the Lord for this
        // assault instead of retrying on every tick.
        assault.markLordSpawned();

        TideConfig config = Cultivation.getTideConfig().get();
        String lordRoleId = config.getLordRoleId();
        if (lordRoleId == null || lordRoleId.isBlank()) return;

        // A negative index means the role id is not registered with the NPC plugin.
        int roleIndex = NPCPlugin.get().getIndex(lordRoleId);
        if (roleIndex < 0) {
            Cultivation.LOGGER.atWarning().log(
                    "Beast Tide %s: unknown Lord role id '%s' - skipping the Lord spawn.",
                    assault.getId(), lordRoleId);
            return;
        }

        // The Lord uses the configured Lord scale multiplier instead of the wave scale.
        TRIGGERING_CONTEXT.set(new TriggerContext(assault.getId(), config.getLordScaleMultiplier()));
        try {
            NPCPlugin.get().spawnEntity(
                    store,
                    roleIndex,
                    assault.getAnchorPosition(),
                    Rotation3f.ZERO,
                    null,
                    (npc, ref, npcStore) -> {
                        // Each spawned Lord gets the anchor entity as its "LockedTarget" marked
                        // entity and is put into the "Alerted" state.
                        NPCEntity npcEntity = (NPCEntity) npc;
                        npcEntity.getRole().getMarkedEntitySupport().setMarkedEntity("LockedTarget", targetRef);
                        npcEntity.getRole().getStateSupport().setState(ref, "Alerted", null, npcStore);
                    });
        } finally {
            TRIGGERING_CONTEXT.remove();
        }
    }

    private void resolve(@Nonnull Store<EntityStore> store, @Nonnull TideAssault assault) {
        // Entities are removed before the manager applies the result.
        removeAssaultEntities(store, assault);
        BeastTideManager.applyResolution(assault);
    }

    private void forceCleanup(@Nonnull Store<EntityStore> store, @Nonnull TideAssault assault) {
        removeAssaultEntities(store, assault);
        // Unlike resolve, a forced stop only completes the assault and does not apply a result.
        BeastTideManager.completeAssault(assault.getId());
    }

    private void removeAssaultEntities(@Nonnull Store<EntityStore> store, @Nonnull TideAssault assault) {
        if (assault.getBeacon() != null) assault.getBeacon().remove(store);
        Ref<EntityStore> targetRef = assault.getTargetRef();
        // The anchor is removed only while its ref is still valid.
        if (targetRef != null && targetRef.isValid()) {
            store.removeEntity(targetRef, RemoveReason.REMOVE);
        }
    }

    /**
     * Carries the assault id to tag with and the scale to apply; a scale of exactly 1.0 adds no
     * scale component.
     */
    private record TriggerContext(@Nonnull String assaultId, float scale) {
    }

    /**
     * ECS system that tags a freshly-spawned NPC with {@link TideBeastComponent}
     * when the spawn originated in the beast-tide wave or Lord spawn flow.
     */
    public static final class SpawnTagSystem extends RefSystem<EntityStore> {

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            // Matches every NPC add; only spawns that happen while the context is set are changed.
            return NPCEntity.getComponentType();
        }

        @Override
        public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason,
                                  @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            TriggerContext context = TRIGGERING_CONTEXT.get();
            // A null context means the NPC came from some other spawn path, so it is left
            // untouched.
            if (context == null) return;
            commandBuffer.putComponent(ref, TideBeastComponent.getComponentType(),
                    new TideBeastComponent(context.assaultId()));
            commandBuffer.ensureComponent(ref, EntityStore.REGISTRY.getNonSerializedComponentType());
            // This is an exact float comparison, so any value other than 1.0F, even a tiny one,
            // adds an EntityScaleComponent.
            if (context.scale() != 1.0F) {
                commandBuffer.putComponent(ref, EntityScaleComponent.getComponentType(),
                        new EntityScaleComponent(context.scale()));
            }
        }

        @Override
        public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason,
                                   @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            // No clean-up needed; component is removed with the entity.
        }
    }
}
