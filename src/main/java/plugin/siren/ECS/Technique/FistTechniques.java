/*
 * Provides three unarmed fist techniques, each pairing a rule factory with an effect method, and
 * the effect methods read their params from the TechniqueContext using fallbacks equal to the rule
 * defaults. The two cone techniques find targets with collectCone and hit them through strikeAll.
 * The charged slam gathers bodies with collectNearby and filters them by exact distance itself.
 * Every path scales damage through fistScaled and wraps its damage calls in AreaEffectHitTracker
 * begin/end. Each then plays particles and sound and sends a localized message with hit counts.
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
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Utils.Config.TechniqueParam;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.CultivationModifiers;
import plugin.siren.Utils.FistManager;
import plugin.siren.Utils.Oath.AreaEffectHitTracker;
import plugin.siren.Utils.Text;

/**
 * Unarmed fist techniques.
 *
 * <p>Each one scales its damage through {@link FistManager}'s multiplier and the
 * unarmed damage modifier, while each brings its own shape: one blunt punch, a
 * flurry of cone strikes, or a charged ground slam.
 */
public final class FistTechniques {

    /** The blunt point of the fist. */
    private static final String FIST_IMPACT_PARTICLE_ID = "Impact_Sword_Bash";

    /** The heavy impact burst. */
    private static final String FIST_HEAVY_PARTICLE_ID = "Cultivation_StarfallImpact";

    /** The Qi gathering at the point of impact. */
    private static final String FIST_QI_PARTICLE_ID = "Cultivation_QiGathering";

    /** Struck flesh. */
    private static final String FIST_SOUND_EVENT_ID = "SFX_Sword_T2_Impact";

    /** The heavy strike sound. */
    private static final String HEAVY_SOUND_EVENT_ID = "SFX_Avatar_Powers_Enable";

    /**
     * Static-only holder; no instances are created.
     */
    private FistTechniques() {
    }

    // ---------------- crashing_mountain_fist: heavy cone melee ----------------

    @Nonnull
    public static TechniqueRule crashingMountainFistRule() {
        // The param names here must match the keys read in crashingMountainFist, whose getParam
        // fallbacks repeat these defaults.
        return new TechniqueRule(
            "crashing_mountain_fist",
            true, false, "",
            "EARTH", "",
            "QI_CONDENSATION",
            20.0f, 6.0f,
            new TechniqueParam[]{
                new TechniqueParam("Range", 4.5f),
                new TechniqueParam("ConeHalfAngleDegrees", 45.0f),
                new TechniqueParam("BaseDamage", 22.0f),
                new TechniqueParam("DamagePerRealm", 6.0f)
            }
        ).unarmedOnly();
    }

    /** One heavy cone punch. */
    public static void crashingMountainFist(@Nonnull TechniqueContext context) {
        float range = context.getParam("Range", 4.5f);
        float angle = context.getParam("ConeHalfAngleDegrees", 45.0f);
        // Raw magnitude is base plus per-realm growth before fistScaled; at realm index 2 that is
        // 22 + 6 × 2 = 34.
        float damage = fistScaled(context,
            context.getParam("BaseDamage", 22.0f) + context.getParam("DamagePerRealm", 6.0f) * context.getRealmIndex());

        // A single strike with a fresh set, so hits equals the number of valid bodies in the cone.
        int hits = strikeCone(context, range, angle, damage);

        // Particles and sound need an eye position, but the message is sent whether or not one
        // exists.
        Vector3d centre = context.getEyePosition();
        if (centre != null) {
            context.spawnParticle(FIST_HEAVY_PARTICLE_ID, centre, 1.4f);
            context.playSound(HEAVY_SOUND_EVENT_ID, centre, 0.9f, 0.75f);
        }
        context.sendMessage(Text.of(hits > 0
            ? "server.cultivation.technique.crashing_mountain_fist.playerMsg.hit"
            : "server.cultivation.technique.crashing_mountain_fist.playerMsg.miss")
            .param("hits", String.valueOf(hits))
            .param("damage", String.valueOf(Math.round(damage))));
    }

    // ---------------- hundred_rending_fists: many-strike cone assault ----------------

    @Nonnull
    public static TechniqueRule hundredRendingFistsRule() {
        return new TechniqueRule(
            "hundred_rending_fists",
            true, false, "",
            "WIND", "",
            "FOUNDATION_ESTABLISHMENT",
            35.0f, 12.0f,
            new TechniqueParam[]{
                new TechniqueParam("Range", 5.0f),
                new TechniqueParam("ConeHalfAngleDegrees", 60.0f),
                new TechniqueParam("Strikes", 8.0f),
                new TechniqueParam("StrikesPerRealm", 1.0f),
                new TechniqueParam("BaseDamage", 4.5f),
                new TechniqueParam("DamagePerRealm", 1.2f)
            }
        ).unarmedOnly();
    }

