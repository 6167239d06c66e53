/*
 * Drives one world-boss encounter from a delayed tick: each tick asks the manager to auto-start,
 * skips worlds other than the encounter's, then spawns, pulses, relocates or removes the boss
 * according to the encounter's state. Spawning sets a thread-local context around the NPC spawn
 * call. SpawnTagSystem reads that context in its on-add callback, which runs on the same thread,
 * to tag the new NPC with the encounter id and mark it non-serialized. VanishSystem watches tagged
 * entities and reports an unload of the current encounter's boss to the manager. Removals made by
 * this system use REMOVE, so VanishSystem ignores them.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import javax.annotation.Nonnull;

import plugin.siren.API.WorldBossEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.WorldBossComponent;
import plugin.siren.Utils.Boss.WorldBossEncounter;
import plugin.siren.Utils.Boss.WorldBossManager;
import plugin.siren.Utils.Celestial.CelestialEventType;
import plugin.siren.Utils.Celestial.CelestialManager;
import plugin.siren.Utils.Config.WorldBossConfig;

/**
 * Ticks @link WorldBossManager, spawns the Calamity Beast, pulses its aura,
 * relocates it, despawns it on timeout, and resolves unload-vanishes.
 */
public final class WorldBossSystem extends DelayedSystem<EntityStore> {

    /** Aura particle replayed at the boss position. */
    private static final String AURA_PARTICLE_ID = "Cultivation_CalamityBeastAura";

    /**
     * Encounter of the NPC currently being spawned by this system; set around the spawn call
     * and read by the on-add callback on the same thread.
     */
    private static final ThreadLocal<TriggerContext> TRIGGERING_CONTEXT = new ThreadLocal<>();

    /**
     * The interval goes straight to DelayedSystem; this class keeps no per-instance state.
     */
    public WorldBossSystem(float intervalSeconds) {
        super(intervalSeconds);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        // Runs before the world check, so every store this system ticks calls the auto-start, not
        // only the encounter's world.
        WorldBossManager.maybeAutoStart();

        World world = store.getExternalData().getWorld();
        if (world == null) return;
        WorldBossEncounter encounter = WorldBossManager.getCurrent();
        // Only the store whose world name equals the encounter's world name goes further; a
        // missing world or encounter ends the tick.
        if (encounter == null || !encounter.getWorldName().equals(world.getName())) return;

        // Force-stopped: tear down regardless of phase, even before the boss has spawned.
        if (encounter.isForceStopped()) {
            forceCleanup(store, encounter);
            return;
        }
        // Any phase other than ACTIVE does nothing here once the force-stop check has passed.
        if (encounter.getPhase() != WorldBossEncounter.Phase.ACTIVE) {
            return;
        }
        // The tick that spawns the boss returns early, so neither the aura nor tickEncounter runs
        // on it, and that tick's dt is not counted toward the encounter.
        if (!encounter.isBossSpawned()) {
            spawnBoss(store, encounter);
            return;
        }

        // The aura plays before tickEncounter, so it still plays on the tick that times the boss
        // out.
        pulseAura(store, encounter);
        // Only RELOCATED and TIMED_OUT need entity work; every other result leaves the boss
        // untouched this tick.
        switch (WorldBossManager.tickEncounter(encounter, dt)) {
            case RELOCATED -> relocateBoss(store, encounter);
            case TIMED_OUT -> despawnAndTimeout(store, encounter);
            default -> {
            }
        }
    }

    /**
     * Removes a live boss with REMOVE, which VanishSystem ignores. The encounter is then completed
     * even when no boss entity exists.
     */
    private void forceCleanup(@Nonnull Store<EntityStore> store, @Nonnull WorldBossEncounter encounter) {
        Ref<EntityStore> ref = encounter.getBossRef();
        if (ref != null && ref.isValid()) {
            store.removeEntity(ref, RemoveReason.REMOVE);
        }
        // Pre-spawn force-stop: end the beast omen celestial if it is still active.
        if (!encounter.isBossSpawned()) {
            // The omen event is ended only when it is the one currently active, so another
            // celestial event is never cut short.
            CelestialEventType current = CelestialManager.active();
            if (current != null && "beast_omen".equals(current.id())) {
                CelestialManager.endActiveEvent(true);
            }
        }
        WorldBossManager.completeEncounter(encounter.getId());
    }

