/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.asset.type.entityeffect.config;

import com.hypixel.hytale.server.core.asset.AssetMap;

/** An EntityEffect asset, read from the classpath folder {@code Server/EntityEffect} (only its id is used). */
public class EntityEffect {
    private static final AssetMap<EntityEffect> ASSETS = new AssetMap<>("Server/EntityEffect", (id, json) -> new EntityEffect(id));

    private final String id;

    public EntityEffect(String id) {
        this.id = id;
    }

    public static AssetMap<EntityEffect> getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }
}
