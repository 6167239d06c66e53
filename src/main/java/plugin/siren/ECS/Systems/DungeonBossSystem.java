/*
 * Drives one boss fight per instance world from a delayed tick that looks up that world's
 * DungeonBossEncounter and applies a fixed order of checks. Resolved encounters are skipped, and a
 * forced stop removes the boss and resolves the run; only the ACTIVE phase goes further. From
 * there, the first tick spawns the boss, a recorded kill resolves a victory, a missing boss
 * resolves as vanished, and running past the timeout removes the boss and resolves. Otherwise the
 * boss's health fraction sets the stage, stage 2 and above run the hazard cycle, stage 3 also runs
 * the brace cycle, and every member's HUD is refreshed. Two nested systems feed the encounter: one
 * records party damage to the boss, and the other marks its death for the next tick. The encounter
 * object holds all shared state, including stage, timers, pending zone and contributions, and
 * DungeonManager performs every resolution.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.Utils.Boss.WorldBossManager;
import plugin.siren.Utils.Config.DungeonConfig;
import plugin.siren.Utils.Dungeon.DungeonBossEncounter;
import plugin.siren.Utils.Dungeon.DungeonManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.DungeonHud;

/**
 * Runs the dungeon fight in each instance world that has an encounter: spawns the Foundry Warden
 * once the instance is ready, advances its stage as its health falls (Phase2/3 thresholds), fires
 * the molten-floor hazard from stage 2 and the enrage brace from stage 3 (telegraphed, then
 * damaging party members in range), keeps each member's HUD current, and resolves the run on the
 * boss's death, its vanishing, the timeout or an admin stop.
 */
public final class DungeonBossSystem extends DelayedSystem<EntityStore> {

    /**
     * Particle effect played at a hazard zone when it is telegraphed.
     */
    private static final String HAZARD_PARTICLE_ID = "Cultivation_Dungeon_MoltenWarning";
    /**
     * Particle effect played at the boss when a brace is telegraphed.
     */
    private static final String BRACE_PARTICLE_ID = "Cultivation_Dungeon_BraceWarning";

    public DungeonBossSystem(float intervalSeconds) {
        // The interval controls how often delayedTick runs. The dt it receives advances the
        // encounter's active time and both attack timers.
        super(intervalSeconds);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        World world = store.getExternalData().getWorld();
        if (world == null) return;
        // Encounters are keyed by world name, so worlds without a registered encounter cost only
        // this lookup.
        DungeonBossEncounter encounter = DungeonManager.getEncounterForWorld(world.getName());
        if (encounter == null || encounter.getPhase() == DungeonBossEncounter.Phase.RESOLUTION) return;

        // The forced stop is tested before the ACTIVE check, so an admin stop also ends runs that
        // have not reached that phase.
        if (encounter.isForceStopped()) {
            removeBoss(store, encounter);
            DungeonManager.resolveForceStopped(encounter);
            return;
        }
        if (encounter.getPhase() != DungeonBossEncounter.Phase.ACTIVE) return;
        // Spawning uses up its tick; stage, hazard and HUD work begin on the following tick, once
        // the boss ref is attached.
        if (!encounter.isBossSpawned()) {
            spawnBoss(store, encounter);
            return;
        }
        // The kill flag is tested before the ref check, so a boss that died and whose ref is gone
        // is resolved as a victory, not as vanished. The HUD is drawn one last time at zero
        // health.
        if (encounter.isBossKilled()) {
            updateHuds(store, world, encounter, 0f);
            DungeonManager.resolveVictory(encounter);
            return;
        }
        Ref<EntityStore> boss = encounter.getBossRef();
        if (boss == null || !boss.isValid()) {
            DungeonManager.resolveVanished(encounter);
            return;
        }

        DungeonConfig config = Cultivation.getDungeonConfig().get();
        // Active time grows only on ticks that reach this point.
        encounter.addActiveSeconds(dt);
        // The timeout is floored at one minute: a configured 0 or 0.5 still allows 60 seconds, and
        // a value of 15 gives 900 seconds.
        if (encounter.activeElapsedSeconds() >= Math.max(1f, config.getTimeoutMinutes()) * 60f) {
            removeBoss(store, encounter);
            DungeonManager.resolveTimeout(encounter);
            return;
        }

        // The stage is settled before the attacks, so a stage entered on this tick has its timer
        // reset and then advanced by this tick's dt.
        float fraction = healthFraction(store, boss);
        advanceStage(store, encounter, boss, fraction, config);
        Vector3d bossPos = position(store, boss);
        // Without a boss position neither attack runs, but stages and HUDs still update.
        if (bossPos != null) {
            if (encounter.getStage() >= 2) runHazard(store, world, encounter, boss, bossPos, dt, config);
            if (encounter.getStage() >= 3) runBrace(store, world, encounter, boss, bossPos, dt, config);
        }
        updateHuds(store, world, encounter, fraction);
    }

