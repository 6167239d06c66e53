/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nullable;

import org.joml.Vector3d;

/** Particles are only seen by clients; the stand-in has none, so spawning one shows nothing. */
public final class ParticleUtil {
    private ParticleUtil() {
    }

    public static void spawnParticleEffect(String particleId, Vector3d position, ComponentAccessor<EntityStore> accessor) {
    }

    public static void spawnParticleEffect(String particleId, Vector3d position, float yaw, float pitch, float roll,
                                           float scale, float delay, ComponentAccessor<EntityStore> accessor) {
    }

    public static void spawnParticleEffect(String particleId, double x, double y, double z, float yaw, float pitch, float roll,
                                           float scale, @Nullable Color color, @Nullable Ref<EntityStore> source,
                                           List<Ref<EntityStore>> viewers, ComponentAccessor<EntityStore> accessor) {
    }

    public static void spawnParticleEffect(String particleId, double x, double y, double z, float yaw, float pitch, float roll,
                                           float scale, @Nullable Color color, @Nullable Ref<EntityStore> source,
                                           List<Ref<EntityStore>> viewers, ComponentAccessor<EntityStore> accessor, float delay) {
    }
}
