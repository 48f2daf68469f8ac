// Stand-in for the game server, not the real server: the host that loads the plugin and
// plays the players' part from console lines (see README).
package com.hypixel.hytale.server.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.ItemArmorSlot;
import com.hypixel.hytale.protocol.PlayerSkin;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemArmor;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.cosmetics.CosmeticsModule;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseEntityEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerInteractEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.player.PlayerSkinComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Stream;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * The host: creates world "default", loads the plugin named by manifest.json (setup, asset
 * packs, start), then runs console lines; every player action runs on the world thread and
 * the host waits for the world to settle before the next line.
 */
public final class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Scheduler");
        t.setDaemon(true);
        return t;
    });
    private static final double REACH = 5.0;
    private static volatile PrintStream out = System.out;

    private final JavaPlugin plugin;
    private final World world;

    private HytaleServer(JavaPlugin plugin, World world) {
        this.plugin = plugin;
        this.world = world;
    }

    public static void print(String line) { out.println(line); }

    public static void setOutput(PrintStream stream) { out = stream; }

    /** Usage: HytaleServer PLUGIN_JAR_OR_DIR BASE_ASSETS_DIR; console lines from standard input. */
    public static void main(String[] args) throws Exception {
        Path pack = Path.of(args[0]).toAbsolutePath();
        if (Files.isRegularFile(pack)) pack = FileSystems.newFileSystem(pack).getPath("/");
        HytaleServer server = start(pack, Path.of(args[1]).toAbsolutePath());
        print("Server started with " + server.plugin.getClass().getSimpleName() + "; world \"default\".");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            print("> " + line);
            if (line.equals("stop")) break;
            try {
                server.run(line);
            } catch (Exception e) {
                Throwable cause = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
                print("error: " + cause);
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Loads the plugin the way the server does. Its data directory is mods/Group_Name under the working directory. */
    public static HytaleServer start(Path pluginPack, Path baseAssets) throws Exception {
        Universe.reset();
        CommandManager.reset();
        PermissionsModule.reset();
        Item.getAssetStore().getAssetMap().clear();
        BlockType.getAssetMap().clear();
        NPCPlugin.get().getRoles().clear();
        PageManager.clearDocuments();
        World world = Universe.get().addWorld("default");
        JsonObject manifest = JsonParser.parseString(Files.readString(pluginPack.resolve("manifest.json"))).getAsJsonObject();
        Path dataDir = Path.of(System.getProperty("user.dir"), "mods",
            manifest.get("Group").getAsString() + "_" + manifest.get("Name").getAsString());
        JavaPlugin plugin = (JavaPlugin) Class.forName(manifest.get("Main").getAsString())
            .getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(dataDir));
        plugin.runSetup();
        loadAssets(baseAssets);
        if (manifest.has("IncludesAssetPack") && manifest.get("IncludesAssetPack").getAsBoolean()) loadAssets(pluginPack);
        plugin.runStart();
        return new HytaleServer(plugin, world);
    }

    /** Items (with "BlockType" also a block), NPC roles and page documents of one pack. */
    private static void loadAssets(Path root) throws IOException {
        for (Path p : files(root.resolve("Server/Item/Items"))) {
            JsonObject o = JsonParser.parseString(Files.readString(p)).getAsJsonObject();
            String id = stem(p);
            JsonObject armor = o.getAsJsonObject("Armor");
            Item.getAssetStore().getAssetMap().put(id, new Item(id,
                armor == null ? null : new ItemArmor(ItemArmorSlot.valueOf(armor.get("ArmorSlot").getAsString())),
                o.has("MaxDurability") ? o.get("MaxDurability").getAsDouble() : 0));
            if (o.has("BlockType")) BlockType.getAssetMap().put(id, new BlockType(id));
        }
        for (Path p : files(root.resolve("Server/NPC/Roles"))) NPCPlugin.get().getRoles().put(stem(p), stem(p));
        Path ui = root.resolve("Common/UI/Custom");
        for (Path p : files(ui)) PageManager.addDocument(ui.relativize(p).toString(), Files.readString(p));
    }

    private static List<Path> files(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) { return s.filter(Files::isRegularFile).sorted().toList(); }
    }

    private static String stem(Path p) { return p.getFileName().toString().replaceFirst("\\.json$", ""); }

    public World world() { return world; }

    /** Runs one console line, then waits until the world has settled. */
    public void run(String line) throws Exception {
        String[] w = line.trim().split("\\s+");
        String rest = w.length > 2 ? line.trim().split("\\s+", 3)[2] : "";
        switch (w[0]) {
            case "join" -> join(w[1], w.length > 4 ? vector(w, 2) : new Vector3d(0, 64, 0));
            case "op" -> {
                PermissionsModule.get().addUserPermission(player(w[1]).getUuid(), "*");
                print(w[1] + " is now OP.");
            }
            case "tp" -> onWorld(() -> transform(player(w[1]).getReference()).getPosition().set(vector(w, 2)));
            case "select" -> inventory(player(w[1])).setActiveHotbarSlot(Byte.parseByte(w[2]));
            case "cmd" -> {
                PlayerRef p = player(w[1]);
                onWorld(() -> CommandManager.get().handleCommand(p, rest));
            }
            case "place" -> place(player(w[1]), new Vector3i(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])));
            case "hit" -> hit(player(w[1]));
            case "use" -> use(player(w[1]));
            case "click" -> {
                PlayerRef p = player(w[1]);
                onWorld(() -> pages(p).click(p.getReference(), store(), rest));
            }
            case "esc" -> {
                PlayerRef p = player(w[1]);
                onWorld(() -> pages(p).dismiss(p.getReference(), store()));
            }
            case "page" -> {
                PageManager pm = pages(player(w[1]));
                if (pm.getPage() == null) print("[" + w[1] + "] no page open");
                for (String s : pm.describe()) print("[" + w[1] + "] page " + s);
            }
            case "inv" -> printInventory(player(w[1]));
            case "world" -> onWorld(this::printWorld);
            case "npc" -> spawnNpc(w[1], vector(w, 2));
            case "unload" -> onWorld(() -> world.unloadChunk(Integer.parseInt(w[1]), Integer.parseInt(w[2])));
            case "load" -> onWorld(() -> {
                int cx = Integer.parseInt(w[1]), cz = Integer.parseInt(w[2]);
                world.loadChunk(cx, cz);
                plugin.getEventRegistry().dispatch(new ChunkPreLoadProcessEvent(new WorldChunk(cx, cz), false), world.getName());
            });
            case "wait" -> Thread.sleep(Long.parseLong(w[1]));
            default -> throw new IllegalArgumentException("unknown line: " + w[0]);
        }
        settle();
    }

    /** Waits until the world thread is idle, a few times over so hand-offs between threads land. */
    public void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            world.executeAndWait(() -> {});
            Thread.sleep(20);
        }
    }

    /** Calls the plugin's shutdown and stops the world. */
    public void stop() throws Exception {
        plugin.runShutdown();
        settle();
        world.stop();
        print("Server stopped.");
    }

    private void onWorld(Runnable task) throws Exception { world.executeAndWait(task); }

    private Store<EntityStore> store() { return world.getEntityStore().getStore(); }

    private static PlayerRef player(String name) {
        PlayerRef p = Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE);
        if (p == null) throw new IllegalArgumentException("no player " + name + " online");
        return p;
    }

    private TransformComponent transform(Ref<EntityStore> ref) { return store().getComponent(ref, TransformComponent.getComponentType()); }

    private Inventory inventory(PlayerRef p) { return store().getComponent(p.getReference(), Player.getComponentType()).getInventory(); }

    private PageManager pages(PlayerRef p) { return store().getComponent(p.getReference(), Player.getComponentType()).getPageManager(); }

    private static Vector3d vector(String[] w, int from) {
        return new Vector3d(Double.parseDouble(w[from]), Double.parseDouble(w[from + 1]), Double.parseDouble(w[from + 2]));
    }

    private void join(String name, Vector3d position) throws Exception {
        if (Universe.get().getPlayerByUsername(name, NameMatching.EXACT_IGNORE_CASE) != null) throw new IllegalArgumentException(name + " is online already");
        // A player's UUID here is derived from the name alone, so one name gets the same UUID in
        // every run, whereas the real server takes it from the player's account.
        PlayerRef p = new PlayerRef(UUID.nameUUIDFromBytes(("player:" + name).getBytes(StandardCharsets.UTF_8)), name);
        Map<ComponentType<EntityStore, ?>, Object> components = new LinkedHashMap<>();
        components.put(PlayerRef.getComponentType(), p);
        components.put(Player.getComponentType(), new Player(new Inventory(9, 4, 36, 0), new PageManager()));
        components.put(TransformComponent.getComponentType(), new TransformComponent(position, new Rotation3f(0, 0, 0)));
        components.put(UUIDComponent.getComponentType(), new UUIDComponent(p.getUuid()));
        components.put(PlayerSkinComponent.getComponentType(), new PlayerSkinComponent(CosmeticsModule.get().generateRandomSkin(new Random())));
        onWorld(() -> {
            p.setReference(store().addEntity(components));
            world.addPlayer(p);
        });
        print(name + " joined at " + format(position) + ".");
    }

    /** The held block goes through PlaceBlockEvent; not cancelled, it is set and one is taken from the hand. */
    private void place(PlayerRef p, Vector3i at) throws Exception {
        onWorld(() -> {
            Inventory inv = inventory(p);
            ItemStack held = inv.getActiveHotbarItem();
            if (held == null || BlockType.getAssetMap().getAsset(held.getItemId()) == null) {
                print("[" + p.getUsername() + "] no block in hand");
                return;
            }
            PlaceBlockEvent event = new PlaceBlockEvent(held, at);
            dispatch(p.getReference(), event);
            if (event.isCancelled()) {
                print("place cancelled");
                return;
            }
            world.setBlock(at.x, at.y, at.z, held.getItemId(), 0);
            inv.getHotbar().removeItemStackFromSlot(inv.getActiveHotbarSlot(), 1);
            print("placed " + held.getItemId() + " at " + at.x + " " + at.y + " " + at.z);
        });
    }

    private void hit(PlayerRef p) throws Exception {
        onWorld(() -> {
            Ref<EntityStore> target = nearest(p);
            Damage damage = new Damage(new Damage.EntitySource(p.getReference()), 1f);
            dispatch(target, damage);
            print("hit " + describe(target) + (damage.isCancelled() ? ": cancelled" : ": not cancelled") + ", damage " + damage.getAmount());
        });
    }

    private void use(PlayerRef p) throws Exception {
        onWorld(() -> {
            Ref<EntityStore> target = nearest(p);
            UseEntityEvent.Pre pre = new UseEntityEvent.Pre(InteractionType.Use, new UseEntityEvent.Context(p.getReference()), target);
            dispatch(target, pre);
            PlayerInteractEvent interact = new PlayerInteractEvent(InteractionType.Use, target, p.getReference());
            plugin.getEventRegistry().dispatch(interact, null);
            print("use " + describe(target) + ": " + (pre.isCancelled() ? "cancelled" : "not cancelled")
                + ", interact " + (interact.isCancelled() ? "cancelled" : "not cancelled"));
        });
    }

    /** The nearest other entity within reach of the player. */
    private Ref<EntityStore> nearest(PlayerRef p) {
        Vector3d from = transform(p.getReference()).getPosition();
        Ref<EntityStore> best = null;
        double bestDistance = REACH;
        for (Ref<EntityStore> ref : store().getRefs()) {
            TransformComponent tc = transform(ref);
            if (ref == p.getReference() || tc == null || tc.getPosition().distance(from) > bestDistance) continue;
            best = ref;
            bestDistance = tc.getPosition().distance(from);
        }
        if (best == null) throw new IllegalStateException("nothing within reach of " + p.getUsername());
        return best;
    }

    /** Raises an event on one entity for every system whose event type and query match. */
    @SuppressWarnings("unchecked")
    private void dispatch(Ref<EntityStore> ref, Object event) {
        for (EntityEventSystem<EntityStore, ?> system : plugin.getEntityStoreRegistry().getSystems()) {
            Query<EntityStore> query = system.getQuery();
            if (!system.getEventType().isInstance(event) || (query != null && !query.test(store().getArchetype(ref)))) continue;
            ((EntityEventSystem<EntityStore, Object>) system).handle(0, new ArchetypeChunk<>(store(), List.of(ref)), store(), new CommandBuffer<>(), event);
        }
    }

    private void spawnNpc(String role, Vector3d at) throws Exception {
        int index = NPCPlugin.get().getIndex(role);
        if (index < 0) throw new IllegalArgumentException("unknown role " + role);
        onWorld(() -> NPCPlugin.get().spawnEntity(store(), index, at, new Rotation3f(0, 0, 0), null, null));
    }

    private void printInventory(PlayerRef p) {
        Inventory inv = inventory(p);
        ItemContainer[] sections = {inv.getArmor(), inv.getHotbar(), inv.getUtility(), inv.getStorage(), inv.getBackpack()};
        String[] names = {"armor", "hotbar", "utility", "storage", "backpack"};
        for (int s = 0; s < sections.length; s++) {
            for (short i = 0; i < sections[s].getCapacity(); i++) {
                ItemStack st = sections[s].getItemStack(i);
                if (st != null) print("[" + p.getUsername() + "] " + names[s] + " " + i + ": " + st);
            }
        }
    }

    private void printWorld() {
        world.getBlocks().forEach((at, block) -> print("block " + at + " " + block));
        for (Ref<EntityStore> ref : store().getRefs()) if (transform(ref) != null) print(describe(ref));
    }

    /** Kind, position, yaw, look parts and worn equipment of an entity. */
    private String describe(Ref<EntityStore> ref) {
        PlayerRef player = store().getComponent(ref, PlayerRef.getComponentType());
        NPCEntity npc = store().getComponent(ref, NPCEntity.getComponentType());
        TransformComponent tc = transform(ref);
        StringBuilder sb = new StringBuilder(player != null ? "player " + player.getUsername() : npc != null ? "npc " + npc.getRoleName() : "entity");
        sb.append(" at ").append(format(tc.getPosition()))
            .append(String.format(Locale.ROOT, " yaw %.0f", Math.toDegrees(tc.rotation().yaw())));
        PlayerSkinComponent skin = store().getComponent(ref, PlayerSkinComponent.getComponentType());
        sb.append(skin == null ? " no look" : " look " + parts(skin.getPlayerSkin()));
        if (npc != null) {
            Inventory inv = npc.getInventory();
            List<String> worn = new ArrayList<>();
            for (short i = 0; i < 4; i++) if (inv.getArmor().getItemStack(i) != null) worn.add(inv.getArmor().getItemStack(i).getItemId());
            if (inv.getHotbar().getItemStack((short) 0) != null) worn.add("right " + inv.getHotbar().getItemStack((short) 0).getItemId());
            if (inv.getUtility().getItemStack((short) 0) != null) worn.add("left " + inv.getUtility().getItemStack((short) 0).getItemId());
            sb.append(" wears ").append(worn).append(' ').append(npc.getRole().getActiveMotionController());
        }
        return sb.toString();
    }

    private static String parts(PlayerSkin skin) {
        List<String> parts = new ArrayList<>();
        try {
            for (Field f : PlayerSkin.class.getFields()) if (f.get(skin) != null) parts.add(String.valueOf(f.get(skin)));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return String.join(",", parts);
    }

    private static String format(Vector3d v) { return String.format(Locale.ROOT, "(%.1f, %.1f, %.1f)", v.x, v.y, v.z); }
}
