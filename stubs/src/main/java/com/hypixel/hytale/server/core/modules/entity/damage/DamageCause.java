/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.server.core.asset.AssetMap;

import java.util.Map;

/** What a hit comes from. Built in: Physical, Environment and the elemental Fire, Ice, Poison; more from the classpath folder {@code Server/DamageCause}. */
public class DamageCause {
    public static final DamageCause PHYSICAL = new DamageCause("Physical");
    public static final DamageCause ENVIRONMENT = new DamageCause("Environment");
    private static final AssetMap<DamageCause> ASSETS = new AssetMap<>("Server/DamageCause", (id, json) -> new DamageCause(id),
            Map.entry(PHYSICAL.getId(), PHYSICAL), Map.entry(ENVIRONMENT.getId(), ENVIRONMENT),
            Map.entry("Fire", new DamageCause("Fire")), Map.entry("Ice", new DamageCause("Ice")), Map.entry("Poison", new DamageCause("Poison")));

    private final String id;

    public DamageCause(String id) {
        this.id = id;
    }

    public static AssetMap<DamageCause> getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }
}
