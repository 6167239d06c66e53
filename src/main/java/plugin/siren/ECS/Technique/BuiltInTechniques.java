/*
 * Holds the built-in cultivation techniques as pairs of a static rule factory and a static
 * executor. Each rule lists named tuning parameters, and its executor reads them back under the
 * same names through TechniqueContext.getParam, giving its own fallback value. Most executors grow
 * their numbers linearly with the context's realm index and pass them through context.scaled
 * before applying them. The two area strikes gather nearby entities from the entity spatial
 * resource and deal damage inside an AreaEffectHitTracker begin/end bracket. Timed buffs hand off
 * to TechniqueBuffManager, flight goes to the sword flight and mount managers, and the teleport
 * walks the world block by block through findSafeLanding and hasHeadroom.
 */
package plugin.siren.ECS.Technique;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.TechniqueEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.MeridianInjuryComponent;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.MeridianConfig;
import plugin.siren.Utils.Config.TechniqueParam;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;
import plugin.siren.Utils.Meridian.MeridianRepairUtil;
import plugin.siren.Utils.Oath.AreaEffectHitTracker;
import plugin.siren.Utils.SwordFlightManager;
import plugin.siren.Utils.SwordMountManager;
import plugin.siren.Utils.TechniqueBuffManager;
import plugin.siren.Utils.Text;

/**
 * Built-in cultivation techniques. Each exposes a static rule builder (compiled-in tuning) and
 * an executor taking the {@link TechniqueContext}.
 */
public final class BuiltInTechniques {

    /**
     * Same id string as SWORD_FLIGHT_PARTICLE_ID; the two constants are kept separate so either
     * effect can change on its own.
     */
    private static final String ONE_STEP_PARTICLE_ID = "Cultivation_AdvancementBeam";
    private static final String SWORD_FLIGHT_PARTICLE_ID = "Cultivation_AdvancementBeam";
    private static final String SWORD_QI_SLASH_PARTICLE_ID = "Impact_Sword_Basic";
    private static final String THUNDER_PALM_PARTICLE_ID = "Lightning";
    private static final String HEALING_PULSE_PARTICLE_ID = "Cultivation_QiGathering";

    /**
     * Largest rise in ground height, in blocks, that one march step of findSafeLanding accepts
     * relative to the last accepted column; a bigger rise is treated as a wall.
     */
    private static final int MAX_STEP_UP = 2;
    /**
     * Largest drop in ground height accepted per march step; a deeper drop is treated as a cliff
     * and ends the march.
     */
    private static final int MAX_STEP_DOWN = 8;
    /**
     * Number of blocks directly above the ground that must all be empty for a column to count as a
     * landing spot.
     */
    private static final int HEADROOM_BLOCKS = 2;

    /**
     * The class has only static members, and the private constructor blocks instantiation.
     */
    private BuiltInTechniques() {}

    @Nonnull
    public static TechniqueRule oneStepRule() {
        // These names are the keys computeOneStepDistance reads. With these values, a realm
        // ordinal of 2 and a stage ordinal of 3 give 6 + 2*3 + 3*0.75 = 14.25 blocks, which lies
        // inside the 6..60 clamp.
        TechniqueParam baseDistance = new TechniqueParam("BaseDistance", 6.0f);
        TechniqueParam distancePerRealm = new TechniqueParam("DistancePerRealm", 3.0f);
        TechniqueParam distancePerStage = new TechniqueParam("DistancePerStage", 0.75f);
        TechniqueParam maxDistance = new TechniqueParam("MaxDistance", 60.0f);
        return new TechniqueRule(
                "one_step_thousand_li",
                true,
                false,
                "",
                "WIND",
                "",
                "QI_CONDENSATION",
                50.0f,
                5.0f,
                new TechniqueParam[] {baseDistance, distancePerRealm, distancePerStage, maxDistance});
    }

