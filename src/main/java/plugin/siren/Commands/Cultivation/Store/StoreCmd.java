package plugin.siren.Commands.Cultivation.Store;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * Root command for the WebStore integration. No-arg invocation prints a
 * status summary; sub-commands handle rechecks and status.
 */
public class StoreCmd extends AbstractCommand {

    public StoreCmd() {
        super("store", "server.commands.cultivation.store.desc");
        addSubCommand(new StoreRecheckCmd());
        addSubCommand(new StoreStatusCmd());
        requirePermission("cultivation.admin");
        setPermissionGroups(new String[0]);
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        return StoreStatusCmd.sendStatus(context);
    }
}
