// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.npc;

import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import com.hypixel.hytale.server.npc.movement.controllers.MotionControllerBase;
import com.hypixel.hytale.server.npc.role.Role;

import it.unimi.dsi.fastutil.Pair;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.joml.Vector3d;

/** NPC roles from the asset packs (Server/NPC/Roles), and spawning NPCs of them. */
public final class NPCPlugin {
    private static final NPCPlugin INSTANCE = new NPCPlugin();
    private final AssetMap<String> roles = new AssetMap<>();

    public static NPCPlugin get() { return INSTANCE; }

    public AssetMap<String> getRoles() { return roles; }

    /** Index of a role, negative when no asset pack has it. */
    public int getIndex(String role) { return roles.getIndex(role); }

    public interface SpawnCallback {
        void accept(NPCEntity npc, Ref<EntityStore> ref, Store<EntityStore> store);
    }

    /** Adds an NPC of the role at the position; the callback runs before this returns. */
    public Pair<Ref<EntityStore>, NPCEntity> spawnEntity(Store<EntityStore> store, int roleIndex, Vector3d position,
                                                         Rotation3f rotation, Model model, SpawnCallback callback) {
        NPCEntity npc = new NPCEntity(new Role(roles.getKey(roleIndex), new MotionControllerBase()), new Inventory(3, 1, 0, 0));
        Map<ComponentType<EntityStore, ?>, Object> components = new LinkedHashMap<>();
        components.put(NPCEntity.getComponentType(), npc);
        components.put(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(position), rotation));
        components.put(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        if (model != null) components.put(ModelComponent.getComponentType(), new ModelComponent(model));
        Ref<EntityStore> ref = store.addEntity(components);
        if (callback != null) callback.accept(npc, ref, store);
        return Pair.of(ref, npc);
    }
}
