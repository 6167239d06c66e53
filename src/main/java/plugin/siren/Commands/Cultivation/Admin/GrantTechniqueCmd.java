/*
 * Admin command that gives techniques to the sender or to a named player, either one technique by
 * id or every comprehensible technique at once. The root command and its player subcommand each
 * parse their own arguments and go through AdminTarget.onSelf or AdminTarget.onPlayer to the
 * shared static apply. apply receives the store, the entity ref, the target PlayerRef and a flag
 * saying whether the sender is the target. Every write goes through TechniqueUnlockManager.grant,
 * and its boolean result decides which messages go to the target and to the sender.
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

// granttechnique <technique> [player] — teach a specific technique without a scroll.
// <technique> is the technique id; pass `all` as the technique to grant every comprehensible
// technique. Self-only or targeted; both require cultivation.admin and are gated by their
// respective leaf requirePermission()s.
//
//   granttechnique <technique>                  — grant to self.
//   granttechnique <technique> player <player>  — grant to another.
//   granttechnique all                          — grant every comprehensible technique.
//   granttechnique all player <player>          — the same, for another player.

public class GrantTechniqueCmd extends AbstractCommand {

    /** {@code <technique>} sentinel meaning "every comprehensible technique". */
    private static final String ALL = "all";

    /**
     * techniqueArg is declared below, but Java runs field initializers before this body, so the
     * argument is registered before the player subcommand is attached.
     */
    public GrantTechniqueCmd() {
        super("granttechnique", "server.commands.cultivation.admin.granttechnique.desc");
        addSubCommand(new PlayerVariant());
        requirePermission("cultivation.admin");
    }

    /**
     * Read only on the root path; the player subcommand registers and reads its own technique
     * argument.
     */
    private final RequiredArg<String> techniqueArg = withRequiredArg("technique", "server.commands.cultivation.admin.granttechnique.arg.technique.desc", ArgTypes.STRING);

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        // The technique id is read from the callback's context inside the lambda, after
        // AdminTarget has supplied the store, ref and target.
        return AdminTarget.onSelf(context,
                (ctx, store, ref, target, self) -> apply(ctx, store, ref, target, self, techniqueArg.get(ctx)));
    }

    // ── Handlers ──────────────────────────────────────────────────────────────

    private static final class PlayerVariant extends AbstractCommand {

        private final RequiredArg<String> techniqueArg = withRequiredArg("technique", "server.commands.cultivation.admin.granttechnique.arg.technique.desc", ArgTypes.STRING);
        private final RequiredArg<PlayerRef> playerArg = withRequiredArg("player", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);

        /**
         * Reached as granttechnique <technique> player <player>. It repeats the cultivation.admin
         * requirement and sets an empty permission group array.
         */
        private PlayerVariant() {
            super("player", "server.commands.cultivation.admin.granttechnique.player.desc");
            requirePermission("cultivation.admin");
            setPermissionGroups(new String[0]);
        }

        @Nonnull
        @Override
        protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
            // playerArg is resolved here and handed to onPlayer, while the technique id is read
            // inside the callback, as on the root path.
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
        // Bulk "all" mode: rather than resolving by id, grant every comprehensible technique,
        // each through TechniqueUnlockManager.grant, and report how many were newly granted.
        if (ALL.equalsIgnoreCase(techniqueId.trim())) {
            // The match above trims and ignores case, so " All " also selects this mode, and no
            // technique whose id is all can be granted singly.
            int granted = 0;
            // The comprehensible techniques are copied into an array before the first grant runs.
            // Each grant gets a null message key, and one summary follows instead. Example: if
            // grant returns false for two of five techniques, the count is 3.
            for (Technique t : TechniqueUnlockManager.getComprehensible(store, ref)
                    .toArray(Technique[]::new)) {
                if (TechniqueUnlockManager.grant(store, ref, target, t, null)) granted++;
            }
            // Sent to the target even when the count is 0.
            target.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.techniquesGranted")
                    .param("count", String.valueOf(granted)));
            // Only sent when another player was targeted; in the self case the sender already
            // received the target message.
            if (!targetingSelf) {
                context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.techniquesGrantConfirm")
                        .param("player", target.getUsername())
                        .param("count", String.valueOf(granted)));
            }
            return;
        }

        // The id is passed untrimmed here, unlike the all check. A null result means no technique
        // matched, and nothing is granted.
        Technique technique = Technique.fromId(techniqueId);
        if (technique == null) {
            context.sendMessage(Text.of("server.cultivation.technique.playerMsg.unknown"));
            return;
        }
        // The taught message key is handed to grant rather than sent from here. A false result is
        // reported to the sender as already known and ends the command without a confirmation.
        if (!TechniqueUnlockManager.grant(store, ref, target, technique,
                "server.cultivation.technique.playerMsg.taught")) {
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.techniqueAlreadyKnown")
                    .param("player", target.getUsername())
                    .param("technique", technique.toNameMessage()));
            return;
        }
        if (!targetingSelf) {
            context.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.techniqueGrantConfirm")
                    .param("player", target.getUsername())
                    .param("technique", technique.toNameMessage()));
        }
    }
}
