/*
 * Admin command that closes a tracked secret realm by its position in
 * SecretRealmManager.allTracked() and reports where that realm was. The list is read once per run.
 * The typed index is checked against the list's size before forceClose is called with the chosen
 * site's id.
 */
package plugin.siren.Commands.Cultivation.Realm;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Realm.SecretRealmSite;
import plugin.siren.Utils.Text;

/**
 * {@code close <index>} -- forces one tracked secret realm shut, chosen by its 1-based index
 * in the tracked list.
 */
public class RealmCloseCmd extends AbstractCommand {
    private final RequiredArg<Integer> indexArg = this.withRequiredArg("index",
            "server.commands.cultivation.realms.close.arg.index.desc", ArgTypes.INTEGER);

    public RealmCloseCmd() {
        super("close", "server.commands.cultivation.realms.close.desc");
        this.requirePermission("cultivation.admin");
        this.setPermissionGroups(new String[] { "hytale:None" });
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> execute(@Nonnull CommandContext context) {
        List<SecretRealmSite> tracked = SecretRealmManager.allTracked();
        // The typed number is converted to 0-based, so typed 1 picks the first entry. Typed 0 or
        // any negative number ends up negative and is rejected.
        int index = indexArg.get(context) - 1;
        if (index < 0 || index >= tracked.size()) {
            context.sendMessage(Text.of("server.commands.cultivation.realms.close.playerMsg.outOfRange")
                    .param("count", String.valueOf(tracked.size())));
            return CompletableFuture.completedFuture(null);
        }

        SecretRealmSite site = tracked.get(index);
        SecretRealmManager.forceClose(site.getId());
        context.sendMessage(Text.of("server.commands.cultivation.realms.close.playerMsg.closed")
                .param("world", site.getWorld())
                .param("blockX", String.valueOf(ChunkUtil.minBlock(site.getChunkX()) + 16))
                .param("blockZ", String.valueOf(ChunkUtil.minBlock(site.getChunkZ()) + 16)));
        return CompletableFuture.completedFuture(null);
    }
}
