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
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.TechniqueParam;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.Oath.AreaEffectHitTracker;
import plugin.siren.Utils.Text;

/**
 * The three showpiece charged techniques:
 *
 * <ul>
 *   <li>{@link #qiBeam} — {@code qi_beam}, a beam of Qi fired along the line of
 *       sight. The beam is shortened by the first solid block, drawn as a row of
 *       particles, and damages every living thing within its radius of the beam's
 *       centreline.</li>
 *   <li>{@link #myriadSwords} — {@code myriad_swords}, a hail of swords landing at
 *       random spots on the ground around the cultivator, each damaging every
 *       living thing within reach of its landing spot.</li>
 *   <li>{@link #starfallStrike} — {@code starfall_strike}, a column of particles
 *       dropping onto the first block in the line of sight, followed by a blast
 *       that damages everything within its radius.</li>
 * </ul>
 *
 * <p>Each rule factory returns the rule with {@code .charged()} set. Range, radius,
 * blade count and damage scale with the charge ratio, the charge power and the
 * caster's realm.
 */
public final class FlashyTechniques {

    // Particle ids, one per technique.
    private static final String QI_BEAM_PARTICLE_ID = "Cultivation_QiBeam";
    private static final String SWORD_RAIN_PARTICLE_ID = "Cultivation_SwordRain";
    private static final String STARFALL_PARTICLE_ID = "Cultivation_StarfallImpact";

    // One-shot SFX: a bow shot, a sword impact, and a thunder clap.
    private static final String BEAM_SOUND_EVENT_ID = "SFX_Bow_T2_Signature_Shoot";
    private static final String SWORD_SOUND_EVENT_ID = "SFX_Sword_T2_Impact";
    private static final String STARFALL_SOUND_EVENT_ID = "SFX_Global_Weather_Thunder";

    /** Blocks marched along the ray while ray-tracing for terrain. */
    private static final double RAY_STEP = 0.5;
    /** Blocks between the particle bursts stamped along the beam. */
    private static final double BEAM_PARTICLE_SPACING = 2.5;
    /** Height above the impact where the starfall column starts. */
    private static final int STARFALL_TRAIL_HEIGHT = 14;

    private FlashyTechniques() {
    }

    // =================== Qi Beam ===================

    /** {@code qi_beam}: a Qi beam along the line of sight, ray-traced against
     *  terrain, that damages everything near its line. */
    @Nonnull
    public static TechniqueRule qiBeamRule() {
        return new TechniqueRule("qi_beam", true, false, "", "METAL", "", "NASCENT_SOUL", 45f, 25f,
                new TechniqueParam[]{
                        new TechniqueParam("ChargeMinSeconds", 0.60f),
                        new TechniqueParam("ChargeMaxSeconds", 6.0f),
                        new TechniqueParam("ChargeQiPerSecond", 14f),
                        new TechniqueParam("ChargePowerAtFull", 3.2f),
                        new TechniqueParam("ChargeMoveTolerance", 2.5f),
                        // Full-strength reach / width / damage.
                        new TechniqueParam("Range", 45f),
                        new TechniqueParam("RangePerRealm", 3.0f),
                        // Fraction of the range reached at zero charge; the range grows
                        // linearly with the charge ratio up to the full range.
                        new TechniqueParam("MinRangeFraction", 0.40f),
                        new TechniqueParam("BeamRadius", 1.5f),         // hit radius at zero charge
                        new TechniqueParam("BeamRadiusAtFull", 2.75f),  // hit radius at full charge
                        new TechniqueParam("BaseDamage", 30f),
                        new TechniqueParam("DamagePerRealm", 8f),
                        new TechniqueParam("OverchargeMaxSeconds", 3.5f),
                        new TechniqueParam("OverchargePowerAtFull", 6.1f)
                }).charged();
    }

