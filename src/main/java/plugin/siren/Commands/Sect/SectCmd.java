/*
 * Root sect command that registers the ten sect subcommands in its constructor. Run bare, it opens
 * the sect page through CultivationAPI.openMenuPage, unless SectManager reports the sect feature
 * as disabled.
 */
package plugin.siren.Commands.Sect;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.SectUIPage;

/**
 * {@code /sect} — the root of the sect commands; run bare, it opens the sect page.
 */
public class SectCmd extends AbstractPlayerCommand {

    public SectCmd() {
        super("sect", "server.commands.sect.desc");
        addSubCommand(new SectCreateCmd());
        addSubCommand(new SectAbbrCmd());
        addSubCommand(new SectJoinCmd());
        addSubCommand(new SectInfoCmd());
        addSubCommand(new SectDonateCmd());
        addSubCommand(new SectInscribeCmd());
        addSubCommand(new SectMissionCmd());
        addSubCommand(new SectPavilionCmd());
        addSubCommand(new SectTournamentCmd());
        addSubCommand(new SectWarCmd());
        // The root command requires the cultivation.sect permission node rather than the plain
        // cultivation node.
        requirePermission("cultivation.sect");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Only the bare command checks SectManager.isEnabled here, because the subcommands are
        // registered whether or not the feature is on.
        if (!SectManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.disabled"));
            return;
        }
        CultivationAPI.openMenuPage(store, ref, new SectUIPage(playerRef));
    }
}
