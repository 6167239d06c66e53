package plugin.siren.Utils.Realm;

import com.hypixel.hytale.builtin.weather.components.WeatherTracker;
import com.hypixel.hytale.builtin.weather.resources.WeatherResource;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.asset.type.weather.config.Weather;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.EventTitleUtil;

import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CultivationEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.PillEffectComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Config.DreamTrialConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;
import plugin.siren.Utils.ReclusiveManager;
import plugin.siren.Utils.Text;

/**
 * The Dream Trial: a site in the world, detected by chunk proximity, where a
 * player holds their composure against periodic pulses. Each pulse shows
 * rune particles and a torment title and drains composure. Holding out
 * grants the configured Qi reward; breaking applies the QI_LOSS / DEMOTE /
 * INJURY mode chosen in config. While the trial runs, the player's sky is
 * overridden with the configured atmosphere weather.
 */
public final class DreamTrialManager {

    /** Particle shown at every pulse. */
    private static final String DREAM_TRIAL_PARTICLE_ID = "Memory_Catch_Rune";

    /** Scale of the pulse particles. */
    private static final float DREAM_TRIAL_APPARITION_SCALE = 1.75f;

    public enum EnterResult {
        DISABLED, NOT_BUILT, TOO_FAR, REALM_TOO_LOW, ALREADY_IN_TRIAL, COOLDOWN, ENTERED
    }

    private DreamTrialManager() {}

    /** Four x/z offsets ringing the pulse position, each getting its own
     *  particle besides the one at the center. */
    private static final int[][] FIRST_PERSON_RING_OFFSETS = {
            {3, 0}, {-3, 0}, {0, 3}, {0, -3}
    };

    /** Number of torment title lines the pulses cycle through. */
    private static final int DREAM_TRIAL_TORMENT_LINES = 4;

    private static final Map<UUID, Long> LAST_ATTEMPT_END_MS = new ConcurrentHashMap<>();

    // --- Atmosphere weather override ---
    //
    // The trial colors the sky through a per-player WeatherTracker
    // override; the global WeatherResource is only read, never changed.

    /** Players currently wearing the Dream Trial atmosphere, so restoreSky
     *  knows whom to revert. */
    private static final Set<UUID> WEARING_ATMOSPHERE = ConcurrentHashMap.newKeySet();

    /** The override weather's numeric index, resolved lazily the first time
     *  a trial runs and cached once found. 0 means not resolved. */
    private static int atmosphereWeatherIndex = 0;

    /** Flips to true the first time WeatherTracker or the weather asset map
     *  fails to resolve, after which pushAtmosphere is skipped for the rest
     *  of the session; the trial itself still runs. */
    private static boolean weatherUnavailable = false;

    public static void clearAll() {
        LAST_ATTEMPT_END_MS.clear();
        WEARING_ATMOSPHERE.clear();
    }

    public static boolean isEnabled() {
        return Cultivation.getDreamTrialConfig().get().isDreamTrialEnabled();
    }

    /** True when the given chunk lies in the configured world within the
     *  configured chunk radius (square distance) of the trial site. */
    public static boolean isNearSite(@Nonnull String world, int chunkX, int chunkZ) {
        DreamTrialConfig config = Cultivation.getDreamTrialConfig().get();
        if (config.getDreamTrialWorld().isEmpty()
                || !config.getDreamTrialWorld().equals(world)) return false;
        int dx = Math.abs(chunkX - config.getDreamTrialChunkX());
        int dz = Math.abs(chunkZ - config.getDreamTrialChunkZ());
        return Math.max(dx, dz) <= Math.max(0, config.getDreamTrialRadiusChunks());
    }

    /** Seconds left before the player may start another attempt, counted
     *  from the end of their last one. */
    public static float cooldownRemainingSeconds(@Nonnull UUID uuid) {
        Long last = LAST_ATTEMPT_END_MS.get(uuid);
        if (last == null) return 0f;
        float cooldownSeconds = Cultivation.getDreamTrialConfig().get()
                .getDreamTrialCooldownSeconds();
        if (cooldownSeconds <= 0f) return 0f;
        float elapsed = (System.currentTimeMillis() - last) / 1000f;
        return Math.max(0f, cooldownSeconds - elapsed);
    }

