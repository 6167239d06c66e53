package plugin.siren.ECS.Systems;

import com.hypixel.hytale.builtin.weather.components.WeatherTracker;
import com.hypixel.hytale.builtin.weather.resources.WeatherResource;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.asset.type.weather.config.Weather;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.BreakthroughConfig;
import plugin.siren.Utils.Tribulation.TribulationStormManager;
import plugin.siren.Utils.Tribulation.TribulationTier;

/**
 * Drives the darkened-sky weather over a tribulation band.
 * <p>
 * Each interval it checks every player's position against the tribulation
 * storms. A player standing under a storm has the responsible tier's storm
 * weather forced on them through the tracker's override. Once they are no
 * longer under one, their sky is handed back to the server's natural weather,
 * read from the weather resource's forced index or, failing that, the
 * server's per-environment cycle, and that restore is re-issued for a few
 * more checks.
 * <p>
 * Each tier's weather id (see {@link TribulationTier#weatherId}) is resolved
 * to a weather index once, the first time that tier's storm is needed. A tier
 * whose weather asset is absent is logged once and its band keeps the
 * natural sky. When storms are switched off in config, no storm weather is
 * applied.
 */
public class TribulationStormSystem extends DelayedEntitySystem<EntityStore> {

    public static final float CHECK_INTERVAL_SECONDS = 1.0f;

    /**
     * Lazily resolved the first time any player is evaluated; left null
     * if it cannot be resolved, which disables the sky side without
     * touching anything else.
     */
    @Nullable
    private ComponentType<EntityStore, WeatherTracker> weatherTrackerType;

    /**
     * The weather resource read to learn which sky the server would show with
     * no storm - its forced index when one is set, otherwise the
     * per-environment cycle. Null when it cannot be resolved; the restore then
     * only clears the storm override.
     */
    @Nullable
    private ResourceType<EntityStore, WeatherResource> weatherResourceType;

    /**
     * Weather index of each tier's storm weather, one slot per
     * {@link TribulationTier} ordinal, resolved from that tier's weather id
     * the first time a player stands under that band and then held; a slot
     * left 0 has not been resolved yet, or its weather asset is absent.
     */
    private final int[] stormWeatherIndexes = new int[TribulationTier.values().length];

    /**
     * Set once anything about the sky pipeline is unrecoverable, so the
     * system stops re-trying (and re-logging) over a broken lookup.
     */
    private boolean unavailable;

    /**
     * Tiers already warned about a missing weather asset, so a single absent
     * id logs once rather than once per check.
     */
    private final Set<TribulationTier> warnedTiers = EnumSet.noneOf(TribulationTier.class);

    /**
     * Players whose natural sky is still being re-issued after a storm, with
     * the number of repeats left.
     */
    private static final Map<UUID, Integer> verifying = new ConcurrentHashMap<>();
    private static final int VERIFY_REPEATS = 3;

    /**
     * Stop re-issuing the sky restore for {@code uuid}.
     */
    public static void forget(@Nonnull UUID uuid) {
        verifying.remove(uuid);
    }

    public TribulationStormSystem(float intervalSec) {
        super(intervalSec);
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(PlayerRef.getComponentType(), TransformComponent.getComponentType());
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        TransformComponent transform = archetypeChunk.getComponent(index, TransformComponent.getComponentType());
        if (transform == null) {
            return;
        }
        World world = store.getExternalData().getWorld();
        if (world == null) {
            return;
        }

        UUID uuid = playerRef.getUuid();

        Vector3d pos = transform.getPosition();
        TribulationTier stormTier = TribulationStormManager.covers(world.getName(), pos.x, pos.z);
        boolean standingInStorm = stormTier != null;
        // A player who is not under a storm, is not marked as wearing one and
        // has no pending restore repeats needs nothing from this system.
        boolean liveWeatherMightNeedRestore = standingInStorm
                || TribulationStormManager.isWearing(uuid)
                || verifying.containsKey(uuid);
        if (!liveWeatherMightNeedRestore) {
            return;
        }

        ComponentType<EntityStore, WeatherTracker> trackerType = resolveTrackerType();
        if (trackerType == null) {
            return;
        }
        WeatherTracker tracker = commandBuffer.getComponent(archetypeChunk.getReferenceTo(index), trackerType);
        if (tracker == null) {
            return;
        }

        BreakthroughConfig config = Cultivation.getBreakthroughConfig().get();
        boolean restoreNatural = !standingInStorm
                && (TribulationStormManager.isWearing(uuid) || isShowingStormWeather(tracker));

        if (restoreNatural) {
            restoreNaturalSky(store, playerRef, tracker, config);
            TribulationStormManager.clearWearing(uuid);
            // Keep re-issuing the natural sky for a few more checks in case
            // this restore does not land.
            verifying.put(uuid, VERIFY_REPEATS);
            return;
        } else if(!standingInStorm){
            Integer remaining = verifying.get(uuid);
            if (remaining != null) {
                forceRepeatRestore(store, playerRef, tracker, uuid, remaining);
            }
            return;
        }

        // Standing under a storm from here on.
        if (unavailable || !config.isTribulationStormEnabled()) {
            return;
        }

        int stormIndex = resolveStormWeatherIndex(stormTier, config);
        if (stormIndex == 0) {
            return; // no storm weather resolved - lightning is unaffected
        }

        // Drive the tier's storm weather through the tracker's override.
        tracker.setOverrideWeatherIndex(stormIndex);
        tracker.sendWeatherIndex(playerRef, stormIndex, config.getTribulationStormTransitionSeconds());
        TribulationStormManager.markWearing(uuid);
        // (re)drawing under a storm supersedes any pending restore repeat
        verifying.remove(uuid);
    }

