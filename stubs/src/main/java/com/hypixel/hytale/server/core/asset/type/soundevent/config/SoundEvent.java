/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.asset.type.soundevent.config;

import com.hypixel.hytale.server.core.asset.AssetMap;

/** A SoundEvent asset, read from the classpath folder {@code Server/SoundEvent} (only its id is used). */
public class SoundEvent {
    private static final AssetMap<SoundEvent> ASSETS = new AssetMap<>("Server/SoundEvent", (id, json) -> new SoundEvent(id));

    private final String id;

    public SoundEvent(String id) {
        this.id = id;
    }

    public static AssetMap<SoundEvent> getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }
}
