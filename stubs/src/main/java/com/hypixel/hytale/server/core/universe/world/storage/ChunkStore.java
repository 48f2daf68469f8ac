// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** A world's chunks: one section entity per loaded 32-block chunk column. */
public final class ChunkStore {
    public static final ComponentRegistry<ChunkStore> REGISTRY = new ComponentRegistry<>();

    private final Store<ChunkStore> store = new Store<>(this);
    private final Map<Long, Ref<ChunkStore>> sections = new HashMap<>();
    private final Set<Long> unloaded = new HashSet<>();

    public Store<ChunkStore> getStore() { return store; }

    /** The section of a loaded chunk; null while the chunk is unloaded. */
    public synchronized Ref<ChunkStore> getChunkSectionReference(int x, int y, int z) {
        long key = key(x, z);
        if (unloaded.contains(key)) return null;
        return sections.computeIfAbsent(key, k -> store.addEntity(Map.of()));
    }

    public synchronized void setLoaded(int x, int z, boolean loaded) {
        long key = key(x, z);
        if (loaded) {
            unloaded.remove(key);
            return;
        }
        unloaded.add(key);
        Ref<ChunkStore> section = sections.remove(key);
        if (section != null) store.removeEntity(section, RemoveReason.REMOVE);
    }

    private static long key(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }
}
