/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.npc.role.support;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/** The entities an NPC has marked, by slot name (such as "LockedTarget"). */
public class MarkedEntitySupport {
    private final Map<String, Ref<EntityStore>> marked = new HashMap<>();

    public synchronized void setMarkedEntity(String slot, @Nullable Ref<EntityStore> ref) {
        if (ref == null) marked.remove(slot);
        else marked.put(slot, ref);
    }

    public synchronized boolean hasMarkedEntityInSlot(String slot) {
        return marked.containsKey(slot);
    }

    @Nullable
    public synchronized Ref<EntityStore> getMarkedEntityRef(String slot) {
        return marked.get(slot);
    }
}
