/*
 * Unit-level checks of the rules the stand features rest on. PlayerSkins parsing sorts answers
 * into success, cached miss and retryable failure, and fetch caches by case-insensitive name.
 * Other checks cover name and part-map rules, seeds carried on stand items, slot detection from
 * armor data, keeper reach and negative chunk coordinates, yaw wrapping, and when the stand page
 * may open.
 */
package de.fenmenex.armorstand;

import com.hypixel.hytale.protocol.ItemArmorSlot;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemArmor;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import static de.fenmenex.armorstand.TestHost.stand;
import static org.junit.jupiter.api.Assertions.*;

/** The rules and error paths the jobs rest on. */
class RulesTest {

    @Test
    void parseTellsSuccessStableMissesAndRetryableFailuresApart() {
        // The face part with an empty value and the unknown "wings" part are both left out of
        // parts, so only the two real, non-empty parts remain.
        PlayerSkins.Lookup ok = PlayerSkins.parse(200, "{\"success\":true,\"data\":{\"player\":{\"username\":\"Ann\",\"id\":\"u1\","
            + "\"skin\":{\"bodyCharacteristic\":\"B\",\"face\":\"\",\"wings\":\"W\",\"haircut\":\"H\"}}}}");
        assertTrue(ok.ok());
        assertEquals("Ann", ok.username);
        assertEquals("u1", ok.uuid);
        assertEquals(Map.of("bodyCharacteristic", "B", "haircut", "H"), ok.parts);

        // These four answers all become errorKind "notfound", whatever the HTTP status. That
        // applies to 400 and 404, to 500 with player.not_found, and to 200 with
        // api.invalid_username.
        for (PlayerSkins.Lookup miss : List.of(PlayerSkins.parse(400, "{\"success\":false}"), PlayerSkins.parse(404, "{\"success\":false}"),
                PlayerSkins.parse(500, "{\"success\":false,\"code\":\"player.not_found\"}"),
                PlayerSkins.parse(200, "{\"success\":false,\"code\":\"api.invalid_username\"}"))) {
            assertFalse(miss.ok());
            assertEquals("notfound", miss.errorKind);
        }
        // Rate limiting and server errors leave errorKind null, which marks them as retryable. A
        // success field of "yes" is not treated as success.
        PlayerSkins.Lookup busy = PlayerSkins.parse(429, "{\"success\":false}");
        assertEquals("Too many lookups at once. Try again in a minute.", busy.error);
        assertNull(busy.errorKind);
        PlayerSkins.Lookup down = PlayerSkins.parse(503, "{\"success\":\"yes\"}");
        assertEquals("Look service error (HTTP 503).", down.error);
        assertNull(down.errorKind);
        // Non-object JSON, an empty body, a missing skin and a skin of only empty parts each get
        // their own message.
        assertEquals("Unexpected answer from the look service.", PlayerSkins.parse(200, "[1, 2]").error);
        assertEquals("Empty answer from the look service.", PlayerSkins.parse(200, "").error);
        assertEquals("That player has no public look yet.", PlayerSkins.parse(200, "{\"success\":true,\"data\":{\"player\":{}}}").error);
        assertEquals("That player has no public look yet.",
            PlayerSkins.parse(200, "{\"success\":true,\"data\":{\"player\":{\"skin\":{\"face\":\"\"}}}}").error);
    }

