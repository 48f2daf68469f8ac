// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.math.util;

public final class ChunkUtil {
    private ChunkUtil() {}

    /** The 32-block chunk that holds a coordinate. */
    public static int chunkCoordinate(double coordinate) { return ((int) Math.floor(coordinate)) >> 5; }
}
