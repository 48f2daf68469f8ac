// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.cosmetics;

import com.hypixel.hytale.protocol.PlayerSkin;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;

import java.util.Random;

/**
 * The character parts the server knows: three ids per part, "&lt;Part&gt;_1" to "&lt;Part&gt;_3"
 * (for example "Haircut_2").
 */
public final class CosmeticsModule {
    private static final CosmeticsModule INSTANCE = new CosmeticsModule();
    private static final String[] PARTS = {
        "bodyCharacteristic", "underwear", "face", "eyes", "ears", "mouth", "facialHair", "haircut", "eyebrows",
        "pants", "overpants", "undertop", "overtop", "shoes", "headAccessory", "faceAccessory", "earAccessory",
        "skinFeature", "gloves", "cape"
    };
    private static final int IDS_PER_PART = 3;

    public static CosmeticsModule get() { return INSTANCE; }

    /** Picks every part with the given Random: body and underwear always, the rest often. */
    public PlayerSkin generateRandomSkin(Random random) {
        String[] v = new String[PARTS.length];
        for (int i = 0; i < PARTS.length; i++) {
            if (i < 2 || random.nextInt(4) > 0) v[i] = idPrefix(PARTS[i]) + (1 + random.nextInt(IDS_PER_PART));
        }
        return new PlayerSkin(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10], v[11], v[12], v[13],
            v[14], v[15], v[16], v[17], v[18], v[19]);
    }

    /** A player model for the look, or null without a body or with a part the server does not know. */
    public Model createModel(PlayerSkin skin, float scale) {
        if (skin == null || skin.bodyCharacteristic == null) return null;
        try {
            for (String part : PARTS) {
                Object id = PlayerSkin.class.getField(part).get(skin);
                if (id != null && !known(part, id.toString())) return null;
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return new Model("Player", scale);
    }

    private static boolean known(String part, String id) {
        String prefix = idPrefix(part);
        if (!id.startsWith(prefix)) return false;
        String n = id.substring(prefix.length());
        return n.length() == 1 && n.charAt(0) >= '1' && n.charAt(0) < '1' + IDS_PER_PART;
    }

    private static String idPrefix(String part) { return Character.toUpperCase(part.charAt(0)) + part.substring(1) + "_"; }
}