    /**
     * Needs cultivation data, a look direction and a position; if any of them is null the
     * technique does nothing and sends no message.
     */
    public static void oneStepThousandLi(@Nonnull TechniqueContext context) {
        CultivationComponent cultivationComponent = context.getCultivation();
        Vector3d lookDirection = context.getLookDirection();
        Vector3d origin = context.getPosition();
        if (cultivationComponent == null || lookDirection == null || origin == null) return;

        // The requested distance is only an upper bound, because findSafeLanding may stop shorter.
        float requestedDistance = computeOneStepDistance(context, cultivationComponent);

        // Only the horizontal part of the look is used, so looking up or down still moves the
        // player flat. A look of (0.3, 0.9, 0.4) has horizontal length 0.5 and becomes (0.6, 0.8).
        double dirX = lookDirection.x();
        double dirZ = lookDirection.z();
        double horizontalLengthSq = dirX * dirX + dirZ * dirZ;
        if (horizontalLengthSq < 1.0e-6) {
            // Player is looking exactly straight up/down — fall back to +Z so the technique still
            // goes somewhere safe.
            dirX = 0.0;
            dirZ = 1.0;
        } else {
            double horizontalLength = Math.sqrt(horizontalLengthSq);
            dirX /= horizontalLength;
            dirZ /= horizontalLength;
        }

        Vector3d destination =
                findSafeLanding(context.getWorld(), origin, dirX, dirZ, requestedDistance);
        // Measured horizontally from the exact origin to the centre of the landing block, so it
        // can differ slightly from the requested distance even on open ground, and it is under one
        // block when no column was accepted.
        float actualDistance = (float) Math.hypot(destination.x() - origin.x(), destination.z() - origin.z());

        // Each particle call gets its own Vector3d copy rather than the origin or destination
        // instance itself.
        context.spawnParticle(ONE_STEP_PARTICLE_ID, new Vector3d(origin));
        context.teleport(destination);
        context.spawnParticle(ONE_STEP_PARTICLE_ID, new Vector3d(destination));
        // The distance shown to the player is rounded, so 14.25 is reported as 14.
        context.sendMessage(Text.of("server.cultivation.technique.one_step.playerMsg.activated")
                .param("distance", String.valueOf(Math.round(actualDistance))));
    }

    /** Sword Flight — toggles flight on a summoned sword mount, with realm-scaled speed. */
    @Nonnull
    public static TechniqueRule swordFlyingRule() {
        // The executor adds FlySpeedPerRealm times the realm index to both base speeds.
        return new TechniqueRule(
                "sword_flying",
                true,
                false,
                "",
                "WIND",
                "",
                "GOLDEN_CORE_FORMATION",
                0.0f,
                3.0f,
                new TechniqueParam[] {
                    new TechniqueParam("HorizontalFlySpeed", 12.0f),
                    new TechniqueParam("VerticalFlySpeed", 10.0f),
                    new TechniqueParam("FlySpeedPerRealm", 1.5f),
                    new TechniqueParam("QiDrainPerSecond", 6.0f),
                    new TechniqueParam("QiDrainReductionPercentPerRealm", 5.0f)
                });
    }

    /**
     * Acts as a toggle: casting while already flying lands the player instead of launching again.
     */
    public static void swordFlying(@Nonnull TechniqueContext context) {
        ComponentAccessor<EntityStore> accessor = context.getAccessor();
        Ref<EntityStore> ref = context.getRef();
        PlayerRef playerRef = context.getPlayerRef();

        // Landing returns before the ritual check and before any speed is computed, so a rider can
        // dismount during a ritual.
        if (SwordFlightManager.isFlying(accessor, ref)) {
            SwordFlightManager.stopFlight(accessor, ref, playerRef, TechniqueEvents.FlightStopReason.TOGGLE);
            context.sendMessage(Text.of("server.cultivation.technique.sword_flying.playerMsg.landed"));
            return;
        }

        // Refuse to launch while a breakthrough or advancement ritual is in progress.
        CultivationStateComponent ritualState = accessor.getComponent(ref, CultivationStateComponent.getComponentType());
        // A missing state component counts as no ritual in progress.
        if (ritualState != null && (ritualState.isBreakthroughAttempting() || ritualState.isAdvancementAttempting())) {
            context.sendMessage(Text.of("server.cultivation.technique.sword_flying.playerMsg.blockedByRitual"));
            return;
        }

        // The same per-realm bonus goes to both axes. At realm index 3 it is 1.5*3 = 4.5, giving a
        // horizontal speed of 16.5 and a vertical speed of 14.5 with these fallbacks.
        float perRealm = context.getParam("FlySpeedPerRealm", 1.5f) * context.getRealmIndex();
        float horizontalSpeed = context.getParam("HorizontalFlySpeed", 12.0f) + perRealm;
        float verticalSpeed = context.getParam("VerticalFlySpeed", 10.0f) + perRealm;
        // Flight is started before the mount is spawned, and the spawn callback stores the mount's
        // ref on the flight state it fetches through getOrCreate.
        SwordFlightManager.startFlight(accessor, ref, playerRef, horizontalSpeed, verticalSpeed);
        SwordMountManager.spawn(
                accessor,
                ref,
                mountRef -> SwordFlightManager.getOrCreate(accessor, ref).setMountRef(mountRef));
        context.sendMessage(Text.of("server.cultivation.technique.sword_flying.playerMsg.launched"));
        Vector3d position = context.getPosition();
        // The launch particle is skipped when the position is unknown, but flight has already
        // started by then.
        if (position != null) context.spawnParticle(SWORD_FLIGHT_PARTICLE_ID, position);
    }

