/*
 * Tests copying a player's look onto a stand. It covers players online on this server, looks
 * fetched from the local PlayerDB server on port SERVICE_URL, refusals, the return to the seed
 * look, and the recheck of stored looks when a stand spawns. Looks are compared as part maps from
 * extractSkinData, and the stand's NPC is found through the entityUuid in its StandData.
 */
package de.fenmenex.armorstand;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.modules.entity.player.PlayerSkinComponent;
import com.hypixel.hytale.server.core.universe.Universe;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static de.fenmenex.armorstand.TestHost.stand;
import static org.junit.jupiter.api.Assertions.*;

/** J11 and J12: player looks, online and from PlayerDB (its stand-in). */
class LookJobsTest {
    static final Path SKINS = TestHost.DATA.resolve("skins.json");

    /**
     * Reads the part map of the NPC belonging to the registered stand at x,64,0. Fails if that
     * stand has no live NPC.
     */
    static Map<String, String> standLook(TestHost h, int x) {
        return FenmenexArmorStand.extractSkinData(h.look(h.server.world().getEntityRef(stand(x).entityUuid)));
    }

    @Test
    void changeCopiesAPlayersLookOntoTheNearestStand() throws Exception {
        try (TestHost h = TestHost.placed(null)) {
            // Five more OP players wait within a few blocks of the stand. The owner's second
            // change already gets "Please wait a moment.", so each later change comes from a
            // different player.
            h.run("join Carol 0 64 1", "join Dave 1 64 -1", "join Erin 3 64 2", "join Frank 2 64 -2", "join Gina 1 64 1",
                "op Carol", "op Dave", "op Erin", "op Frank", "op Gina");
            // The lowercase name still matches the online player, and the reply uses that player's
            // own spelling.
            String out = h.run("cmd Alice /armorstand change bob", "cmd Alice /armorstand change Orbis_Ranger");
            assertTrue(out.contains("[Alice] [ArmorStand] The stand now looks like Bob.") && out.contains("[Alice] [ArmorStand] Please wait a moment."), out);
            var bob = Universe.get().getPlayerByUsername("Bob", NameMatching.EXACT_IGNORE_CASE);
            assertEquals(FenmenexArmorStand.extractSkinData(bob.getComponentConcurrent(PlayerSkinComponent.getComponentType()).getPlayerSkin()), standLook(h, 2));

            // This player is not online, so the look is fetched in the background. The reply
            // arrives after run() returns, which is why the test polls output().
            h.run("cmd Carol /armorstand change orbis_ranger");
            assertTrue(TestHost.until(() -> h.output().contains("[Carol] [ArmorStand] The stand now looks like Orbis_Ranger."), 5000), h.output());
            // Lets the world finish applying the new look before the NPC is read.
            h.server.settle();
            assertEquals("Haircut_3", standLook(h, 2).get("haircut"));
            // lookOwner is keyed by the stand's seed and stores the name as the service spells it,
            // not as it was typed.
            assertEquals("Orbis_Ranger", TestHost.plugin().lookOwner(stand(2).seed));

            h.run("cmd Dave /armorstand change Oddball");
            // A look with parts this server lacks is refused, and so is an unknown name. Neither
            // touches the stand, so the earlier look owner remains.
            assertTrue(TestHost.until(() -> h.output().contains("[Dave] [ArmorStand] Oddball's look uses parts this server does not know. Nothing changed."), 5000), h.output());
            h.run("cmd Erin /armorstand change Nobody_Here");
            assertTrue(TestHost.until(() -> h.output().contains("[Erin] [ArmorStand] No Hytale player with that name."), 5000), h.output());
            assertEquals("Orbis_Ranger", TestHost.plugin().lookOwner(stand(2).seed));

            // A name with "@" is rejected on the spot. "random" drops the copied look and restores
            // the one generated from the seed.
            out = h.run("cmd Frank /armorstand change b@d", "cmd Frank /armorstand change random");
            assertTrue(out.contains("[Frank] [ArmorStand] That is not a valid player name.") && out.contains("[Frank] [ArmorStand] The stand wears its own look again."), out);
            assertEquals(StandJobsTest.seedLook(stand(2).seed), standLook(h, 2));

            // With lookups disabled and reloaded, a name that is not online is refused without any
            // request.
            Files.writeString(TestHost.DATA.resolve("config.json"), "{\"playerSkinLookup\": false}");
            out = h.run("cmd Alice /armorstand reload", "cmd Gina /armorstand change Orbis_Ranger");
            assertTrue(out.contains("[Gina] [ArmorStand] Orbis_Ranger is not online here, and looking up other players is disabled in the config."), out);
        }
    }

    @Test
    void aSpawningStandRechecksAnOldPlayerLook() throws Exception {
        // Two stands are placed, at x=2 and x=5. The skins file is rewritten only after this
        // server has stopped, so the edit is what the next start loads.
        try (TestHost h = TestHost.placed(null)) {
            h.run("place Alice 5 64 0");
        }
        JsonObject skins = JsonParser.parseString(Files.readString(SKINS)).getAsJsonObject();
        JsonObject changed = new JsonObject(), same = new JsonObject();
        changed.addProperty("bodyCharacteristic", "BodyCharacteristic_1");
        changed.addProperty("_player", "orbis_ranger");
        // An "_updated" of "0" marks both entries as stale so that spawning rechecks them. Stand
        // 2's entry holds only one part, so it differs from the fetched look.
        changed.addProperty("_updated", "0");
        // Stand 5's entry lists a full part set with an upper-case "_player". The test expects
        // this entry to leave its NPC in place, so the recheck treats it as an unchanged look.
        for (String[] part : new String[][]{{"bodyCharacteristic", "BodyCharacteristic_2"}, {"underwear", "Underwear_1"}, {"face", "Face_3"},
                {"eyes", "Eyes_2"}, {"ears", "Ears_1"}, {"mouth", "Mouth_2"}, {"haircut", "Haircut_3"}, {"eyebrows", "Eyebrows_1"}, {"pants", "Pants_2"},
                {"undertop", "Undertop_1"}, {"overtop", "Overtop_3"}, {"shoes", "Shoes_2"}, {"gloves", "Gloves_1"}, {"cape", "Cape_2"},
                {"_player", "ORBIS_RANGER"}, {"_updated", "0"}}) {
            same.addProperty(part[0], part[1]);
        }
        skins.add(String.valueOf(stand(2).seed), changed);
        skins.add(String.valueOf(stand(5).seed), same);
        Files.writeString(SKINS, skins.toString());

        try (TestHost h = TestHost.start()) {
            // A joining player nearby gets the stands spawned, and that spawning triggers the
            // rechecks. Both look owners end up spelled as the service spells them.
            h.run("join Alice 0 64 0");
            assertTrue(TestHost.until(() -> "Orbis_Ranger".equals(TestHost.plugin().lookOwner(stand(5).seed))
                && "Orbis_Ranger".equals(TestHost.plugin().lookOwner(stand(2).seed)), 8000));
            UUID unchanged = stand(5).entityUuid;
            // Stand 2's look changed, so its NPC is replaced; entityUuid can be null between
            // despawn and respawn, hence the null check.
            assertTrue(TestHost.until(() -> stand(2).entityUuid != null && "Haircut_3".equals(standLook(h, 2).get("haircut")), 3000));
            // Stand 5 keeps its entity, yet its record still gets a fresh timestamp.
            assertEquals(unchanged, stand(5).entityUuid);
            assertNotEquals("0", TestHost.plugin().skinRegistry.get(String.valueOf(stand(5).seed)).get("_updated"));
        }
    }
}
