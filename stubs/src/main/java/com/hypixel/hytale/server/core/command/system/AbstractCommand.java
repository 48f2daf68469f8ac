// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** A command with its sub-commands and arguments (required ones positional, optional ones --name=value). */
public abstract class AbstractCommand {
    final String name;
    final Map<String, AbstractCommand> subCommands = new LinkedHashMap<>();
    final List<Argument<?>> arguments = new ArrayList<>();
    boolean permissionRequired = true;

    protected AbstractCommand(String name, String description) { this.name = name; }

    /** Anyone may run it; otherwise the sender needs "command.&lt;name&gt;". */
    protected void requireNoPermission() { permissionRequired = false; }

    protected void addSubCommand(AbstractCommand sub) { subCommands.put(sub.name, sub); }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, Function<String, T> type) {
        RequiredArg<T> arg = new RequiredArg<>(name, type);
        arguments.add(arg);
        return arg;
    }

    protected <T> OptionalArg<T> withOptionalArg(String name, String description, Function<String, T> type) {
        OptionalArg<T> arg = new OptionalArg<>(name, type);
        arguments.add(arg);
        return arg;
    }

    protected abstract void run(CommandContext ctx);
}
