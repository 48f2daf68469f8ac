// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

public final class ItemUtils {
    private ItemUtils() {}

    /** Puts the stack into the player's hotbar, else storage; false when both are full. */
    public static boolean interactivelyPickupItem(Ref<EntityStore> ref, ItemStack stack, Vector3d position, Store<EntityStore> store) {
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) throw new IllegalArgumentException("not a player");
        Inventory inv = player.getInventory();
        return inv.getHotbar().addItemStack(stack) || inv.getStorage().addItemStack(stack);
    }
}
