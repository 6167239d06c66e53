package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.TechniqueEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.TechniqueChargeComponent;
import plugin.siren.ECS.Meridian.MeridianInjury;
import plugin.siren.ECS.Technique.ChargedTechnique;
import plugin.siren.ECS.Technique.ChargedTechniqueEffect;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.ECS.Technique.TechniqueContext;
import plugin.siren.ECS.Technique.TechniqueEffect;
import plugin.siren.Utils.Config.MeridianConfig;
import plugin.siren.Utils.Config.TechniqueConfig;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;

/**
 * Charge-and-release engine for charged techniques.
 *
 * <p>Charging ramps a normalised charge ratio from 0 to 1 between the configured minimum and maximum
 * seconds while Qi is drained per second; on release the ratio resolves to a power multiplier and the
 * technique's charged payload runs. Overcharge-capable techniques can be held past the maximum, which
 * raises power, Qi drain and backfire odds.</p>
 *
 * <p>State is held in a {@link TechniqueChargeComponent}; this class exposes the pure helpers, the
 * lifecycle transitions, the release, and the per-tick body.</p>
 */
public final class TechniqueChargeManager {

    private TechniqueChargeManager() {}

    // ───────────────────────── charge curve ─────────────────────────

    /** Minimum seconds before a charge starts to ramp (default), before per-player modifiers. */
    public static float getMinSeconds(@Nonnull TechniqueRule rule) {
        return Math.max(0.0f, rule.getParam("ChargeMinSeconds", 0.5f));
    }

    /**
     * Seconds at which a charge reaches full (default), before per-player modifiers. Clamped to at
     * least {@code minSeconds + 0.1s} so the curve's denominator can never be zero or negative.
     */
    public static float getMaxSeconds(@Nonnull TechniqueRule rule) {
        float min = getMinSeconds(rule);
        // Example: ChargeMinSeconds 0.5 with ChargeMaxSeconds 0.3 yields 0.6, keeping max - min at
        // least 0.1 in ratioOf.
        return Math.max(min + 0.1f, rule.getParam("ChargeMaxSeconds", 5.0f));
    }

    /**
     * Minimum seconds after the per-player cultivation ({@code ChargeSeconds}) charge multiplier. The
     * meridian-injury charge penalty is not applied to the floor, only to the max.
     */
    public static float getMinSeconds(@Nonnull TechniqueRule rule,
            @Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        // Only the cultivation modifier scales the floor; the meridian-injury multiplier is
        // applied to the ceiling alone.
        return getMinSeconds(rule) * CultivationModifiers.chargeSeconds(accessor, ref);
    }

    /**
     * Maximum seconds after the per-player cultivation ({@code ChargeSeconds}) charge multiplier, kept
     * above the scaled floor, and then multiplied by the meridian-injury charge-seconds multiplier.
     */
    public static float getMaxSeconds(@Nonnull TechniqueRule rule,
            @Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        float modifier = CultivationModifiers.chargeSeconds(accessor, ref);
        // The scaled ceiling is kept at least 0.05s above the scaled floor so ratioOf's
        // denominator stays positive. Example: modifier 0.5, min 0.5s, max 5s gives floor 0.25s
        // and ceiling max(0.30, 2.5) = 2.5s.
        float max = Math.max(getMinSeconds(rule) * modifier + 0.05f, getMaxSeconds(rule) * modifier);
        // The injury multiplier is applied after the 0.05s margin, so the result is not re-checked
        // against the floor.
        return max * MeridianInjuryManager.getChargeSecondsMultiplier(accessor, ref);
    }

    /** Qi drained per second while charging (default). Zero disables the drain. */
    public static float getQiPerSecond(@Nonnull TechniqueRule rule) {
        return Math.max(0.0f, rule.getParam("ChargeQiPerSecond", 10.0f));
    }

    /** Final power multiplier at a full charge (default) — ratio 1.0 resolves to this. */
    public static float getPowerAtFull(@Nonnull TechniqueRule rule) {
        // The floor of 1.0 means a charged release is never weaker than the uncharged multiplier.
        return Math.max(1.0f, rule.getParam("ChargePowerAtFull", 3.0f));
    }

    /** How far the player can drift from the charge anchor before the charge is disturbed (default). */
    public static float getMoveTolerance(@Nonnull TechniqueRule rule) {
        // The 0.5 floor prevents a tiny or negative tolerance from disturbing a charge on any
        // movement.
        return Math.max(0.5f, rule.getParam("ChargeMoveTolerance", 2.5f));
    }

