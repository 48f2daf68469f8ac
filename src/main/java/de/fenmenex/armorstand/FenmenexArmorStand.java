/*
 * Keeps armor stands as NPC entities of one fixed role. Placing the stand block clears that block
 * and spawns an NPC at its position, wearing a seed-bound look and the stand's stored equipment.
 * StandData records persist in stands.json keyed by world and position, and looks persist in
 * skins.json keyed by seed. entityLookup maps each live NPC's UUID back to its record, so damage
 * and use events can find the stand. A periodic keeper and a chunk-load hook respawn missing NPCs
 * near players and remove skinless strays on the owning world's thread, while hits, the use-key
 * GUI and the /armorstand subcommands change, turn, strip or pick up stands.
 */
package de.fenmenex.armorstand;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.component.Archetype;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.NonSerialized;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.PlayerSkin;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.cosmetics.CosmeticsModule;
import com.hypixel.hytale.server.core.entity.ItemUtils;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.UseEntityEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerInteractEvent;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageModule;
import com.hypixel.hytale.server.core.modules.entity.player.PlayerSkinComponent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import it.unimi.dsi.fastutil.Pair;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * NPC-based armor stands: a "FenmenexArmorStandStatic" NPC role with a PlayerSkinComponent for the look.
 * Press F on your own stand to open its equip GUI (opt out via config).
 */
public class FenmenexArmorStand extends JavaPlugin {

    /**
     * Item id of the stand block. The place system compares the held item against it, pickup hands
     * it back, and standCanWear refuses it as equipment.
     */
    static final String STAND_BLOCK = "FenmenexArmorStandBlock";
    /**
     * NPC role name of every stand. Each scan for stand NPCs filters on it, so any NPC of this
     * role counts as a stand, tracked or not.
     */
    static final String STAND_ROLE = "FenmenexArmorStandStatic";
    /**
     * Block index looked up in start(). It stays -1 until then, or when that lookup throws.
     */
    static int standBlockId = -1;
    /**
     * Set in setup(). The static command classes reach all plugin state through it, so they depend
     * on setup() having run.
     */
    static FenmenexArmorStand instance;

    // Data
    final Map<String, StandData> stands = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * UUID of a live stand NPC mapped to its stand record. spawnStandNPC adds the entry, and
     * despawning, forgetting, rotating or picking up a stand removes it. An NPC of the stand role
     * whose UUID is absent here is treated as an untracked stray by the position-based cleanup
     * scans.
     */
    final Map<UUID, StandData> entityLookup = new ConcurrentHashMap<>();
    /**
     * Built lazily by getOrCreateSkin from skinRegistry or a fresh random look. storePlayerLook
     * and resetRandomLook drop the entry of a seed, so its next spawn rebuilds the model.
     */
    final Map<Long, SkinData> skinCache = new ConcurrentHashMap<>();
    /**
     * Seed as a decimal string mapped to the saved skin parts, plus the optional player, uuid and
     * timestamp keys from PlayerSkins. Persisted as skins.json; saveSkinRegistry holds this map's
     * lock while serializing.
     */
    final Map<String, Map<String, String>> skinRegistry = Collections.synchronizedMap(new LinkedHashMap<>());
    /**
     * Directory for config.json, stands.json and skins.json, taken from the plugin in setup().
     */
    Path dataDir;

    // Config (config.json in the data directory, auto-generated with defaults)
    int maxStandsPerPlayer = 50;
    /**
     * Only takes effect through applyRecipeOverride when the config is loaded or reloaded.
     */
    boolean recipeEnabled = true;
    /**
     * Gates both the web lookup of /armorstand change and the periodic look refresh in
     * maybeRefreshPlayerLook.
     */
    boolean playerSkinLookup = true;
    // Hours between two checks whether a stand's player changed their look (0 = never).
    int playerSkinAutoUpdateHours = 12;
    // Use key (F by default) on your own stand opens the equip GUI; a stick, a weapon or an empty hand keep the classic hit handling
    boolean openGuiOnUse = true;

    // GUI / lookup state
    final Set<UUID> guiOpen = ConcurrentHashMap.newKeySet();
    /**
     * Time in ms of the last GUI request per player that got past the 600 ms cooldown in
     * requestGui.
     */
    final Map<UUID, Long> guiLastOpen = new ConcurrentHashMap<>();
    final Set<String> lookRefreshInFlight = ConcurrentHashMap.newKeySet(); // seeds with a player-look refresh in flight
    final Map<UUID, Long> changeCooldown = new ConcurrentHashMap<>(); // /armorstand change rate limit (per player)
    /**
     * Source of fresh seeds for stand blocks whose item carries none.
     */
    final Random rng = new Random();

    // Reflection caches
    Field maxHorizontalSpeedField; // MotionControllerBase.maxHorizontalSpeed

    // Stand keeper: respawns missing stand NPCs near players
    static final double KEEP_RANGE = 64.0;   // blocks
    /**
     * Used both as the initial delay and as the fixed delay between keeper runs.
     */
    static final long KEEP_INTERVAL_MS = 2000L;
    /**
     * Handle of the scheduled keeper, cancelled in shutdown().
     */
    ScheduledFuture<?> keeperTask;

    // Dokumentation fuer config.json (wird als "_key"-Kommentarzeile ausgegeben).
    static final Map<String, String> CONFIG_DOCS = new LinkedHashMap<>();
    static {
        // Each entry's text is written into config.json as a "_key" string right before that key's
        // value. The insertion order of this map fixes the key order in the file.
        CONFIG_DOCS.put("maxStandsPerPlayer", "Most armor stands one player may have placed at the same time. Default 50");
        CONFIG_DOCS.put("recipeEnabled", "true = the armor stand block can be crafted at the Workbench, false = only via /armorstand give (OP). Default true");
        CONFIG_DOCS.put("playerSkinLookup", "true = /armorstand change <player> may fetch the public look (hair, face, clothes ...) of ANY Hytale player from the PlayerDB web service (https://playerdb.co); only the player name is sent, nothing about this server. false = no internet lookups at all, change then only works for players who are online on this server. Stands that already wear a player look keep it either way. Default true");
        CONFIG_DOCS.put("openGuiOnUse", "true = pressing the use key (F by default) on your own armor stand opens its GUI: put armor, weapons and tools from your inventory on the stand with one click (the slot is picked automatically), take single pieces or everything off, and turn the stand in 15-degree steps while the camera shows it. Hitting the stand with an item / a stick / an empty hand keeps working as before. false = no GUI, only the hit-based handling and the /armorstand commands. Default true");
        CONFIG_DOCS.put("playerSkinAutoUpdateHours", "Hours between two checks whether a player whose look a stand wears has changed it (one small PlayerDB request per stand, done when the stand is shown; needs playerSkinLookup = true). 0 = never re-check. Default 12");
    }

    // Composite key for stands map (avoids cross-world collisions)
    static String posKey(String worldName, int x, int y, int z) {
        // Example: world "default", block (10, 64, -3) gives "default:10,64,-3". The separators
        // keep (1,23,4) and (12,3,4) apart, and the world prefix keeps equal positions in two
        // worlds apart.
        return worldName + ":" + x + "," + y + "," + z;
    }

    public FenmenexArmorStand(@Nonnull JavaPluginInit init) { super(init); }

    /**
     * dataDir must exist before loadConfig, which writes config.json and may write the recipe
     * override. Stands and looks are loaded before the event systems are registered, so their
     * handlers see the persisted data. A failed createDirectories is ignored, and later writes
     * into the folder then fail silently.
     */
    @Override protected void setup() {
        instance = this;
        dataDir = getDataDirectory();
        try { Files.createDirectories(dataDir); } catch (IOException ignored) {}
        loadConfig();
        loadStands();
        loadSkinRegistry();
        getEntityStoreRegistry().registerSystem(new StandPlaceSystem());
        getEntityStoreRegistry().registerSystem(new StandInteractSystem());
        getEntityStoreRegistry().registerSystem(new StandUseSystem());
        // A failed registration of the global interact hook is swallowed, leaving StandUseSystem
        // as the remaining path to the GUI.
        try { getEventRegistry().registerGlobal(PlayerInteractEvent.class, this::onPlayerInteract); } catch (Exception ignored) {}
        getCommandRegistry().registerCommand(new ArmorStandCommand());
    }

