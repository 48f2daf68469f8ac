// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.event.CancellableEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Damage about to hit an entity. */
public final class Damage extends CancellableEvent {
    private final Source source;
    private float amount;

    public Damage(Source source, float amount) {
        this.source = source;
        this.amount = amount;
    }

    public Source getSource() { return source; }

    public float getAmount() { return amount; }

    public void setAmount(float amount) { this.amount = amount; }

    public interface Source {}

    /** Damage dealt by an entity. */
    public static final class EntitySource implements Source {
        private final Ref<EntityStore> ref;

        public EntitySource(Ref<EntityStore> ref) { this.ref = ref; }

        public Ref<EntityStore> getRef() { return ref; }
    }
}