    /**
     * Sword Qi Slash — cone AoE melee strike in the look direction. Uses the rule's damage type,
     * falling back to {@code Physical}.
     */
    @Nonnull
    public static TechniqueRule swordQiSlashRule() {
        // Range, cone half-angle and the two damage terms are the keys swordQiSlash reads.
        return new TechniqueRule(
                "sword_qi_slash",
                true,
                false,
                "",
                "",
                "",
                "FOUNDATION_ESTABLISHMENT",
                30.0f,
                4.0f,
                new TechniqueParam[] {
                    new TechniqueParam("Range", 8.0f),
                    new TechniqueParam("ConeHalfAngleDegrees", 50.0f),
                    new TechniqueParam("BaseDamage", 15.0f),
                    new TechniqueParam("DamagePerRealm", 4.0f)
                });
    }

    /**
     * Returns silently, with no particle or message, when the position or look direction is
     * missing.
     */
    public static void swordQiSlash(@Nonnull TechniqueContext context) {
        ComponentAccessor<EntityStore> accessor = context.getAccessor();
        Ref<EntityStore> casterRef = context.getRef();
        Vector3d origin = context.getPosition();
        Vector3d lookDirection = context.getLookDirection();
        if (origin == null || lookDirection == null) return;

        float range = context.getParam("Range", 8.0f);
        float coneHalfAngleDegrees = context.getParam("ConeHalfAngleDegrees", 50.0f);
        // Raw damage before scaling is 15 + 4 * realm index, for example 23 at realm index 2.
        float damage = context.scaled(
                context.getParam("BaseDamage", 15.0f) + context.getParam("DamagePerRealm", 4.0f) * context.getRealmIndex());
        // Comparing cosines avoids computing an angle for each target. At 50 degrees the threshold
        // is about 0.643, and a target passes when the cosine of its horizontal angle from the
        // look is at least that.
        double cosHalfAngle = Math.cos(Math.toRadians(coneHalfAngleDegrees));

        // Normalize look X/Z — cone test ignores vertical so a horizontal slash still catches
        // mobs slightly above or below.
        double dirX = lookDirection.x();
        double dirZ = lookDirection.z();
        double horizontalLength = Math.sqrt(dirX * dirX + dirZ * dirZ);
        // Looking straight up or down leaves no horizontal aim, so the slash is abandoned without
        // feedback.
        if (horizontalLength < 1.0e-6) return;
        dirX /= horizontalLength;
        dirZ /= horizontalLength;

        // A null, blank or unregistered damage type falls back to the physical cause.
        int causeIndex = resolveDamageCauseIndex(context.getRule().getDamageType());
        // This per-thread list is shared with other queries on the same thread, so it is filled
        // and consumed within this call.
        List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
        SpatialResource<Ref<EntityStore>, EntityStore> spatial =
                accessor.getResource(EntityModule.get().getEntitySpatialResourceType());
        // Gathers candidates by range around the origin; the cone filter below narrows them down.
        spatial.getSpatialStructure().collect(origin, range, nearby);

        int hits = 0;
        // The tracker bracket is closed in finally, so it ends even if a damage call throws.
        AreaEffectHitTracker.beginAreaEffect();
        try {
            for (Ref<EntityStore> targetRef : nearby) {
                // Stale refs and the caster are skipped, so the slash cannot hit its own user.
                if (!targetRef.isValid() || targetRef.equals(casterRef)) continue;
                TransformComponent targetTransform =
                        accessor.getComponent(targetRef, TransformComponent.getComponentType());
                EntityStatMap targetStats =
                        accessor.getComponent(targetRef, EntityStatMap.getComponentType());
                // Targets lacking a position cannot be aimed at, and targets lacking stats cannot
                // be damaged, so both are ignored.
                if (targetTransform == null || targetStats == null) continue;

                Vector3d toTarget = new Vector3d(targetTransform.getPosition()).sub(origin);
                double horizontalDistSq = toTarget.x() * toTarget.x() + toTarget.z() * toTarget.z();
                // A target almost exactly above or below the caster has no horizontal bearing, and
                // skipping it avoids dividing by near zero.
                if (horizontalDistSq < 1.0e-6) continue;
                double horizontalDist = Math.sqrt(horizontalDistSq);
                // With a look of (0, 1) in X/Z, a target at offset (3, 3) gives 3/4.243 = 0.707,
                // which is inside 50 degrees. A target at (4, 2) gives 2/4.472 = 0.447 and is
                // skipped.
                double dot = (dirX * toTarget.x() + dirZ * toTarget.z()) / horizontalDist;
                if (dot < cosHalfAngle) continue;

                DamageSystems.executeDamage(
                        targetRef,
                        accessor,
                        new Damage(new Damage.EntitySource(casterRef), causeIndex, damage));
                // Counts damage calls issued, not damage actually dealt.
                hits++;
            }
        } finally {
            AreaEffectHitTracker.endAreaEffect();
        }

        context.spawnParticle(SWORD_QI_SLASH_PARTICLE_ID, new Vector3d(origin));
        // The hit count is passed to both message variants; the miss text is chosen when no target
        // passed the filters.
        context.sendMessage(Text.of(hits > 0
                        ? "server.cultivation.technique.sword_qi_slash.playerMsg.hit"
                        : "server.cultivation.technique.sword_qi_slash.playerMsg.miss")
                .param("hits", String.valueOf(hits)));
    }