    /** Side effects: flips the player's state into a dream trial attempt and
     *  pushes the atmosphere sky. Disabled config, unbuilt site, an attempt
     *  or meditation already running, too low a realm, distance and cooldown
     *  each gate the entry with a distinct result so the caller can word its
     *  own feedback. */
    public static EnterResult enter(@Nonnull Store<EntityStore> store,
                                    @Nonnull ComponentAccessor<EntityStore> accessor,
                                    @Nonnull Ref<EntityStore> ref,
                                    @Nonnull PlayerRef playerRef,
                                    @Nonnull CultivationStateComponent state,
                                    int realmOrdinal, @Nonnull String world, int chunkX, int chunkZ) {
        DreamTrialConfig config = Cultivation.getDreamTrialConfig().get();
        if (!config.isDreamTrialEnabled()) return EnterResult.DISABLED;
        if (config.getDreamTrialWorld().isEmpty())      return EnterResult.NOT_BUILT;
        if (state.isDreamTrialAttempting() || state.isMeditating()) return EnterResult.ALREADY_IN_TRIAL;

        // Realm, proximity, and cooldown are player-facing guards; an
        // active admin bypass skips all three.
        boolean bypass = AdminBypass.isActive(accessor, ref);

        if (!bypass) {
            if (realmOrdinal < config.getDreamTrialMinEntryRealm()) return EnterResult.REALM_TOO_LOW;
            if (!isNearSite(world, chunkX, chunkZ)) return EnterResult.TOO_FAR;
            if (cooldownRemainingSeconds(playerRef.getUuid()) > 0f) return EnterResult.COOLDOWN;
        }

        state.startDreamTrial();
        // Color the sky right away rather than at the first pulse.
        pushAtmosphere(store, accessor, ref, playerRef);
        return EnterResult.ENTERED;
    }

    // --- Dream Trial pressure ---------------------------------------------

    /**
     * Blends moral irresolution (yin near 50%) with elemental irresolution
     * (a rival affinity close to the chosen element's) into one weighted
     * 0..1 pressure value that scales each pulse's composure drain.
     * Returns 1 when the Dao system or yin/yang is inactive, or when the
     * player has no Dao component.
     */
    public static float dreamTrialPressure(@Nonnull ComponentAccessor<EntityStore> accessor,
                                           @Nonnull Ref<EntityStore> ref,
                                           @Nonnull CultivationComponent cultivation) {
        if (!DaoManager.isEnabled() || !DaoManager.isYinYangActive(cultivation)) {
            return 1f;
        }
        DaoComponent dao = accessor.getComponent(ref, DaoComponent.getComponentType());
        if (dao == null) return 1f;

        float yin = dao.getYinPercent();
        float moralIrresolution = 1f - Math.min(1f, Math.abs(yin - 50f) / 50f);

        float elementalIrresolution = 1f;
        DaoElement chosen = dao.getChosenElement();
        if (chosen != null) {
            float chosenAffinity = dao.getAffinity(chosen);
            float runnerUp = 0f;
            for (DaoElement element : DaoElement.values()) {
                if (element != chosen) {
                    runnerUp = Math.max(runnerUp, dao.getAffinity(element));
                }
            }
            float total = chosenAffinity + runnerUp;
            elementalIrresolution = total <= 0f
                    ? 0f
                    : Math.min(1f, (runnerUp / total) * 2f);
        }

        DreamTrialConfig config = Cultivation.getDreamTrialConfig().get();
        float weightTotal = Math.max(0.0001f,
                config.getDreamTrialMoralIrresolutionWeight() +
                config.getDreamTrialElementalIrresolutionWeight());
        float pressure = (moralIrresolution * config.getDreamTrialMoralIrresolutionWeight() +
                elementalIrresolution * config.getDreamTrialElementalIrresolutionWeight()) / weightTotal;
        return Math.max(0f, Math.min(1f, pressure));
    }

    // --- For DreamTrialSystem (server tick) --------------------------------

