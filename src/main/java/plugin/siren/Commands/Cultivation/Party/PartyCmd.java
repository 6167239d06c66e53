/*
 * Lets a player see their party and manage it, using PartyManager for all membership state. The
 * bare command lists the party's size, leader and members, naming offline players by UUID. The
 * invite, accept, decline, leave and disband subcommands each make one PartyManager call. Any
 * result other than SUCCESS goes to reportFailure, which sends the message for it. Invites are
 * keyed by the inviter, so accept and decline name the player who sent the invite.
 */
package plugin.siren.Commands.Cultivation.Party;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Party.Party;
import plugin.siren.Utils.Party.PartyManager;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation party} — shows the caller's party; {@code invite <player>},
 * {@code accept <player>}, {@code decline <player>}, {@code leave} and {@code disband} manage it
 * through {@link PartyManager}.
 */
public class PartyCmd extends AbstractPlayerCommand {

    /**
     * Registers the five subcommands. Each one repeats the same permission settings as this parent
     * command.
     */
    public PartyCmd() {
        super("party", "server.commands.cultivation.party.desc");
        addSubCommand(new InviteCmd());
        addSubCommand(new AcceptCmd());
        addSubCommand(new DeclineCmd());
        addSubCommand(new LeaveCmd());
        addSubCommand(new DisbandCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    /**
     * With no subcommand, this shows the caller's party instead of a usage text.
     */
    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        Party party = PartyManager.getParty(playerRef.getUuid());
        if (party == null) {
            playerRef.sendMessage(Text.of("server.cultivation.party.playerMsg.noParty"));
            return;
        }
        // One header line carries the size and the leader, then one line is sent per member from
        // getMembers.
        playerRef.sendMessage(Text.of("server.cultivation.party.playerMsg.header")
                .param("size", party.size())
                .param("leader", nameOf(party.getLeaderUuid())));
        for (UUID member : party.getMembers()) {
            playerRef.sendMessage(Text.of("server.cultivation.party.playerMsg.memberEntry")
                    .param("player", nameOf(member)));
        }
    }

    /**
     * Players who are offline or no longer valid are shown by their UUID string instead of a
     * username.
     */
    private static String nameOf(@Nonnull UUID uuid) {
        PlayerRef player = Universe.get().getPlayer(uuid);
        return player != null && player.isValid() ? player.getUsername() : uuid.toString();
    }

    /** Tells the player why a party action was refused, or nothing on success. */
    private static void reportFailure(@Nonnull PlayerRef playerRef, @Nonnull PartyManager.Result result) {
        // There is no default branch, so Java requires every Result constant to be listed here. A
        // new constant will not compile until it is mapped. SUCCESS maps to null so nothing is
        // sent, and NOT_PARTIED reuses the noParty key.
        String key = switch (result) {
            case SUCCESS -> null;
            case DISABLED -> "server.cultivation.party.playerMsg.disabled";
            case SELF -> "server.cultivation.party.playerMsg.self";
            case NOT_LEADER -> "server.cultivation.party.playerMsg.notLeader";
            case ALREADY_PARTIED -> "server.cultivation.party.playerMsg.alreadyPartied";
            case PARTY_FULL -> "server.cultivation.party.playerMsg.partyFull";
            case INVITE_PENDING -> "server.cultivation.party.playerMsg.invitePending";
            case NO_INVITE -> "server.cultivation.party.playerMsg.noInvite";
            case NOT_PARTIED -> "server.cultivation.party.playerMsg.noParty";
        };
        if (key != null) playerRef.sendMessage(Text.of(key));
    }

    /**
     * Invites the target into the caller's party. Both players are told on success.
     */
    private static final class InviteCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> targetArg = withRequiredArg("player",
                "server.commands.cultivation.party.invite.arg.player.desc", ArgTypes.PLAYER_REF);

        private InviteCmd() {
            super("invite", "server.commands.cultivation.party.invite.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            PlayerRef target = targetArg.get(commandContext);
            // Cases such as NOT_LEADER, PARTY_FULL, ALREADY_PARTIED and INVITE_PENDING come back
            // as results, not exceptions.
            PartyManager.Result result = PartyManager.invite(playerRef.getUuid(), target.getUuid());
            if (result != PartyManager.Result.SUCCESS) {
                reportFailure(playerRef, result);
                return;
            }
            playerRef.sendMessage(Text.of("server.cultivation.party.playerMsg.inviteSent")
                    .param("player", target.getUsername()));
            target.sendMessage(Text.of("server.cultivation.party.playerMsg.inviteReceived")
                    .param("player", playerRef.getUsername()));
        }
    }

    /**
     * Joins the party of the player who sent the invite.
     */
    private static final class AcceptCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> inviterArg = withRequiredArg("player",
                "server.commands.cultivation.party.accept.arg.player.desc", ArgTypes.PLAYER_REF);

        private AcceptCmd() {
            super("accept", "server.commands.cultivation.party.accept.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            PlayerRef inviter = inviterArg.get(commandContext);
            // The argument is the inviter, which identifies the invite being accepted.
            PartyManager.Result result = PartyManager.accept(playerRef.getUuid(), inviter.getUuid());
            if (result != PartyManager.Result.SUCCESS) {
                reportFailure(playerRef, result);
                return;
            }
            // The party is looked up again after joining. If none is found, the command returns
            // without any message.
            Party party = PartyManager.getParty(playerRef.getUuid());
            if (party == null) return;
            // The join notice goes to each member of the caller's party who is online now. Offline
            // members are skipped, not queued.
            for (UUID member : party.getMembers()) {
                PlayerRef online = Universe.get().getPlayer(member);
                if (online != null && online.isValid()) {
                    online.sendMessage(Text.of("server.cultivation.party.playerMsg.joined")
                            .param("player", playerRef.getUsername()));
                }
            }
        }
    }

    /**
     * Refuses the invite sent by the named player.
     */
    private static final class DeclineCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> inviterArg = withRequiredArg("player",
                "server.commands.cultivation.party.decline.arg.player.desc", ArgTypes.PLAYER_REF);

        private DeclineCmd() {
            super("decline", "server.commands.cultivation.party.decline.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            PlayerRef inviter = inviterArg.get(commandContext);
            // On success only the decliner gets a message. The inviter is not told.
            PartyManager.Result result = PartyManager.decline(playerRef.getUuid(), inviter.getUuid());
            if (result != PartyManager.Result.SUCCESS) {
                reportFailure(playerRef, result);
                return;
            }
            playerRef.sendMessage(Text.of("server.cultivation.party.playerMsg.declined")
                    .param("player", inviter.getUsername()));
        }
    }

    /**
     * Removes the caller from their party. Whether that is allowed is up to PartyManager's result.
     */
    private static final class LeaveCmd extends AbstractPlayerCommand {
        private LeaveCmd() {
            super("leave", "server.commands.cultivation.party.leave.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // NOT_PARTIED is shown with the same noParty message that the bare command uses.
            PartyManager.Result result = PartyManager.leave(playerRef.getUuid());
            if (result != PartyManager.Result.SUCCESS) {
                reportFailure(playerRef, result);
                return;
            }
            playerRef.sendMessage(Text.of("server.cultivation.party.playerMsg.left"));
        }
    }

    /**
     * Breaks up the caller's party. PartyManager can refuse with NOT_LEADER or NOT_PARTIED.
     */
    private static final class DisbandCmd extends AbstractPlayerCommand {
        private DisbandCmd() {
            super("disband", "server.commands.cultivation.party.disband.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Only the caller is messaged here. Other members get no notice from this command.
            PartyManager.Result result = PartyManager.disband(playerRef.getUuid());
            if (result != PartyManager.Result.SUCCESS) {
                reportFailure(playerRef, result);
                return;
            }
            playerRef.sendMessage(Text.of("server.cultivation.party.playerMsg.disbanded"));
        }
    }
}
