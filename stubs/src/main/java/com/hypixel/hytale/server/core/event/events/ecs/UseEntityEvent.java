// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.event.CancellableEvent;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public final class UseEntityEvent {
    private UseEntityEvent() {}

    /** A player is about to use an entity; raised on that entity. */
    public static final class Pre extends CancellableEvent {
        private final InteractionType interactionType;
        private final Context context;
        private final Ref<EntityStore> targetEntity;

        public Pre(InteractionType interactionType, Context context, Ref<EntityStore> targetEntity) {
            this.interactionType = interactionType;
            this.context = context;
            this.targetEntity = targetEntity;
        }

        public InteractionType getInteractionType() { return interactionType; }

        public Context getContext() { return context; }

        public Ref<EntityStore> getTargetEntity() { return targetEntity; }
    }

    /** The interaction under way: getEntity() is the entity that uses. */
    public record Context(Ref<EntityStore> entity) {
        public Ref<EntityStore> getEntity() { return entity; }
    }
}
