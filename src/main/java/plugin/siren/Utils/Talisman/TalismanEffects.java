package plugin.siren.Utils.Talisman;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.TechniqueEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.TalismanConcealComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Formation.FormationType;
import plugin.siren.Utils.Formation.Formation;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.Oath.AreaEffectHitTracker;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.SwordFlightManager;
import plugin.siren.Utils.TechniqueBuffManager;
import plugin.siren.Utils.Text;

/**
 * Applies each talisman's effect. Every method returns {@code true} when it actually acted and {@code false} when
 * there was nothing to do (e.g. recalling the sword while not flying). The amount, radius or duration of each effect
 * scales with the talisman's {@link TalismanGrade}; the sword-flight recall has no grade variants so it takes no grade
 * parameter.
 *
 * <p>Damaging effects are wrapped in {@link AreaEffectHitTracker#beginAreaEffect} / {@code endAreaEffect}; buffs go
 * through {@link TechniqueBuffManager}.</p>
 */
public final class TalismanEffects {

    /** Burst played by the explosive talisman. */
    private static final String EXPLOSIVE_PARTICLE_ID = "Explosion_Small";
    /** Burst played by the barrier talisman. */
    private static final String BARRIER_PARTICLE_ID = "Cultivation_QiGathering";
    /** Burst played when the formation flag is placed. */
    private static final String FORMATION_FLAG_PARTICLE_ID = "Cultivation_QiGathering";
    /** Burst played when the sword is recalled. */
    private static final String SWORD_RECALL_PARTICLE_ID = "Cultivation_AdvancementBeam";
    /** Burst played by both concealment talismans. */
    private static final String CONCEAL_PARTICLE_ID = "Cultivation_QiGathering";
    /** Burst played by the cloudstep talisman. */
    private static final String CLOUDSTEP_PARTICLE_ID = "Cultivation_QiGathering";

    /** Explosive talisman base blast damage (before {@link TalismanGrade} potency). */
    private static final float EXPLOSIVE_BASE_DAMAGE = 35.0f;
    /** Explosive talisman base blast radius in blocks (before {@link TalismanGrade} potency). */
    private static final float EXPLOSIVE_BASE_RADIUS_BLOCKS = 5.0f;
    /** Barrier talisman flat shield pool (before {@link TalismanGrade} potency). */
    private static final float BARRIER_BASE_SHIELD_AMOUNT = 50.0f;
    /** Barrier talisman duration in seconds. */
    private static final float BARRIER_DURATION_SECONDS = 12.0f;
    /** Formation flag base radius in chunks (before {@link TalismanGrade} potency). */
    private static final int FORMATION_FLAG_BASE_RADIUS_CHUNKS = 1;
    /** Formation flag expiry in seconds (5 minutes). */
    private static final float FORMATION_FLAG_DURATION_SECONDS = 300.0f;
    /** Cloudstep talisman sprint speed multiplier. */
    private static final float CLOUDSTEP_SPEED_MULTIPLIER = 1.5f;
    /** Cloudstep talisman base duration in seconds (before {@link TalismanGrade} potency). */
    private static final float CLOUDSTEP_BASE_DURATION_SECONDS = 6.0f;

    /**
     * Static helpers only; the class is not meant to be instantiated.
     */
    private TalismanEffects() {}

    /**
     * Detonate the explosive talisman: hurts every other entity with stats within a (grade-scaled) radius of the user,
     * dealing the damage type of the talisman's {@link DaoElement}. Routed through the area-effect guard.
     */
    public static boolean explosive(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                    @Nonnull PlayerRef playerRef, @Nonnull TalismanGrade grade,
                                    @Nullable DaoElement element) {
        TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) return false;

        // The vector is copied so the blast centre and particle position stay fixed at the
        // detonation point.
        Vector3d origin = new Vector3d(transform.getPosition());
        float potency = TalismanManager.getPotency(grade);
        // Damage and radius scale by the same potency. Potency 2 gives 70 damage in a 10-block
        // radius.
        float damage = EXPLOSIVE_BASE_DAMAGE * potency;
        float radius = EXPLOSIVE_BASE_RADIUS_BLOCKS * potency;
        // A missing element or an unknown cause id falls back to physical damage.
        int damageCauseIndex = resolveDamageCauseIndex(element == null ? null : element.getDamageCauseId());

