// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

/** How an argument's text is read. */
public final class ArgTypes {
    public static final Function<String, String> STRING = text -> text;

    private ArgTypes() {}
}