    /**
     * Fires the beam on release. The beam ends at the first solid block along the
     * look ray within the charged range; {@link #drawBeam} and
     * {@link #damageAlongSegment} both use that length so the hit area matches the
     * drawn beam.
     */
    public static void qiBeam(@Nonnull TechniqueContext context, @Nonnull ChargedTechniqueEffect.Charge charge) {
        Vector3d origin = context.getEyePosition();
        Vector3d direction = context.getLookDirection();
        if (origin == null || direction == null) {
            return;
        }
        Vector3d dir = new Vector3d(direction);
        if (dir.lengthSquared() < 1e-6) {
            return;
        }
        dir.normalize();

        // Realm-scaled range, reduced for a short charge; a wall shortens it further.
        float maxRange = context.getParam("Range", 45f) + context.getParam("RangePerRealm", 3f) * context.getRealmIndex();
        float minFraction = Math.max(0.05f, Math.min(1f, context.getParam("MinRangeFraction", 0.40f)));
        double requested = maxRange * (minFraction + (1f - minFraction) * charge.ratio());
        double length = distanceToBlock(context.getWorld(), origin, dir, requested);
        float radius = lerp(context.getParam("BeamRadius", 1.5f), context.getParam("BeamRadiusAtFull", 2.75f), charge.ratio());
        float damage = context.scaled((context.getParam("BaseDamage", 30f)
                + context.getParam("DamagePerRealm", 8f) * context.getRealmIndex()) * charge.power());

        drawBeam(context, origin, dir, length, charge);
        context.playSound(BEAM_SOUND_EVENT_ID, origin, 0.9f, 0.7f + charge.ratio() * 0.3f);
        int hits = damageAlongSegment(context, origin, dir, length, radius, damage);
        context.sendMessage(Text.of(hits > 0
                        ? "server.cultivation.technique.qi_beam.playerMsg.hit"
                        : "server.cultivation.technique.qi_beam.playerMsg.miss")
                .param("hits", String.valueOf(hits))
                .param("length", String.valueOf(Math.round(length)))
                .param("charge", chargePercent(charge)));
    }

    /**
     * Draws the beam: particle bursts at even spacing from the origin to the end,
     * growing with the charge, plus a larger burst at the end point.
     */
    private static void drawBeam(@Nonnull TechniqueContext context, @Nonnull Vector3d origin, @Nonnull Vector3d dir,
                                 double length, @Nonnull ChargedTechniqueEffect.Charge charge) {
        float scale = 1f + charge.ratio() * 1.5f;
        for (double along = 0; along <= length; along += BEAM_PARTICLE_SPACING) {
            context.spawnParticle(QI_BEAM_PARTICLE_ID, pointAlong(origin, dir, along), scale);
        }
        context.spawnParticle(QI_BEAM_PARTICLE_ID, pointAlong(origin, dir, length), scale * 1.8f);
    }

    // =================== Myriad Swords ===================

    /** {@code myriad_swords}: a hail of swords raining down over a wide area around the
     *  cultivator, each blade landing at a random spot and striking what is near it. */
    @Nonnull
    public static TechniqueRule myriadSwordsRule() {
        return new TechniqueRule("myriad_swords", true, false, "", "METAL", "", "GOLDEN_CORE_FORMATION", 40f, 22f,
                new TechniqueParam[]{
                        new TechniqueParam("ChargeMinSeconds", 0.50f),
                        new TechniqueParam("ChargeMaxSeconds", 5.0f),
                        new TechniqueParam("ChargeQiPerSecond", 11f),
                        new TechniqueParam("ChargePowerAtFull", 2.4f),
                        new TechniqueParam("ChargeMoveTolerance", 3.0f),
                        new TechniqueParam("Radius", 9f),
                        new TechniqueParam("RadiusPerRealm", 0.75f),
                        new TechniqueParam("MinBlades", 5f),
                        new TechniqueParam("MaxBlades", 20f),
                        new TechniqueParam("BladeRadius", 2.4f),    // strike radius around each blade's landing spot
                        new TechniqueParam("BaseDamage", 9f),
                        new TechniqueParam("DamagePerRealm", 2.5f),
                        new TechniqueParam("OverchargeMaxSeconds", 3.0f),
                        new TechniqueParam("OverchargePowerAtFull", 4.8f)
                }).charged();
    }