    @Test
    void fetchKeepsOnlySuccessesAndStableMisses() throws Exception {
        assertNotNull(TestHost.playerDb);
        PlayerSkins.shutdown();
        PlayerSkins.Lookup found = PlayerSkins.fetch("Orbis_Ranger");
        assertTrue(found.ok());
        // A second fetch under different case returns the very same Lookup object, showing that
        // successes and "notfound" misses are cached under a case-insensitive key.
        assertSame(found, PlayerSkins.fetch("orbis_RANGER"));
        PlayerSkins.Lookup miss = PlayerSkins.fetch("Nobody_Here");
        assertSame(miss, PlayerSkins.fetch("nobody_here"));

        // With the service stopped the fetch fails as unreachable. That failure is not cached,
        // because after the restart the same name gets the service's own answer.
        TestHost.playerDb.stop(0);
        try {
            assertEquals("The look service is not reachable right now.", PlayerSkins.fetch("Faceless").error);
        } finally {
            // Restarted in finally so that later tests still find the PlayerDB server listening.
            TestHost.playerDb = TestHost.startPlayerDb();
        }
        assertEquals("That player has no public look yet.", PlayerSkins.fetch("Faceless").error);
        // One character is below the two-character minimum, so this fails as an invalid name.
        assertEquals("That is not a valid player name.", PlayerSkins.fetch("x").error);
    }

    @Test
    void namesAndPartMaps() {
        // Valid names are 2 to 36 characters of letters, digits, dots, hyphens and underscores.
        // "a.b-c_" plus 30 d's is exactly 36, while 37 a's fail.
        assertTrue(PlayerSkins.validName("ab"));
        assertTrue(PlayerSkins.validName("a.b-c_" + "d".repeat(30)));
        assertFalse(PlayerSkins.validName("a"));
        assertFalse(PlayerSkins.validName("a".repeat(37)));
        assertFalse(PlayerSkins.validName("a b"));
        assertFalse(PlayerSkins.validName(null));

        Map<String, String> look = Map.of("haircut", "H", "face", "F");
        Map<String, String> withMeta = new HashMap<>(look);
        withMeta.put("_player", "Ann");
        // sameParts ignores keys starting with "_", needs both maps to have the same parts, and
        // treats two nulls as different.
        assertTrue(PlayerSkins.sameParts(withMeta, look));
        assertFalse(PlayerSkins.sameParts(look, Map.of("haircut", "H")));
        assertFalse(PlayerSkins.sameParts(null, null));

        // partsOnly drops "_" keys and empty values, and null gives an empty map.
        withMeta.put("cape", "");
        assertEquals(look, PlayerSkins.partsOnly(withMeta));
        assertTrue(PlayerSkins.partsOnly(null).isEmpty());
    }

    @Test
    void standItemsCarryTheirSeed() {
        // Seeds survive the round trip through the stand item, up to Long.MAX_VALUE. A seed of 0
        // reads back as -1, the same as a plain block or null.
        assertEquals(Long.MAX_VALUE, FenmenexArmorStand.readSeedFromItem(FenmenexArmorStand.createStandItem(Long.MAX_VALUE)));
        assertEquals(123456789L, FenmenexArmorStand.readSeedFromItem(FenmenexArmorStand.createStandItem(123456789L)));
        assertEquals(-1, FenmenexArmorStand.readSeedFromItem(FenmenexArmorStand.createStandItem(0)));
        assertEquals(-1, FenmenexArmorStand.readSeedFromItem(new ItemStack(FenmenexArmorStand.STAND_BLOCK, 1)));
        assertEquals(-1, FenmenexArmorStand.readSeedFromItem(null));
    }

    @Test
    void slotsComeFromTheArmorDataBeforeTheName() throws Exception {
        try (TestHost h = TestHost.fresh(null)) {
            // Registers an item whose armor data says Legs and whose name holds no slot word.
            // Getting slot 3 back shows the armor data is read before the name.
            Item.getAssetStore().getAssetMap().put("Kilt_Cloth", new Item("Kilt_Cloth", new ItemArmor(ItemArmorSlot.Legs), 50));
            assertEquals(3, FenmenexArmorStand.detectSlot("Kilt_Cloth"));
            // Without armor data the name decides, so a Hood maps to head (0). Unknown ids get 4
            // and an empty id gets -1.
            assertEquals(0, FenmenexArmorStand.detectSlot("Cloth_Hood_Green"));
            assertEquals(4, FenmenexArmorStand.detectSlot("Mystery_Thing"));
            assertEquals(-1, FenmenexArmorStand.detectSlot(""));

            assertTrue(FenmenexArmorStand.standCanWear("Kilt_Cloth"));
            assertTrue(FenmenexArmorStand.standCanWear("Tool_Pickaxe_Iron"));
            assertTrue(FenmenexArmorStand.standCanWear("Weapon_Sword_Iron"));
            // The stick is refused because it turns the stand instead. The stand block itself is
            // refused too.
            assertFalse(FenmenexArmorStand.standCanWear("Ingredient_Stick"));
            assertFalse(FenmenexArmorStand.standCanWear(FenmenexArmorStand.STAND_BLOCK));
        }
    }

