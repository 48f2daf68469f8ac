// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.ArrayList;
import java.util.List;

/** Commands that change the page a client shows. */
public final class UICommandBuilder {
    /** kind is "append", "set" or "clear"; value is a document path or a property value. */
    public record Command(String kind, String selector, Object value) {}

    private final List<Command> commands = new ArrayList<>();

    public void append(String document) { commands.add(new Command("append", null, document)); }

    public void append(String selector, String document) { commands.add(new Command("append", selector, document)); }

    /** selectorAndProperty is "selector.Property". */
    public void set(String selectorAndProperty, Object value) { commands.add(new Command("set", selectorAndProperty, value)); }

    public void clear(String selector) { commands.add(new Command("clear", selector, null)); }

    public List<Command> getCommands() { return commands; }
}