    /**
     * Rains the swords on release. Each blade picks a random point uniformly over
     * the circle, lands at ground level there, and damages every eligible target
     * within {@code BladeRadius}. Struck targets are recorded by engine index so the
     * message reports the number of distinct targets hit.
     */
    public static void myriadSwords(@Nonnull TechniqueContext context, @Nonnull ChargedTechniqueEffect.Charge charge) {
        Vector3d origin = context.getPosition();
        if (origin == null) {
            return;
        }
        float radius = context.getParam("Radius", 9f) + context.getParam("RadiusPerRealm", 0.75f) * context.getRealmIndex();
        int blades = Math.max(1, Math.round(lerp(context.getParam("MinBlades", 5f), context.getParam("MaxBlades", 20f), charge.ratio())));
        float bladeRadius = context.getParam("BladeRadius", 2.4f);
        float damage = context.scaled((context.getParam("BaseDamage", 9f)
                + context.getParam("DamagePerRealm", 2.5f) * context.getRealmIndex()) * charge.power());
        int causeIndex = resolveDamageCauseIndex(context.getRule().getDamageType());

        // Gather everything the blades could reach once, then filter per blade by
        // distance to that blade's landing spot.
        List<Ref<EntityStore>> nearby = collectNearby(context, origin, radius + bladeRadius);
        Set<Integer> struck = new HashSet<>();
        ThreadLocalRandom random = ThreadLocalRandom.current();

        for (int blade = 0; blade < blades; blade++) {
            double distance = radius * Math.sqrt(random.nextDouble());
            double angle = random.nextDouble() * Math.PI * 2;
            double x = origin.x() + Math.cos(angle) * distance;
            double z = origin.z() + Math.sin(angle) * distance;
            Integer groundY = ChunkGeometry.groundHeightAt(context.getWorld(), (int) Math.floor(x), (int) Math.floor(z));
            double y = groundY == null ? origin.y() : groundY + 1.0;
            Vector3d impact = new Vector3d(x, y, z);

            context.spawnParticle(SWORD_RAIN_PARTICLE_ID, impact, 1.0f + charge.ratio() * 0.6f); // the landing blade's point
            strikeAround(context, nearby, impact, bladeRadius, damage, causeIndex, struck);
        }

        context.playSound(SWORD_SOUND_EVENT_ID, origin, 1f, 0.9f + charge.ratio() * 0.3f);
        context.sendMessage(Text.of(struck.isEmpty()
                        ? "server.cultivation.technique.myriad_swords.playerMsg.miss"
                        : "server.cultivation.technique.myriad_swords.playerMsg.hit")
                .param("hits", String.valueOf(struck.size()))
                .param("blades", String.valueOf(blades))
                .param("charge", chargePercent(charge)));
    }

    // =================== Starfall Strike ===================

    /** {@code starfall_strike}: a column of Qi calls down from the sky and detonates on
     *  the first block in the line of sight. */
    @Nonnull
    public static TechniqueRule starfallStrikeRule() {
        return new TechniqueRule("starfall_strike", true, false, "", "FIRE", "Fire", "SOUL_FORMATION", 55f, 30f,
                new TechniqueParam[]{
                        new TechniqueParam("ChargeMinSeconds", 0.75f),
                        new TechniqueParam("ChargeMaxSeconds", 7.0f),
                        new TechniqueParam("ChargeQiPerSecond", 16f),
                        new TechniqueParam("ChargePowerAtFull", 3.6f),
                        new TechniqueParam("ChargeMoveTolerance", 2.0f),
                        // Full-strength reach / blast width / damage.
                        new TechniqueParam("Range", 38f),
                        new TechniqueParam("Radius", 5f),
                        new TechniqueParam("RadiusAtFull", 9f),
                        new TechniqueParam("BaseDamage", 40f),
                        new TechniqueParam("DamagePerRealm", 10f),
                        new TechniqueParam("OverchargeMaxSeconds", 4.0f),
                        new TechniqueParam("OverchargePowerAtFull", 6.66f)
                }).charged();
    }

