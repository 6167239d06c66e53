/*
 * Defines five beast arts, each as a pair: a factory that builds a BeastArtRule carrying the art
 * id, a required realm, a cooldown, a damage type and tunable params, and an action that reads
 * those params back from a BeastArtContext, passing the same defaults to getParam. The two attack
 * arts share strikeAround, which damages every stat-bearing entity near the beast inside an
 * area-effect bracket and then reports the hit count through announce. The three support arts act
 * on the owner instead, applying iron-body reduction, adding qi or adding health. When the owner's
 * position is known they show a particle there, and then they send a parameterised message.
 */
package plugin.siren.ECS.Beast;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Config.BeastArtRule;
import plugin.siren.Utils.Config.TechniqueParam;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Oath.AreaEffectHitTracker;
import plugin.siren.Utils.TechniqueBuffManager;
import plugin.siren.Utils.Text;

/**
 * Built-in beast arts.
 *
 * <p>Each art pairs a {@link BeastArtRule} (id, required realm, cooldown, damage type, params) with an action that reads those same params, so editing a {@code *PerLevel} value changes the next cast directly.
 */
public final class BuiltInBeastArts {

	/**
	 * The two strike arts share one impact particle and the three support arts share a
	 * qi-gathering particle.
	 */
	private static final String EMBER_MAW_PARTICLE_ID = "Impact_Sword_Basic";
	private static final String RENDING_CLAW_PARTICLE_ID = "Impact_Sword_Basic";
	private static final String STONE_HIDE_PARTICLE_ID = "Cultivation_QiGathering";
	private static final String SPIRIT_SIPHON_PARTICLE_ID = "Cultivation_QiGathering";
	private static final String BEAST_SOUL_HOWL_PARTICLE_ID = "Cultivation_QiGathering";

	/**
	 * Only static members exist, so instances are prevented.
	 */
	private BuiltInBeastArts() {
	}

	/**
	 * The damage type "Fire" is resolved through resolveDamageCauseIndex on each strike.
	 */
	@Nonnull
	public static BeastArtRule emberMawRule() {
		return new BeastArtRule("ember_maw", true, "QI_CONDENSATION",
				14f, "Fire",
				new TechniqueParam[]{
						new TechniqueParam("Radius", 5f),
						new TechniqueParam("BaseDamage", 6f),
						new TechniqueParam("DamagePerLevel", 0.8f)
				});
	}

	/**
	 * Ember Maw - short-range fire bite.
	 */
	public static void emberMaw(@Nonnull BeastArtContext ctx) {
		float radius = ctx.getParam("Radius", 5f);
		// Damage is linear in beast level: at level 5 it is 6 + 0.8 × 5 = 10 per target.
		float damage = ctx.getParam("BaseDamage", 6f) + ctx.getParam("DamagePerLevel", 0.8f) * ctx.getBeastLevel();
		int hits = strikeAround(ctx, radius, damage, EMBER_MAW_PARTICLE_ID);
		announce(ctx, "ember_maw", hits);
	}

	/**
	 * The empty damage type is blank, so resolveDamageCauseIndex falls back to PHYSICAL.
	 */
	@Nonnull
	public static BeastArtRule rendingClawRule() {
		return new BeastArtRule("rending_claw", true, "BODY_REFINEMENT",
				9f, "",
				new TechniqueParam[]{
						new TechniqueParam("Radius", 3.5f),
						new TechniqueParam("BaseDamage", 4f),
						new TechniqueParam("DamagePerLevel", 0.6f)
				});
	}

	/**
	 * Rending Claw - short-range physical rake, scaling on beast level.
	 */
	public static void rendingClaw(@Nonnull BeastArtContext ctx) {
		float radius = ctx.getParam("Radius", 3.5f);
		// At level 10 this gives 4 + 0.6 × 10 = 10 damage.
		float damage = ctx.getParam("BaseDamage", 4f) + ctx.getParam("DamagePerLevel", 0.6f) * ctx.getBeastLevel();
		int hits = strikeAround(ctx, radius, damage, RENDING_CLAW_PARTICLE_ID);
		announce(ctx, "rending_claw", hits);
	}

	@Nonnull
	public static BeastArtRule stoneHideRule() {
		return new BeastArtRule("stone_hide", true, "FOUNDATION_ESTABLISHMENT",
				30f, "",
				new TechniqueParam[]{
						new TechniqueParam("DurationSeconds", 8f),
						new TechniqueParam("BaseReductionPercent", 10f),
						new TechniqueParam("ReductionPerLevel", 0.5f),
						new TechniqueParam("MaxReductionPercent", 35f)
				});
	}

