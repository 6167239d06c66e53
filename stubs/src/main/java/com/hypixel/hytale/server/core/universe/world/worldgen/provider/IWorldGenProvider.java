/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.universe.world.worldgen.provider;

import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenLoadException;

/** Named in a world's config; makes the world's generator. */
public interface IWorldGenProvider {
    IWorldGen getGenerator() throws WorldGenLoadException;
}
