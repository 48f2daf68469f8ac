// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.npc.movement.controllers;

public class MotionControllerBase implements MotionController {
    /** Blocks per second an NPC may walk. */
    protected double maxHorizontalSpeed = 4.0;

    @Override public String toString() { return "speed " + maxHorizontalSpeed; }
}