    /** Thunder Palm — radial burst AoE: one-shot damage scaled by realm. */
    @Nonnull
    public static TechniqueRule thunderPalmRule() {
        // Radius and the two damage terms are the keys thunderPalm reads.
        return new TechniqueRule(
                "nine_heavens_thunder_palm",
                true,
                false,
                "",
                "LIGHTNING",
                "Cultivation_Lightning",
                "NASCENT_SOUL",
                60.0f,
                8.0f,
                new TechniqueParam[] {
                    new TechniqueParam("Radius", 6.0f),
                    new TechniqueParam("BaseDamage", 25.0f),
                    new TechniqueParam("DamagePerRealm", 6.0f)
                });
    }

    /**
     * Has no aim direction, so only a position is required.
     */
    public static void thunderPalm(@Nonnull TechniqueContext context) {
        ComponentAccessor<EntityStore> accessor = context.getAccessor();
        Ref<EntityStore> casterRef = context.getRef();
        Vector3d origin = context.getPosition();
        if (origin == null) return;

        float radius = context.getParam("Radius", 6.0f);
        // Raw damage is 25 + 6 * realm index before scaling, for example 43 at realm index 3.
        float damage = context.scaled(
                context.getParam("BaseDamage", 25.0f) + context.getParam("DamagePerRealm", 6.0f) * context.getRealmIndex());

        int causeIndex = resolveDamageCauseIndex(context.getRule().getDamageType());
        List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
        SpatialResource<Ref<EntityStore>, EntityStore> spatial =
                accessor.getResource(EntityModule.get().getEntitySpatialResourceType());
        // Every collected entity is a candidate, with no cone or facing filter.
        spatial.getSpatialStructure().collect(origin, radius, nearby);

        int hits = 0;
        AreaEffectHitTracker.beginAreaEffect();
        try {
            for (Ref<EntityStore> targetRef : nearby) {
                // Skips stale refs and the caster itself.
                if (!targetRef.isValid() || targetRef.equals(casterRef)) continue;
                EntityStatMap targetStats =
                        accessor.getComponent(targetRef, EntityStatMap.getComponentType());
                // Only entities with a stat map are struck; their positions are not checked again
                // after the spatial query.
                if (targetStats == null) continue;
                DamageSystems.executeDamage(
                        targetRef,
                        accessor,
                        new Damage(new Damage.EntitySource(casterRef), causeIndex, damage));
                hits++;
            }
        } finally {
            // Closes the tracker bracket even when a damage call throws.
            AreaEffectHitTracker.endAreaEffect();
        }

        context.spawnParticle(THUNDER_PALM_PARTICLE_ID, new Vector3d(origin));
        context.sendMessage(Text.of(hits > 0
                        ? "server.cultivation.technique.thunder_palm.playerMsg.hit"
                        : "server.cultivation.technique.thunder_palm.playerMsg.miss")
                .param("hits", String.valueOf(hits)));
    }

