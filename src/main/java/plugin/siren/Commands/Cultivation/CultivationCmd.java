/*
 * Defines the root command collection with the alias "cult" and registers the sub-commands it is
 * given. It overrides the bare run so that a player gets the overview page instead of the
 * collection's default response. The page is opened on the player's world through runAsync with
 * the world as executor, and the returned future completes after that task.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Utils.UI.CultivationNav;

/**
 * {@code /cultivation} — the root of the player commands; run alone it opens the overview page.
 */
public class CultivationCmd extends AbstractCommandCollection {

    public CultivationCmd(@Nonnull AbstractCommand... subCommands) {
        super("cultivation", "server.commands.cultivation.desc");
        addAliases("cult");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
        for (AbstractCommand subCommand : subCommands) {
            addSubCommand(subCommand);
        }
    }

    @Override
    protected @Nonnull CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        // Console and other non-player senders keep the collection's default handling.
        if (!context.isPlayer()) return super.execute(context);
        Ref<EntityStore> ref = context.senderAsPlayerRef();
        // A missing or stale entity reference ends the command quietly with an already completed
        // future.
        if (ref == null || !ref.isValid()) return CompletableFuture.completedFuture(null);
        Store<EntityStore> store = ref.getStore();
        return CompletableFuture.runAsync(() -> {
            // The player component is fetched and checked for validity inside the task, because
            // the player may leave before the world runs it.
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (playerRef != null && playerRef.isValid()) {
                CultivationNav.open(store, ref, playerRef, CultivationNav.OVERVIEW);
            }
        }, store.getExternalData().getWorld());
    }
}
