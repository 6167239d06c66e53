/*
 * Admin command that opens a secret realm at the chunk under the admin's feet. It first checks the
 * manager's enabled switch, then works out the chunk from the admin's position. It passes that
 * chunk to openAdmin along with the admin's UUID and world name, and openAdmin's result picks the
 * reply.
 */
package plugin.siren.Commands.Cultivation.Realm;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Utils.Realm.SecretRealmManager;
import plugin.siren.Utils.Text;

/**
 * {@code open} -- admin command that opens a secret realm on the chunk the admin is
 * standing in.
 */
public class RealmOpenCmd extends AbstractPlayerCommand {
    public RealmOpenCmd() {
        super("open", "server.commands.cultivation.realms.open.desc");
        this.requirePermission("cultivation.admin");
        this.setPermissionGroups(new String[] { "hytale:None" });
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        if (!SecretRealmManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.realm.playerMsg.disabled"));
            return;
        }

        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) {
            // With no position there is no chunk, so nothing is opened and no message is sent.
            return;
        }
        Vector3d pos = transform.getPosition();
        // Flooring first keeps negative coordinates in the right chunk. For example, x = -0.5
        // becomes block -1.
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));

        SecretRealmManager.OpenResult result = SecretRealmManager.openAdmin(playerRef.getUuid(), world.getName(), chunkX, chunkZ);
        switch (result) {
            case OPENED -> playerRef.sendMessage(Text.of("server.commands.cultivation.realms.open.playerMsg.opened")
                    .param("blockX", String.valueOf((int) Math.floor(pos.x)))
                    .param("blockZ", String.valueOf((int) Math.floor(pos.z))));
            case DISABLED -> playerRef.sendMessage(Text.of("server.cultivation.realm.playerMsg.disabled"));
            // Every result other than OPENED and DISABLED gets the claimed message.
            default -> playerRef.sendMessage(Text.of("server.commands.cultivation.realms.open.playerMsg.claimed"));
        }
    }
}
