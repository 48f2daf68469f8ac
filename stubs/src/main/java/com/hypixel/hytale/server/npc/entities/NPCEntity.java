// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.role.Role;

/** An NPC: its role and what it wears (armor, hotbar slot 0 = right hand, utility 0 = left hand). */
public record NPCEntity(Role role, Inventory inventory) {
    private static final ComponentType<EntityStore, NPCEntity> TYPE = new ComponentType<>("NPC");

    public static ComponentType<EntityStore, NPCEntity> getComponentType() { return TYPE; }

    public String getRoleName() { return role.name(); }

    public Role getRole() { return role; }

    public Inventory getInventory() { return inventory; }
}
