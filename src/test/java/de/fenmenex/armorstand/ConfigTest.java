/*
 * Checks config.json handling across three server starts. The first start writes every documented
 * key with a "_key" string beside it holding its description. The second start keeps user values
 * and unknown keys but rewrites invalid ones, here "no" becoming true and -5 becoming 0.
 * recipeEnabled decides whether a block item file under mods/FenmenexArmorStand exists: it is
 * written when the recipe is off and deleted again once it is back on.
 */
package de.fenmenex.armorstand;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ConfigTest {
    static final Path CONFIG = TestHost.DATA.resolve("config.json");
    /**
     * The item definition written into the working directory's mods folder. fresh() wipes that
     * whole folder, so only the config decides whether it exists.
     */
    static final Path OVERRIDE = Path.of(System.getProperty("user.dir"), "mods", "FenmenexArmorStand", "Server", "Item", "Items",
        "FenmenexArmorStand", "FenmenexArmorStandBlock.json");

    static JsonObject config() throws Exception { return JsonParser.parseString(Files.readString(CONFIG)).getAsJsonObject(); }

    @Test
    void loadWritesEveryKeyAndKeepsTheUsersValues() throws Exception {
        TestHost.fresh(null).close();
        for (String key : FenmenexArmorStand.CONFIG_DOCS.keySet()) {
            assertTrue(config().has(key), key);
            assertEquals(FenmenexArmorStand.CONFIG_DOCS.get(key), config().get("_" + key).getAsString());
        }
        assertFalse(Files.exists(OVERRIDE));

        // The file holds a non-boolean for playerSkinLookup, a negative hour count and an extra
        // user key, to test what load keeps, corrects and preserves.
        Files.writeString(CONFIG, "{\"maxStandsPerPlayer\": 3, \"playerSkinLookup\": \"no\", \"myNote\": \"keep me\","
            + " \"playerSkinAutoUpdateHours\": -5, \"recipeEnabled\": false}");
        try (TestHost h = TestHost.start()) {
            FenmenexArmorStand p = TestHost.plugin();
            assertEquals(3, p.maxStandsPerPlayer);
            assertTrue(p.playerSkinLookup);
            assertEquals(0, p.playerSkinAutoUpdateHours);
            assertFalse(p.recipeEnabled);
        }
        JsonObject c = config();
        assertEquals("keep me", c.get("myNote").getAsString());
        assertEquals(3, c.get("maxStandsPerPlayer").getAsInt());
        assertTrue(c.get("playerSkinLookup").getAsBoolean());
        assertEquals(0, c.get("playerSkinAutoUpdateHours").getAsInt());
        String item = Files.readString(OVERRIDE);
        // With the recipe off, the override still defines the block but carries no Recipe section.
        assertTrue(item.contains("\"BlockType\"") && !item.contains("Recipe"));

        c.addProperty("recipeEnabled", true);
        Files.writeString(CONFIG, c.toString());
        // Turning the recipe back on and restarting deletes the override file.
        TestHost.start().close();
        assertFalse(Files.exists(OVERRIDE));
    }
}