    private static void spawnBoss(@Nonnull Store<EntityStore> store, @Nonnull DungeonBossEncounter encounter) {
        int roleIndex = NPCPlugin.get().getIndex(encounter.getBossRoleId());
        // A negative index means the role id is unknown, and the run ends as vanished instead of
        // spawning.
        if (roleIndex < 0) {
            Cultivation.LOGGER.atWarning().log("Dungeon encounter %s: unknown boss role '%s' - ending the run.",
                    encounter.getId(), encounter.getBossRoleId());
            DungeonManager.resolveVanished(encounter);
            return;
        }
        float maxHealth = Cultivation.getDungeonConfig().get().getBossMaxHealth();
        // The callback overrides max health, keeps the boss out of world saves and attaches its
        // ref. The appearance message is sent only if that callback has already run when
        // spawnEntity returns, which is what isBossSpawned reports.
        NPCPlugin.get().spawnEntity(store, roleIndex, new Vector3d(encounter.getBossSpawnPosition()), Rotation3f.ZERO, null,
                (npc, ref, accessor) -> {
                    EntityStatMap stats = accessor.getComponent(ref, EntityStatMap.getComponentType());
                    if (stats != null) WorldBossManager.applyMaxHealthOverride(stats, maxHealth);
                    // The boss belongs to this run only; it is not saved with the world.
                    accessor.ensureComponent(ref, EntityStore.REGISTRY.getNonSerializedComponentType());
                    encounter.attachBoss(ref);
                });
        if (encounter.isBossSpawned()) {
            announce(encounter, Text.of("server.cultivation.dungeon.playerMsg.bossAppeared"));
        }
    }

    private static void advanceStage(@Nonnull Store<EntityStore> store,
                                     @Nonnull DungeonBossEncounter encounter, @Nonnull Ref<EntityStore> boss,
                                     float fraction, @Nonnull DungeonConfig config) {
        // Phase 3 is tested first. With thresholds of 0.6 and 0.3, a fraction of 0.25 gives stage
        // 3, 0.5 gives stage 2 and 0.8 gives stage 1.
        int stage = fraction <= config.getPhase3Threshold() ? 3 : fraction <= config.getPhase2Threshold() ? 2 : 1;
        // Stages are entered one at a time, in order.
        while (encounter.getStage() < stage) {
            // A boss that drops from stage 1 to stage 3 in one tick still passes through stage 2:
            // both messages are sent, the hazard timer is reset and enrage is applied.
            int next = encounter.getStage() + 1;
            encounter.advanceStage(next);
            announce(encounter, Text.of(next == 2 ? "server.cultivation.dungeon.playerMsg.phase2"
                    : "server.cultivation.dungeon.playerMsg.phase3"));
            if (next == 2) {
                encounter.setHazardTimer(0f);
            } else if (next == 3) {
                encounter.setBraceTimer(0f);
                applyEnrage(store, boss, config);
            }
        }
    }