    /** Iron Body — timed damage-reduction buff (Earth), reduction capped at 90%. */
    @Nonnull
    public static TechniqueRule ironBodyRule() {
        // The executor caps ReductionPercent plus its per-realm growth at 90 after scaling.
        return new TechniqueRule(
                "iron_body",
                true,
                false,
                "",
                "EARTH",
                "",
                "FOUNDATION_ESTABLISHMENT",
                25.0f,
                20.0f,
                new TechniqueParam[] {
                    new TechniqueParam("DurationSeconds", 10.0f),
                    new TechniqueParam("ReductionPercent", 40.0f),
                    new TechniqueParam("ReductionPercentPerRealm", 2.0f)
                });
    }

    /**
     * The duration is not scaled; only the reduction passes through context.scaled.
     */
    public static void ironBody(@Nonnull TechniqueContext context) {
        float duration = context.getParam("DurationSeconds", 10.0f);
        // The 90 cap applies after scaling. At realm index 5 the raw value is 40 + 2*5 = 50, which
        // is capped only if scaling pushes it above 90.
        float reduction =
                Math.min(90.0f,
                        context.scaled(context.getParam("ReductionPercent", 40.0f)
                                        + context.getParam("ReductionPercentPerRealm", 2.0f)
                                                * context.getRealmIndex()));
        TechniqueBuffManager.activateIronBody(context.getAccessor(), context.getRef(), duration, reduction);
        // Both values are rounded for display only; the buff receives the unrounded floats.
        context.sendMessage(Text.of("server.cultivation.technique.iron_body.playerMsg.activated")
                .param("duration", String.valueOf(Math.round(duration)))
                .param("reduction", String.valueOf(Math.round(reduction))));
    }

    /** Cloud Step — timed speed multiplier buff (Wind). */
    @Nonnull
    public static TechniqueRule cloudStepRule() {
        // The speed multiplier grows by 0.05 per realm index.
        return new TechniqueRule(
                "cloud_step",
                true,
                false,
                "",
                "WIND",
                "",
                "QI_CONDENSATION",
                15.0f,
                15.0f,
                new TechniqueParam[] {
                    new TechniqueParam("DurationSeconds", 12.0f),
                    new TechniqueParam("SpeedMultiplier", 1.6f),
                    new TechniqueParam("SpeedMultiplierPerRealm", 0.05f)
                });
    }

    public static void cloudStep(@Nonnull TechniqueContext context) {
        float duration = context.getParam("DurationSeconds", 12.0f);
        // Unlike the damage, heal and shield values, this multiplier is not passed through
        // context.scaled. At realm index 4 it is 1.6 + 0.05*4 = 1.8.
        float multiplier =
                context.getParam("SpeedMultiplier", 1.6f)
                        + context.getParam("SpeedMultiplierPerRealm", 0.05f) * context.getRealmIndex();
        TechniqueBuffManager.activateCloudStep(
                context.getAccessor(), context.getRef(), context.getPlayerRef(), duration, multiplier);
        // Only the duration is reported; the multiplier is not shown to the player.
        context.sendMessage(Text.of("server.cultivation.technique.cloud_step.playerMsg.activated")
                .param("duration", String.valueOf(Math.round(duration))));
    }

    /** Healing Pulse (Wood). Instant self-heal scaled by realm. */
    @Nonnull
    public static TechniqueRule healingPulseRule() {
        // The heal grows by HealPerRealm for each realm index.
        return new TechniqueRule(
                "healing_pulse",
                true,
                false,
                "",
                "WOOD",
                "",
                "QI_CONDENSATION",
                40.0f,
                12.0f,
                new TechniqueParam[] {
                    new TechniqueParam("BaseHeal", 40.0f),
                    new TechniqueParam("HealPerRealm", 10.0f)
                });
    }

