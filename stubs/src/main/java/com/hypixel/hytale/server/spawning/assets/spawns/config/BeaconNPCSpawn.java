/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.spawning.assets.spawns.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.asset.AssetMap;

import java.util.ArrayList;
import java.util.List;

/**
 * A beacon's wave, from {@code Server/NPC/Spawn/Beacons/<Id>.json}:
 * {@code {"NPCs": ["RoleId", ...], "MinCount": 1, "MaxCount": 3, "SpawnRadius": 8}} (roles picked at random).
 */
public class BeaconNPCSpawn {
    private static final AssetMap<BeaconNPCSpawn> ASSETS = new AssetMap<>("Server/NPC/Spawn/Beacons", BeaconNPCSpawn::new);

    private final String id;
    private final List<String> npcs = new ArrayList<>();
    private final int minCount;
    private final int maxCount;
    private final int spawnRadius;

    public BeaconNPCSpawn(String id, JsonObject json) {
        this.id = id;
        if (json.has("NPCs")) {
            for (JsonElement role : json.getAsJsonArray("NPCs")) npcs.add(role.getAsString());
        }
        this.minCount = json.has("MinCount") ? json.get("MinCount").getAsInt() : 1;
        this.maxCount = Math.max(minCount, json.has("MaxCount") ? json.get("MaxCount").getAsInt() : minCount);
        this.spawnRadius = json.has("SpawnRadius") ? json.get("SpawnRadius").getAsInt() : 8;
    }

    public static AssetMap<BeaconNPCSpawn> getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }

    public List<String> getNpcs() {
        return npcs;
    }

    public int getMinCount() {
        return minCount;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public int getSpawnRadius() {
        return spawnRadius;
    }
}
