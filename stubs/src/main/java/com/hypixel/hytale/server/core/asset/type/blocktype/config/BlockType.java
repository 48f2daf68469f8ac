// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.AssetMap;

/** A block kind from the asset packs (an item with "BlockType"). */
public record BlockType(String id) {
    private static final AssetMap<BlockType> ASSETS = new AssetMap<>();

    public static AssetMap<BlockType> getAssetMap() { return ASSETS; }
}
