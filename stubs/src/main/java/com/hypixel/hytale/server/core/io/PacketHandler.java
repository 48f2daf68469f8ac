// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.server.core.HytaleServer;

/** One player's connection: the host prints what is sent. */
public final class PacketHandler {
    private final String username;
    public PacketHandler(String username) { this.username = username; }

    public void writeNoCache(Packet packet) { HytaleServer.print("[" + username + "] " + packet); }

    /** Players stay connected on the stand-in. */
    public boolean stillActive() { return true; }
}
