// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.modules.entity.player;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.PlayerSkin;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public record PlayerSkinComponent(PlayerSkin playerSkin) {
    private static final ComponentType<EntityStore, PlayerSkinComponent> TYPE = new ComponentType<>("PlayerSkin");

    public static ComponentType<EntityStore, PlayerSkinComponent> getComponentType() { return TYPE; }

    public PlayerSkin getPlayerSkin() { return playerSkin; }
}
