/*
 * Registers the ascend command with its two ritual subcommands and a permission requirement; run
 * bare, it only opens the Ascension page for the calling player through the shared menu-page
 * opener.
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

import plugin.siren.API.CultivationAPI;
import plugin.siren.Utils.UI.AscensionUIPage;

/** {@code /ascend} opens the Ascension page; {@code /ascend begin} and {@code /ascend prestige} start a ritual. */
public class AscendCmd extends AbstractPlayerCommand {

    public AscendCmd() {
        super("ascend", "server.commands.ascend.desc");
        addSubCommand(new AscendBeginCmd());
        addSubCommand(new AscendPrestigeCmd());
        requirePermission("cultivation.ascend");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // A fresh page object is built on each call with the caller's PlayerRef, so nothing on it
        // is shared between players or between runs.
        CultivationAPI.openMenuPage(store, ref, new AscensionUIPage(playerRef));
    }
}