    /** Side effects: one pulse lands. A PreDreamTrialEvent may cancel it;
     *  otherwise particles spawn at the center and around the ring, the
     *  next torment title shows, the debuff applies, and composure drains
     *  unless a Waking Bell charge absorbs the pulse. Returns true when
     *  composure breaks. */
    public static boolean strikeDreamTrial(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                           @Nonnull Ref<EntityStore> ref,
                                           @Nonnull CultivationStateComponent state,
                                           @Nonnull PlayerRef playerRef,
                                           @Nonnull Vector3d pos,
                                           float pressure,
                                           int pulseIndex) {
        DreamTrialConfig config = Cultivation.getDreamTrialConfig().get();
        // A 35% floor keeps pulses draining even at zero pressure.
        float composureDrain = config.getDreamTrialComposureDrainPerPulse() * (0.35f + pressure);
        if (ReclusiveManager.isEnabled()) {
            composureDrain *= ReclusiveManager.getTribulationDamageMultiplier();
        }
        CultivationEvents.PreDreamTrialEvent preEvent =
                new CultivationEvents.PreDreamTrialEvent(ref, playerRef, composureDrain, pressure, pulseIndex);
        if (!CultivationEvents.firePreDreamTrial(preEvent)) {
            return false;
        }

        ParticleUtil.spawnParticleEffect(DREAM_TRIAL_PARTICLE_ID,
                pos, 0f, 0f, 0f, DREAM_TRIAL_APPARITION_SCALE, 0f, commandBuffer);
        for (int[] offset : FIRST_PERSON_RING_OFFSETS) {
            ParticleUtil.spawnParticleEffect(DREAM_TRIAL_PARTICLE_ID,
                    new Vector3d(pos.x + offset[0], pos.y, pos.z + offset[1]),
                    0f, 0f, 0f, DREAM_TRIAL_APPARITION_SCALE, 0f, commandBuffer);
        }

        if (playerRef.isValid()) {
            // Each pulse shows the next torment line, cycling by pulse index.
            final String torment = "server.cultivation.dreamTrial.torment."
                    + Math.floorMod(pulseIndex, DREAM_TRIAL_TORMENT_LINES);
            EventTitleUtil.showEventTitleToPlayer(
                    playerRef,
                    Text.of("server.cultivation.dreamTrial.title.primary"),
                    Text.of(torment), true);
        }

        applyDreamTrialDebuff(commandBuffer, ref, config);

        // A Waking Bell charge absorbs the whole pulse.
        state.armDreamTrialComposure(config.getDreamTrialMaxComposure());
        PillEffectComponent pillEffects = commandBuffer.getComponent(ref, PillEffectComponent.getComponentType());
        if (pillEffects != null && pillEffects.consumeWakingBellCharge()) {
            if (playerRef.isValid()) {
                playerRef.sendMessage(
                        Text.of("server.cultivation.dreamTrial.playerMsg.wakingBellUsed")
                                .param("charges", String.valueOf(pillEffects.getWakingBellCharges())));
            }
            CultivationEvents.fireDreamTrial(new CultivationEvents.DreamTrialEvent(ref, playerRef, state.getDreamTrialComposure(), false, pressure));
            return false;
        }

        float remaining = state.drainDreamTrialComposure(Math.max(0f, preEvent.composureDrain()));
        boolean broken = remaining <= 0f;
        CultivationEvents.fireDreamTrial(new CultivationEvents.DreamTrialEvent(ref, playerRef, remaining, broken, pressure));
        return broken;
    }

    /** Applies the configured debuff effect, if any, for the configured
     *  duration. Config owns the effect identity so balancing it does not
     *  require touching code. */
    private static void applyDreamTrialDebuff(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                              @Nonnull Ref<EntityStore> ref,
                                              @Nonnull DreamTrialConfig config) {
        String effectId = config.getDreamTrialDebuffEffect();
        if (effectId == null || effectId.isBlank()) return;

        int effectIndex = EntityEffect.getAssetMap().getIndex(effectId);
        if (effectIndex == Integer.MIN_VALUE) return;
        EntityEffect effect = EntityEffect.getAssetMap().getAsset(effectIndex);

        EffectControllerComponent controller = commandBuffer.getComponent(ref,
                EffectControllerComponent.getComponentType());
        if (effect == null || controller == null) return;
        controller.addEffect(ref, effect, config.getDreamTrialDebuffDurationSeconds(),
                OverlapBehavior.EXTEND, commandBuffer);
    }

    /** Side effects: success — shows the held title, grants the Qi reward,
     *  and ends the attempt. */
    public static void completeDreamTrial(@Nonnull Store<EntityStore> store,
                                          @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                          @Nonnull Ref<EntityStore> ref,
                                          @Nonnull CultivationComponent cultivation,
                                          @Nonnull CultivationStateComponent state,
                                          @Nonnull PlayerRef playerRef) {
        DreamTrialConfig config = Cultivation.getDreamTrialConfig().get();
        if (playerRef.isValid()) {
            EventTitleUtil.showEventTitleToPlayer(
                    playerRef,
                    Text.of("server.cultivation.dreamTrial.title.held"),
                    Text.of("server.cultivation.dreamTrial.title.heldSub"), true);
        }
        float reward = Math.max(0f, config.getDreamTrialSuccessQiReward());
        if (reward > 0f) {
            CultivationManager.addQi(commandBuffer, ref, cultivation, reward, playerRef);
        }
        endAttempt(store, commandBuffer, ref, state, playerRef);
    }

