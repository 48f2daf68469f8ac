// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The worlds of the running server. */
public final class Universe {
    private static volatile Universe instance = new Universe();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();

    public static Universe get() { return instance; }

    public static void reset() { instance = new Universe(); }

    public World addWorld(String name) {
        World world = new World(name);
        worlds.put(name, world);
        return world;
    }

    public Map<String, World> getWorlds() { return worlds; }

    public World getWorld(String name) { return worlds.get(name); }

    public PlayerRef getPlayer(UUID uuid) {
        for (World w : worlds.values()) for (PlayerRef p : w.getPlayerRefs()) if (p.getUuid().equals(uuid)) return p;
        return null;
    }

    public PlayerRef getPlayerByUsername(String name, NameMatching matching) {
        for (World w : worlds.values()) for (PlayerRef p : w.getPlayerRefs()) if (p.getUsername().equalsIgnoreCase(name)) return p;
        return null;
    }
}
