// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.plugin;

import java.nio.file.Path;

/** What the server hands a plug-in it loads. */
public record JavaPluginInit(Path dataDirectory) {}
