// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.inventory.container.ItemContainer;

/** Armor (head, chest, hands, legs), hotbar, utility, storage and backpack. */
public final class Inventory {
    private final ItemContainer armor = new ItemContainer(4);
    private final ItemContainer hotbar, utility, storage, backpack;
    private volatile byte activeHotbarSlot;

    public Inventory(int hotbar, int utility, int storage, int backpack) {
        this.hotbar = new ItemContainer(hotbar);
        this.utility = new ItemContainer(utility);
        this.storage = new ItemContainer(storage);
        this.backpack = new ItemContainer(backpack);
    }

    public ItemContainer getArmor() { return armor; }

    public ItemContainer getHotbar() { return hotbar; }

    public ItemContainer getUtility() { return utility; }

    public ItemContainer getStorage() { return storage; }

    public ItemContainer getBackpack() { return backpack; }

    public byte getActiveHotbarSlot() { return activeHotbarSlot; }

    public void setActiveHotbarSlot(byte slot) { activeHotbarSlot = slot; }

    public ItemStack getActiveHotbarItem() { return hotbar.getItemStack(activeHotbarSlot); }
}
