// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.component;

/** Marks an entity that is not saved with its chunk. */
public final class NonSerialized {
    private static final NonSerialized INSTANCE = new NonSerialized();

    public static NonSerialized get() { return INSTANCE; }
}
