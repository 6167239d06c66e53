/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.builtin.weather.resources;

import com.hypixel.hytale.component.Resource;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.asset.type.weather.config.Weather;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A world's weather: the weather forced on it (0 for none), else each environment's own. */
public class WeatherResource implements Resource<EntityStore> {
    private static final ResourceType<EntityStore, WeatherResource> TYPE =
            EntityStore.REGISTRY.registerResource(WeatherResource.class, WeatherResource::new);

    private volatile int forcedWeatherIndex;

    public static ResourceType<EntityStore, WeatherResource> getResourceType() {
        return TYPE;
    }

    public int getForcedWeatherIndex() {
        return forcedWeatherIndex;
    }

    public void setForcedWeatherIndex(int forcedWeatherIndex) {
        this.forcedWeatherIndex = forcedWeatherIndex;
    }

    /** The weather the environment names, or Integer.MIN_VALUE when it names none known. */
    public int getWeatherIndexForEnvironment(int environmentIndex) {
        Environment environment = Environment.getAssetMap().getAsset(environmentIndex);
        return environment == null ? Integer.MIN_VALUE : Weather.getAssetMap().getIndex(environment.getWeatherId());
    }
}
