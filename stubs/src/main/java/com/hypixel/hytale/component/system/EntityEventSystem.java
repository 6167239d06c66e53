/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;

/** Handles an event sent to one entity (see {@code Store.invoke}), in its group's order. */
public abstract class EntityEventSystem<ECS_TYPE, E> implements ISystem<ECS_TYPE> {
    private final Class<E> eventType;

    protected EntityEventSystem(Class<E> eventType) {
        this.eventType = eventType;
    }

    public Class<E> getEventType() {
        return eventType;
    }

    public abstract void handle(int index, ArchetypeChunk<ECS_TYPE> archetypeChunk, Store<ECS_TYPE> store,
                                CommandBuffer<ECS_TYPE> commandBuffer, E event);
}
