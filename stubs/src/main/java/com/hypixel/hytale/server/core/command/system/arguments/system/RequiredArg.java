// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import java.util.function.Function;

public final class RequiredArg<T> extends Argument<T> {
    public RequiredArg(String name, Function<String, T> type) { super(name, type); }
}