        // This is a per-thread list that collect fills. It must be fully iterated before anything
        // else on this thread reuses it.
        List<Ref<EntityStore>> nearbyEntities = SpatialResource.getThreadLocalReferenceList();
        accessor.getResource(EntityModule.get().getEntitySpatialResourceType())
                .getSpatialStructure().collect(origin, radius, nearbyEntities);

        // Targets are skipped by entity index rather than by Ref identity, so the caster is
        // excluded however its Ref was obtained; the caster never takes its own blast.
        int casterIndex = ref.getIndex();
        int hits = 0;
        // The begin/end pair brackets only the damage loop. The finally block keeps them balanced
        // even if executeDamage throws partway through the targets.
        AreaEffectHitTracker.beginAreaEffect();
        try {
            for (Ref<EntityStore> targetRef : nearbyEntities) {
                if (!targetRef.isValid()) continue;
                if (targetRef.getIndex() == casterIndex) continue;
                EntityStatMap statMap = accessor.getComponent(targetRef, EntityStatMap.getComponentType());
                // Only entities with a stat map can take damage. Those without one are skipped and
                // do not count toward hits.
                if (statMap == null) continue;
                DamageSystems.executeDamage(targetRef, accessor,
                        new Damage(new Damage.EntitySource(ref), damageCauseIndex, damage));
                hits++;
            }
        } finally {
            AreaEffectHitTracker.endAreaEffect();
        }

