/*
 * Runs a player's expedition commands: sending the bonded beast away, checking on the trip, and
 * collecting its rewards. The parent command only registers three inner subcommands; typed bare,
 * it falls through to the same static status routine the status subcommand uses. Sending checks
 * the beast and expedition features, the beast, an existing trip and the type, then dismisses a
 * summoned beast under a veto before calling ExpeditionManager.send. Claiming hands everything to
 * ExpeditionManager.claim and turns the returned outcome into one or more messages. Trip state is
 * looked up in ExpeditionManager by the player's UUID.
 */
package plugin.siren.Commands.Cultivation.Beast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import plugin.siren.API.BeastEvents;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Expedition.ExpeditionManager;
import plugin.siren.Utils.Expedition.ExpeditionType;
import plugin.siren.Utils.Text;

/**
 * The {@code expedition} command group (alias {@code expeditions}), split into a send,
 * status, and claim action each handled by its own inner command.
 *
 * <ul>
 *   <li>{@code send <type>} — dispatch the bonded beast on an expedition of that
 *       {@linkplain ExpeditionType type}. A summoned beast is dismissed first.</li>
 *   <li>{@code status} — show the expedition in progress, if any.</li>
 *   <li>{@code claim} — collect the expedition rewards.</li>
 * </ul>
 */
public class BeastExpeditionCmd extends AbstractPlayerCommand {

    /**
     * Registering the inner commands here lets the framework route "expedition send", "status" and
     * "claim" to them; each one also sets the same permission node and group on itself.
     */
    public BeastExpeditionCmd() {
        super("expedition", "server.commands.cultivation.beast.expedition.desc");
        addAliases("expeditions");
        addSubCommand(new SendCmd());
        addSubCommand(new StatusCmd());
        addSubCommand(new ClaimCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    /**
     * No feature or beast check is made here because sendStatus performs its own enabled check.
     */
    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Reached when someone types "expedition" with no further argument — show the
        // current status rather than the generic subcommand listing.
        StatusCmd.sendStatus(store, ref, playerRef);
    }

    // ---------------------------------------------------------------- expedition send <type>

    private static final class SendCmd extends AbstractPlayerCommand {

        /**
         * Read as a free-form string, so the argument parser accepts any word; an unknown name is
         * only caught when ExpeditionManager.getType returns null, and the reply then lists the
         * valid ids.
         */
        private final RequiredArg<String> typeArg = withRequiredArg(
                "type", "server.commands.cultivation.beast.expedition.send.arg.type.desc",
                ArgTypes.STRING);

        private SendCmd() {
            super("send", "server.commands.cultivation.beast.expedition.send.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

            // The general beast switch is tested before the expedition switch, so when both are
            // off the player sees the broader message.
            if (!BeastManager.isEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.disabled"));
                return;
            }
            if (!ExpeditionManager.isEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.disabled"));
                return;
            }

            // getOrCreate gives a component even for a player who never bonded, so hasBeast, not a
            // null test, tells whether there is a beast to send.
            SpiritBeastComponent beast = BeastManager.getOrCreate(store, ref);
            if (!beast.hasBeast()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.none"));
                return;
            }
            // Checked before the type is read, so a player whose beast is already away gets the
            // trip description even when the type typed is invalid.
            if (ExpeditionManager.isAway(playerRef.getUuid())) {
                playerRef.sendMessage(ExpeditionManager.describeAway(playerRef.getUuid()));
                return;
            }

            String typeInput = typeArg.get(commandContext);
            ExpeditionType type = ExpeditionManager.getType(typeInput);
            if (type == null) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.unknownType")
                        .param("types", knownTypeNames()));
                return;
            }

            // A summoned beast is dismissed before it leaves; listeners may veto this.
            if (beast.isSummoned()) {
                // A false return means a listener vetoed the dismissal; nothing has been changed
                // yet, so the send is abandoned. The post-dismiss event fires only after the
                // dismissal has actually run.
                if (!BeastEvents.firePreBeastDismiss(new BeastEvents.PreBeastDismissEvent(ref, playerRef,
                        BeastEvents.DismissReason.EXPEDITION))) {
                    playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.blocked"));
                    return;
                }
                BeastManager.dismiss(store, beast);
                BeastEvents.fireBeastDismiss(new BeastEvents.BeastDismissEvent(ref, playerRef,
                        BeastEvents.DismissReason.EXPEDITION));
            }

            // Each failure result is answered with the same message as the matching pre-check
            // above, so the player sees a consistent reply whether the check or the send itself
            // refused.
            ExpeditionManager.SendResult result = ExpeditionManager.send(
                    playerRef.getUuid(), beast, type.getId());
            switch (result) {
                // Hours are whole hours, truncated: a duration of 5,400,000 ms (1.5 h) is shown as
                // 1, and anything under an hour as 0.
                case SUCCESS -> playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.sent")
                        .param("beast", BeastManager.nameOf(beast))
                        .param("type", Text.of(type.getTranslationKey()))
                        .param("hours", String.valueOf(type.getDurationMillis() / 3_600_000L)));
                case DISABLED -> playerRef.sendMessage(
                        Text.of("server.cultivation.beast.expedition.playerMsg.disabled"));
                case ALREADY_AWAY -> playerRef.sendMessage(
                        ExpeditionManager.describeAway(playerRef.getUuid()));
                case NO_BEAST -> playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.none"));
                case UNKNOWN_TYPE -> playerRef.sendMessage(
                        Text.of("server.cultivation.beast.expedition.playerMsg.unknownType")
                        .param("types", knownTypeNames()));
                // Any other result sends no message at all.
                default -> {
                }
            }
        }

