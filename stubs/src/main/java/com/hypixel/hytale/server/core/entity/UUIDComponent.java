/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

/** An entity's lasting id; a new one is random. */
public class UUIDComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, UUIDComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(UUIDComponent.class, UUIDComponent::new);

    private final UUID uuid;

    public UUIDComponent() {
        this(UUID.randomUUID());
    }

    public UUIDComponent(UUID uuid) {
        this.uuid = uuid;
    }

    public static ComponentType<EntityStore, UUIDComponent> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public UUIDComponent clone() {
        return new UUIDComponent(uuid);
    }
}
