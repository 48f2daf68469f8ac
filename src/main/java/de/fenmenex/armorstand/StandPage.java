package de.fenmenex.armorstand;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The small panel shown while you look at a stand through {@link StandCamera}.
 * It shows the stand's owner and its six worn pieces, and lets you click an
 * occupied slot to take one off or one of your inventory items to put on,
 * plus rotate and close buttons.
 */
public final class StandPage extends InteractiveCustomUIPage<StandPage.Ev> {

    public static final class Ev {
        public static final BuilderCodec<Ev> CODEC = BuilderCodec.<Ev>builder(Ev.class, Ev::new)
                .append(new KeyedCodec<String>("Action", Codec.STRING, true),
                        (o, v) -> o.action = v, o -> o.action).add()
                .build();
        /**
         * Defaults to empty so an event with no Action is ignored by handleDataEvent.
         */
        private String action = "";
    }

    // The six loadout slots: head, chest, hands, legs, right, left.
    private static final String[] SLOT_GROUPS = {
        "#SlotHead", "#SlotChest", "#SlotHands", "#SlotLegs", "#SlotRight", "#SlotLeft"
    };
    /** stand yaw step per L/R click (degrees) */
    static final float ROTATE_STEP = 15f;

    /**
     * Cap on inventory items mirrored into the page. The UI list scrolls, so
     * this is only a sanity bound, not the visible-tile count.
     */
    private static final int MAX_INV_SLOTS = 70;