    /**
     * How long, in seconds, a charge can keep overcharging (past the max ceiling and the config's
     * grace window) before it is forcibly released (default). Zero means the technique is not
     * overcharge-capable at all.
     */
    public static float getOverchargeMaxSeconds(@Nonnull TechniqueRule rule) {
        return Math.max(0.0f, rule.getParam("OverchargeMaxSeconds", 0.0f));
    }

    /**
     * Whether {@code rule}'s charge can overcharge — both turned on globally in config
     * ({@link TechniqueConfig#isOverchargeEnabled()}) AND a positive
     * {@link #getOverchargeMaxSeconds(TechniqueRule) OverchargeMaxSeconds} param for this
     * technique. Otherwise charging clamps at 1.0 and auto-releases at the max ceiling.
     */
    public static boolean isOverchargeCapable(@Nonnull TechniqueRule rule) {
        return Cultivation.getTechniqueConfig().get().isOverchargeEnabled()
                && getOverchargeMaxSeconds(rule) > 0.0f;
    }

    /**
     * Final power multiplier at a full ({@code overcharge == 1}) overcharge (default: the technique's
     * own {@code ChargePowerAtFull}). Clamped to at least 1.0, matching {@link #getPowerAtFull}'s
     * own floor.
     */
    public static float getOverchargePowerAtFull(@Nonnull TechniqueRule rule) {
        return Math.max(1.0f, rule.getParam("OverchargePowerAtFull", getPowerAtFull(rule)));
    }

    /**
     * How deep past the max ceiling and grace window a charge running for {@code seconds} is, on a
     * 0..1 scale (0 = not overcharging at all).
     */
    public static float getOverchargeDepth(@Nonnull TechniqueRule rule,
            @Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
            float seconds) {
        return getOverchargeDepth(rule, seconds, isOverchargeCapable(rule),
                getMaxSeconds(rule, accessor, ref));
    }

    /**
     * Overcharge accumulates ({@code overcharge > 0}) only while the charge is held past BOTH the
     * max ceiling AND the config's grace window
     * ({@link TechniqueConfig#getOverchargeGraceSeconds()}); always 0 for techniques that aren't
     * overcharge-capable.
     */
    private static float getOverchargeDepth(@Nonnull TechniqueRule rule, float seconds,
            boolean overchargeCapable, float maxSeconds) {
        if (!overchargeCapable) return 0.0f;
        float graceSeconds = Cultivation.getTechniqueConfig().get().getOverchargeGraceSeconds();
        float secondsPastCeiling = seconds - maxSeconds;
        // Overcharge only starts once the time past the ceiling exceeds the grace window. Example:
        // max 5s, grace 1s, OverchargeMaxSeconds 4s, held 8s gives past 3s and depth (3 - 1) / 4 =
        // 0.5.
        if (secondsPastCeiling <= graceSeconds) return 0.0f;
        float overchargeMax = getOverchargeMaxSeconds(rule);
        // The division relies on overchargeCapable implying OverchargeMaxSeconds > 0, which
        // isOverchargeCapable requires; a true flag with a zero length would divide by zero.
        return Math.max(0.0f, Math.min(1.0f,
                (secondsPastCeiling - graceSeconds) / overchargeMax));
    }

    /** True when a charge has overcharged for its full overcharge length past the grace window. */
    private static boolean isOverchargeTimeExhausted(@Nonnull TechniqueRule rule, float seconds,
            boolean overchargeCapable, float maxSeconds) {
        if (!overchargeCapable) return false;
        float graceSeconds = Cultivation.getTechniqueConfig().get().getOverchargeGraceSeconds();
        float secondsPastCeiling = seconds - maxSeconds;
        // Same numbers as getOverchargeDepth: with max 5s, grace 1s and length 4s, this becomes
        // true at 10s, the moment depth reaches 1.
        return secondsPastCeiling >= graceSeconds + getOverchargeMaxSeconds(rule);
    }

    /** Linear interpolation between two floats. */
    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    /**
     * Normalised charge ratio for a charge that has been running for {@code seconds}, using the
     * rule's unmodified floor/ceiling. Progresses linearly from {@code ChargeMinSeconds} to
     * {@code ChargeMaxSeconds}, clamped to 0..1.
     */
    public static float ratioOf(@Nonnull TechniqueRule rule, float seconds) {
        float min = getMinSeconds(rule);
        float max = getMaxSeconds(rule);
        // The denominator is at least 0.1 thanks to getMaxSeconds. Before the floor the ratio is
        // negative and clamps to 0.
        float ratio = (seconds - min) / (max - min);
        return Math.max(0.0f, Math.min(1.0f, ratio));
    }