    /** Side effects: failure — the configured failure mode's penalty is
     *  applied once (unknown or missing modes fall back to Qi loss), then
     *  the attempt ends. */
    public static void failDreamTrial(@Nonnull Store<EntityStore> store,
                                      @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                      @Nonnull Ref<EntityStore> ref,
                                      @Nonnull CultivationComponent cultivation,
                                      @Nonnull CultivationStateComponent state,
                                      @Nonnull PlayerRef playerRef) {
        DreamTrialConfig config = Cultivation.getDreamTrialConfig().get();
        String mode = config.getDreamTrialFailureMode() == null
                ? "QI_LOSS"
                : config.getDreamTrialFailureMode().trim().toUpperCase(Locale.ROOT);
        if (playerRef.isValid()) {
            EventTitleUtil.showEventTitleToPlayer(
                    playerRef,
                    Text.of("server.cultivation.dreamTrial.title.broken"),
                    Text.of("server.cultivation.dreamTrial.title.brokenSub"), true);
        }

        switch (mode) {
            case "DEMOTE" -> CultivationManager.demoteStage(commandBuffer, ref, cultivation, playerRef, false);
            case "INJURY" -> MeridianInjuryManager.roll(commandBuffer, ref, playerRef,
                    MeridianInjuryManager.InjuryPool.HEART_DEVIL,
                    config.getDreamTrialFailureInjuryChance(),
                    "dreamTrial");
            default -> {
                float loss = cultivation.getQi()
                        * (Math.max(0f, config.getDreamTrialFailureQiLossPercent()) / 100f);
                cultivation.setQi(Math.max(0f, cultivation.getQi() - loss));
                CultivationManager.refreshHud(commandBuffer, ref, cultivation);
                if (playerRef.isValid()) {
                    playerRef.sendMessage(Text.of("server.cultivation.dreamTrial.playerMsg.failed")
                            .param("qi", String.valueOf(Math.round(loss))));
                }
            }
        }
        endAttempt(store, commandBuffer, ref, state, playerRef);
    }

    /** Side effects: shared attempt teardown — restores the sky, resets the
     *  trial progress, and starts the per-player cooldown whether the
     *  attempt succeeded or failed. */
    private static void endAttempt(@Nonnull Store<EntityStore> store,
                                   @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                   @Nonnull Ref<EntityStore> ref,
                                   @Nonnull CultivationStateComponent state,
                                   @Nonnull PlayerRef playerRef) {
        restoreSky(store, commandBuffer, ref, playerRef);
        state.resetDreamTrialProgress();
        LAST_ATTEMPT_END_MS.put(playerRef.getUuid(), System.currentTimeMillis());
    }

    // --- Atmosphere: sky tint during the trial -----------------------------

    /** Overrides the player's own weather with the configured atmosphere
     *  weather and remembers that they wear it. Does nothing when weather
     *  is unavailable, the player has no tracker, or the asset is missing. */
    public static void pushAtmosphere(@Nonnull Store<EntityStore> store,
                                       @Nonnull ComponentAccessor<EntityStore> accessor,
                                       @Nonnull Ref<EntityStore> ref,
                                       @Nonnull PlayerRef playerRef) {
        if (weatherUnavailable) return;
        ComponentType<EntityStore, WeatherTracker> trackerType = resolveTrackerType();
        if (trackerType == null) return;

        WeatherTracker tracker = accessor.getComponent(ref, trackerType);
        if (tracker == null) return;

        int weatherIndex = resolveWeatherIndex();
        if (weatherIndex == 0) return;

        DreamTrialConfig config = Cultivation.getDreamTrialConfig().get();

        tracker.setOverrideWeatherIndex(weatherIndex);
        tracker.sendWeatherIndex(playerRef, weatherIndex, config.getDreamTrialAtmosphereTransitionSeconds());
        WEARING_ATMOSPHERE.add(playerRef.getUuid());
    }

