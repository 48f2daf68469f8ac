// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.event.CancellableEvent;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A player interacts; a global event. */
public final class PlayerInteractEvent extends CancellableEvent {
    private final InteractionType actionType;
    private final Ref<EntityStore> targetRef;
    private final Ref<EntityStore> playerRef;

    public PlayerInteractEvent(InteractionType actionType, Ref<EntityStore> targetRef, Ref<EntityStore> playerRef) {
        this.actionType = actionType;
        this.targetRef = targetRef;
        this.playerRef = playerRef;
    }

    public InteractionType getActionType() { return actionType; }

    public Ref<EntityStore> getTargetRef() { return targetRef; }

    public Ref<EntityStore> getPlayerRef() { return playerRef; }
}
