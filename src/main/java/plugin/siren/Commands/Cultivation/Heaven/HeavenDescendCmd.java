/*
 * Leaves the Heavenly Realm on request. It first checks the command's world by name against
 * HeavenlyRealmManager. If that world is heavenly, it sends a leaving notice and then asks the
 * manager to move the player's entity out. In any other world it only sends a not-there notice and
 * changes nothing.
 */
package plugin.siren.Commands.Cultivation.Heaven;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Heaven.HeavenlyRealmNotices;

/**
 * {@code /heaven descend} — leaves the Heavenly Realm. Callers who are not
 * in the Heavenly Realm get a notice instead.
 */
public class HeavenDescendCmd extends AbstractPlayerCommand {

    public HeavenDescendCmd() {
        super("descend", "server.commands.cultivation.heaven.descend.desc");
        // This command uses the cultivation.heaven node rather than the plain cultivation node
        // used by the forge commands.
        requirePermission("cultivation.heaven");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(
        @Nonnull CommandContext commandContext,
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull PlayerRef playerRef,
        @Nonnull World world
    ) {
        // Only the name of the world the command runs in is tested; the entity's position plays no
        // part.
        if (!HeavenlyRealmManager.isHeavenlyWorld(world.getName())) {
            HeavenlyRealmNotices.notThere(playerRef);
            return;
        }
        // Notify before requesting the exit teleport.
        HeavenlyRealmNotices.leaving(playerRef);
        // The exit is handed to the manager with the entity ref and store; this command does no
        // teleporting of its own.
        HeavenlyRealmManager.requestExit(ref, store);
    }
}
