/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/** The registered commands; runs a typed line: finds the command and sub-command, checks permissions, parses arguments. */
public class CommandManager {
    private static final CommandManager INSTANCE = new CommandManager();

    private final Map<String, AbstractCommand> commands = new ConcurrentHashMap<>();

    /** The server's command manager. */
    public static CommandManager get() {
        return INSTANCE;
    }

    public void register(AbstractCommand command) {
        for (String label : command.labels()) commands.put(label, command);
    }

    @Nullable
    public AbstractCommand getCommand(String label) {
        return commands.get(label.toLowerCase(Locale.ROOT));
    }

    /** Runs a command line (without the leading '/') for a player, or for the console when sender is null. */
    public boolean handle(@Nullable PlayerRef sender, String line) {
        List<String> tokens = tokenize(line.startsWith("/") ? line.substring(1) : line);
        if (tokens.isEmpty()) return false;
        CommandContext context = new CommandContext(sender);
        AbstractCommand command = getCommand(tokens.getFirst());
        if (command == null) {
            context.sendMessage(Message.raw("Unknown command: /" + tokens.getFirst()));
            return false;
        }
        List<String> rest = new ArrayList<>(tokens.subList(1, tokens.size()));
        while (true) {
            if (!command.hasPermission(sender)) {
                context.sendMessage(Message.raw("You do not have permission to use " + command.getFullName() + "."));
                return true;
            }
            // A sub-command's name comes first, or right after the parent's own arguments ("setqi 5 player Bob").
            int at = 0;
            AbstractCommand sub = rest.isEmpty() ? null : command.findSubCommand(rest.getFirst());
            if (sub == null && !command.getRequiredArgs().isEmpty() && rest.size() > command.getRequiredArgs().size()) {
                at = command.getRequiredArgs().size();
                sub = command.findSubCommand(rest.get(at));
            }
            if (sub == null) break;
            rest.remove(at);
            command = sub;
        }
        AbstractCommand variant = command.variantFor(rest.size());
        if (variant != command && !variant.hasPermission(sender)) {
            context.sendMessage(Message.raw("You do not have permission to use " + variant.getUsage() + "."));
            return true;
        }
        command = variant;
        List<RequiredArg<?>> arguments = command.getRequiredArgs();
        if (rest.size() < arguments.size()) {
            context.sendMessage(Message.raw("Missing argument <" + arguments.get(rest.size()).getName() + ">. Usage: " + command.getUsage()));
            return true;
        }
        if (rest.size() > arguments.size()) {
            String extra = rest.get(arguments.size());
            context.sendMessage(Message.raw(arguments.isEmpty() && !command.getSubCommands().isEmpty()
                    ? "Unknown sub-command '" + extra + "'. Usage: " + command.getUsage()
                    : "Too many arguments. Usage: " + command.getUsage()));
            return true;
        }
        for (int i = 0; i < arguments.size(); i++) {
            if (!parse(context, arguments.get(i), rest.get(i))) {
                context.sendMessage(Message.raw("Usage: " + command.getUsage()));
                return true;
            }
        }
        run(command, context);
        return true;
    }

    private static <T> boolean parse(CommandContext context, RequiredArg<T> argument, String token) {
        try {
            context.put(argument, argument.getType().parse(token));
            return true;
        } catch (IllegalArgumentException e) {
            context.sendMessage(Message.raw("Invalid <" + argument.getName() + "> '" + token + "': " + e.getMessage()));
            return false;
        }
    }

    private static void run(AbstractCommand command, CommandContext context) {
        CompletableFuture<Void> result;
        try {
            result = command.execute(context);
        } catch (RuntimeException e) {
            result = CompletableFuture.failedFuture(e);
        }
        if (result == null) return;
        result.whenComplete((ignored, error) -> {
            if (error == null) return;
            HytaleServer.print("[error] " + command.getFullName() + " failed: " + error);
            error.printStackTrace();
            context.sendMessage(Message.raw("An error occurred while running " + command.getFullName() + "."));
        });
    }

    /** Splits on spaces; "double quotes" keep spaces inside one argument. */
    static List<String> tokenize(String line) {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (char c : line.strip().toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) tokens.add(current.toString());
                current.setLength(0);
                any = false;
            } else {
                current.append(c);
                any = true;
            }
        }
        if (any) tokens.add(current.toString());
        return tokens;
    }
}
