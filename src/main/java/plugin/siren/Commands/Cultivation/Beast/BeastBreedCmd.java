/*
 * Runs the `breed` command, whose `offer`, `accept`, `decline` and `cancel` subcommands drive
 * breeding between two players' spirit beasts. `offer` and `decline` call BeastBreedingManager and
 * act on its result at once. `accept` gets its result later through a future, and only failures
 * are reported from here. Any non-success result from these three goes through sendError, which
 * turns it into a message key. `cancel` and the bare `breed` command skip the manager and read or
 * change the caller's own BreedingRitualComponent.
 */
package plugin.siren.Commands.Cultivation.Beast;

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

import plugin.siren.ECS.Components.BreedingRitualComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Beast.BeastBreedingManager;
import plugin.siren.Utils.Expedition.ExpeditionManager;
import plugin.siren.Utils.Text;

// Breeding rituals start from an accepted offer: `offer <player>` sends one, and
// `accept <player>` / `decline <player>` answer the offer from that player.
public class BeastBreedCmd extends AbstractPlayerCommand {

    /**
     * Each subcommand sets the same permission and groups as this parent.
     */
    public BeastBreedCmd() {
        super("breed", "server.commands.cultivation.beast.breed.desc");
        addSubCommand(new OfferCmd());
        addSubCommand(new AcceptCmd());
        addSubCommand(new DeclineCmd());
        addSubCommand(new CancelCmd());
        requirePermission("cultivation");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    /**
     * Checks run in order: feature disabled, caller away on an expedition, ritual in progress,
     * then usage. So an active ritual's status is only shown when the feature is on and the caller
     * is not away.
     */
    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        if (!BeastBreedingManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.disabled"));
            return;
        }
        if (ExpeditionManager.isAway(playerRef.getUuid())) {
            playerRef.sendMessage(ExpeditionManager.describeAway(playerRef.getUuid()));
            return;
        }
        BreedingRitualComponent ritual = store.getComponent(ref, BreedingRitualComponent.getComponentType());
        if (ritual != null && ritual.isActive()) {
            // A zero or negative target duration shows 0 rather than dividing by it. The ratio is
            // capped at 1, so progress past the target still reads 100: 45 of 60 seconds gives
            // 0.75, which is 75, and 70 of 60 gives 100.
            int percent = ritual.getTargetDurationSeconds() <= 0.0f ? 0
                    : Math.round(Math.min(1.0f, ritual.getProgressSeconds() / ritual.getTargetDurationSeconds()) * 100.0f);
            playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.ritualStatus")
                    .param("player", ritual.getPartnerName())
                    .param("percent", String.valueOf(percent)));
            return;
        }
        playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.usage"));
    }

    /**
     * Sends a breeding offer from the caller to the named player.
     */
    private static final class OfferCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> playerArg =
                withRequiredArg("player", "server.commands.cultivation.beast.breed.arg.player.desc", ArgTypes.PLAYER_REF);

        OfferCmd() {
            super("offer", "server.commands.cultivation.beast.breed.offer.desc");
            requirePermission("cultivation");
            setPermissionGroups(new String[]{"hytale:None"});
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The caller's checks (feature on, target online, owns a beast, not away) all pass
            // before the manager is asked. The target's beast and expedition state are not checked
            // here.
            if (!BeastBreedingManager.isEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.disabled"));
                return;
            }
            PlayerRef target = playerArg.get(commandContext);
            if (target == null || !target.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.targetOffline"));
                return;
            }
            SpiritBeastComponent beast = store.getComponent(ref, SpiritBeastComponent.getComponentType());
            if (beast == null || !beast.hasBeast()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.noBeastSelf"));
                return;
            }
            if (ExpeditionManager.isAway(playerRef.getUuid())) {
                playerRef.sendMessage(ExpeditionManager.describeAway(playerRef.getUuid()));
                return;
            }

            // Both players are passed by UUID, offerer first.
            BeastBreedingManager.Result result = BeastBreedingManager.offer(playerRef.getUuid(), target.getUuid());
            if (result != BeastBreedingManager.Result.SUCCESS) {
                sendError(playerRef, result);
                return;
            }
            // Each side is told, with the other player's name as the parameter.
            playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.offerSent")
                    .param("player", target.getUsername()));
            target.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.offerReceived")
                    .param("player", playerRef.getUsername()));
        }
    }

    /**
     * Answers an offer from the named player by starting the breeding. There is no enabled check
     * here; a DISABLED result from the manager is reported through sendError.
     */
    private static final class AcceptCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> playerArg =
                withRequiredArg("player", "server.commands.cultivation.beast.breed.arg.player.desc", ArgTypes.PLAYER_REF);

        AcceptCmd() {
            super("accept", "server.commands.cultivation.beast.breed.accept.desc");
            requirePermission("cultivation");
            setPermissionGroups(new String[]{"hytale:None"});
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            PlayerRef offerer = playerArg.get(commandContext);
            // Unlike decline, the offerer must still be online to accept.
            if (offerer == null || !offerer.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.targetOffline"));
                return;
            }
            if (ExpeditionManager.isAway(playerRef.getUuid())) {
                playerRef.sendMessage(ExpeditionManager.describeAway(playerRef.getUuid()));
                return;
            }
            // The caller is passed first here, as it is in offer. The result arrives later, when
            // the caller may have disconnected, so validity is checked again before replying. A
            // SUCCESS result sends nothing from this command.
            BeastBreedingManager.accept(playerRef.getUuid(), offerer.getUuid()).thenAccept(result -> {
                if (result != BeastBreedingManager.Result.SUCCESS && playerRef.isValid()) {
                    sendError(playerRef, result);
                }
            });
        }
    }

    /**
     * Rejects a pending offer from the named player.
     */
    private static final class DeclineCmd extends AbstractPlayerCommand {
        private final RequiredArg<PlayerRef> playerArg =
                withRequiredArg("player", "server.commands.cultivation.beast.breed.arg.player.desc", ArgTypes.PLAYER_REF);

        DeclineCmd() {
            super("decline", "server.commands.cultivation.beast.breed.decline.desc");
            requirePermission("cultivation");
            setPermissionGroups(new String[]{"hytale:None"});
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            PlayerRef offerer = playerArg.get(commandContext);
            // Only a missing argument is rejected. An offerer whose ref is no longer valid still
            // reaches decline, and the check further down decides whether they are told.
            if (offerer == null) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.targetOffline"));
                return;
            }
            BeastBreedingManager.Result result = BeastBreedingManager.decline(playerRef.getUuid(), offerer.getUuid());
            if (result != BeastBreedingManager.Result.SUCCESS) {
                sendError(playerRef, result);
                return;
            }
            playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.offerDeclined")
                    .param("player", offerer.getUsername()));
            // The caller is told in every case, but the offerer only if still connected.
            if (offerer.isValid()) {
                offerer.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.offerWasDeclined")
                        .param("player", playerRef.getUsername()));
            }
        }
    }

    /**
     * Stops the caller's active breeding ritual.
     */
    private static final class CancelCmd extends AbstractPlayerCommand {
        CancelCmd() {
            super("cancel", "server.commands.cultivation.beast.breed.cancel.desc");
            requirePermission("cultivation");
            setPermissionGroups(new String[]{"hytale:None"});
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            BreedingRitualComponent ritual = store.getComponent(ref, BreedingRitualComponent.getComponentType());
            if (ritual == null || !ritual.isActive()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.notBreeding"));
                return;
            }
            // Only the caller's own component is cleared, directly and without
            // BeastBreedingManager. The partner's ritual component is not touched here.
            ritual.clear();
            playerRef.sendMessage(Text.of("server.cultivation.beast.breed.playerMsg.cancelled"));
        }
    }

    /**
     * Maps a manager result to one message key. Paired offerer and accepter failures share a key,
     * except the beast checks: ACCEPTER_NO_BEAST reuses noBeastSelf because the accepter is the
     * one who issued `accept`. Any unlisted value falls back to the usage message.
     */
    private static void sendError(@Nonnull PlayerRef playerRef, @Nonnull BeastBreedingManager.Result result) {
        String key = switch (result) {
            case DISABLED -> "server.cultivation.beast.breed.playerMsg.disabled";
            case SELF -> "server.cultivation.beast.breed.playerMsg.self";
            case NO_OFFER -> "server.cultivation.beast.breed.playerMsg.noOffer";
            case OFFERER_OFFLINE, ACCEPTER_OFFLINE -> "server.cultivation.beast.breed.playerMsg.targetOffline";
            case OFFERER_NO_BEAST -> "server.cultivation.beast.breed.playerMsg.offererNoBeast";
            case ACCEPTER_NO_BEAST -> "server.cultivation.beast.breed.playerMsg.noBeastSelf";
            case OFFERER_ALREADY_BREEDING, ACCEPTER_ALREADY_BREEDING -> "server.cultivation.beast.breed.playerMsg.alreadyBreeding";
            case DIFFERENT_WORLDS -> "server.cultivation.beast.breed.playerMsg.differentWorlds";
            case NO_SHARED_PEN -> "server.cultivation.beast.breed.playerMsg.noSharedPen";
            case OFFERER_NOT_ENOUGH_QI, ACCEPTER_NOT_ENOUGH_QI -> "server.cultivation.beast.breed.playerMsg.notEnoughQi";
            case NO_ELIGIBLE_OFFSPRING -> "server.cultivation.beast.breed.playerMsg.noEligibleOffspring";
            case VETOED -> "server.cultivation.beast.breed.playerMsg.vetoed";
            case COOLDOWN -> "server.cultivation.beast.breed.playerMsg.cooldown";
            default -> "server.cultivation.beast.breed.playerMsg.usage";
        };
        playerRef.sendMessage(Text.of(key));
    }
}
