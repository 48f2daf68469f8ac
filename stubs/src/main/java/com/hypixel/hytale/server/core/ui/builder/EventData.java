// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.Map;

/** The keyed values a page element sends when it is used. */
public record EventData(Map<String, String> values) {
    public static EventData of(String key, String value) { return new EventData(Map.of(key, value)); }
}
