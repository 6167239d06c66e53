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

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Celestial.CelestialManager;
import plugin.siren.Utils.Config.CelestialConfig;
import plugin.siren.Utils.Tribulation.TribulationStormManager;

/**
 * Paints the weather of an active celestial event over players' skies.
 *
 * <p>While an event is active this re-asserts the override via
 * {@link WeatherTracker#setOverrideWeatherIndex(int)} +
 * {@link WeatherTracker#sendWeatherIndex(com.hypixel.hytale.server.core.universe.PlayerRef, int, float)}.
 * Once the event ends, players still wearing it get their natural sky back.
 *
 * <h2>Failure posture</h2>
 * If {@link WeatherTracker} or the weather asset map cannot be resolved the cosmetic sky simply
 * never appears - the gameplay effect of an event keeps working.
 */
public class CelestialSkySystem extends DelayedEntitySystem<EntityStore>
{
    /**
     * Seconds between re-assertions of the weather override.
     */
    public static final float CHECK_INTERVAL_SECONDS = 1.0f;

    // Resolved lazily and cached after the first successful lookup.
    private @Nullable ComponentType<EntityStore, WeatherTracker> weatherTrackerType;
    private @Nullable ResourceType<EntityStore, WeatherResource> weatherResourceType;

    /** Weather-id to index, memoised after the first successful lookup. */
    private final Map<String, Integer> weatherIndexCache = new HashMap<>();
    /** Weather ids already reported missing, so a mistyped event does not warn every second. */
    private final Set<String> warnedWeatherIds = new HashSet<>();

    /** Latched once weather support fails, so the failure is logged a single time instead of spamming. */
    private boolean unavailable;

    public CelestialSkySystem(float intervalSec)
    {
        super(intervalSec);
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery()
    {
        // Players, with the position used to check tribulation storm coverage.
        return Query.and(PlayerRef.getComponentType(), TransformComponent.getComponentType());
    }

    @Override
    public void tick(
        float dt, int index,
        @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
        @Nonnull Store<EntityStore> store,
        @Nonnull CommandBuffer<EntityStore> commandBuffer
    )
    {
        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        TransformComponent transform = archetypeChunk.getComponent(index, TransformComponent.getComponentType());
        if (transform == null) return;

        World world = store.getExternalData().getWorld();
        if (world == null) return;

        Vector3d position = transform.getPosition();

        // A tribulation storm owns the sky where it covers; do not paint over it.
        if (TribulationStormManager.covers(world.getName(), position.x, position.z) != null)
        {
            return;
        }

        String eventWeatherId = CelestialManager.activeWeatherId();
        boolean eventActive = eventWeatherId != null;

        // Idle fast-path: no event and nothing to restore for this player.
        if (!eventActive && !CelestialManager.isWearing(playerRef.getUuid()))
        {
            return;
        }

        ComponentType<EntityStore, WeatherTracker> trackerType = this.resolveTrackerType();
        if (trackerType == null) return;

        WeatherTracker tracker = commandBuffer.getComponent(archetypeChunk.getReferenceTo(index), trackerType);
        if (tracker == null) return;

        CelestialConfig config = Cultivation.getCelestialConfig().get();

        if (!eventActive)
        {
            // The event has ended. Clear the override and hand the sky back to the world's own weather.
            this.restoreNaturalSky(store, playerRef, tracker, config);
            CelestialManager.clearWearing(playerRef.getUuid());
            return;
        }

        if (this.unavailable) return;

        int weatherIndex = this.resolveWeatherIndex(eventWeatherId);
        if (weatherIndex == 0) return;

        tracker.setOverrideWeatherIndex(weatherIndex);
        tracker.sendWeatherIndex(playerRef, weatherIndex, config.getCelestialSkyTransitionSeconds());

        CelestialManager.markWearing(playerRef.getUuid());
    }

    /**
     * Drops the override and re-sends whatever the world would naturally render for this player.
     *
     * <p>A forced world weather takes precedence over the environment's own weather.
     */
    private void restoreNaturalSky(
        @Nonnull Store<EntityStore> store,
        @Nonnull PlayerRef playerRef,
        @Nonnull WeatherTracker tracker,
        @Nonnull CelestialConfig config
    )
    {
        tracker.clearOverrideWeatherIndex();

        ResourceType<EntityStore, WeatherResource> resourceType = this.resolveResourceType();
        if (resourceType == null) return;

        WeatherResource weatherResource = store.getResource(resourceType);
        if (weatherResource == null) return;

        int natural = weatherResource.getForcedWeatherIndex();

        if (natural == 0)
        {
            natural = weatherResource.getWeatherIndexForEnvironment(tracker.getEnvironmentId());
        }

        // MIN_VALUE means no weather resolved for this player; there is nothing to re-send.
        if (natural != Integer.MIN_VALUE)
        {
            tracker.sendWeatherIndex(playerRef, natural, config.getCelestialSkyTransitionSeconds());
        }
    }

    private @Nullable ComponentType<EntityStore, WeatherTracker> resolveTrackerType()
    {
        if (this.weatherTrackerType != null) return this.weatherTrackerType;
        if (this.unavailable) return null;

        try
        {
            this.weatherTrackerType = WeatherTracker.getComponentType();
        }
        catch (Throwable throwable)
        {
            this.disable("its WeatherTracker component type could not be resolved", throwable);
            return null;
        }

        return this.weatherTrackerType;
    }

    private @Nullable ResourceType<EntityStore, WeatherResource> resolveResourceType()
    {
        if (this.weatherResourceType == null)
        {
            try
            {
                this.weatherResourceType = WeatherResource.getResourceType();
            }
            catch (Throwable throwable)
            {
                Cultivation.LOGGER.atWarning().withCause(throwable).log(
                    "Cultivation could not resolve the weather resource - celestial skies will fade back on the server's own timing instead of the configured one."
                );

                return null;
            }
        }

        return this.weatherResourceType;
    }

    /**
     * Resolves a weather asset id to the index the tracker renders.
     *
     * <p>Returns {@code 0} (no override) when the id does not resolve, so an unknown id never
     * replaces the natural sky.
     */
    private int resolveWeatherIndex(@Nonnull String weatherId)
    {
        Integer cached = this.weatherIndexCache.get(weatherId);
        if (cached != null) return cached;

        int resolved;

        try
        {
            resolved = Weather.getAssetMap().getIndex(weatherId);
        }
        catch (Throwable throwable)
        {
            this.disable("the weather asset map could not be read", throwable);
            return 0;
        }

        if (resolved == Integer.MIN_VALUE || resolved == 0)
        {
            if (this.warnedWeatherIds.add(weatherId))
            {
                Cultivation.LOGGER.atWarning().log(
                    "Cultivation found no weather asset named '%s' for the active celestial event. Its sky will not show; the event's gameplay effect is unaffected.",
                    weatherId
                );
            }

            return 0;
        }

        this.weatherIndexCache.put(weatherId, resolved);

        return resolved;
    }

    private void disable(@Nonnull String because, @Nullable Throwable throwable)
    {
        this.unavailable = true;

        HytaleLogger.Api log = Cultivation.LOGGER.atWarning();

        if (throwable != null)
        {
            log = log.withCause(throwable);
        }

        log.log(
            "Cultivation celestial skies are switched off for this session because %s. "
                + "Celestial events will still run their gameplay effect; the sky simply will not change.",
            because
        );
    }
}
