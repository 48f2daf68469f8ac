// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.codec;

public record KeyedCodec<T>(String key, Codec<T> codec, boolean required) {}
