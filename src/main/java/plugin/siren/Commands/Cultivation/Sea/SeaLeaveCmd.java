/*
 * Lets a player leave the Sea of Consciousness. The command checks the player's current world by
 * name. Outside the Sea world it only sends a notice. Inside it, it sends a leaving notice and
 * then asks the Sea manager to start the exit for the player's entity.
 */
package plugin.siren.Commands.Cultivation.Sea;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Sea.SeaNotices;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;

/**
 * Exit the Sea of Consciousness. Safe to call outside the Sea — just
 * no-op with a chat notice.
 */
public class SeaLeaveCmd extends AbstractPlayerCommand {

    public SeaLeaveCmd() {
        super("leave", "server.commands.cultivation.sea.leave.desc");
        requirePermission("cultivation.sea");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
        // The world name is the only test of whether the player is in the Sea, so no exit is
        // requested from any other world.
        if (!SeaOfConsciousnessManager.isSeaWorld(world.getName())) {
            SeaNotices.notThere(player);
            return;
        }
        // The leaving notice is sent before the exit request.
        SeaNotices.leaving(player);
        SeaOfConsciousnessManager.requestExit(ref, store);
    }
}
