/*
 * Defines four fusion-only techniques, each held in a static Technique built at class
 * initialization from a rule factory method and a handler method reference. Each handler reads its
 * tuning from the TechniqueContext, using as fallbacks the same defaults its rule declares, and
 * grows most values with the caster's realm index. It then either damages nearby entities or
 * applies buffs through TechniqueBuffManager. Afterwards it plays particles and sound and sends
 * the caster a localized message. The two area handlers share one pattern: collect nearby refs
 * into a thread-local list, filter them, and damage them inside an AreaEffectHitTracker begin/end
 * bracket.
 */
package plugin.siren.ECS.Technique;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Utils.Config.TechniqueParam;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.Oath.AreaEffectHitTracker;
import plugin.siren.Utils.TechniqueBuffManager;
import plugin.siren.Utils.Text;

/**
 * Container for the fused techniques. Each rule is marked {@code fusionOnly()}.
 */
public final class FusedTechniques {

    // Particle system ids.
    private static final String LIGHTNING_PARTICLE_ID       = "Lightning";
    private static final String SWORD_SLASH_PARTICLE_ID     = "Impact_Sword_Basic";
    /**
     * Ward and Vital Ascendance use the same particle system id, so the two effects look the same.
     */
    private static final String WARD_PARTICLE_ID            = "Cultivation_QiGathering";
    private static final String VITAL_PARTICLE_ID           = "Cultivation_QiGathering";
    private static final String FIRE_PARTICLE_ID            = "Impact_Fire";
    private static final String ICE_PARTICLE_ID             = "Impact_Ice";
    private static final String YIN_YANG_PARTICLE_ID        = "Cultivation_YinYangSnap";

    // Sound event ids.
    private static final String THUNDER_SOUND_EVENT_ID      = "SFX_Global_Weather_Thunder";
    private static final String WARD_SOUND_EVENT_ID         = "SFX_Avatar_Powers_Enable";
    private static final String YIN_YANG_SOUND_EVENT_ID     = "SFX_MemoryRestored";

    /**
     * Never instantiated; the class exposes only static rules, handlers and Technique constants.
     */
    private FusedTechniques() {}

    // ------------------------------------------------------------------
    // Thunderous Blade Requiem — LIGHTNING
    // ------------------------------------------------------------------

    public static final Technique THUNDEROUS_BLADE_REQUIEM = Technique.register(
            "thunderous_blade_requiem",
            "Thunderous Blade Requiem",
            "server.cultivation.technique.thunderous_blade_requiem.name",
            "server.cultivation.technique.thunderous_blade_requiem.description",
            thunderousBladeRequiemRule(),
            FusedTechniques::thunderousBladeRequiem
    );

    /**
     * The param names and values here must match the names and fallback defaults that
     * thunderousBladeRequiem passes to getParam, or the rule and the handler drift apart.
     */
    @Nonnull
    public static TechniqueRule thunderousBladeRequiemRule() {
        return new TechniqueRule(
                "thunderous_blade_requiem",
                true,
                false,
                "",
                "LIGHTNING",
                "Cultivation_Lightning",
                "SOUL_FORMATION",
                80.0f,
                10.0f,
                new TechniqueParam[]{
                new TechniqueParam("Radius",          8.0f),
                new TechniqueParam("RadiusPerRealm",  0.6f),
                new TechniqueParam("BaseDamage",      45.0f),
                new TechniqueParam("DamagePerRealm",  9.0f)}
        ).fusionOnly();
    }