        /**
         * Joins every configured type id with ", ": ids a and b give "a, b", and no types give an
         * empty string.
         */
        private static String knownTypeNames() {
            List<String> ids = ExpeditionManager.getAllTypes().stream()
                    .<String>map(ExpeditionType::getId).collect(Collectors.toList());
            return String.join(", ", ids);
        }
    }

    // ---------------------------------------------------------------- expedition status

    private static final class StatusCmd extends AbstractPlayerCommand {

        private StatusCmd() {
            super("status", "server.commands.cultivation.beast.expedition.status.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            sendStatus(store, ref, playerRef);
        }

        /** Shared by {@code expedition status} and a bare {@code expedition}. */
        private static void sendStatus(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                       @Nonnull PlayerRef playerRef) {
            // The feature switch is checked first; only when a trip exists is describeAway asked
            // for its text, otherwise the player gets the "none active" message.
            if (!ExpeditionManager.isEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.disabled"));
                return;
            }
            if (!ExpeditionManager.isAway(playerRef.getUuid())) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.noneActive"));
                return;
            }
            playerRef.sendMessage(ExpeditionManager.describeAway(playerRef.getUuid()));
        }
    }

    // ---------------------------------------------------------------- expedition claim

    private static final class ClaimCmd extends AbstractPlayerCommand {

        private ClaimCmd() {
            super("claim", "server.commands.cultivation.beast.expedition.claim.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Fetched before the claim so a successful reply can still name the beast.
            SpiritBeastComponent beast = BeastManager.getOrCreate(store, ref);
            // The outcome's kind picks the reply; only SUCCESS uses the delivery counts, and
            // NOT_READY uses the remaining time.
            ExpeditionManager.ClaimOutcome outcome = ExpeditionManager.claim(
                    playerRef.getUuid(), store, ref, playerRef);

            switch (outcome.kind()) {
                case DISABLED -> playerRef.sendMessage(
                        Text.of("server.cultivation.beast.expedition.playerMsg.disabled"));
                case NO_EXPEDITION -> playerRef.sendMessage(
                        Text.of("server.cultivation.beast.expedition.playerMsg.noneActive"));
                case TYPE_GONE -> playerRef.sendMessage(
                        Text.of("server.cultivation.beast.expedition.playerMsg.typeGone"));
                // Remaining time is split into whole hours and leftover minutes: 5,400,000 ms
                // gives 1 hour and (5,400,000 % 3,600,000) / 60,000 = 30 minutes. A missing type
                // becomes an empty raw message rather than a null parameter.
                case NOT_READY -> playerRef.sendMessage(
                        Text.of("server.cultivation.beast.expedition.playerMsg.notReady")
                        .param("type", outcome.type() == null
                                ? Message.raw("") : Text.of(outcome.type().getTranslationKey()))
                        .param("hours", String.valueOf(outcome.remainingMillis() / 3_600_000L))
                        .param("minutes", String.valueOf((outcome.remainingMillis() % 3_600_000L) / 60_000L)));
                // Any kind not listed below falls to the empty default and sends nothing.
                case SUCCESS -> sendClaimResult(playerRef, outcome, beast);
                default -> {
                }
            }
        }

        /**
         * Message the player about the result of a {@code claim} call — what was
         * delivered, what is still held back, and whether the claim is complete.
         */
        private static void sendClaimResult(@Nonnull PlayerRef playerRef,
                                            @Nonnull ExpeditionManager.ClaimOutcome outcome,
                                            @Nonnull SpiritBeastComponent beast) {
            // Only reported when something was delivered or XP was granted by this call.
            if (outcome.itemsDelivered() > 0 || outcome.manualDelivered() || outcome.xpGrantedThisCall()) {
                // A null reward item id is passed as an empty string; XP is rounded to the nearest
                // whole number, so 12.5 shows as 13.
                playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.claimed")
                        .param("type", outcome.type() == null
                                ? Message.raw("") : Text.of(outcome.type().getTranslationKey()))
                        .param("count", String.valueOf(outcome.itemsDelivered()))
                        .param("item", outcome.rewardItemId() == null ? "" : outcome.rewardItemId())
                        .param("xp", String.valueOf(Math.round(outcome.xpAmount())))
                        .param("beast", BeastManager.nameOf(beast)));
            }
            // Manual delivery gets its own message.
            if (outcome.manualDelivered()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.claimedManual"));
            }

            // Shown only while at least one reward is still held back.
            if (outcome.itemsHeldBack() > 0 || outcome.manualHeldBack()) {
                // The manual flag is passed as "1" or "0" for the message template; the item count
                // and id are the same fields used in the claimed message.
                playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.heldBack")
                        .param("count", String.valueOf(outcome.itemsHeldBack()))
                        .param("item", outcome.rewardItemId() == null ? "" : outcome.rewardItemId())
                        .param("manual", outcome.manualHeldBack() ? "1" : "0"));
            }

            // Checked independently of the messages above, so one successful claim can send up to
            // four messages: claimed, manual, held back and complete.
            if (outcome.fullyComplete()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.expedition.playerMsg.claimComplete"));
            }
        }
    }
}
