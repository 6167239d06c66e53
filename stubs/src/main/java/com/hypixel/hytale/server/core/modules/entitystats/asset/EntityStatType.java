/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.modules.entitystats.asset;

import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.asset.AssetMap;

import java.util.Map;

/**
 * A kind of entity stat with its base range. Built in: Health, Mana, Stamina, Oxygen; more are read
 * from the classpath folder {@code Server/EntityStatType} as {"Min": 0, "Max": 100}.
 */
public class EntityStatType {
    private static final AssetMap<EntityStatType> ASSETS = new AssetMap<>("Server/EntityStatType", EntityStatType::fromJson,
            Map.entry("Health", new EntityStatType("Health", 0f, 100f)),
            Map.entry("Mana", new EntityStatType("Mana", 0f, 100f)),
            Map.entry("Stamina", new EntityStatType("Stamina", 0f, 10f)),
            Map.entry("Oxygen", new EntityStatType("Oxygen", 0f, 100f)));

    private final String id;
    private final float min;
    private final float max;

    public EntityStatType(String id, float min, float max) {
        this.id = id;
        this.min = min;
        this.max = max;
    }

    private static EntityStatType fromJson(String id, JsonObject json) {
        return new EntityStatType(id, json.has("Min") ? json.get("Min").getAsFloat() : 0f,
                json.has("Max") ? json.get("Max").getAsFloat() : 100f);
    }

    public static AssetMap<EntityStatType> getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }
}
