// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public record Player(Inventory inventory, PageManager pageManager) {
    private static final ComponentType<EntityStore, Player> TYPE = new ComponentType<>("Player");

    public static ComponentType<EntityStore, Player> getComponentType() { return TYPE; }

    public Inventory getInventory() { return inventory; }

    public PageManager getPageManager() { return pageManager; }
}
