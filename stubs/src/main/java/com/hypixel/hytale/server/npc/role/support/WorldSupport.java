/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.attitude.Attitude;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;

/** How an NPC regards other entities: attitude overrides by entity, each until its expiry time. */
public class WorldSupport {
    private record AttitudeOverride(Attitude attitude, long untilMillis) {
    }

    private final Map<Ref<EntityStore>, AttitudeOverride> overrides = new HashMap<>();

    public synchronized void overrideAttitude(Ref<EntityStore> target, Attitude attitude, double durationSeconds) {
        overrides.put(target, new AttitudeOverride(attitude, System.currentTimeMillis() + (long) (durationSeconds * 1000.0)));
    }
}
