// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Map;

/** One run of a command: who sent it and the text given for each argument. */
public record CommandContext(PlayerRef sender, Map<String, String> input) {
    public void sendMessage(Message message) { sender.sendMessage(message); }

    public String getInput(String argumentName) { return input.get(argumentName); }
}
