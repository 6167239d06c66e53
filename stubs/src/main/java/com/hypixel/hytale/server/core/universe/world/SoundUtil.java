/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Predicate;

/** Sounds are only heard by clients; the stand-in has none, so playing one does nothing. */
public final class SoundUtil {
    private SoundUtil() {
    }

    public static void playSoundEvent3d(int soundEventIndex, SoundCategory category, double x, double y, double z,
                                        float volume, float pitch, ComponentAccessor<EntityStore> accessor) {
    }

    /** As above, heard only by the listeners the filter lets through. */
    public static void playSoundEvent3d(int soundEventIndex, SoundCategory category, double x, double y, double z,
                                        float volume, float pitch, Predicate<Ref<EntityStore>> listenerFilter,
                                        ComponentAccessor<EntityStore> accessor) {
    }

    public static void playSoundEvent2dToPlayer(PlayerRef playerRef, int soundEventIndex, SoundCategory category) {
    }
}
