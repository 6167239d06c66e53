/*
 * Player command with no arguments that passes the caller straight to RetreatManager.begin. Every
 * check, effect and message involved in starting a retreat therefore comes from that call, not
 * from this class.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Retreat.RetreatManager;

/**
 * Registered as retreat under the cultivation permission. The permission group is passed as an
 * explicit array, which the varargs setter treats the same as the single-string form used
 * elsewhere.
 */
public class RetreatCmd extends AbstractPlayerCommand {

    public RetreatCmd() {
        super("retreat", "server.commands.cultivation.retreat.desc");
        this.requirePermission("cultivation");
        this.setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // The store, entity reference and player reference are passed through unchanged, and this
        // command sends no message of its own.
        RetreatManager.begin(store, ref, playerRef);
    }
}
