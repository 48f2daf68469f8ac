// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.component;

/** The component types that the server itself defines for a kind of store. */
public final class ComponentRegistry<ECS> {
    private final ComponentType<ECS, NonSerialized> nonSerialized = new ComponentType<>("NonSerialized");
    private final ComponentType<ECS, Object> nonTicking = new ComponentType<>("NonTicking");

    public ComponentType<ECS, NonSerialized> getNonSerializedComponentType() { return nonSerialized; }

    public ComponentType<ECS, Object> getNonTickingComponentType() { return nonTicking; }
}
