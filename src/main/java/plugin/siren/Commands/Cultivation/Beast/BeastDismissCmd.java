/*
 * Lets a player send back their summoned spirit beast with `dismiss` or its alias `recall`. It
 * checks in order that the player has a beast, is not away on an expedition and has the beast
 * summoned. A pre-dismiss event may then veto it. After that BeastManager.dismiss runs, the player
 * is told, and the post-dismiss event fires, both tagged DISMISSED.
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

public class BeastDismissCmd extends AbstractPlayerCommand {

    public BeastDismissCmd() {
        super("dismiss", "server.commands.cultivation.beast.dismiss.desc");
        addAliases("recall");
        requirePermission("cultivation");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // getOrCreate yields a component even for players without one, so hasBeast, not a null
        // check, decides the "none" reply.
        SpiritBeastComponent beast = BeastManager.getOrCreate(store, ref);
        if (!beast.hasBeast()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.none"));
            return;
        }
        if (ExpeditionManager.isAway(playerRef.getUuid())) {
            playerRef.sendMessage(ExpeditionManager.describeAway(playerRef.getUuid()));
            return;
        }
        if (!beast.isSummoned()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.notSummoned"));
            return;
        }
        // A veto ends the command without telling the player anything, unlike the earlier
        // rejections.
        if (!BeastEvents.firePreBeastDismiss(new BeastEvents.PreBeastDismissEvent(ref, playerRef, BeastEvents.DismissReason.DISMISSED))) {
            return;
        }

        // The name is read before dismiss runs, so the message uses it as it was while the beast
        // was out.
        Message name = BeastManager.nameOf(beast);
        BeastManager.dismiss(store, beast);
        playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.dismissed").param("beast", name));
        BeastEvents.fireBeastDismiss(new BeastEvents.BeastDismissEvent(ref, playerRef, BeastEvents.DismissReason.DISMISSED));
    }
}
