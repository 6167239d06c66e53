/*
 * Defines the rule defaults and activation effects for the elemental Dao techniques and the
 * race-bound techniques. Each technique is a pair of methods. A factory builds a TechniqueRule
 * whose named params the effect method reads back through TechniqueContext.getParam. The area
 * techniques go through burst, which uses strike to damage entities near the caster and returns
 * per-target damage times hits. The devour techniques then hand that total to drainToCaster. Every
 * heal goes through healCaster, and strike takes its damage cause from the active rule via
 * resolveDamageCauseIndex.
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

import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Config.TechniqueParam;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.Oath.AreaEffectHitTracker;
import plugin.siren.Utils.TechniqueBuffManager;
import plugin.siren.Utils.Text;

/**
 * Default rules and effects for the Dao element techniques and the race-bound techniques.
 * <p>
 * - Elemental area bursts (fire, ice, metal, wind, poison, lightning, earth) and the void
 * devour, which heals the caster for a share of the damage dealt.
 * - Wood and water self-effects: Verdant Renewal heals, Flowing Current grants damage reduction.
 * - Race bindings: Blood Devour (Demon), Divine Descent (Deity), Boundless Potential (Human).
 * <p>
 * All numbers are read through {@link TechniqueContext#getParam} and the realm-scaled pieces
 * route through {@link TechniqueContext#scaled}.
 */
public final class DaoAndRaceTechniques {

    /**
     * Private constructor, because the class holds only static factories and effect methods.
     */
    private DaoAndRaceTechniques() {
    }

    /**
     * A burst's default params: a radius-limited hit of {@code base + perRealm * realmIndex} on
     * everything but the caster.
     */
    @Nonnull
    private static TechniqueRule burstRule(String id, DaoElement element, String unlockRealm,
                                           float qiCost, float cooldown, float radius,
                                           float baseDamage, float perRealm) {
        // The element name fills two fields and its damage cause id a third. The param names must
        // match the keys burst reads, or burst silently uses its own fallbacks instead.
        return new TechniqueRule(id, true, true, element.name(), element.name(),
                element.getDamageCauseId(), unlockRealm, qiCost, cooldown,
                new TechniqueParam[]{
                        new TechniqueParam("Radius", radius),
                        new TechniqueParam("BaseDamage", baseDamage),
                        new TechniqueParam("DamagePerRealm", perRealm),
                });
    }

    // ---- Elemental area bursts ----

    @Nonnull
    public static TechniqueRule blazingLotusRule() {
        // Trace at realm index 2: burst computes 18 + 5 * 2 = 28 damage per target before
        // context.scaled, within radius 6. The values 40 and 12 are the qi cost and cooldown.
        return burstRule("blazing_lotus", DaoElement.FIRE, "FOUNDATION_ESTABLISHMENT",
                40f, 12f, 6f, 18f, 5f);
    }

    public static void blazingLotus(@Nonnull TechniqueContext context) {
        // The id passed here must equal the rule id so the message key resolves, such as
        // server.cultivation.technique.blazing_lotus.playerMsg.hit.
        burst(context, "blazing_lotus", "Impact_Sword_Basic");
    }

    @Nonnull
    public static TechniqueRule frozenDomainRule() {
        return burstRule("frozen_domain", DaoElement.ICE, "FOUNDATION_ESTABLISHMENT",
                40f, 14f, 7f, 14f, 4f);
    }

    public static void frozenDomain(@Nonnull TechniqueContext context) {
        burst(context, "frozen_domain", "Impact_Sword_Basic");
    }

    @Nonnull
    public static TechniqueRule goldenEdgeRule() {
        return burstRule("golden_edge", DaoElement.METAL, "FOUNDATION_ESTABLISHMENT",
                38f, 10f, 5f, 22f, 6f);
    }

    public static void goldenEdge(@Nonnull TechniqueContext context) {
        burst(context, "golden_edge", "Impact_Sword_Basic");
    }

    @Nonnull
    public static TechniqueRule galeRendRule() {
        // Unlike the fire, ice, metal and earth bursts, this rule unlocks at QI_CONDENSATION, with
        // lower cost and damage to match.
        return burstRule("gale_rend", DaoElement.WIND, "QI_CONDENSATION",
                28f, 8f, 6f, 12f, 3.5f);
    }

    public static void galeRend(@Nonnull TechniqueContext context) {
        burst(context, "gale_rend", "Impact_Sword_Basic");
    }

    @Nonnull
    public static TechniqueRule venomMistRule() {
        return burstRule("venom_mist", DaoElement.POISON, "QI_CONDENSATION",
                30f, 16f, 6.5f, 10f, 4f);
    }

    public static void venomMist(@Nonnull TechniqueContext context) {
        burst(context, "venom_mist", "Impact_Sword_Basic");
    }

