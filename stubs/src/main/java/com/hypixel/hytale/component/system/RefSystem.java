/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

/** Told when an entity matching its query enters or leaves a store. */
public abstract class RefSystem<ECS_TYPE> implements ISystem<ECS_TYPE> {
    @Override
    public abstract Query<ECS_TYPE> getQuery();

    public abstract void onEntityAdded(Ref<ECS_TYPE> ref, AddReason reason, Store<ECS_TYPE> store, CommandBuffer<ECS_TYPE> commandBuffer);

    public abstract void onEntityRemove(Ref<ECS_TYPE> ref, RemoveReason reason, Store<ECS_TYPE> store, CommandBuffer<ECS_TYPE> commandBuffer);
}
