/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.asset.type.fluid;

import com.hypixel.hytale.codec.validation.ValidatorCache;
import com.hypixel.hytale.server.core.asset.AssetMap;

/** A fluid asset from {@code Server/Fluid}: {"MaxFluidLevel": 8}. */
public class Fluid {
    private static final AssetMap<Fluid> ASSETS = new AssetMap<>("Server/Fluid",
            (id, json) -> new Fluid(id, json.has("MaxFluidLevel") ? json.get("MaxFluidLevel").getAsInt() : 8));
    public static final ValidatorCache<String> VALIDATOR_CACHE = new ValidatorCache<>(() -> getAssetMap().getAssetIds());

    private final String id;
    private final int maxFluidLevel;

    public Fluid(String id, int maxFluidLevel) {
        this.id = id;
        this.maxFluidLevel = maxFluidLevel;
    }

    public static AssetMap<Fluid> getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }

    public int getMaxFluidLevel() {
        return maxFluidLevel;
    }
}
