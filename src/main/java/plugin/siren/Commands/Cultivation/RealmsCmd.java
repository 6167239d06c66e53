/*
 * Answers the realms command by listing every secret realm that SecretRealmManager tracks, one
 * chat line per site showing its world, a block position, whether it is open or sealing, and the
 * minutes left in that phase. The open and close subcommands are registered under this command.
 * The listing runs as a task handed to the sender's world, and every line is measured against one
 * shared timestamp.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Commands.Cultivation.Realm.RealmCloseCmd;
import plugin.siren.Commands.Cultivation.Realm.RealmOpenCmd;
import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Realm.SecretRealmSite;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation realms} — lists the tracked secret realms with their location and open/sealing status.
 */
public class RealmsCmd extends AbstractCommand {

    public RealmsCmd() {
        super("realms", "server.commands.cultivation.realms.desc");
        // The command answers to realms or either of these aliases.
        addAliases("realm", "secretrealm");
        addSubCommand(new RealmOpenCmd());
        addSubCommand(new RealmCloseCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected @Nonnull CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        // Only a player sender gets any output; any other sender receives an already completed
        // future and no message.
        if (!context.isPlayer()) return CompletableFuture.completedFuture(null);
        Ref<EntityStore> ref = context.senderAsPlayerRef();
        if (ref == null || !ref.isValid()) return CompletableFuture.completedFuture(null);

        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        // World is passed as the Executor of runAsync, so the component lookup and every message
        // send are run by the world rather than inside this method.
        return CompletableFuture.runAsync(() -> {
            PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
            // A missing or invalid PlayerRef ends the task without any message.
            if (playerRef == null || !playerRef.isValid()) return;

            if (!SecretRealmManager.isEnabled()) {
                playerRef.sendMessage(Text.of("server.cultivation.realm.playerMsg.disabled"));
                return;
            }

            List<SecretRealmSite> tracked = SecretRealmManager.allTracked();
            if (tracked.isEmpty()) {
                playerRef.sendMessage(Text.of("server.commands.cultivation.realms.playerMsg.empty"));
                return;
            }

            playerRef.sendMessage(Text.of("server.commands.cultivation.realms.playerMsg.header")
                    .param("count", String.valueOf(tracked.size()))
                    .color("#C9A6FF").bold(true));

            // Sampled once, so the open check and the minute count of every entry use the same
            // instant.
            long now = System.currentTimeMillis();
            int index = 1;
            for (SecretRealmSite site : tracked) {
                boolean open = site.isOpen(now);
                // An open site counts down to its closing time; one that is not open counts down
                // to the end of its tracking window.
                long phaseEnd = open ? site.getClosesMillis() : site.getTrackedUntilMillis();
                long remainingMillis = phaseEnd - now;
                // Integer division truncates toward zero and negatives clamp to 0: 125000 ms left
                // shows 2 minutes, and a phase already past shows 0.
                int remainingMinutes = (int) Math.max(0L, remainingMillis / 60000L);
                // Each coordinate is 16 blocks past the minimum block of the site's chunk on that
                // axis; index is incremented after use, so numbering starts at 1.
                playerRef.sendMessage(Text.of("server.commands.cultivation.realms.playerMsg.entry")
                        .param("index", String.valueOf(index++))
                        .param("world", site.getWorld())
                        .param("blockX", String.valueOf(ChunkUtil.minBlock(site.getChunkX()) + 16))
                        .param("blockZ", String.valueOf(ChunkUtil.minBlock(site.getChunkZ()) + 16))
                        .param("status", open
                                ? Text.of("server.commands.cultivation.realms.playerMsg.statusOpen")
                                : Text.of("server.commands.cultivation.realms.playerMsg.statusSealing"))
                        .param("minutes", String.valueOf(remainingMinutes))
                        .color("#E4D6B0"));
            }

        }, world);
    }
}