    /** A flurry of cone punches. The targets are captured once; every strike lands on each of them. */
    public static void hundredRendingFists(@Nonnull TechniqueContext context) {
        float range = context.getParam("Range", 5.0f);
        float angle = context.getParam("ConeHalfAngleDegrees", 60.0f);
        // Strike count is rounded and floored at 1; at realm index 3 it is round(8 + 1 × 3) = 11,
        // and negative params still give one strike.
        int strikes = Math.max(1, Math.round(context.getParam("Strikes", 8.0f)
            + context.getParam("StrikesPerRealm", 1.0f) * context.getRealmIndex()));
        float perStrike = fistScaled(context,
            context.getParam("BaseDamage", 4.5f) + context.getParam("DamagePerRealm", 1.2f) * context.getRealmIndex());

        // The cone is searched once and the same list is reused by every strike; strikeAll
        // rechecks validity on each pass, so bodies whose refs become invalid mid-flurry are
        // skipped.
        List<Ref<EntityStore>> targets = collectCone(context, range, angle);
        // struck holds entity indices, so it counts distinct bodies across all strikes while
        // landed counts every blow: 3 targets over 11 strikes give struck size 3 and landed 33.
        Set<Integer> struck = new HashSet<>();
        int landed = 0;
        for (int strike = 0; strike < strikes; strike++) {
            landed += strikeAll(context, targets, perStrike, struck);
        }

        Vector3d centre = context.getEyePosition();
        if (centre != null) {
            context.spawnParticle(FIST_IMPACT_PARTICLE_ID, centre, 1.2f);
            context.playSound(FIST_SOUND_EVENT_ID, centre, 0.85f, 1.35f);
        }
        context.sendMessage(Text.of(struck.isEmpty()
            ? "server.cultivation.technique.hundred_rending_fists.playerMsg.miss"
            : "server.cultivation.technique.hundred_rending_fists.playerMsg.hit")
            .param("hits", String.valueOf(struck.size()))
            .param("strikes", String.valueOf(strikes))
            .param("blows", String.valueOf(landed)));
    }

    // ---------------- heaven_shaking_fist: charged ground slam ----------------

    @Nonnull
    public static TechniqueRule heavenShakingFistRule() {
        return new TechniqueRule(
            "heaven_shaking_fist",
            true, false, "",
            "EARTH", "",
            "GOLDEN_CORE_FORMATION",
            50.0f, 26.0f,
            new TechniqueParam[]{
                new TechniqueParam("ChargeMinSeconds", 0.6f),
                new TechniqueParam("ChargeMaxSeconds", 5.5f),
                new TechniqueParam("ChargeQiPerSecond", 12.0f),
                new TechniqueParam("ChargePowerAtFull", 3.0f),
                new TechniqueParam("ChargeMoveTolerance", 1.75f),
                new TechniqueParam("Radius", 5.0f),
                new TechniqueParam("RadiusAtFull", 10.0f),
                new TechniqueParam("BaseDamage", 30.0f),
                new TechniqueParam("DamagePerRealm", 8.0f),
                new TechniqueParam("OverchargeMaxSeconds", 2.5f),
                new TechniqueParam("OverchargePowerAtFull", 6.0f)
            }
        ).unarmedOnly().charged();
    }

