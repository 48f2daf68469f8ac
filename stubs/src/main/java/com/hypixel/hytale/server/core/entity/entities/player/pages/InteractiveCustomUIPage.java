// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

/** A page of the plugin's own, shown to one player; its events are decoded into T. */
public abstract class InteractiveCustomUIPage<T> {
    private final PlayerRef playerRef;
    private final BuilderCodec<T> codec;

    public InteractiveCustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime, BuilderCodec<T> codec) {
        this.playerRef = playerRef;
        this.codec = codec;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events, Store<EntityStore> store);

    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, T data) {}

    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {}

    /** Decodes the data an element sent and hands it to handleDataEvent. */
    public void receive(Ref<EntityStore> ref, Store<EntityStore> store, Map<String, String> data) {
        handleDataEvent(ref, store, codec.decode(data));
    }

    protected void sendUpdate(UICommandBuilder cmd, UIEventBuilder events, boolean clear) {
        pageManager().update(this, cmd, events, clear);
    }

    protected void close() { pageManager().close(this); }

    private PageManager pageManager() {
        Ref<EntityStore> ref = playerRef.getReference();
        return ref.getStore().getComponent(ref, Player.getComponentType()).getPageManager();
    }
}
