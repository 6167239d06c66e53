/*
 * Handles the player command that changes the abbreviation of the caller's sect. The argument is
 * read from the command context and passed, with the caller's UUID, to
 * SectManager.setAbbreviation, whose Result decides the reply. Any non-SUCCESS result is handed to
 * SectMessages.sendError and ends execution, so the confirmation is sent only after the manager
 * accepts the change.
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

import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * {@code sect abbr <ABBR>} — sets the abbreviation of the caller's sect.
 * Validation is delegated to {@link SectManager#setAbbreviation}.
 */
public class SectAbbrCmd extends AbstractPlayerCommand {

    private final RequiredArg<String> abbreviationArg;

    public SectAbbrCmd() {
        super("abbr", "server.commands.sect.abbr.desc");
        // The returned handle is kept so execute can read the parsed string from each invocation's
        // context.
        this.abbreviationArg = withRequiredArg("abbreviation", "server.commands.sect.abbr.arg.abbr.desc", ArgTypes.STRING);
        // The command also answers to abbreviation and tag, and callers need the cultivation.sect
        // permission.
        this.addAliases("abbreviation", "tag");
        requirePermission("cultivation.sect");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        String abbreviation = this.abbreviationArg.get(ctx);

        // No sect name is passed; the manager works from the caller's UUID alone.
        SectManager.Result result = SectManager.setAbbreviation(playerRef.getUuid(), abbreviation);
        if (result != SectManager.Result.SUCCESS) {
            SectMessages.sendError(playerRef, result);
            return;
        }
        // The confirmation echoes the trimmed argument, so input such as "  ABC " is reported as
        // "ABC".
        playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.abbrSet")
                .param("abbr", abbreviation.trim()));
    }
}
