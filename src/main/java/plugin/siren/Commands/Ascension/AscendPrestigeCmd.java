/*
 * Handles the player "prestige" command: it fetches the caller's cultivation component and, if one
 * exists, hands the store, entity reference, component and player to the ascension manager with a
 * true flag. A player without the component only gets an error message.
 */
package plugin.siren.Commands.Ascension;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Ascension.AscensionManager;
import plugin.siren.Utils.Text;

public class AscendPrestigeCmd extends AbstractPlayerCommand {

    /**
     * Registered as "prestige" with a localization key for its description, and gated behind the
     * cultivation.ascend permission node.
     */
    public AscendPrestigeCmd() {
        super("prestige", "server.commands.ascend.prestige.desc");
        this.requirePermission("cultivation.ascend");
        this.setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        // A missing component stops here, so the ascension manager is never called with null.
        if (cultivation == null) {
            playerRef.sendMessage(Text.of("server.cultivation.ascension.playerMsg.noComponent"));
            return;
        }
        AscensionManager.begin(store, ref, cultivation, playerRef, true);
    }
}
