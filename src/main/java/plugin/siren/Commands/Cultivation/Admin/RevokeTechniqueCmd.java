/*
 * Admin command that removes one technique, by id, from the sender or from a named player. The
 * root command and its player subcommand each register their own arguments and go through
 * AdminTarget.onSelf or AdminTarget.onPlayer to the shared static apply. apply resolves the id
 * with Technique.fromId and removes the technique with TechniqueUnlockManager.revoke. There is no
 * bulk mode: the text all is looked up like any other id.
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

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.TechniqueUnlockManager;
import plugin.siren.Utils.Text;

// revoketechnique <technique> [player] — inverse of granttechnique. Self-only or targeted; both
// require cultivation.admin and are gated by their respective leaf requirePermission()s.
//
//   revoketechnique <technique>                  — revoke from self.
//   revoketechnique <technique> player <player>  — revoke from another.

public class RevokeTechniqueCmd extends AbstractCommand {

    /**
     * techniqueArg is declared below, but it is initialized before this body runs, so it is
     * registered ahead of the player subcommand.
     */
    public RevokeTechniqueCmd() {
        super("revoketechnique", "server.commands.cultivation.admin.revoketechnique.desc");
        addSubCommand(new PlayerVariant());
        requirePermission("cultivation.admin");
    }

    private final RequiredArg<String> techniqueArg = withRequiredArg("technique", "server.commands.cultivation.admin.revoketechnique.arg.technique.desc", ArgTypes.STRING);

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        return AdminTarget.onSelf(context,
                (ctx, store, ref, target, self) -> apply(ctx, store, ref, target, self, techniqueArg.get(ctx)));
    }

    // ── Handlers ──────────────────────────────────────────────────────────────

    private static final class PlayerVariant extends AbstractCommand {

        /**
         * This subcommand registers its own technique argument through its own withRequiredArg
         * call; the root's techniqueArg is not read on this path.
         */
        private final RequiredArg<String> techniqueArg = withRequiredArg("technique", "server.commands.cultivation.admin.revoketechnique.arg.technique.desc", ArgTypes.STRING);
        private final RequiredArg<PlayerRef> playerArg = withRequiredArg("player", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);

        /**
         * Reached as revoketechnique <technique> player <player>. It repeats the cultivation.admin
         * requirement and sets an empty permission group array.
         */
        private PlayerVariant() {
            super("player", "server.commands.cultivation.admin.revoketechnique.player.desc");
            requirePermission("cultivation.admin");
            setPermissionGroups(new String[0]);
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            return AdminTarget.onPlayer(context, playerArg.get(context),
                    (ctx, store, ref, target, self) -> apply(ctx, store, ref, target, self, techniqueArg.get(ctx)));
        }
    }

    // ── Shared implementation ─────────────────────────────────────────────────

    private static void apply(@Nonnull CommandContext context,
                              @Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref,
                              @Nonnull PlayerRef target,
                              boolean targetingSelf,
                              @Nonnull String techniqueId) {
        // An unknown id is reported to the sender and ends the command before revoke is called.
        Technique technique = Technique.fromId(techniqueId);
        if (technique == null) {
            context.sendMessage(Text.of("server.cultivation.technique.playerMsg.unknown"));
            return;
        }
        // revoke returns false when the target does not know the technique.
        if (!TechniqueUnlockManager.revoke(store, ref, technique)) {
            // Goes to the sender only; the target is not told when nothing was removed.
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.techniqueNotKnown")
                    .param("player", target.getUsername())
                    .param("technique", technique.toNameMessage()));
            return;
        }
        // Unlike grant, revoke takes no message key, so the forgotten notice is sent to the target
        // here, and only after a successful removal.
        target.sendMessage(Text.of("server.cultivation.technique.playerMsg.forgotten")
                .param("technique", technique.toNameMessage()));
        // The confirmation goes to the sender only when the sender is not also the target, who has
        // just received the forgotten message.
        if (!targetingSelf) {
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.techniqueRevokeConfirm")
                    .param("player", target.getUsername())
                    .param("technique", technique.toNameMessage()));
        }
    }
}
