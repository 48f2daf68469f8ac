// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.entity.ItemUtils;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Registered commands, and the server's own give. */
public final class CommandManager {
    private static volatile CommandManager instance = new CommandManager();
    private final Map<String, AbstractCommand> commands = new ConcurrentHashMap<>();

    public static CommandManager get() { return instance; }

    public static void reset() { instance = new CommandManager(); }

    public void registerCommand(AbstractCommand command) { commands.put(command.name, command); }

    /** Runs one command line ("/name sub args --option=value") as the sender. */
    public void handleCommand(PlayerRef sender, String line) {
        Deque<String> words = new ArrayDeque<>(List.of(line.trim().replaceFirst("^/", "").split("\\s+")));
        String name = words.poll();
        if ("give".equals(name)) {
            give(sender, words);
            return;
        }
        AbstractCommand command = commands.get(name);
        if (command == null) {
            sender.sendMessage(Message.raw("Unknown command: " + name));
            return;
        }
        while (!words.isEmpty() && command.subCommands.containsKey(words.peek())) command = command.subCommands.get(words.poll());
        if (command.permissionRequired && !PermissionsModule.get().hasPermission(sender.getUuid(), "command." + command.name)) {
            sender.sendMessage(Message.raw("You do not have permission to run this command."));
            return;
        }
        Map<String, String> input = parse(sender, command.arguments, words);
        if (input != null) command.run(new CommandContext(sender, input));
    }

    /** Positional words go to the required arguments in order; null after telling the sender what is wrong. */
    private static Map<String, String> parse(PlayerRef sender, List<Argument<?>> arguments, Deque<String> words) {
        Map<String, String> input = new HashMap<>();
        Deque<String> required = new ArrayDeque<>();
        for (Argument<?> a : arguments) if (a instanceof RequiredArg) required.add(a.getName());
        for (String w : words) {
            if (w.startsWith("--") && w.contains("=")) {
                String key = w.substring(2, w.indexOf('='));
                if (arguments.stream().noneMatch(a -> !(a instanceof RequiredArg) && a.getName().equals(key))) {
                    sender.sendMessage(Message.raw("Unknown option: --" + key));
                    return null;
                }
                input.put(key, w.substring(w.indexOf('=') + 1));
            } else if (!required.isEmpty()) {
                input.put(required.poll(), w);
            } else {
                sender.sendMessage(Message.raw("Too many arguments: " + w));
                return null;
            }
        }
        if (!required.isEmpty()) {
            sender.sendMessage(Message.raw("Missing argument: " + required.peek()));
            return null;
        }
        return input;
    }

    /** give &lt;player&gt; &lt;itemId&gt; [--quantity=N]: known items, at their full durability. */
    private static void give(PlayerRef sender, Deque<String> words) {
        String target = words.poll(), itemId = words.poll();
        int quantity = 1;
        for (String w : words) if (w.startsWith("--quantity=")) quantity = Integer.parseInt(w.substring(11));
        PlayerRef player = target == null ? null : Universe.get().getPlayerByUsername(target, NameMatching.EXACT_IGNORE_CASE);
        Item item = itemId == null ? null : Item.getAssetStore().getAssetMap().getAsset(itemId);
        if (player == null || item == null) {
            sender.sendMessage(Message.raw(player == null ? "No such player: " + target : "Unknown item: " + itemId));
            return;
        }
        ItemStack stack = new ItemStack(itemId, quantity, item.maxDurability(), item.maxDurability(), null);
        ItemUtils.interactivelyPickupItem(player.getReference(), stack, null, player.getReference().getStore());
        sender.sendMessage(Message.raw("Gave " + quantity + " x " + itemId + " to " + player.getUsername() + "."));
    }
}