    @Nonnull
    public static TechniqueRule thunderclapDescentRule() {
        return burstRule("thunderclap_descent", DaoElement.LIGHTNING, "GOLDEN_CORE_FORMATION",
                55f, 15f, 5.5f, 28f, 7f);
    }

    public static void thunderclapDescent(@Nonnull TechniqueContext context) {
        // This is the only elemental burst that passes the lightning particle id rather than the
        // impact one.
        burst(context, "thunderclap_descent", "Lightning");
    }

    @Nonnull
    public static TechniqueRule mountainPressRule() {
        return burstRule("mountain_press", DaoElement.EARTH, "FOUNDATION_ESTABLISHMENT",
                42f, 13f, 5f, 20f, 5.5f);
    }

    public static void mountainPress(@Nonnull TechniqueContext context) {
        burst(context, "mountain_press", "Impact_Sword_Basic");
    }

    // ---- Void devour: a burst that drains part of the damage back to the caster ----

    @Nonnull
    public static TechniqueRule voidDevourRule() {
        // Built directly rather than through burstRule because it needs a fourth param,
        // HealPercentOfDamage, which voidDevour reads after the burst.
        return new TechniqueRule("void_devour", true, true, DaoElement.VOID.name(),
                DaoElement.VOID.name(), DaoElement.VOID.getDamageCauseId(),
                "NASCENT_SOUL", 65f, 20f,
                new TechniqueParam[]{
                        new TechniqueParam("Radius", 6f),
                        new TechniqueParam("BaseDamage", 24f),
                        new TechniqueParam("DamagePerRealm", 6f),
                        new TechniqueParam("HealPercentOfDamage", 25f),
                });
    }

    public static void voidDevour(@Nonnull TechniqueContext context) {
        // Trace: 3 hits at 30 damage give 90 dealt. At 25 percent that heals 22.5, and the drained
        // message shows 23.
        float dealt = burst(context, "void_devour", "Impact_Sword_Basic");
        drainToCaster(context, dealt, context.getParam("HealPercentOfDamage", 25f));
    }

    // ---- Wood and water self-effects, Demon and Deity techniques ----

    @Nonnull
    public static TechniqueRule verdantRenewalRule() {
        // Carries no radius or damage params and an empty damage cause id, since verdantRenewal
        // only reads the heal params.
        return new TechniqueRule("verdant_renewal", true, true, "WOOD", "WOOD",
                "", "QI_CONDENSATION", 30f, 25f,
                new TechniqueParam[]{
                        new TechniqueParam("BaseHeal", 30f),
                        new TechniqueParam("HealPerRealm", 9f),
                });
    }

    public static void verdantRenewal(@Nonnull TechniqueContext context) {
        // At realm index 3 this gives 30 + 9 * 3 = 57 before context.scaled.
        float heal = context.scaled(context.getParam("BaseHeal", 30f)
                + context.getParam("HealPerRealm", 9f) * context.getRealmIndex());
        healCaster(context, heal);
        // The reported amount is rounded, so a heal of 56.4 reads as 56.
        context.sendMessage(Text.of("server.cultivation.technique.verdant_renewal.playerMsg.activated")
                .param("amount", String.valueOf(Math.round(heal))));
    }

    @Nonnull
    public static TechniqueRule flowingCurrentRule() {
        return new TechniqueRule("flowing_current", true, true, "WATER", "WATER",
                "", "QI_CONDENSATION", 26f, 20f,
                new TechniqueParam[]{
                        new TechniqueParam("DurationSeconds", 10f),
                        new TechniqueParam("BaseReductionPercent", 12f),
                        new TechniqueParam("ReductionPerRealm", 3f),
                });
    }

    public static void flowingCurrent(@Nonnull TechniqueContext context) {
        // Only the reduction percent goes through context.scaled. The duration read on the next
        // line stays in raw seconds.
        float reduction = context.scaled(context.getParam("BaseReductionPercent", 12f)
                + context.getParam("ReductionPerRealm", 3f) * context.getRealmIndex());
        float duration = context.getParam("DurationSeconds", 10f);
        // Water's damage reduction reuses TechniqueBuffManager's iron-body buff, given seconds and
        // a percent.
        TechniqueBuffManager.activateIronBody(context.getAccessor(), context.getRef(), duration, reduction);
        spawnAtCaster(context, QI_PARTICLE_ID);
        context.sendMessage(Text.of("server.cultivation.technique.flowing_current.playerMsg.activated")
                .param("reduction", String.valueOf(Math.round(reduction)))
                .param("duration", String.valueOf(Math.round(duration))));
    }

