package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.Order;
import com.hypixel.hytale.component.dependency.SystemDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.EntityScaleComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.TideBeastComponent;
import plugin.siren.Utils.Config.FormationConfig;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.Tide.BeastTideManager;
import plugin.siren.Utils.Tide.TideAssault;
import plugin.siren.Utils.Tide.TidePenalties;

// ═══════════════════════════════════════════════════════════════════════════════
// Beast Tide — per-beast combat systems.
//
// These systems layer the tower-defense rules on top of tide beasts:
// defender formation walls, anchor breaches, Abode loss penalties, and the
// non-lethal damage guard.
// ═══════════════════════════════════════════════════════════════════════════════

/**
 * Per-beast tick system layering the tower-defense rules on beasts whose
 * assault is in its waves phase:
 * <ol>
 *   <li>Formation trapping walls — percent-of-max-health damage plus the
 *       configured debuff.</li>
 *   <li>Anchor breach — a beast standing in the anchor's chunk is recorded
 *       as a breach.</li>
 * </ol>
 */
public final class BeastTideDefenseSystem extends DelayedEntitySystem<EntityStore> {

    /** Particle asset emitted over beasts standing on a trapping. */
    private static final String TRAP_PARTICLE_ID = "VoidImpact";
    /** Scale of the trap particle effect. */
    private static final float TRAP_PARTICLE_SCALE = 2.0f;

    public BeastTideDefenseSystem(float intervalSec) {
        super(intervalSec);
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(TideBeastComponent.getComponentType());
    }

    @Override
    public void tick(
            float dt,
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) return;

        TideBeastComponent beast = commandBuffer.getComponent(ref, TideBeastComponent.getComponentType());
        if (beast == null) return;

        // Only beasts whose assault is in the waves phase are affected.
        TideAssault assault = BeastTideManager.getAssault(beast.getAssaultId());
        if (assault == null || assault.getPhase() != TideAssault.Phase.WAVES) {
            return;
        }

        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        World world = store.getExternalData().getWorld();
        if (transform == null || world == null) return;

