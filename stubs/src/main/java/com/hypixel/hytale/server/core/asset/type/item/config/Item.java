// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.AssetStore;

/** An item from the asset packs. */
public record Item(String id, ItemArmor armor, double maxDurability) {
    private static final AssetStore<Item> STORE = new AssetStore<>();

    public static AssetStore<Item> getAssetStore() { return STORE; }

    public ItemArmor getArmor() { return armor; }
}
