/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenLoadException;
import com.hypixel.hytale.server.core.universe.world.worldgen.provider.IWorldGenProvider;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * The chunk side of a world: a {@link Store} with one entity per loaded chunk column (its
 * {@link WorldChunk} and {@link BlockChunk}, plus whatever chunk components others put on it) and one
 * per generated section. Chunks load on request and, each second, within {@link #LOAD_RADIUS} of players.
 */
public class ChunkStore {
    public static final ComponentRegistry<ChunkStore> REGISTRY = new ComponentRegistry<>();
    public static final int LOAD_RADIUS = 4;

    static {
        REGISTRY.registerSystem(new DelayedSystem<ChunkStore>(1f) {
            @Override
            public void delayedTick(float dt, int systemIndex, Store<ChunkStore> store) {
                store.getExternalData().loadAroundPlayers();
            }
        });
    }

    private final World world;
    private final Store<ChunkStore> store;
    private final Map<Long, Ref<ChunkStore>> chunks = new ConcurrentHashMap<>();
    private boolean generatorLoaded;
    @Nullable
    private IWorldGen generator;

    public ChunkStore(World world) {
        this.world = world;
        this.store = new Store<>(REGISTRY, this);
    }

    public World getWorld() {
        return world;
    }

    public Store<ChunkStore> getStore() {
        return store;
    }

    /** The loaded chunk's entity, or null if that chunk is not loaded. */
    @Nullable
    public Ref<ChunkStore> getChunkReference(long index) {
        Ref<ChunkStore> ref = chunks.get(index);
        return ref != null && ref.isValid() ? ref : null;
    }

    /** The generator named by the world's config, or null when it names none (or it failed to load). */
    @Nullable
    public synchronized IWorldGen getGenerator() {
        if (!generatorLoaded) {
            generatorLoaded = true;
            IWorldGenProvider provider = world.getWorldConfig().getWorldGenProvider();
            try {
                generator = provider == null ? null : provider.getGenerator();
            } catch (WorldGenLoadException e) {
                HytaleLogger.getLogger().atSevere().withCause(e).log("World %s: no generator, chunks stay empty", world.getName());
            }
        }
        return generator;
    }

    /** The chunk, loading it first (generated, or empty without a generator) if need be. */
    public CompletableFuture<WorldChunk> getChunkAsync(long index) {
        Ref<ChunkStore> ref = getChunkReference(index);
        if (ref != null) return CompletableFuture.completedFuture(store.getComponent(ref, WorldChunk.getComponentType()));
        IWorldGen gen = getGenerator();
        if (gen == null) return CompletableFuture.completedFuture(addChunk(index, null));
        int seed = (int) world.getWorldConfig().getSeed();
        return gen.generate(seed, index, ChunkUtil.xOfChunkIndex(index), ChunkUtil.zOfChunkIndex(index), i -> true)
                .thenApply(generated -> addChunk(index, generated));
    }

    private synchronized WorldChunk addChunk(long index, @Nullable GeneratedChunk generated) {
        Ref<ChunkStore> existing = getChunkReference(index);
        if (existing != null) return store.getComponent(existing, WorldChunk.getComponentType());
        BlockChunk blocks = generated == null ? new BlockChunk() : generated.getBlockChunk().getBlockChunk();
        WorldChunk chunk = new WorldChunk(world, index, blocks);
        Holder<ChunkStore> holder = REGISTRY.newHolder();
        holder.addComponent(WorldChunk.getComponentType(), chunk);
        holder.addComponent(BlockChunk.getComponentType(), blocks);
        chunks.put(index, store.addEntity(holder, AddReason.LOAD));
        if (generated != null) {
            for (Holder<ChunkStore> section : generated.getSections()) store.addEntity(section, AddReason.LOAD);
        }
        return chunk;
    }

    private void loadAroundPlayers() {
        for (PlayerRef player : world.getPlayerRefs()) {
            Transform transform = player.getTransform();
            if (transform == null) continue;
            Vector3d pos = transform.getPosition();
            int cx = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
            int cz = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
            for (int dx = -LOAD_RADIUS; dx <= LOAD_RADIUS; dx++) {
                for (int dz = -LOAD_RADIUS; dz <= LOAD_RADIUS; dz++) {
                    long index = ChunkUtil.indexChunk(cx + dx, cz + dz);
                    if (getChunkReference(index) == null) getChunkAsync(index);
                }
            }
        }
    }
}
