/*
 * Player subcommand named menu that opens the Sea of Consciousness page through
 * CultivationAPI.openMenuPage.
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

import plugin.siren.API.CultivationAPI;
import plugin.siren.Utils.UI.SeaUIPage;

/**
 * Opens the Sea of Consciousness page, with its enter and leave buttons.
 */
public class SeaMenuCmd extends AbstractPlayerCommand {

    public SeaMenuCmd() {
        super("menu", "server.commands.cultivation.sea.menu.desc");
        // Requires the cultivation.sea permission node rather than the plain cultivation node that
        // the other cultivation commands use.
        requirePermission("cultivation.sea");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
        // A new page is made on each run. The command does no checks itself, so any conditions on
        // entering or leaving are handled behind the page.
        CultivationAPI.openMenuPage(store, ref, new SeaUIPage(player));
    }
}
