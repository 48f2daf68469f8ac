// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.protocol;

/** Yaw, pitch and roll in radians. */
public final class Direction {
    public float yaw, pitch, roll;

    public Direction(float yaw, float pitch, float roll) { this.yaw = yaw; this.pitch = pitch; this.roll = roll; }
}
