/*
 * Tests the stands in the world: placing up to the limit, dressing by hitting, turning with a
 * stick, stripping and picking up, the use-key page, the keeper that respawns stands near players,
 * chunk reloads, and saving on shutdown. Each test builds on placed() and reads the stand at
 * 2,64,0. It then checks StandData, the NPC's components and inventory, the player's hotbar and
 * the JSON files.
 */
package de.fenmenex.armorstand;

import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.cosmetics.CosmeticsModule;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.Inventory;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import static de.fenmenex.armorstand.TestHost.stand;
import static org.junit.jupiter.api.Assertions.*;

/** J2–J6 and J15–J17: the stands in the world. */
class StandJobsTest {

    /**
     * A stand's own look is the random skin generated from its seed, so the same seed always gives
     * the same part map to compare against.
     */
    static Map<String, String> seedLook(long seed) {
        return FenmenexArmorStand.extractSkinData(CosmeticsModule.get().generateRandomSkin(new Random(seed)));
    }

    /**
     * Returns the first hotbar slot holding itemId at exactly this durability, or -1 if none does.
     * Durability is what tells apart stacks of the same item, such as a helmet at 100 and one at
     * 42.
     */
    static int slotOf(Inventory inv, String itemId, double durability) {
        for (short i = 0; i < inv.getHotbar().getCapacity(); i++) {
            ItemStack st = inv.getHotbar().getItemStack(i);
            if (st != null && st.getItemId().equals(itemId) && st.getDurability() == durability) return i;
        }
        return -1;
    }

    @Test
    void placingTheBlockSpawnsAStandUpToTheLimit() throws Exception {
        // The limit is 1, and placed() has already used it.
        try (TestHost h = TestHost.placed("{\"maxStandsPerPlayer\": 1}")) {
            FenmenexArmorStand.StandData sd = stand(2);
            // The placed block does not remain in the world; the stand NPC takes its place.
            assertTrue(h.server.world().getBlocks().isEmpty());
            assertEquals(1, h.npcs().size());
            var npc = h.npcs().get(0);
            assertEquals(FenmenexArmorStand.STAND_ROLE, h.store().getComponent(npc, NPCEntity.getComponentType()).getRoleName());
            TransformComponent tc = h.store().getComponent(npc, TransformComponent.getComponentType());
            // The NPC is centred on the block, 2,64,0 becoming 2.5,64.5,0.5. Its yaw of 90 faces
            // the placer standing at x=0.
            assertEquals(new Vector3d(2.5, 64.5, 0.5), tc.getPosition());
            assertEquals(90, Math.toDegrees(tc.rotation().yaw()), 1e-3);
            assertEquals(seedLook(sd.seed), FenmenexArmorStand.extractSkinData(h.look(npc)));
            assertTrue(Files.readString(TestHost.DATA.resolve("stands.json")).contains("default:2,64,0"));
            // Both files are written right after placing, and skins.json is keyed by the seed.
            assertTrue(Files.readString(TestHost.DATA.resolve("skins.json")).contains("\"" + sd.seed + "\""));

            String out = h.run("place Alice 5 64 0");
            // The second place is over the limit and is cancelled.
            assertTrue(out.contains("[Alice] Maximum armor stands reached! (1/1)") && out.contains("place cancelled"), out);
            assertEquals(1, h.npcs().size());
        }
    }

    @Test
    void hittingWithArmorOrAWeaponDressesTheStand() throws Exception {
        try (TestHost h = TestHost.placed(null)) {
            Inventory inv = h.inventory("Alice");
            // The sword lands in slot 2 because the helmet still held slot 1. Dressing by hitting
            // cancels the hit itself.
            String out = h.run("cmd Alice /give Alice Armor_Iron_Head", "cmd Alice /give Alice Weapon_Sword_Iron", "select Alice 1", "hit Alice");
            assertTrue(out.contains(": cancelled"), out);
            assertEquals("Armor_Iron_Head", stand(2).head);
            assertNull(inv.getHotbar().getItemStack((short) 1));

            // The worn helmet (42 of 100) fills the now-empty slot 1.
            inv.getHotbar().addItemStack(new ItemStack("Armor_Iron_Head", 1, 42, 100, null));
            // Hitting with it swaps helmets: the stand takes durability 42 and the full helmet
            // comes back.
            h.run("hit Alice", "select Alice 2", "hit Alice");
            assertEquals(42, stand(2).headDur);
            assertTrue(slotOf(inv, "Armor_Iron_Head", 100) >= 0);
            assertEquals("Weapon_Sword_Iron", stand(2).rightHand);
            // Head armor sits in armor slot 0 of the NPC's inventory, and the right-hand weapon in
            // hotbar slot 0.
            Inventory worn = h.store().getComponent(h.npcs().get(0), NPCEntity.getComponentType()).getInventory();
            assertEquals("Armor_Iron_Head", worn.getArmor().getItemStack((short) 0).getItemId());
            assertEquals("Weapon_Sword_Iron", worn.getHotbar().getItemStack((short) 0).getItemId());

            out = h.run("cmd Alice /give Bob Armor_Iron_Chest", "hit Bob");
            assertTrue(out.contains("[Bob] This is not your armor stand!"), out);
            assertEquals("", stand(2).chest);
        }
    }

