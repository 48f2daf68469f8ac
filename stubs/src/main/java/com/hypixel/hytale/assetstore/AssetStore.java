// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.assetstore;

public final class AssetStore<T> {
    private final AssetMap<T> assetMap = new AssetMap<>();

    public AssetMap<T> getAssetMap() { return assetMap; }
}
