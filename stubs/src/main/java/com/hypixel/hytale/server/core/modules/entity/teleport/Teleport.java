/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.BiConsumer;

import javax.annotation.Nullable;

/** A request to move an entity, carried out as soon as it is put on the entity ({@link ApplySystem}). */
public class Teleport implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Teleport> TYPE =
            EntityStore.REGISTRY.registerComponent(Teleport.class, Teleport::new);

    /** Set by the host to move an entity whose teleport names another world (called after the position moved). */
    @Nullable
    public static volatile BiConsumer<Ref<EntityStore>, Teleport> worldChangeHandler;

    @Nullable
    private final World world;
    private final Transform transform;

    public Teleport() {
        this(null, new Transform());
    }

    private Teleport(@Nullable World world, Transform transform) {
        this.world = world;
        this.transform = new Transform(transform);
    }

    public static ComponentType<EntityStore, Teleport> getComponentType() {
        return TYPE;
    }

    public static Teleport createForPlayer(@Nullable World world, Transform transform) {
        return new Teleport(world, transform);
    }

    /** The target world, or null for the entity's own. */
    @Nullable
    public World getWorld() {
        return world;
    }

    public Transform getTransform() {
        return transform;
    }

    @Override
    public Teleport clone() {
        return new Teleport(world, transform);
    }

    /** Moves the entity's TransformComponent to the teleport's transform and takes the teleport off. */
    public static class ApplySystem extends RefChangeSystem<EntityStore, Teleport> {
        @Override
        public ComponentType<EntityStore, Teleport> componentType() {
            return TYPE;
        }

        @Override
        public void onComponentAdded(Ref<EntityStore> ref, Teleport teleport, Store<EntityStore> store, CommandBuffer<EntityStore> buffer) {
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (transform != null) {
                transform.teleportPosition(teleport.transform.getPosition());
                transform.setRotation(teleport.transform.getRotation());
            }
            store.removeComponentIfExists(ref, TYPE);
            World current = store.getExternalData().getWorld();
            if (teleport.world != null && teleport.world != current) {
                HytaleServer.print("[teleport] " + ref + " to world " + teleport.world.getName()
                        + " from " + (current == null ? "?" : current.getName()));
                BiConsumer<Ref<EntityStore>, Teleport> handler = worldChangeHandler;
                if (handler != null) handler.accept(ref, teleport);
            }
        }
    }
}
