/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.universe.world.worldgen;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

/** What a generator made for one chunk column: its blocks, block states, entities and section holders. */
public class GeneratedChunk {
    private final GeneratedBlockChunk blockChunk;
    private final GeneratedBlockStateChunk blockStateChunk;
    private final GeneratedEntityChunk entityChunk;
    private final Holder<ChunkStore>[] sections;

    public GeneratedChunk(GeneratedBlockChunk blockChunk, GeneratedBlockStateChunk blockStateChunk,
                          GeneratedEntityChunk entityChunk, Holder<ChunkStore>[] sections) {
        this.blockChunk = blockChunk;
        this.blockStateChunk = blockStateChunk;
        this.entityChunk = entityChunk;
        this.sections = sections;
    }

    /** One empty chunk-store holder per 32-block section of a column. */
    @SuppressWarnings("unchecked")
    public static Holder<ChunkStore>[] makeSections() {
        Holder<ChunkStore>[] sections = new Holder[ChunkUtil.SECTIONS];
        for (int i = 0; i < sections.length; i++) sections[i] = ChunkStore.REGISTRY.newHolder();
        return sections;
    }

    public GeneratedBlockChunk getBlockChunk() {
        return blockChunk;
    }

    public Holder<ChunkStore>[] getSections() {
        return sections;
    }
}
