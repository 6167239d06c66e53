/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nullable;

/** A command: its name, aliases, permission, positional arguments, sub-commands and usage variants (other argument counts). */
public abstract class AbstractCommand {
    @Nullable
    private final String name;
    private final String description;
    private final List<String> aliases = new ArrayList<>();
    private final List<AbstractCommand> subCommands = new ArrayList<>();
    private final List<AbstractCommand> usageVariants = new ArrayList<>();
    private final List<RequiredArg<?>> requiredArgs = new ArrayList<>();
    @Nullable
    private String permission;
    private String[] permissionGroups = new String[0];
    @Nullable
    private AbstractCommand parent;

    protected AbstractCommand(@Nullable String name, String description) {
        this.name = name;
        this.description = description;
    }

    /** A nameless usage variant, run in place of its parent when the arguments given match its count. */
    protected AbstractCommand(String description) {
        this(null, description);
    }

    protected abstract CompletableFuture<Void> execute(CommandContext context);

    @Nullable
    public String getName() {
        return name;
    }

    /** The translation key describing the command. */
    public String getDescription() {
        return description;
    }

    /** "/parent name" as a player types it. */
    public String getFullName() {
        if (name == null) return parent == null ? "/" : parent.getFullName();
        return (parent == null ? "/" : parent.getFullName() + " ") + name;
    }

    public void requirePermission(String node) {
        this.permission = node;
    }

    @Nullable
    public String getPermission() {
        return permission;
    }

    public void setPermissionGroups(String... groups) {
        this.permissionGroups = groups.clone();
    }

    public void addAliases(String... names) {
        aliases.addAll(List.of(names));
    }

    public void addSubCommand(AbstractCommand command) {
        command.parent = this;
        subCommands.add(command);
    }

    public void addUsageVariant(AbstractCommand variant) {
        variant.parent = this;
        usageVariants.add(variant);
    }

    public List<AbstractCommand> getSubCommands() {
        return List.copyOf(subCommands);
    }

    protected <T> RequiredArg<T> withRequiredArg(String argName, String argDescription, ArgumentType<T> type) {
        RequiredArg<T> argument = new RequiredArg<>(argName, argDescription, type);
        requiredArgs.add(argument);
        return argument;
    }

    /** Whether the sender (null = console) holds this command's permission; commands without one are open. */
    public boolean hasPermission(@Nullable PlayerRef sender) {
        return sender == null || permission == null || sender.hasPermission(permission);
    }

    boolean isCalled(String label) {
        if (label.equalsIgnoreCase(name)) return true;
        for (String alias : aliases) if (alias.equalsIgnoreCase(label)) return true;
        return false;
    }

    List<String> labels() {
        List<String> labels = new ArrayList<>();
        labels.add(name.toLowerCase(Locale.ROOT));
        for (String alias : aliases) labels.add(alias.toLowerCase(Locale.ROOT));
        return labels;
    }

    @Nullable
    AbstractCommand findSubCommand(String label) {
        for (AbstractCommand sub : subCommands) if (sub.isCalled(label)) return sub;
        return null;
    }

    /** This command, or its usage variant taking that many arguments. */
    AbstractCommand variantFor(int argumentCount) {
        if (requiredArgs.size() == argumentCount) return this;
        for (AbstractCommand variant : usageVariants) if (variant.requiredArgs.size() == argumentCount) return variant;
        return this;
    }

    List<RequiredArg<?>> getRequiredArgs() {
        return requiredArgs;
    }

    String getUsage() {
        StringBuilder usage = new StringBuilder(getFullName());
        for (RequiredArg<?> argument : requiredArgs) usage.append(" <").append(argument.getName()).append('>');
        if (!subCommands.isEmpty()) usage.append(" [").append(subNames()).append(']');
        for (AbstractCommand variant : usageVariants) usage.append(" | ").append(variant.getUsage());
        return usage.toString();
    }

    String subNames() {
        List<String> names = new ArrayList<>();
        for (AbstractCommand sub : subCommands) names.add(sub.name);
        return String.join("|", names);
    }
}
