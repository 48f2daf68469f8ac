// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.component;

/** One token per component class. */
public final class ComponentType<ECS, T> {
    private final String name;

    public ComponentType(String name) { this.name = name; }

    @Override public String toString() { return name; }
}
