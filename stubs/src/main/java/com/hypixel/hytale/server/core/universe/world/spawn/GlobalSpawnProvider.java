/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.universe.world.spawn;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.UUID;

/** One spawn point for everybody. */
public class GlobalSpawnProvider implements ISpawnProvider {
    private final Transform spawnPoint;

    public GlobalSpawnProvider(Transform spawnPoint) {
        this.spawnPoint = spawnPoint;
    }

    @Override
    public Transform getSpawnPoint(World world, UUID playerUuid) {
        return spawnPoint;
    }
}
