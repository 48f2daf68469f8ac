// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.event;

/** An event whose handlers may stop what it announces. */
public abstract class CancellableEvent {
    private volatile boolean cancelled;

    public boolean isCancelled() { return cancelled; }

    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