    @Nonnull
    public static TechniqueRule bloodDevourRule() {
        // Race techniques pass empty element strings and chain forRace, so they are bound by race
        // rather than by a Dao element.
        return new TechniqueRule("blood_devour", true, false, "", "",
                "", "FOUNDATION_ESTABLISHMENT", 45f, 18f,
                new TechniqueParam[]{
                        new TechniqueParam("Radius", 5f),
                        new TechniqueParam("BaseDamage", 20f),
                        new TechniqueParam("DamagePerRealm", 5f),
                        new TechniqueParam("HealPercentOfDamage", 40f),
                })
                .forRace("Demon");
    }

    public static void bloodDevour(@Nonnull TechniqueContext context) {
        // Shares burst with the elemental techniques, so its messages use the blood_devour hit and
        // miss keys. It drains 40 percent by default, more than void devour's 25.
        float dealt = burst(context, "blood_devour", "Impact_Sword_Basic");
        drainToCaster(context, dealt, context.getParam("HealPercentOfDamage", 40f));
    }

    @Nonnull
    public static TechniqueRule divineDescentRule() {
        return new TechniqueRule("divine_descent", true, false, "", "",
                DaoElement.LIGHTNING.getDamageCauseId(), "GOLDEN_CORE_FORMATION", 60f, 22f,
                new TechniqueParam[]{
                        new TechniqueParam("Radius", 7f),
                        new TechniqueParam("BaseDamage", 26f),
                        new TechniqueParam("DamagePerRealm", 6f),
                        new TechniqueParam("SelfHeal", 25f),
                })
                .forRace("Deity");
    }

    public static void divineDescent(@Nonnull TechniqueContext context) {
        // Calls strike directly instead of burst, so no hit or miss message is sent, and the heal
        // below applies even when hits is 0.
        int hits = strike(context, context.getParam("Radius", 7f),
                context.scaled(context.getParam("BaseDamage", 26f)
                        + context.getParam("DamagePerRealm", 6f) * context.getRealmIndex()),
                LIGHTNING_PARTICLE_ID);
        // SelfHeal is scaled but has no per-realm term, unlike the damage above.
        float heal = context.scaled(context.getParam("SelfHeal", 25f));
        healCaster(context, heal);
        context.sendMessage(Text.of("server.cultivation.technique.divine_descent.playerMsg.activated")
                .param("hits", String.valueOf(hits))
                .param("amount", String.valueOf(Math.round(heal))));
    }

    // ---- Race bindings ----

    @Nonnull
    public static TechniqueRule boundlessPotentialRule() {
        return new TechniqueRule("boundless_potential", true, false, "", "",
                "", "QI_CONDENSATION", 35f, 45f,
                new TechniqueParam[]{
                        new TechniqueParam("DurationSeconds", 20f),
                        new TechniqueParam("BaseDamageBonusPercent", 15f),
                        new TechniqueParam("BonusPerRealm", 4f),
                })
                .forRace("Human");
    }

    public static void boundlessPotential(@Nonnull TechniqueContext context) {
        // At realm index 1 this gives 15 + 4 * 1 = 19 percent bonus before scaling. The duration
        // stays unscaled.
        float bonus = context.scaled(context.getParam("BaseDamageBonusPercent", 15f)
                + context.getParam("BonusPerRealm", 4f) * context.getRealmIndex());
        float duration = context.getParam("DurationSeconds", 20f);
        // The damage bonus rides on TechniqueBuffManager's qi infusion buff, given seconds and a
        // percent.
        TechniqueBuffManager.activateQiInfusion(context.getAccessor(), context.getRef(), duration, bonus);
        spawnAtCaster(context, QI_PARTICLE_ID);
        context.sendMessage(Text.of("server.cultivation.technique.boundless_potential.playerMsg.activated")
                .param("bonus", String.valueOf(Math.round(bonus)))
                .param("duration", String.valueOf(Math.round(duration))));
    }

    // ---- burst machinery ----

    /**
     * Hits every target in {@code Radius} for {@code BaseDamage + DamagePerRealm * realm}, reports
     * the result to the caster and returns the total damage dealt.
     */
    private static float burst(@Nonnull TechniqueContext context, @Nonnull String techniqueId,
                               @Nonnull String particleId) {
        // The fallbacks 15, 4 and 6 apply only when a param is absent. Each rule in this class
        // whose effect calls burst supplies all three.
        float damage = context.scaled(context.getParam("BaseDamage", 15f)
                + context.getParam("DamagePerRealm", 4f) * context.getRealmIndex());
        int hits = strike(context, context.getParam("Radius", 6f), damage, particleId);
        // The key depends on whether anything was hit, such as
        // server.cultivation.technique.void_devour.playerMsg.miss when hits is 0.
        context.sendMessage(Text.of("server.cultivation.technique." + techniqueId
                        + ".playerMsg." + (hits > 0 ? "hit" : "miss"))
                .param("hits", String.valueOf(hits)));
        // The "damage dealt" basis the devour techniques drain - every body
        // hit * the per-body damage
        return damage * hits;
    }

