/*
 * Runs at a caller-chosen interval over entities that have a PlayerRef. Each tick reads the
 * player's weather index from WeatherTracker and resolves it to a Weather asset id. It maps that
 * id through DaoManager.elementForWeather and hands the element and the wall-clock time to
 * FieldsManager.sampleResonance. A null weather id is passed along when there is no tracker, the
 * index is 0, or no asset exists.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.builtin.weather.components.WeatherTracker;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.asset.type.weather.config.Weather;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.DaoManager;
import plugin.siren.Utils.Fields.FieldsManager;

/**
 * Periodically maps each online player's current weather to a Dao element and
 * samples field resonance for that player.
 */
public class SpiritFieldWeatherSystem extends DelayedEntitySystem<EntityStore> {

    /**
     * The sampling interval is fixed when the system is constructed and passed straight to
     * DelayedEntitySystem.
     */
    public SpiritFieldWeatherSystem(float intervalSeconds) {
        super(intervalSeconds);
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(PlayerRef.getComponentType());
    }

    @Override
    public void tick(
            float dt,
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        // The fields toggle is checked on every tick for every player, so disabling it stops
        // sampling without unregistering the system.
        if (!FieldsManager.isEnabled()) return;

        var playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        // Players whose PlayerRef is missing or invalid are skipped for this tick.
        if (playerRef == null || !playerRef.isValid()) return;

        UUID playerUuid = playerRef.getUuid();
        if (playerUuid == null) return;

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) return;

        // The id may be null, and it is passed to elementForWeather unchanged.
        String weatherId = currentWeatherId(commandBuffer, ref);
        DaoElement field = DaoManager.elementForWeather(weatherId);
        // Sampling is timestamped with System.currentTimeMillis instead of the tick's dt, so
        // timing follows wall-clock time.
        FieldsManager.sampleResonance(playerUuid, field, System.currentTimeMillis());
    }

    @Nullable
    private static String currentWeatherId(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref) {
        WeatherTracker tracker = commandBuffer.getComponent(ref, WeatherTracker.getComponentType());
        if (tracker == null) return null;
        int weatherIndex = tracker.getWeatherIndex();
        if (weatherIndex == 0) return null; // Index 0 is treated as no weather
        // An unknown index yields a null asset, so the method returns null instead of an id.
        Weather weather = Weather.getAssetMap().getAsset(weatherIndex);
        return weather == null ? null : weather.getId();
    }
}
