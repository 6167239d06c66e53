/*
 * Lets players make oaths of a chosen type to each other, and undo them, through OathManager. An
 * oath starts as an offer that the target accepts, and each subcommand calls one manager step and
 * relays the Result. Releasing an oath takes two calls to dissolve, one from each side. The first
 * call proposes and the second agrees, chosen by whether a dissolve offer is already pending.
 * Decline handles both a pending oath offer and a pending dissolve. Every refusal goes through
 * sendError, which maps the Result to a message key.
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

import plugin.siren.Utils.Oath.OathManager;
import plugin.siren.Utils.Oath.OathType;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

// Oaths are sworn offer-and-accept: `offer <player> <type>` sends one, `accept <player>` swears it.
// Both parties must `dissolve <player>` to release their oaths; `decline <player>` refuses an oath or a dissolving.
public class OathCmd extends AbstractPlayerCommand {

    /**
     * Registers the four subcommands. Each one carries the same permission settings as this parent
     * command.
     */
    public OathCmd() {
        super("oath", "server.commands.cultivation.oath.desc");
        addSubCommand(new OfferCmd());
        addSubCommand(new AcceptCmd());
        addSubCommand(new DissolveCmd());
        addSubCommand(new DeclineCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    /**
     * Runs when no subcommand is given and prints the usage text.
     */
    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        playerRef.sendMessage(Text.of("server.cultivation.oath.playerMsg.usage"));
    }

    /**
     * Sends an oath offer of the named type to the target player.
     */
    private static final class OfferCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> playerArg =
                withRequiredArg("player", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);
        private final RequiredArg<String> typeArg =
                withRequiredArg("type", "server.commands.cultivation.oath.arg.type.desc", ArgTypes.STRING);

        OfferCmd() {
            super("offer", "server.commands.cultivation.oath.offer.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            PlayerRef target = playerArg.get(commandContext);
            // An unrecognised type name comes back as null and is rejected before the manager is
            // called.
            OathType type = OathType.fromName(typeArg.get(commandContext));
            if (type == null) {
                playerRef.sendMessage(Text.of("server.cultivation.oath.playerMsg.unknownType"));
                return;
            }
            // A sect-loyalty oath is sworn to the offerer's own sect.
            Sect sect = SectManager.getSectOf(playerRef.getUuid());
            // The offerer's sect name goes with every offer, or null when the offerer has no sect.
            // The manager decides whether the oath type needs it, for example by answering
            // NO_SECT.
            OathManager.Result result = OathManager.offer(playerRef.getUuid(), target.getUuid(), type, 0,
                    sect == null ? null : sect.getName());
            if (result != OathManager.Result.SUCCESS) {
                sendError(playerRef, result);
                return;
            }
            // The oath is shown through its translation key, nested as a message parameter, so
            // each player sees the name in their own language.
            playerRef.sendMessage(Text.of("server.cultivation.oath.playerMsg.offerSent")
                    .param("player", target.getUsername()).param("oath", Text.of(type.getTranslationKey())));
            target.sendMessage(Text.of("server.cultivation.oath.playerMsg.offerReceived")
                    .param("player", playerRef.getUsername()).param("oath", Text.of(type.getTranslationKey())));
        }
    }

    /**
     * Swears the oath that the named player offered to the caller.
     */
    private static final class AcceptCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> playerArg =
                withRequiredArg("player", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);

        AcceptCmd() {
            super("accept", "server.commands.cultivation.oath.accept.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            PlayerRef offerer = playerArg.get(commandContext);
            // The pending offer's type is read before accept is called. The success messages below
            // use it after the call.
            OathType type = OathManager.getPendingOfferType(playerRef.getUuid(), offerer.getUuid());
            OathManager.Result result = OathManager.accept(playerRef.getUuid(), offerer.getUuid());
            if (result != OathManager.Result.SUCCESS) {
                sendError(playerRef, result);
                return;
            }
            // Both parties get the same sworn key, each with the other's name and the oath type.
            playerRef.sendMessage(Text.of("server.cultivation.oath.playerMsg.sworn")
                    .param("player", offerer.getUsername()).param("oath", Text.of(type.getTranslationKey())));
            offerer.sendMessage(Text.of("server.cultivation.oath.playerMsg.sworn")
                    .param("player", playerRef.getUsername()).param("oath", Text.of(type.getTranslationKey())));
        }
    }

    /**
     * One command handles both halves of a mutual release. Whether it proposes or agrees depends
     * on what the other party has already done.
     */
    private static final class DissolveCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> playerArg =
                withRequiredArg("player", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);

        DissolveCmd() {
            super("dissolve", "server.commands.cultivation.oath.dissolve.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            PlayerRef other = playerArg.get(commandContext);
            // The other party already proposed it: agreeing dissolves every oath between them.
            if (OathManager.hasPendingDissolveOffer(playerRef.getUuid(), other.getUuid())) {
                OathManager.Result result = OathManager.acceptDissolve(playerRef.getUuid(), other.getUuid());
                if (result != OathManager.Result.SUCCESS) {
                    sendError(playerRef, result);
                    return;
                }
                playerRef.sendMessage(Text.of("server.cultivation.oath.playerMsg.dissolved").param("player", other.getUsername()));
                other.sendMessage(Text.of("server.cultivation.oath.playerMsg.dissolved").param("player", playerRef.getUsername()));
                return;
            }
            // No proposal is pending from the other side, so the caller becomes the one proposing.
            // The other party must answer with dissolve or decline.
            OathManager.Result result = OathManager.offerDissolve(playerRef.getUuid(), other.getUuid());
            if (result != OathManager.Result.SUCCESS) {
                sendError(playerRef, result);
                return;
            }
            playerRef.sendMessage(Text.of("server.cultivation.oath.playerMsg.dissolveSent").param("player", other.getUsername()));
            other.sendMessage(Text.of("server.cultivation.oath.playerMsg.dissolveReceived").param("player", playerRef.getUsername()));
        }
    }

    private static final class DeclineCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> playerArg =
                withRequiredArg("player", "server.commands.argtype.player.desc", ArgTypes.PLAYER_REF);

        DeclineCmd() {
            super("decline", "server.commands.cultivation.oath.decline.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            PlayerRef offerer = playerArg.get(commandContext);
            // The oath offer is declined first. Only a NO_OFFER result falls through to declining
            // a dissolve proposal. For example, with just a dissolve pending, decline returns
            // NO_OFFER, then declineDissolve runs. Any other failure from the first call is
            // reported without trying the second.
            OathManager.Result result = OathManager.decline(playerRef.getUuid(), offerer.getUuid());
            if (result == OathManager.Result.NO_OFFER) {
                result = OathManager.declineDissolve(playerRef.getUuid(), offerer.getUuid());
            }
            if (result != OathManager.Result.SUCCESS) {
                sendError(playerRef, result);
                return;
            }
            // The same pair of messages is sent whether an oath offer or a dissolve proposal was
            // declined.
            playerRef.sendMessage(Text.of("server.cultivation.oath.playerMsg.youDeclined").param("player", offerer.getUsername()));
            offerer.sendMessage(Text.of("server.cultivation.oath.playerMsg.declined").param("player", playerRef.getUsername()));
        }
    }

    /**
     * Anything not listed, including SUCCESS, falls to the usage text.
     */
    private static void sendError(@Nonnull PlayerRef playerRef, @Nonnull OathManager.Result result) {
        String key = switch (result) {
            case DISABLED -> "server.cultivation.oath.playerMsg.disabled";
            case TYPE_DISABLED -> "server.cultivation.oath.playerMsg.typeDisabled";
            case SELF -> "server.cultivation.oath.playerMsg.self";
            case ALREADY_ACTIVE -> "server.cultivation.oath.playerMsg.alreadyActive";
            case NO_OFFER -> "server.cultivation.oath.playerMsg.noOffer";
            case NO_SECT -> "server.cultivation.oath.playerMsg.noSect";
            case COOLDOWN -> "server.cultivation.oath.playerMsg.cooldown";
            case NOT_BOUND -> "server.cultivation.oath.playerMsg.notBound";
            default -> "server.cultivation.oath.playerMsg.usage";
        };
        playerRef.sendMessage(Text.of(key));
    }
}
