package plugin.siren.Utils;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Lookups against the live world chunk storage. Pure utilities, no Cultivation
 * state — these wrap {@code indexChunkFromBlock} + {@code ChunkStore#getChunkReference}
 * + {@code ChunkStore#getComponent} so callers don't have to repeat the lookup
 * pattern at every site.
 */
public final class ChunkGeometry {

    /**
     * Static helpers only; never instantiated.
     */
    private ChunkGeometry() {}

    /**
     * Returns the {@link BlockChunk} that contains the given block coordinates,
     * or {@code null} if the chunk is not currently loaded.
     */
    @Nullable
    public static BlockChunk getBlockChunk(@Nonnull World world, int blockX, int blockZ) {
        long chunkIndex = ChunkUtil.indexChunkFromBlock(blockX, blockZ);
        Ref<ChunkStore> chunkRef = world.getChunkStore().getChunkReference(chunkIndex);
        // A reference can exist but be invalid, so both checks are needed before reading the
        // component.
        if (chunkRef == null || !chunkRef.isValid()) return null;
        return world.getChunkStore().getStore()
                .getComponent(chunkRef, BlockChunk.getComponentType());
    }

    /**
     * Ground-height map lookup. Returns the height value for the column
     * at the given block coordinates, or {@code null} if the containing chunk
     * is not loaded.
     */
    @Nullable
    public static Integer groundHeightAt(@Nonnull World world, int blockX, int blockZ) {
        BlockChunk chunk = getBlockChunk(world, blockX, blockZ);
        // An unloaded chunk gives null, never a default height.
        return chunk == null ? null : chunk.getHeight(blockX, blockZ);
    }

    /**
     * Returns the block-type id at the given block coordinates, or {@code null}
     * if the chunk is not loaded or the block is air.
     */
    @Nullable
    public static String blockIdAt(@Nonnull World world, int blockX, int blockY, int blockZ) {
        BlockChunk chunk = getBlockChunk(world, blockX, blockZ);
        if (chunk == null) return null;
        int blockId = chunk.getBlock(blockX, blockY, blockZ);
        // Id 0 gives null, the same result as an unloaded chunk, so callers cannot tell the two
        // apart.
        if (blockId == 0) return null;
        BlockType type = BlockType.getAssetStore().getAssetMap().getAsset(blockId);
        // An id with no registered asset also gives null.
        return type == null ? null : type.getId();
    }

    /**
     * True if the block id at the given coordinates contains "lava". False if
     * the chunk is not loaded or the block is anything else.
     */
    public static boolean isLavaAt(@Nonnull World world, int blockX, int blockY, int blockZ) {
        String id = blockIdAt(world, blockX, blockY, blockZ);
        // Locale.ROOT keeps the lowercasing independent of the default locale, so "LAVA" always
        // matches. Any id merely containing "lava" counts.
        return id != null && id.toLowerCase(Locale.ROOT).contains("lava");
    }
}