    /**
     * Normalised charge ratio for a charge that has been running for {@code seconds}, using the
     * per-player-modifier-adjusted floor/ceiling (see {@link #getMinSeconds}/{@link #getMaxSeconds}).
     */
    public static float ratioOf(@Nonnull TechniqueRule rule, float seconds,
            @Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        return ratioOf(seconds, getMinSeconds(rule, accessor, ref), getMaxSeconds(rule, accessor, ref));
    }

    /**
     * The normalised charge ratio for {@code seconds} on a linear min/max curve, clamped to 0..1.
     */
    public static float ratioOf(float seconds, float minSeconds, float maxSeconds) {
        // The caller must pass maxSeconds greater than minSeconds; there is no clamp on the
        // denominator here.
        float ratio = (seconds - minSeconds) / (maxSeconds - minSeconds);
        return Math.max(0.0f, Math.min(1.0f, ratio));
    }

    /**
     * Builds the {@link ChargedTechniqueEffect.Charge} snapshot for a charge that has been running
     * for {@code seconds}: ratio, the power multiplier it resolves to, and whether it is at full.
     */
    @Nonnull
    public static ChargedTechniqueEffect.Charge chargeOf(@Nonnull TechniqueRule rule, float seconds) {
        float ratio = ratioOf(rule, seconds);
        // Example: ChargePowerAtFull 3 with ratio 0.5 gives power 1 + 2 * 0.5 = 2.0.
        float power = 1.0f + (getPowerAtFull(rule) - 1.0f) * ratio;
        return new ChargedTechniqueEffect.Charge(seconds, ratio, power, ratio >= 1.0f);
    }

    /**
     * Overcharge-aware variant of {@link #chargeOf(TechniqueRule, float)} using the per-player
     * floor/ceiling. Without overcharge the power follows the same curve; once overcharging,
     * {@code power} ramps from {@code PowerAtFull} up to {@code OverchargePowerAtFull}, and
     * {@code isFull()} is true.
     */
    @Nonnull
    public static ChargedTechniqueEffect.Charge chargeOf(@Nonnull TechniqueRule rule, float seconds,
            @Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        float ratio = ratioOf(rule, seconds, accessor, ref);
        float overcharge = getOverchargeDepth(rule, accessor, ref, seconds);
        // The overcharge ramp starts at PowerAtFull, so power is continuous as the charge passes
        // the grace window. Example: 3 to 5 at depth 0.5 gives 4.
        float power = overcharge > 0.0f
                ? lerp(getPowerAtFull(rule), getOverchargePowerAtFull(rule), overcharge)
                : 1.0f + (getPowerAtFull(rule) - 1.0f) * ratio;
        // Overcharge depth is only non-zero past the ceiling, where the ratio is already 1, so
        // isFull stays true throughout.
        return new ChargedTechniqueEffect.Charge(seconds, ratio, power, ratio >= 1.0f || overcharge > 0.0f, overcharge);
    }

    // ───────────────────────── state + lifecycle ─────────────────────────

    /** Lazily gets or creates the {@link TechniqueChargeComponent} for an entity. */
    @Nonnull
    public static TechniqueChargeComponent getOrCreate(
            @Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        TechniqueChargeComponent component = accessor.getComponent(ref, TechniqueChargeComponent.getComponentType());
        if (component == null) {
            component = new TechniqueChargeComponent();
            accessor.putComponent(ref, TechniqueChargeComponent.getComponentType(), component);
        }
        return component;
    }

    /**
     * Marks a player as now charging {@code context}'s technique. Records the anchor position and
     * start instant, replacing any charge of a different technique, clears the technique's last-used
     * time, and plays the first charge cue.
     */
    public static void begin(@Nonnull TechniqueContext context) {
        ComponentAccessor<EntityStore> accessor = context.getAccessor();
        Ref<EntityStore> ref = context.getRef();
        Technique technique = context.getTechnique();

        TechniqueChargeComponent component = getOrCreate(accessor, ref);

        // Single-slot guard: abandon a different cast in progress.
        if (component.isCharging() && !component.isCharging(technique.getId())) {
            Technique previous = Technique.fromId(component.getTechniqueId());
            if (previous != null) {
                context.sendMessage(Text.of(
                        "server.cultivation.technique.charge.playerMsg.abandoned")
                        .param("technique", previous.toNameMessage()));
            }
        }

        Vector3d position = context.getPosition();
        // Without a position the anchor is the origin, so later ticks measure drift from the
        // origin.
        double ax = position == null ? 0.0 : position.x();
        double ay = position == null ? 0.0 : position.y();
        double az = position == null ? 0.0 : position.z();
        component.begin(technique.getId(), System.currentTimeMillis(), ax, ay, az);

        // The last-used time stays 0 while charging; end() stamps the real time when the charge
        // finishes.
        TechniqueManager.getOrCreate(accessor, ref).setLastUsedMillis(technique.getId(), 0L);

        if (position != null) {
            // The position is copied before it is passed to the particle call.
            ParticleUtil.spawnParticleEffect(CHARGE_PARTICLE_ID, new Vector3d(position), accessor);
        }
        context.sendMessage(Text.of(
                "server.cultivation.technique.charge.playerMsg.gathering")
                .param("technique", technique.toNameMessage()));
        refreshHud(accessor, ref);
    }

