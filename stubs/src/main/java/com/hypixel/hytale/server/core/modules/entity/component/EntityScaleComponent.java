/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** The size an entity is drawn and collides at, 1 being its model's own. */
public class EntityScaleComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, EntityScaleComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(EntityScaleComponent.class, EntityScaleComponent::new);

    private final float scale;

    public EntityScaleComponent() {
        this(1f);
    }

    public EntityScaleComponent(float scale) {
        this.scale = scale;
    }

    public static ComponentType<EntityStore, EntityScaleComponent> getComponentType() {
        return TYPE;
    }

    public float getScale() {
        return scale;
    }

    @Override
    public EntityScaleComponent clone() {
        return new EntityScaleComponent(scale);
    }
}
