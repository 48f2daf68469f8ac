// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.universe.world.chunk;

public record WorldChunk(int x, int z) {
    public int getX() { return x; }

    public int getZ() { return z; }
}