    /**
     * Heals the caster only; no nearby entity is touched.
     */
    public static void healingPulse(@Nonnull TechniqueContext context) {
        ComponentAccessor<EntityStore> accessor = context.getAccessor();
        Ref<EntityStore> ref = context.getRef();
        EntityStatMap statMap = accessor.getComponent(ref, EntityStatMap.getComponentType());
        // Without a stat map there is nothing to heal, so the cast ends silently.
        if (statMap == null) return;
        // At realm index 3 the raw heal is 40 + 10*3 = 70 before scaling.
        float heal = context.scaled(context.getParam("BaseHeal", 40.0f)
                + context.getParam("HealPerRealm", 10.0f) * context.getRealmIndex());
        // The reported amount is the computed heal, not a measured change in health.
        statMap.addStatValue(DefaultEntityStatTypes.getHealth(), heal);
        Vector3d position = context.getPosition();
        if (position != null) context.spawnParticle(HEALING_PULSE_PARTICLE_ID, position);
        context.sendMessage(Text.of("server.cultivation.technique.healing_pulse.playerMsg.activated")
                .param("amount", String.valueOf(Math.round(heal))));
    }

    /** Qi Barrier (Metal). Timed shield scaled by realm. */
    @Nonnull
    public static TechniqueRule qiBarrierRule() {
        // The shield grows by ShieldPerRealm for each realm index.
        return new TechniqueRule(
                "qi_barrier",
                true,
                false,
                "",
                "METAL",
                "",
                "FOUNDATION_ESTABLISHMENT",
                35.0f,
                18.0f,
                new TechniqueParam[] {
                    new TechniqueParam("DurationSeconds", 15.0f),
                    new TechniqueParam("BaseShieldAmount", 60.0f),
                    new TechniqueParam("ShieldPerRealm", 15.0f)
                });
    }

    public static void qiBarrier(@Nonnull TechniqueContext context) {
        float duration = context.getParam("DurationSeconds", 15.0f);
        // At realm index 2 the raw shield is 60 + 15*2 = 90 before scaling; the duration is not
        // scaled.
        float amount = context.scaled(context.getParam("BaseShieldAmount", 60.0f)
                + context.getParam("ShieldPerRealm", 15.0f) * context.getRealmIndex());
        // The buff manager receives the raw duration in seconds and the scaled amount.
        TechniqueBuffManager.activateQiBarrier(context.getAccessor(), context.getRef(), duration, amount);
        context.sendMessage(Text.of("server.cultivation.technique.qi_barrier.playerMsg.activated")
                .param("amount", String.valueOf(Math.round(amount)))
                .param("duration", String.valueOf(Math.round(duration))));
    }

    /** Qi Infusion (Fire). Timed damage bonus buff scaled by realm. */
    @Nonnull
    public static TechniqueRule qiInfusionRule() {
        // The bonus percent grows by 3 for each realm index.
        return new TechniqueRule(
                "qi_infusion",
                true,
                false,
                "",
                "FIRE",
                "",
                "QI_CONDENSATION",
                20.0f,
                15.0f,
                new TechniqueParam[] {
                    new TechniqueParam("DurationSeconds", 10.0f),
                    new TechniqueParam("DamageBonusPercent", 30.0f),
                    new TechniqueParam("DamageBonusPercentPerRealm", 3.0f)
                });
    }

    public static void qiInfusion(@Nonnull TechniqueContext context) {
        float duration = context.getParam("DurationSeconds", 10.0f);
        // At realm index 4 the raw bonus is 30 + 3*4 = 42 percent before scaling.
        float bonus = context.scaled(context.getParam("DamageBonusPercent", 30.0f)
                + context.getParam("DamageBonusPercentPerRealm", 3.0f)
                        * context.getRealmIndex());
        TechniqueBuffManager.activateQiInfusion(context.getAccessor(), context.getRef(), duration, bonus);
        context.sendMessage(Text.of("server.cultivation.technique.qi_infusion.playerMsg.activated")
                .param("duration", String.valueOf(Math.round(duration)))
                .param("bonus", String.valueOf(Math.round(bonus))));
    }

