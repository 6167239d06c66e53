/*
 * Turns the player's block position into chunk coordinates, then reads that chunk's spirit-vein
 * tier and the player's realm and passes all of them to the dwelling manager's claim. A CLAIMED or
 * MOVED result sends the player their abode status, and every other result is sent back as an
 * error message.
 */
package plugin.siren.Commands.Cultivation.Abode;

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

import plugin.siren.API.CultivationAPI;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.SpiritSenseRange;

/**
 * {@code /cultivation abode claim} — claims (or moves) the player's abode onto the chunk they stand in.
 */
public class AbodeClaimCmd extends AbstractPlayerCommand {

    public AbodeClaimCmd() {
        super("claim", "server.commands.cultivation.abode.claim.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        // Without a transform the position is unknown, so the command ends without sending the
        // player any message.
        if (transform == null) return;
        Vector3d pos = transform.getPosition();
        // Flooring before the int cast makes negative positions round down: x = -0.5 becomes block
        // -1, not 0, so the block lands in the chunk it really lies in.
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
        // The time is read once, so the vein reading and the status message below both use the
        // same instant.
        long now = System.currentTimeMillis();
        int veinTier = SpiritSenseRange.read(world, chunkX, chunkZ, now).tier();
        CultivationRealm realm = CultivationAPI.getRealm(store, ref);

        // A missing realm is passed as 0, and a present one as its ordinal, so reordering the
        // realm enum changes what the claim receives.
        DwellingManager.Result result = DwellingManager.claim(playerRef.getUuid(), world.getName(), chunkX, chunkZ,
                veinTier, realm == null ? 0 : realm.ordinal());
        if (result == DwellingManager.Result.CLAIMED || result == DwellingManager.Result.MOVED) {
            AbodeMessages.sendStatus(playerRef, DwellingManager.getPersonal(playerRef.getUuid()), now);
        } else {
            AbodeMessages.sendError(playerRef, result);
        }
    }
}
