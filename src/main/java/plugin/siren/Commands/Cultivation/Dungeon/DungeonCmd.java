/*
 * Defines the parent `dungeon` command, with `enter` attached as its subcommand. A bare invocation
 * reads the dungeon config on each call. If dungeons are disabled it sends a single message;
 * otherwise it prints a header, the allowed party size range, and then either a not-configured
 * notice or a usage hint.
 */
package plugin.siren.Commands.Cultivation.Dungeon;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.DungeonConfig;
import plugin.siren.Utils.Text;

/**
 * Parent for the dungeon commands. Bare {@code /dungeon} prints the dungeon system status.
 */
public class DungeonCmd extends AbstractPlayerCommand {

    public DungeonCmd() {
        super("dungeon", "server.commands.cultivation.dungeon.desc");
        addSubCommand(new DungeonEnterCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        // The config is fetched fresh on each run, so the output reflects current settings.
        DungeonConfig config = Cultivation.getDungeonConfig().get();
        if (!config.isDungeonEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.disabled"));
            return;
        }

        playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.statusHeader"));
        playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.statusPartySize")
                .param("min", String.valueOf(config.getPartyMinSize()))
                .param("max", String.valueOf(config.getPartyMaxSize())));
        // An entrance world that is null, empty or whitespace-only (for example "  ") counts as
        // not configured. The header and party size lines have already been sent by this point in
        // either case.
        if (config.getEntranceWorld() == null || config.getEntranceWorld().isBlank()) {
            playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.notConfigured"));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.dungeon.playerMsg.statusHint"));
        }
    }
}