        ParticleUtil.spawnParticleEffect(EXPLOSIVE_PARTICLE_ID, origin, accessor);
        // The talisman reports success even when nothing was hit; only the message differs.
        playerRef.sendMessage(Text.of(hits > 0
                ? "server.cultivation.talisman.playerMsg.used.explosiveHit"
                : "server.cultivation.talisman.playerMsg.used.explosiveMiss")
                .param("hits", String.valueOf(hits)));
        // Returns true with zero hits, so a miss still counts as a use.
        return true;
    }

    /**
     * Recall the user's flying sword by stopping flight. When the user isn't flying, sends a "nothing to recall"
     * message and returns {@code false}.
     */
    public static boolean flyingSwordRecall(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                            @Nonnull PlayerRef playerRef) {
        // This check is the only path that returns false. Once flight has stopped, the method
        // always returns true.
        if (!SwordFlightManager.isFlying(accessor, ref)) {
            playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.used.swordRecallNothing"));
            return false;
        }
        SwordFlightManager.stopFlight(accessor, ref, playerRef, TechniqueEvents.FlightStopReason.TOGGLE);

        // The position is read after stopping flight. A missing transform only skips the particle.
        TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
        if (transform != null) {
            ParticleUtil.spawnParticleEffect(SWORD_RECALL_PARTICLE_ID, new Vector3d(transform.getPosition()), accessor);
        }
        playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.used.swordRecall"));
        return true;
    }

    /** Grant a timed qi barrier with a grade-scaled shield amount. */
    public static boolean barrier(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                  @Nonnull PlayerRef playerRef, @Nonnull TalismanGrade grade) {
        // The unrounded amount goes to the barrier; rounding is applied only to the displayed
        // value. Potency 1.5 gives a 75-point shield.
        float amount = BARRIER_BASE_SHIELD_AMOUNT * TalismanManager.getPotency(grade);
        TechniqueBuffManager.activateQiBarrier(accessor, ref, BARRIER_DURATION_SECONDS, amount);

        TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
        if (transform != null) {
            ParticleUtil.spawnParticleEffect(BARRIER_PARTICLE_ID, new Vector3d(transform.getPosition()), accessor);
        }
        playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.used.barrier")
                .param("amount", String.valueOf(Math.round(amount)))
                .param("duration", String.valueOf(Math.round(BARRIER_DURATION_SECONDS))));
        return true;
    }

    /**
     * Plant a temporary, expiring qi-gathering formation on the user's chunk via {@link FormationManager#toggle}.
     * Refuses when the user's own qi-gathering formation already sits on this chunk; a blocked placement returns
     * {@code false}.
     */
    public static boolean formationFlag(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                    @Nonnull PlayerRef playerRef, @Nonnull TalismanGrade grade) {
        if (!FormationManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.disabled"));
            return false;
        }
        TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) return false;

        World world = accessor.getExternalData().getWorld();
        Vector3d pos = transform.getPosition();
        // Floor before the int cast so negative coordinates land in the correct chunk. For
        // example, x = -0.5 floors to -1, whereas a plain cast would give 0 and pick the chunk
        // east of the player.
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x()));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z()));

        // Refuse if our own qi-gathering formation already sits on this chunk, before toggle would remove it.
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        String sectName = sect != null ? sect.getName() : "";
        // Only formations controlled by this player or their sect are compared. World is matched
        // by name, and the chunk by both coordinates.
        for (Formation existing : FormationManager.getFormationsControlledBy(playerRef.getUuid(), sectName)) {
            if (existing.getType() == FormationType.QI_GATHERING
                    && existing.getWorld().equals(world.getName())
                    && existing.getChunkX() == chunkX
                    && existing.getChunkZ() == chunkZ) {
                playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.used.formationFlagAlreadyHere"));
                return false;
            }
        }

        // Math.max keeps the radius at least the base of one chunk when potency rounds low.
        // Potency 0.4 rounds to 0 and is raised to 1; potency 2.6 gives 3.
        int radiusChunks = Math.max(FORMATION_FLAG_BASE_RADIUS_CHUNKS,
                Math.round(FORMATION_FLAG_BASE_RADIUS_CHUNKS * TalismanManager.getPotency(grade)));
        // 300 s × 1000 gives a 300000 ms absolute expiry, measured from wall-clock time.
        long expiresAtMillis = System.currentTimeMillis()
                + (long) (FORMATION_FLAG_DURATION_SECONDS * 1000L);

        FormationManager.Result result = FormationManager.toggle(
                playerRef.getUuid(), sectName, world.getName(), chunkX, chunkZ,
                FormationType.QI_GATHERING, radiusChunks, expiresAtMillis);

        // Only PLACED and REMOVED count as a use. Every refusal, and any result not listed here,
        // returns false.
        switch (result) {
            case PLACED -> {
                ParticleUtil.spawnParticleEffect(FORMATION_FLAG_PARTICLE_ID, pos, accessor);
                playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.used.formationFlagPlaced")
                        .param("minutes", String.valueOf(Math.round(FORMATION_FLAG_DURATION_SECONDS / 60f))));
                return true;
            }
            case REMOVED -> {
                playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.used.formationFlagRemoved"));
                return true;
            }
            case ALREADY_HERE_OTHER -> {
                playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.alreadyHere")
                        .param("type", Text.of(FormationType.QI_GATHERING.getTranslationKey())));
                return false;
            }
            case WARDED -> {
                playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.warded"));
                return false;
            }
            case LIMIT_REACHED -> {
                playerRef.sendMessage(Text.of("server.cultivation.formation.playerMsg.limit")
                        .param("max", String.valueOf(Cultivation.getFormationConfig().get().getMaxFormationsPerController())));
                return false;
            }
            default -> {
                return false;
            }
        }
    }

    private static @Nullable Formation findFormation(@Nonnull UUID owner, @Nonnull String sectName,
            @Nonnull String world, int chunkX, int chunkZ, @Nonnull FormationType type) {
        for (Formation f : FormationManager.getFormationsControlledBy(owner, sectName)) {
            if (f.getType() == type && f.getWorld().equals(world)
                    && f.getChunkX() == chunkX && f.getChunkZ() == chunkZ) {
                return f;
            }
        }
        return null;
    }

    /**
     * Grant the user Breath Concealing for the grade's configured duration. Returns {@code false} if that duration is
     * non-positive.
     */
    public static boolean breathConcealing(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                            @Nonnull PlayerRef playerRef, @Nonnull TalismanGrade grade) {
        float durationSeconds = TalismanManager.getGrantedDurationSeconds("breathconcealing", grade);
        // Checked before the component is fetched or created, so a non-positive duration leaves
        // the entity unchanged.
        if (durationSeconds <= 0f) return false;
        // The cast truncates fractional milliseconds. A duration of 7.5 s gives 7500 ms.
        long expiresAtMillis = System.currentTimeMillis() + (long) (durationSeconds * 1000f);
        // The component is created on first use and reused on later uses.
        TalismanConcealComponent.getOrCreate(accessor, ref).activateBreathConcealing(expiresAtMillis);

        TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
        if (transform != null) {
            ParticleUtil.spawnParticleEffect(CONCEAL_PARTICLE_ID, new Vector3d(transform.getPosition()), accessor);
        }
        playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.used.breathConcealing")
                .param("seconds", String.valueOf(Math.round(durationSeconds))));
        return true;
    }

    /**
     * Grant the user Concealing for the grade's configured duration. Returns {@code false} if that duration is
     * non-positive.
     */
    public static boolean concealing(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                     @Nonnull PlayerRef playerRef, @Nonnull TalismanGrade grade) {
        float durationSeconds = TalismanManager.getGrantedDurationSeconds("concealing", grade);
        // Checked before the component is fetched or created, so a non-positive duration leaves
        // the entity unchanged.
        if (durationSeconds <= 0f) return false;
        // The cast truncates fractional milliseconds. A duration of 7.5 s gives 7500 ms.
        long expiresAtMillis = System.currentTimeMillis() + (long) (durationSeconds * 1000f);
        TalismanConcealComponent.getOrCreate(accessor, ref).activateConcealing(expiresAtMillis);

        TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
        if (transform != null) {
            ParticleUtil.spawnParticleEffect(CONCEAL_PARTICLE_ID, new Vector3d(transform.getPosition()), accessor);
        }
        playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.used.concealing")
                .param("seconds", String.valueOf(Math.round(durationSeconds))));
        return true;
    }

    /**
     * Grant the user Cloudstep at a fixed {@link #CLOUDSTEP_SPEED_MULTIPLIER} speed, for a duration scaled by
     * {@link TalismanGrade} potency.
     */
    public static boolean cloudstep(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                    @Nonnull PlayerRef playerRef, @Nonnull TalismanGrade grade) {
        // Only the duration scales with grade; speed stays at 1.5. Potency 1.5 gives 9 seconds.
        float durationSeconds = CLOUDSTEP_BASE_DURATION_SECONDS * TalismanManager.getPotency(grade);
        TechniqueBuffManager.activateCloudStep(accessor, ref, playerRef,
                durationSeconds, CLOUDSTEP_SPEED_MULTIPLIER);

        TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
        if (transform != null) {
            ParticleUtil.spawnParticleEffect(CLOUDSTEP_PARTICLE_ID, new Vector3d(transform.getPosition()), accessor);
        }
        playerRef.sendMessage(Text.of("server.cultivation.talisman.playerMsg.used.cloudstep")
                .param("seconds", String.valueOf(Math.round(durationSeconds))));
        return true;
    }

    /** Resolve a {@link DamageCause} asset id to its index, falling back to {@link DamageCause#PHYSICAL} when unset/unknown. */
    private static int resolveDamageCauseIndex(@Nullable String damageCauseId) {
        // Null and blank ids skip the lookup and go straight to the physical fallback.
        if (damageCauseId != null && !damageCauseId.isBlank()) {
            int index = DamageCause.getAssetMap().getIndex(damageCauseId);
            // The asset map signals an unknown id with Integer.MIN_VALUE, which would not be a
            // usable cause index.
            if (index != Integer.MIN_VALUE) return index;
        }
        return DamageCause.getAssetMap().getIndex(DamageCause.PHYSICAL.getId());
    }
}