    /** Damages every entity with stats around the caster and draws a lightning ring. */
    public static void thunderousBladeRequiem(@Nonnull TechniqueContext context) {
        ComponentAccessor<EntityStore> accessor = context.getAccessor();
        Ref<EntityStore> casterRef = context.getRef();
        Vector3d origin = context.getPosition();
        // Without a position there is no origin for the sphere query or the ring, so the cast does
        // nothing: no damage, effects or message.
        if (origin == null) return;

        // Radius grows linearly with realm and is not passed through scaled; at realm index 3 it
        // is 8 + 0.6 * 3 = 9.8.
        float radius       = context.getParam("Radius", 8.0f)
                + context.getParam("RadiusPerRealm", 0.6f) * context.getRealmIndex();
        // At realm index 3 the base is 45 + 9 * 3 = 72, and only this value goes through scaled
        // before it is used as the per-target damage.
        float baseDamage   = context.getParam("BaseDamage", 45.0f)
                + context.getParam("DamagePerRealm", 9.0f) * context.getRealmIndex();
        float damage       = context.scaled(baseDamage);

        // Falls back to PHYSICAL when the rule's damage type is blank or not a known DamageCause.
        int damageCauseIndex = resolveDamageCauseIndex(context.getRule().getDamageType());

        // The list is shared per thread, so it is used only within this call and never kept.
        List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
        accessor.getResource(EntityModule.get().getEntitySpatialResourceType()).getSpatialStructure()
                .collect(origin, radius, nearby);

        int hits = 0;
        // Every hit from this cast falls between begin and end, and the finally block makes sure
        // end runs even if executeDamage throws partway through the loop.
        AreaEffectHitTracker.beginAreaEffect();
        try {
            for (Ref<EntityStore> targetRef : nearby) {
                if (!targetRef.isValid()) continue;
                // The caster is matched by entity index, so it never hits itself even though it
                // lies at the sphere's centre.
                if (targetRef.getIndex() == casterRef.getIndex()) continue;
                EntityStatMap statMap = accessor.getComponent(targetRef, EntityStatMap.getComponentType());
                // Entities without a stat map are skipped and are not counted in hits.
                if (statMap == null) continue;
                // Each target gets its own Damage event with the caster as source, so every entity
                // is damaged by the full value.
                Damage damageEvent = new Damage(
                        new Damage.EntitySource(casterRef),
                        damageCauseIndex,
                        damage
                );
                DamageSystems.executeDamage(targetRef, accessor, damageEvent);
                hits++;
            }
        } finally {
            AreaEffectHitTracker.endAreaEffect();
        }

        // 10 Lightning particles around the radius ring, plus a center sword-slash flash and the thunder sound.
        final int spokes = 10;
        for (int i = 0; i < spokes; i++) {
            // Ten spokes put particles 36 degrees apart: i = 0 gives angle 0, i = 5 gives pi. Each
            // one sits on the horizontal circle of the effect radius, 0.5 above the origin.
            double ang = 2.0 * Math.PI * i / spokes;
            context.spawnParticle(LIGHTNING_PARTICLE_ID, new Vector3d(
                    origin.x() + Math.cos(ang) * radius,
                    origin.y() + 0.5,
                    origin.z() + Math.sin(ang) * radius));
        }
        // A new Vector3d copy of origin is passed rather than origin itself.
        context.spawnParticle(SWORD_SLASH_PARTICLE_ID, new Vector3d(origin), 1.6f);
        context.playSound(THUNDER_SOUND_EVENT_ID, origin, 1.0f, 0.8f);
        // The hit or miss key is chosen by whether any entity was damaged, and the hits count is
        // passed as a param in both cases.
        context.sendMessage(Text.of(hits > 0
                ? "server.cultivation.technique.thunderous_blade_requiem.playerMsg.hit"
                : "server.cultivation.technique.thunderous_blade_requiem.playerMsg.miss")
                .param("hits", String.valueOf(hits)));
    }

    // ------------------------------------------------------------------
    // Diamond Sovereign Ward — EARTH + METAL
    // ------------------------------------------------------------------

    public static final Technique DIAMOND_SOVEREIGN_WARD = Technique.register(
            "diamond_sovereign_ward",
            "Diamond Sovereign Ward",
            "server.cultivation.technique.diamond_sovereign_ward.name",
            "server.cultivation.technique.diamond_sovereign_ward.description",
            diamondSovereignWardRule(),
            FusedTechniques::diamondSovereignWard
    );

