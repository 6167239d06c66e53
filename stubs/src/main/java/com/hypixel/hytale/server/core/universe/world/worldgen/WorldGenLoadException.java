/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.universe.world.worldgen;

/** A world generator could not be made from its provider's settings. */
public class WorldGenLoadException extends Exception {
    public WorldGenLoadException(String message) {
        super(message);
    }
}
