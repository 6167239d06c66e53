/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

import org.joml.Vector3d;

/** Particles are only seen by clients: the stand-in prints each one spawned. */
public final class ParticleUtil {
    private ParticleUtil() {
    }

    public static void spawnParticleEffect(String particleId, Vector3d position, ComponentAccessor<EntityStore> accessor) {
        spawnParticleEffect(particleId, position.x, position.y, position.z, 0f, 0f, 0f, 1f, null, null, List.of(), accessor);
    }

    public static void spawnParticleEffect(String particleId, Vector3d position, float yaw, float pitch, float roll,
                                           float scale, float delay, ComponentAccessor<EntityStore> accessor) {
        spawnParticleEffect(particleId, position, accessor);
    }

    public static void spawnParticleEffect(String particleId, double x, double y, double z, float yaw, float pitch, float roll,
                                           float scale, @Nullable Color color, @Nullable Ref<EntityStore> source,
                                           List<Ref<EntityStore>> viewers, ComponentAccessor<EntityStore> accessor) {
        // Only prints the particle id and position; the rotation, scale, color, source and viewers
        // are ignored, while the real ParticleUtil sends the effect to the players who are to see
        // it.
        HytaleServer.print(String.format(Locale.ROOT, "[particle] %s at %.1f %.1f %.1f", particleId, x, y, z));
    }

    public static void spawnParticleEffect(String particleId, double x, double y, double z, float yaw, float pitch, float roll,
                                           float scale, @Nullable Color color, @Nullable Ref<EntityStore> source,
                                           List<Ref<EntityStore>> viewers, ComponentAccessor<EntityStore> accessor, float delay) {
        spawnParticleEffect(particleId, x, y, z, yaw, pitch, roll, scale, color, source, viewers, accessor);
    }
}
