// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.codec;

/** Turns the text of one event value into its field value. */
public interface Codec<T> {
    Codec<String> STRING = s -> s;

    T decode(String text);
}
