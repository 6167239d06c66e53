/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.universe.world.worldgen;

/** The block states (block entities) a generator made for a chunk; none here. */
public class GeneratedBlockStateChunk {
}