    @Test
    void keeperReachAndChunksOfNegativeCoordinates() throws Exception {
        FenmenexArmorStand.StandData sd = new FenmenexArmorStand.StandData();
        try (TestHost h = TestHost.fresh(null)) {
            // An empty StandData and no players online. The reach limit at this y and z lies
            // between x=64.5 and x=64.6.
            assertTrue(TestHost.plugin().anyPlayerNear(List.of(new Vector3d(64.5, 0.5, 0.5)), sd));
            assertFalse(TestHost.plugin().anyPlayerNear(List.of(new Vector3d(64.6, 0.5, 0.5)), sd));

            // The stand at -1,64,-1 and a stray NPC at -0.5,64,-0.2 both fall in chunk -1,-1.
            // Afterwards only the registered stand has an NPC.
            h.run("join Alice 0 64 0", "op Alice", "cmd Alice /armorstand give", "place Alice -1 64 -1",
                "npc FenmenexArmorStandStatic -0.5 64 -0.2", "unload -1 -1", "load -1 -1");
            assertEquals(1, h.npcs().size());
            assertNotNull(h.server.world().getEntityRef(TestHost.plugin().stands.get("default:-1,64,-1").entityUuid));
        }
    }

    @Test
    void turning() throws Exception {
        try (TestHost h = TestHost.fresh(null)) {
            h.run("join Alice 0 64 5", "op Alice", "cmd Alice /armorstand give", "place Alice 2 64 0");
            // A placer at 0,64,5 faces the stand toward +z, giving a yaw of ±180.
            assertEquals(180f, Math.abs(stand(2).yaw));

            FenmenexArmorStand.StandData sd = stand(2);
            sd.yaw = 0;
            // Runs on the world thread through executeAndWait. Turning 0 by -15 stores 345,
            // wrapped into 0..360, and the same NPC count remains.
            h.server.world().executeAndWait(() -> TestHost.plugin().guiRotate(sd, -15f, h.server.world(), h.store()));
            assertEquals(345f, sd.yaw);
            assertEquals(1, h.npcs().size());
            assertEquals(345, Math.toDegrees(h.store().getComponent(h.npcs().get(0), TransformComponent.getComponentType()).rotation().yaw()), 1e-3);
        }
    }

    @Test
    void thePageOpensOnceAtATimeForOwnersAndOps() throws Exception {
        try (TestHost h = TestHost.placed(null)) {
            h.run("join Carol 2 64 2", "op Carol");
            // The first use opens the page with its camera. Another use while the page is open
            // does nothing.
            assertTrue(h.run("use Alice").contains("[Alice] camera at"));
            assertFalse(h.run("wait 700", "use Alice").contains("camera"));
            assertTrue(h.run("click Alice #CloseBtn").contains("camera reset"));
            // Right after closing, use does nothing; after 700 ms it opens again.
            assertFalse(h.run("use Alice").contains("camera"));
            assertTrue(h.run("wait 700", "use Alice").contains("[Alice] camera at"));

            // An OP who does not own the stand may still open its page, which names the owner. A
            // non-OP non-owner is refused.
            assertTrue(h.run("use Carol", "page Carol").contains("[Carol] page #OwnerText {Text=Stand of Alice}"));
            assertTrue(h.run("use Bob").contains("[Bob] This is not your armor stand!"));
        }
    }
}
