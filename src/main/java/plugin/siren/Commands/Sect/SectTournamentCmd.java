/*
 * Handles the sect tournament command and its status and start subcommands for players. The bare
 * command and the status subcommand both call the shared static status method, so they always
 * report the same thing. Status checks three things in order: whether tournaments are enabled, the
 * player's sect, and that sect's active tournament. It stops at the first check that fails. Start
 * hands the player's UUID to TournamentManager and reports back only when the result is not
 * SUCCESS.
 */
package plugin.siren.Commands.Sect;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Tournament.SectTournament;
import plugin.siren.Utils.Tournament.TournamentManager;

/** {@code /sect tournament} — inspect or start a sect tournament. */
public class SectTournamentCmd extends AbstractPlayerCommand {

    /**
     * Each of the three command nodes sets the same permission and permission group. Changing one
     * of them without the others would give the subcommands different access from the parent.
     */
    public SectTournamentCmd() {
        super("tournament", "server.commands.sect.tournament.desc");
        this.addSubCommand(new StatusCmd());
        this.addSubCommand(new StartCmd());
        this.requirePermission("cultivation.sect");
        this.setPermissionGroups("hytale:None");
    }

    // /sect tournament [status]

    @Override
    protected void execute(
            @Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // With no subcommand given, the command falls through to the same status report as the
        // status subcommand.
        status(playerRef);
    }

    // ---- /sect tournament status -------------------------------------------------

    private static final class StatusCmd extends AbstractPlayerCommand {

        private StatusCmd() {
            super("status", "server.commands.sect.tournament.status.desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(
                @Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            SectTournamentCmd.status(playerRef);
        }
    }

    /**
     * Each failed check sends exactly one message and returns, so a disabled system or a player
     * without a sect never reaches the tournament lookup.
     */
    private static void status(@Nonnull PlayerRef playerRef) {
        if (!TournamentManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.sect.tournament.playerMsg.disabled"));
            return;
        }
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        if (sect == null) {
            SectMessages.sendError(playerRef, SectManager.Result.NOT_IN_SECT);
            return;
        }
        SectTournament tournament = TournamentManager.getActiveTournament(sect);
        if (tournament == null) {
            playerRef.sendMessage(Text.of("server.commands.sect.tournament.playerMsg.statusNone"));
            // The cooldown is looked up by sect name rather than by the player's UUID. It is shown
            // only when a positive amount is left.
            long cooldown = TournamentManager.getCooldownRemainingMillis(sect.getName());
            if (cooldown > 0L) {
                // Integer division drops the seconds. For example, 5,430,000 ms gives 5,430,000 /
                // 3,600,000 = 1 hour, and the remainder of 1,830,000 / 60,000 gives 30 minutes.
                playerRef.sendMessage(Text.of("server.commands.sect.tournament.playerMsg.statusCooldown")
                        .param("hours", String.valueOf(cooldown / 3_600_000L))
                        .param("minutes", String.valueOf((cooldown % 3_600_000L) / 60_000L)));
            }
            return;
        }

        playerRef.sendMessage(Text.of("server.commands.sect.tournament.playerMsg.statusRunning")
                .param("round", String.valueOf(tournament.getRound()))
                .param("remaining", String.valueOf(tournament.getAliveCount())));

        // When the player has no pending match, the Optional is empty and only the round line is
        // sent.
        TournamentManager.getPendingOpponent(playerRef.getUuid()).ifPresent(opponentId -> {
            PlayerRef opponent = Universe.get().getPlayer(opponentId);
            // If the opponent is not found or their ref is invalid, the raw UUID string is shown
            // instead of a username.
            String opponentName = opponent != null && opponent.isValid() ? opponent.getUsername() : opponentId.toString();
            playerRef.sendMessage(Text.of("server.commands.sect.tournament.playerMsg.statusYourMatch")
                    .param("opponent", opponentName));
        });
    }

    // ---- /sect tournament start --------------------------------------------------

    private static final class StartCmd extends AbstractPlayerCommand {

        private StartCmd() {
            super("start", "server.commands.sect.tournament.start.desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(
                @Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Nothing is sent from here on success. Every other Result goes to SectMessages to be
            // turned into an error message.
            TournamentManager.Result result = TournamentManager.start(playerRef.getUuid());
            if (result != TournamentManager.Result.SUCCESS) {
                SectMessages.sendTournamentError(playerRef, result);
            }
        }
    }
}
