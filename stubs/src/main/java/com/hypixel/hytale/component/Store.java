// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/** Entities of one world (or chunk store): each a Ref with its components. */
public final class Store<ECS> {
    private final ECS externalData;
    private final Map<Ref<ECS>, Map<ComponentType<ECS, ?>, Object>> entities = new LinkedHashMap<>();

    public Store(ECS externalData) { this.externalData = externalData; }

    public ECS getExternalData() { return externalData; }

    /** Adds an entity holding the given components (host side). */
    public synchronized Ref<ECS> addEntity(Map<ComponentType<ECS, ?>, Object> components) {
        Ref<ECS> ref = new Ref<>(this);
        entities.put(ref, new LinkedHashMap<>(components));
        return ref;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> T getComponent(Ref<ECS> ref, ComponentType<ECS, T> type) {
        Map<ComponentType<ECS, ?>, Object> components = entities.get(ref);
        return components == null ? null : (T) components.get(type);
    }

    public synchronized <T> void putComponent(Ref<ECS> ref, ComponentType<ECS, T> type, T component) {
        Map<ComponentType<ECS, ?>, Object> components = entities.get(ref);
        if (components == null) throw new IllegalStateException("entity is gone");
        components.put(type, component);
    }

    public synchronized void removeEntity(Ref<ECS> ref, RemoveReason reason) {
        if (entities.remove(ref) == null) throw new IllegalStateException("entity is gone");
        ref.valid = false;
    }

    /** The components of one entity (host side), empty once it is gone. */
    public synchronized Map<ComponentType<ECS, ?>, Object> getComponents(Ref<ECS> ref) {
        Map<ComponentType<ECS, ?>, Object> components = entities.get(ref);
        return components == null ? Map.of() : new HashMap<>(components);
    }

    public synchronized Archetype<ECS> getArchetype(Ref<ECS> ref) {
        return new Archetype<>(getComponents(ref).keySet());
    }

    public synchronized List<Ref<ECS>> getRefs() { return new ArrayList<>(entities.keySet()); }

    /** Hands one chunk over a snapshot of the entities that have the type. */
    public void forEachChunk(ComponentType<ECS, ?> type, BiConsumer<ArchetypeChunk<ECS>, CommandBuffer<ECS>> consumer) {
        List<Ref<ECS>> refs = new ArrayList<>();
        synchronized (this) {
            entities.forEach((ref, components) -> { if (components.containsKey(type)) refs.add(ref); });
        }
        if (!refs.isEmpty()) consumer.accept(new ArchetypeChunk<>(this, refs), new CommandBuffer<>());
    }
}
