/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.universe.world.worldgen;

import com.hypixel.hytale.math.vector.Transform;

import java.util.concurrent.CompletableFuture;
import java.util.function.LongPredicate;

import javax.annotation.Nullable;

/** A world's chunk generator. */
public interface IWorldGen {
    @Nullable
    WorldGenTimingsCollector getTimings();

    Transform[] getSpawnPoints(int seed);

    /** Generates the chunk column at (cx, cz); stillNeeded tells whether the chunk index is still wanted. */
    CompletableFuture<GeneratedChunk> generate(int seed, long index, int cx, int cz, LongPredicate stillNeeded);
}