    @Override protected void start() {
        // Wrapped because the asset map lookup may throw; standBlockId then keeps -1.
        try { standBlockId = BlockType.getAssetMap().getIndex(STAND_BLOCK); } catch (Exception ignored) {}
        // Set the scale of DEFAULT_PLAYER_MODEL to 1.0
        try {
            // Reflection writes the private scale field of the shared DEFAULT_PLAYER_MODEL
            // reference. This changes that constant for everything on the server that uses it, and
            // any failure leaves it untouched.
            Field scaleF = Model.ModelReference.class.getDeclaredField("scale");
            scaleF.setAccessible(true);
            scaleF.setFloat(Model.ModelReference.DEFAULT_PLAYER_MODEL, 1.0f);
        } catch (Exception ignored) {}

        // MotionControllerBase.maxHorizontalSpeed reflection setup
        try {
            // The cached Field is what lockSpeed writes through. When the class or the field
            // cannot be found, it stays null and lockSpeed does nothing.
            Class<?> mcbClass = Class.forName("com.hypixel.hytale.server.npc.movement.controllers.MotionControllerBase");
            maxHorizontalSpeedField = mcbClass.getDeclaredField("maxHorizontalSpeed");
            maxHorizontalSpeedField.setAccessible(true);
        } catch (Exception ignored) {}

        // Chunk (re)loads respawn the stands of that chunk.
        try {
            // Only the worlds that exist at this moment get a chunk pre-load listener, registered
            // under the world's name so each event is tied to that world object.
            for (Map.Entry<String, com.hypixel.hytale.server.core.universe.world.World> wEntry
                    : com.hypixel.hytale.server.core.universe.Universe.get().getWorlds().entrySet()) {
                final com.hypixel.hytale.server.core.universe.world.World world = wEntry.getValue();
                getEventRegistry().register(
                    com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent.class,
                    wEntry.getKey(),
                    event -> onChunkPreLoad(world, event));
            }
        } catch (Exception ignored) {}

        // Stand keeper: periodically respawn missing stand NPCs near players.
        try {
            // A fixed delay means a slow tick pushes the next run back instead of overlapping it.
            // The first run comes 2 s after start.
            keeperTask = HytaleServer.SCHEDULED_EXECUTOR.scheduleWithFixedDelay(
                this::keeperTick, KEEP_INTERVAL_MS, KEEP_INTERVAL_MS, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {}
    }

    /**
     * On a chunk reload: forget the tracked NPCs of the chunk's stands, remove stray
     * skinless stand NPCs on stand positions and respawn the stands near players.
     */
    void onChunkPreLoad(com.hypixel.hytale.server.core.universe.world.World w, com.hypixel.hytale.server.core.universe.world.events.ChunkPreLoadProcessEvent event) {
        // Stands with a null world name count as "default", the same fallback keeperTick uses.
        final String wn = w.getName();

        // Only handle chunks loaded from disk; freshly generated chunks are skipped.
        if (event.isNewlyGenerated()) return;
        com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk worldChunk = event.getChunk();
        if (worldChunk == null) return;
        int cx = worldChunk.getX(), cz = worldChunk.getZ();

        // Collect all stands in this chunk
        java.util.List<StandData> chunkStands = new java.util.ArrayList<>();
        // The stands map is synchronized, but iterating it still needs its lock held manually.
        synchronized (stands) {
            for (StandData sd : stands.values()) {
                String sw = sd.worldName != null ? sd.worldName : "default";
                if (!wn.equals(sw)) continue;
                // Shifting by 5 maps a block coordinate to its 32-wide chunk column, floor-style
                // for negatives. Examples: bx = 70 gives 2, and bx = -1 gives -1.
                if ((sd.bx >> 5) != cx || (sd.bz >> 5) != cz) continue;
                chunkStands.add(sd);
            }
        }
        if (chunkStands.isEmpty()) return;

        // Reset spawned/entityUuid so the stands get respawned
        for (StandData sd : chunkStands) {
            // Clearing entityUuid makes any NPC that still carries the old UUID untracked. The
            // delayed passes and removeUntrackedNPCsAtPosition can then remove it, while spawning
            // gives the stand a new tracked NPC.
            if (sd.entityUuid != null) {
                entityLookup.remove(sd.entityUuid);
            }
            sd.spawned = false;
            sd.entityUuid = null;
        }

        // Collect block positions in this chunk for quick lookup
        final java.util.Set<Long> standBlockCoords = new java.util.HashSet<>();
        for (StandData sd : chunkStands) {
            // Packs bx into the high 32 bits and bz into the low 32 bits. The mask stops a
            // negative bz from sign-extending over bx: bx = 1, bz = -1 gives 0x00000001FFFFFFFF. Y
            // is not part of the key, so any NPC in that column matches.
            standBlockCoords.add(((long) sd.bx << 32) | (sd.bz & 0xFFFFFFFFL));
        }

        // Remove stray NPCs on stand positions, then spawn the stands
        Runnable cleanupAndSpawn = () -> {
            // Runs on the world thread via w.execute, the only place this store is touched. Any
            // exception ends the whole pass silently.
            try {
                com.hypixel.hytale.component.Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store =
                    w.getEntityStore().getStore();
                // 1. Find and remove stray NPCs in this chunk (match by block position).
                // Only stand NPCs with a missing/null skin count as strays.
                java.util.List<com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore>> strays =
                    new java.util.ArrayList<>();
                // Matches are only collected during the scan and removed after it, so the
                // archetype chunks are not changed while they are being walked.
                store.forEachChunk(
                    com.hypixel.hytale.server.npc.entities.NPCEntity.getComponentType(),
                    (aci, cb) -> {
                        for (int i = 0; i < aci.size(); i++) {
                            com.hypixel.hytale.server.npc.entities.NPCEntity npc = aci.getComponent(i,
                                com.hypixel.hytale.server.npc.entities.NPCEntity.getComponentType());
                            if (npc == null || !STAND_ROLE.equals(npc.getRoleName())) continue;
                            com.hypixel.hytale.server.core.modules.entity.component.TransformComponent tc =
                                aci.getComponent(i,
                                com.hypixel.hytale.server.core.modules.entity.component.TransformComponent.getComponentType());
                            if (tc == null) continue;
                            Vector3d pos = tc.getPosition();
                            // floor instead of a cast keeps negative positions on the right block:
                            // x = -0.3 floors to -1, while a cast would give 0.
                            int bx = (int) Math.floor(pos.x());
                            int bz = (int) Math.floor(pos.z());
                            if ((bx >> 5) != cx || (bz >> 5) != cz) continue;
                            if (!standBlockCoords.contains(((long) bx << 32) | (bz & 0xFFFFFFFFL))) continue;
                            com.hypixel.hytale.server.core.modules.entity.player.PlayerSkinComponent skinComp =
                                aci.getComponent(i,
                                com.hypixel.hytale.server.core.modules.entity.player.PlayerSkinComponent.getComponentType());
                            // A missing component and a skin without bodyCharacteristic are both
                            // treated as skinless, which is the removal criterion here.
                            com.hypixel.hytale.protocol.PlayerSkin skin = skinComp != null ? skinComp.getPlayerSkin() : null;
                            // An NPC that already wears a body counts as a real stand and is kept.
                            // Only skinless stand NPCs on a stand column are removed.
                            if (skin != null && skin.bodyCharacteristic != null) {
                                // Has valid skin — skip
                                continue;
                            }
                            strays.add(aci.getReferenceTo(i));
                        }
                    });
                for (com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> r : strays) {
                    try { store.removeEntity(r, com.hypixel.hytale.component.RemoveReason.REMOVE); } catch (Exception ignored) {}
                }
                // 2. Spawn/respawn only NEAR players
                java.util.List<Vector3d> players = playerPositions(w, store);
                for (StandData sd : chunkStands) {
                    if (anyPlayerNear(players, sd)) {
                        if (!sectionReady(w, sd)) continue; // retried by the keeper
                        spawnStandNPC(sd, w, store);
                    }
                }
            } catch (Exception ignored) {}
        };

        // Run immediately in world thread
        w.execute(cleanupAndSpawn);

        // Run 3x delayed: remove untracked stray NPCs that show up later
        for (int delay : new int[]{1000, 3000, 5000}) {
            // Three extra passes at 1, 3 and 5 s, each hopping from the scheduler thread onto the
            // world thread. Unlike the first pass, these skip tracked UUIDs, so a stand NPC
            // spawned in between is kept; they remove strays but spawn nothing.
            HytaleServer.SCHEDULED_EXECUTOR.schedule(() -> {
                w.execute(() -> {
                    try {
                        com.hypixel.hytale.component.Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store =
                            w.getEntityStore().getStore();
                        java.util.List<com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore>> strays =
                            new java.util.ArrayList<>();
                        store.forEachChunk(
                            com.hypixel.hytale.server.npc.entities.NPCEntity.getComponentType(),
                            (aci, cb) -> {
                                for (int i = 0; i < aci.size(); i++) {
                                    com.hypixel.hytale.server.npc.entities.NPCEntity npc = aci.getComponent(i,
                                        com.hypixel.hytale.server.npc.entities.NPCEntity.getComponentType());
                                    if (npc == null || !STAND_ROLE.equals(npc.getRoleName())) continue;
                                    // Skip tracked NPCs
                                    com.hypixel.hytale.server.core.entity.UUIDComponent uc = aci.getComponent(i,
                                        com.hypixel.hytale.server.core.entity.UUIDComponent.getComponentType());
                                    // A UUID found in entityLookup belongs to a current stand, so
                                    // that NPC is kept whatever its skin state.
                                    if (uc != null && entityLookup.containsKey(uc.getUuid())) continue;
                                    com.hypixel.hytale.server.core.modules.entity.component.TransformComponent tc =
                                        aci.getComponent(i,
                                        com.hypixel.hytale.server.core.modules.entity.component.TransformComponent.getComponentType());
                                    if (tc == null) continue;
                                    Vector3d pos = tc.getPosition();
                                    int bx = (int) Math.floor(pos.x());
                                    int bz = (int) Math.floor(pos.z());
                                    if ((bx >> 5) != cx || (bz >> 5) != cz) continue;
                                    if (!standBlockCoords.contains(((long) bx << 32) | (bz & 0xFFFFFFFFL))) continue;
                                    // Skip NPCs WITH a valid skin — only remove the skinless ones
                                    com.hypixel.hytale.server.core.modules.entity.player.PlayerSkinComponent skinComp =
                                        aci.getComponent(i,
                                        com.hypixel.hytale.server.core.modules.entity.player.PlayerSkinComponent.getComponentType());
                                    com.hypixel.hytale.protocol.PlayerSkin skin = skinComp != null ? skinComp.getPlayerSkin() : null;
                                    if (skin != null && skin.bodyCharacteristic != null) {
                                        // Has valid skin — skip
                                        continue;
                                    }
                                    strays.add(aci.getReferenceTo(i));
                                }
                            });
                        for (com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> r : strays) {
                            try { store.removeEntity(r, com.hypixel.hytale.component.RemoveReason.REMOVE); } catch (Exception ignored) {}
                        }
                    } catch (Exception ignored) {}
                });
            }, delay, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }

    @Override protected void shutdown() {
        // cancel(false) lets a keeper run already in progress finish. Stopping the keeper first
        // keeps it from respawning NPCs that despawnAllNPCs is about to queue for removal.
        try { if (keeperTask != null) keeperTask.cancel(false); } catch (Exception ignored) {}
        saveStands();
        saveSkinRegistry();
        // Transient tracking fields are not written to stands.json, so saving before despawning
        // loses nothing.
        despawnAllNPCs();
        PlayerSkins.shutdown();
    }

    /**
     * Respawn missing stand NPCs near players, on each stand's world thread.
     * Skips worlds without players.
     */
    void keeperTick() {
        // Any exception aborts the whole tick; the next one comes after the fixed delay.
        try {
            // Snapshot stands grouped per world (avoid holding stands lock while on world threads)
            java.util.Map<String, java.util.List<StandData>> byWorld = new java.util.HashMap<>();
            // Grouping happens under the stands lock, and the per-world work later runs on the
            // snapshot lists without that lock.
            synchronized (stands) {
                for (StandData sd : stands.values()) {
                    String wn = sd.worldName != null ? sd.worldName : "default";
                    byWorld.computeIfAbsent(wn, k -> new java.util.ArrayList<>()).add(sd);
                }
            }
            for (var e : byWorld.entrySet()) {
                com.hypixel.hytale.server.core.universe.world.World w =
                    com.hypixel.hytale.server.core.universe.Universe.get().getWorld(e.getKey());
                // Unloaded worlds and worlds with no players are skipped, so stands there get no
                // NPC until a player is present.
                if (w == null || w.getPlayerCount() == 0) continue;
                final java.util.List<StandData> list = e.getValue();
                // Each world's list is handed to that world's own thread. Since it is a snapshot,
                // keepStands re-checks containsValue before spawning.
                w.execute(() -> keepStands(w, list));
            }
        } catch (Exception ignored) {}
    }

    /**
     * Check order per stand: skip a rotation in flight, then standAlive, which may forget or
     * remove a stale NPC even far from players, then distance, section readiness and whether the
     * record is still registered. Only a stand passing all of them is spawned.
     */
    void keepStands(com.hypixel.hytale.server.core.universe.world.World w, java.util.List<StandData> list) {
        try {
            com.hypixel.hytale.component.Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store =
                w.getEntityStore().getStore();
            java.util.List<Vector3d> players = playerPositions(w, store);
            if (players.isEmpty()) return;
            for (StandData sd : list) {
                if (sd.rotating) continue; // rotation respawn in flight
                if (standAlive(w, store, sd)) continue; // NPC alive + still wearing skin -> leave it
                if (!anyPlayerNear(players, sd)) continue; // only spawn near players
                // Section not ticking yet: retried on the next keeper tick
                if (!sectionReady(w, sd)) continue;
                // Picked up or removed since the snapshot: no NPC for it
                if (!stands.containsValue(sd)) continue;
                spawnStandNPC(sd, w, store);
            }
        } catch (Exception ignored) {}
    }

    /** Positions of all players currently in this world. */
    java.util.List<Vector3d> playerPositions(com.hypixel.hytale.server.core.universe.world.World w,
                                             com.hypixel.hytale.component.Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store) {
        // Returns an empty list when the world has no players or none has a valid ref. Each
        // position is copied into a new Vector3d.
        java.util.List<Vector3d> out = new java.util.ArrayList<>();
        try {
            for (com.hypixel.hytale.server.core.universe.PlayerRef pr : w.getPlayerRefs()) {
                try {
                    com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> r = pr.getReference();
                    if (r == null || !r.isValid()) continue;
                    com.hypixel.hytale.server.core.modules.entity.component.TransformComponent tc =
                        store.getComponent(r, com.hypixel.hytale.server.core.modules.entity.component.TransformComponent.getComponentType());
                    if (tc != null) out.add(new Vector3d(tc.getPosition()));
                } catch (Exception ignored) {}
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** True if any player position is within KEEP_RANGE of the stand. */
    boolean anyPlayerNear(java.util.List<Vector3d> players, StandData sd) {
        // Distance is measured to the block centre. Example: stand at (10, 64, -3) has centre
        // (10.5, 64.5, -2.5); a player at (70, 64, -3) gives dx = 59.5 and 3540.25 <= 4096, so the
        // player counts as near.
        final double cx = sd.bx + 0.5, cy = sd.by + 0.5, cz = sd.bz + 0.5;
        // Squared distances are compared against 64 squared, so no square root is needed.
        final double r2 = KEEP_RANGE * KEEP_RANGE;
        for (Vector3d p : players) {
            final double dx = p.x() - cx, dy = p.y() - cy, dz = p.z() - cz;
            if (dx * dx + dy * dy + dz * dz <= r2) return true;
        }
        return false;
    }

    /**
     * True if the stand NPC is alive AND still wears its player skin. Returns false
     * when the entity ref is gone or the skin is missing; a skinless NPC is removed.
     */
    boolean standAlive(com.hypixel.hytale.server.core.universe.world.World w,
                       com.hypixel.hytale.component.Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store,
                       StandData sd) {
        // A null UUID means no NPC is known for this stand, so the keeper may spawn one.
        if (sd.entityUuid == null) return false;
        try {
            com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> r =
                w.getEntityRef(sd.entityUuid);
            // A UUID whose entity is gone only clears the stand's tracking; there is nothing left
            // to remove.
            if (r == null || !r.isValid()) { forgetEntity(sd); return false; }
            com.hypixel.hytale.server.core.modules.entity.player.PlayerSkinComponent sk =
                store.getComponent(r, com.hypixel.hytale.server.core.modules.entity.player.PlayerSkinComponent.getComponentType());
            com.hypixel.hytale.protocol.PlayerSkin skin = sk != null ? sk.getPlayerSkin() : null;
            // bodyCharacteristic is the marker for a usable look, the same test the chunk cleanup
            // uses.
            if (skin != null && skin.bodyCharacteristic != null) return true; // healthy → leave it
            // Entity alive but without skin → remove it so the respawn
            // doesn't add a duplicate entity at the same spot.
            try { store.removeEntity(r, com.hypixel.hytale.component.RemoveReason.REMOVE); } catch (Exception ig) {}
            forgetEntity(sd);
            return false;
        } catch (Exception e) { return true; } // assume alive -> no duplicate spawn
    }

    /**
     * Clears all three tracking pieces together but leaves the entity itself alone; callers remove
     * it first when needed.
     */
    void forgetEntity(StandData sd) {
        if (sd.entityUuid != null) entityLookup.remove(sd.entityUuid);
        sd.entityUuid = null;
        sd.spawned = false;
    }

    /**
     * True once the stand's chunk section exists and is not NonTicking.
     * Cheap non-blocking check; the caller retries later.
     */
    boolean sectionReady(com.hypixel.hytale.server.core.universe.world.World w, StandData sd) {
        // Section coordinates come from the block centre. A missing or invalid section reports
        // false, so the caller retries later, while an exception reports true and lets the spawn
        // be attempted.
        try {
            com.hypixel.hytale.server.core.universe.world.storage.ChunkStore cs = w.getChunkStore();
            int sx = com.hypixel.hytale.math.util.ChunkUtil.chunkCoordinate(sd.bx + 0.5);
            int sy = com.hypixel.hytale.math.util.ChunkUtil.chunkCoordinate(sd.by + 0.5);
            int sz = com.hypixel.hytale.math.util.ChunkUtil.chunkCoordinate(sd.bz + 0.5);
            com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.ChunkStore> ref =
                cs.getChunkSectionReference(sx, sy, sz);
            if (ref == null || !ref.isValid()) return false;
            // A section whose archetype holds the NonTicking component type is loaded but not
            // ticking, and counts as not ready.
            return !cs.getStore().getArchetype(ref)
                .contains(com.hypixel.hytale.server.core.universe.world.storage.ChunkStore.REGISTRY.getNonTickingComponentType());
        } catch (Exception ignored) { return true; }
    }

    /** Remove ALL FenmenexArmorStandStatic NPCs from all worlds. */
    private void cleanupAllStandNPCs() {
        // Removes every NPC of the stand role in every world, tracked or not. The work is queued
        // per world thread, so it happens after this method returns.
        for (com.hypixel.hytale.server.core.universe.world.World w : com.hypixel.hytale.server.core.universe.Universe.get().getWorlds().values()) {
            w.execute(() -> {
                try {
                    com.hypixel.hytale.component.Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store =
                        w.getEntityStore().getStore();
                    java.util.List<com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore>> strays =
                        new java.util.ArrayList<>();
                    store.forEachChunk(
                        com.hypixel.hytale.server.npc.entities.NPCEntity.getComponentType(),
                        (aci, cb) -> {
                            for (int i = 0; i < aci.size(); i++) {
                                com.hypixel.hytale.server.npc.entities.NPCEntity npc = aci.getComponent(i,
                                    com.hypixel.hytale.server.npc.entities.NPCEntity.getComponentType());
                                if (npc != null && STAND_ROLE.equals(npc.getRoleName())) {
                                    strays.add(aci.getReferenceTo(i));
                                }
                            }
                        });
                    for (com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> r : strays) {
                        // isValid is re-checked because despawnAllNPCs may already have queued
                        // removal of the same entity.
                        try { if (r.isValid()) store.removeEntity(r, com.hypixel.hytale.component.RemoveReason.REMOVE); } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {}
            });
        }
    }

    /** Remove untracked stand NPCs at a specific block position. */
    private void removeUntrackedNPCsAtPosition(int bx, int bz,
            com.hypixel.hytale.component.Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store) {
        // Must run on the thread that owns this store. Matching is by x/z column only, at any
        // height and without a skin check, and every tracked NPC is kept.
        java.util.List<com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore>> strays =
            new java.util.ArrayList<>();
        store.forEachChunk(
            com.hypixel.hytale.server.npc.entities.NPCEntity.getComponentType(),
            (aci, cb) -> {
                for (int i = 0; i < aci.size(); i++) {
                    com.hypixel.hytale.server.npc.entities.NPCEntity npc = aci.getComponent(i,
                        com.hypixel.hytale.server.npc.entities.NPCEntity.getComponentType());
                    if (npc == null || !STAND_ROLE.equals(npc.getRoleName())) continue;
                    // Skip tracked NPCs — only remove untracked strays
                    com.hypixel.hytale.server.core.entity.UUIDComponent uc = aci.getComponent(i,
                        com.hypixel.hytale.server.core.entity.UUIDComponent.getComponentType());
                    if (uc != null && entityLookup.containsKey(uc.getUuid())) continue;
                    com.hypixel.hytale.server.core.modules.entity.component.TransformComponent tc =
                        aci.getComponent(i,
                        com.hypixel.hytale.server.core.modules.entity.component.TransformComponent.getComponentType());
                    if (tc == null) continue;
                    // Floored the same way as the stand's block coordinates, so an NPC at x = 10.5
                    // matches bx = 10.
                    int nx = (int) Math.floor(tc.getPosition().x());
                    int nz = (int) Math.floor(tc.getPosition().z());
                    if (nx == bx && nz == bz) {
                        strays.add(aci.getReferenceTo(i));
                    }
                }
            });
        for (com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> r : strays) {
            try { if (r.isValid()) store.removeEntity(r, com.hypixel.hytale.component.RemoveReason.REMOVE); } catch (Exception ignored) {}
        }
    }

    // ===== Persistence =====

    private void loadConfig() {
        Path cfgPath = dataDir.resolve("config.json");
        com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

        // Vorhandene config.json zuerst unangetastet einlesen: die Werte des Users ersetzen die Defaults.
        java.util.Map<String, Object> fileMap = new java.util.LinkedHashMap<>();
        // The raw file text is kept so the rewrite can be skipped when nothing would change.
        String original = null;
        try {
            if (Files.exists(cfgPath)) {
                original = Files.readString(cfgPath);
                // Gson turns JSON numbers in a Map<String,Object> into Double, hence the Number
                // checks below. A file value of 50 arrives as 50.0 and intValue() gives 50, while
                // 2.5 becomes 2.
                java.util.Map<String, Object> m = gson.fromJson(original,
                    new com.google.gson.reflect.TypeToken<java.util.Map<String, Object>>(){}.getType());
                if (m != null) fileMap.putAll(m);
            }
        } catch (Exception ignored) {}

        // Werte aus der Datei uebernehmen; fehlende/kaputte Keys behalten ihren Default.
        try {
            // A value of the wrong JSON type, such as a quoted "50", fails the instanceof check
            // and leaves the setting unchanged.
            if (fileMap.get("maxStandsPerPlayer") instanceof Number n) maxStandsPerPlayer = n.intValue();
            if (fileMap.get("recipeEnabled") instanceof Boolean b) recipeEnabled = b;
            if (fileMap.get("playerSkinLookup") instanceof Boolean b) playerSkinLookup = b;
            // Negative hours are clamped to 0, which disables the periodic refresh.
            if (fileMap.get("playerSkinAutoUpdateHours") instanceof Number n) playerSkinAutoUpdateHours = Math.max(0, n.intValue());
            if (fileMap.get("openGuiOnUse") instanceof Boolean b) openGuiOnUse = b;
        } catch (Exception ignored) {}

        // Config neu schreiben: jeder Key mit seiner "_"-Dokuzeile und dem aktuellen Wert.
        try {
            // After the reads above this map holds the effective values, defaults only where the
            // file had none.
            java.util.Map<String, Object> defaults = new java.util.LinkedHashMap<>();
            defaults.put("maxStandsPerPlayer", maxStandsPerPlayer);
            defaults.put("recipeEnabled", recipeEnabled);
            defaults.put("playerSkinLookup", playerSkinLookup);
            defaults.put("playerSkinAutoUpdateHours", playerSkinAutoUpdateHours);
            defaults.put("openGuiOnUse", openGuiOnUse);

            java.util.Map<String, Object> out = new java.util.LinkedHashMap<>();
            // Erst die bekannten Keys in Dokumentreihenfolge ...
            for (java.util.Map.Entry<String, String> e : CONFIG_DOCS.entrySet()) {
                // Each known key is preceded by its doc line, e.g. "_maxStandsPerPlayer": "...",
                // then "maxStandsPerPlayer": 50.
                out.put("_" + e.getKey(), e.getValue());
                out.put(e.getKey(), defaults.get(e.getKey()));
            }
            // ... dann unbekannte/eigene Keys aus der Datei weiterreichen (alte _<key>-Dokuzeilen verwerfen).
            for (java.util.Map.Entry<String, Object> e : fileMap.entrySet()) {
                String key = e.getKey();
                // Keys already written are skipped, so a known key appears once, with its
                // effective value.
                if (out.containsKey(key)) continue;
                // Stale doc lines of known keys are dropped because fresh ones were just written;
                // "_" keys of unknown names pass through untouched.
                if (key.startsWith("_") && CONFIG_DOCS.containsKey(key.substring(1))) continue;
                out.put(key, e.getValue());
            }
            // Equal text means no write, so a reload with an up-to-date file leaves it untouched.
            String newJson = gson.toJson(out);
            // Nur schreiben wenn sich etwas geändert hat.
            if (!newJson.equals(original)) {
                // Writing to a sibling temp file and moving it over with ATOMIC_MOVE means
                // config.json is replaced in one step rather than rewritten in place.
                Path tmp = cfgPath.resolveSibling("config.json.tmp");
                Files.writeString(tmp, newJson);
                Files.move(tmp, cfgPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            }
        } catch (Exception ignored) {}

        // Recipe override: write the recipe-less item JSON when disabled, remove it otherwise
        applyRecipeOverride();
    }

    /**
     * When recipeEnabled=false, writes a recipe-less item JSON to
     * mods/FenmenexArmorStand/Server/Item/Items/FenmenexArmorStand/.
     * When recipeEnabled=true, removes that file again.
     */
    private void applyRecipeOverride() {
        try {
            // Resolved from the process working directory, not from dataDir. The directory is
            // created even when the recipe stays enabled.
            Path overrideDir = Path.of(System.getProperty("user.dir"), "mods", "FenmenexArmorStand", "Server", "Item", "Items", "FenmenexArmorStand");
            Files.createDirectories(overrideDir);
            Path blockJson = overrideDir.resolve("FenmenexArmorStandBlock.json");

            // Disabled means the item definition without a recipe is rewritten on every load;
            // enabled means that file is deleted if present.
            if (!recipeEnabled) {
                // Create/overwrite with recipe-less version
                String content = """
                {
                  "TranslationProperties": { "Name": "server.items.FenmenexArmorStandBlock.name" },
                  "Icon": "Icons/ItemsGenerated/FenmenexArmorStandBlock.png",
                  "Categories": ["Furniture.Lighting"],
                  "PlayerAnimationsId": "Block",
                  "BlockType": {
                    "Material": "Solid", "DrawType": "Cube", "Opacity": "Transparent",
                    "HitboxType": "Full", "Flags": {},
                    "Gathering": { "Breaking": { "GatherType": "Rocks" } },
                    "Textures": [{ "All": "BlockTextures/FenmenexArmorStandBlock_Side.png", "Weight": 1 }],
                    "BlockSoundSetId": "Stone", "ParticleColor": "#d0ccc6"
                  },
                  "Tags": { "Type": ["Rock"], "Family": ["Chalk"] },
                  "IconProperties": { "Scale": 0.58823, "Rotation": [22.5, 45, 22.5], "Translation": [0, -13.5] },
                  "ItemSoundSetId": "ISS_Blocks_Stone",
                  "MaxStack": 16
                }""";
                Files.writeString(blockJson, content);
            } else {
                // Remove the override
                Files.deleteIfExists(blockJson);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Gson skips transient fields, so every loaded stand starts with no entityUuid, spawned false
     * and rotating false, and gets its NPC from the keeper or the chunk hook. A JSON null result
     * leaves the current map as it is.
     */
    private void loadStands() {
        Path f = dataDir.resolve("stands.json");
        try {
            if (Files.exists(f)) {
                Gson g = new Gson();
                Map<String, StandData> loaded = g.fromJson(Files.readString(f),
                    new TypeToken<LinkedHashMap<String, StandData>>(){}.getType());
                if (loaded != null) { stands.clear(); stands.putAll(loaded); }
            }
        } catch (Exception e) {
            // Kept aside, since the next save writes a new stands.json
            try { Files.copy(f, f.resolveSibling("stands.json.broken"), StandardCopyOption.REPLACE_EXISTING); } catch (Exception ignored) {}
        }
    }

    /**
     * Serializes the whole map under its lock and writes stands.json directly. Every change to a
     * stand ends in this call, and failures are dropped silently.
     */
    void saveStands() {
        try {
            Gson g = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
            synchronized (stands) { Files.writeString(dataDir.resolve("stands.json"), g.toJson(stands)); }
        } catch (Exception ignored) {}
    }

    /**
     * Same scheme as loadStands: a parsed file replaces the map, and an unreadable one is copied
     * aside as skins.json.broken.
     */
    private void loadSkinRegistry() {
        Path f = dataDir.resolve("skins.json");
        try {
            if (Files.exists(f)) {
                Gson g = new Gson();
                Map<String, Map<String, String>> loaded = g.fromJson(Files.readString(f),
                    new TypeToken<LinkedHashMap<String, Map<String, String>>>(){}.getType());
                if (loaded != null) { skinRegistry.clear(); skinRegistry.putAll(loaded); }
            }
        } catch (Exception e) {
            try { Files.copy(f, f.resolveSibling("skins.json.broken"), StandardCopyOption.REPLACE_EXISTING); } catch (Exception ignored) {}
        }
    }

    /**
     * Called after each new or changed look. The lock keeps other writers of the map out while it
     * is serialized.
     */
    void saveSkinRegistry() {
        try {
            Gson g = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
            synchronized (skinRegistry) { Files.writeString(dataDir.resolve("skins.json"), g.toJson(skinRegistry)); }
        } catch (Exception ignored) {}
    }

    // ===== Block-State Seed =====

    /** Erstellt ItemStack mit Seed in metadata.Durability */
    static ItemStack createStandItem(long seed) {
        // The seed travels as the raw bits of the stack's durability. Clearing the sign bit keeps
        // the double non-negative; seed 1 becomes the smallest positive double, about 4.9E-324,
        // and readSeedFromItem reads bits 1 back.
        double d = Double.longBitsToDouble(seed & 0x7FFFFFFFFFFFFFFFL); // positiver Double
        return new ItemStack(STAND_BLOCK, 1, d, 0.0, null);
    }

    /** Liest Seed aus ItemStack.metadata.Durability */
    static long readSeedFromItem(ItemStack item) {
        // -1 means "no seed", and the place system then draws a fresh random seed.
        if (item == null) return -1;
        try {
            double d = item.getDurability();
            // A durability of exactly 0.0 counts as a stand block without a seed.
            if (d == 0.0) return -1;
            // Raw bits, not the numeric value, give back the long that createStandItem encoded.
            return Double.doubleToRawLongBits(d);
        } catch (Exception e) { return -1; }
    }

    // ===== Skin Management =====

    /** Extrahiert Skin-Daten zu Map für JSON-Persistenz */
    static Map<String, String> extractSkinData(PlayerSkin skin) {
        // Only non-null parts are stored, so reconstructSkin passes null for any absent key. Extra
        // registry keys such as the PlayerSkins owner fields are not read back by reconstructSkin.
        Map<String, String> m = new LinkedHashMap<>();
        if (skin.bodyCharacteristic != null) m.put("bodyCharacteristic", skin.bodyCharacteristic);
        if (skin.underwear != null) m.put("underwear", skin.underwear);
        if (skin.face != null) m.put("face", skin.face);
        if (skin.eyes != null) m.put("eyes", skin.eyes);
        if (skin.ears != null) m.put("ears", skin.ears);
        if (skin.mouth != null) m.put("mouth", skin.mouth);
        if (skin.facialHair != null) m.put("facialHair", skin.facialHair);
        if (skin.haircut != null) m.put("haircut", skin.haircut);
        if (skin.eyebrows != null) m.put("eyebrows", skin.eyebrows);
        if (skin.pants != null) m.put("pants", skin.pants);
        if (skin.overpants != null) m.put("overpants", skin.overpants);
        if (skin.undertop != null) m.put("undertop", skin.undertop);
        if (skin.overtop != null) m.put("overtop", skin.overtop);
        if (skin.shoes != null) m.put("shoes", skin.shoes);
        if (skin.headAccessory != null) m.put("headAccessory", skin.headAccessory);
        if (skin.faceAccessory != null) m.put("faceAccessory", skin.faceAccessory);
        if (skin.earAccessory != null) m.put("earAccessory", skin.earAccessory);
        if (skin.skinFeature != null) m.put("skinFeature", skin.skinFeature);
        if (skin.gloves != null) m.put("gloves", skin.gloves);
        if (skin.cape != null) m.put("cape", skin.cape);
        return m;
    }

    /** Rekonstruiert PlayerSkin aus gespeicherter Map */
    static PlayerSkin reconstructSkin(Map<String, String> m) {
        // Positional arguments must follow PlayerSkin's constructor order; the map keys use the
        // same names as the fields that extractSkinData reads.
        return new PlayerSkin(
            m.get("bodyCharacteristic"), m.get("underwear"), m.get("face"), m.get("eyes"),
            m.get("ears"), m.get("mouth"), m.get("facialHair"), m.get("haircut"), m.get("eyebrows"),
            m.get("pants"), m.get("overpants"), m.get("undertop"), m.get("overtop"), m.get("shoes"),
            m.get("headAccessory"), m.get("faceAccessory"), m.get("earAccessory"),
            m.get("skinFeature"), m.get("gloves"), m.get("cape"));
    }

    /**
     * Holt/erstellt Skin für ein Seed. Deterministisch: Seed → Random Skin.
     * Einmal generiert, überlebt Neustart via skins.json.
     */
    SkinData getOrCreateSkin(long seed) {
        // Lookup order: cache, then the saved registry entry, then a new look from CosmeticsModule
        // seeded with the stand's seed. Only the last case writes skins.json, and any exception
        // yields null.
        SkinData cached = skinCache.get(seed);
        if (cached != null) return cached;

        try {
            String seedStr = String.valueOf(seed);
            PlayerSkin skin;
            boolean isNew = false;

            // Aus Registry laden (überlebt Neustart)
            Map<String, String> saved = skinRegistry.get(seedStr);
            // An empty saved entry counts as absent, and a new random look replaces it.
            if (saved != null && !saved.isEmpty()) {
                skin = reconstructSkin(saved);
            } else {
                // Neuen zufälligen Skin generieren
                skin = CosmeticsModule.get().generateRandomSkin(new Random(seed));
                skinRegistry.put(seedStr, extractSkinData(skin));
                isNew = true;
            }

            // Model aus Skin erstellen (für NPC-Rendering)
            Model model = CosmeticsModule.get().createModel(skin, 1.0f);
            // Without a model nothing is cached, and spawnStandNPC spawns nothing for this seed.
            if (model == null) return null;

            SkinData sd = new SkinData();
            sd.skin = skin;
            sd.model = model;
            skinCache.put(seed, sd);
            if (isNew) saveSkinRegistry();
            return sd;
        } catch (Exception e) { return null; }
    }

    // ===== NPC Stand Spawning =====

    /** Spawnt eine Stand-NPC an der Block-Position mit Skin + Equipment */
    void spawnStandNPC(StandData sd, com.hypixel.hytale.server.core.universe.world.World world,
                       com.hypixel.hytale.component.Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store) {
        // Must run on the world thread owning the store. When the skin, role or spawn fails,
        // sd.spawned stays false; the place system then drops the new stand, and the keeper
        // retries existing ones.
        SkinData skin = getOrCreateSkin(sd.seed);
        if (skin == null) return;

        com.hypixel.hytale.server.npc.NPCPlugin npcPlugin = com.hypixel.hytale.server.npc.NPCPlugin.get();
        int roleIndex;
        // An unknown role name, reported as a negative index or an exception, spawns nothing.
        try { roleIndex = npcPlugin.getIndex(STAND_ROLE); } catch (Exception e) { return; }
        if (roleIndex < 0) return;

        // The NPC stands at the block centre, 0.5 above the block's base. Yaw is stored in degrees
        // and turned into radians about the vertical axis: yaw 90 gives about 1.5708.
        Vector3d npcPos = new Vector3d(sd.bx + 0.5, sd.by + 0.5, sd.bz + 0.5);
        Rotation3f npcRot = new Rotation3f(0, (float) Math.toRadians(sd.yaw), 0);

        try {
            // Model, skin and equipment are set in the spawn callback.
            Pair<Ref<EntityStore>, com.hypixel.hytale.server.npc.entities.NPCEntity> result =
                npcPlugin.spawnEntity(store, roleIndex, npcPos, npcRot, null,
                    (npc, npcRef, npcStore) -> {
                        try {
                            // Model and skin go onto the new entity through the callback's own
                            // store and ref, alongside the stand's equipment and the speed lock.
                            npcStore.putComponent(npcRef,
                                com.hypixel.hytale.server.core.modules.entity.component.ModelComponent.getComponentType(),
                                new com.hypixel.hytale.server.core.modules.entity.component.ModelComponent(skin.model));
                            npcStore.putComponent(npcRef,
                                com.hypixel.hytale.server.core.modules.entity.player.PlayerSkinComponent.getComponentType(),
                                new com.hypixel.hytale.server.core.modules.entity.player.PlayerSkinComponent(skin.skin));
                        } catch (Exception ignored) {}
                        // NonSerialized damit Stand-NPCs nicht im Save landen
                        try {
                            npcStore.putComponent(npcRef,
                                EntityStore.REGISTRY.getNonSerializedComponentType(),
                                NonSerialized.get());
                        } catch (Exception e) {}
                        applyEquipment(npc, sd);
                        // maxHorizontalSpeed=0 nach NPC spawn
                        lockSpeed(npc);
                    });
            // No spawn result or no UUID means the stand stays untracked.
            if (result == null) return;
            var uc = store.getComponent(result.first(), com.hypixel.hytale.server.core.entity.UUIDComponent.getComponentType());
            if (uc == null) return;
            // This UUID is what damage, use and GUI events use to find the stand again through
            // entityLookup.
            sd.entityUuid = uc.getUuid();
            sd.spawned = true;
            entityLookup.put(sd.entityUuid, sd);
            // Seed-bound player look may be due for a refresh
            maybeRefreshPlayerLook(sd, world);
        } catch (Exception ignored) {}
    }

    /** Entfernt eine Stand-NPC */
    void despawnStandNPC(StandData sd) {
        // Tracking is cleared before the removal is even queued. Every world is searched for the
        // UUID, the removal is queued on the first world that has it, and the method returns
        // there.
        if (sd.entityUuid == null) return;
        UUID uuid = sd.entityUuid;
        // Track entfernen VOR Entity-Removal
        entityLookup.remove(uuid);
        sd.spawned = false;
        sd.entityUuid = null;
        try {
            for (com.hypixel.hytale.server.core.universe.world.World w : com.hypixel.hytale.server.core.universe.Universe.get().getWorlds().values()) {
                com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> ref = w.getEntityRef(uuid);
                if (ref != null && ref.isValid()) {
                    com.hypixel.hytale.component.Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store = w.getEntityStore().getStore();
                    w.execute(() -> {
                        try { if (ref.isValid()) store.removeEntity(ref, com.hypixel.hytale.component.RemoveReason.REMOVE); }
                        catch (Exception ignored) {}
                    });
                    return;
                }
            }
        } catch (Exception ignored) {}
    }

    /** Despawnt alle Stand-NPCs */
    void despawnAllNPCs() {
        // Runs under the stands lock. Removals are only queued, so the entities may still exist
        // when this returns.
        synchronized (stands) {
            for (StandData sd : stands.values()) {
                if (sd.spawned) despawnStandNPC(sd);
            }
        }
    }

    void respawnAllStands() {
    }

    // ===== PlayerDB player looks (shared logic in PlayerSkins) =====

    /** Player a seed-bound stand wears a look of (null for purely random looks) */
    String lookOwner(long seed) {
        // A missing or empty owner name yields null, meaning the stand wears a purely random look.
        try {
            Map<String, String> m = skinRegistry.get(String.valueOf(seed));
            String owner = m != null ? m.get(PlayerSkins.KEY_PLAYER) : null;
            return owner == null || owner.isEmpty() ? null : owner;
        } catch (Exception e) { return null; }
    }

    /** Live instance of a seed (null when that stand is gone meanwhile) */
    StandData standBySeed(long seed) {
        // Linear scan in map order; the first stand with that seed is returned.
        synchronized (stands) {
            for (StandData s : stands.values()) if (s.seed == seed) return s;
        }
        return null;
    }

    /**
     * Make a seed wear the look of a real player: replace its registry entry
     * with the player's parts and drop the cached skin. The caller respawns
     * the live NPC so the look takes effect.
     */
    boolean storePlayerLook(long seed, java.util.Map<String, String> parts, String username, String uuid) {
        try {
            java.util.Map<String, String> filtered = PlayerSkins.partsOnly(parts);
            if (filtered.isEmpty()) return false;
            // Validate the parts can build a model BEFORE anything is persisted
            if (CosmeticsModule.get().createModel(reconstructSkin(filtered), 1.0f) == null) return false;
            // The part map is checked for emptiness and model-building before the owner name and
            // uuid are added, so nothing is persisted for a look that cannot be shown.
            if (username != null && !username.isEmpty()) filtered.put(PlayerSkins.KEY_PLAYER, username);
            if (uuid != null && !uuid.isEmpty()) filtered.put(PlayerSkins.KEY_UUID, uuid);
            // The timestamp starts a new refresh window for maybeRefreshPlayerLook.
            filtered.put(PlayerSkins.KEY_UPDATED, String.valueOf(System.currentTimeMillis()));
            skinRegistry.put(String.valueOf(seed), filtered);
            // Dropping the cached skin makes the next spawn rebuild it from this registry entry.
            skinCache.remove(seed);
            saveSkinRegistry();
            return true;
        } catch (Exception e) { return false; }
    }

    /** Back to a purely random look (registry cleared, new set generated) */
    void resetRandomLook(StandData sd, com.hypixel.hytale.server.core.universe.world.World world,
                         com.hypixel.hytale.component.Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store) {
        try {
            // With the entry gone, getOrCreateSkin generates a new look from Random(seed), stores
            // and saves it, and the respawn then shows it.
            skinRegistry.remove(String.valueOf(sd.seed));
            skinCache.remove(sd.seed);
            getOrCreateSkin(sd.seed);
            respawnStandNow(sd, world, store);
        } catch (Exception ignored) {}
    }

    /**
     * Replace a stand's live NPC so a changed look shows immediately.
     * Must run on that world's thread.
     */
    void respawnStandNow(StandData sd, com.hypixel.hytale.server.core.universe.world.World world,
                         com.hypixel.hytale.component.Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store) {
        // Removes the old entity directly on the store, so the caller must already be on that
        // world's thread. If the new spawn fails, the stand is left untracked for the keeper.
        try {
            if (sd.entityUuid != null) {
                com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> ref =
                    world.getEntityRef(sd.entityUuid);
                if (ref != null && ref.isValid()) {
                    try { store.removeEntity(ref, com.hypixel.hytale.component.RemoveReason.REMOVE); }
                    catch (Exception ignored) {}
                }
            }
            // Drop the stale track mapping right before the respawn
            forgetEntity(sd);
            // spawnStandNPC registers the new UUID, replacing the mapping that forgetEntity just
            // removed.
            spawnStandNPC(sd, world, store);
        } catch (Exception ignored) {}
    }

    /** Nearest armor stand to the player's position (or null) */
    StandData findNearestStand(com.hypixel.hytale.component.Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store,
                               com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> playerEntityRef,
                               com.hypixel.hytale.server.core.universe.world.World world) {
        // Only stands whose world name equals the player's world are considered, a null name
        // included in none.
        try {
            var tc = store.getComponent(playerEntityRef,
                com.hypixel.hytale.server.core.modules.entity.component.TransformComponent.getComponentType());
            if (tc == null) return null;
            Vector3d pp = tc.getPosition();
            String ww = world.getName();
            StandData nearest = null;
            // The 5-block limit is checked on the squared distance against 25: an offset of (3, 4,
            // 0) gives exactly 25 and is accepted, anything larger yields null.
            double bestSq = Double.MAX_VALUE;
            synchronized (stands) {
                for (StandData s : stands.values()) {
                    if (!ww.equals(s.worldName)) continue;
                    double dx = (s.bx + 0.5) - pp.x(), dy = (s.by + 0.5) - pp.y(), dz = (s.bz + 0.5) - pp.z();
                    double sq = dx * dx + dy * dy + dz * dz;
                    if (sq < bestSq) { bestSq = sq; nearest = s; }
                }
            }
            // Within 5 blocks only
            return bestSq > 25.0 ? null : nearest;
        } catch (Exception e) { return null; }
    }

    /**
     * Silent refresh: look up the stand's player on PlayerDB at most once per
     * refresh window and, if that player still wears the same look, keep it
     * (only the stored name / timestamp change). Runs when the stand is spawned.
     */
    void maybeRefreshPlayerLook(StandData sd, com.hypixel.hytale.server.core.universe.world.World world) {
        try {
            // Needs lookups enabled and a window above zero hours.
            if (!playerSkinLookup || playerSkinAutoUpdateHours <= 0) return;
            final long seed = sd.seed;
            final String seedStr = String.valueOf(seed);
            Map<String, String> m = skinRegistry.get(seedStr);
            if (m == null) return;
            final String player = m.get(PlayerSkins.KEY_PLAYER);
            if (player == null || player.isEmpty()) return;
            long updated = 0;
            // A missing or unparsable timestamp counts as 0, so the refresh is due at once.
            try { updated = Long.parseLong(m.getOrDefault(PlayerSkins.KEY_UPDATED, "0")); } catch (Exception ignored) {}
            long nowMs = System.currentTimeMillis();
            // The long literal keeps the product from overflowing: 12 hours is 43,200,000 ms, and
            // 1000 hours, 3.6 billion ms, still fits.
            if (nowMs - updated < playerSkinAutoUpdateHours * 3_600_000L) return;
            // Set.add returns false when this seed is already being refreshed, so overlapping
            // spawns start one lookup.
            if (!lookRefreshInFlight.add(seedStr)) return; // already refreshing this stand
            // Bump the timestamp up front: a failed probe still waits a full window
            m.put(PlayerSkins.KEY_UPDATED, String.valueOf(nowMs));
            // The callback hops back onto the spawning world's thread, and the in-flight mark is
            // cleared first, so a later spawn can start the next check.
            PlayerSkins.async(player, r -> world.execute(() -> {
                lookRefreshInFlight.remove(seedStr);
                try {
                    // Still the same player behind this seed?
                    Map<String, String> cur = skinRegistry.get(seedStr);
                    // If /armorstand change or a reset replaced the entry meanwhile, this result
                    // belongs to an old owner and is dropped.
                    if (cur == null || !player.equals(cur.get(PlayerSkins.KEY_PLAYER))) return;
                    // The bumped timestamp is written to disk here, so a failed lookup also waits
                    // a full window.
                    if (!r.ok()) { saveSkinRegistry(); return; } // timestamp already bumped
                    // sameParts decides whether the fetched parts differ from the stored ones.
                    if (PlayerSkins.sameParts(cur, r.parts)) {
                        // Look unchanged: keep it, refresh only the stored name / uuid
                        if (r.username != null) cur.put(PlayerSkins.KEY_PLAYER, r.username);
                        if (r.uuid != null) cur.put(PlayerSkins.KEY_UUID, r.uuid);
                        saveSkinRegistry();
                        return;
                    }
                    // Changed look: store it and swap the live NPC right away
                    String name = r.username != null ? r.username : player;
                    // On a failed store the bumped timestamp is still saved.
                    if (!storePlayerLook(seed, r.parts, name, r.uuid)) { saveSkinRegistry(); return; }
                    // The stand is re-resolved by seed because it may have been picked up or
                    // respawned since the lookup began.
                    StandData live = standBySeed(seed);
                    if (live == null) return;
                    com.hypixel.hytale.server.core.universe.world.World w2 =
                        com.hypixel.hytale.server.core.universe.Universe.get().getWorld(
                            live.worldName != null ? live.worldName : "default");
                    if (w2 == null) return;
                    // The same world means this code already runs on its thread; another world
                    // gets the respawn queued on its own thread.
                    if (w2 == world) {
                        respawnStandNow(live, w2, w2.getEntityStore().getStore());
                    } else {
                        w2.execute(() -> respawnStandNow(live, w2, w2.getEntityStore().getStore()));
                    }
                } catch (Exception ignored) {}
            }));
        } catch (Exception ignored) {}
    }

    /** MotionControllerBase.maxHorizontalSpeed = 0 → NPC steht still */
    void lockSpeed(com.hypixel.hytale.server.npc.entities.NPCEntity npc) {
        try {
            // A null field means the reflection setup in start() failed, and the NPC keeps its
            // speed.
            if (maxHorizontalSpeedField == null) return;
            com.hypixel.hytale.server.npc.role.Role role = npc.getRole();
            if (role == null) return;
            com.hypixel.hytale.server.npc.movement.controllers.MotionController mc = role.getActiveMotionController();
            if (mc != null) {
                // Writes 0 into the active motion controller's max horizontal speed, so the NPC
                // cannot walk off the stand position.
                maxHorizontalSpeedField.setDouble(mc, 0.0);
            }
        } catch (Exception ignored) {}
    }

    /** Drehe Stand um angle Grad — despawn + respawn an gleicher Position */
    void rotateStand(StandData sd, float angle) {
        // Example: yaw 350 plus 45 gives 395 % 360 = 35. The new yaw is kept in memory even when
        // no NPC is spawned.
        sd.yaw = (sd.yaw + angle) % 360f;
        if (!sd.spawned || sd.entityUuid == null) return;

        UUID uuid = sd.entityUuid;
        try {
            // Every world is searched for the NPC; the first one holding it gets the removal and
            // respawn, and the method returns there.
            for (com.hypixel.hytale.server.core.universe.world.World w : com.hypixel.hytale.server.core.universe.Universe.get().getWorlds().values()) {
                com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> ref = w.getEntityRef(uuid);
                if (ref != null && ref.isValid()) {
                    // Track entfernen VOR remove+respawn
                    entityLookup.remove(uuid);
                    sd.spawned = false;
                    sd.entityUuid = null;

                    // rotating flag: the keeper skips this stand meanwhile
                    sd.rotating = true;
                    // While queued, rotating keeps the keeper from spawning a second NPC for this
                    // stand.
                    w.execute(() -> {
                        com.hypixel.hytale.component.Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> store = w.getEntityStore().getStore();
                        if (ref.isValid()) {
                            try { store.removeEntity(ref, com.hypixel.hytale.component.RemoveReason.REMOVE); }
                            catch (Exception ignored) {}
                        }
                        // Respawn (neuer Yaw) — spawnStandNPC fuegt in entityLookup ein
                        spawnStandNPC(sd, w, store);
                        // Cleared after spawnStandNPC on the same world-thread task; saveStands
                        // then persists the new yaw.
                        sd.rotating = false;
                        saveStands();
                    });
                    return;
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Set stand NPC equipment (armor + weapon/tool).
     * Armor slots 0-3: head, chest, hands, legs.
     * Rechte Hand: Hotbar Slot 0. Linke Hand: Utility Slot 0.
     */
    void applyEquipment(com.hypixel.hytale.server.npc.entities.NPCEntity npc, StandData sd) {
        // Slots are cleared before being refilled, so a part removed from the record also
        // disappears from the NPC. Armor slots 0 to 3 follow getEquipSlot's order.
        try {
            com.hypixel.hytale.server.core.inventory.Inventory inv = npc.getInventory();
            if (inv == null) return;

            // Armor
            com.hypixel.hytale.server.core.inventory.container.ItemContainer armor = inv.getArmor();
            if (armor != null) {
                // Alle alten Armor-Slots leeren
                clearSlot(armor, (short) 0); // head
                // setSlot skips empty ids, so the cleared slots of unworn parts stay empty.
                clearSlot(armor, (short) 1); // chest
                clearSlot(armor, (short) 2); // hands
                clearSlot(armor, (short) 3); // legs
                setSlot(armor, (short) 0, sd.head);
                setSlot(armor, (short) 1, sd.chest);
                setSlot(armor, (short) 2, sd.hands);
                setSlot(armor, (short) 3, sd.legs);
            }

            // Rechte Hand = Hotbar Slot 0
            com.hypixel.hytale.server.core.inventory.container.ItemContainer hotbar = inv.getHotbar();
            if (hotbar != null) {
                clearSlot(hotbar, (short) 0);
                // Right-hand item goes into hotbar slot 0, left-hand item into utility slot 0
                // below.
                if (!sd.rightHand.isEmpty()) setSlot(hotbar, (short) 0, sd.rightHand);
            }

            // Linke Hand = Utility Slot 0 (wenn vorhanden)
            com.hypixel.hytale.server.core.inventory.container.ItemContainer utility = inv.getUtility();
            // A utility container of capacity 0 has no slot 0, so the left hand is left out.
            if (utility != null && utility.getCapacity() > 0) {
                clearSlot(utility, (short) 0);
                if (!sd.leftHand.isEmpty()) setSlot(utility, (short) 0, sd.leftHand);
            }
        } catch (Exception ignored) {}
    }

    private void setSlot(com.hypixel.hytale.server.core.inventory.container.ItemContainer container,
                         short slot, String itemId) {
        // Empty or null ids are skipped, leaving the slot as clearSlot left it.
        if (itemId == null || itemId.isEmpty()) return;
        try {
            // One item of the id is placed, with the slot's current stack passed alongside it.
            container.replaceItemStackInSlot(slot, container.getItemStack(slot), new ItemStack(itemId, 1));
        } catch (Exception ignored) {}
    }

    private void clearSlot(com.hypixel.hytale.server.core.inventory.container.ItemContainer container, short slot) {
        try {
            ItemStack old = container.getItemStack(slot);
            if (old != null) {
                // Only occupied slots are touched.
                container.replaceItemStackInSlot(slot, old, null);
            }
        } catch (Exception ignored) {}
    }

    /** Detect which equipment slot an item belongs to. Returns 0-3=Armor, 4=rightHand, -1 for no item */
    static int detectSlot(String itemId) {
        // Lookup order: the item asset's armor slot, then name keywords, then slot 4. Only null or
        // empty ids give -1, and 5, the left hand, is never chosen here.
        if (itemId == null || itemId.isEmpty()) return -1;
        // Versuche zuerst die ItemArmor-Daten zu lesen (exakte slot-Info)
        try {
            // Any exception while reading the asset falls through to the name rules.
            com.hypixel.hytale.server.core.asset.type.item.config.Item itemAsset =
                com.hypixel.hytale.server.core.asset.type.item.config.Item.getAssetStore()
                    .getAssetMap().getAsset(itemId);
            if (itemAsset != null) {
                com.hypixel.hytale.server.core.asset.type.item.config.ItemArmor armor =
                    itemAsset.getArmor();
                if (armor != null) {
                    com.hypixel.hytale.protocol.ItemArmorSlot slot = armor.getArmorSlot();
                    if (slot != null) {
                        // Armor slot values other than these four fall through to the name rules.
                        switch (slot) {
                            case Head: return 0;
                            case Chest: return 1;
                            case Hands: return 2;
                            case Legs: return 3;
                        }
                    }
                }
            }
        } catch (Exception ignored) {}

        // Fallback: Namenskonventionen — erst Armor-Keywords, dann Weapon-/Tool-Prefix
        String id = itemId.toLowerCase();
        // Keywords are matched on the lowercased id: "Armor_Iron_Chest" without armor data
        // contains "_chest" and gives 1.
        if (id.contains("_head") || id.contains("_helmet") || id.contains("_hat") || id.contains("_mask") || id.contains("_hood") || id.contains("_cap") || id.contains("_crown"))
            return 0;
        if (id.contains("_chest") || id.contains("_torso") || id.contains("_body") || id.contains("_robe") || id.contains("_tunic") || id.contains("_vest"))
            return 1;
        if (id.contains("_hands") || id.contains("_gloves") || id.contains("_gauntlet"))
            return 2;
        if (id.contains("_legs") || id.contains("_pants") || id.contains("_leggings") || id.contains("_boots") || id.contains("_feet") || id.contains("_greaves"))
            return 3;
        // Waffen starten mit "Weapon_", Tools mit "Tool_" → rechte Hand.
        if (id.startsWith("weapon_") || id.startsWith("tool_")) return 4;
        // Alles andere → ebenfalls rechte Hand.
        return 4;
    }

    // ===== Stand GUI (use key opens it, opt-out via openGuiOnUse) =====

    static String getEquipSlot(StandData sd, int slot) {
        // Indices 0 to 5 are head, chest, hands, legs, right hand and left hand; any other index
        // reads as empty.
        switch (slot) {
            case 0: return sd.head;
            case 1: return sd.chest;
            case 2: return sd.hands;
            case 3: return sd.legs;
            case 4: return sd.rightHand;
            case 5: return sd.leftHand;
            // The empty string is the stand's marker for an unworn slot, matching the StandData
            // defaults.
            default: return "";
        }
    }

    /**
     * Same index order as getEquipSlot; 0 means no stored durability.
     */
    static double getEquipSlotDur(StandData sd, int slot) {
        switch (slot) {
            case 0: return sd.headDur;
            case 1: return sd.chestDur;
            case 2: return sd.handsDur;
            case 3: return sd.legsDur;
            case 4: return sd.rightHandDur;
            case 5: return sd.leftHandDur;
            default: return 0;
        }
    }

    /**
     * Writes id and durability together; indices outside 0 to 5 are ignored.
     */
    static void setEquipSlot(StandData sd, int slot, String id, double dur) {
        switch (slot) {
            case 0: sd.head = id; sd.headDur = dur; break;
            case 1: sd.chest = id; sd.chestDur = dur; break;
            case 2: sd.hands = id; sd.handsDur = dur; break;
            case 3: sd.legs = id; sd.legsDur = dur; break;
            case 4: sd.rightHand = id; sd.rightHandDur = dur; break;
            case 5: sd.leftHand = id; sd.leftHandDur = dur; break;
        }
    }

    /**
     * Relies on every slot being a non-null string, which the StandData initializers provide.
     */
    boolean hasAnyEquipment(StandData sd) {
        return !sd.head.isEmpty() || !sd.chest.isEmpty() || !sd.hands.isEmpty()
            || !sd.legs.isEmpty() || !sd.rightHand.isEmpty() || !sd.leftHand.isEmpty();
    }

    /** One stored part, readable after its stand slot has been cleared already. */
    static class StoredEquip {
        /**
         * Keeps the slot index so a piece that cannot be handed out can be put back into the same
         * slot.
         */
        final int slot; final String itemId; final double dur;
        StoredEquip(int slot, String itemId, double dur) { this.slot = slot; this.itemId = itemId; this.dur = dur; }
    }

    /**
     * Removes every stored part from the stand and returns what it wore. The data
     * is cleared here, before anything is handed out.
     */
    List<StoredEquip> popAllEquipment(StandData sd) {
        // Collected in slot order head, chest, hands, legs, right hand, left hand. Each slot is
        // emptied as soon as it is read.
        List<StoredEquip> out = new ArrayList<>();
        if (!sd.head.isEmpty()) { out.add(new StoredEquip(0, sd.head, sd.headDur)); sd.head = ""; sd.headDur = 0; }
        if (!sd.chest.isEmpty()) { out.add(new StoredEquip(1, sd.chest, sd.chestDur)); sd.chest = ""; sd.chestDur = 0; }
        if (!sd.hands.isEmpty()) { out.add(new StoredEquip(2, sd.hands, sd.handsDur)); sd.hands = ""; sd.handsDur = 0; }
        if (!sd.legs.isEmpty()) { out.add(new StoredEquip(3, sd.legs, sd.legsDur)); sd.legs = ""; sd.legsDur = 0; }
        if (!sd.rightHand.isEmpty()) { out.add(new StoredEquip(4, sd.rightHand, sd.rightHandDur)); sd.rightHand = ""; sd.rightHandDur = 0; }
        if (!sd.leftHand.isEmpty()) { out.add(new StoredEquip(5, sd.leftHand, sd.leftHandDur)); sd.leftHand = ""; sd.leftHandDur = 0; }
        return out;
    }

    /** Give via the "give" command — last-resort channel. */
    void giveItem(PlayerRef p, String itemId, int qty) {
        // Issues the server's own give command on behalf of the player. Its outcome is not
        // reported back.
        try {
            CommandManager.get().handleCommand(p, "give " + p.getUsername() + " " + itemId + " --quantity=" + qty);
        } catch (Exception ignored) {}
    }

    /**
     * Give an item DIRECTLY to the player via Inventory (no command needed).
     */
    void giveItemDirect(Player player, PlayerRef p, String itemId, int qty) {
        // Durability 0 leaves the new stack at its default durability.
        giveItemDirect(player, p, itemId, qty, 0);
    }

    /**
     * Give an item DIRECTLY into the player's hotbar (storage when the hotbar is full),
     * preserving durability. Falls back to the give command when there is no inventory.
     * False when the inventory has no room for it.
     */
    boolean giveItemDirect(Player player, PlayerRef p, String itemId, int qty, double durability) {
        // The hotbar is tried first; thanks to short-circuit ||, storage is tried only when the
        // hotbar refuses the stack. False means both refused.
        try {
            var inv = player.getInventory();
            if (inv != null) {
                ItemStack stack = new ItemStack(itemId, qty);
                // Only a positive stored durability is carried over to the new stack.
                if (durability > 0) stack = stack.withDurability(durability);
                return inv.getHotbar().addItemStack(stack) || inv.getStorage().addItemStack(stack);
            }
        } catch (Exception ignored) {}
        // Reached with no inventory or after an exception. It falls back to the give command and
        // reports success.
        giveItem(p, itemId, qty);
        return true;
    }

    /**
     * Give an armor-stand block straight into the player's hotbar with the seed in
     * its durability — the same item createStandItem builds (storage when the hotbar is
     * full). False when the inventory has no room for it.
     */
    boolean giveStandBlock(PlayerRef p, Player player, long seed) {
        // Two separate createStandItem calls give the storage attempt its own fresh stack carrying
        // the same seed.
        try {
            var inv = player.getInventory();
            if (inv != null) {
                var hotbar = inv.getHotbar();
                if (hotbar != null) {
                    return hotbar.addItemStack(createStandItem(seed)) || inv.getStorage().addItemStack(createStandItem(seed));
                }
            }
        } catch (Exception ignored) {}
        // The command path cannot carry the seed, so a block given this way gets a new random look
        // when placed.
        giveItem(p, STAND_BLOCK, 1); // last resort: without seed, but the block still arrives
        return true;
    }

    /** Remove one item from the player's ACTIVE hotbar stack (consume the input we used to equip). */
    void consumeHeldItem(Player player) {
        try {
            var inv = player.getInventory();
            if (inv == null) return;
            // Takes one item from the currently selected hotbar slot, where the damage handler and
            // /equip read the held item from.
            byte activeSlot = inv.getActiveHotbarSlot();
            inv.getHotbar().removeItemStackFromSlot(activeSlot, 1);
        } catch (Exception ignored) {}
    }

    // ===== GUI validation =====

    /** Stands currently placed by this player (placement limit counter). */
    int countPlayerStands(UUID playerId) {
        // Owners are compared as UUID strings, the form stored in StandData.ownerUuid.
        String uid = playerId.toString();
        int n = 0;
        synchronized (stands) {
            for (StandData sd : stands.values()) if (uid.equals(sd.ownerUuid)) n++;
        }
        return n;
    }

    /** Only armor pieces and weapons/tools fit a stand. */
    static boolean standCanWear(String itemId) {
        // The stand block itself is refused, so it cannot be put on a stand.
        if (itemId == null || itemId.isEmpty() || STAND_BLOCK.equals(itemId)) return false;
        // Any armor slot from detectSlot qualifies directly.
        int slot = detectSlot(itemId);
        if (slot >= 0 && slot < 4) return true;
        String id = itemId.toLowerCase();
        // detectSlot gives 4 for any unrecognised id, so slot 4 additionally needs the weapon_ or
        // tool_ prefix. "Food_Bread" with no armor data gives 4 but fails the prefix check.
        return id.startsWith("weapon_") || id.startsWith("tool_");
    }

    /** True for the stand's owner or a server admin holding the global wildcard. */
    boolean mayUseStand(PlayerRef p, StandData sd) {
        if (p == null || sd == null) return false;
        // Owner means the player's UUID string equals ownerUuid; otherwise only isOp grants use.
        return p.getUuid().toString().equals(sd.ownerUuid) || isOp(p);
    }

    /** Stand data behind an entity ref (null when it is not one of our stands). */
    StandData standFromRef(Ref<EntityStore> ref, Store<EntityStore> store) {
        // Resolves through the entity's UUID component and entityLookup, so an untracked NPC of
        // the stand role yields null.
        try {
            if (ref == null || !ref.isValid()) return null;
            com.hypixel.hytale.server.core.entity.UUIDComponent uc =
                store.getComponent(ref, com.hypixel.hytale.server.core.entity.UUIDComponent.getComponentType());
            return uc == null ? null : entityLookup.get(uc.getUuid());
        } catch (Exception e) { return null; }
    }

    /** Live entity ref of a stand in a world (null for a stale NPC). */
    Ref<EntityStore> findStandRef(StandData sd, World world) {
        // Null when the stand has no tracked UUID or the world no longer holds a valid entity for
        // it.
        try {
            if (sd == null || sd.entityUuid == null || world == null) return null;
            Ref<EntityStore> ref = world.getEntityRef(sd.entityUuid);
            return ref != null && ref.isValid() ? ref : null;
        } catch (Exception e) { return null; }
    }

    // ===== Use-key path =====

    /**
     * Global use-key hook: use key on one of OUR stands cancels the interaction and
     * opens the GUI. Everything else passes through to the native handling.
     */
    void onPlayerInteract(PlayerInteractEvent event) {
        // The config flag is read per event, so a reload that switches openGuiOnUse takes effect
        // at once.
        if (!openGuiOnUse || event == null) return;
        try {
            // Only the use action is handled; hits and other actions continue to the damage path.
            if (event.getActionType() != InteractionType.Use) return;
            Ref<EntityStore> entityRef = event.getTargetRef(); // null for a pure block hit
            Ref<EntityStore> playerRef = event.getPlayerRef();
            if (entityRef == null || !entityRef.isValid() || playerRef == null || !playerRef.isValid()) return;
            // The player's own store is the one used to resolve the target.
            Store<EntityStore> store = playerRef.getStore();
            StandData sd = standFromRef(entityRef, store);
            if (sd == null) return; // not ours, pipeline stays untouched
            event.setCancelled(true); // suppress the native interaction for OUR stand
            requestGui(playerRef, store, sd);
        } catch (Throwable ignored) {}
    }

    // ===== GUI opening =====
    //
    // Anti-spam: a 600ms cooldown per player plus a per-player guiOpen mark
    // that is cleared when the GUI closes.

    void requestGui(Ref<EntityStore> playerEntityRef, Store<EntityStore> store, StandData sd) {
        // Order: cooldown, open mark, then ownership. Example: a request at t = 0 opens the GUI,
        // one at t = 400 ms is dropped by the cooldown, and one at t = 700 ms passes the cooldown
        // but is stopped by the open mark until guiClosed runs.
        PlayerRef player = store.getComponent(playerEntityRef, PlayerRef.getComponentType());
        if (player == null) return;
        UUID uuid = player.getUuid();
        long now = System.currentTimeMillis();
        Long last = guiLastOpen.get(uuid);
        // Requests inside the 600 ms window return before the timestamp is updated, so they do not
        // extend the window.
        if (last != null && now - last < 600) return;
        guiLastOpen.put(uuid, now);
        if (guiOpen.contains(uuid)) return;
        // Checked only after the cooldown, so a non-owner spamming the key gets at most one
        // message per 600 ms.
        if (!mayUseStand(player, sd)) {
            player.sendMessage(Message.raw("This is not your armor stand!"));
            return;
        }
        World world = null;
        // Without a world the request is dropped; the cooldown stamp has already been set.
        try { world = store.getExternalData().getWorld(); } catch (Exception ignored) {}
        if (world == null) return;
        final World finalWorld = world;
        // The page gets the stand's position key, not the record itself.
        String standPosKey = posKey(sd.worldName, sd.bx, sd.by, sd.bz);
        // Opening the page and cleaning up strays need the world thread, so the rest is queued
        // there.
        world.execute(() -> openStandGui(playerEntityRef, store, player, sd, standPosKey, finalWorld));
    }

    void openStandGui(Ref<EntityStore> playerEntityRef, Store<EntityStore> store, PlayerRef player, StandData sd,
                      String pk, World finalWorld) {
        UUID uuid = player.getUuid();
        try {
            // The player may have left or changed entity between the request and this task.
            if (playerEntityRef == null || !playerEntityRef.isValid()) return;
            Player pComp = store.getComponent(playerEntityRef, Player.getComponentType());
            if (pComp == null || pComp.getPageManager() == null) return;
            guiOpen.add(uuid); // mark before opening: no re-open until the close is reported
            // Remove untracked stray NPCs at the stand's position
            try {
                // Untracked NPCs on the stand's column are cleared before the page shows the
                // stand.
                removeUntrackedNPCsAtPosition(sd.bx, sd.bz, store);
            } catch (Exception ignored) {}
            // Point the camera at the stand from the player's eye position
            try {
                com.hypixel.hytale.server.core.modules.entity.component.TransformComponent tc =
                    store.getComponent(playerEntityRef, com.hypixel.hytale.server.core.modules.entity.component.TransformComponent.getComponentType());
                if (tc != null) {
                    Vector3d p = tc.getPosition();
                    StandCamera.focus(player, p.x(), p.y() + StandCamera.eyeHeight(), p.z(), sd);
                }
            } catch (Exception ignored) {}
            // A failure anywhere above lands in the catch, which releases the open mark and the
            // camera.
            pComp.getPageManager().openCustomPage(playerEntityRef, store, new StandPage(player, this, pk));
        } catch (Exception e) {
            guiOpen.remove(uuid); // a failed open must not lock the dialog
            StandCamera.reset(player);
        }
    }

    /** The GUI was closed — the next open is allowed again. */
    void guiClosed(UUID uuid) {
        // A null UUID is ignored.
        if (uuid != null) guiOpen.remove(uuid);
    }

    /** Owner name for the GUI header ("" when unknown). */
    String ownerName(StandData sd) {
        // Only an online owner can be named; an offline or unknown owner, or an unparsable UUID,
        // gives "".
        try {
            if (sd == null || sd.ownerUuid == null || sd.ownerUuid.isEmpty()) return "";
            // UUID.fromString throws on a malformed ownerUuid, and the catch then returns "".
            PlayerRef owner = com.hypixel.hytale.server.core.universe.Universe.get().getPlayer(UUID.fromString(sd.ownerUuid));
            return owner != null && owner.getUsername() != null ? owner.getUsername() : "";
        } catch (Exception e) { return ""; }
    }

    /** Give one item to the player (interactive pickup, hotbar give as fallback). */
    void guiGive(Ref<EntityStore> ref, Store<EntityStore> store, String itemId, double dur) {
        if (itemId == null || itemId.isEmpty()) return;
        ItemStack stack = new ItemStack(itemId, 1);
        // Only a positive durability is carried over to the new stack.
        if (dur > 0) stack = stack.withDurability(dur);
        try {
            // If the pickup throws, anything thrown, Errors included, is caught and the direct
            // hotbar/storage give is used instead.
            ItemUtils.interactivelyPickupItem(ref, stack, null, store);
        } catch (Throwable t) {
            try {
                Player p = store.getComponent(ref, Player.getComponentType());
                PlayerRef pr = store.getComponent(ref, PlayerRef.getComponentType());
                if (p != null && pr != null) giveItemDirect(p, pr, itemId, 1, dur);
            } catch (Exception ignored) {}
        }
    }

    /** Apply the stand's equipment onto its live NPC in place. */
    void applyToNpc(StandData sd, World w, Store<EntityStore> store) {
        // Changes equipment on the existing NPC without respawning it; an untracked or missing NPC
        // is left alone.
        try {
            Ref<EntityStore> ref = findStandRef(sd, w);
            if (ref == null) return;
            com.hypixel.hytale.server.npc.entities.NPCEntity npc =
                store.getComponent(ref, com.hypixel.hytale.server.npc.entities.NPCEntity.getComponentType());
            if (npc != null) applyEquipment(npc, sd);
        } catch (Exception ignored) {}
    }

    /**
     * Order: clear the slot, update the NPC and save, and only then hand the piece out. Slots
     * outside 0 to 5 and empty slots do nothing.
     */
    void guiTake(StandData sd, int slot, Ref<EntityStore> ref, World w, Store<EntityStore> store) {
        if (slot < 0 || slot > 5) return;
        String id = getEquipSlot(sd, slot);
        if (id == null || id.isEmpty()) return;
        double dur = getEquipSlotDur(sd, slot);
        setEquipSlot(sd, slot, "", 0);
        applyToNpc(sd, w, store);
        saveStands();
        guiGive(ref, store, id, dur);
    }

    /**
     * All parts are removed and saved first, then handed out one by one in slot order.
     */
    void guiTakeAll(StandData sd, Ref<EntityStore> ref, World w, Store<EntityStore> store) {
        List<StoredEquip> all = popAllEquipment(sd);
        applyToNpc(sd, w, store);
        saveStands();
        for (StoredEquip e : all) guiGive(ref, store, e.itemId, e.dur);
    }

    /**
     * Equips one SPECIFIC stack: taken from exactly that slot of that section
     * (0 = hotbar, 1 = storage, else backpack), verified by id, then placed into
     * its matching stand slot. A slot that no longer holds that id is rejected.
     */
    boolean guiEquip(StandData sd, int section, int slot, String itemId, Ref<EntityStore> ref, World w, Store<EntityStore> store) {
        // Section 0 is the hotbar, 1 storage, anything else the backpack. The stack in that exact
        // slot must still carry itemId and be wearable, or nothing changes.
        Player p = store.getComponent(ref, Player.getComponentType());
        if (p == null) return false;
        var inv = p.getInventory();
        if (inv == null) return false;
        // Any other section number, negative ones included, selects the backpack.
        var cont = section == 0 ? inv.getHotbar() : section == 1 ? inv.getStorage() : inv.getBackpack();
        if (cont == null || slot < 0 || slot >= cont.getCapacity()) return false;
        ItemStack st = cont.getItemStack((short) slot);
        // Guards against the inventory having changed since the GUI was drawn.
        if (st == null || st.isEmpty() || !st.getItemId().equals(itemId)) return false;
        if (!standCanWear(st.getItemId())) return false;
        int slotIdx = detectSlot(st.getItemId());
        if (slotIdx < 0) return false;
        // The durability is read before the item is taken so the stand keeps the piece's wear.
        double dur = st.getDurability();
        // Only one item is taken from the stack; a failed removal leaves the stand unchanged.
        try { cont.removeItemStackFromSlot((short) slot, 1); } catch (Exception e) { return false; }
        // Wear the part, give the old one (if any) back to the player
        String old = getEquipSlot(sd, slotIdx);
        double oldDur = getEquipSlotDur(sd, slotIdx);
        // Overwrites whatever the slot held; the previous piece is handed back below.
        setEquipSlot(sd, slotIdx, st.getItemId(), dur);
        applyToNpc(sd, w, store);
        saveStands();
        // Handed back only after the new state is saved.
        if (old != null && !old.isEmpty()) guiGive(ref, store, old, oldDur);
        return true;
    }

    /**
     * Turn the stand by deg degrees: the NPC is removed and respawned at the new
     * yaw synchronously on the world thread.
     */
    void guiRotate(StandData sd, float deg, World w, Store<EntityStore> store) {
        // The double modulo keeps the result in 0 to 360 for negative steps too: yaw 0 and deg -15
        // give -15, then 345, then 345.
        sd.yaw = ((sd.yaw + deg) % 360f + 360f) % 360f;
        // Everything below runs synchronously on the world thread; finally clears the flag even
        // when something throws.
        sd.rotating = true; // blocks the keeper from respawning meanwhile
        try {
            // The ref is looked up before the tracking is cleared, since findStandRef needs
            // entityUuid.
            Ref<EntityStore> ref = findStandRef(sd, w);
            if (sd.entityUuid != null) entityLookup.remove(sd.entityUuid);
            sd.entityUuid = null;
            sd.spawned = false;
            if (ref != null) {
                try { store.removeEntity(ref, RemoveReason.REMOVE); } catch (Exception ignored) {}
            }
            // The new NPC spawns at the new yaw and is tracked again.
            spawnStandNPC(sd, w, store);
            // Runs after the spawn, so the newly tracked NPC survives and only leftovers on the
            // column are removed.
            removeUntrackedNPCsAtPosition(sd.bx, sd.bz, store);
            saveStands();
        } catch (Exception ignored) {
        } finally {
            sd.rotating = false;
        }
    }

    /** Globale Wildcard-Permission "*" → gilt als OP. */
    static boolean isOp(PlayerRef p) {
        // Any exception, for example a null player, counts as not OP.
        try { return com.hypixel.hytale.server.core.permissions.PermissionsModule.get().hasPermission(p.getUuid(), "*"); }
        catch (Exception ignored) { return false; }
    }

    // ===== Data classes =====

    static class StandData {
        /**
         * seed selects the look in skinRegistry, ownerUuid is the placer's UUID string, and
         * worldName with bx/by/bz is the block where the stand was placed.
         */
        long seed; String ownerUuid = "", worldName = "default";
        /**
         * yaw is in degrees; spawnStandNPC turns it into radians.
         */
        int bx, by, bz; float yaw;
        /**
         * Item ids per slot; "" marks an empty slot.
         */
        String head = "", chest = "", hands = "", legs = "", rightHand = "", leftHand="";
        /**
         * Stored durability per slot; 0 means none.
         */
        double headDur, chestDur, handsDur, legsDur, rightHandDur, leftHandDur;
        /**
         * Transient fields are not written to stands.json and start out null/false after loading.
         */
        transient UUID entityUuid;
        transient boolean spawned;
        transient boolean rotating; // gesetzt waehrend einer Rotation — der Keeper ueberspringt den Stand
    }

    /**
     * Pairs the look with the model built from it, both cached per seed.
     */
    static class SkinData {
        PlayerSkin skin;
        Model model;
    }

    // ===== Block Place System =====

    public class StandPlaceSystem extends EntityEventSystem<EntityStore, PlaceBlockEvent> {
        /**
         * Handles block placement. Only placements of the stand block by an entity with a
         * PlayerRef are turned into stands.
         */
        public StandPlaceSystem() { super(PlaceBlockEvent.class); }
        public @Nullable Query<EntityStore> getQuery() { return Archetype.empty(); }
        public @Nonnull Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
            @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cmd, @Nonnull PlaceBlockEvent event) {

            ItemStack item = event.getItemInHand();
            if (item == null) return;
            String itemId = item.getItemId();
            if (!STAND_BLOCK.equals(itemId)) return;

            Vector3i targetBlock = event.getTargetBlock();
            if (targetBlock == null) return;

            PlayerRef ref = chunk.getComponent(index, PlayerRef.getComponentType());
            if (ref == null) return;

            UUID playerUuid = ref.getUuid();

            // Placement-Limit pro Spieler
            int currentCount = countPlayerStands(playerUuid);
            // Over the limit, the placement is cancelled and the player is told the count.
            if (currentCount >= maxStandsPerPlayer) {
                event.setCancelled(true);
                ref.sendMessage(Message.raw("Maximum armor stands reached! (" + currentCount + "/" + maxStandsPerPlayer + ")"));
                return;
            }

            // Yaw (SNAP to 90 degrees)
            com.hypixel.hytale.server.core.modules.entity.component.TransformComponent tc =
                chunk.getComponent(index, com.hypixel.hytale.server.core.modules.entity.component.TransformComponent.getComponentType());
            // Without a transform the stand faces yaw 0.
            float yaw = 0;
            if (tc != null) {
                Vector3d pp = tc.getPosition();
                // Angle of the direction from the player toward the block centre. Example: a
                // player at dx = 0, dz = +3 from the centre gives atan2(-0, -3), about ±180
                // degrees.
                double yawRad = Math.atan2(-(pp.x() - (targetBlock.x + 0.5)), -(pp.z() - (targetBlock.z + 0.5)));
                // Rounded to the nearest multiple of 90: -80 degrees gives round(-0.89) = -1, so
                // -90.
                yaw = Math.round((float) Math.toDegrees(yawRad) / 90.0f) * 90.0f;
            }

            // Seed
            long seed = readSeedFromItem(item);
            // A fresh seed has its sign bit cleared, matching the positive seeds that
            // createStandItem encodes.
            if (seed == -1) seed = rng.nextLong() & 0x7FFFFFFFFFFFFFFFL;

            final int x = targetBlock.x, y = targetBlock.y, z = targetBlock.z;
            final float fyaw = yaw; final long fseed = seed;
            final String fuuid = playerUuid.toString();

            // Block leeren und NPC spawnen auf dem World-Thread
            World w = store.getExternalData().getWorld();
            // Without a world the placement goes ahead as a plain block and no stand is created.
            if (w == null) return;
            final String wn = w.getName();
            // The block change, spawn and save need the world thread; the captured finals carry
            // the event data there.
            w.execute(() -> {
                try {
                    // The placed block is replaced by "Empty" before the spawn, so the NPC takes
                    // its place.
                    w.setBlock(x, y, z, "Empty", 0);
                    StandData sd = new StandData();
                    sd.seed = fseed; sd.ownerUuid = fuuid; sd.worldName = wn;
                    sd.bx = x; sd.by = y; sd.bz = z; sd.yaw = fyaw;
                    spawnStandNPC(sd, w, store);
                    // The stand is recorded only once its NPC exists, keyed by posKey.
                    if (sd.spawned) {
                        stands.put(posKey(wn, x, y, z), sd);
                        saveStands();
                    }
                    // Sonst wird kein Stand gespeichert; der Block bleibt "Empty".
                } catch (Exception ignored) {}
            });
        }
    }

    // ===== Interaction System (Hit detection) =====

    public class StandInteractSystem extends EntityEventSystem<EntityStore, Damage> {
        /**
         * Runs in the damage filter group, before damage is applied. It only handles stand NPCs
         * that are tracked in entityLookup.
         */
        public StandInteractSystem() { super(Damage.class); }

        /**
         * Registering in the filter group is what lets setCancelled stop the hit from hurting the
         * NPC.
         */
        @Nullable public SystemGroup<EntityStore> getGroup() { return DamageModule.get().getFilterDamageGroup(); }
        @Nullable public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
            @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cmd, @Nonnull Damage damage) {

            // Damage to entities without an NPC component, or with another role, passes through
            // untouched.
            NPCEntity npc = chunk.getComponent(index, NPCEntity.getComponentType());
            if (npc == null) return;

            String role = npc.getRoleName();
            if (!STAND_ROLE.equals(role)) return;

            // Stand über die Entity-UUID finden
            com.hypixel.hytale.server.core.entity.UUIDComponent uc =
                chunk.getComponent(index, com.hypixel.hytale.server.core.entity.UUIDComponent.getComponentType());
            if (uc == null) return;
            // An untracked NPC of the stand role gets no protection here.
            StandData sd = entityLookup.get(uc.getUuid());
            if (sd == null) return;

            // Cancelled before any ownership check, so no hit from anyone damages a tracked stand.
            damage.setCancelled(true);
            damage.setAmount(0f);

            // Attacker-Ref aus der Damage-Source
            com.hypixel.hytale.server.core.modules.entity.damage.Damage.Source src = damage.getSource();
            // Only damage with an entity source leads to an interaction; other damage is simply
            // cancelled.
            if (!(src instanceof com.hypixel.hytale.server.core.modules.entity.damage.Damage.EntitySource es)) return;
            com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> attackerRef = es.getRef();
            if (attackerRef == null || !attackerRef.isValid()) return;

            PlayerRef playerRef = store.getComponent(attackerRef, PlayerRef.getComponentType());
            if (playerRef == null) return;
            // Non-owners without OP are told so, and the stand stays unchanged.
            if (!playerRef.getUuid().toString().equals(sd.ownerUuid) && !isOp(playerRef)) {
                playerRef.sendMessage(Message.raw("This is not your armor stand!"));
                return;
            }
            Player player = store.getComponent(attackerRef, Player.getComponentType());
            if (player == null) return;
            Inventory inv = player.getInventory();
            if (inv == null) return;
            // The held item decides the action: a real item equips or turns the stand, while an
            // empty hand or a stand block strips or picks it up.
            ItemStack held = inv.getActiveHotbarItem();
            // removeEntity läuft über world.execute auf dem World-Thread.
            World world = store.getExternalData().getWorld();
            if (world == null) return;

            // Holding a stand block takes the empty-hand branch, so it is never equipped.
            if (held != null && !held.isEmpty()
                && !STAND_BLOCK.equals(held.getItemId())) {
                // Hand mit Gegenstand → anlegen (Stick = 45 Grad drehen)
                String itemId = held.getItemId();

                // Stick → Rotation 45 Grad (nur Ingredient_Stick)
                if (itemId.contains("Ingredient_Stick")) {
                    // Any id containing "Ingredient_Stick" turns the stand by 45 degrees instead
                    // of equipping it.
                    rotateStand(sd, 45.0f);
                    return;
                }

                // Detect slot and equip
                int slot = detectSlot(itemId);
                // Unlike the GUI, no standCanWear check applies here, so an unrecognised item goes
                // to the right hand through detectSlot's fallback.
                if (slot < 0) return;

                // Altes Equipment aus dem Slot zurückgeben
                String oldItem = getEquipSlot(sd, slot);
                // The old piece is handed out first; with no room left nothing changes, and the
                // held item is kept.
                double oldDur = getEquipSlotDur(sd, slot);
                // Spieler kriegt altes Item direkt ins Inventar. With no room for it, nothing changes.
                if (!oldItem.isEmpty() && !giveItemDirect(player, playerRef, oldItem, 1, oldDur)) return;

                // Neues Equipment setzen
                setEquipSlot(sd, slot, itemId, held.getDurability());

                // Ein Item aus dem aktiven Hotbar-Slot verbrauchen
                consumeHeldItem(player);

                // Equipment direkt auf den NPC setzen
                applyEquipment(npc, sd);
                // Equipment is applied to the NPC that was hit, in place, and the record is saved.
                saveStands();
            } else {
                // Leere Hand → Rüstung entfernen oder Block aufheben.
                if (hasAnyEquipment(sd)) {
                    // Rüstung da → Items direkt ins Spieler-Inventar. A piece with no room left stays on the stand.
                    for (StoredEquip e : popAllEquipment(sd)) {
                        // A piece the inventory cannot take is written back to its old slot, so it
                        // stays on the stand.
                        if (!giveItemDirect(player, playerRef, e.itemId, 1, e.dur)) setEquipSlot(sd, e.slot, e.itemId, e.dur);
                    }
                    // The NPC is refreshed once all pieces are handed out or put back.
                    applyEquipment(npc, sd);
                    saveStands();
                } else {
                    // Keine Rüstung → Stand aufheben
                    // Block dem Spieler direkt ins Inventar geben, mit dem Seed in der
                    // Durability → Stand kommt mit erhaltenem Look zurück.
                    // The block comes first: with no room for it the stand stays.
                    if (!giveStandBlock(playerRef, player, sd.seed)) return;
                    // The key is rebuilt from the record to remove exactly this stand from the
                    // map.
                    String lk = posKey(sd.worldName, sd.bx, sd.by, sd.bz);
                    // Tracking is dropped right after the block is handed over, and the entity
                    // removal is queued.
                    entityLookup.remove(uc.getUuid());
                    stands.remove(lk);
                    saveStands();
                    sd.spawned = false;
                    sd.entityUuid = null;

                    // The chunk ref is taken now, while the event's index is still valid.
                    com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> npcRef = chunk.getReferenceTo(index);
                    // The entity is removed on the world thread, after this handler returns.
                    world.execute(() -> {
                        try {
                            if (npcRef.isValid()) {
                                store.removeEntity(npcRef, com.hypixel.hytale.component.RemoveReason.REMOVE);
                            }
                        } catch (Exception ignored) {}
                    });
                }
            }
        }
    }

    // ===== Use System (use key on the stand) =====
    //
    // UseEntityEvent.Pre on one of our stands: cancel it and open the GUI.
    // Anything else passes through unchanged.

    public class StandUseSystem extends EntityEventSystem<EntityStore, UseEntityEvent.Pre> {
        /**
         * Catches the pre-use event for entities and turns a use on a tracked stand into a GUI
         * request.
         */
        public StandUseSystem() { super(UseEntityEvent.Pre.class); }

        @Nullable public Query<EntityStore> getQuery() { return Archetype.empty(); }
        @Nonnull public Set<Dependency<EntityStore>> getDependencies() { return RootDependency.lastSet(); }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> chunk,
            @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> cmd, @Nonnull UseEntityEvent.Pre upe) {

            // Read per event, like onPlayerInteract, so a config reload takes effect immediately.
            if (!openGuiOnUse) return; // GUI off: only the vanilla use behaviour remains
            try {
                // A null interaction type is not filtered out here.
                if (upe.getInteractionType() != null && upe.getInteractionType() != InteractionType.Use) return;

                // Which player used which stand — from every ref the event offers.
                Ref<EntityStore> npcRef = null;
                // The event's own entity may be the stand or the player, so it is tried with the
                // others below.
                try { npcRef = chunk.getReferenceTo(index); } catch (Exception ignored) {}
                Ref<EntityStore> target = upe.getTargetEntity();
                Ref<EntityStore> source = null;
                try { source = upe.getContext() != null ? upe.getContext().getEntity() : null; } catch (Exception ignored) {}

                StandData sd = null;
                Ref<EntityStore> playerRef = null;
                // The three refs are tried in order: the first that resolves to a tracked stand is
                // the stand, and the first other one with a Player component is the player. For
                // example, the event entity can be the stand and the context entity the player.
                for (Ref<EntityStore> r : new Ref[]{npcRef, target, source}) {
                    if (r == null || !r.isValid()) continue;
                    if (sd == null) {
                        StandData hit = standFromRef(r, store);
                        if (hit != null) { sd = hit; continue; }
                    }
                    // A ref already matched as the stand is not considered as the player.
                    if (playerRef == null && store.getComponent(r, Player.getComponentType()) != null) playerRef = r;
                }
                // Not one of our stands (or no player-side ref): native behaviour intact
                if (sd == null || playerRef == null) return;

                // Cancelling leaves the GUI as the only response to this use.
                upe.setCancelled(true); // suppress the native interaction; the GUI takes over
                requestGui(playerRef, store, sd);
            } catch (Throwable t) {
                // never let the handler throw
            }
        }
    }

    // ===== Commands =====

    public static class ArmorStandCommand extends CommandBase {
        /**
         * No permission is required to run the command; the OP-only subcommands check isOp
         * themselves.
         */
        public ArmorStandCommand() {
            super("armorstand", "FenmenexArmorStand - Collectible Armor Stands");
            requireNoPermission();
            addSubCommand(new EquipCommand());
            addSubCommand(new ListCommand());
            addSubCommand(new RemoveAllCommand());
            addSubCommand(new GiveCommand());
            addSubCommand(new ReloadCommand());
            addSubCommand(new ChangeCommand());
        }
        /**
         * Without a subcommand, only the help text is sent.
         */
        protected void executeSync(@Nonnull CommandContext ctx) {
            ctx.sendMessage(Message.raw("--- FenmenexArmorStand v13.0.0 ---"));
            ctx.sendMessage(Message.raw("Craft: 2x Gold + 1x Bone + 1x Raw Pork @ Workbench"));
            ctx.sendMessage(Message.raw("Place block -> Unique random NPC spawns!"));
            ctx.sendMessage(Message.raw("Use key (F) on your stand -> GUI: put on, take off, turn"));
            ctx.sendMessage(Message.raw("Stick + hit -> Rotate 45 degrees"));
            ctx.sendMessage(Message.raw("Weapon/tool + hit -> into the hand slot"));
            ctx.sendMessage(Message.raw("/armorstand equip  - Equip held item on nearest stand"));
            ctx.sendMessage(Message.raw("/armorstand change <player> - Nearest stand gets that player's look (random = own look)"));
            ctx.sendMessage(Message.raw("Empty hand + hit   - Strip equipment / pick up"));
            ctx.sendMessage(Message.raw("/armorstand list   - Your armor stands"));
            ctx.sendMessage(Message.raw("/armorstand give   - Get armor stand blocks (OP)"));
            ctx.sendMessage(Message.raw("/armorstand reload - Reload config (OP)"));
        }
    }

    public static class ListCommand extends AbstractPlayerCommand {
        public ListCommand() { super("list", "Show your placed armor stands"); requireNoPermission(); }
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> entityRef, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Stands are matched by the owner's UUID string, as in countPlayerStands.
            String uuid = playerRef.getUuid().toString();
            int count = 0;
            // Listing runs under the stands lock, so the numbering matches one consistent view of
            // the map.
            synchronized (instance.stands) {
                for (StandData sd : instance.stands.values()) {
                    if (uuid.equals(sd.ownerUuid)) {
                        count++;
                        List<String> equipped = new ArrayList<>();
                        if (!sd.head.isEmpty()) equipped.add(sd.head);
                        if (!sd.chest.isEmpty()) equipped.add(sd.chest);
                        if (!sd.hands.isEmpty()) equipped.add(sd.hands);
                        if (!sd.legs.isEmpty()) equipped.add(sd.legs);
                        if (!sd.rightHand.isEmpty()) equipped.add(sd.rightHand);
                        if (!sd.leftHand.isEmpty()) equipped.add(sd.leftHand);
                        String items = equipped.isEmpty() ? "naked" : String.join(", ", equipped);
                        String lf = instance.lookOwner(sd.seed);
                        // "(not loaded)" marks stands whose NPC is not currently spawned.
                        ctx.sendMessage(Message.raw("  #" + count + " @" + sd.bx + "," + sd.by + "," + sd.bz + " [" + items + "]" + (lf != null ? " as " + lf : "") + (sd.spawned ? "" : " (not loaded)")));
                    }
                }
            }
            // The total is compared with the per-player limit from the config.
            ctx.sendMessage(Message.raw("Placed: " + count + "/" + instance.maxStandsPerPlayer));
        }
    }

    // Gibt 8 Stand-Blöcke über den "give"-Befehl.
    public static class GiveCommand extends AbstractPlayerCommand {
        /**
         * The optional player argument picks who receives the blocks; without it, the caller gets
         * them.
         */
        private final OptionalArg<String> playerArg;
        public GiveCommand() {
            super("give", "Give armor stand blocks (OP)");
            requireNoPermission();
            this.playerArg = withOptionalArg("player", "Target player", ArgTypes.STRING);
        }
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> entityRef, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Only players with the wildcard permission may give blocks.
            if (!isOp(playerRef)) { ctx.sendMessage(Message.raw("[ArmorStand] OP only.")); return; }
            String target = playerArg.provided(ctx) ? playerArg.get(ctx) : playerRef.getUsername();
            // The blocks come from the server's give command, which sets no seed, so each one is
            // placed like a stand block without a stored look.
            CommandManager.get().handleCommand(playerRef, "give " + target + " " + STAND_BLOCK + " --quantity=8");
            ctx.sendMessage(Message.raw("[ArmorStand] Gave 8 Armor Stands to " + target + "."));
        }
    }

    public static class EquipCommand extends AbstractPlayerCommand {
        public EquipCommand() { super("equip", "Equip held item on nearest armor stand"); requireNoPermission(); }
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> entityRef, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Same flow as equipping by hit, but the stand is chosen by distance instead of by
            // aim.
            Player player = store.getComponent(entityRef, Player.getComponentType());
            if (player == null) return;
            Inventory inv = player.getInventory();
            if (inv == null) return;
            ItemStack held = inv.getActiveHotbarItem();

            // An empty hand gets a hint instead of an equip.
            if (held == null || held.isEmpty()) { ctx.sendMessage(Message.raw("[ArmorStand] Hold an armor piece or weapon first.")); return; }

            TransformComponent tc = store.getComponent(entityRef, TransformComponent.getComponentType());
            if (tc == null) return;

            Vector3d pos = tc.getPosition();
            StandData nearest = null;
            double nearDist = Double.MAX_VALUE;
            String wn = world.getName();

            synchronized (instance.stands) {
                for (StandData sd : instance.stands.values()) {
                    // Only stands whose world name equals the player's world are compared.
                    if (!wn.equals(sd.worldName)) continue;
                    double dx = sd.bx + 0.5 - pos.x(), dy = sd.by + 0.5 - pos.y(), dz = sd.bz + 0.5 - pos.z();
                    double dist = dx*dx + dy*dy + dz*dz;
                    if (dist < nearDist) { nearDist = dist; nearest = sd; }
                }
            }

            // 25 is 5 squared, the same reach as findNearestStand.
            if (nearest == null || nearDist > 25) { ctx.sendMessage(Message.raw("[ArmorStand] No armor stand nearby. Stand closer.")); return; }
            // Non-owners without OP cannot equip.
            if (!playerRef.getUuid().toString().equals(nearest.ownerUuid) && !isOp(playerRef)) { ctx.sendMessage(Message.raw("[ArmorStand] Not your armor stand.")); return; }

            String itemId = held.getItemId();
            // Like the hit path, no standCanWear check is made, so any held item gets a slot.
            int slot = detectSlot(itemId);
            if (slot < 0) { ctx.sendMessage(Message.raw("[ArmorStand] Can't detect slot for: " + itemId)); return; }

            // Altes Equipment zurückgeben (wie System)
            String oldItem = getEquipSlot(nearest, slot);
            double oldDur = getEquipSlotDur(nearest, slot);
            // The old piece is handed out first; with no room, the command stops before anything
            // changes.
            if (!oldItem.isEmpty() && !instance.giveItemDirect(player, playerRef, oldItem, 1, oldDur)) {
                ctx.sendMessage(Message.raw("[ArmorStand] No room for " + oldItem + " in your inventory."));
                return;
            }

            // The held stack's durability is stored with the new piece.
            setEquipSlot(nearest, slot, itemId, held.getDurability());

            // Input consumieren (Hotbar-Slot-Reduktion wie System)
            instance.consumeHeldItem(player);

            // Only a tracked NPC is updated in place; an unspawned stand shows the new piece when
            // next spawned.
            if (nearest.spawned && nearest.entityUuid != null) {
                final StandData sd = nearest;
                try {
                    com.hypixel.hytale.component.Ref<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> ref = world.getEntityRef(sd.entityUuid);
                    if (ref != null && ref.isValid()) {
                        com.hypixel.hytale.server.npc.entities.NPCEntity npc = store.getComponent(ref, com.hypixel.hytale.server.npc.entities.NPCEntity.getComponentType());
                        if (npc != null) instance.applyEquipment(npc, sd);
                    }
                } catch (Exception ignored) {}
            }
            instance.saveStands();
            // detectSlot yields 0 to 4, which all index into these names.
            String[] slotNames = {"head","chest","hands","legs","right hand","left hand"};
            ctx.sendMessage(Message.raw("[ArmorStand] Equipped " + itemId + " on " + slotNames[slot] + "."));
        }
    }

    /**
     * /armorstand change <player>: the nearest stand gets the look of that
     * player — online players by their live component, everyone else via
     * PlayerDB. "random" puts the stand back on its own random look. The NPC is
     * replaced right away.
     */
    public static class ChangeCommand extends AbstractPlayerCommand {
        /**
         * The required argument is either a player name or the word random.
         */
        private final RequiredArg<String> playerArg;
        public ChangeCommand() {
            super("change", "Nearest armor stand gets the look of a player ('random' = its own look again)");
            requireNoPermission();
            this.playerArg = withRequiredArg("player", "Hytale player name, or 'random'", ArgTypes.STRING);
        }
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef p, @Nonnull World w) {
            // Without a value, the command does nothing.
            String input = playerArg.get(ctx);
            if (input == null) return;
            // Surrounding spaces are trimmed before the name is checked.
            input = input.trim();
            // Nearest stand within reach (5 blocks, as /equip)
            StandData near = instance.findNearestStand(store, ref, w);
            // Uses findNearestStand, so the stand must be within 5 blocks and in the player's
            // world.
            if (near == null) {
                ctx.sendMessage(Message.raw("[ArmorStand] No armor stand nearby. Stand closer."));
                return;
            }
            // Only the owner or an OP may change the look.
            if (!p.getUuid().toString().equals(near.ownerUuid) && !isOp(p)) {
                ctx.sendMessage(Message.raw("[ArmorStand] Not your armor stand."));
                return;
            }
            // "random" in any letter case resets the look and skips the cooldown.
            if (input.equalsIgnoreCase("random")) {
                instance.resetRandomLook(near, w, store);
                ctx.sendMessage(Message.raw("[ArmorStand] The stand wears its own look again."));
                return;
            }
            // validName decides whether the input may be used as a player name.
            if (!PlayerSkins.validName(input)) {
                ctx.sendMessage(Message.raw("[ArmorStand] That is not a valid player name."));
                return;
            }
            // Rate limit: one lookup per 3 seconds per player
            long nowMs = System.currentTimeMillis();
            // Stamped before any lookup, so a failed or offline lookup also starts the 3 s wait.
            Long last = instance.changeCooldown.get(p.getUuid());
            if (last != null && nowMs - last < 3000) {
                ctx.sendMessage(Message.raw("[ArmorStand] Please wait a moment."));
                return;
            }
            instance.changeCooldown.put(p.getUuid(), nowMs);
            // Online player short-cut: their live component beats any web service
            try {
                // An online player found by exact, case-insensitive name is copied from their live
                // skin component without any web request.
                PlayerRef online = Universe.get().getPlayerByUsername(input, NameMatching.EXACT_IGNORE_CASE);
                if (online != null) {
                    PlayerSkinComponent psc = online.getComponentConcurrent(PlayerSkinComponent.getComponentType());
                    PlayerSkin skin = psc != null ? psc.getPlayerSkin() : null;
                    // An online player without a usable skin falls through to the web lookup
                    // below.
                    if (skin != null && skin.bodyCharacteristic != null) {
                        // The look is stored under the stand's seed, and the NPC is then replaced
                        // on this thread.
                        if (instance.storePlayerLook(near.seed, extractSkinData(skin),
                                online.getUsername(), online.getUuid().toString())) {
                            instance.respawnStandNow(near, w, store);
                            ctx.sendMessage(Message.raw("[ArmorStand] The stand now looks like " + online.getUsername() + "."));
                        } else {
                            ctx.sendMessage(Message.raw("[ArmorStand] Could not copy that look. Nothing changed."));
                        }
                        return;
                    }
                }
            } catch (Exception ignored) {}
            // With lookups disabled, only online players can be copied.
            if (!instance.playerSkinLookup) {
                ctx.sendMessage(Message.raw("[ArmorStand] " + input + " is not online here, "
                    + "and looking up other players is disabled in the config."));
                return;
            }
            // Web lookup in the background; storing + respawning on the world thread.
            // The stand is re-resolved by its position key.
            ctx.sendMessage(Message.raw("[ArmorStand] Looking up " + input + "..."));
            // Seed and position key are captured rather than the record, since the stand may
            // change before the result arrives.
            final long standSeed = near.seed;
            // The callback finds the stand again by this key.
            final String standKey = posKey(near.worldName, near.bx, near.by, near.bz);
            // The lookup runs in the background; its result is handled on this world's thread.
            PlayerSkins.async(input, r -> w.execute(() -> {
                try {
                    if (!r.ok()) {
                        p.sendMessage(Message.raw("[ArmorStand] " + r.error));
                        return;
                    }
                    // The registry is updated by seed even if the stand is gone meanwhile, so a
                    // picked-up block with that seed brings the new look back.
                    if (!instance.storePlayerLook(standSeed, r.parts, r.username, r.uuid)) {
                        p.sendMessage(Message.raw("[ArmorStand] " + r.username + "'s look uses parts this server does not know. Nothing changed."));
                        return;
                    }
                    // The NPC is replaced only when the same stand, same seed, still sits at that
                    // position.
                    StandData live = instance.stands.get(standKey);
                    if (live != null && live.seed == standSeed) {
                        instance.respawnStandNow(live, w, store);
                    }
                    p.sendMessage(Message.raw("[ArmorStand] The stand now looks like " + r.username + "."));
                } catch (Exception ignored) {}
            }));
        }
    }

    public static class RemoveAllCommand extends AbstractPlayerCommand {
        public RemoveAllCommand() { super("removeall", "Remove all armor stands (OP)"); requireNoPermission(); }
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> entityRef, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Only players with the wildcard permission may remove all stands.
            if (!isOp(playerRef)) { ctx.sendMessage(Message.raw("[ArmorStand] OP only.")); return; }
            int c = instance.stands.size();
            // Tracked NPCs are queued for removal first; the next call also removes untracked
            // ones.
            instance.despawnAllNPCs();
            // Removes every stand-role NPC in every world, tracked or not.
            instance.cleanupAllStandNPCs();
            // Records and tracking are cleared right away, while the queued entity removals happen
            // later on the world threads.
            instance.stands.clear();
            instance.entityLookup.clear();
            instance.saveStands();
            ctx.sendMessage(Message.raw("[ArmorStand] Removed " + c + " armor stand(s)."));
        }
    }

    public static class ReloadCommand extends AbstractPlayerCommand {
        public ReloadCommand() { super("reload", "Reload config (OP)"); requireNoPermission(); }
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> entityRef, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Only players with the wildcard permission may reload.
            if (!isOp(playerRef)) { ctx.sendMessage(Message.raw("[ArmorStand] OP only.")); return; }
            // Rereads and rewrites config.json and reapplies the recipe override; stands.json and
            // skins.json are not reloaded.
            instance.loadConfig();
            ctx.sendMessage(Message.raw("[ArmorStand] Config reloaded. " + instance.stands.size() + " armor stands."));
        }
    }
}
