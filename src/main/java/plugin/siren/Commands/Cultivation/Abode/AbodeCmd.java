/*
 * Registers the sub-commands it is given under "abode" and, when run with no sub-command, opens
 * the abode menu page for the sender through the shared menu-opening call.
 */
package plugin.siren.Commands.Cultivation.Abode;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Utils.UI.AbodeUIPage;

/**
 * {@code /cultivation abode} opens the abode page; its sub-commands claim the abode and tend its field.
 */
public class AbodeCmd extends AbstractPlayerCommand {

    public AbodeCmd(@Nonnull AbstractCommand... subCommands) {
        super("abode", "server.commands.cultivation.abode.desc");
        // Sub-commands are added in the order the caller passes them; an empty array leaves only
        // the bare page-opening behaviour.
        for (AbstractCommand subCommand : subCommands) {
            addSubCommand(subCommand);
        }
        // The "cultivation" permission is required and the "hytale:None" group is set, the same
        // pair that every command in these files sets.
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        CultivationAPI.openMenuPage(store, ref, new AbodeUIPage(playerRef));
    }
}
