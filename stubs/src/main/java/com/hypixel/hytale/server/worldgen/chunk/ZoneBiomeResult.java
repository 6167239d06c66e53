/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.worldgen.chunk;

/** The biome a generator puts at a position. */
public class ZoneBiomeResult {
    /** A biome, by name. */
    public record Biome(String name) {
        public String getName() {
            return name;
        }
    }

    private final Biome biome;

    public ZoneBiomeResult(Biome biome) {
        this.biome = biome;
    }

    public Biome getBiome() {
        return biome;
    }
}
