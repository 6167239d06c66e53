/*
 * Wraps the duel manager in player commands. Challenge, accept and decline each pass two players'
 * UUIDs to the manager; on success both sides are messaged, and any failure result goes through
 * one shared mapping to a message key. Challenge has a second usage variant that takes a wager,
 * and both forms end in the same helper, the plain one with a wager of 0. Run bare, the command
 * only shows usage and changes no state.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.Text;

// Duels are challenge-and-answer: `challenge <player> [wager]` posts one, `accept <player>` or `decline <player>` answers it.
public class DuelCmd extends AbstractPlayerCommand {

    public DuelCmd() {
        super("duel", "server.commands.cultivation.duel.desc");
        addSubCommand(new ChallengeCmd());
        addSubCommand(new AcceptCmd());
        addSubCommand(new DeclineCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        playerRef.sendMessage(Text.of("server.cultivation.duel.playerMsg.usage"));
    }

    private static final class ChallengeCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> playerArg =
                withRequiredArg("player", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);

        ChallengeCmd() {
            super("challenge", "server.commands.cultivation.duel.challenge.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
            // Adds the wager form as a usage variant; its constructor passes only a description,
            // so the variant has no name of its own.
            addUsageVariant(new ChallengeWithWagerCmd());
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The plain form posts the challenge with a wager of 0.
            challenge(playerRef, playerArg.get(commandContext), 0);
        }

        private static final class ChallengeWithWagerCmd extends AbstractPlayerCommand {
            /**
             * The variant declares its own player argument, since it does not share the outer
             * command's fields.
             */
            private final RequiredArg<PlayerRef> playerArg =
                    withRequiredArg("player", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);
            private final RequiredArg<Integer> wagerArg =
                    withRequiredArg("wager", "server.commands.cultivation.duel.arg.wager.desc", ArgTypes.INTEGER);

            ChallengeWithWagerCmd() {
                super("server.commands.cultivation.duel.challenge.desc");
                requirePermission("cultivation");
                setPermissionGroups("hytale:None");
            }

            @Override
            protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                                   @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
                // Negative wagers are raised to 0, e.g. -50 becomes 0; there is no upper limit
                // here, and the manager can answer WAGER_TOO_HIGH.
                challenge(playerRef, playerArg.get(commandContext), Math.max(0, wagerArg.get(commandContext)));
            }
        }
    }

    /**
     * Shared by both challenge forms: the manager validates and records the challenge, and only on
     * SUCCESS are both players told, each with the other's name and the wager.
     */
    private static void challenge(@Nonnull PlayerRef playerRef, @Nonnull PlayerRef target, int wager) {
        DuelManager.Result result = DuelManager.challenge(playerRef.getUuid(), target.getUuid(), wager);
        if (result != DuelManager.Result.SUCCESS) {
            sendError(playerRef, result);
            return;
        }
        playerRef.sendMessage(Text.of("server.cultivation.duel.playerMsg.challengeSent")
                .param("player", target.getUsername()).param("wager", wager));
        target.sendMessage(Text.of("server.cultivation.duel.playerMsg.challengeReceived")
                .param("player", playerRef.getUsername()).param("wager", wager));
    }

    private static final class AcceptCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> playerArg =
                withRequiredArg("player", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);

        AcceptCmd() {
            super("accept", "server.commands.cultivation.duel.accept.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The argument names the challenger, so the manager gets the answering player's UUID
            // first and the challenger's second.
            PlayerRef challenger = playerArg.get(commandContext);
            DuelManager.Result result = DuelManager.accept(playerRef.getUuid(), challenger.getUuid());
            if (result != DuelManager.Result.SUCCESS) {
                sendError(playerRef, result);
                return;
            }
            // Both players get the same started key, each with the other's name.
            playerRef.sendMessage(Text.of("server.cultivation.duel.playerMsg.started").param("player", challenger.getUsername()));
            challenger.sendMessage(Text.of("server.cultivation.duel.playerMsg.started").param("player", playerRef.getUsername()));
        }
    }

    private static final class DeclineCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> playerArg =
                withRequiredArg("player", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);

        DeclineCmd() {
            super("decline", "server.commands.cultivation.duel.decline.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            PlayerRef challenger = playerArg.get(commandContext);
            // Declining passes its arguments in the same order as accepting: the answering player
            // first.
            DuelManager.Result result = DuelManager.decline(playerRef.getUuid(), challenger.getUuid());
            if (result != DuelManager.Result.SUCCESS) {
                sendError(playerRef, result);
                return;
            }
            // Unlike accept, the two sides get different keys: one confirms the refusal, the other
            // reports it.
            playerRef.sendMessage(Text.of("server.cultivation.duel.playerMsg.youDeclined").param("player", challenger.getUsername()));
            challenger.sendMessage(Text.of("server.cultivation.duel.playerMsg.declined").param("player", playerRef.getUsername()));
        }
    }

    private static void sendError(@Nonnull PlayerRef playerRef, @Nonnull DuelManager.Result result) {
        // Any result not listed, SUCCESS included, falls back to the usage message; the callers
        // here never pass SUCCESS.
        String key = switch (result) {
            case DISABLED -> "server.cultivation.duel.playerMsg.disabled";
            case SELF -> "server.cultivation.duel.playerMsg.self";
            case ALREADY_DUELING -> "server.cultivation.duel.playerMsg.alreadyDueling";
            case TARGET_DUELING -> "server.cultivation.duel.playerMsg.targetDueling";
            case WAGER_TOO_HIGH -> "server.cultivation.duel.playerMsg.wagerTooHigh";
            case NO_CHALLENGE -> "server.cultivation.duel.playerMsg.noChallenge";
            default -> "server.cultivation.duel.playerMsg.usage";
        };
        playerRef.sendMessage(Text.of(key));
    }
}
