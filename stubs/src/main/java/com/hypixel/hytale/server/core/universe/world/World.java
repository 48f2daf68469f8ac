// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/** One world: its thread, entities, chunks, blocks and players. */
public final class World {
    private final String name;
    private final ExecutorService thread;
    private final EntityStore entityStore = new EntityStore(this);
    private final ChunkStore chunkStore = new ChunkStore();
    private final Map<String, String> blocks = new TreeMap<>();
    private final List<PlayerRef> players = new CopyOnWriteArrayList<>();
    private final Map<Long, List<Map<ComponentType<EntityStore, ?>, Object>>> keptAside = new HashMap<>();

    public World(String name) {
        this.name = name;
        this.thread = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "World-" + name);
            t.setDaemon(true);
            return t;
        });
    }

    public String getName() { return name; }

    /** Queues the task on the world thread; dropped once the world has stopped. */
    public void execute(Runnable task) {
        try {
            thread.execute(() -> {
                try { task.run(); } catch (Throwable t) { t.printStackTrace(); }
            });
        } catch (RejectedExecutionException ignored) {}
    }

    /** Runs the task on the world thread and waits for it. */
    public void executeAndWait(Runnable task) throws Exception {
        thread.submit(task).get(30, TimeUnit.SECONDS);
    }

    public void stop() throws InterruptedException {
        thread.shutdown();
        thread.awaitTermination(10, TimeUnit.SECONDS);
    }

    public EntityStore getEntityStore() { return entityStore; }

    public ChunkStore getChunkStore() { return chunkStore; }

    /** The entity whose UUIDComponent holds the uuid, or null. */
    public Ref<EntityStore> getEntityRef(UUID uuid) {
        Store<EntityStore> store = entityStore.getStore();
        for (Ref<EntityStore> ref : store.getRefs()) {
            UUIDComponent uc = store.getComponent(ref, UUIDComponent.getComponentType());
            if (uc != null && uc.getUuid().equals(uuid)) return ref;
        }
        return null;
    }

    public List<PlayerRef> getPlayerRefs() { return players; }

    public int getPlayerCount() { return players.size(); }

    public void addPlayer(PlayerRef player) { players.add(player); }

    /** Sets a block by its type key; "Empty" clears it. */
    public void setBlock(int x, int y, int z, String blockKey, int settings) {
        String key = x + " " + y + " " + z;
        synchronized (blocks) {
            if ("Empty".equals(blockKey)) blocks.remove(key);
            else blocks.put(key, blockKey);
        }
    }

    /** Non-empty blocks, "x y z" to block key. */
    public Map<String, String> getBlocks() {
        synchronized (blocks) { return new TreeMap<>(blocks); }
    }

    /** Drops the chunk's NonSerialized entities and keeps the others aside; players stay. */
    public void unloadChunk(int cx, int cz) {
        Store<EntityStore> store = entityStore.getStore();
        List<Map<ComponentType<EntityStore, ?>, Object>> kept = new ArrayList<>();
        for (Ref<EntityStore> ref : store.getRefs()) {
            TransformComponent tc = store.getComponent(ref, TransformComponent.getComponentType());
            if (tc == null || store.getComponent(ref, PlayerRef.getComponentType()) != null) continue;
            if (ChunkUtil.chunkCoordinate(tc.getPosition().x) != cx || ChunkUtil.chunkCoordinate(tc.getPosition().z) != cz) continue;
            if (store.getComponent(ref, EntityStore.REGISTRY.getNonSerializedComponentType()) == null) kept.add(store.getComponents(ref));
            store.removeEntity(ref, RemoveReason.REMOVE);
        }
        synchronized (keptAside) { keptAside.computeIfAbsent(key(cx, cz), k -> new ArrayList<>()).addAll(kept); }
        chunkStore.setLoaded(cx, cz, false);
    }

    /** Puts the chunk's kept entities back. */
    public void loadChunk(int cx, int cz) {
        chunkStore.setLoaded(cx, cz, true);
        List<Map<ComponentType<EntityStore, ?>, Object>> kept;
        synchronized (keptAside) { kept = keptAside.remove(key(cx, cz)); }
        if (kept != null) for (Map<ComponentType<EntityStore, ?>, Object> components : kept) entityStore.getStore().addEntity(components);
    }

    private static long key(int x, int z) { return ((long) x << 32) | (z & 0xFFFFFFFFL); }
}
