/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

/** An NPC's behaviour state (and sub-state), and the player it is interacting with, if any. */
public class StateSupport {
    @Nullable
    private String state;
    @Nullable
    private String subState;
    @Nullable
    private Ref<EntityStore> interactionTarget;

    public synchronized void setState(Ref<EntityStore> ref, String state, @Nullable String subState,
                                      ComponentAccessor<EntityStore> accessor) {
        this.state = state;
        this.subState = subState;
    }

    /** The player whose interaction the NPC's interaction actions are running for. */
    @Nullable
    public synchronized Ref<EntityStore> getInteractionIterationTarget() {
        return interactionTarget;
    }

    public synchronized void setInteractionIterationTarget(@Nullable Ref<EntityStore> target) {
        this.interactionTarget = target;
    }
}