    @Test
    void aStickTurnsTheStand() throws Exception {
        try (TestHost h = TestHost.placed(null)) {
            UUID before = stand(2).entityUuid;
            h.run("cmd Alice /give Alice Ingredient_Stick", "select Alice 1", "hit Alice");
            // Each stick hit adds 45 degrees: 90 becomes 135. The NPC is replaced by a new one,
            // and the new yaw is saved.
            assertEquals(135f, stand(2).yaw);
            assertNotEquals(before, stand(2).entityUuid);
            assertEquals(1, h.npcs().size());
            assertEquals(135, Math.toDegrees(h.store().getComponent(h.npcs().get(0), TransformComponent.getComponentType()).rotation().yaw()), 1e-3);
            assertTrue(Files.readString(TestHost.DATA.resolve("stands.json")).contains("\"yaw\": 135.0"));
        }
    }

    @Test
    void anEmptyHandStripsThenPicksUpAndTheBlockKeepsTheLook() throws Exception {
        try (TestHost h = TestHost.placed(null)) {
            Inventory inv = h.inventory("Alice");
            long seed = stand(2).seed;
            // With an empty hand, the first hit strips the helmet back to the first free slot, 1,
            // and the stand stays.
            h.run("cmd Alice /give Alice Armor_Iron_Head", "select Alice 1", "hit Alice", "select Alice 5", "hit Alice");
            assertEquals(1, slotOf(inv, "Armor_Iron_Head", 100));
            assertNotNull(stand(2));
            // A further empty-hand hit picks the stand up. That removes the record and the NPC and
            // gives a block carrying the seed, which is found by the durability createStandItem
            // gives it.
            h.run("hit Alice");
            assertNull(stand(2));
            assertTrue(h.npcs().isEmpty());
            int block = slotOf(inv, FenmenexArmorStand.STAND_BLOCK, FenmenexArmorStand.createStandItem(seed).getDurability());
            assertTrue(block >= 0);

            // Placing that block again reuses the seed, so the look is unchanged.
            h.run("select Alice " + block, "place Alice 2 64 0");
            assertEquals(seed, stand(2).seed);
            assertEquals(seedLook(seed), FenmenexArmorStand.extractSkinData(h.look(h.npcs().get(0))));

            // A full hotbar: the piece goes to the storage's last free slot, then the stand stays for want of room.
            h.run("select Alice 1", "hit Alice", "select Alice 0");
            int d = 0;
            // Each bar gets its own durability so none stack, and the loop runs until the hotbar
            // refuses more.
            while (inv.getHotbar().addItemStack(new ItemStack("Ingredient_Bar_Gold", 1, ++d, 0, null))) {}
            // 35 bars leave storage index 35 as the only free slot, which is where the stripped
            // helmet must land.
            for (int i = 0; i < 35; i++) inv.getStorage().addItemStack(new ItemStack("Ingredient_Bar_Gold", 1, ++d, 0, null));
            h.run("hit Alice");
            assertEquals("Armor_Iron_Head", inv.getStorage().getItemStack((short) 35).getItemId());
            h.run("hit Alice");
            assertNotNull(stand(2));
            assertEquals(1, h.npcs().size());
        }
    }

    @Test
    void theUseKeyOpensTheStandPage() throws Exception {
        try (TestHost h = TestHost.placed(null)) {
            Inventory inv = h.inventory("Alice");
            // The owner's page manager, used later to confirm that closing leaves no page open.
            var pages = h.store().getComponent(Universe.get().getPlayerByUsername("Alice", NameMatching.EXACT_IGNORE_CASE).getReference(),
                Player.getComponentType()).getPageManager();
            String out = h.run("cmd Alice /give Alice Armor_Iron_Head", "cmd Alice /give Alice Armor_Iron_Chest", "use Alice", "page Alice");
            assertTrue(out.contains("[Alice] camera at") && out.contains("Stand of Alice") && out.contains("equip_0_1_Armor_Iron_Head"), out);

            // The first click equips the helmet. The chest then shows first in the grid, so the
            // second click on index 0 equips it.
            h.run("click Alice #InvGrid[0] #SlotButton", "click Alice #InvGrid[0] #SlotButton");
            assertEquals("Armor_Iron_Head", stand(2).head);
            assertEquals("Armor_Iron_Chest", stand(2).chest);
            assertNull(inv.getHotbar().getItemStack((short) 1));
            // Clicking the head slot returns the helmet to the first free hotbar slot.
            h.run("click Alice #SlotHead[0] #SlotButton");
            assertEquals("", stand(2).head);
            assertEquals(1, slotOf(inv, "Armor_Iron_Head", 100));
            // Take-all strips the stand; rotating left turns 90 to 75, 15 degrees per click.
            h.run("click Alice #TakeAllBtn", "click Alice #RotLeftBtn");
            assertFalse(TestHost.plugin().hasAnyEquipment(stand(2)));
            assertTrue(slotOf(inv, "Armor_Iron_Chest", 100) >= 0);
            assertEquals(75f, stand(2).yaw);
            out = h.run("click Alice #CloseBtn");
            assertTrue(out.contains("[Alice] camera reset"), out);
            assertNull(pages.getPage());

            out = h.run("use Bob");
            assertTrue(out.contains("[Bob] This is not your armor stand!"), out);
        }
        // With openGuiOnUse false, using the stand opens neither page nor camera.
        try (TestHost h = TestHost.placed("{\"openGuiOnUse\": false}")) {
            String out = h.run("use Alice", "page Alice");
            assertTrue(out.contains("[Alice] no page open") && !out.contains("camera"), out);
        }
    }