    /**
     * Heals the caster for {@code percent} percent of the damage dealt; does nothing when either
     * is not positive.
     */
    private static void drainToCaster(@Nonnull TechniqueContext context, float damageDealt, float percent) {
        // A miss gives 0 dealt, so nothing is healed and no drained message is sent. A zero or
        // negative percent from config does the same.
        if (damageDealt <= 0f || percent <= 0f) {
            return;
        }

        // The percent is a whole-number percentage. For example, 50 dealt at 40 gives 50 * 0.4 =
        // 20 healed.
        float healed = damageDealt * (percent / 100f);
        healCaster(context, healed);
        context.sendMessage(Text.of("server.cultivation.technique.playerMsg.drained")
                .param("amount", String.valueOf(Math.round(healed))));
    }

    /**
     * This is the single heal path for every technique here. It heals through the context, then
     * marks the caster with the qi particle.
     */
    private static void healCaster(@Nonnull TechniqueContext context, float amount) {
        context.healSelf(amount);
        spawnAtCaster(context, QI_PARTICLE_ID);
    }

    /**
     * Damages every entity with stats within {@code radius} of the caster, except the caster, and
     * returns the number of entities hit.
     */
    private static int strike(@Nonnull TechniqueContext context, float radius, float damage, @Nonnull String particleId) {
        ComponentAccessor<EntityStore> accessor = context.getAccessor();
        Ref<EntityStore> casterRef = context.getRef();
        Vector3d origin = context.getPosition();
        // Without a caster position nothing is collected, damaged or spawned, and the 0 returned
        // makes burst report a miss.
        if (origin == null) {
            return 0;
        }

        // The damage cause comes from the rule attached to the context, not from the technique id
        // passed to burst.
        int causeIndex = resolveDamageCauseIndex(context.getRule().getDamageType());
        // The list is a thread-local reused across calls, so it is filled in place by collect and
        // read before anything else on this thread can refill it.
        List<Ref<EntityStore>> nearby = SpatialResource.getThreadLocalReferenceList();
        accessor.getResource(EntityModule.get().getEntitySpatialResourceType())
                .getSpatialStructure()
                .collect(origin, radius, nearby);

        int hits = 0;
        // Begin and end bracket the whole loop, and the finally block closes the tracker even if
        // executeDamage throws partway through.
        AreaEffectHitTracker.beginAreaEffect();
        try {
            for (Ref<EntityStore> targetRef : nearby) {
                // The caster is matched by index, so standing inside its own radius never hurts
                // it. Refs that are no longer valid are skipped.
                if (!targetRef.isValid() || targetRef.getIndex() == casterRef.getIndex()) {
                    continue;
                }
                // Only entities carrying an EntityStatMap are damaged or counted toward hits.
                if (accessor.getComponent(targetRef, EntityStatMap.getComponentType()) == null) {
                    continue;
                }
                // Each target gets the same flat damage with the caster as the entity source, so
                // the result is the total count and not a per-target sum.
                DamageSystems.executeDamage(targetRef, accessor,
                        new Damage(new Damage.EntitySource(casterRef), causeIndex, damage));
                hits++;
            }
        } finally {
            AreaEffectHitTracker.endAreaEffect();
        }

        // The particle is spawned at a copy of origin, even when no target was hit.
        context.spawnParticle(particleId, new Vector3d(origin));
        return hits;
    }

    private static void spawnAtCaster(@Nonnull TechniqueContext context, @Nonnull String particleId) {
        // With no position, the particle is simply skipped and no error is raised.
        Vector3d position = context.getPosition();
        if (position != null) {
            context.spawnParticle(particleId, position);
        }
    }

    @Nonnull
    private static final String LIGHTNING_PARTICLE_ID = "Lightning";
    @Nonnull
    private static final String BURST_PARTICLE_ID = "Impact_Sword_Basic";
    @Nonnull
    private static final String QI_PARTICLE_ID = "Cultivation_QiGathering";

    /** Falls back to the physical damage cause when the id is blank or unknown. */
    private static int resolveDamageCauseIndex(@Nullable String damageCauseId) {
        // A null or blank id, such as the empty strings some rules pass, skips the lookup and goes
        // straight to the physical fallback.
        if (damageCauseId != null && !damageCauseId.isBlank()) {
            int index = DamageCause.getAssetMap().getIndex(damageCauseId);
            // The asset map's getIndex returns Integer.MIN_VALUE for an id it does not know, so
            // that value also falls through to physical.
            if (index != Integer.MIN_VALUE) {
                return index;
            }
        }
        // The physical cause is looked up by its own id, so the result is an index in the same map
        // as the one above.
        return DamageCause.getAssetMap().getIndex(DamageCause.PHYSICAL.getId());
    }
}
