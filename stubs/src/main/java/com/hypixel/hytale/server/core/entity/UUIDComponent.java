// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

public record UUIDComponent(UUID uuid) {
    private static final ComponentType<EntityStore, UUIDComponent> TYPE = new ComponentType<>("UUID");

    public static ComponentType<EntityStore, UUIDComponent> getComponentType() { return TYPE; }

    public UUID getUuid() { return uuid; }
}