    /**
     * Meridian Opening Art — a charged Wood restorative. It reduces the severity of meridian
     * injuries in proportion to the charge released, touching at most as many injuries as the
     * Mending Pill may.
     */
    @Nonnull
    public static TechniqueRule meridianOpeningArtRule() {
        // Marked as charged, and its executor takes a Charge as well as the context. Of these
        // parameters, the executor here reads only SecondsHealedAtFull.
        return new TechniqueRule(
                "meridian_opening_art",
                true,
                false,
                "",
                "WOOD",
                "",
                "FOUNDATION_ESTABLISHMENT",
                60.0f,
                90.0f,
                new TechniqueParam[] {
                    new TechniqueParam("ChargeMinSeconds", 1.5f),
                    new TechniqueParam("ChargeMaxSeconds", 6.0f),
                    new TechniqueParam("ChargeQiPerSecond", 8.0f),
                    new TechniqueParam("ChargePowerAtFull", 1.0f),
                    new TechniqueParam("ChargeMoveTolerance", 2.0f),
                    // Seconds of injury healing a full charge buys.
                    new TechniqueParam("SecondsHealedAtFull", 1200.0f),
                    new TechniqueParam("NoBackfire", 1.0f),
                    new TechniqueParam("OverchargeMaxSeconds", 3.0f),
                    new TechniqueParam("OverchargePowerAtFull", 1.35f)
                })
                .charged();
    }

    /**
     * Both a disabled injury system and an absence of injuries end in the same nothingToMend
     * message, with no particle.
     */
    public static void meridianOpeningArt(
            @Nonnull TechniqueContext context, @Nonnull ChargedTechniqueEffect.Charge charge) {
        ComponentAccessor<EntityStore> accessor = context.getAccessor();
        Ref<EntityStore> ref = context.getRef();
        if (!MeridianInjuryManager.isEnabled()) {
            context.sendMessage(Text.of("server.cultivation.technique.meridian_opening_art.playerMsg.nothingToMend"));
            return;
        }
        // The component is looked up without being created; hasAnyInjury decides whether there is
        // anything to mend.
        MeridianInjuryComponent injuries = MeridianInjuryManager.getIfPresent(accessor, ref);
        if (!MeridianRepairUtil.hasAnyInjury(injuries)) {
            context.sendMessage(Text.of("server.cultivation.technique.meridian_opening_art.playerMsg.nothingToMend"));
            return;
        }

        // Healing scales with the charge ratio and the technique's mastery multiplier.
        float secondsAtFull = context.getParam("SecondsHealedAtFull", 1200.0f);
        // A half charge at mastery 1.0 buys 1200 * 0.5 * 1.0 = 600 seconds of healing.
        float seconds = secondsAtFull * charge.ratio() * context.getMasteryMultiplier();

        // Share the Mending Pill's cap on how many injuries one use may touch.
        MeridianConfig meridianConfig = Cultivation.getMeridianConfig().get();
        // The cap is read from the current meridian config, so changing the pill's cap changes
        // this technique too. The returned count is how many injuries were reduced, and zero
        // selects the nothingToMend text below.
        int maxTouched = meridianConfig.getMendingPillMaxInjuriesTouched();
        // Reduce the deepest injuries first.
        int touched = MeridianRepairUtil.reduceDeepestFirst(
                accessor, ref, context.getPlayerRef(), seconds, maxTouched, "meridianOpeningArt");

        // The charge is shown as a whole percentage, so a ratio of 0.5 is reported as 50.
        context.sendMessage(Text.of(touched > 0
                        ? "server.cultivation.technique.meridian_opening_art.playerMsg.activated"
                        : "server.cultivation.technique.meridian_opening_art.playerMsg.nothingToMend")
                .param("count", String.valueOf(touched))
                .param("charge", String.valueOf(Math.round(charge.ratio() * 100.0f))));
        Vector3d position = context.getPosition();
        // Uses the same particle id as Healing Pulse, written out inline.
        if (position != null) context.spawnParticle("Cultivation_QiGathering", position);
    }

    /**
     * Maps a damage type id to its index in the DamageCause asset map, with the physical cause as
     * the fallback.
     */
    private static int resolveDamageCauseIndex(@Nullable String damageCauseId) {
        if (damageCauseId != null && !damageCauseId.isBlank()) {
            // Integer.MIN_VALUE is treated here as no such cause; any other index is used
            // directly.
            int index = DamageCause.getAssetMap().getIndex(damageCauseId);
            if (index != Integer.MIN_VALUE) {
                return index;
            }
        }
        // Reached for null, blank or unregistered ids.
        return DamageCause.getAssetMap().getIndex(DamageCause.PHYSICAL.getId());
    }