    /**
     * The params array must stay in step with the names and defaults used in diamondSovereignWard.
     */
    @Nonnull
    public static TechniqueRule diamondSovereignWardRule() {
        return new TechniqueRule(
                "diamond_sovereign_ward",
                true,
                false,
                "",
                "EARTH,METAL",
                "",
                "GOLDEN_CORE_FORMATION",
                60.0f,
                25.0f,
                new TechniqueParam[]{
                new TechniqueParam("DurationSeconds",        18.0f),
                new TechniqueParam("ReductionPercent",       55.0f),
                new TechniqueParam("ReductionPercentPerRealm", 2.0f),
                new TechniqueParam("BaseShieldAmount",       110.0f),
                new TechniqueParam("ShieldPerRealm",         20.0f)}
        ).fusionOnly();
    }

    /** Layers IronBody (incoming-damage reduction) + QiBarrier (absorption shield). */
    public static void diamondSovereignWard(@Nonnull TechniqueContext context) {
        // Duration is neither scaled nor realm-dependent, so both buffs always last the configured
        // seconds.
        float duration   = context.getParam("DurationSeconds", 18.0f);
        // The reduction percent grows with realm and is scaled, then capped at 90. At realm index
        // 5 the raw value is 55 + 2 * 5 = 65 before scaling, and any scaled result above 90 is
        // clamped to 90.
        float reduction  = Math.min(90.0f,
                context.scaled(context.getParam("ReductionPercent", 55.0f)
                        + context.getParam("ReductionPercentPerRealm", 2.0f) * context.getRealmIndex()));
        float shieldAmt  = context.getParam("BaseShieldAmount", 110.0f)
                + context.getParam("ShieldPerRealm", 20.0f) * context.getRealmIndex();
        // At realm index 5 the unscaled shield is 110 + 20 * 5 = 210, and only the scaled value is
        // granted and reported.
        float shieldAmtE = context.scaled(shieldAmt);

        // Both buffs go on the caster with the same duration, so the reduction and the absorption
        // shield start and end together.
        TechniqueBuffManager.activateIronBody(context.getAccessor(), context.getRef(), duration, reduction);
        TechniqueBuffManager.activateQiBarrier(context.getAccessor(), context.getRef(), duration, shieldAmtE);

        Vector3d pos = context.getPosition();
        // The buffs above are already applied; a missing position only skips the particle and
        // sound.
        if (pos != null) {
            context.spawnParticle(WARD_PARTICLE_ID, pos, 1.5f);
            context.playSound(WARD_SOUND_EVENT_ID, pos, 1.0f, 0.7f);
        }
        // Values are rounded to whole numbers only for display, while the buffs use the unrounded
        // floats.
        context.sendMessage(Text.of("server.cultivation.technique.diamond_sovereign_ward.playerMsg.activated")
                .param("duration", String.valueOf(Math.round(duration)))
                .param("reduction", String.valueOf(Math.round(reduction)))
                .param("shield", String.valueOf(Math.round(shieldAmtE))));
    }

    // ------------------------------------------------------------------
    // Vital Ascendance — WOOD + FIRE
    // ------------------------------------------------------------------

    public static final Technique VITAL_ASCENDANCE = Technique.register(
            "vital_ascendance",
            "Vital Ascendance",
            "server.cultivation.technique.vital_ascendance.name",
            "server.cultivation.technique.vital_ascendance.description",
            vitalAscendanceRule(),
            FusedTechniques::vitalAscendance
    );

