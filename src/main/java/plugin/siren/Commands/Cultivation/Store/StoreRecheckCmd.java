/*
 * Admin command that forces a recheck of tracked store benefits and reports what happened. Each
 * call makes a new tracker future and passes it to WebStoreBenefits. The returned enum picks the
 * message to send. A completion message is hooked to the tracker only when the result is STARTED.
 * The command's own future completes at once, so the command never waits for the recheck.
 */
package plugin.siren.Commands.Cultivation.Store;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.WebStoreConfig;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Update.WebStoreBenefits;

/**
 * Forces an immediate recheck of every tracked store benefit. Reports when
 * the command or the system is disabled, or when the recheck cooldown is
 * still running.
 */
public class StoreRecheckCmd extends AbstractCommand {

    public StoreRecheckCmd() {
        super("recheck", "server.commands.cultivation.store.recheck.desc");
        requirePermission("cultivation.admin");
        setPermissionGroups(new String[0]);
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        WebStoreConfig cfg = Cultivation.getWebStoreConfig().get();
        // The command toggle is checked before forceRecheck, so a disabled command never starts or
        // throttles a recheck.
        if (!cfg.isAllowRecheckCommand()) {
            context.sendMessage(Text.of("server.commands.cultivation.store.playerMsg.commandDisabled"));
            return CompletableFuture.completedFuture(null);
        }

        // The tracker is the only link between this command and the recheck's finish.
        CompletableFuture<Void> tracker = new CompletableFuture<>();
        WebStoreBenefits.RecheckResult result = WebStoreBenefits.forceRecheck(tracker);

        switch (result) {
            case DISABLED -> context.sendMessage(Text.of("server.commands.cultivation.store.playerMsg.systemDisabled"));
            // The remaining cooldown is read after forceRecheck returns, so the seconds match the
            // refusal just given.
            case COOLDOWN -> context.sendMessage(Text.of("server.commands.cultivation.store.playerMsg.cooldown")
                    .param("seconds", WebStoreBenefits.recheckCooldownRemainingSeconds()));
            case STARTED -> {
                context.sendMessage(Text.of("server.commands.cultivation.store.playerMsg.recheckStarted"));
                // The product count is read when the tracker completes, so it reflects the
                // finished recheck. If the tracker completes exceptionally, thenRun skips the done
                // message.
                tracker.thenRun(() -> context.sendMessage(
                        Text.of("server.commands.cultivation.store.playerMsg.recheckDone")
                                .param("products", WebStoreBenefits.getBenefits().size())
                                .color("#F6D77B")));
            }
        }
        return CompletableFuture.completedFuture(null);
    }
}
