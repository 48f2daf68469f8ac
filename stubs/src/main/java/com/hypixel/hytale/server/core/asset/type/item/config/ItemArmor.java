// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.protocol.ItemArmorSlot;

public record ItemArmor(ItemArmorSlot armorSlot) {
    public ItemArmorSlot getArmorSlot() { return armorSlot; }
}
