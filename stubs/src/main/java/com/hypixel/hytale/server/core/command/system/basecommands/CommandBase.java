// Stand-in for the game server's API, not the real server: written from how the plugin calls it.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

/** A command that runs right where it is handled. */
public abstract class CommandBase extends AbstractCommand {
    protected CommandBase(String name, String description) { super(name, description); }

    protected abstract void executeSync(CommandContext ctx);

    @Override protected void run(CommandContext ctx) { executeSync(ctx); }
}
