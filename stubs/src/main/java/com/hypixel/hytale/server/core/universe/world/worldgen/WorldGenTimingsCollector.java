/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.universe.world.worldgen;

/** Timings of a generator's work; a generator may have none. */
public class WorldGenTimingsCollector {
}