    private static void applyEnrage(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> boss,
                                    @Nonnull DungeonConfig config) {
        // If the configured effect asset is missing, enrage is skipped but the stage still
        // advances.
        EntityEffect effect = EntityEffect.getAssetMap().getAsset(config.getEnrageSpeedEffectId());
        if (effect == null) return;
        EffectControllerComponent controller = store.ensureAndGetComponent(boss, EffectControllerComponent.getComponentType());
        // Lasts as long as the run may.
        controller.addEffect(boss, effect, Math.max(1f, config.getTimeoutMinutes()) * 60f, OverlapBehavior.OVERWRITE, store);
    }

    /** Molten floor: a zone near the boss is telegraphed, then burns the members standing in it. */
    private static void runHazard(@Nonnull Store<EntityStore> store, @Nonnull World world,
                                  @Nonnull DungeonBossEncounter encounter, @Nonnull Ref<EntityStore> boss,
                                  @Nonnull Vector3d bossPos, float dt, @Nonnull DungeonConfig config) {
        // One timer serves both steps. With no zone pending it counts toward the next telegraph,
        // and with a zone set it counts the warning period; it is reset at each switch.
        encounter.setHazardTimer(encounter.getHazardTimer() + dt);
        Vector3d zone = encounter.getPendingHazard();
        if (zone == null) {
            // The interval is floored at half a second. A warning time of zero is allowed and
            // makes the strike land on the tick after the telegraph.
            if (encounter.getHazardTimer() < Math.max(0.5f, config.getHazardIntervalSeconds())) return;
            // The angle and the distance are each drawn uniformly, so zones fall more often near
            // the boss than a uniform spread over the area would give. The zone keeps the boss's
            // height.
            double angle = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
            double offset = ThreadLocalRandom.current().nextDouble() * config.getHazardRadiusBlocks();
            zone = new Vector3d(bossPos.x + Math.cos(angle) * offset, bossPos.y, bossPos.z + Math.sin(angle) * offset);
            encounter.setPendingHazard(zone);
            encounter.setHazardTimer(0f);
            ParticleUtil.spawnParticleEffect(HAZARD_PARTICLE_ID, zone, store);
            announce(encounter, Text.of("server.cultivation.dungeon.playerMsg.hazardWarning"));
            return;
        }
        if (encounter.getHazardTimer() < Math.max(0f, config.getHazardWarningSeconds())) return;
        encounter.setPendingHazard(null);
        encounter.setHazardTimer(0f);
        // The strike is centred on the stored zone, not on the boss's current position, so the
        // boss moving does not move the zone. Its radius equals the hazard radius, so a strike can
        // reach up to twice that distance from where the boss stood.
        strikeMembers(store, world, encounter, boss, zone, config.getHazardRadiusBlocks(), config.getHazardDamage());
    }

    /** Enrage brace: telegraphed, then a heavy blow to every member near the boss. */
    private static void runBrace(@Nonnull Store<EntityStore> store, @Nonnull World world,
                                 @Nonnull DungeonBossEncounter encounter, @Nonnull Ref<EntityStore> boss,
                                 @Nonnull Vector3d bossPos, float dt, @Nonnull DungeonConfig config) {
        encounter.setBraceTimer(encounter.getBraceTimer() + dt);
        // This follows the same two-step cycle as the hazard, with a boolean flag in place of a
        // stored zone. The strike is centred on the boss's position at strike time, not where the
        // telegraph played.
        if (!encounter.isBracePending()) {
            if (encounter.getBraceTimer() < Math.max(0.5f, config.getEnrageBraceIntervalSeconds())) return;
            encounter.setBracePending(true);
            encounter.setBraceTimer(0f);
            ParticleUtil.spawnParticleEffect(BRACE_PARTICLE_ID, bossPos, store);
            announce(encounter, Text.of("server.cultivation.dungeon.playerMsg.braceWarning"));
            return;
        }
        if (encounter.getBraceTimer() < Math.max(0f, config.getEnrageBraceWarningSeconds())) return;
        encounter.setBracePending(false);
        encounter.setBraceTimer(0f);
        strikeMembers(store, world, encounter, boss, bossPos, config.getEnrageBraceRadiusBlocks(), config.getEnrageBraceDamage());
    }

