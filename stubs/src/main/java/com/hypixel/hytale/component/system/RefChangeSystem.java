/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;

/** Told when a component of one type is added to an entity matching its query. */
public abstract class RefChangeSystem<ECS_TYPE, T extends Component<ECS_TYPE>> implements ISystem<ECS_TYPE> {
    public abstract ComponentType<ECS_TYPE, T> componentType();

    public abstract void onComponentAdded(Ref<ECS_TYPE> ref, T component, Store<ECS_TYPE> store, CommandBuffer<ECS_TYPE> commandBuffer);
}
