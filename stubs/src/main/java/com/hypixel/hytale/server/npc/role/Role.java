// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.npc.role;

import com.hypixel.hytale.server.npc.movement.controllers.MotionController;

/** What an NPC is and how it moves. */
public record Role(String name, MotionController activeMotionController) {
    public MotionController getActiveMotionController() { return activeMotionController; }
}