    /** How a charge ended. */
    public enum EndReason {
        /** Player released the charge — fires. */
        RELEASED,
        /** Charge reached the max ceiling and auto-released. */
        FULL,
        /** Too little Qi remained to keep charging — auto-releases. */
        EXHAUSTED,
        /** Player moved out of range (disturbed) — no payload. */
        DISTURBED,
        /** Charge ended without firing for any other reason. */
        ABORTED,
        /** Released while overcharging, or held for the full overcharge length — fires at overcharge
         *  power with overcharge-aware backfire odds, see {@link #end}. */
        OVERCHARGED
    }

    /**
     * Ends the current charge. Clears the state, sets the technique's last-used time to now, rolls
     * any backfire, then either fires the technique at the accumulated charge
     * (RELEASED/FULL/EXHAUSTED/OVERCHARGED) or ends without a payload (DISTURBED/ABORTED).
     *
     * @return true iff the charge fired its payload.
     */
    public static boolean end(@Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref, @Nullable PlayerRef playerRef, @Nonnull EndReason reason) {
        TechniqueChargeComponent component = accessor.getComponent(ref, TechniqueChargeComponent.getComponentType());
        // Ending when nothing is charging is a no-op returning false, so repeated end calls are
        // harmless.
        if (component == null || !component.isCharging()) return false;

        Technique technique = Technique.fromId(component.getTechniqueId());
        float chargeSeconds = component.getChargeSeconds(System.currentTimeMillis());
        float qiSpent = component.getQiSpent();
        // Time and Qi spent are read before clear() wipes them. Clearing first means a re-entrant
        // end() or getCharging() from the payload sees no active charge.
        component.clear();

        if (technique == null) {
            refreshHud(accessor, ref);
            return false;
        }
        TechniqueRule rule = TechniqueManager.getRule(technique);
        // Stamped for every outcome of a known technique, including DISTURBED and ABORTED, and
        // before the payload, player validity and backfire checks.
        TechniqueManager.getOrCreate(accessor, ref).setLastUsedMillis(technique.getId(), System.currentTimeMillis());

        // A null playerRef is resolved from the entity so messages and the payload can still reach
        // the player.
        if (playerRef == null) playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());

        float overcharge = getOverchargeDepth(rule, accessor, ref, chargeSeconds);
        // Only a player release is promoted to OVERCHARGED. EXHAUSTED keeps its reason while
        // overcharging, but the depth is still passed on and raises its backfire odds. FULL never
        // co-occurs, because tick only emits FULL for techniques that can't overcharge.
        EndReason effectiveReason = (reason == EndReason.RELEASED && overcharge > 0.0f)
                ? EndReason.OVERCHARGED : reason;

        // Backfire odds depend on the end reason and the overcharge depth — see rollBackfire.
        rollBackfire(accessor, ref, playerRef, rule, effectiveReason, overcharge);

        // Backfire is rolled before this decision, so a DISTURBED or ABORTED end while
        // overcharging can still injure: its base is 0, but the overcharge ramp in rollBackfire
        // still applies.
        boolean fires = effectiveReason == EndReason.RELEASED || effectiveReason == EndReason.FULL
                || effectiveReason == EndReason.EXHAUSTED || effectiveReason == EndReason.OVERCHARGED;
        if (!fires) {
            if (playerRef != null && playerRef.isValid()) {
                playerRef.sendMessage(Text.of(
                        effectiveReason == EndReason.DISTURBED
                                ? "server.cultivation.technique.charge.playerMsg.scattered"
                                : "server.cultivation.technique.charge.playerMsg.aborted")
                        .param("technique", technique.toNameMessage()));
            }
            refreshHud(accessor, ref);
            return false;
        }

