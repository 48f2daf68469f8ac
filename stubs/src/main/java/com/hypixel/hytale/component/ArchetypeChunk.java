// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.component;

import java.util.List;

/** A snapshot of some entities of one store, addressed by index. */
public final class ArchetypeChunk<ECS> {
    private final Store<ECS> store;
    private final List<Ref<ECS>> refs;

    public ArchetypeChunk(Store<ECS> store, List<Ref<ECS>> refs) {
        this.store = store;
        this.refs = refs;
    }

    public int size() { return refs.size(); }

    public <T> T getComponent(int index, ComponentType<ECS, T> type) { return store.getComponent(refs.get(index), type); }

    public Ref<ECS> getReferenceTo(int index) { return refs.get(index); }
}
