// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

/** A fixed row of item slots. */
public final class ItemContainer {
    private final ItemStack[] slots;

    public ItemContainer(int capacity) { slots = new ItemStack[capacity]; }

    public short getCapacity() { return (short) slots.length; }

    public synchronized ItemStack getItemStack(short slot) { return slots[slot]; }

    /** Puts replacement (null clears) only while the slot still holds expected. */
    public synchronized boolean replaceItemStackInSlot(short slot, ItemStack expected, ItemStack replacement) {
        if (slots[slot] != expected) return false;
        slots[slot] = replacement;
        return true;
    }

    /** Joins a stack of the same item and durability, else takes the first empty slot. */
    public synchronized boolean addItemStack(ItemStack stack) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i].isStackableWith(stack)) {
                slots[i] = slots[i].withQuantity(slots[i].getQuantity() + stack.getQuantity());
                return true;
            }
        }
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] == null) {
                slots[i] = stack;
                return true;
            }
        }
        return false;
    }

    public synchronized void removeItemStackFromSlot(short slot, int quantity) {
        ItemStack st = slots[slot];
        if (st == null) throw new IllegalStateException("slot " + slot + " is empty");
        slots[slot] = st.getQuantity() > quantity ? st.withQuantity(st.getQuantity() - quantity) : null;
    }
}