    /**
     * Calls down the starfall on release. Ray-traces the look ray for the impact
     * point (the first solid block within Range, or the end of the range), draws a
     * column of particles above it and a larger burst at it, and damages every
     * eligible target within the blast radius.
     */
    public static void starfallStrike(@Nonnull TechniqueContext context, @Nonnull ChargedTechniqueEffect.Charge charge) {
        Vector3d origin = context.getEyePosition();
        Vector3d direction = context.getLookDirection();
        if (origin == null || direction == null) {
            return;
        }
        Vector3d dir = new Vector3d(direction);
        if (dir.lengthSquared() < 1e-6) {
            return;
        }
        dir.normalize();

        float range = context.getParam("Range", 38f);
        double distance = distanceToBlock(context.getWorld(), origin, dir, range);
        Vector3d impact = pointAlong(origin, dir, distance);
        float radius = lerp(context.getParam("Radius", 5f), context.getParam("RadiusAtFull", 9f), charge.ratio());
        float damage = context.scaled((context.getParam("BaseDamage", 40f)
                + context.getParam("DamagePerRealm", 10f) * context.getRealmIndex()) * charge.power());

        // The column: particle bursts every 3 blocks from the top down to just above the impact.
        for (int height = STARFALL_TRAIL_HEIGHT; height >= 2; height -= 3) {
            context.spawnParticle(STARFALL_PARTICLE_ID, new Vector3d(impact.x(), impact.y() + height, impact.z()),
                    0.5f + charge.ratio() * 0.4f);
        }
        // The detonation: a large burst at the impact that grows with the charge.
        context.spawnParticle(STARFALL_PARTICLE_ID, new Vector3d(impact), 1.5f + charge.ratio() * 2.0f);
        context.playSound(STARFALL_SOUND_EVENT_ID, impact, 1f, 0.6f + charge.ratio() * 0.3f);

        int causeIndex = resolveDamageCauseIndex(context.getRule().getDamageType());
        List<Ref<EntityStore>> nearby = collectNearby(context, impact, radius);
        Set<Integer> struck = new HashSet<>();
        strikeAround(context, nearby, impact, radius, damage, causeIndex, struck);
        context.sendMessage(Text.of(struck.isEmpty()
                        ? "server.cultivation.technique.starfall_strike.playerMsg.miss"
                        : "server.cultivation.technique.starfall_strike.playerMsg.hit")
                .param("hits", String.valueOf(struck.size()))
                .param("distance", String.valueOf(Math.round(distance)))
                .param("charge", chargePercent(charge)));
    }

    // =================== Shared helpers ===================

    /**
     * Distance along the ray to the first solid block, marching in {@link #RAY_STEP}
     * increments up to {@code maxDistance}. Falls back to {@code maxDistance} when no
     * block is hit, and the block chunk is cached across consecutive samples in the
     * same 32-block chunk column so the march stays cheap.
     */
    private static double distanceToBlock(@Nonnull World world, @Nonnull Vector3d origin, @Nonnull Vector3d dir, double maxDistance) {
        BlockChunk chunk = null;
        int chunkColumnX = Integer.MIN_VALUE;
        int chunkColumnZ = Integer.MIN_VALUE;
        // Start one step out so the block at the origin never resolves as an immediate hit.
        for (double along = RAY_STEP; along <= maxDistance; along += RAY_STEP) {
            int x = (int) Math.floor(origin.x() + dir.x() * along);
            int y = (int) Math.floor(origin.y() + dir.y() * along);
            int z = (int) Math.floor(origin.z() + dir.z() * along);
            if (x >> 5 != chunkColumnX || z >> 5 != chunkColumnZ) {
                chunkColumnX = x >> 5;
                chunkColumnZ = z >> 5;
                chunk = ChunkGeometry.getBlockChunk(world, x, z);
            }
            if (chunk == null) {
                // Unloaded terrain — stop before the ray enters unknown space.
                return Math.max(0.0, along - RAY_STEP);
            }
            if (chunk.getBlock(x, y, z) != 0) {
                return Math.max(0.0, along - RAY_STEP);
            }
        }
        return maxDistance;
    }

