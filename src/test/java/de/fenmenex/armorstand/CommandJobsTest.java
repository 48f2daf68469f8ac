/*
 * Exercises the /armorstand subcommands by driving a TestHost console. Each test starts a server
 * and feeds it joins, gives, hotbar selections and commands as console lines. It then checks the
 * printed chat lines against plugin state, inventories and saved files. placed() leaves an OP
 * owner holding a stand at 2,64,0 and a non-OP player four blocks away, so tests read that stand
 * through stand(2).
 */
package de.fenmenex.armorstand;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static de.fenmenex.armorstand.TestHost.stand;
import static org.junit.jupiter.api.Assertions.*;

/** J7–J10, J13 and J14: the /armorstand commands. */
class CommandJobsTest {

    @Test
    void helpListsTheCommands() throws Exception {
        try (TestHost h = TestHost.fresh(null)) {
            // With no subcommand the help is printed. Its header carries the version string pinned
            // here, so a version bump must update this check.
            String out = h.run("join Bob 0 64 0", "cmd Bob /armorstand");
            assertTrue(out.contains("[Bob] --- FenmenexArmorStand v13.0.0 ---") && out.contains("[Bob] /armorstand reload - Reload config (OP)"), out);
        }
    }

    @Test
    void equipPutsTheHeldPieceOnTheNearestOwnStand() throws Exception {
        try (TestHost h = TestHost.placed(null)) {
            // Slot 5 is empty after placed(), because the eight stand blocks went to slot 0, so
            // equip refuses for lack of a held piece.
            String out = h.run("select Alice 5", "cmd Alice /armorstand equip");
            assertTrue(out.contains("[Alice] [ArmorStand] Hold an armor piece or weapon first."), out);
            // /give lands the helmet in hotbar slot 1 because slot 0 still holds the seven
            // leftover stand blocks. Equip takes the whole stack, which leaves slot 1 empty.
            out = h.run("cmd Alice /give Alice Armor_Iron_Head", "select Alice 1", "cmd Alice /armorstand equip");
            assertTrue(out.contains("[Alice] [ArmorStand] Equipped Armor_Iron_Head on head."), out);
            assertEquals("Armor_Iron_Head", stand(2).head);
            assertNull(h.inventory("Alice").getHotbar().getItemStack((short) 1));
            // Teleporting to x=40 leaves no stand within reach, so this equip ends with the
            // distance message and changes nothing.
            out = h.run("cmd Alice /give Alice Weapon_Sword_Iron", "tp Alice 40 64 0", "cmd Alice /armorstand equip");
            assertTrue(out.contains("[Alice] [ArmorStand] No armor stand nearby. Stand closer."), out);
            // The second player stands right next to the stand but neither owns it nor is OP, so
            // the ownership refusal comes back and the right hand stays empty.
            out = h.run("cmd Alice /give Bob Weapon_Sword_Iron", "cmd Bob /armorstand equip");
            assertTrue(out.contains("[Bob] [ArmorStand] Not your armor stand."), out);
            assertEquals("", stand(2).rightHand);
        }
    }

    @Test
    void listShowsEveryOwnStand() throws Exception {
        try (TestHost h = TestHost.placed(null)) {
            // The owner is nearest to stand 2, so the helmet and the look change go there.
            // Unloading chunk column 9,0, which holds x=300, despawns the far stand without
            // unregistering it.
            h.run("place Alice 300 64 0", "cmd Alice /give Alice Armor_Iron_Head", "select Alice 1", "hit Alice",
                "cmd Alice /armorstand change Bob", "unload 9 0");
            // Despawning is not immediate, so the test polls for up to five seconds before
            // listing.
            assertTrue(TestHost.until(() -> !stand(300).spawned, 5000));
            String out = h.run("cmd Alice /armorstand list", "cmd Bob /armorstand list");
            // Each entry shows index, position, worn items or [naked], and the look owner when one
            // is set. Stands without an NPC are marked "(not loaded)".
            assertTrue(out.contains("[Alice]   #1 @2,64,0 [Armor_Iron_Head] as Bob\n"), out);
            assertTrue(out.contains("[Alice]   #2 @300,64,0 [naked] (not loaded)\n"), out);
            // 50 is the per-player limit when no config.json exists.
            assertTrue(out.contains("[Alice] Placed: 2/50") && out.contains("[Bob] Placed: 0/50"), out);
        }
    }

    @Test
    void giveHandsOutEightBlocksToOpsOnly() throws Exception {
        try (TestHost h = TestHost.fresh(null)) {
            // The OP gives to another player through --player, while the non-OP's own give is
            // refused.
            String out = h.run("join Alice 0 64 0", "join Bob 4 64 0", "op Alice", "cmd Alice /armorstand give --player=Bob", "cmd Bob /armorstand give");
            assertTrue(out.contains("[Alice] [ArmorStand] Gave 8 Armor Stands to Bob.") && out.contains("[Bob] [ArmorStand] OP only."), out);
            ItemStack blocks = h.inventory("Bob").getHotbar().getItemStack((short) 0);
            assertEquals(FenmenexArmorStand.STAND_BLOCK, blocks.getItemId());
            assertEquals(8, blocks.getQuantity());
            // The giver's slot 0 stays empty, so --player sends the blocks only to the named
            // player.
            assertNull(h.inventory("Alice").getHotbar().getItemStack((short) 0));
        }
    }

    @Test
    void removeAllClearsEveryStandForOps() throws Exception {
        try (TestHost h = TestHost.placed(null)) {
            // The console-spawned NPC uses the stand role but is not registered as a stand. That
            // makes three NPCs alongside the two placed stands.
            String out = h.run("place Alice 300 64 0", "npc FenmenexArmorStandStatic 20 64 20", "cmd Bob /armorstand removeall");
            assertTrue(out.contains("[Bob] [ArmorStand] OP only."), out);
            assertEquals(3, h.npcs().size());
            out = h.run("cmd Alice /armorstand removeall");
            // The reply counts the two registered stands, yet afterwards no NPC at all remains,
            // the unregistered one included. The saved stands file is left as an empty JSON
            // object.
            assertTrue(out.contains("[Alice] [ArmorStand] Removed 2 armor stand(s)."), out);
            assertTrue(h.npcs().isEmpty() && TestHost.plugin().stands.isEmpty());
            assertEquals("{}", Files.readString(TestHost.DATA.resolve("stands.json")));
        }
    }

    @Test
    void reloadRereadsTheConfigForOps() throws Exception {
        try (TestHost h = TestHost.placed(null)) {
            // The new limit is written before either reload, so only the OP's reload may pick it
            // up; the refused one leaves the default 50.
            Files.writeString(TestHost.DATA.resolve("config.json"), "{\"maxStandsPerPlayer\": 7}");
            String out = h.run("cmd Bob /armorstand reload");
            assertTrue(out.contains("[Bob] [ArmorStand] OP only."), out);
            assertEquals(50, TestHost.plugin().maxStandsPerPlayer);
            out = h.run("cmd Alice /armorstand reload");
            // The reply reports how many stands are known after reloading, here the one from
            // placed().
            assertTrue(out.contains("[Alice] [ArmorStand] Config reloaded. 1 armor stands."), out);
            assertEquals(7, TestHost.plugin().maxStandsPerPlayer);
        }
    }
}
