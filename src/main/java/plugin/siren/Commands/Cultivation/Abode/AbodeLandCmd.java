/*
 * Opens the land-protection page for the sender: a factory method builds the page from the chunk
 * under the player, and the command shows it through the shared menu-opening call.
 */
package plugin.siren.Commands.Cultivation.Abode;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Utils.UI.LandProtectionUIPage;

/**
 * {@code /cultivation abode land} — opens the land-protection console for the chunk the player stands on.
 */
public class AbodeLandCmd extends AbstractPlayerCommand {

    public AbodeLandCmd() {
        super("land", "server.commands.cultivation.abode.land.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        LandProtectionUIPage page = LandProtectionUIPage.forStandingChunk(store, ref, playerRef);
        // A null page means the factory built none for this spot; the command then sends nothing
        // itself.
        if (page != null) {
            CultivationAPI.openMenuPage(store, ref, page);
        }
    }
}
