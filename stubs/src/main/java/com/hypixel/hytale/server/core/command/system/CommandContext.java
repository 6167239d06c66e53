/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/** One run of a command: who sent it (a player, or null for the console) and its parsed arguments. */
public class CommandContext {
    @Nullable
    private final PlayerRef sender;
    private final Map<RequiredArg<?>, Object> arguments = new HashMap<>();

    public CommandContext(@Nullable PlayerRef sender) {
        this.sender = sender;
    }

    public boolean isPlayer() {
        return sender != null;
    }

    /** The sending player's entity (null if the player is in no world). */
    @Nullable
    public Ref<EntityStore> senderAsPlayerRef() {
        if (sender == null) throw new IllegalStateException("the sender is the console, not a player");
        return sender.getReference();
    }

    public <T> T senderAs(Class<T> type) {
        if (!type.isInstance(sender)) throw new IllegalStateException("the sender is not a " + type.getSimpleName());
        return type.cast(sender);
    }

    public void sendMessage(Message message) {
        if (sender != null) sender.sendMessage(message);
        else HytaleServer.print("[console] " + message.toPlainString());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(RequiredArg<T> argument) {
        if (!arguments.containsKey(argument)) throw new IllegalStateException("argument " + argument.getName() + " was not parsed");
        return (T) arguments.get(argument);
    }

    <T> void put(RequiredArg<T> argument, T value) {
        arguments.put(argument, value);
    }
}