    /**
     * OneStepThousandLi distance formula — base + per-realm + per-stage, clamped between the
     * base and the maximum distance.
     */
    public static float computeOneStepDistance(
            @Nonnull TechniqueContext context, @Nonnull CultivationComponent cultivationComponent) {
        // The second argument of each getParam call is its fallback value.
        float base = context.getParam("BaseDistance", 4.0f);
        float perRealm = context.getParam("DistancePerRealm", 2.0f);
        float perStage = context.getParam("DistancePerStage", 0.5f);
        float max = context.getParam("MaxDistance", 40.0f);
        // Realm and stage contribute by enum ordinal, so the first realm and the first stage add
        // nothing.
        float distance =
                base
                        + cultivationComponent.getRealm().ordinal() * perRealm
                        + cultivationComponent.getStage().ordinal() * perStage;
        // Clamps to the range from base to max, and base wins if max is below it because the max
        // bound is applied first. With base 6 and max 60, a raw value of 70 becomes 60.
        return Math.max(base, Math.min(max, distance));
    }

    /**
     * Marches blocks along the look direction, returning the last block that's both within
     * {@code maxDistance} blocks and stands on safe ground (≤ {@link #MAX_STEP_UP} step-up,
     * ≤ {@link #MAX_STEP_DOWN} step-down, and ≥ {@link #HEADROOM_BLOCKS} blocks of air above).
     * Returns the centre of the feet block above that ground.
     */
    @Nonnull
    private static Vector3d findSafeLanding(
            @Nonnull World world, @Nonnull Vector3d origin, double dirX, double dirZ, float maxDistance) {
        // Rise and drop limits are measured first against the starting column's height, then
        // against each accepted column. If no column is accepted, the result is the centre of the
        // starting column.
        int originBlockX = (int) Math.floor(origin.x());
        int originBlockZ = (int) Math.floor(origin.z());
        int originGroundY = (int) Math.floor(origin.y());

        int lastSafeX = originBlockX;
        int lastSafeZ = originBlockZ;
        int lastSafeGroundY = originGroundY;

        // Takes one sample per block of distance and at least one sample, so 14.25 gives 14
        // samples.
        int steps = Math.max(1, Math.round(maxDistance));
        for (int step = 1; step <= steps; step++) {
            // Samples follow the unit direction one block apart, so a diagonal path can fall twice
            // in the same cell.
            int x = (int) Math.floor(origin.x() + dirX * step);
            int z = (int) Math.floor(origin.z() + dirZ * step);
            // A sample in the same cell as the last accepted one adds nothing and is skipped.
            if (x == lastSafeX && z == lastSafeZ) continue;

            Integer groundY = ChunkGeometry.groundHeightAt(world, x, z);
            // The march ends at the first failing column, so the player never passes an obstacle
            // to reach open ground behind it.
            if (groundY == null) break; // no ground height available — stop at last safe

            // The rise is measured against the last accepted column, so a slope of up to 2 blocks
            // per step can be climbed over many steps.
            int rise = groundY - lastSafeGroundY;
            if (rise > MAX_STEP_UP || rise < -MAX_STEP_DOWN) break; // wall or cliff — stop at last safe

            // A column with too little air above its ground ends the march just like a wall.
            if (!hasHeadroom(world, x, z, groundY)) break; // ceiling clearance — stop at last safe

            lastSafeX = x;
            lastSafeZ = z;
            lastSafeGroundY = groundY;
        }

        // groundY is the top solid block's y, so the player's feet block is groundY + 1.
        return new Vector3d(lastSafeX + 0.5, lastSafeGroundY + 1, lastSafeZ + 0.5);
    }

    /**
     * Checks the HEADROOM_BLOCKS blocks directly above the ground in a single column.
     */
    private static boolean hasHeadroom(
            @Nonnull World world, int blockX, int blockZ, int groundY) {
        BlockChunk chunk = ChunkGeometry.getBlockChunk(world, blockX, blockZ);
        // An unavailable chunk counts as blocked, which ends the march.
        if (chunk == null) return false;
        for (int i = 1; i <= HEADROOM_BLOCKS; i++) {
            int blockId = chunk.getBlock(blockX, groundY + i, blockZ);
            // Any non-zero block id is treated as an obstruction.
            if (blockId != 0) return false;
        }
        return true;
    }
}