    /**
     * An unknown role resolves the encounter as a timeout without creating an entity. Otherwise
     * the spawn callback sets health from config, stores the ref on the encounter and fires the
     * spawn event.
     */
    private void spawnBoss(@Nonnull Store<EntityStore> store, @Nonnull WorldBossEncounter encounter) {
        int roleIndex = NPCPlugin.get().getIndex(encounter.getRoleId());
        if (roleIndex < 0) {
            // Unknown role: resolve the encounter as a timeout instead of spawning.
            Cultivation.LOGGER.atWarning().log(
                    "Calamity Beast %s: unknown role id '%s' - cannot spawn, forcing a timeout resolution.",
                    encounter.getId(), encounter.getRoleId());
            WorldBossManager.resolveTimeout(encounter);
            return;
        }
        // The config is read once and captured by the callback, so the health override uses the
        // values in force at spawn time.
        WorldBossConfig config = Cultivation.getWorldBossConfig().get();
        // Must be set before spawnEntity so SpawnTagSystem sees it during the add. The finally
        // block clears it even if spawning throws, so later NPC adds on this thread are not tagged
        // as the boss.
        TRIGGERING_CONTEXT.set(new TriggerContext(encounter.getId()));
        try {
            NPCPlugin.get().spawnEntity(store, roleIndex, encounter.getPosition(), Rotation3f.ZERO, null,
                    (npc, ref, holder) -> {
                        // When the holder has no stat map, the boss keeps the role's own maximum
                        // health.
                        EntityStatMap statMap = holder.getComponent(ref, EntityStatMap.getComponentType());
                        if (statMap != null) {
                            WorldBossManager.applyMaxHealthOverride(statMap, config.getMaxHealth());
                        }
                        // This ref is what pulseAura, relocateBoss, despawnAndTimeout and
                        // forceCleanup later read from the encounter.
                        encounter.attachBoss(ref);
                        WorldBossEvents.fireWorldBossSpawn(new WorldBossEvents.WorldBossSpawnEvent(
                                encounter.getId(), encounter.getWorldName(), encounter.getRoleId(),
                                encounter.getPosition(), ref));
                    });
        } finally {
            TRIGGERING_CONTEXT.remove();
        }
    }

    /** Replays the calamity aura at the live boss's position. */
    private void pulseAura(@Nonnull Store<EntityStore> store, @Nonnull WorldBossEncounter encounter) {
        // A missing or invalid ref, such as after an unload, skips the pulse quietly; VanishSystem
        // handles the unload.
        Ref<EntityStore> ref = encounter.getBossRef();
        if (ref == null || !ref.isValid()) return;
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform != null) {
            ParticleUtil.spawnParticleEffect(AURA_PARTICLE_ID, transform.getPosition(), store);
        }
    }

    /** Teleports the boss to the encounter's new position. */
    private void relocateBoss(@Nonnull Store<EntityStore> store, @Nonnull WorldBossEncounter encounter) {
        Ref<EntityStore> ref = encounter.getBossRef();
        if (ref == null || !ref.isValid()) return;
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform != null) {
            // Moves the boss to the encounter's position as it stands after tickEncounter returned
            // RELOCATED.
            transform.teleportPosition(encounter.getPosition());
        }
    }

    private void despawnAndTimeout(@Nonnull Store<EntityStore> store, @Nonnull WorldBossEncounter encounter) {
        Ref<EntityStore> ref = encounter.getBossRef();
        // The entity is removed before the timeout is resolved, and the REMOVE reason keeps
        // VanishSystem from treating it as a vanish.
        if (ref != null && ref.isValid()) {
            store.removeEntity(ref, RemoveReason.REMOVE);
        }
        WorldBossManager.resolveTimeout(encounter);
    }

    /** Payload of the spawn-tag stamp: which encounter the spawning NPC belongs to. */
    private record TriggerContext(@Nonnull String encounterId) {
    }

    /** Stamps @link WorldBossComponent on NPCs the spawn path flagged via @link #TRIGGERING_CONTEXT. */
    public static final class SpawnTagSystem extends RefSystem<EntityStore> {

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            // Matches every NPC, so this callback runs for every NPC add; only the thread-local
            // check limits tagging to the boss.
            return NPCEntity.getComponentType();
        }

        @Override
        public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason,
                                  @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            TriggerContext context = TRIGGERING_CONTEXT.get();
            // Null for any NPC added outside spawnBoss's set-and-clear window, which then gets no
            // tag.
            if (context == null) return;
            // The tag and the non-serialized marker are written through the command buffer rather
            // than directly to the store.
            commandBuffer.putComponent(ref, WorldBossComponent.getComponentType(),
                    new WorldBossComponent(context.encounterId()));
            // Non-serializable: the boss is transient, must not survive a restart.
            commandBuffer.ensureComponent(ref, EntityStore.REGISTRY.getNonSerializedComponentType());
        }

        @Override
        public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason,
                                   @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            // No-op here — VanishSystem owns removal
        }
    }

    /** Resolves unload-vanishes of the current encounter's boss. */
    public static final class VanishSystem extends RefSystem<EntityStore> {

        /**
         * Limits VanishSystem's callbacks to entities that carry the boss tag.
         */
        private static final Query<EntityStore> QUERY = Query.and(WorldBossComponent.getComponentType());

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return QUERY;
        }

        @Override
        public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason,
                                  @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            // Spawn-add stamping is SpawnTagSystem's job.
        }

        @Override
        public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason,
                                   @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            // Only an unload counts as a vanish; a REMOVE comes from despawnAndTimeout or forceCleanup.
            if (reason != RemoveReason.UNLOAD) return;

            WorldBossComponent tag = commandBuffer.getComponent(ref, WorldBossComponent.getComponentType());
            // The tag is read through the command buffer; an entity without one is ignored.
            if (tag == null) return;
            WorldBossEncounter encounter = WorldBossManager.getCurrent();
            // A tag from an earlier encounter whose id differs from the current one does not
            // resolve the current encounter.
            if (encounter == null || !encounter.getId().equals(tag.getEncounterId())) return;
            WorldBossManager.resolveVanished(encounter);
        }
    }
}
