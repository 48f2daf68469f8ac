// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.component;

/** Handle of one entity; invalid once the entity is removed. */
public final class Ref<ECS> {
    private final Store<ECS> store;
    volatile boolean valid = true;

    Ref(Store<ECS> store) { this.store = store; }

    public boolean isValid() { return valid; }

    public Store<ECS> getStore() { return store; }
}
