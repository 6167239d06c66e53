/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.asset;

/** The store of one asset kind; here only a holder of its {@link AssetMap}. */
public final class AssetStore<T> {
    private final AssetMap<T> assetMap;

    public AssetStore(AssetMap<T> assetMap) {
        this.assetMap = assetMap;
    }

    public AssetMap<T> getAssetMap() {
        return assetMap;
    }
}
