/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

/** An entity's hitbox. */
public class BoundingBox implements Component<EntityStore> {
    private static final ComponentType<EntityStore, BoundingBox> TYPE =
            EntityStore.REGISTRY.registerComponent(BoundingBox.class, BoundingBox::new);

    private final Box box;

    public BoundingBox() {
        this(new Box(new Vector3d(), new Vector3d()));
    }

    public BoundingBox(Box box) {
        this.box = box;
    }

    public static ComponentType<EntityStore, BoundingBox> getComponentType() {
        return TYPE;
    }

    public Box getBoundingBox() {
        return box;
    }

    @Override
    public BoundingBox clone() {
        return new BoundingBox(box);
    }
}