    /**
     * Damages every eligible living thing whose body centre lies within
     * {@code radius} of the beam segment {@code [0, length]} along {@code dir}.
     *
     * @return how many targets were struck
     */
    private static int damageAlongSegment(@Nonnull TechniqueContext context, @Nonnull Vector3d origin,
                                          @Nonnull Vector3d dir, double length, float radius, float damage) {
        ComponentAccessor<EntityStore> accessor = context.getAccessor();
        Ref<EntityStore> casterRef = context.getRef();
        int causeIndex = resolveDamageCauseIndex(context.getRule().getDamageType());

        Vector3d midpoint = pointAlong(origin, dir, length / 2.0);
        List<Ref<EntityStore>> nearby = collectNearby(context, midpoint, (float) (length / 2.0) + radius);
        int hits = 0;
        // Group the hits of this invocation as one area effect.
        AreaEffectHitTracker.beginAreaEffect();
        try {
            for (Ref<EntityStore> targetRef : nearby) {
                if (!targetRef.isValid() || targetRef.getIndex() == casterRef.getIndex()) {
                    continue;
                }
                TransformComponent transform = accessor.getComponent(targetRef, TransformComponent.getComponentType());
                if (transform == null || accessor.getComponent(targetRef, EntityStatMap.getComponentType()) == null) {
                    continue;
                }
                Vector3d toTarget = new Vector3d(transform.getPosition()).add(0, 0.9, 0).sub(origin);
                double along = Math.max(0.0, Math.min(length, toTarget.dot(dir)));
                double perpendicularSq = toTarget.distanceSquared(new Vector3d(dir).mul(along));
                if (perpendicularSq <= radius * radius) {
                    DamageSystems.executeDamage(targetRef, accessor,
                            new Damage(new Damage.EntitySource(casterRef), causeIndex, damage));
                    hits++;
                }
            }
            return hits;
        } finally {
            AreaEffectHitTracker.endAreaEffect();
        }
    }

    /**
     * Damages every eligible living thing among {@code candidates} within
     * {@code radius} of {@code centre}, and records each struck target's engine
     * index in {@code struck}.
     */
    private static void strikeAround(@Nonnull TechniqueContext context, @Nonnull List<Ref<EntityStore>> candidates,
                                     @Nonnull Vector3d centre, float radius, float damage, int causeIndex,
                                     @Nonnull Set<Integer> struck) {
        ComponentAccessor<EntityStore> accessor = context.getAccessor();
        Ref<EntityStore> casterRef = context.getRef();
        double radiusSq = (double) radius * radius;
        AreaEffectHitTracker.beginAreaEffect();
        try {
            for (Ref<EntityStore> targetRef : candidates) {
                if (!targetRef.isValid() || targetRef.getIndex() == casterRef.getIndex()) {
                    continue;
                }
                TransformComponent transform = accessor.getComponent(targetRef, TransformComponent.getComponentType());
                if (transform == null || accessor.getComponent(targetRef, EntityStatMap.getComponentType()) == null) {
                    continue;
                }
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
    }

    @Nonnull
    private static List<Ref<EntityStore>> collectNearby(@Nonnull TechniqueContext context, @Nonnull Vector3d centre, float radius) {
        List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
        SpatialResource<Ref<EntityStore>, EntityStore> spatial = context.getAccessor().getResource(EntityModule.get().getEntitySpatialResourceType());
        spatial.getSpatialStructure().collect(centre, radius, nearby);
        return nearby;
    }

    @Nonnull
    private static Vector3d pointAlong(@Nonnull Vector3d origin, @Nonnull Vector3d dir, double distance) {
        return new Vector3d(origin.x() + dir.x() * distance, origin.y() + dir.y() * distance, origin.z() + dir.z() * distance);
    }

    private static float lerp(float from, float to, float ratio) {
        return from + (to - from) * Math.max(0f, Math.min(1f, ratio));
    }

    /** The charge as a whole percent, for the one-line player message. */
    @Nonnull
    private static String chargePercent(@Nonnull ChargedTechniqueEffect.Charge charge) {
        return String.valueOf(Math.round(charge.ratio() * 100f));
    }

    private static int resolveDamageCauseIndex(@Nullable String damageCauseId) {
        if (damageCauseId != null && !damageCauseId.isBlank()) {
            int index = DamageCause.getAssetMap().getIndex(damageCauseId);
            if (index != Integer.MIN_VALUE) {
                return index;
            }
        }
        return DamageCause.getAssetMap().getIndex(DamageCause.PHYSICAL.getId());
    }
}
