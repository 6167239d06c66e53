/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.asset.type.environment.config;

import com.hypixel.hytale.codec.validation.ValidatorCache;
import com.hypixel.hytale.server.core.asset.AssetMap;

import javax.annotation.Nullable;

/** An environment asset from {@code Server/Environment}: {"Weather": "WeatherId"} names its natural weather. */
public class Environment {
    private static final AssetMap<Environment> ASSETS = new AssetMap<>("Server/Environment",
            (id, json) -> new Environment(id, json.has("Weather") ? json.get("Weather").getAsString() : null));
    public static final ValidatorCache<String> VALIDATOR_CACHE = new ValidatorCache<>(() -> getAssetMap().getAssetIds());

    private final String id;
    @Nullable
    private final String weatherId;

    public Environment(String id, @Nullable String weatherId) {
        this.id = id;
        this.weatherId = weatherId;
    }

    public static AssetMap<Environment> getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }

    @Nullable
    public String getWeatherId() {
        return weatherId;
    }
}
