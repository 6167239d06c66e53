/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.builtin.instances.config;

import com.hypixel.hytale.builtin.instances.removal.RemovalCondition;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;

import java.util.UUID;

import javax.annotation.Nullable;

/** The instance settings kept with a world's config: its removal conditions and where its players return to. */
public class InstanceWorldConfig {
    private RemovalCondition[] removalConditions = RemovalCondition.EMPTY;
    @Nullable
    private UUID returnWorld;
    @Nullable
    private Transform returnPoint;

    public static InstanceWorldConfig ensureAndGet(WorldConfig config) {
        return config.ensureExtra(InstanceWorldConfig.class, InstanceWorldConfig::new);
    }

    public RemovalCondition[] getRemovalConditions() {
        return removalConditions.clone();
    }

    public void setRemovalConditions(RemovalCondition... removalConditions) {
        this.removalConditions = removalConditions.clone();
    }

    @Nullable
    public UUID getReturnWorld() {
        return returnWorld;
    }

    @Nullable
    public Transform getReturnPoint() {
        return returnPoint;
    }

    public void setReturnPoint(@Nullable UUID returnWorld, @Nullable Transform returnPoint) {
        this.returnWorld = returnWorld;
        this.returnPoint = returnPoint;
    }
}
