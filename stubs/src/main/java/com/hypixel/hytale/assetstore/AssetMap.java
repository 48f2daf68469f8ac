// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.assetstore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Loaded assets of one kind by key; each key also has an index in load order. */
public final class AssetMap<T> {
    private final Map<String, T> assets = new HashMap<>();
    private final List<String> keys = new ArrayList<>();

    public synchronized T getAsset(String key) { return assets.get(key); }

    /** Index of a key, Integer.MIN_VALUE when it is unknown. */
    public synchronized int getIndex(String key) {
        int index = keys.indexOf(key);
        return index < 0 ? Integer.MIN_VALUE : index;
    }

    public synchronized String getKey(int index) { return keys.get(index); }

    public synchronized void put(String key, T asset) {
        if (assets.put(key, asset) == null) keys.add(key);
    }

    public synchronized void clear() {
        assets.clear();
        keys.clear();
    }
}
