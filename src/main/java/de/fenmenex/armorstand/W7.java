package de.fenmenex.armorstand;

import com.hypixel.hytale.server.core.universe.world.World;

/** World block access used by the stand placement. */
final class W7 {

    private W7() {}

    /** Sets the block at x, y, z to blockKey ("Empty" clears it). */
    static void setBlock(World w, int x, int y, int z, String blockKey, int settings) {
        w.setBlock(x, y, z, blockKey, settings);
    }
}
