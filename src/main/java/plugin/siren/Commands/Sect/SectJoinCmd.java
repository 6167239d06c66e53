/*
 * Handles the player command that joins a sect by name. The trimmed argument goes to
 * SectManager.join, and any result other than success is reported through SectMessages. On success
 * the player is told the name of the sect they now belong to.
 */
package plugin.siren.Commands.Sect;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * {@code sect join <SECT>} — accepts an invitation to a sect.
 * Validation is delegated to {@link SectManager#join}.
 */
public class SectJoinCmd extends AbstractPlayerCommand {

    private final RequiredArg<String> sectArg;

    /**
     * Registers the required sect name argument and the cultivation.sect permission for the join
     * subcommand.
     */
    public SectJoinCmd() {
        super("join", "server.commands.sect.join.desc");
        this.sectArg = withRequiredArg("sect", "server.commands.sect.join.arg.sect.desc", ArgTypes.STRING);
        requirePermission("cultivation.sect");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // The player is identified by UUID, and the typed name is trimmed so leading or trailing
        // spaces are not passed on to SectManager.
        SectManager.Result result = SectManager.join(playerRef.getUuid(), this.sectArg.get(ctx).trim());
        // Every result other than SUCCESS ends the command here after the error message, so the
        // joined message below is only sent once SectManager has accepted the join.
        if (result != SectManager.Result.SUCCESS) {
            SectMessages.sendError(playerRef, result);
            return;
        }
        // The sect is read back after joining so the message shows the name SectManager stores. If
        // that lookup gives null, the trimmed text the player typed is used instead.
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.joined")
                .param("sect", sect == null ? this.sectArg.get(ctx).trim() : sect.getName()));
    }
}
