/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Entity animations are only seen by clients: the stand-in prints each one played or stopped. */
public final class AnimationUtils {
    private AnimationUtils() {
    }

    public static void playAnimation(Ref<EntityStore> ref, AnimationSlot slot, String animationId, boolean sendToSelf,
                                     ComponentAccessor<EntityStore> accessor) {
        HytaleServer.print("[animation] #" + ref.getIndex() + " " + slot + " " + animationId);
    }

    public static void stopAnimation(Ref<EntityStore> ref, AnimationSlot slot, boolean sendToSelf,
                                     ComponentAccessor<EntityStore> accessor) {
        HytaleServer.print("[animation] #" + ref.getIndex() + " " + slot + " stopped");
    }
}