    /**
     * The params array must stay in step with the names and defaults used in vitalAscendance.
     */
    @Nonnull
    public static TechniqueRule vitalAscendanceRule() {
        return new TechniqueRule(
                "vital_ascendance",
                true,
                false,
                "",
                "WOOD,FIRE",
                "",
                "FOUNDATION_ESTABLISHMENT",
                50.0f,
                16.0f,
                new TechniqueParam[]{
                new TechniqueParam("BaseHeal",                55.0f),
                new TechniqueParam("HealPerRealm",            12.0f),
                new TechniqueParam("DurationSeconds",         14.0f),
                new TechniqueParam("DamageBonusPercent",      40.0f),
                new TechniqueParam("DamageBonusPercentPerRealm", 3.0f)}
        ).fusionOnly();
    }

    /** Heals the caster and grants a QiInfusion damage bonus. */
    public static void vitalAscendance(@Nonnull TechniqueContext context) {
        ComponentAccessor<EntityStore> accessor = context.getAccessor();
        Ref<EntityStore> ref = context.getRef();
        EntityStatMap statMap = accessor.getComponent(ref, EntityStatMap.getComponentType());
        // A caster without a stat map gets neither the heal nor the damage bonus, and no message.
        if (statMap == null) return;

        // At realm index 2 the heal before scaling is 55 + 12 * 2 = 79.
        float baseHeal = context.getParam("BaseHeal", 55.0f)
                + context.getParam("HealPerRealm", 12.0f) * context.getRealmIndex();
        float healE = context.scaled(baseHeal);
        context.healSelf(healE);

        float duration  = context.getParam("DurationSeconds", 14.0f);
        // At realm index 2 the bonus before scaling is 40 + 3 * 2 = 46 percent; duration stays
        // unscaled.
        float bonusPct  = context.getParam("DamageBonusPercent", 40.0f)
                + context.getParam("DamageBonusPercentPerRealm", 3.0f) * context.getRealmIndex();
        float bonusE    = context.scaled(bonusPct);
        TechniqueBuffManager.activateQiInfusion(accessor, ref, duration, bonusE);

        Vector3d pos = context.getPosition();
        if (pos != null) {
            // The particle is spawned without a size argument, unlike the ward's 1.5.
            context.spawnParticle(VITAL_PARTICLE_ID, pos);
        }
        // The message reports the scaled heal and bonus, rounded, matching what was actually
        // applied.
        context.sendMessage(Text.of("server.cultivation.technique.vital_ascendance.playerMsg.activated")
                .param("amount", String.valueOf(Math.round(healE)))
                .param("duration", String.valueOf(Math.round(duration)))
                .param("bonus", String.valueOf(Math.round(bonusE))));
    }

    // ------------------------------------------------------------------
    // Frost-Flame Cataclysm — FIRE + ICE
    // ------------------------------------------------------------------

    public static final Technique FROST_FLAME_CATACLYSM = Technique.register(
            "frost_flame_cataclysm",
            "Frost-Flame Cataclysm",
            "server.cultivation.technique.frost_flame_cataclysm.name",
            "server.cultivation.technique.frost_flame_cataclysm.description",
            frostFlameCataclysmRule(),
            FusedTechniques::frostFlameCataclysm
    );

    /**
     * The params array must stay in step with the names and defaults used in frostFlameCataclysm.
     */
    @Nonnull
    public static TechniqueRule frostFlameCataclysmRule() {
        return new TechniqueRule(
                "frost_flame_cataclysm",
                true,
                false,
                "",
                "FIRE,ICE",
                "Fire",
                "NASCENT_SOUL",
                95.0f,
                13.0f,
                new TechniqueParam[]{
                new TechniqueParam("Radius",         8.0f),
                new TechniqueParam("RadiusPerRealm", 0.7f),
                new TechniqueParam("BaseDamage",     55.0f),
                new TechniqueParam("DamagePerRealm", 10.0f)}
        ).fusionOnly();
    }

