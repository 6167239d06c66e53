/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.builtin.instances.removal;

import com.hypixel.hytale.server.core.universe.world.World;

/** When an instance world may be removed; a world is removed once it has had players and all its conditions hold. */
public interface RemovalCondition {
    RemovalCondition[] EMPTY = new RemovalCondition[0];

    /** "WorldEmpty" in an instance.json: no player is in the world. */
    RemovalCondition WORLD_EMPTY = world -> world.getPlayerCount() == 0;

    boolean shouldRemoveWorld(World world);
}
