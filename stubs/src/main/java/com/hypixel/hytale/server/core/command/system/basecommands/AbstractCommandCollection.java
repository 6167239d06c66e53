/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.concurrent.CompletableFuture;

/** A command that only groups sub-commands; run bare, it lists them. */
public abstract class AbstractCommandCollection extends AbstractCommand {

    protected AbstractCommandCollection(String name, String description) {
        super(name, description);
    }

    @Override
    protected CompletableFuture<Void> execute(CommandContext context) {
        context.sendMessage(Message.raw(getFullName() + " sub-commands:"));
        for (AbstractCommand sub : getSubCommands()) {
            context.sendMessage(Message.raw("  " + sub.getFullName() + " - ").insert(Message.translation(sub.getDescription())));
        }
        return CompletableFuture.completedFuture(null);
    }
}