    private static void strikeMembers(@Nonnull Store<EntityStore> store, @Nonnull World world,
                                      @Nonnull DungeonBossEncounter encounter, @Nonnull Ref<EntityStore> boss,
                                      @Nonnull Vector3d center, float radius, float damage) {
        // Damage of zero or less turns the strike off entirely.
        if (damage <= 0f) return;
        // Distances are compared squared and in three dimensions, so height counts. With a radius
        // of 4, a member 3 blocks across and 3 up gives 9 + 9 = 18 > 16 and is missed.
        double r2 = (double) radius * radius;
        for (Ref<EntityStore> member : membersHere(world, encounter)) {
            Vector3d pos = position(store, member);
            // Members without a transform, or already carrying a death component, are skipped so
            // the dying are not hit again.
            if (pos == null || store.getComponent(member, DeathComponent.getComponentType()) != null) continue;
            double dx = pos.x - center.x, dy = pos.y - center.y, dz = pos.z - center.z;
            if (dx * dx + dy * dy + dz * dz > r2) continue;
            DamageSystems.executeDamage(member, store, new Damage(new Damage.EntitySource(boss), DamageCause.PHYSICAL, damage));
        }
    }

    private static void updateHuds(@Nonnull Store<EntityStore> store, @Nonnull World world,
                                   @Nonnull DungeonBossEncounter encounter, float fraction) {
        // Time left uses the same one-minute floor as the timeout check and is truncated and
        // clamped at zero. For example, 900 − 12.7 elapsed shows 887.
        float limit = Math.max(1f, Cultivation.getDungeonConfig().get().getTimeoutMinutes()) * 60f;
        long secondsLeft = Math.max(0L, (long) (limit - encounter.activeElapsedSeconds()));
        for (Ref<EntityStore> member : membersHere(world, encounter)) {
            PlayerRef playerRef = store.getComponent(member, PlayerRef.getComponentType());
            if (playerRef != null) DungeonHud.update(store, member, playerRef, fraction, encounter.getStage(), secondsLeft);
        }
    }

    /** The entities of the party members who are in this world now. */
    @Nonnull
    private static List<Ref<EntityStore>> membersHere(@Nonnull World world, @Nonnull DungeonBossEncounter encounter) {
        // Members are resolved by UUID through the universe on every call. Anyone offline, invalid
        // or in another world is left out, so strikes, HUDs and messages reach only members inside
        // this instance.
        List<Ref<EntityStore>> refs = new ArrayList<>();
        UUID worldUuid = world.getWorldConfig().getUuid();
        for (UUID uuid : encounter.getPartyMemberUuids()) {
            PlayerRef player = Universe.get().getPlayer(uuid);
            if (player == null || !player.isValid() || !worldUuid.equals(player.getWorldUuid())) continue;
            Ref<EntityStore> ref = player.getReference();
            if (ref != null && ref.isValid()) refs.add(ref);
        }
        return refs;
    }

    /**
     * The world is looked up by the encounter's stored name, so spawnBoss and advanceStage can
     * announce without being given a world. Nothing is sent if that world is not loaded.
     */
    private static void announce(@Nonnull DungeonBossEncounter encounter, @Nonnull com.hypixel.hytale.server.core.Message message) {
        World world = Universe.get().getWorld(encounter.getWorldName());
        if (world == null) return;
        for (Ref<EntityStore> member : membersHere(world, encounter)) {
            // Each member's PlayerRef is read through that member's own store.
            PlayerRef player = member.getStore().getComponent(member, PlayerRef.getComponentType());
            if (player != null) player.sendMessage(message);
        }
    }

