/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.asset.type.weather.config;

import com.hypixel.hytale.server.core.asset.AssetMap;

/** A Weather asset, read from the classpath folder {@code Server/Weather} (only its id is used). */
public class Weather {
    private static final AssetMap<Weather> ASSETS = new AssetMap<>("Server/Weather", (id, json) -> new Weather(id));

    private final String id;

    public Weather(String id) {
        this.id = id;
    }

    public static AssetMap<Weather> getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }
}
