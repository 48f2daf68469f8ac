// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.event.CancellableEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import org.joml.Vector3i;

/** A player is placing the block item in hand; raised on the player's entity. */
public final class PlaceBlockEvent extends CancellableEvent {
    private final ItemStack itemInHand;
    private final Vector3i targetBlock;

    public PlaceBlockEvent(ItemStack itemInHand, Vector3i targetBlock) {
        this.itemInHand = itemInHand;
        this.targetBlock = targetBlock;
    }

    public ItemStack getItemInHand() { return itemInHand; }

    public Vector3i getTargetBlock() { return targetBlock; }
}
