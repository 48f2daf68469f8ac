// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core;

public enum NameMatching { EXACT_IGNORE_CASE }
