/*
 * Registers a command that flips a per-player admin bypass flag, either for the sender or for a
 * named player through the "player" subcommand. Both forms pass the same apply method to
 * AdminTarget, which hands it the store, entity ref, target player and whether the target is the
 * sender. apply refuses targets without a UUID or without AdminBypass.PERMISSION, then toggles the
 * flag, tells the target, tells the sender too when they differ, and logs the new state.
 */
package plugin.siren.Commands.Cultivation.Admin;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Text;

// bypass [player] — toggles the admin bypass for a player. Self-only or targeted; both require
// cultivation.admin and are gated by their respective leaf requirePermission()s.
//
//   bypass                  — toggle for self.
//   bypass player <player>  — toggle for another player.
//
// The target must also hold cultivation.admin, otherwise the toggle is refused.

public class BypassCmd extends AbstractCommand {

    public BypassCmd() {
        super("bypass", "server.commands.cultivation.admin.bypass.desc");
        // The targeted form is a child command, so "bypass player <name>" reaches PlayerVariant
        // while a bare "bypass" runs execute below.
        addSubCommand(new PlayerVariant());
        requirePermission("cultivation.admin");
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        return AdminTarget.onSelf(context, BypassCmd::apply);
    }

    // ── Handlers ──────────────────────────────────────────────────────────────

    private static final class PlayerVariant extends AbstractCommand {

        /**
         * Declared in a field initializer, so the argument is registered as soon as the superclass
         * constructor returns, before the constructor body runs.
         */
        private final RequiredArg<PlayerRef> playerArg = withRequiredArg("player", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);

        private PlayerVariant() {
            super("player", "server.commands.cultivation.admin.bypass.player.desc");
            requirePermission("cultivation.admin");
            setPermissionGroups(new String[0]);
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            // The resolved PlayerRef is read from the context on each run, so this field holds
            // only the argument definition and no per-call state.
            return AdminTarget.onPlayer(context, playerArg.get(context), BypassCmd::apply);
        }
    }

    // ── Shared implementation ─────────────────────────────────────────────────

    private static void apply(@Nonnull CommandContext context,
                              @Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref,
                              @Nonnull PlayerRef target,
                              boolean targetingSelf) {
        UUID uuid = target.getUuid();
        // Without a UUID there is no key for the bypass state, so the sender gets the no-component
        // message and nothing is toggled.
        if (uuid == null) {
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.noComponent")
                    .param("player", target.getUsername()));
            return;
        }

        // The target itself must hold the admin permission; otherwise the toggle is refused.
        if (!target.hasPermission(AdminBypass.PERMISSION)) {
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.bypassNoPermission")
                    .param("player", target.getUsername())
                    .param("permission", AdminBypass.PERMISSION));
            return;
        }

        // The returned boolean is the new state: true means bypass is now on, so a second call on
        // the same UUID switches it back off.
        boolean enabled = AdminBypass.toggle(uuid);

        target.sendMessage(Text.of(enabled
                ? "server.commands.cultivation.admin.playerMsg.bypassOn"
                : "server.commands.cultivation.admin.playerMsg.bypassOff"));
        // When targeting self, the sender already got the message above as the target, so a second
        // copy is skipped.
        if (!targetingSelf) {
            context.sendMessage(Text.of(enabled
                            ? "server.commands.cultivation.admin.playerMsg.bypassOnOther"
                            : "server.commands.cultivation.admin.playerMsg.bypassOffOther")
                    .param("player", target.getUsername()));
        }
        // Logged on every successful toggle, whether self or targeted.
        Cultivation.LOGGER.atInfo().log("Admin bypass %s for %s.",
                enabled ? "ENABLED" : "disabled", target.getUsername());
    }
}
