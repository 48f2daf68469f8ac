// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.math.vector;

/** Pitch, yaw and roll in radians. */
public record Rotation3f(float pitch, float yaw, float roll) {}
