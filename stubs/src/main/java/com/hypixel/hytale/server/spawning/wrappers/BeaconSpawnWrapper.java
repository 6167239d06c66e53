/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.spawning.wrappers;

import com.hypixel.hytale.server.spawning.assets.spawns.config.BeaconNPCSpawn;

/** The live form of a beacon spawn asset, shared by the beacons using it. */
public class BeaconSpawnWrapper {
    private final BeaconNPCSpawn spawn;

    public BeaconSpawnWrapper(BeaconNPCSpawn spawn) {
        this.spawn = spawn;
    }

    public BeaconNPCSpawn getSpawn() {
        return spawn;
    }
}
