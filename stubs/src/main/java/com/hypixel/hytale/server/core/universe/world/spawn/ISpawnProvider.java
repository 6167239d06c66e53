/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.universe.world.spawn;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.UUID;

/** Where a player spawns in a world. */
public interface ISpawnProvider {
    Transform getSpawnPoint(World world, UUID playerUuid);
}