        // Charges whose technique has no charged payload (rule flagged as charged only) stop here
        // and return false, after the last-used time and backfire have already been applied.
        ChargedTechniqueEffect payload = payloadOf(technique);
        if (payload == null) {
            refreshHud(accessor, ref);
            return false;
        }

        ChargedTechniqueEffect.Charge charge = chargeOf(rule, chargeSeconds, accessor, ref);

        // A missing or offline player gets no payload, but the last-used time and any backfire
        // roll above still stand.
        if (playerRef == null || !playerRef.isValid()) {
            refreshHud(accessor, ref);
            return false;
        }

        // An overcharged release also reports how deep the overcharge went.
        if (effectiveReason == EndReason.OVERCHARGED) {
            playerRef.sendMessage(Text.of(
                    "server.cultivation.technique.charge.playerMsg.overchargeReleased")
                    .param("technique", technique.toNameMessage())
                    .param("percent", Math.round(charge.overcharge() * 100.0f)));
        }

        Vector3d position = positionOf(accessor, ref);
        if (position != null) {
            // Scale runs 1 to 3, volume 0.6 to 1.0 and pitch 0.9 to 1.2 as the ratio goes 0 to 1.
            float scale = 1.0f + charge.ratio() * 2.0f;
            ParticleUtil.spawnParticleEffect(RELEASE_PARTICLE_ID, new Vector3d(position), 0, 0, 0, scale, 0, accessor);
            playSound(accessor, position, RELEASE_SOUND_EVENT_ID, 0.6f + charge.ratio() * 0.4f,
                    0.9f + charge.ratio() * 0.3f);
        }

        TechniqueContext fireContext = new TechniqueContext(accessor, ref, playerRef, technique, rule);
        // Throwable is caught so a failing payload still counts as used: mastery, the perform
        // event and the HUD refresh below still run, and end returns true.
        try {
            payload.execute(fireContext, charge);
        } catch (Throwable throwable) {
            Cultivation.LOGGER.atWarning().withCause(throwable)
                .log("Charged technique effect '" + technique.getId() + "' threw on release.");
        }

