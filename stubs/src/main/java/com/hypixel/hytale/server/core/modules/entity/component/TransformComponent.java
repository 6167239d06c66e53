/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import org.joml.Vector3d;

/** Where an entity is and which way it faces. */
public class TransformComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, TransformComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(TransformComponent.class, TransformComponent::new);

    private final Vector3d position;
    private Rotation3f rotation;

    public TransformComponent() {
        this(new Vector3d(), Rotation3f.ZERO);
    }

    public TransformComponent(Vector3d position, Rotation3f rotation) {
        this.position = new Vector3d(position);
        this.rotation = rotation;
    }

    public static ComponentType<EntityStore, TransformComponent> getComponentType() {
        return TYPE;
    }

    public Vector3d getPosition() {
        return position;
    }

    public Rotation3f getRotation() {
        return rotation;
    }

    public void setRotation(Rotation3f rotation) {
        this.rotation = rotation;
    }

    /** Moves the entity to the position at once. */
    public void teleportPosition(Vector3d position) {
        this.position.set(position);
    }

    /** A copy of the position and rotation. */
    public Transform getTransform() {
        return new Transform(position, rotation);
    }

    @Override
    public TransformComponent clone() {
        return new TransformComponent(position, rotation);
    }
}
