// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Permission nodes granted per player; "*" grants every node. */
public final class PermissionsModule {
    private static volatile PermissionsModule instance = new PermissionsModule();
    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();

    public static PermissionsModule get() { return instance; }

    public static void reset() { instance = new PermissionsModule(); }

    public void addUserPermission(UUID uuid, String node) { granted.computeIfAbsent(uuid, k -> ConcurrentHashMap.newKeySet()).add(node); }

    public boolean hasPermission(UUID uuid, String node) {
        Set<String> nodes = granted.getOrDefault(uuid, Set.of());
        return nodes.contains("*") || nodes.contains(node);
    }
}
