// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.protocol;

public final class Position {
    public double x, y, z;

    public Position(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
}
