/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.worldgen.chunk;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedBlockChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedBlockStateChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedEntityChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenTimingsCollector;

import java.util.List;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

/**
 * A plain terrain generator: flat ground of one block type up to a height, and biomes laid out in
 * square zones of the given size, each zone's biome picked from the list by the seed.
 */
public class ChunkGenerator implements IWorldGen {
    private final int groundBlockId;
    private final int groundHeight;
    private final int zoneSize;
    private final List<String> biomes;

    public ChunkGenerator(int groundBlockId, int groundHeight, int zoneSize, List<String> biomes) {
        this.groundBlockId = groundBlockId;
        this.groundHeight = groundHeight;
        this.zoneSize = Math.max(1, zoneSize);
        this.biomes = List.copyOf(biomes);
    }

    @Nullable
    @Override
    public WorldGenTimingsCollector getTimings() {
        return null;
    }

    @Override
    public Transform[] getSpawnPoints(int seed) {
        return new Transform[]{new Transform(0.5, groundHeight, 0.5)};
    }

    @Override
    public CompletableFuture<GeneratedChunk> generate(int seed, long index, int cx, int cz, LongPredicate stillNeeded) {
        GeneratedBlockChunk blocks = new GeneratedBlockChunk(index, cx, cz);
        for (int x = 0; x < 32; x++) {
            for (int z = 0; z < 32; z++) {
                for (int y = 0; y < groundHeight; y++) blocks.setBlock(x, y, z, groundBlockId, 0, (byte) 0);
            }
        }
        Holder<ChunkStore>[] sections = GeneratedChunk.makeSections();
        return CompletableFuture.completedFuture(
                new GeneratedChunk(blocks, new GeneratedBlockStateChunk(), new GeneratedEntityChunk(), sections));
    }

    /** The biome of the zone holding (x, z), or null when the generator has no biomes. */
    @Nullable
    public ZoneBiomeResult getZoneBiomeResultAt(int seed, int x, int z) {
        if (biomes.isEmpty()) return null;
        long zone = ((long) Math.floorDiv(x, zoneSize) << 32) ^ (Math.floorDiv(z, zoneSize) & 0xFFFFFFFFL);
        int pick = new Random(seed ^ zone * 0x9E3779B97F4A7C15L).nextInt(biomes.size());
        return new ZoneBiomeResult(new ZoneBiomeResult.Biome(biomes.get(pick)));
    }
}
