/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.codec.validation.ValidatorCache;
import com.hypixel.hytale.server.core.asset.AssetMap;
import com.hypixel.hytale.server.core.asset.AssetStore;

/** A block type asset, read from the classpath folder {@code Server/BlockType} (only its id is used). */
public class BlockType {
    private static final AssetStore<BlockType> STORE = new AssetStore<>(new AssetMap<>("Server/BlockType", (id, json) -> new BlockType(id)));
    public static final ValidatorCache<String> VALIDATOR_CACHE = new ValidatorCache<>(() -> getAssetMap().getAssetIds());

    private final String id;

    public BlockType(String id) {
        this.id = id;
    }

    public static AssetStore<BlockType> getAssetStore() {
        return STORE;
    }

    public static AssetMap<BlockType> getAssetMap() {
        return STORE.getAssetMap();
    }

    public String getId() {
        return id;
    }
}