    /** The release: every body within the radius of the cultivator takes the slam. */
    public static void heavenShakingFist(@Nonnull TechniqueContext context, @Nonnull ChargedTechniqueEffect.Charge charge) {
        // The slam centres on the body position, not the eye; with no position the method returns
        // before any damage or message.
        Vector3d centre = context.getPosition();
        if (centre == null) {
            return;
        }

        // Radius grows with the clamped charge ratio, so ratio 0.5 gives 5 + (10 − 5) × 0.5 = 7.5;
        // damage is multiplied by charge.power(), which is not clamped here.
        float radius = lerp(context.getParam("Radius", 5.0f), context.getParam("RadiusAtFull", 10.0f), charge.ratio());
        float damage = fistScaled(context,
            (context.getParam("BaseDamage", 30.0f) + context.getParam("DamagePerRealm", 8.0f) * context.getRealmIndex())
                * charge.power());

        // The rule's damage type picks the cause, falling back to physical when it is blank or
        // unknown.
        int causeIndex = resolveDamageCauseIndex(context.getRule().getDamageType());
        List<Ref<EntityStore>> nearby = collectNearby(context, centre, radius);
        Set<Integer> struck = new HashSet<>();
        ComponentAccessor<EntityStore> accessor = context.getAccessor();
        Ref<EntityStore> casterRef = context.getRef();
        // Comparing squared distances avoids a square root per target while keeping the exact
        // radius cut-off.
        double radiusSq = (double) radius * radius;
        // The finally block guarantees endAreaEffect runs even if a damage call throws, keeping
        // begin/end paired.
        AreaEffectHitTracker.beginAreaEffect();
        try {
            for (Ref<EntityStore> targetRef : nearby) {
                // The caster is excluded by entity index, so the slam never hits its own user.
                if (!targetRef.isValid() || targetRef.getIndex() == casterRef.getIndex()) {
                    continue;
                }
                TransformComponent transform = accessor.getComponent(targetRef, TransformComponent.getComponentType());
                // Only bodies with both a transform and a stat map are damaged; others in the
                // search result are ignored.
                if (transform == null || accessor.getComponent(targetRef, EntityStatMap.getComponentType()) == null) {
                    continue;
                }
                // Spatial results are rechecked against the exact sphere before damage.
                if (new Vector3d(transform.getPosition()).distanceSquared(centre) > radiusSq) {
                    continue;
                }
                DamageSystems.executeDamage(targetRef, accessor,
                    new Damage(new Damage.EntitySource(casterRef), causeIndex, damage));
                struck.add(targetRef.getIndex());
            }
        } finally {
            AreaEffectHitTracker.endAreaEffect();
        }

        // The slam ring: eight impacts spaced around the edge of the radius.
        int points = 8;
        // Eight points spaced 45° apart; point 2 has theta π/2 and lands at (x, y + 0.5, z +
        // radius).
        for (int point = 0; point < points; point++) {
            double theta = 2.0 * Math.PI * point / points;
            Vector3d spot = new Vector3d(
                centre.x() + Math.cos(theta) * radius,
                centre.y() + 0.5,
                centre.z() + Math.sin(theta) * radius);
            // Ring particles grow with charge, from scale 1.0 at ratio 0 to 2.0 at ratio 1.
            context.spawnParticle(FIST_HEAVY_PARTICLE_ID, spot, 1.0f + charge.ratio());
        }
        // A copy of centre is passed so the particle call cannot alter the vector used afterwards.
        context.spawnParticle(FIST_HEAVY_PARTICLE_ID, new Vector3d(centre), 1.5f + charge.ratio() * 1.5f);
        // Pitch rises with charge, from 0.6 at ratio 0 to 0.85 at ratio 1.
        context.playSound(HEAVY_SOUND_EVENT_ID, centre, 1.0f, 0.6f + charge.ratio() * 0.25f);
        context.sendMessage(Text.of(struck.isEmpty()
            ? "server.cultivation.technique.heaven_shaking_fist.playerMsg.miss"
            : "server.cultivation.technique.heaven_shaking_fist.playerMsg.hit")
            .param("hits", String.valueOf(struck.size()))
            .param("radius", String.valueOf(Math.round(radius)))
            .param("charge", String.valueOf(Math.round(charge.ratio() * 100.0f))));
    }

    // ---------------- internals ----------------

    /** Applies the technique scaling, the fist damage multiplier and the unarmed damage modifier. */
    private static float fistScaled(@Nonnull TechniqueContext context, float magnitude) {
        // The three factors multiply, so a scaled 34 with a fist multiplier of 1.5 and an unarmed
        // modifier of 1.1 yields 56.1.
        return context.scaled(magnitude)
            * FistManager.getDamageMultiplier(context.getAccessor(), context.getRef())
            * CultivationModifiers.unarmedDamage(context.getAccessor(), context.getRef());
    }

    /** One punch landing on the whole cone. Returns the number of bodies struck. */
    private static int strikeCone(
            @Nonnull TechniqueContext context,
            float range,
            float coneHalfAngleDegrees,
            float damage) {
        // The set passed in is new and unused afterwards, so only the returned count matters to
        // the caller.
        return strikeAll(context, collectCone(context, range, coneHalfAngleDegrees), damage, new HashSet<>());
    }

