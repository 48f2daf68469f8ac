// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public record ModelComponent(Model model) {
    private static final ComponentType<EntityStore, ModelComponent> TYPE = new ComponentType<>("Model");

    public static ComponentType<EntityStore, ModelComponent> getComponentType() { return TYPE; }
}