	/**
	 * Stone Hide - iron-body damage reduction on the owner. Reuses {@code TechniqueBuffManager.activateIronBody}, so the owner takes reduced damage for the duration.
	 */
	public static void stoneHide(@Nonnull BeastArtContext ctx) {
		float reductionPct = ctx.getParam("BaseReductionPercent", 10f) + ctx.getParam("ReductionPerLevel", 0.5f) * ctx.getBeastLevel();
		// The cap applies after scaling. Level 20 gives 10 + 10 = 20 percent, which stays under
		// the cap, while level 60 gives 40, which is clamped to 35.
		reductionPct = Math.min(ctx.getParam("MaxReductionPercent", 35f), reductionPct);
		float duration = ctx.getParam("DurationSeconds", 8f);
		// The buff receives the unrounded percentage and duration, and rounding happens only for
		// the message below.
		TechniqueBuffManager.activateIronBody(ctx.getAccessor(), ctx.getOwnerRef(), duration, reductionPct);
		Vector3d origin = ctx.getOwnerPosition();
		if (origin != null) {
			ctx.spawnParticle(STONE_HIDE_PARTICLE_ID, origin);
		}
		ctx.sendMessage(Text.of("server.cultivation.beast.art.stone_hide.playerMsg.activated")
				.param("beast", BeastManager.nameOf(ctx.getBeast()))
				.param("reduction", String.valueOf(Math.round(reductionPct)))
				.param("duration", String.valueOf(Math.round(duration))));
	}

	@Nonnull
	public static BeastArtRule spiritSiphonRule() {
		return new BeastArtRule("spirit_siphon", true, "QI_CONDENSATION",
				45f, "",
				new TechniqueParam[]{
						new TechniqueParam("BaseQi", 8f),
						new TechniqueParam("QiPerLevel", 1.5f)
				});
	}

	/**
	 * Spirit Siphon - the beast adds qi to the owner's pool.
	 */
	public static void spiritSiphon(@Nonnull BeastArtContext ctx) {
		ComponentAccessor<EntityStore> accessor = ctx.getAccessor();
		CultivationComponent comp = accessor.getComponent(ctx.getOwnerRef(), CultivationComponent.getComponentType());
		// An owner without a cultivation component gets nothing: no qi, no particle and no
		// message.
		if (comp == null)
			return;
		// At level 4 the owner gains 8 + 1.5 × 4 = 14 qi.
		float qi = ctx.getParam("BaseQi", 8f) + ctx.getParam("QiPerLevel", 1.5f) * ctx.getBeastLevel();
		CultivationManager.addQi(accessor, ctx.getOwnerRef(), comp, qi, ctx.getPlayerRef());
		Vector3d origin = ctx.getOwnerPosition();
		if (origin != null) {
			ctx.spawnParticle(SPIRIT_SIPHON_PARTICLE_ID, origin);
		}
		ctx.sendMessage(Text.of("server.cultivation.beast.art.spirit_siphon.playerMsg.activated")
				.param("beast", BeastManager.nameOf(ctx.getBeast()))
				.param("qi", String.valueOf(Math.round(qi))));
	}

	@Nonnull
	public static BeastArtRule beastSoulHowlRule() {
		return new BeastArtRule("beast_soul_howl", true, "GOLDEN_CORE_FORMATION",
				60f, "",
				new TechniqueParam[]{
						new TechniqueParam("BaseHeal", 12f),
						new TechniqueParam("HealPerLevel", 1.2f)
				});
	}

	/**
	 * Beast Soul Howl - heals the owner.
	 */
	public static void beastSoulHowl(@Nonnull BeastArtContext ctx) {
		EntityStatMap stats = ctx.getAccessor().getComponent(ctx.getOwnerRef(), EntityStatMap.getComponentType());
		// Without a stat map the art ends silently before any heal, particle or message.
		if (stats == null)
			return;
		// At level 10 the heal is 12 + 1.2 × 10 = 24 health.
		float heal = ctx.getParam("BaseHeal", 12f) + ctx.getParam("HealPerLevel", 1.2f) * ctx.getBeastLevel();
		stats.addStatValue(DefaultEntityStatTypes.getHealth(), heal);
		Vector3d origin = ctx.getOwnerPosition();
		if (origin != null) {
			ctx.spawnParticle(BEAST_SOUL_HOWL_PARTICLE_ID, origin);
		}
		ctx.sendMessage(Text.of("server.cultivation.beast.art.beast_soul_howl.playerMsg.activated")
				.param("beast", BeastManager.nameOf(ctx.getBeast()))
				.param("amount", String.valueOf(Math.round(heal))));
	}

