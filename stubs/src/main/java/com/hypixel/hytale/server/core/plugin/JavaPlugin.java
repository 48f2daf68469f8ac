// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/** A plug-in: the server calls setup, loads the asset packs, calls start, and shutdown at the end. */
public abstract class JavaPlugin {
    private final JavaPluginInit init;
    private final EntityStoreRegistry entityStoreRegistry = new EntityStoreRegistry();
    private final EventRegistry eventRegistry = new EventRegistry();

    public JavaPlugin(JavaPluginInit init) { this.init = init; }

    public Path getDataDirectory() { return init.dataDirectory(); }

    public EntityStoreRegistry getEntityStoreRegistry() { return entityStoreRegistry; }

    public EventRegistry getEventRegistry() { return eventRegistry; }

    public CommandManager getCommandRegistry() { return CommandManager.get(); }

    protected void setup() {}

    protected void start() {}

    protected void shutdown() {}

    /** The server's calls into the plug-in's lifecycle. */
    public final void runSetup() { setup(); }

    public final void runStart() { start(); }

    public final void runShutdown() { shutdown(); }

    /** The plug-in's systems for events on entities. */
    public static final class EntityStoreRegistry {
        private final List<EntityEventSystem<EntityStore, ?>> systems = new CopyOnWriteArrayList<>();

        public void registerSystem(EntityEventSystem<EntityStore, ?> system) { systems.add(system); }

        public List<EntityEventSystem<EntityStore, ?>> getSystems() { return systems; }
    }

    /** The plug-in's handlers of global events, and of events keyed by a name. */
    public static final class EventRegistry {
        private record Handler(Class<?> type, String key, Consumer<Object> consumer) {}

        private final List<Handler> handlers = new CopyOnWriteArrayList<>();

        @SuppressWarnings("unchecked")
        public <E> void registerGlobal(Class<E> type, Consumer<E> handler) {
            handlers.add(new Handler(type, null, (Consumer<Object>) handler));
        }

        @SuppressWarnings("unchecked")
        public <E> void register(Class<E> type, String key, Consumer<E> handler) {
            handlers.add(new Handler(type, key, (Consumer<Object>) handler));
        }

        /** Hands the event to the global handlers of its type and to those of its key. */
        public void dispatch(Object event, String key) {
            for (Handler h : handlers) {
                if (h.type.isInstance(event) && (h.key == null || h.key.equals(key))) h.consumer.accept(event);
            }
        }
    }
}
