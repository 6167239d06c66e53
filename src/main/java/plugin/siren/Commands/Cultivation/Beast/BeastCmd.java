/*
 * Groups the spirit-beast commands under "beast" and, when run with no sub-command, sends the
 * player's beast status through a shared helper.
 */
package plugin.siren.Commands.Cultivation.Beast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Parent of the spirit-beast commands (summon, dismiss, feed, evolve, mount, release, breed,
 * expedition). Bare {@code beast} shows the bound beast's status ({@link BeastStatus}).
 */
public class BeastCmd extends AbstractPlayerCommand {

    public BeastCmd() {
        super("beast", "server.commands.cultivation.beast.desc");
        // Nine sub-commands are registered in this order, the last being the owner-commanded art
        // command.
        addSubCommand(new BeastSummonCmd());
        addSubCommand(new BeastDismissCmd());
        addSubCommand(new BeastFeedCmd());
        addSubCommand(new BeastEvolveCmd());
        addSubCommand(new BeastMountCmd());
        addSubCommand(new BeastReleaseCmd());
        addSubCommand(new BeastBreedCmd());
        addSubCommand(new BeastExpeditionCmd());
        addSubCommand(new BeastArtCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Hands the store, entity and player to the status helper, which does all the reporting;
        // the bare command changes no state.
        BeastStatus.send(store, ref, playerRef);
    }
}