    @Test
    void theKeeperBringsMissingStandsBackNearPlayers() throws Exception {
        try (TestHost h = TestHost.placed(null)) {
            // Before the restart: stand 2 with a helmet and a second stand far away at x=300.
            h.run("cmd Alice /give Alice Armor_Iron_Head", "select Alice 1", "hit Alice", "select Alice 0", "place Alice 300 64 0");
        }
        try (TestHost h = TestHost.start()) {
            // After a restart nothing spawns until a player is near.
            assertTrue(h.npcs().isEmpty());
            h.run("join Alice 0 64 0");
            assertTrue(TestHost.until(() -> h.npcs().size() == 1, 5000));
            var npc = h.npcs().get(0);
            // The keeper's respawn restores both the seed look and the helmet. The far stand stays
            // unspawned.
            assertEquals(seedLook(stand(2).seed), FenmenexArmorStand.extractSkinData(h.look(npc)));
            assertEquals("Armor_Iron_Head", h.store().getComponent(npc, NPCEntity.getComponentType()).getInventory().getArmor().getItemStack((short) 0).getItemId());
            assertFalse(stand(300).spawned);

            // An NPC removed from outside is spawned again by the keeper within five seconds.
            h.server.world().executeAndWait(() -> h.store().removeEntity(npc, RemoveReason.REMOVE));
            assertTrue(TestHost.until(() -> h.npcs().size() == 1, 5000));

            // Once its chunk is unloaded the stand is not brought back, even with its owner next
            // to it.
            h.run("unload 0 0", "wait 2500");
            assertTrue(h.npcs().isEmpty());

            // A stand picked up after the keeper's snapshot gets no NPC from it.
            h.run("load 0 0");
            var snapshot = List.of(stand(2));
            // The hit with the stand blocks from slot 0 strips the helmet, and the empty slot 5
            // then picks the stand up. Passing the stale snapshot to keepStands must spawn
            // nothing.
            h.run("hit Alice", "select Alice 5", "hit Alice");
            h.server.world().executeAndWait(() -> TestHost.plugin().keepStands(h.server.world(), snapshot));
            assertTrue(h.npcs().isEmpty());
        }
    }

    @Test
    void reloadingAChunkBringsTheStandBackAndRemovesSkinlessStrays() throws Exception {
        try (TestHost h = TestHost.placed(null)) {
            // One stray NPC sits inside the stand's block and another at 10,64,10. Unloading chunk
            // 0,0 removes all three.
            h.run("npc FenmenexArmorStandStatic 2.2 64 0.7", "npc FenmenexArmorStandStatic 10 64 10", "unload 0 0");
            assertTrue(h.npcs().isEmpty());
            h.run("load 0 0");
            // After reloading, the registered stand has a live NPC again and the stray at x=10 is
            // back. The stray at 2.2,64,0.7 is not.
            assertEquals(2, h.npcs().size());
            assertNotNull(h.server.world().getEntityRef(stand(2).entityUuid));
            assertTrue(h.npcs().stream().anyMatch(r -> h.store().getComponent(r, TransformComponent.getComponentType()).getPosition().x == 10));
        }
    }

    @Test
    void shutdownSavesAndRemovesTheNpcs() throws Exception {
        TestHost h = TestHost.placed(null);
        // The files are deleted first, so their presence afterwards proves the shutdown rewrote
        // them.
        Files.delete(TestHost.DATA.resolve("stands.json"));
        Files.delete(TestHost.DATA.resolve("skins.json"));
        h.close();
        assertTrue(Files.readString(TestHost.DATA.resolve("stands.json")).contains("default:2,64,0"));
        assertTrue(Files.readString(TestHost.DATA.resolve("skins.json")).contains("\"" + stand(2).seed + "\""));
        assertTrue(h.npcs().isEmpty());

        // Unreadable files are kept aside before the next save writes new ones.
        String stands = Files.readString(TestHost.DATA.resolve("stands.json")).substring(0, 40);
        String skins = Files.readString(TestHost.DATA.resolve("skins.json")).substring(0, 40);
        Files.writeString(TestHost.DATA.resolve("stands.json"), stands);
        Files.writeString(TestHost.DATA.resolve("skins.json"), skins);
        TestHost.start().close();
        assertEquals(stands, Files.readString(TestHost.DATA.resolve("stands.json.broken")));
        assertEquals(skins, Files.readString(TestHost.DATA.resolve("skins.json.broken")));
    }
}
