// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

/** A chunk of a world is being loaded; keyed by the world's name. */
public record ChunkPreLoadProcessEvent(WorldChunk chunk, boolean newlyGenerated) {
    public WorldChunk getChunk() { return chunk; }

    public boolean isNewlyGenerated() { return newlyGenerated; }
}
