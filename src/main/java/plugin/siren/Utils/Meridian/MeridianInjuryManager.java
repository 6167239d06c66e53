package plugin.siren.Utils.Meridian;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationEvents;
import plugin.siren.API.MeridianEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.MeridianInjuryComponent;
import plugin.siren.ECS.Meridian.MeridianInjury;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Config.MeridianConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

/**
 * Static orchestrator for the meridian injury system: inflicting, deepening, curing and
 * recovering injuries, and exposing their gameplay multipliers.
 *
 * <p>The master checkbox is dominant. When it is off, the effect getters return the neutral
 * 1.0 and the inflict / roll / tick methods do nothing, while stored state is kept — flipping
 * it back on resumes the meridian consequences with no data loss.
 */
public final class MeridianInjuryManager {

    /** Which source pool an injury is rolled from. */
    public enum InjuryPool {
        /** Injuries marked as part of the tribulation pool. */
        TRIBULATION,
        /** Injuries marked as part of the Heart Devil pool. */
        HEART_DEVIL,
        /** Technique backfire, weighted by each injury's backfire weight. */
        TECHNIQUE_BACKFIRE
    }

    /**
     * Static-only holder.
     */
    private MeridianInjuryManager() {}

    /** Registers the Heart Devil trial listener that caps the composure drain. */
    public static void init() {
        // The listener applies the Spirit Fault drain multiplier on every Heart Devil trial pulse
        // while the master gate is on.
        CultivationEvents.onPreHeartDevilTrial(MeridianInjuryManager::capComposureDrain);
    }