    /** Snapshots every body in the strike cone, so a flurry needs only one search. */
    @Nonnull
    private static List<Ref<EntityStore>> collectCone(
            @Nonnull TechniqueContext context, float range, float coneHalfAngleDegrees) {
        List<Ref<EntityStore>> inCone = new ArrayList<>();
        ComponentAccessor<EntityStore> accessor = context.getAccessor();
        Ref<EntityStore> casterRef = context.getRef();

        Vector3d origin = context.getPosition();
        Vector3d look = context.getLookDirection();
        // Without a position or look direction the cone is empty and nothing is struck.
        if (origin == null || look == null) {
            return inCone;
        }

        // Only the horizontal look direction counts; pitch is ignored, so the cone is a wedge over
        // the full height of the search sphere.
        double lookX = look.x();
        double lookZ = look.z();
        double horizLength = Math.sqrt(lookX * lookX + lookZ * lookZ);
        // Looking straight up or down leaves no horizontal direction, so the cone is empty.
        if (horizLength < 1.0e-6) {
            return inCone;
        }
        lookX /= horizLength;
        lookZ /= horizLength;
        // A half-angle of 45° gives a threshold of about 0.707; wider angles lower it.
        double cosThreshold = Math.cos(Math.toRadians(coneHalfAngleDegrees));

        // The search fills a thread-local list, and the matches are copied into inCone so the
        // result stays usable after later searches.
        List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
        accessor.getResource(EntityModule.get().getEntitySpatialResourceType())
            .getSpatialStructure().collect(origin, range, nearby);

        for (Ref<EntityStore> targetRef : nearby) {
            if (!targetRef.isValid() || targetRef.getIndex() == casterRef.getIndex()) {
                continue;
            }
            TransformComponent transform = accessor.getComponent(targetRef, TransformComponent.getComponentType());
            if (transform == null || accessor.getComponent(targetRef, EntityStatMap.getComponentType()) == null) {
                continue;
            }
            Vector3d toTarget = new Vector3d(transform.getPosition()).sub(origin);
            double tx = toTarget.x();
            double tz = toTarget.z();
            // This is the squared horizontal distance; bodies almost directly above or below the
            // caster are skipped because no angle can be measured.
            double length = tx * tx + tz * tz;
            if (length < 1.0e-6) {
                continue;
            }
            // The dot product over the distance is the cosine of the horizontal angle to the
            // target; a target 30° off-axis gives 0.866 and passes a 45° cone.
            double dot = (lookX * tx + lookZ * tz) / Math.sqrt(length);
            if (dot >= cosThreshold) {
                inCone.add(targetRef);
            }
        }
        return inCone;
    }

    /** Lands one punch on every valid target, recording each one struck. */
    private static int strikeAll(
            @Nonnull TechniqueContext context,
            @Nonnull List<Ref<EntityStore>> targets,
            float damage,
            @Nonnull Set<Integer> struck) {
        ComponentAccessor<EntityStore> accessor = context.getAccessor();
        Ref<EntityStore> casterRef = context.getRef();
        // The damage cause is resolved once per call and shared by every target in this strike.
        int causeIndex = resolveDamageCauseIndex(context.getRule().getDamageType());
        int hits = 0;
        AreaEffectHitTracker.beginAreaEffect();
        try {
            for (Ref<EntityStore> targetRef : targets) {
                // Only validity is checked here; the caster and bodies without stats were already
                // dropped by collectCone.
                if (!targetRef.isValid()) {
                    continue;
                }
                DamageSystems.executeDamage(targetRef, accessor,
                    new Damage(new Damage.EntitySource(casterRef), causeIndex, damage));
                struck.add(targetRef.getIndex());
                hits++;
            }
        } finally {
            AreaEffectHitTracker.endAreaEffect();
        }
        return hits;
    }

    /** Un-filtered area snapshot — for broadcasts like the ground slam. */
    @Nonnull
    private static List<Ref<EntityStore>> collectNearby(
            @Nonnull TechniqueContext context, @Nonnull Vector3d centre, float radius) {
        // The thread-local list is returned without copying, so the caller must filter it, as
        // heavenShakingFist does.
        List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
        context.getAccessor().getResource(EntityModule.get().getEntitySpatialResourceType())
            .getSpatialStructure().collect(centre, radius, nearby);
        return nearby;
    }

    private static float lerp(float from, float to, float ratio) {
        // The ratio is clamped to [0, 1], so a ratio of 1.4 between 5 and 10 still returns 10.
        return from + (to - from) * Math.max(0.0f, Math.min(1.0f, ratio));
    }

    private static int resolveDamageCauseIndex(@Nullable String damageCauseId) {
        // A null or blank id falls back to the physical cause.
        if (damageCauseId == null || damageCauseId.isBlank()) {
            return DamageCause.getAssetMap().getIndex(DamageCause.PHYSICAL.getId());
        }
        int index = DamageCause.getAssetMap().getIndex(damageCauseId);
        // An id the asset map does not know yields Integer.MIN_VALUE here and also falls back to
        // physical.
        return index != Integer.MIN_VALUE ? index : DamageCause.getAssetMap().getIndex(DamageCause.PHYSICAL.getId());
    }
}
