// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.function.Function;

/** A named command argument read from a run's input. */
public abstract class Argument<T> {
    private final String name;
    private final Function<String, T> type;

    protected Argument(String name, Function<String, T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() { return name; }

    public T get(CommandContext ctx) {
        String text = ctx.getInput(name);
        return text == null ? null : type.apply(text);
    }
}
