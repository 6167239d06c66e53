/*
 * Holds one treasure cache's persisted state and its codec mapping. The no-argument constructor
 * plus the CODEC setters rebuild instances when loading, while the full constructor creates fresh,
 * unclaimed sites. The tier is kept as its enum name and resolved back on each read, and chunk
 * coordinates are derived from the block coordinates rather than stored. Apart from decoding,
 * markClaimed is the only mutator, and isInChunk lets callers pick out sites by world chunk.
 */
package plugin.siren.Utils.Treasure;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.math.util.ChunkUtil;

import javax.annotation.Nonnull;

/**
 * Persisted record of a single treasure cache: its world, block position,
 * tier, creation time and whether it has been claimed.
 */
public class TreasureCacheSite {

    /**
     * Each key maps to one field through a setter and getter lambda, and TreasureCacheSite::new
     * needs the public no-argument constructor to exist.
     */
    public static final BuilderCodec<TreasureCacheSite> CODEC = BuilderCodec.builder(TreasureCacheSite.class, TreasureCacheSite::new)
            .append(new KeyedCodec<>("Id", Codec.STRING), (c, v) -> c.id = v, c -> c.id).add()
            .append(new KeyedCodec<>("World", Codec.STRING), (c, v) -> c.world = v, c -> c.world).add()
            .append(new KeyedCodec<>("BlockX", Codec.INTEGER), (c, v) -> c.blockX = v, c -> c.blockX).add()
            .append(new KeyedCodec<>("BlockY", Codec.INTEGER), (c, v) -> c.blockY = v, c -> c.blockY).add()
            .append(new KeyedCodec<>("BlockZ", Codec.INTEGER), (c, v) -> c.blockZ = v, c -> c.blockZ).add()
            .append(new KeyedCodec<>("Tier", Codec.STRING), (c, v) -> c.tier = v, c -> c.tier).add()
            .append(new KeyedCodec<>("CreatedMillis", Codec.LONG), (c, v) -> c.createdMillis = v, c -> c.createdMillis).add()
            .append(new KeyedCodec<>("Claimed", Codec.BOOLEAN), (c, v) -> c.claimed = v, c -> c.claimed).add()
            .build();

    private String id = "";
    private String world = "";
    private int blockX, blockY, blockZ;
    /**
     * Defaulting to the CACHE name means an instance made by the no-argument constructor starts
     * with a tier name that getTier can resolve.
     */
    private String tier = TreasureTier.CACHE.name();
    private long createdMillis;
    private boolean claimed;

    public TreasureCacheSite() {
    }

    public TreasureCacheSite(@Nonnull String id, @Nonnull String world,
                             int blockX, int blockY, int blockZ,
                             @Nonnull TreasureTier tier, long createdMillis) {
        this.id = id;
        this.world = world;
        this.blockX = blockX;
        this.blockY = blockY;
        this.blockZ = blockZ;
        // Storing the name keeps the persisted form a plain string, matching the Tier key's
        // Codec.STRING.
        this.tier = tier.name();
        this.createdMillis = createdMillis;
        this.claimed = false;
    }

    public String getId() {
        return id;
    }

    public String getWorld() {
        return world;
    }

    public int getBlockX() {
        return blockX;
    }

    public int getBlockY() {
        return blockY;
    }

    public int getBlockZ() {
        return blockZ;
    }

    /**
     * Computed on every call through ChunkUtil, so it cannot drift from blockX.
     */
    public int getChunkX() {
        return ChunkUtil.chunkCoordinate(blockX);
    }

    public int getChunkZ() {
        return ChunkUtil.chunkCoordinate(blockZ);
    }

    @Nonnull
    public TreasureTier getTier() {
        // Converts the stored name on every call, so a tier string loaded from disk is only
        // interpreted here.
        return TreasureTier.resolve(tier);
    }

    public long getCreatedMillis() {
        return createdMillis;
    }

    public boolean isClaimed() {
        return claimed;
    }

    public void markClaimed() {
        this.claimed = true;
    }

    /** True iff this site sits in the given world chunk. */
    public boolean isInChunk(@Nonnull String world, int chunkX, int chunkZ) {
        // The world name must match exactly, as a case-sensitive string, and both chunk axes must
        // match.
        return this.world.equals(world) && getChunkX() == chunkX && getChunkZ() == chunkZ;
    }
}
