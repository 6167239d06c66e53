/*
 * Releases the player's bonded beast in two steps. The bare command checks for a beast and an
 * active expedition and only asks for confirmation, naming the beast and its realm. The confirm
 * subcommand repeats those checks itself, because it can be typed without the bare step and no
 * state passes between the two. It then asks listeners whether the dismissal may go ahead,
 * dismisses and releases the beast, replies, and fires the post-dismiss event.
 */
package plugin.siren.Commands.Cultivation.Beast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.BeastEvents;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Expedition.ExpeditionManager;
import plugin.siren.Utils.Text;

/**
 * {@code release} — releases the bonded beast. The bare form only asks for
 * confirmation, {@code confirm} does the work. Blocked while the beast is out on
 * an expedition.
 */
public class BeastReleaseCmd extends AbstractPlayerCommand {

    public BeastReleaseCmd() {
        super("release", "server.commands.cultivation.beast.release.desc");
        addSubCommand(new ConfirmCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // getOrCreate always returns a component, so hasBeast is what separates a player with no
        // bonded beast.
        SpiritBeastComponent beast = BeastManager.getOrCreate(store, ref);
        if (!beast.hasBeast()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.none"));
            return;
        }
        if (ExpeditionManager.isAway(playerRef.getUuid())) {
            playerRef.sendMessage(ExpeditionManager.describeAway(playerRef.getUuid()));
            return;
        }
        // The realm shown is the beast's own, read from the component, not from its species.
        playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.releaseConfirm")
                .param("beast", BeastManager.nameOf(beast))
                .param("realm", Text.of(beast.getRealm().getTranslationKey())));
    }

    /** {@code release confirm} — performs the release. */
    private static final class ConfirmCmd extends AbstractPlayerCommand {

        private ConfirmCmd() {
            super("confirm", "server.commands.cultivation.beast.release.confirm.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The checks are repeated here because confirm can run without the bare command ever
            // being typed, or after the beast has left on an expedition in between.
            SpiritBeastComponent beast = BeastManager.getOrCreate(store, ref);
            if (!beast.hasBeast()) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.none"));
                return;
            }
            if (ExpeditionManager.isAway(playerRef.getUuid())) {
                playerRef.sendMessage(ExpeditionManager.describeAway(playerRef.getUuid()));
                return;
            }
            // Captured before release so the message can still name the beast.
            Message name = BeastManager.nameOf(beast);
            // A vetoed release returns without sending any message, unlike the expedition and
            // mount commands, which reply with a blocked message.
            if (!BeastEvents.firePreBeastDismiss(new BeastEvents.PreBeastDismissEvent(
                    ref, playerRef, BeastEvents.DismissReason.RELEASED))) {
                return;
            }
            // The beast is dismissed before release() runs, and the post-dismiss event fires only
            // after the player has been told.
            BeastManager.dismiss(store, beast);
            beast.release();
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.released").param("beast", name));
            BeastEvents.fireBeastDismiss(new BeastEvents.BeastDismissEvent(
                    ref, playerRef, BeastEvents.DismissReason.RELEASED));
        }
    }
}