	// ------------------------------------------------------------------
	// Shared strike kernel
	// ------------------------------------------------------------------

	/**
	 * Damages every entity with stats within {@code radius} of the beast for {@code damage}, skipping the beast and its owner. Returns the number struck.
	 */
	private static int strikeAround(@Nonnull BeastArtContext ctx, float radius, float damage, @Nonnull String particleId) {
		ComponentAccessor<EntityStore> accessor = ctx.getAccessor();
		Ref<EntityStore> beastRef = ctx.getBeastRef();
		Ref<EntityStore> ownerRef = ctx.getOwnerRef();
		Vector3d origin = ctx.getBeastPosition();
		// With no beast position there are no hits and no particle. announce then reports a miss
		// only if the cast was commanded.
		if (origin == null)
			return 0;
		// The cause index is looked up once per cast and reused for every target.
		int damageCauseIndex = resolveDamageCauseIndex(ctx.getRule().getDamageType());
		List<Ref<EntityStore>> results = SpatialResource.getThreadLocalReferenceList();
		SpatialResource<Ref<EntityStore>, EntityStore> spatial = accessor.getResource(EntityModule.get().getEntitySpatialResourceType());
		// The spatial structure collects all refs within radius of the beast's position into
		// results, which the loop then filters.
		spatial.getSpatialStructure().collect(origin, radius, results);
		int hits = 0;
		// The tracker is opened before any damage and closed in finally. That way it is closed
		// even if executeDamage throws partway through the targets.
		AreaEffectHitTracker.beginAreaEffect();
		try {
			for (Ref<EntityStore> target : results) {
				if (!target.isValid())
					continue;
				// Beast and owner are excluded by comparing entity indices, so neither is ever
				// struck by its own art.
				if (target.getIndex() == beastRef.getIndex() || target.getIndex() == ownerRef.getIndex())
					continue;
				EntityStatMap targetStats = accessor.getComponent(target, EntityStatMap.getComponentType());
				if (targetStats == null) // Skip inert entities.
					continue;
				// Each event names the beast as its source and carries the full damage, with no
				// falloff by distance.
				Damage damageEvent = new Damage(new Damage.EntitySource(beastRef), damageCauseIndex, damage);
				DamageSystems.executeDamage(target, accessor, damageEvent);
				hits++;
			}
		} finally {
			AreaEffectHitTracker.endAreaEffect();
		}
		// The particle is spawned at a copy of the origin, and it appears whether or not anything
		// was hit.
		ctx.spawnParticle(particleId, new Vector3d(origin));
		return hits;
	}

	/**
	 * Reports a strike when it hit something or was commanded; uncommanded casts that hit nothing stay silent.
	 */
	private static void announce(@Nonnull BeastArtContext ctx, @Nonnull String artId, int hits) {
		// There are three outcomes. Zero hits on an uncommanded cast sends nothing, zero hits on a
		// commanded cast sends the miss message, and one or more hits always sends the hit
		// message.
		if (hits <= 0 && !ctx.isCommanded()) {
			return;
		}
		// The key is built from the art id, so each strike art needs both a hit entry and a miss
		// entry.
		ctx.sendMessage(Text.of("server.cultivation.beast.art." + artId + ".playerMsg." + (hits > 0 ? "hit" : "miss"))
				.param("beast", BeastManager.nameOf(ctx.getBeast()))
				.param("hits", String.valueOf(hits)));
	}

	/**
	 * Resolves a damage-cause id to its registered index, defaulting to PHYSICAL.
	 */
	private static int resolveDamageCauseIndex(@Nullable String damageCauseId) {
		// A null or blank id skips lookup and goes straight to PHYSICAL.
		if (damageCauseId != null && !damageCauseId.isBlank()) {
			int index = DamageCause.getAssetMap().getIndex(damageCauseId);
			// This code treats Integer.MIN_VALUE as an unknown id, so a misspelled damage type
			// also falls back to PHYSICAL.
			if (index != Integer.MIN_VALUE) {
				return index;
			}
		}
		return DamageCause.getAssetMap().getIndex(DamageCause.PHYSICAL.getId());
	}
}
