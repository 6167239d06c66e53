/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

/** Marks a dead entity; holds the hit that killed it. Putting it on runs the {@link DeathSystems.OnDeathSystem}s. */
public class DeathComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, DeathComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(DeathComponent.class, DeathComponent::new);

    @Nullable
    private final Damage deathInfo;
    float deadSeconds;

    public DeathComponent() {
        this(null);
    }

    public DeathComponent(@Nullable Damage deathInfo) {
        this.deathInfo = deathInfo;
    }

    public static ComponentType<EntityStore, DeathComponent> getComponentType() {
        return TYPE;
    }

    @Nullable
    public Damage getDeathInfo() {
        return deathInfo;
    }

    @Override
    public DeathComponent clone() {
        return new DeathComponent(deathInfo);
    }
}