        TechniqueMasteryManager.onTechniqueUsed(accessor, ref, playerRef, technique, rule);
        // Reports the base QiCost plus the Qi drained while charging.
        TechniqueEvents.fireTechniquePerform(
                new TechniqueEvents.TechniquePerformEvent(ref, playerRef, technique, rule.getQiCost() + qiSpent));
        refreshHud(accessor, ref);
        return true;
    }

    /**
     * Rolls a meridian backfire for a charge ending now. The base chance is
     * {@link MeridianConfig#getBackfireChanceFull()} for {@code FULL}/{@code OVERCHARGED},
     * {@link MeridianConfig#getBackfireChanceExhausted()} for {@code EXHAUSTED}, and 0 otherwise.
     * While overcharging, the chance is at least the full-charge chance ramped linearly toward
     * {@link MeridianConfig#getBackfireChanceOverchargedAtMax()} at {@code overcharge == 1}. The
     * result is scaled by {@code (2 - masteryFraction)} and zeroed for admin bypass. A landed
     * injury at or beyond {@link MeridianConfig#getBackfireOverchargeDoubleThreshold()} rolls a
     * second time.
     */
    private static void rollBackfire(@Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref, @Nullable PlayerRef playerRef,
            @Nonnull TechniqueRule rule, @Nonnull EndReason reason, float overcharge) {
        if (!MeridianInjuryManager.isEnabled()) return;
        // Techniques can opt out of backfires via the NoBackfire param.
        if (rule.getParam("NoBackfire", 0.0f) > 0.0f) return;
        MeridianConfig cfg = Cultivation.getMeridianConfig().get();
        float base;
        switch (reason) {
            case FULL -> base = cfg.getBackfireChanceFull();
            case EXHAUSTED -> base = cfg.getBackfireChanceExhausted();
            case OVERCHARGED -> base = cfg.getBackfireChanceFull();
            default -> base = 0.0f;
        }
        // While overcharging, the overcharge ramp can only raise the reason's base chance.
        float chance;
        if (overcharge > 0.0f) {
            // The ramp starts at the full-charge chance, not the reason's base, so overcharge
            // depth 0+ begins at full-charge odds. Example: full 0.1, at-max 0.5, depth 0.5 gives
            // 0.3.
            float overchargeTerm = cfg.getBackfireChanceFull() + (cfg.getBackfireChanceOverchargedAtMax()
                    - cfg.getBackfireChanceFull()) * overcharge;
            chance = Math.max(base, overchargeTerm);
        } else {
            chance = base;
        }
        if (chance <= 0.0f) return;
        // The multiplier runs from 2.0 for a novice to 1.0 at the top mastery stage. Example: a
        // chance of 0.3 at stage 0 becomes 0.6.
        chance *= (2.0f - getMasteryLadderFraction(accessor, ref, rule));
        // Either the player handle or the entity can trigger the bypass; checked after the mastery
        // scaling, so it zeroes the final chance.
        if (AdminBypass.isActive(playerRef) || AdminBypass.isActive(accessor, ref)) chance = 0.0f;
        if (chance <= 0.0f) return;
        MeridianInjury injury = MeridianInjuryManager.roll(accessor, ref, playerRef,
                MeridianInjuryManager.InjuryPool.TECHNIQUE_BACKFIRE, chance, "techniqueBackfire",
                overcharge);
        // Deep overcharge: once the first backfire landed, a second roll at full chance.
        MeridianInjury secondInjury = null;
        // The second roll only happens when the first one landed, and at chance 1.0, so past the
        // threshold one backfire always brings a second roll.
        if (injury != null && overcharge >= cfg.getBackfireOverchargeDoubleThreshold()) {
            secondInjury = MeridianInjuryManager.roll(accessor, ref, playerRef,
                    MeridianInjuryManager.InjuryPool.TECHNIQUE_BACKFIRE, 1.0f, "techniqueBackfire",
                    overcharge);
        }
        // Overcharge-specific message for a backfire that actually landed.
        if (injury != null && overcharge > 0.0f && playerRef != null && playerRef.isValid()) {
            if (secondInjury != null) {
                playerRef.sendMessage(Text.of(
                        "server.cultivation.technique.charge.playerMsg.overchargeBackfireDouble")
                        .param("injury1", Text.of(injury.getNameKey()))
                        .param("injury2", Text.of(secondInjury.getNameKey())));
            } else {
                playerRef.sendMessage(Text.of(
                        "server.cultivation.technique.charge.playerMsg.overchargeBackfireSingle")
                        .param("injury", Text.of(injury.getNameKey())));
            }
        }
    }

    /**
     * How far along {@code rule}'s technique's mastery ladder the caster currently is, as a 0..1
     * fraction of the ladder's top stage ({@link TechniqueMasteryManager#getMaxStageIndex()}); 1.0
     * when there is no ladder. The backfire chance is scaled by {@code (2.0f - fraction)}: doubled
     * for a fresh novice, unchanged at the top stage.
     */
    private static float getMasteryLadderFraction(@Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref, @Nonnull TechniqueRule rule) {
        int maxStage = TechniqueMasteryManager.getMaxStageIndex();
        // A ladder with no stages above 0 gives fraction 1.0, so the backfire multiplier is 1.0.
        if (maxStage <= 0) return 1.0f;
        int stage = TechniqueMasteryManager.getStageIndex(accessor, ref, rule.getId());
        // Example: stage 2 of max stage 4 gives 0.5, so the backfire chance is multiplied by 1.5.
        return Math.max(0.0f, Math.min(1.0f, (float) stage / (float) maxStage));
    }

    /**
     * Releases the current charge. Thin wrapper over {@link #end} pinned to
     * {@link EndReason#RELEASED}.
     *
     * @return true iff the charge fired its payload.
     */
    public static boolean release(@Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref, @Nullable PlayerRef playerRef) {
        return end(accessor, ref, playerRef, EndReason.RELEASED);
    }

    /**
     * One tick of an active charge: technique/system checks, the disturbed check, the per-second Qi
     * drain (raised while overcharging), the auto-release at the max ceiling (or at the end of the
     * overcharge window for overcharge-capable techniques), and the charge cues.
     */
    public static void tick(float dt, @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref, @Nonnull TechniqueChargeComponent charge,
            @Nullable PlayerRef playerRef) {
        Technique technique = Technique.fromId(charge.getTechniqueId());
        if (technique == null) {
            end(accessor, ref, playerRef, EndReason.ABORTED);
            return;
        }
        TechniqueRule rule = TechniqueManager.getRule(technique);
        // Disabling the rule or the whole system mid-charge aborts it without a payload on the
        // next tick.
        if (!rule.isEnabled() || !TechniqueManager.isSystemEnabled()) {
            end(accessor, ref, playerRef, EndReason.ABORTED);
            return;
        }

        // Disturbed check — measured against the anchor recorded when the charge began.
        Vector3d position = positionOf(accessor, ref);
        if (position != null) {
            double dx = position.x() - charge.getAnchorX();
            double dy = position.y() - charge.getAnchorY();
            double dz = position.z() - charge.getAnchorZ();
            float tolerance = getMoveTolerance(rule);
            // Squared distances are compared to avoid a square root. Example: tolerance 2.5 allows
            // up to 6.25 squared blocks of drift from the anchor.
            if (dx * dx + dy * dy + dz * dz > tolerance * tolerance) {
                end(accessor, ref, playerRef, EndReason.DISTURBED);
                return;
            }
        }

        CultivationComponent cultivation = accessor.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation == null) {
            end(accessor, ref, playerRef, EndReason.ABORTED);
            return;
        }

        // Elapsed time comes from the wall clock since begin, not from summing dt, so the curve
        // doesn't depend on tick rate.
        float seconds = charge.getChargeSeconds(System.currentTimeMillis());

        boolean overchargeCapable = isOverchargeCapable(rule);
        float minSeconds = getMinSeconds(rule, accessor, ref);
        float maxSeconds = getMaxSeconds(rule, accessor, ref);
        float overcharge = getOverchargeDepth(rule, seconds, overchargeCapable, maxSeconds);

        // One-time chat explainer the first time a player overcharges (latched in
        // CultivationSettingsComponent).
        if (overcharge > 0.0f && playerRef != null && playerRef.isValid()) {
            CultivationSettingsComponent settings = accessor.getComponent(ref,
                    CultivationSettingsComponent.getComponentType());
            // The flag is set before messaging, so the explainer is sent at most once per player
            // settings component.
            if (settings != null && !settings.hasSeenOvercharge()) {
                settings.setSeenOvercharge(true);
                playerRef.sendMessage(Text.of(
                        "server.cultivation.technique.charge.playerMsg.overchargeExplainer"));
            }
        }

        // Base per-second drain, scaled while overcharging by lerping toward
        // OverchargeQiDrainMultiplierAtMax with the overcharge depth.
        float qiPerSecond = getQiPerSecond(rule);
        if (overcharge > 0.0f) {
            // Example: 10 Qi/s with an at-max multiplier of 3 at depth 0.5 drains 10 * 2 = 20
            // Qi/s.
            qiPerSecond *= lerp(1.0f,
                    Cultivation.getTechniqueConfig().get().getOverchargeQiDrainMultiplierAtMax(),
                    overcharge);
        }
        float drain = qiPerSecond * dt;
        if (drain > 0.0f) {
            // If this tick's drain can't be paid in full, none is taken and the charge releases as
            // EXHAUSTED, which still fires.
            if (cultivation.getQi() < drain) {
                end(accessor, ref, playerRef, EndReason.EXHAUSTED);
                return;
            }
            cultivation.setQi(Math.max(0.0f, cultivation.getQi() - drain));
            // The drain is taken before the auto-release check, so the final tick's Qi is included
            // in qiSpent.
            charge.addQiSpent(drain);
        }

        // Auto-release. Without overcharge the charge releases FULL at the max ceiling; with it, the
        // charge is forcibly released OVERCHARGED once the overcharge window has run out.
        if (overchargeCapable) {
            // Overcharge-capable charges don't release at the ceiling; they are held until grace
            // plus the overcharge length has passed.
            if (isOverchargeTimeExhausted(rule, seconds, overchargeCapable, maxSeconds)) {
                end(accessor, ref, playerRef, EndReason.OVERCHARGED);
                return;
            }
        } else if (seconds >= maxSeconds) {
            end(accessor, ref, playerRef, EndReason.FULL);
            return;
        }

        pulse(accessor, ref, playerRef, charge, position, seconds, minSeconds, maxSeconds, overcharge);
        refreshHud(accessor, ref, cultivation);
    }

    // ───────────────────────── visual + audio cues ─────────────────────────

    /** Particle effect id for the charge pulse. */
    private static final String CHARGE_PARTICLE_ID = "Cultivation_QiGathering";

    /** Particle effect id for the release flare. */
    private static final String RELEASE_PARTICLE_ID = "Cultivation_AdvancementBeam";

    /** Charge-pulse sound. */
    private static final String CHARGE_SOUND_EVENT_ID = "SFX_Bow_T2_Signature_Nock";

    /** Release sound. */
    private static final String RELEASE_SOUND_EVENT_ID = "SFX_Avatar_Powers_Enable";

    /**
     * Interval between charging pulses (particle + sound), seconds. Halved while overcharging — see
     * {@link #OVERCHARGE_PARTICLE_GROWTH}/{@link #OVERCHARGE_PITCH_BOOST} for the matching
     * per-pulse intensity ramp.
     */
    private static final float PULSE_INTERVAL_SECONDS = 0.5f;

    /** Number of charge cue steps. */
    public static final int CHARGE_STEPS = 4;

    /** Particle scale boost at overcharge == 1 (on top of the base {@code 0.8f + ratio * 1.7f} curve). */
    private static final float OVERCHARGE_PARTICLE_GROWTH = 1.5f;
    /** Pitch boost at overcharge == 1 (on top of the base rising {@code 0.7f + ratio * 0.8f} curve). */
    private static final float OVERCHARGE_PITCH_BOOST = 0.6f;

    /** Plays a growing particle pulse and a pitch-rising sound once per newly reached pulse interval. */
    private static void pulse(@Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref, @Nullable PlayerRef playerRef,
            @Nonnull TechniqueChargeComponent charge, @Nullable Vector3d position,
            float seconds, float minSeconds, float maxSeconds, float overcharge) {
        // The interval is halved while overcharging. Because the announced step is a count of
        // intervals, switching to the half step roughly doubles the count, so a pulse fires
        // straight away. Example: 6.1s is step 12 normally but 24 at 0.25s.
        float step = overcharge > 0.0f ? PULSE_INTERVAL_SECONDS * 0.5f : PULSE_INTERVAL_SECONDS;
        int now = (int) (seconds / step);
        // At most one pulse fires per tick, even if several intervals passed since the last one.
        if (now <= charge.getAnnouncedStep()) return;
        charge.setAnnouncedStep(now);

        // This ratio uses the per-player floor and ceiling passed in from tick, including the
        // injury multiplier.
        float ratio = ratioOf(seconds, minSeconds, maxSeconds);
        if (position != null) {
            // Scale and pitch rise with the charge ratio, with a further boost while overcharging.
            float scale = 0.8f + ratio * 1.7f + overcharge * OVERCHARGE_PARTICLE_GROWTH;
            ParticleUtil.spawnParticleEffect(CHARGE_PARTICLE_ID, new Vector3d(position), 0, 0, 0, scale, 0, accessor);
            float pitch = 0.7f + ratio * 0.8f + overcharge * OVERCHARGE_PITCH_BOOST;
            playSound(accessor, position, CHARGE_SOUND_EVENT_ID, 0.25f + ratio * 0.45f, pitch);
        }
    }

    /** Resolves a sound-event id to its asset index and plays it at a world position. */
    private static void playSound(@Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Vector3d position, @Nonnull String soundEventId, float volume, float pitch) {
        int index = SoundEvent.getAssetMap().getIndex(soundEventId);
        // Integer.MIN_VALUE is the asset map's result for an unknown id; the sound is silently
        // skipped.
        if (index == Integer.MIN_VALUE) return; // unresolvable id → skip
        SoundUtil.playSoundEvent3d(index, SoundCategory.SFX,
                position.x(), position.y(), position.z(), volume, pitch, accessor);
    }

    // ───────────────────────── helpers ─────────────────────────

    /** Extracts the charged payload of a technique, or null if it is not charged. */
    @Nullable
    public static ChargedTechniqueEffect payloadOf(@Nonnull Technique technique) {
        TechniqueEffect effect = technique.getEffect();
        return effect instanceof ChargedTechnique charged ? charged.getPayload() : null;
    }

    /** Whether a technique is a charged technique. */
    public static boolean isCharged(@Nonnull Technique technique) {
        // A rule can mark a technique as charged even without a charged payload; end() then
        // returns false without firing.
        return TechniqueManager.getRule(technique).isCharged() || payloadOf(technique) != null;
    }

    /** Returns the technique the player is currently charging, or null. */
    @Nullable
    public static Technique getCharging(@Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref) {
        TechniqueChargeComponent component = accessor.getComponent(ref, TechniqueChargeComponent.getComponentType());
        if (component == null || !component.isCharging()) return null;
        return Technique.fromId(component.getTechniqueId());
    }

    /** Returns a copy of the entity's world position, or null if none present. */
    @Nullable
    private static Vector3d positionOf(@Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref) {
        TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
        // A copy is returned, so callers can't alter the transform's own position.
        return transform == null ? null : new Vector3d(transform.getPosition());
    }

    /** Refreshes the HUD if the entity has a CultivationComponent, else no-ops. */
    private static void refreshHud(@Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref) {
        CultivationComponent cultivation = accessor.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation != null) refreshHud(accessor, ref, cultivation);
    }

    /** Pushes the current cultivation state to the HUD via CultivationManager. */
    private static void refreshHud(@Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref, @Nonnull CultivationComponent cultivation) {
        plugin.siren.Utils.CultivationManager.refreshHud(accessor, ref, cultivation);
    }
}