    /**
     * Clears the storm override and fades this player's sky to the server's
     * natural weather, read from the weather resource's forced index or, failing
     * that, the server's per-environment cycle. When no natural weather resolves,
     * only the override is cleared.
     */
    private void restoreNaturalSky(@Nonnull Store<EntityStore> store, @Nonnull PlayerRef playerRef,
            @Nonnull WeatherTracker tracker, @Nonnull BreakthroughConfig config) {
        // Step 1 - let this storm sky go.
        tracker.clearOverrideWeatherIndex();
        // 2 - fade this player to the server's natural weather, if one resolves.
        int naturalIndex = resolveNaturalWeatherIndex(store, tracker);
        if (naturalIndex != 0) {
            tracker.sendWeatherIndex(playerRef, naturalIndex, config.getTribulationStormTransitionSeconds());
        }
    }

    /**
     * The sky the server would show with no storm, as a weather index. Read from
     * the weather resource's forced index when one is set, otherwise the
     * per-environment cycle for the tracker's environment. Returns 0 when the
     * weather resource is unavailable or no index resolves.
     */
    private int resolveNaturalWeatherIndex(
            @Nonnull Store<EntityStore> store,
            @Nonnull WeatherTracker tracker) {
        ResourceType<EntityStore, WeatherResource> resourceType = resolveResourceType();
        if (resourceType == null) {
            return 0;
        }
        WeatherResource weatherResource = store.getResource(resourceType);
        if (weatherResource == null) {
            return 0;
        }
        int forced = weatherResource.getForcedWeatherIndex();
        int intended = forced != 0
                ? forced
                : weatherResource.getWeatherIndexForEnvironment(tracker.getEnvironmentId());
        return intended == Integer.MIN_VALUE ? 0 : intended;
    }

    private void forceRepeatRestore(@Nonnull Store<EntityStore> store, @Nonnull PlayerRef playerRef,
            @Nonnull WeatherTracker tracker, @Nonnull UUID uuid, int remaining) {
        int naturalIndex = resolveNaturalWeatherIndex(store, tracker);
        if (naturalIndex != 0) {
            tracker.setWeatherIndex(playerRef, naturalIndex);
        }
        if (remaining <= 1) {
            verifying.remove(uuid);
        } else {
            verifying.put(uuid, remaining - 1);
        }
    }

    /**
     * Whether this player's live weather is one of the resolved tier storm
     * weathers. Tiers whose index has not been resolved never match.
     */
    private boolean isShowingStormWeather(@Nonnull WeatherTracker tracker) {
        int active = tracker.getWeatherIndex();
        if (active == 0) {
            return false;
        }
        for (TribulationTier tier : TribulationTier.values()) {
            if (stormWeatherIndexes[tier.ordinal()] == active) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private ComponentType<EntityStore, WeatherTracker> resolveTrackerType() {
        if (weatherTrackerType != null) {
            return weatherTrackerType;
        }
        if (unavailable) {
            return null;
        }
        try {
            weatherTrackerType = WeatherTracker.getComponentType();
        } catch (Throwable thrown) {
            disable("its WeatherTracker component type could not be resolved", thrown);
            return null;
        }
        return weatherTrackerType;
    }

    @Nullable
    private ResourceType<EntityStore, WeatherResource> resolveResourceType() {
        if (weatherResourceType == null) {
            try {
                weatherResourceType = WeatherResource.getResourceType();
            } catch (Throwable thrown) {
                // Not fatal - we can still drive the storm weather, we just lose
                // the exact forced-weather restore. Log it so the worse restore is
                // a known condition rather than invisible, but don't disable().
                Cultivation.LOGGER.atWarning().withCause(thrown).log(
                        "Cultivation could not resolve the weather resource - tribulation skies will fade back on the server's own timing instead of the configured one.");
                return null;
            }
        }
        return weatherResourceType;
    }

    /**
     * Weather index of the given tier's storm weather, resolved from that
     * tier's weather id the first time this session has it and then held.
     * Returns 0 - and warns once - when the id matches no loaded weather
     * asset; that band's sky does not darken, while its lightning is untouched.
     */
    private int resolveStormWeatherIndex(@Nonnull TribulationTier tier,
            @Nonnull BreakthroughConfig config) {
        int known = stormWeatherIndexes[tier.ordinal()];
        if (known != 0) {
            return known;
        }
        String weatherId = tier.weatherId(config);
        int index;
        try {
            index = Weather.getAssetMap().getIndex(weatherId);
        } catch (Throwable thrown) {
            disable("the weather asset map could not be read", thrown);
            return 0;
        }
        if (index == Integer.MIN_VALUE || index == 0) {
            if (warnedTiers.add(tier)) {
                Cultivation.LOGGER.atWarning().log(
                        "Cultivation found no weather asset named '%s' for the %s tribulation tier (Tribulation-Storm-Weather-%s). That band's sky will not darken; its lightning is unaffected.",
                        weatherId, tier, tier);
            }
            return 0;
        }
        stormWeatherIndexes[tier.ordinal()] = index;
        return index;
    }

    private void disable(@Nonnull String because, @Nullable Throwable thrown) {
        unavailable = true;
        HytaleLogger.Api log = Cultivation.LOGGER.atWarning();
        if (thrown != null) {
            log = log.withCause(thrown);
        }
        log.log("Cultivation tribulation storms are switched off for this session "
                + "because %s. Tribulations will still strike; the sky simply will not darken.", because);
    }
}
