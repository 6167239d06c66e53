/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nullable;

/** A loaded chunk column of a world; block writes by block type key go to its {@link BlockChunk}. */
public class WorldChunk implements Component<ChunkStore> {
    private static final ComponentType<ChunkStore, WorldChunk> TYPE =
            ChunkStore.REGISTRY.registerComponent(WorldChunk.class, () -> {
                throw new UnsupportedOperationException("A WorldChunk is made by its ChunkStore");
            });

    private final World world;
    private final long index;
    private final BlockChunk blockChunk;

    public WorldChunk(World world, long index, BlockChunk blockChunk) {
        this.world = world;
        this.index = index;
        this.blockChunk = blockChunk;
    }

    public static ComponentType<ChunkStore, WorldChunk> getComponentType() {
        return TYPE;
    }

    public World getWorld() {
        return world;
    }

    public long getIndex() {
        return index;
    }

    public int getX() {
        return ChunkUtil.xOfChunkIndex(index);
    }

    public int getZ() {
        return ChunkUtil.zOfChunkIndex(index);
    }

    public BlockChunk getBlockChunk() {
        return blockChunk;
    }

    /**
     * Sets the block at world (or local) coordinates to the block type with that key ("Empty" is air).
     * The settings flags (neighbour updates and the like) have no effect here. False for an unknown key.
     */
    public boolean setBlock(int x, int y, int z, String blockTypeKey, int settings) {
        int id = "Empty".equals(blockTypeKey) ? 0 : BlockType.getAssetMap().getIndex(blockTypeKey);
        if (id == Integer.MIN_VALUE || y < 0 || y >= ChunkUtil.HEIGHT) return false;
        blockChunk.setBlock(x, y, z, id);
        return true;
    }

    /** Makes the block air; false if it already was. */
    public boolean breakBlock(int x, int y, int z) {
        if (blockChunk.getBlock(x, y, z) == 0) return false;
        blockChunk.setBlock(x, y, z, 0);
        return true;
    }

    /** The key of the block type there, or null for air. */
    @Nullable
    public String getBlockTypeKey(int x, int y, int z) {
        int id = blockChunk.getBlock(x, y, z);
        BlockType type = id == 0 ? null : BlockType.getAssetStore().getAssetMap().getAsset(id);
        return type == null ? null : type.getId();
    }

    @Override
    public WorldChunk clone() {
        return new WorldChunk(world, index, blockChunk.clone());
    }
}