    /** Damages every entity with stats around the caster and draws an alternating fire/ice ring. */
    public static void frostFlameCataclysm(@Nonnull TechniqueContext context) {
        ComponentAccessor<EntityStore> accessor = context.getAccessor();
        Ref<EntityStore> casterRef = context.getRef();
        Vector3d origin = context.getPosition();
        // Without a position the cast does nothing, as in thunderousBladeRequiem.
        if (origin == null) return;

        // At realm index 4 the radius is 8 + 0.7 * 4 = 10.8 and the base damage is 55 + 10 * 4 =
        // 95 before scaling.
        float radius       = context.getParam("Radius", 8.0f)
                + context.getParam("RadiusPerRealm", 0.7f) * context.getRealmIndex();
        float baseDamage   = context.getParam("BaseDamage", 55.0f)
                + context.getParam("DamagePerRealm", 10.0f) * context.getRealmIndex();
        float damage       = context.scaled(baseDamage);

        int damageCauseIndex = resolveDamageCauseIndex(context.getRule().getDamageType());

        // Collection, filtering and damage below follow the same steps as thunderousBladeRequiem,
        // only with this technique's radius, damage and damage cause.
        List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
        accessor.getResource(EntityModule.get().getEntitySpatialResourceType()).getSpatialStructure()
                .collect(origin, radius, nearby);

        int hits = 0;
        // The begin/end bracket groups every hit of this cast, and the finally block still closes
        // it if damage throws.
        AreaEffectHitTracker.beginAreaEffect();
        try {
            for (Ref<EntityStore> targetRef : nearby) {
                if (!targetRef.isValid()) continue;
                if (targetRef.getIndex() == casterRef.getIndex()) continue;
                EntityStatMap statMap = accessor.getComponent(targetRef, EntityStatMap.getComponentType());
                if (statMap == null) continue;
                Damage damageEvent = new Damage(
                        new Damage.EntitySource(casterRef),
                        damageCauseIndex,
                        damage
                );
                DamageSystems.executeDamage(targetRef, accessor, damageEvent);
                hits++;
            }
        } finally {
            AreaEffectHitTracker.endAreaEffect();
        }

        // Alternating fire/ice ring + a central YinYangSnap flourish.
        final int spokes = 10;
        for (int i = 0; i < spokes; i++) {
            double ang = 2.0 * Math.PI * i / spokes;
            // Even spokes get fire and odd spokes get ice, so the ten spokes split five and five
            // and alternate around the ring.
            String particleId = (i % 2 == 0) ? FIRE_PARTICLE_ID : ICE_PARTICLE_ID;
            context.spawnParticle(particleId, new Vector3d(
                    origin.x() + Math.cos(ang) * radius,
                    origin.y() + 0.5,
                    origin.z() + Math.sin(ang) * radius));
        }
        // The centre flourish is slightly smaller than the lightning technique's 1.6 slash.
        context.spawnParticle(YIN_YANG_PARTICLE_ID, new Vector3d(origin), 1.4f);
        context.playSound(YIN_YANG_SOUND_EVENT_ID, origin, 1.0f, 1.0f);
        // The hit or miss key follows the same rule as in thunderousBladeRequiem, with hits passed
        // in both cases.
        context.sendMessage(Text.of(hits > 0
                ? "server.cultivation.technique.frost_flame_cataclysm.playerMsg.hit"
                : "server.cultivation.technique.frost_flame_cataclysm.playerMsg.miss")
                .param("hits", String.valueOf(hits)));
    }

    /** Resolves a damage cause id to its asset index, falling back to PHYSICAL when blank or unknown. */
    private static int resolveDamageCauseIndex(@Nullable String damageCauseId) {
        // Null or whitespace-only ids skip the lookup and go straight to the PHYSICAL fallback.
        if (damageCauseId != null && !damageCauseId.isBlank()) {
            int idx = DamageCause.getAssetMap().getIndex(damageCauseId);
            // Integer.MIN_VALUE is the value this code treats as an id missing from the asset map,
            // so an unknown id still deals damage, but as PHYSICAL.
            if (idx != Integer.MIN_VALUE) return idx;
        }
        return DamageCause.getAssetMap().getIndex(DamageCause.PHYSICAL.getId());
    }
}