    // Single daemon worker for page rebuilds. The UI construction runs here;
    // only the sendUpdate hops back to the world thread. One worker => built
    // pages are handled in request order.
    private static final ExecutorService BUILD_POOL = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "FenmenexArmorStand-PageBuild");
        t.setDaemon(true);
        return t;
    });

    private final FenmenexArmorStand plugin;
    private final PlayerRef playerRef;
    private final String standKey;
    // Closed latch: every async build checks it so a rebuild that lands after
    // the page (or camera) was closed is dropped instead of reopening UI.
    private volatile boolean closed = false;
    // Generation counter for refreshAsync: only the newest build's sendUpdate is
    // applied, so a rapid Take/Equip burst cannot deliver stale pages out of order.
    private final AtomicLong refreshSeq = new AtomicLong();

    /**
     * Render snapshot taken from the stores (owner, the six equipped ids and
     * the wearable inventory items). renderFrom only reads this, so it can run
     * on a worker thread.
     */
    private static final class Snap {
        String owner = "";
        final String[] slots = new String[SLOT_GROUPS.length];
        // one entry per inventory cell that gets a tile, in build order:
        // {sectionIndex, slotIndex, itemId}
        final List<String[]> inv = new ArrayList<>();
    }

    public StandPage(PlayerRef playerRef, FenmenexArmorStand plugin, String standKey) {
        super(playerRef, CustomPageLifetime.CanDismiss, Ev.CODEC);
        this.plugin = plugin;
        this.playerRef = playerRef;
        this.standKey = standKey;
    }

    private FenmenexArmorStand.StandData stand() {
        return plugin.stands.get(standKey);
    }

    @Override
    public void build(Ref<EntityStore> ref, UICommandBuilder cmd, UIEventBuilder events, Store<EntityStore> store) {
        // Initial open builds the full page directly. Later rebuilds go
        // through refreshAsync.
        cmd.append("Pages/FenmenexArmorStandPage.ui");
        renderFrom(snapshot(ref, store), cmd, events);
    }

    /**
     * Grab everything the builder needs off the stores. Cheap reads only -
     * no UI work.
     */
    private Snap snapshot(Ref<EntityStore> ref, Store<EntityStore> store) {
        Snap s = new Snap();
        FenmenexArmorStand.StandData sd = stand();
        s.owner = plugin.ownerName(sd);
        for (int i = 0; i < SLOT_GROUPS.length; i++) {
            // A stand that is gone gives six empty slots rather than failing the build.
            String id = sd == null ? "" : FenmenexArmorStand.getEquipSlot(sd, i);
            s.slots[i] = id == null ? "" : id;
        }
        // Full inventory (hotbar 0, storage 1, backpack 2): only the pieces a
        // stand can wear, capped at MAX_INV_SLOTS.
        try {
            Player player = store.getComponent(ref, Player.getComponentType());
            Inventory inv = player != null ? player.getInventory() : null;
            if (inv != null) {
                ItemContainer[] secs = {inv.getHotbar(), inv.getStorage(), inv.getBackpack()};
                outer:
                for (int si = 0; si < secs.length; si++) {
                    ItemContainer sec = secs[si];
                    if (sec == null) continue;
                    short cap = sec.getCapacity();
                    for (int i = 0; i < cap; i++) {
                        // The cap counts only wearable items taken, so with 70 reached the rest of
                        // the hotbar, storage and backpack is skipped.
                        if (s.inv.size() >= MAX_INV_SLOTS) break outer;
                        ItemStack st = sec.getItemStack((short) i);
                        if (st == null || st.isEmpty()) continue;
                        String id = st.getItemId();
                        // only what a stand can wear
                        if (!FenmenexArmorStand.standCanWear(id)) continue;
                        // Section and cell indexes travel as strings so renderFrom can put them
                        // straight into the action text.
                        s.inv.add(new String[]{String.valueOf(si), String.valueOf(i), id});
                    }
                }
            }
        } catch (Exception ex) { /* keep what was collected so far */ }
        return s;
    }

    /**
     * Pure UI construction from a snapshot. Safe on a worker thread: it only
     * touches the passed-in command/event builders and the Snap; never reads
     * stores.
     */
    private void renderFrom(Snap s, UICommandBuilder cmd, UIEventBuilder events) {
        cmd.set("#OwnerText.Text", s.owner.isEmpty() ? "" : "Stand of " + s.owner);

        // The six loadout tiles. Occupied -> the equipped item + Take;
        // empty -> blank. clear-then-append every rebuild so no stale tile
        // lingers.
        boolean any = false;
        for (int i = 0; i < SLOT_GROUPS.length; i++) {
            String group = SLOT_GROUPS[i];
            cmd.clear(group);
            cmd.append(group, "Pages/FenmenexArmorStandSlot.ui");
            String w = s.slots[i];
            if (w != null && !w.isEmpty()) {
                any = true;
                cmd.set(group + "[0] #ItemSlot.ItemId", w);
                events.addEventBinding(CustomUIEventBindingType.Activating, group + "[0] #SlotButton",
                        EventData.of("Action", "take_" + i), false);
            }
        }
        cmd.set("#TakeAllBtn.Visible", any);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#TakeAllBtn",
                EventData.of("Action", "take_all"), false);

        // Inventory grid: one tile per wearable inventory item.
        // clear-then-append so no stale tile lingers. Action encodes the
        // exact source cell so handleDataEvent never guesses.
        cmd.clear("#InvGrid");
        int invCount = 0;
        for (String[] it : s.inv) {
            // Tiles are indexed in append order, so a tile's index matches its place in Snap.inv
            // right after the clear.
            String group = "#InvGrid[" + invCount + "]";
            cmd.append("#InvGrid", "Pages/FenmenexArmorStandSlot.ui");
            cmd.set(group + " #ItemSlot.ItemId", it[2]);
            events.addEventBinding(CustomUIEventBindingType.Activating, group + " #SlotButton",
                    EventData.of("Action", "equip_" + it[0] + "_" + it[1] + "_" + it[2]), false);
            invCount++;
        }
        cmd.set("#InvHint.Text", invCount == 0
            ? "Nothing to put on: carry armor, a weapon or a tool in your hotbar, storage or backpack."
            : "Armor, weapons and tools from your hotbar, storage and backpack. The slot is picked automatically; a piece already there comes back to you.");

        // Stand turning: RotLeft/RotRight are delta clicks.
        events.addEventBinding(CustomUIEventBindingType.Activating, "#RotLeftBtn",
                EventData.of("Action", "rot_l"), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, "#RotRightBtn",
                EventData.of("Action", "rot_r"), false);

        events.addEventBinding(CustomUIEventBindingType.Activating, "#CloseBtn",
                EventData.of("Action", "close"), false);
    }

    /**
     * Snapshot on the caller's (world) thread, build the UI on
     * {@link #BUILD_POOL}, then hop back to the world thread for sendUpdate -
     * but only if it is still the newest build and the page is still open.
     */
    private void refreshAsync(Ref<EntityStore> ref, Store<EntityStore> store, World world) {
        if (closed) return;
        // The snapshot is taken on the world thread before handing off, since renderFrom must not
        // read stores.
        final Snap snap = snapshot(ref, store);
        final long gen = refreshSeq.incrementAndGet();
        BUILD_POOL.execute(() -> {
            if (closed || gen != refreshSeq.get()) return;
            // An older generation returns here before any UI work, so a burst of clicks renders
            // only the newest snapshot.
            UICommandBuilder cmd = new UICommandBuilder();
            UIEventBuilder events = new UIEventBuilder();
            try {
                renderFrom(snap, cmd, events);
            } catch (Exception ex) {
                return; // a build hiccup must never reopen the page; drop it
            }
            world.execute(() -> {
                // Checked a second time because a newer click or a close may have happened while
                // this build ran on the worker.
                if (closed || gen != refreshSeq.get()) return;
                try { sendUpdate(cmd, events, false); } catch (Exception ignored) {}
            });
        });
    }

    @Override
    public void handleDataEvent(Ref<EntityStore> ref, Store<EntityStore> store, Ev data) {
        String a = data == null || data.action == null ? "" : data.action;
        if (a.isEmpty() || closed) return;
        FenmenexArmorStand.StandData sd = stand();
        if (sd == null) { closeNow(); return; }
        // Permission is checked again on every click, so a player who lost access gets closed out
        // on the next action.
        if (!plugin.mayUseStand(playerRef, sd)) { closeNow(); return; }

        if (!"close".equals(a)) {
            // Run the whole dispatch on the world thread.
            World world = null;
            try { world = store.getExternalData().getWorld(); } catch (Exception ignored) {}
            if (world == null) return;
            final World worldFinal = world;
            world.execute(() -> {
                if (closed) return;
                try {
                    // take_all is tested before take_ because it also starts with "take_" and
                    // would otherwise fail to parse as an index.
                    if (a.startsWith("take_all")) {
                        plugin.guiTakeAll(sd, ref, worldFinal, store);
                    } else if (a.startsWith("take_")) {
                        // A non-numeric index throws, is caught below, and the page is still
                        // refreshed.
                        int idx = Integer.parseInt(a.substring("take_".length()));
                        plugin.guiTake(sd, idx, ref, worldFinal, store);
                    } else if (a.startsWith("equip_")) {
                        // action is exactly "equip_<sec>_<idx>_<itemId>" (buttons bound in
                        // renderFrom); the exact source cell that was tapped.
                        String[] p = a.split("_", 4);
                        if (p.length == 4) plugin.guiEquip(sd, Integer.parseInt(p[1]), Integer.parseInt(p[2]), p[3], ref, worldFinal, store);
                    } else if ("rot_l".equals(a)) {
                        plugin.guiRotate(sd, -ROTATE_STEP, worldFinal, store);
                    } else if ("rot_r".equals(a)) {
                        plugin.guiRotate(sd, ROTATE_STEP, worldFinal, store);
                    }
                } catch (Exception ignored) {}
                // The page refreshes after every handled action, even a failed one, so it shows
                // the stand's real state.
                refreshAsync(ref, store, worldFinal);
            });
            return;
        }
        closeNow();
    }

    /** Close once: reset the camera, free the plugin's open guard, close the page. */
    private void closeNow() {
        if (closed) return;
        // Setting the latch first makes a second close call return at once and drops any build
        // already in flight.
        closed = true;
        // Return control to the player wherever the close was initiated.
        StandCamera.reset(playerRef);
        plugin.guiClosed(playerRef.getUuid());
        try { close(); } catch (Exception ignored) {}
    }

    @Override
    public void onDismiss(Ref<EntityStore> ref, Store<EntityStore> store) {
        try { super.onDismiss(ref, store); } catch (Exception ignored) {}
        // External dismiss: make sure the camera is handed back, then free
        // the plugin's single-open guard.
        closed = true;
        StandCamera.reset(playerRef);
        plugin.guiClosed(playerRef.getUuid());
    }
}