    private static void removeBoss(@Nonnull Store<EntityStore> store, @Nonnull DungeonBossEncounter encounter) {
        Ref<EntityStore> boss = encounter.getBossRef();
        // This does nothing when the ref is missing or already invalid, so it can be called on
        // both stop and timeout without checks.
        if (boss != null && boss.isValid()) store.removeEntity(boss, RemoveReason.REMOVE);
    }

    private static float healthFraction(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> boss) {
        EntityStatMap stats = store.getComponent(boss, EntityStatMap.getComponentType());
        EntityStatValue health = stats == null ? null : stats.get(DefaultEntityStatTypes.getHealth());
        // With no stat map, no health stat or a non-positive max, the boss counts as full health.
        if (health == null || health.getMax() <= 0f) return 1f;
        // For example, 1200 of 4000 health gives 0.3.
        return health.get() / health.getMax();
    }

    @Nullable
    private static Vector3d position(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        return transform == null ? null : transform.getPosition();
    }

    /** The player credited with a hit: the attacker, or the owner of an attacking beast. */
    @Nullable
    static PlayerRef creditedPlayer(@Nonnull Store<EntityStore> store, @Nonnull Damage damage) {
        if (!(damage.getSource() instanceof Damage.EntitySource source)) return null;
        Ref<EntityStore> attacker = source.getRef();
        if (attacker == null || !attacker.isValid()) return null;
        BeastOwnerComponent beast = store.getComponent(attacker, BeastOwnerComponent.getComponentType());
        // A beast's damage is credited to its owner. If the owner's ref is gone, nobody is
        // credited.
        if (beast != null) {
            attacker = beast.getOwnerRef();
            if (attacker == null || !attacker.isValid()) return null;
        }
        PlayerRef player = store.getComponent(attacker, PlayerRef.getComponentType());
        return player != null && player.isValid() ? player : null;
    }

    @Nullable
    private static DungeonBossEncounter encounterOf(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        World world = store.getExternalData().getWorld();
        DungeonBossEncounter encounter = world == null ? null : DungeonManager.getEncounterForWorld(world.getName());
        // Identity comparison with the stored boss ref decides whether the entity is this run's
        // boss; any other NPC yields null.
        return encounter != null && encounter.getBossRef() == ref ? encounter : null;
    }

    /** Counts each party member's damage to the dungeon boss (inspect group: after the hit landed). */
    public static final class ContributionSystem extends DamageEventSystem {

        @Nullable
        @Override
        public SystemGroup<EntityStore> getGroup() {
            // The recorded amount is whatever remains after the filter-group systems have scaled
            // the hit.
            return DamageModule.get().getInspectDamageGroup();
        }

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            // Every NPC matches the query, and encounterOf narrows it to the boss.
            return NPCEntity.getComponentType();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage) {
            if (damage.isCancelled() || damage.getAmount() <= 0f) return;
            DungeonBossEncounter encounter = encounterOf(store, chunk.getReferenceTo(index));
            if (encounter == null || encounter.getPhase() != DungeonBossEncounter.Phase.ACTIVE) return;
            PlayerRef player = creditedPlayer(store, damage);
            // Damage from players outside the party, or from their beasts, is not recorded.
            if (player != null && encounter.getPartyMemberUuids().contains(player.getUuid())) {
                encounter.addContribution(player.getUuid(), damage.getAmount());
            }
        }
    }

    /** Marks the run's boss as killed; the next pass of the system resolves the victory. */
    public static final class BossDeathSystem extends DeathSystems.OnDeathSystem {

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return NPCEntity.getComponentType();
        }

        @Override
        public void onComponentAdded(@Nonnull Ref<EntityStore> ref, @Nonnull DeathComponent component,
                                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            DungeonBossEncounter encounter = encounterOf(store, ref);
            // Only a flag is set here. delayedTick reads it before its ref check, so the victory
            // is resolved there.
            if (encounter != null) encounter.markBossKilled();
        }
    }
}
