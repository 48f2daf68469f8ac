// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.Set;

/** The set of component types one entity has. */
public final class Archetype<ECS> implements Query<ECS> {
    private final Set<ComponentType<ECS, ?>> types;

    public Archetype(Set<ComponentType<ECS, ?>> types) { this.types = Set.copyOf(types); }

    public static <ECS> Archetype<ECS> empty() { return new Archetype<>(Set.of()); }

    public boolean contains(ComponentType<ECS, ?> type) { return types.contains(type); }

    /** Matches every entity that has all of this archetype's types. */
    @Override public boolean test(Archetype<ECS> archetype) { return archetype.types.containsAll(types); }
}
