// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.function.Function;

public final class OptionalArg<T> extends Argument<T> {
    public OptionalArg(String name, Function<String, T> type) { super(name, type); }

    public boolean provided(CommandContext ctx) { return ctx.getInput(getName()) != null; }
}