        Vector3d pos = transform.getPosition();
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));

        // ── 1. Formation trapping wall ─────────────────────────────────
        applyFormationWall(world, ref, commandBuffer, pos, chunkX, chunkZ);

        // ── 2. Anchor breach ───────────────────────────────────────────
        checkAnchorBreach(assault, ref, commandBuffer, chunkX, chunkZ);
    }

    /**
     * Formation trapping walls. A beast standing in a chunk with a trapping
     * formation takes a percent-of-max-health hit, receives the configured
     * debuff, and emits a scaled particle effect per tick.
     */
    private static void applyFormationWall(
            @Nonnull World world,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Vector3d pos,
            int chunkX, int chunkZ) {
        if (!FormationManager.isEnabled()) return;
        if (FormationManager.getTrappingAt(world.getName(), chunkX, chunkZ).isEmpty()) return;

        FormationConfig cfg = Cultivation.getFormationConfig().get();

        // Environmental damage; unless trapping is lethal, clamp it so the
        // beast keeps at least one health point.
        float damage = 0f;
        EntityStatMap stats = commandBuffer.getComponent(ref, EntityStatMap.getComponentType());
        EntityStatValue health = stats == null ? null : stats.get(DefaultEntityStatTypes.getHealth());
        if (health != null) {
            damage = health.getMax() * (cfg.getTrappingDamagePercentOfMaxHealth() / 100f);
            if (!cfg.isTrappingLethal()) {
                float survivableMax = health.get() - health.getMin() - 1f;
                damage = Math.min(damage, Math.max(0f, survivableMax));
            }
        }

        // Scaled trap particle over the beast's position.
        ParticleUtil.spawnParticleEffect(TRAP_PARTICLE_ID, pos, 0f, 0f, 0f, TRAP_PARTICLE_SCALE, 0f, commandBuffer);

        applyTrapDebuff(commandBuffer, ref, cfg);

        if (damage > 0f) {
            DamageSystems.executeDamage(
                    ref,
                    commandBuffer,
                    new Damage(Damage.NULL_SOURCE, DamageCause.ENVIRONMENT, damage));
        }
    }

    /** Applies the configured trapping debuff effect to the beast. */
    private static void applyTrapDebuff(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull FormationConfig cfg) {
        String effectId = cfg.getTrappingDebuffEffect();
        if (effectId == null || effectId.isBlank()) return;
        int effectIndex = EntityEffect.getAssetMap().getIndex(effectId);
        if (effectIndex == Integer.MIN_VALUE) return;
        EntityEffect effect = EntityEffect.getAssetMap().getAsset(effectIndex);
        EffectControllerComponent controller =
                commandBuffer.getComponent(ref, EffectControllerComponent.getComponentType());
        if (effect == null || controller == null) return;
        controller.addEffect(ref, effect, cfg.getTrappingDebuffDurationSeconds(), OverlapBehavior.EXTEND, commandBuffer);
    }

    /**
     * If the beast is standing in the anchor's chunk, records a breach for
     * the assault, passing the beast's scale.
     */
    private static void checkAnchorBreach(
            @Nonnull TideAssault assault,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            int chunkX, int chunkZ) {
        Vector3d anchor = assault.getAnchorPosition();
        int anchorChunkX = ChunkUtil.chunkCoordinate((int) Math.floor(anchor.x));
        int anchorChunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(anchor.z));
        if (chunkX != anchorChunkX || chunkZ != anchorChunkZ) return;

        EntityScaleComponent scale =
                commandBuffer.getComponent(ref, EntityScaleComponent.getComponentType());
        float bodyScale = scale != null ? scale.getScale() : 1f;
        BeastTideManager.recordBreach(assault, ref, bodyScale);
    }

    // ── Trapped intruders ──────────────────────────────────────────────

    /**
     * A trapping formation snares intruders as it does beasts: every
     * Trapping-Interval-Seconds a player standing in a trap they do not
     * benefit from takes the same wall.
     */
    public static final class IntruderTrapSystem extends DelayedEntitySystem<EntityStore> {

        public IntruderTrapSystem(float intervalSec) {
            super(intervalSec);
        }

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return Query.and(PlayerRef.getComponentType());
        }

        @Override
        public void tick(
                float dt,
                int index,
                @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                @Nonnull Store<EntityStore> store,
                @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
            PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
            TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
            World world = store.getExternalData().getWorld();
            if (playerRef == null || transform == null || world == null) return;

            Vector3d pos = transform.getPosition();
            int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
            int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
            if (FormationManager.isTrappedIntruder(world.getName(), chunkX, chunkZ, playerRef.getUuid())) {
                applyFormationWall(world, ref, commandBuffer, pos, chunkX, chunkZ);
            }
        }
    }

    // ── Loss penalties ─────────────────────────────────────────────────

    /**
     * Applies the one-time stronghold-loss penalties when an Abode assault
     * resolves as a loss. {@code PENALIZED} makes sure each assault is
     * penalized only once.
     */
    public static final class LossPenaltySystem extends DelayedSystem<EntityStore> {

        private static final Set<String> PENALIZED =
                ConcurrentHashMap.newKeySet();

        public LossPenaltySystem(float intervalSec) {
            super(intervalSec);
        }

        @Override
        public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
            World world = store.getExternalData().getWorld();
            if (world == null) {
                return;
            }
            List<TideAssault> assaults = BeastTideManager.activeAssaultsForWorld(world.getName());
            if (assaults.isEmpty()) {
                return;
            }
            // Drop penalty flags for assaults that are no longer live so the
            // set cannot grow without bound.
            if (!PENALIZED.isEmpty()) {
                Set<String> stillActive = new HashSet<>();
                for (TideAssault a : BeastTideManager.activeAssaults()) {
                    stillActive.add(a.getId());
                }
                PENALIZED.retainAll(stillActive);
            }
            for (TideAssault assault : assaults) {
                if (!assault.isAbode()) continue;
                if (assault.getPhase() != TideAssault.Phase.RESOLUTION
                        || assault.getResult() != TideAssault.Result.LOST) {
                    continue;
                }
                // One-shot: only the first tick that observes the loss
                // applies the penalties; later ticks skip it.
                if (!PENALIZED.add(assault.getId())) {
                    continue;
                }
                TidePenalties.applyAbodeLossPenalty(assault);
            }
        }
    }

    // ── Non-lethal guard ───────────────────────────────────────────────

    /**
     * Caps damage that tide beasts deal to players while the tide is not
     * lethal. Runs in the filter damage group after
     * {@code TechniqueCombatSystem} and {@code BodyTemperingProtectionSystem}.
     */
    public static final class NonLethalGuardSystem extends DamageEventSystem {

        private static final Query<EntityStore> QUERY =
                Query.and(EntityStatMap.getComponentType(), Player.getComponentType());

        private static final Set<Dependency<EntityStore>> DEPENDENCIES =
                Set.of(
                        new SystemDependency(
                                Order.AFTER,
                                TechniqueCombatSystem.class),
                        new SystemDependency(
                                Order.AFTER,
                                BodyTemperingProtectionSystem.class));

        @Nullable
        @Override
        public SystemGroup<EntityStore> getGroup() {
            return DamageModule.get().getFilterDamageGroup();
        }

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return QUERY;
        }

        @Nonnull
        @Override
        public Set<Dependency<EntityStore>> getDependencies() {
            return DEPENDENCIES;
        }

        @Override
        public void handle(
                int index,
                @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                @Nonnull Store<EntityStore> store,
                @Nonnull CommandBuffer<EntityStore> commandBuffer,
                @Nonnull Damage damage) {
            if (damage.isCancelled() || damage.getAmount() <= 0f) return;
            // A lethal tide leaves the damage untouched.
            if (BeastTideManager.isLethal()) return;
            if (!(damage.getSource() instanceof Damage.EntitySource entitySource)) return;
            Ref<EntityStore> attackerRef = entitySource.getRef();
            if (attackerRef == null || !attackerRef.isValid()) return;
            // Only damage from tide beasts is capped.
            if (commandBuffer.getComponent(attackerRef, TideBeastComponent.getComponentType()) == null) return;

            EntityStatMap statMap = archetypeChunk.getComponent(index, EntityStatMap.getComponentType());
            float capped = BeastTideManager.capNonLethalDamage(statMap, damage.getAmount());
            if (capped < damage.getAmount()) {
                damage.setAmount(capped);
            }
        }
    }
}
