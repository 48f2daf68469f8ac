/*
 * Runs a Hytale server in-process with the plugin from target/classes and assets from
 * stubs/assets. All console output is captured so tests can assert on it. A local PlayerDB server
 * is started once, when the class loads, on the port of PlayerSkins.SERVICE_URL. fresh() wipes the
 * mods folder before a start and start() reuses whatever earlier runs left, so tests chain hosts
 * to check persistence. run() feeds console lines, until() polls for background results, and
 * close() stops the server.
 */
package de.fenmenex.armorstand;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.PlayerSkin;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.modules.entity.player.PlayerSkinComponent;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

import playerdb.PlayerDbServer;

/** The stand-in server with the plugin loaded from target/classes, in the tests' working directory. */
final class TestHost implements AutoCloseable {
    /**
     * project.basedir locates stubs and target/classes. It defaults to the parent of the working
     * directory.
     */
    static final Path BASE = Path.of(System.getProperty("project.basedir", ".."));
    /**
     * The plugin's data folder. Its parent, the mods folder, is what fresh() deletes.
     */
    static final Path DATA = Path.of(System.getProperty("user.dir"), "mods", "Fenmenex_FenmenexArmorStand");

    /**
     * Started once per JVM when TestHost loads; RulesTest stops it and replaces it.
     */
    static HttpServer playerDb = startPlayerDb();

    /** The PlayerDB stand-in at the address the plugin asks (set by the build). */
    static HttpServer startPlayerDb() {
        try {
            // Listens on the port named in SERVICE_URL so the plugin's lookups reach it, and
            // answers from the canned players.json.
            return PlayerDbServer.start(URI.create(PlayerSkins.SERVICE_URL).getPort(), BASE.resolve("stubs/playerdb/players.json"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    final HytaleServer server;

    private TestHost() throws Exception {
        // Output must be redirected before the server starts, and autoflush makes printed lines
        // visible to run() at once.
        HytaleServer.setOutput(new PrintStream(output, true, StandardCharsets.UTF_8));
        server = HytaleServer.start(BASE.resolve("target/classes"), BASE.resolve("stubs/assets"));
    }

    /** A server on the data that earlier runs left. */
    static TestHost start() throws Exception { return new TestHost(); }

    /** A server with no stands yet and the given config.json (null: none). */
    static TestHost fresh(String config) throws Exception {
        // Deletes the whole mods folder, including any item override. Paths are sorted in reverse
        // so files go before their directories.
        if (Files.exists(DATA.getParent())) {
            try (Stream<Path> s = Files.walk(DATA.getParent())) {
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // With null, no config.json exists and the plugin starts on its defaults.
        if (config != null) {
            Files.createDirectories(DATA);
            Files.writeString(DATA.resolve("config.json"), config);
        }
        return start();
    }

    static FenmenexArmorStand plugin() { return FenmenexArmorStand.instance; }

    /** Alice (OP) places a stand at 2 64 0 from the blocks in her hotbar slot 0; Bob stands next to it. */
    static TestHost placed(String config) throws Exception {
        TestHost h = fresh(config);
        // The OP's give puts eight blocks in hotbar slot 0, and the place uses one of them at
        // 2,64,0.
        h.run("join Alice 0 64 0", "join Bob 4 64 0", "op Alice", "cmd Alice /armorstand give", "place Alice 2 64 0");
        return h;
    }

    /**
     * Keys are "world:x,y,z", fixed here to world default, y 64 and z 0. Returns null when no
     * stand is registered there.
     */
    static FenmenexArmorStand.StandData stand(int x) { return plugin().stands.get("default:" + x + ",64,0"); }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) throws Exception {
        // The buffer is reset so the result holds only these lines' output. Background answers
        // that arrive later are read through output().
        output.reset();
        for (String line : lines) server.run(line);
        return output.toString(StandardCharsets.UTF_8);
    }

    /** What was printed since the last run started (later answers included). */
    String output() { return output.toString(StandardCharsets.UTF_8); }

    Inventory inventory(String player) {
        Ref<EntityStore> ref = Universe.get().getPlayerByUsername(player, NameMatching.EXACT_IGNORE_CASE).getReference();
        return store().getComponent(ref, Player.getComponentType()).getInventory();
    }

    Store<EntityStore> store() { return server.world().getEntityStore().getStore(); }

    List<Ref<EntityStore>> npcs() {
        // Only entities with an NPCEntity component are kept, so players are excluded.
        return store().getRefs().stream().filter(r -> store().getComponent(r, NPCEntity.getComponentType()) != null).toList();
    }

    PlayerSkin look(Ref<EntityStore> ref) { return store().getComponent(ref, PlayerSkinComponent.getComponentType()).getPlayerSkin(); }

    /**
     * Checks before the deadline test, so a condition that holds is reported true even when found
     * late. Returns false once the time is up, polling every 50 ms.
     */
    static boolean until(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
        return true;
    }

    @Override public void close() throws Exception { server.stop(); }
}