    /**
     * Applies the Spirit Fault multiplier to a Heart Devil trial's composure drain. The combined
     * multiplier over the base drain (including any multipliers already applied) never exceeds
     * the configured cap.
     */
    private static void capComposureDrain(@Nonnull CultivationEvents.PreHeartDevilTrialEvent event) {
        if (!isEnabled()) return;
        Store<EntityStore> store = event.ref().getStore();
        if (store == null) return;
        float ownMultiplier = getComposureDrainMultiplier(store, event.ref());
        // A configured cap below 1 also makes the multiplier 1 or less, so Spirit Fault then
        // leaves the drain untouched.
        if (ownMultiplier <= 1.0f) return;

        BreakthroughConfig breakthroughConfig = Cultivation.getBreakthroughConfig().get();
        float base = breakthroughConfig.getHeartDevilComposureDrainPerPulse()
            * (0.5f + event.leanFraction());
        // With a zero or negative base the ratio above would divide by zero. Only this injury's
        // multiplier is applied here, with no combined cap.
        if (base <= 0.0f) {
            event.setComposureDrain(event.composureDrain() * ownMultiplier);
            return;
        }

        // Ratio of the drain as it arrives to the unmultiplied base, so multipliers applied by
        // earlier listeners count against the cap. Example: base 2, incoming drain 3 (1.5x so
        // far), own 1.8x, cap 2.5. The product 2.7 is clamped to 2.5, giving a drain of 5.
        float combinedSoFar = event.composureDrain() / base;
        float cap = Cultivation.getMeridianConfig().get().getComposureDrainMultiplierCap();
        // The cap bounds the whole product, not just this injury's share. If earlier multipliers
        // already exceed the cap, the drain is pulled back down to base * cap.
        float combined = Math.min(cap, combinedSoFar * ownMultiplier);
        event.setComposureDrain(base * combined);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Master gate
    // ─────────────────────────────────────────────────────────────────────────

    /** Reads the master checkbox. */
    public static boolean isEnabled() {
        return Cultivation.getMeridianConfig().get().isEnabled();
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Component access
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Returns the {@link MeridianInjuryComponent} for an entity without attaching one.
     * Returns null for the common case (entities without any meridian state yet) so callers
     * can treat absence as "no injuries" without forcing an auto-attach side effect.
     */
    @Nullable
    public static MeridianInjuryComponent getIfPresent(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref
    ) {
        return accessor.getComponent(ref, MeridianInjuryComponent.getComponentType());
    }

    /** True when the given entity currently carries the given injury. */
    public static boolean has(@Nullable MeridianInjuryComponent component, @Nonnull MeridianInjury injury) {
        // The timer alone defines "carried". A leftover magnitude with a zero timer counts as no
        // injury everywhere in this class.
        return component != null && component.getRemainingSeconds(injury) > 0.0f;
    }

    /** Returns the magnitude (0..1) or 0 if the injury is absent. */
    public static float magnitudeOf(@Nullable MeridianInjuryComponent component, @Nonnull MeridianInjury injury) {
        // Returns 0 rather than a stale stored magnitude once the timer has run out.
        return has(component, injury) ? component.getMagnitude(injury) : 0.0f;
    }

    /** Returns the stored recovery timer for one injury, or 0 if the injury is absent. */
    public static float remainingSecondsOf(@Nullable MeridianInjuryComponent component, @Nonnull MeridianInjury injury) {
        return has(component, injury) ? component.getRemainingSeconds(injury) : 0.0f;
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Inflict / deepen / cure
    // ─────────────────────────────────────────────────────────────────────────

    /** Inflicts (or deepens) an injury with no overcharge bias. */
    public static void inflict(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref,
        @Nullable PlayerRef playerRef,
        @Nonnull MeridianInjury injury,
        @Nonnull String cause
    ) {
        inflict(accessor, ref, playerRef, injury, cause, 0.0f);
    }

    /**
     * Applies a new injury OR deepens an existing one. Pre-event is cancellable; on cancel, no
     * state changes and no post-event / notification fires.
     *
     * <p>Two paths share this method:
     * <ul>
     *   <li><b>fresh</b> — player doesn't currently carry {@code injury}. Magnitude + timer are
     *       rolled from the config ranges; cap enforcement may redirect a fresh roll into a
     *       deepening of the shallowest already-carried injury.</li>
     *   <li><b>deepen</b> — player carries {@code injury}. Magnitude steps by the configured
     *       per-event amount up to the config max; timer extends by a fraction of a fresh roll
     *       up to the config recovery-timer max. Deepening does NOT consume a slot from the
     *       simultaneous-injury cap.</li>
     * </ul>
     *
     * @param overchargeDepth backfire overcharge depth in {@code [0,1]}. {@code 0} leaves the
     *                        magnitude untouched; higher values bias it toward the injury's
     *                        magnitude ceiling via
     *                        {@link MeridianConfig#getBackfireOverchargeMagnitudeBias()}.
     */
    public static void inflict(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref,
        @Nullable PlayerRef playerRef,
        @Nonnull MeridianInjury injury,
        @Nonnull String cause,
        float overchargeDepth
    ) {
        if (!isEnabled()) return;

        MeridianInjuryComponent component = accessor.getComponent(
            ref,
            MeridianInjuryComponent.getComponentType()
        );
        if (component == null) {
            component = new MeridianInjuryComponent();
            // Attached on first inflict so injury state has somewhere to live.
            accessor.putComponent(ref, MeridianInjuryComponent.getComponentType(), component);
        }
        MeridianConfig config = Cultivation.getMeridianConfig().get();

        // Decide fresh vs deepen vs simultaneous-cap-shallowest-deepen.
        boolean wasUninjured = countCarried(component) == 0;
        MeridianInjury target = injury;
        boolean deepening = component.getRemainingSeconds(injury) > 0.0f;
        boolean redirectedFromCap = false;
        // A fresh injury at the simultaneous cap is turned into a deepening of the shallowest
        // carried injury. An injury that is already carried always deepens and never counts
        // against the cap. With a cap of 0 and nothing carried, shallowest is null and the fresh
        // path runs.
        if (!deepening && countCarried(component) >= config.getMaxSimultaneousInjuries()) {
            MeridianInjury shallowest = shallowestCarried(component);
            if (shallowest != null) {
                target = shallowest;
                deepening = true;
                redirectedFromCap = true;
            }
        }

        float proposedRemaining;
        float proposedMagnitude;
        if (deepening) {
            // Extend by the configured fraction of a fresh duration roll, capped to the per-injury max.
            // Magnitude nudged up by the configured per-event step, capped to per-injury max.
            float freshDuration = rollDuration(config, target);
            // Example: 100 s remaining, fraction 0.5, fresh roll 200 s gives 200 s. That result is
            // then clamped to the injury's recovery max.
            float extension = config.getDeepenDurationFraction() * freshDuration;
            proposedRemaining = Math.min(component.getRemainingSeconds(target) + extension,
                config.getRecoveryMaxSeconds(target));
            // The config stores percent, so the ceiling is divided by 100 into the 0..1 magnitude
            // scale.
            float magnitudeCeiling = config.getMagnitudeMaxPercent(target) / 100.0f;
            proposedMagnitude = Math.min(component.getMagnitude(target) + config.getDeepenMagnitudeStepPercent(),
                magnitudeCeiling);
        } else {
            proposedMagnitude = rollMagnitude(config, target);
            proposedRemaining = rollDuration(config, target);
        }

        // Backfire-overcharge bias: scale the magnitude toward the per-injury max ceiling by
        // the overcharge depth times the configured bias factor. Applies to FRESH and DEEPEN both.
        float magnitudeBias = Math.max(0.0f,
            Math.min(1.0f, overchargeDepth * config.getBackfireOverchargeMagnitudeBias()));
        if (magnitudeBias > 0.0f) {
            float ceiling = config.getMagnitudeMaxPercent(target) / 100.0f;
            // Linear blend toward the ceiling. Because the bias is clamped to [0,1], the result
            // stays between the proposed value and the ceiling. Example: magnitude 0.3, ceiling
            // 0.8, bias 0.5 gives 0.3 + 0.5 * 0.5 = 0.55.
            proposedMagnitude = proposedMagnitude + (ceiling - proposedMagnitude) * magnitudeBias;
        }

        MeridianEvents.PreMeridianInjuryEvent preEvent = new MeridianEvents.PreMeridianInjuryEvent(
            ref, playerRef, target, cause, proposedMagnitude, proposedRemaining);
        if (!MeridianEvents.firePreMeridianInjury(preEvent)) return;

        // Listeners may rewrite both values freely, so they are clamped again before storing. A
        // duration of 0 stores the injury as not carried, because carried means timer > 0, yet it
        // still increments the ever-injured count.
        float finalMagnitude = Math.max(0.0f, Math.min(1.0f, preEvent.magnitude()));
        float finalRemaining = Math.max(0.0f, preEvent.durationSeconds());
        component.setMagnitude(target, finalMagnitude);
        component.setRemainingSeconds(target, finalRemaining);
        component.incrementEverInjuredCount();

        // Every inflict or deepen of Cracked Dantian (re)arms the Dantian spill.
        if (target == MeridianInjury.CRACKED_DANTIAN) {
            CultivationComponent cultivation = accessor.getComponent(
                ref,
                CultivationComponent.getComponentType()
            );
            if (cultivation != null) {
                armSpill(accessor, ref, playerRef, component, cultivation);
            }
        }

        MeridianEvents.fireMeridianInjury(
                new MeridianEvents.MeridianInjuryEvent(ref, playerRef, target, finalMagnitude, finalRemaining)
        );

        // Player notification — distinct messages for fresh, deepen, and the
        // simultaneous-cap-redirected-deepen path.
        if (playerRef != null && playerRef.isValid()) {
            if (wasUninjured) {
                playerRef.sendMessage(Text.of("server.cultivation.meridian.playerMsg.youAreInjured"));
            }
            if (redirectedFromCap) {
                playerRef.sendMessage(
                    Text.of("server.cultivation.meridian.playerMsg.deepenedInsteadOfNew")
                        .param("existing", Text.of(target.getNameKey()))
                        .param("new", Text.of(injury.getNameKey()))
                );
            } else if (deepening) {
                playerRef.sendMessage(
                    Text.of("server.cultivation.meridian.playerMsg.deepened").param("injury", Text.of(target.getNameKey()))
                );
            } else {
                playerRef.sendMessage(
                    Text.of("server.cultivation.meridian.playerMsg.afflicted").param("injury", Text.of(target.getNameKey()))
                );
            }
        }
    }

    /**
     * Arms the Dantian spill when Cracked Dantian is inflicted. Disabled while a progression
     * provider is registered.
     */
    public static void armSpill(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref,
        @Nullable PlayerRef playerRef,
        @Nonnull MeridianInjuryComponent component,
        @Nonnull CultivationComponent cultivation
    ) {
        // A progression provider owns the qi ceiling — no spill.
        if (CultivationAPI.getProgressionProvider() != null) {
            // A progression provider disables the spill, so any previously armed rate is cleared.
            component.setSpillRatePerSecond(0.0f);
            return;
        }
        float newCeiling = getQiCeiling(accessor, ref, cultivation);
        float currentQi = CultivationManager.getQi(accessor, ref, cultivation);
        float excessAtInflict = currentQi - newCeiling;
        // Nothing to drain when qi already sits at or under the new ceiling.
        if (excessAtInflict <= 0.0f) {
            // Already below the new ceiling — no spill needed.
            component.setSpillRatePerSecond(0.0f);
            return;
        }
        MeridianConfig config = Cultivation.getMeridianConfig().get();
        float requiredForNext = CultivationManager.getQiRequiredForNext(accessor, ref, cultivation);
        // Spill rate = max(fraction-of-next, excess-spread-over-leak-window). The window branch
        // guarantees the excess drains within the leak window when Qi-required-for-next is small.
        float fractionRate = config.getCrackedDantianLeakFractionPerSecond() * requiredForNext;
        // Floor rate spreads the excess over the leak window. The max(1, ...) keeps a zero or
        // negative window from dividing by zero or flipping sign. Example: required 1000,
        // magnitude 0.4 gives ceiling 600. Qi 900 leaves 300 excess. Fraction 0.01 gives 10/s, a
        // 20 s window gives 15/s, and the rate is 15/s.
        float floorRate = excessAtInflict / Math.max(1.0f, config.getCrackedDantianLeakMaxSeconds());
        float proposedRate = Math.max(fractionRate, floorRate);

        MeridianEvents.PreMeridianSpillEvent spillEvent = new MeridianEvents.PreMeridianSpillEvent(
            ref, playerRef, excessAtInflict, proposedRate);
        // A cancelled spill leaves the injury in place but disarms the drain.
        if (!MeridianEvents.firePreMeridianSpill(spillEvent)) {
            component.setSpillRatePerSecond(0.0f);
            return;
        }
        // A negative rate from a listener is treated as no spill.
        float finalRate = Math.max(0.0f, spillEvent.ratePerSecond());
        component.setSpillRatePerSecond(finalRate);
        if (finalRate > 0.0f && playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.meridian.playerMsg.spillBegins"));
        }
    }

    /**
     * Returns the effective qi ceiling for the player given their current Cracked Dantian magnitude
     * and the required-for-next value of the rank they currently inhabit. Returns
     * {@link Float#MAX_VALUE} when no Cracked Dantian is carried (no cap).
     */
    public static float getQiCeiling(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull CultivationComponent cultivation
    ) {
        // A progression provider owns the qi ceiling entirely — Cracked Dantian's
        // magnitude-based cap does not apply.
        if (CultivationAPI.getProgressionProvider() != null) return Float.MAX_VALUE;
        MeridianInjuryComponent component = getIfPresent(accessor, ref);
        if (!has(component, MeridianInjury.CRACKED_DANTIAN)) return Float.MAX_VALUE;
        float requiredForNext = CultivationManager.getQiRequiredForNext(accessor, ref, cultivation);
        // MAX_VALUE from the required-for-next lookup is passed through unchanged instead of being
        // scaled into a finite cap.
        if (requiredForNext == Float.MAX_VALUE) return Float.MAX_VALUE;
        float magnitude = component.getMagnitude(MeridianInjury.CRACKED_DANTIAN);
        // Example: 1000 required at magnitude 0.4 gives a ceiling of 600. Magnitude 1.0 gives a
        // ceiling of 0.
        return requiredForNext * (1.0f - magnitude);
    }

    /** Minimum seconds between two Cracked Dantian ceiling hints to the same player. */
    private static final float DANTIAN_CEILING_MESSAGE_THROTTLE_SECONDS = 30.0f;

    /** Throttled hint that qi is blocked by the Cracked Dantian ceiling. */
    public static void notifyDantianCeilingRefused(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref,
        @Nullable PlayerRef playerRef
    ) {
        if (playerRef == null || !playerRef.isValid()) return;
        MeridianInjuryComponent component = accessor.getComponent(
                ref, MeridianInjuryComponent.getComponentType());
        if (component == null) return;
        long now = System.currentTimeMillis();
        // Per-component throttle in wall-clock millis: 30 s becomes 30000 ms between hints.
        if (now - component.getLastDantianCeilingMsgMillis()
            < (long) (DANTIAN_CEILING_MESSAGE_THROTTLE_SECONDS * 1000.0f)) return;
        component.setLastDantianCeilingMsgMillis(now);
        playerRef.sendMessage(Text.of("server.cultivation.meridian.playerMsg.dantianCeilingRefused"));
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Probabilistic rolls
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Weighted-random rolls an injury from a pool and inflicts it. Returns the picked injury, or
     * null if nothing was rolled (no chance, miss, master gate off, or an empty pool). The pool
     * selects which injuries are eligible and which weight to roll (heart-devil vs tribulation
     * vs backfire).
     */
    @Nullable
    public static MeridianInjury roll(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref,
        @Nullable PlayerRef playerRef,
        @Nonnull InjuryPool pool,
        float chance,
        @Nonnull String cause
    ) {
        return roll(accessor, ref, playerRef, pool, chance, cause, 0.0f);
    }

    /**
     * Overcharge-aware roll — forwards {@code overchargeDepth} to
     * {@link #inflict(ComponentAccessor, Ref, PlayerRef, MeridianInjury, String, float)} so the
     * resulting injury can be biased toward its severe ceiling.
     */
    @Nullable
    public static MeridianInjury roll(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref,
        @Nullable PlayerRef playerRef,
        @Nonnull InjuryPool pool,
        float chance,
        @Nonnull String cause,
        float overchargeDepth
    ) {
        if (!isEnabled()) return null;
        if (chance <= 0.0f) return null;
        // nextFloat is in [0,1), so this passes with probability chance. A chance of 1 or more
        // skips the draw entirely.
        if (chance < 1.0f && ThreadLocalRandom.current().nextFloat() >= chance) return null;
        MeridianInjury injury = pickFromPool(pool);
        if (injury == null) return null;
        // The pre-event inside inflict may cancel, or the cap may redirect to another injury. The
        // returned value is always the injury picked from the pool, not necessarily the one that
        // changed.
        inflict(accessor, ref, playerRef, injury, cause, overchargeDepth);
        return injury;
    }

    @Nullable
    private static MeridianInjury pickFromPool(@Nonnull InjuryPool pool) {
        // Tribulation and heart-devil use per-injury boolean toggles (weight 1 or 0);
        // technique-backfire uses each injury's backfire weight, so zero-weight injuries
        // are excluded from that pool.
        MeridianInjury[] values = MeridianInjury.values();
        int[] weights = new int[values.length];
        int totalWeight = 0;
        for (int i = 0; i < values.length; i++) {
            int poolWeight = switch (pool) {
                case TRIBULATION -> values[i].isInTribulationPool() ? 1 : 0;
                case HEART_DEVIL -> values[i].isInHeartDevilPool() ? 1 : 0;
                case TECHNIQUE_BACKFIRE -> values[i].getBackfireWeight();
            };
            weights[i] = poolWeight;
            totalWeight += poolWeight;
        }
        // An empty pool, with every weight 0, yields no injury instead of calling nextInt(0),
        // which would throw.
        if (totalWeight <= 0) return null;
        // Cumulative walk over the weights. Example: weights [2,0,3] give total 5. Picks 0-1 land
        // on the first entry and 2-4 on the third, and a zero weight can never be picked.
        int pick = ThreadLocalRandom.current().nextInt(totalWeight);
        int cumulative = 0;
        for (int i = 0; i < values.length; i++) {
            cumulative += weights[i];
            if (pick < cumulative) return values[i];
        }
        return null;
    }

    /**
     * Tribulation injury roll. At or above the configured
     * {@link plugin.siren.Utils.Config.MeridianConfig#getTribulationInjuryHealthFraction()}
     * threshold there is no roll. Below it, an injury from the {@link InjuryPool#TRIBULATION}
     * pool may be inflicted at the configured base chance scaled by how far health has fallen
     * past the threshold.
     *
     * @param ref            target entity
     * @param playerRef      target player ref (for messaging; may be null when target isn't a player)
     * @param healthFraction target's current health as a fraction of max, in {@code [0..1]}
     */
    public static void rollTribulationInjury(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref,
        @Nullable PlayerRef playerRef,
        float healthFraction
    ) {
        if (!isEnabled()) return;
        MeridianConfig config = Cultivation.getMeridianConfig().get();
        float thresholdFraction = config.getTribulationInjuryHealthFraction();
        // A threshold of 0 or less disables the roll and also prevents the division by the
        // threshold below.
        if (thresholdFraction <= 0.0f) return;             // disabled
        if (healthFraction >= thresholdFraction) return;    // above the proc threshold — no roll

        // Linear ramp: chance is 0 at the threshold and the full base chance at zero health.
        float scale = Math.max(0.0f, Math.min(1.0f,
            (thresholdFraction - healthFraction) / thresholdFraction));
        float chance = config.getTribulationInjuryBaseChance() * scale;
        roll(accessor, ref, playerRef, InjuryPool.TRIBULATION, chance, "tribulation");
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Heart-devil rolls (first roll + second-chance roll)
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Heart-Devil dual roll. Rolls from the Heart-Devil pool at the configured
     * {@code Heart Devil Injury Chance}, then, with the configured {@code Heart Devil Second
     * Injury Chance}, rolls again. The second roll is independent and forced (chance=1.0
     * skips its own dice).
     *
     * <p>Both rolls respect the simultaneous-injury cap inside {@link #inflict}, so the second
     * roll may deepen an existing injury instead of adding one.
     */
    public static void rollHeartDevilInjury(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref,
        @Nullable PlayerRef playerRef
    ) {
        if (!isEnabled()) return;
        MeridianConfig config = Cultivation.getMeridianConfig().get();
        roll(accessor, ref, playerRef, InjuryPool.HEART_DEVIL, config.getHeartDevilInjuryChance(), "heartDevil");
        // The second draw does not depend on whether the first roll hit. Both draw from the same
        // pool, so the same injury can come up twice, and the second pick then deepens it.
        if (ThreadLocalRandom.current().nextFloat() < config.getHeartDevilInjurySecondChance()) {
            roll(accessor, ref, playerRef, InjuryPool.HEART_DEVIL, 1.0f, "heartDevil");
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Cure
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Subtracts the given seconds from a single injury's recovery timer. When the timer reaches
     * zero, the injury is cured via {@link #cure}. No-op when the player doesn't carry the injury.
     */
    public static void reduce(
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Ref<EntityStore> ref,
        @Nullable PlayerRef playerRef,
        @Nonnull MeridianInjury injury,
        float seconds,
        @Nonnull String cureSource
    ) {
        if (seconds <= 0.0f) return;
        MeridianInjuryComponent component = commandBuffer.getComponent(
            ref,
            MeridianInjuryComponent.getComponentType()
        );
        if (!has(component, injury)) return;
        float remaining = component.getRemainingSeconds(injury) - seconds;
        if (remaining > 0.0f) {
            component.setRemainingSeconds(injury, remaining);
        } else {
            // If the cure pre-event is cancelled, the timer is not reduced either and keeps its
            // previous value.
            cure(commandBuffer, ref, playerRef, injury, cureSource);
        }
    }

    /**
     * Cures a single injury. Pre-event is cancellable. On success, zeros magnitude + remaining
     * timer, clears the dantian spill rate for Cracked Dantian, and fires post-cure events.
     */
    public static boolean cure(
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Ref<EntityStore> ref,
        @Nullable PlayerRef playerRef,
        @Nonnull MeridianInjury injury,
        @Nonnull String cureSource
    ) {
        MeridianInjuryComponent component = commandBuffer.getComponent(
            ref,
            MeridianInjuryComponent.getComponentType()
        );
        if (!has(component, injury)) return false;

        MeridianEvents.PreMeridianCureEvent preEvent = new MeridianEvents.PreMeridianCureEvent(
            ref,
            playerRef,
            injury,
            cureSource
        );
        // Cancelling leaves magnitude, timer and spill rate untouched and sends no message.
        if (!MeridianEvents.firePreMeridianCure(preEvent)) return false;

        component.setRemainingSeconds(injury, 0.0f);
        component.setMagnitude(injury, 0.0f);
        if (injury == MeridianInjury.CRACKED_DANTIAN) {
            // Without this, the component would keep a spill rate for an injury it no longer
            // carries.
            component.setSpillRatePerSecond(0.0f);
        }

        MeridianEvents.fireMeridianCure(
                new MeridianEvents.MeridianCureEvent(ref, playerRef, injury, cureSource)
        );
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(
                Text.of("server.cultivation.meridian.playerMsg.cured").param("injury", Text.of(injury.getNameKey()))
            );
        }
        return true;
    }

    /** Cures every carried injury. */
    public static void cureAll(
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Ref<EntityStore> ref,
        @Nullable PlayerRef playerRef,
        @Nonnull String cureSource
    ) {
        MeridianInjuryComponent component = commandBuffer.getComponent(
            ref,
            MeridianInjuryComponent.getComponentType()
        );
        // An entity with no injury component has nothing to cure.
        if (component == null) return;
        for (MeridianInjury injury : MeridianInjury.values()) {
            if (component.getRemainingSeconds(injury) > 0.0f) {
                cure(commandBuffer, ref, playerRef, injury, cureSource);
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Effect getters
    // ─────────────────────────────────────────────────────────────────────────

    /** Cripple multiplier on technique qi cost. Returns 1.0 when no Cripple or master gate off. */
    public static float getTechniqueQiCostMultiplier(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref
    ) {
        if (!isEnabled()) return 1.0f;
        float magnitude = magnitudeOf(getIfPresent(accessor, ref), MeridianInjury.CRIPPLED_MERIDIAN);
        return magnitude <= 0.0f ? 1.0f : 1.0f + magnitude;
    }

    /**
     * Cripple multiplier on technique charge time. Returns 1.0 when no Cripple or master gate off.
     * Charge time is half as affected as qi cost, so the multiplier is {@code 1 + magnitude / 2}.
     */
    public static float getChargeSecondsMultiplier(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref
    ) {
        if (!isEnabled()) return 1.0f;
        float magnitude = magnitudeOf(getIfPresent(accessor, ref), MeridianInjury.CRIPPLED_MERIDIAN);
        // Example: magnitude 0.6 gives 1.3x charge time, against 1.6x qi cost.
        return magnitude <= 0.0f ? 1.0f : 1.0f + magnitude / 2.0f;
    }

    /**
     * Slack Hand multiplier on the carrier's outgoing damage. Returns 1.0 when no Slack Hand or
     * master gate off. Clamped to {@code [0..1]} so slack hand can never go negative.
     */
    public static float getDamageDealtMultiplier(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref
    ) {
        if (!isEnabled()) return 1.0f;
        float magnitude = magnitudeOf(getIfPresent(accessor, ref), MeridianInjury.SLACK_HAND);
        // Magnitude is at most 1 after clamping in inflict, so this yields 0 at worst. The max
        // guards any value stored by other means.
        return magnitude <= 0.0f ? 1.0f : Math.max(0.0f, 1.0f - magnitude);
    }

    /**
     * Unset Ribs multiplier on damage taken by the carrier. Returns 1.0 when no Unset Ribs or
     * master gate off. Always {@code >= 1.0}.
     */
    public static float getDamageTakenMultiplier(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref
    ) {
        if (!isEnabled()) return 1.0f;
        float magnitude = magnitudeOf(getIfPresent(accessor, ref), MeridianInjury.UNSET_RIBS);
        return magnitude <= 0.0f ? 1.0f : 1.0f + magnitude;
    }

    /**
     * Scarred Sea multiplier on meditation qi gain. Returns 1.0 when no Scarred Sea or master
     * gate off. Clamped to {@code [0..1]}.
     */
    public static float getMeditationQiMultiplier(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref
    ) {
        if (!isEnabled()) return 1.0f;
        float magnitude = magnitudeOf(getIfPresent(accessor, ref), MeridianInjury.SCARRED_SEA);
        return magnitude <= 0.0f ? 1.0f : Math.max(0.0f, 1.0f - magnitude);
    }

    /**
     * Scarred Sea multiplier on healing. Returns 1.0 when no Scarred Sea or master gate off.
     * Clamped to {@code [0..1]} so healing can never go negative.
     */
    public static float getHealMultiplier(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref
    ) {
        if (!isEnabled()) return 1.0f;
        float magnitude = magnitudeOf(getIfPresent(accessor, ref), MeridianInjury.SCARRED_SEA);
        return magnitude <= 0.0f ? 1.0f : Math.max(0.0f, 1.0f - magnitude);
    }

    /**
     * Scarred Sea multiplier on pill potency. Formula:
     *
     * <pre>
     * multiplier = max(floor, 1.0 − magnitude)
     * </pre>
     *
     * Returns 1.0 when no Scarred Sea or master gate off. Returns {@code floor} at magnitude
     * 1.0 (catastrophic case — pill is barely effective).
     */
    public static float getPillPotencyMultiplier(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref
    ) {
        if (!isEnabled()) return 1.0f;
        float magnitude = magnitudeOf(getIfPresent(accessor, ref), MeridianInjury.SCARRED_SEA);
        if (magnitude <= 0.0f) return 1.0f;
        float floor = Cultivation.getMeridianConfig().get().getScarredPillPotencyFloor();
        // Example: magnitude 0.9 with floor 0.25 gives 0.25 instead of 0.1.
        return Math.max(floor, 1.0f - magnitude);
    }

    /**
     * Spirit Fault composure-drain multiplier. Returns 1.0 when no Spirit Fault or master
     * gate off. Formula: {@code min(cap, 1.0 + magnitude)} where {@code cap} is
     * {@link MeridianConfig#getComposureDrainMultiplierCap()}.
     */
    public static float getComposureDrainMultiplier(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref
    ) {
        if (!isEnabled()) return 1.0f;
        float magnitude = magnitudeOf(getIfPresent(accessor, ref), MeridianInjury.SPIRIT_FAULT);
        if (magnitude <= 0.0f) return 1.0f;
        float cap = Cultivation.getMeridianConfig().get().getComposureDrainMultiplierCap();
        // Also applied by capComposureDrain, which caps the combined product a second time.
        return Math.min(cap, 1.0f + magnitude);
    }

    /**
     * Spirit Fault multiplier on technique comprehension gain. Returns 1.0 when no Spirit Fault
     * or master gate off. Clamped to {@code [0..1]}.
     */
    public static float getComprehensionMultiplier(
        @Nonnull ComponentAccessor<EntityStore> accessor,
        @Nonnull Ref<EntityStore> ref
    ) {
        if (!isEnabled()) return 1.0f;
        float magnitude = magnitudeOf(getIfPresent(accessor, ref), MeridianInjury.SPIRIT_FAULT);
        return magnitude <= 0.0f ? 1.0f : Math.max(0.0f, 1.0f - magnitude);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Recovery tick
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Advances every carried injury's timer by {@code dt} seconds scaled by the recovery rate,
     * curing any injury whose timer crosses zero.
     *
     * <p>The recovery rate depends on three states, each a configured value:
     * <ul>
     *   <li><b>idle</b> — {@code meditating} false</li>
     *   <li><b>meditating</b> — {@code meditating} true, companion absent</li>
     *   <li><b>companion-assist</b> — {@code meditating} true AND {@code companionPresent} true</li>
     * </ul>
     *
     * <p>If {@code meditating} is false, {@code companionPresent} is ignored for the rate.
     *
     * <p>While any injury is carried: emit a periodic reminder on the component's reminder timer.
     * The reminder is a combined count notification so the player sees one line per cadence,
     * not one per injury.
     */
    public static void tickRecovery(
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Ref<EntityStore> ref,
        @Nullable PlayerRef playerRef,
        float dt,
        boolean meditating,
        boolean companionPresent,
        @Nullable PlayerRef companionPlayerRef
    ) {
        if (!isEnabled()) return;
        MeridianInjuryComponent component = commandBuffer.getComponent(
            ref,
            MeridianInjuryComponent.getComponentType()
        );
        if (component == null) return;
        MeridianConfig config = Cultivation.getMeridianConfig().get();
        // companionPresent only matters while meditating.
        float rate = meditating
            ? (companionPresent
                ? config.getRecoveryRateMeditatingWithCompanion()
                : config.getRecoveryRateMeditating())
            : config.getRecoveryRateIdle();

        // Recorded before cures run, so a tick that cures the last injury still enters the
        // reminder block. The countCarried guard there suppresses the message.
        boolean anyCarriedAtStart = false;
        for (MeridianInjury injury : MeridianInjury.values()) {
            float remaining = component.getRemainingSeconds(injury);
            if (remaining <= 0.0f) continue;
            anyCarriedAtStart = true;
            float next = remaining - dt * rate;
            // A timer that would cross zero goes through cure(), so the pre-cure event can veto
            // it. If vetoed, the old timer stays and the next tick tries again.
            if (next <= 0.0f) {
                cure(commandBuffer, ref, playerRef, injury, "recovery");
            } else {
                component.setRemainingSeconds(injury, next);
            }
        }

        // Reminder cadence — emit ONE combined notification while any injury remains.
        // Cadence rides on the component's own lastReminderMillis.
        if (anyCarriedAtStart && playerRef != null && playerRef.isValid()) {
            long now = System.currentTimeMillis();
            float reminderIntervalSeconds = config.getReminderIntervalSeconds();
            // An interval of 0 or less disables reminders. The timestamp moves only when a
            // reminder is actually sent.
            if (
                reminderIntervalSeconds > 0.0f &&
                (now - component.getLastReminderMillis()) >= (long) (reminderIntervalSeconds * 1000.0f)
            ) {
                int carriedCount = countCarried(component);
                if (carriedCount > 0) {
                    component.setLastReminderMillis(now);
                    playerRef.sendMessage(
                        Text.of("server.cultivation.meridian.playerMsg.reminder").param("count", String.valueOf(carriedCount))
                    );
                    // Companion reminder: when a companion is present, tell BOTH parties
                    // that the companion is assisting the recovery.
                    if (
                        companionPresent &&
                        companionPlayerRef != null &&
                        companionPlayerRef.isValid()
                    ) {
                        playerRef.sendMessage(Text.of("server.cultivation.meridian.playerMsg.companionAssist"));
                        companionPlayerRef.sendMessage(
                            Text.of("server.cultivation.meridian.playerMsg.companionAssisting").param("player", playerRef.getUsername())
                        );
                    }
                }
            }
        }

        // Spill tick — only for Cracked Dantian holders with a positive rate.
        spillTick(commandBuffer, ref, playerRef, dt);
    }

    /**
     * Dantian spill — drains qi down toward the qi ceiling once per tick. No-op when the player
     * doesn't carry Cracked Dantian, when the spill rate is zero, or when a progression provider
     * is registered. Once qi is at or below the ceiling, the rate is cleared.
     */
    public static void spillTick(
        @Nonnull CommandBuffer<EntityStore> commandBuffer,
        @Nonnull Ref<EntityStore> ref,
        @Nullable PlayerRef playerRef,
        float dt
    ) {
        if (!isEnabled()) return;
        MeridianInjuryComponent component = commandBuffer.getComponent(
            ref,
            MeridianInjuryComponent.getComponentType()
        );
        if (component == null || !has(component, MeridianInjury.CRACKED_DANTIAN)) return;
        if (component.getSpillRatePerSecond() <= 0.0f) return;
        // The stored rate is kept while a progression provider is registered, so draining resumes
        // if it goes away.
        if (CultivationAPI.getProgressionProvider() != null) return;

        CultivationComponent cultivation = commandBuffer.getComponent(
            ref,
            CultivationComponent.getComponentType()
        );
        if (cultivation == null) return;
        float ceiling = getQiCeiling(commandBuffer, ref, cultivation);
        float excess = cultivation.getQi() - ceiling;
        if (excess <= 0.0f) {
            // Spill complete — zero the rate to skip future work, notify the player once.
            component.setSpillRatePerSecond(0.0f);
            if (playerRef != null && playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.meridian.playerMsg.spillDrained"));
            }
            return;
        }
        // Capped at the excess so one tick never drains below the ceiling. Example: 15/s over a
        // 0.05 s tick drains 0.75.
        float drained = Math.min(excess, component.getSpillRatePerSecond() * dt);
        if (drained <= 0.0f) return;
        cultivation.setQi(Math.max(0.0f, cultivation.getQi() - drained));
        CultivationManager.refreshHud(commandBuffer, ref, cultivation);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Helpers
    // ─────────────────────────────────────────────────────────────────────────

    private static int countCarried(@Nonnull MeridianInjuryComponent component) {
        int count = 0;
        for (MeridianInjury injury : MeridianInjury.values()) {
            if (component.getRemainingSeconds(injury) > 0.0f) count++;
        }
        return count;
    }

    /**
     * Returns the carried injury with the lowest current magnitude — used by the
     * simultaneous-injury cap to decide WHICH existing injury absorbs a fresh roll.
     * Returns null when no injuries are carried.
     */
    @Nullable
    private static MeridianInjury shallowestCarried(@Nonnull MeridianInjuryComponent component) {
        MeridianInjury shallowest = null;
        float lowestMagnitude = Float.MAX_VALUE;
        for (MeridianInjury injury : MeridianInjury.values()) {
            if (component.getRemainingSeconds(injury) <= 0.0f) continue;
            float magnitude = component.getMagnitude(injury);
            // Strict less-than means ties go to the earliest injury in enum order.
            if (shallowest == null || magnitude < lowestMagnitude) {
                shallowest = injury;
                lowestMagnitude = magnitude;
            }
        }
        return shallowest;
    }

    private static float rollMagnitude(@Nonnull MeridianConfig config, @Nonnull MeridianInjury injury) {
        float min = config.getMagnitudeMinPercent(injury);
        float max = config.getMagnitudeMaxPercent(injury);
        // Coerce an inverted configured range to ascending order.
        if (max < min) {
            float tmp = min;
            min = max;
            max = tmp;
        }
        float percent = min + ThreadLocalRandom.current().nextFloat() * (max - min);
        // Rolled in percent and converted to the 0..1 magnitude scale, clamped in case the
        // configured range lies outside 0..100.
        return Math.max(0.0f, Math.min(1.0f, percent / 100.0f));
    }

    private static float rollDuration(@Nonnull MeridianConfig config, @Nonnull MeridianInjury injury) {
        float min = config.getRecoveryMinSeconds(injury);
        float max = config.getRecoveryMaxSeconds(injury);
        if (max < min) {
            float tmp = min;
            min = max;
            max = tmp;
        }
        // The duration is not clamped, so a negative configured range yields a negative timer,
        // which counts as not carried.
        return min + ThreadLocalRandom.current().nextFloat() * (max - min);
    }
}
