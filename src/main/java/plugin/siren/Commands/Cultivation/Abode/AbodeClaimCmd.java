package plugin.siren.Commands.Cultivation.Abode;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.Chunk.SpiritVeinComponent;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.SpiritVeinManager;
import plugin.siren.Utils.Text;

/**
 * {@code /abode claim} — raises the player's abode on the chunk they stand in (or moves it there),
 * on the spirit vein of that chunk.
 */
public class AbodeClaimCmd extends AbstractPlayerCommand {

    public AbodeClaimCmd() {
        super("claim", "server.commands.cultivation.abode.claim.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (transform == null || cultivation == null) return;
        Vector3d pos = transform.getPosition();
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
        // The chunk must be loaded to read its spirit vein.
        long chunkIndex = ChunkUtil.indexChunk(chunkX, chunkZ);
        Ref<ChunkStore> chunkRef = world.getChunkStore().getChunkReference(chunkIndex);
        if (chunkRef == null || !chunkRef.isValid()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.debug.vein.playerMsg.notLoaded"));
            return;
        }
        SpiritVeinComponent vein = SpiritVeinManager.getOrCreateVein(
                world.getChunkStore().getStore(), chunkRef, chunkIndex, world.getWorldConfig().getSeed());
        DwellingManager.Result result = DwellingManager.claim(playerRef.getUuid(), world.getName(),
                chunkX, chunkZ, vein.getTier(), cultivation.getRealm().ordinal());
        if (result == DwellingManager.Result.CLAIMED || result == DwellingManager.Result.MOVED) {
            AbodeMessages.sendStatus(playerRef, DwellingManager.getPersonal(playerRef.getUuid()), System.currentTimeMillis());
        } else {
            AbodeMessages.sendError(playerRef, result);
        }
    }
}
