/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.builtin.weather.components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.weather.config.Weather;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * A player's weather: the environment they stand in, the weather last sent to their client
 * (0 for none) and the weather index overriding the natural one (0 for none).
 */
public class WeatherTracker implements Component<EntityStore> {
    private static final ComponentType<EntityStore, WeatherTracker> TYPE =
            EntityStore.REGISTRY.registerComponent(WeatherTracker.class, WeatherTracker::new);

    private int environmentId;
    private int weatherIndex;
    private int overrideWeatherIndex;

    public static ComponentType<EntityStore, WeatherTracker> getComponentType() {
        return TYPE;
    }

    public int getEnvironmentId() {
        return environmentId;
    }

    public void setEnvironmentId(int environmentId) {
        this.environmentId = environmentId;
    }

    public int getWeatherIndex() {
        return weatherIndex;
    }

    public int getOverrideWeatherIndex() {
        return overrideWeatherIndex;
    }

    public void setOverrideWeatherIndex(int overrideWeatherIndex) {
        this.overrideWeatherIndex = overrideWeatherIndex;
    }

    public void clearOverrideWeatherIndex() {
        this.overrideWeatherIndex = 0;
    }

    /** Sends the weather to the player's client, fading over the seconds given. */
    public void sendWeatherIndex(PlayerRef playerRef, int weatherIndex, float transitionSeconds) {
        setWeatherIndex(playerRef, weatherIndex);
    }

    /** Sends the weather to the player's client at once. */
    public void setWeatherIndex(PlayerRef playerRef, int weatherIndex) {
        if (weatherIndex == this.weatherIndex) return;
        this.weatherIndex = weatherIndex;
        Weather weather = Weather.getAssetMap().getAsset(weatherIndex);
        playerRef.getPacketHandler().send("weather", weather == null ? "none" : weather.getId());
    }

    @Override
    public WeatherTracker clone() {
        WeatherTracker copy = new WeatherTracker();
        copy.environmentId = environmentId;
        copy.weatherIndex = weatherIndex;
        copy.overrideWeatherIndex = overrideWeatherIndex;
        return copy;
    }
}
