// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.inventory;

/** An immutable stack of one item; the durability is kept bit for bit. */
public final class ItemStack {
    private final String itemId;
    private final int quantity;
    private final double durability;
    private final double maxDurability;
    private final Object metadata;

    public ItemStack(String itemId, int quantity) { this(itemId, quantity, 0, 0, null); }

    public ItemStack(String itemId, int quantity, double durability, double maxDurability, Object metadata) {
        this.itemId = itemId;
        this.quantity = quantity;
        this.durability = durability;
        this.maxDurability = maxDurability;
        this.metadata = metadata;
    }

    public String getItemId() { return itemId; }

    public int getQuantity() { return quantity; }

    public double getDurability() { return durability; }

    public boolean isEmpty() { return itemId == null || quantity <= 0; }

    public ItemStack withDurability(double durability) { return new ItemStack(itemId, quantity, durability, maxDurability, metadata); }

    public ItemStack withQuantity(int quantity) { return new ItemStack(itemId, quantity, durability, maxDurability, metadata); }

    /** Same item and durability, so the two may share one stack. */
    public boolean isStackableWith(ItemStack other) {
        return itemId.equals(other.itemId) && Double.doubleToRawLongBits(durability) == Double.doubleToRawLongBits(other.durability);
    }

    @Override public String toString() { return itemId + " x" + quantity + " durability " + durability; }
}
