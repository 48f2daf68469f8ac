// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

/** An online player: a component of the player's entity too. */
public final class PlayerRef {
    private static final ComponentType<EntityStore, PlayerRef> TYPE = new ComponentType<>("PlayerRef");

    private final UUID uuid;
    private final String username;
    private final PacketHandler packetHandler;
    private volatile Ref<EntityStore> reference;

    public PlayerRef(UUID uuid, String username) {
        this.uuid = uuid;
        this.username = username;
        this.packetHandler = new PacketHandler(username);
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() { return TYPE; }

    public UUID getUuid() { return uuid; }

    public String getUsername() { return username; }

    public Ref<EntityStore> getReference() { return reference; }

    public void setReference(Ref<EntityStore> reference) { this.reference = reference; }

    public PacketHandler getPacketHandler() { return packetHandler; }

    /** The host prints what the player is told. */
    public void sendMessage(Message message) { HytaleServer.print("[" + username + "] " + message.text()); }

    public <T> T getComponentConcurrent(ComponentType<EntityStore, T> type) {
        Ref<EntityStore> ref = reference;
        return ref == null ? null : ref.getStore().getComponent(ref, type);
    }
}
