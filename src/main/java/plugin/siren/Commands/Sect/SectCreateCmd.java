/*
 * Handles the player command that founds a sect from a name and an abbreviation. Both string
 * arguments are read from the command context and passed, with the caller's UUID, to
 * SectManager.create, whose Result decides the reply. A non-SUCCESS result is forwarded to
 * SectMessages.sendError and ends execution; otherwise the caller is told the sect was created.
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
 * {@code sect create <NAME> <ABBR>} — found a new sect.
 *
 * <p>Validation is delegated to {@link SectManager#create}.
 */
public class SectCreateCmd extends AbstractPlayerCommand {

    private final RequiredArg<String> nameArg;
    private final RequiredArg<String> abbreviationArg;

    public SectCreateCmd() {
        super("create", "server.commands.sect.create.desc");
        // The arguments are registered in this order, so the name is the first positional value
        // and the abbreviation the second, matching sect create <NAME> <ABBR>.
        this.nameArg = withRequiredArg("name", "server.commands.sect.create.arg.name.desc", ArgTypes.STRING);
        this.abbreviationArg = withRequiredArg("abbreviation", "server.commands.sect.create.arg.abbr.desc", ArgTypes.STRING);
        // Unlike the abbr command, no aliases are added, but the same cultivation.sect permission
        // is required.
        requirePermission("cultivation.sect");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        String name = this.nameArg.get(ctx);
        String abbreviation = this.abbreviationArg.get(ctx);

        SectManager.Result result = SectManager.create(playerRef.getUuid(), name, abbreviation);
        // Returning here keeps the success message from being sent when the manager rejects the
        // input.
        if (result != SectManager.Result.SUCCESS) {
            SectMessages.sendError(playerRef, result);
            return;
        }
        // The announced name is trimmed, so "  Azure Peak " appears as "Azure Peak", and the
        // abbreviation is not echoed.
        playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.created")
                .param("sect", name.trim()));
    }
}