    /** Clears the player's atmosphere override and, when the weather
     *  resource is available, sends the forced or environment weather back
     *  with the configured transition. Only acts on players recorded as
     *  wearing the atmosphere. */
    public static void restoreSky(@Nonnull Store<EntityStore> store,
                                   @Nonnull ComponentAccessor<EntityStore> accessor,
                                   @Nonnull Ref<EntityStore> ref,
                                   @Nonnull PlayerRef playerRef) {
        if (!WEARING_ATMOSPHERE.contains(playerRef.getUuid())) return;
        ComponentType<EntityStore, WeatherTracker> trackerType = resolveTrackerType();
        if (trackerType == null) {
            WEARING_ATMOSPHERE.remove(playerRef.getUuid());
            return;
        }
        WeatherTracker tracker = accessor.getComponent(ref, trackerType);
        if (tracker == null) {
            WEARING_ATMOSPHERE.remove(playerRef.getUuid());
            return;
        }
        tracker.clearOverrideWeatherIndex();

        ResourceType<EntityStore, WeatherResource> resourceType = resolveResourceType();
        if (resourceType != null) {
            WeatherResource weatherResource = store.getResource(resourceType);
            if (weatherResource != null) {
                int catchUpIndex = weatherResource.getForcedWeatherIndex();
                if (catchUpIndex == 0) {
                    catchUpIndex = weatherResource.getWeatherIndexForEnvironment(tracker.getEnvironmentId());
                }
                if (catchUpIndex != Integer.MIN_VALUE && catchUpIndex != 0) {
                    DreamTrialConfig config = Cultivation.getDreamTrialConfig().get();
                    tracker.sendWeatherIndex(playerRef, catchUpIndex, config.getDreamTrialAtmosphereTransitionSeconds());
                }
            }
        }
        WEARING_ATMOSPHERE.remove(playerRef.getUuid());
    }

    @Nullable
    private static com.hypixel.hytale.component.ComponentType<EntityStore, WeatherTracker> weatherTrackerType = null;

    @Nullable
    private static com.hypixel.hytale.component.ResourceType<EntityStore,
            com.hypixel.hytale.builtin.weather.resources.WeatherResource> weatherResourceType = null;

    @Nullable
    private static com.hypixel.hytale.component.ComponentType<EntityStore, WeatherTracker> resolveTrackerType() {
        if (weatherTrackerType == null) {
            try {
                weatherTrackerType = WeatherTracker.getComponentType();
            } catch (Throwable t) {
                weatherUnavailable = true;
                Cultivation.LOGGER.atWarning().withCause(t).log(
                        "Cultivation could not resolve WeatherTracker - the Dream Trial's atmosphere sky is switched off" +
                        " for this session. The trial still runs and grants every other effect normally.");
                return null;
            }
        }
        return weatherTrackerType;
    }

    @Nullable
    private static com.hypixel.hytale.component.ResourceType<EntityStore,
            com.hypixel.hytale.builtin.weather.resources.WeatherResource> resolveResourceType() {
        if (weatherResourceType == null) {
            try {
                weatherResourceType = com.hypixel.hytale.builtin.weather.resources.WeatherResource.getResourceType();
            } catch (Throwable t) {
                Cultivation.LOGGER.atWarning().withCause(t).log(
                        "Cultivation could not resolve the weather resource - the Dream Trial's sky will fade back" +
                        " on the server's own timing instead of the configured one.");
                return null;
            }
        }
        return weatherResourceType;
    }

    /** Cached after the first successful resolve. A missing asset
     *  (Integer.MIN_VALUE or 0) returns 0 and is warned about only once;
     *  a failing asset map marks weather unavailable for the session. */
    private static int resolveWeatherIndex() {
        if (atmosphereWeatherIndex != 0) return atmosphereWeatherIndex;
        String id = Cultivation.getDreamTrialConfig().get().getDreamTrialAtmosphereWeatherId();
        try {
            int idx = Weather.getAssetMap().getIndex(id);
            if (idx == Integer.MIN_VALUE || idx == 0) {
                if (!warnedMissingWeatherAsset) {
                    warnedMissingWeatherAsset = true;
                    Cultivation.LOGGER.atWarning().log(
                            "Cultivation found no weather asset named '%s' for DreamTrial-Atmosphere-Weather-Id" +
                            " - the Hollow Mirror's sky will not change; the trial itself is unaffected.", id);
                }
                return 0;
            }
            atmosphereWeatherIndex = idx;
            return idx;
        } catch (Throwable t) {
            weatherUnavailable = true;
            Cultivation.LOGGER.atWarning().withCause(t).log(
                    "Cultivation could not resolve the Weather asset map - the Dream Trial's atmosphere sky is" +
                    " switched off for this session.");
            return 0;
        }
    }

    private static boolean warnedMissingWeatherAsset = false;
}
