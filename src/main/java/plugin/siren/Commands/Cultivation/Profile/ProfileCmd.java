/*
 * Handles the player command that first ends a test profile whose time has run out, then opens the
 * profiles menu page. The qi subcommand and the profiles alias are registered in the constructor.
 * The expiry runs before the page is built, so a lapsed test is ended, and the player told, before
 * the page appears.
 */
package plugin.siren.Commands.Cultivation.Profile;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Utils.UI.ProfilesUIPage;

/** {@code /cultivation profile} opens the Profiles page; {@code qi} sets the Qi of a test profile. */
public class ProfileCmd extends AbstractPlayerCommand {

    public ProfileCmd() {
        super("profile", "server.commands.cultivation.profile.desc");
        addAliases("profiles");
        addSubCommand(new ProfileQiCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Uses the current wall-clock time. When expireTest reports that it ended a test, the
        // testExpired message is sent before the page opens.
        ProfileMessages.expire(store, ref, playerRef);
        CultivationAPI.openMenuPage(store, ref, new ProfilesUIPage(playerRef));
    }
}
