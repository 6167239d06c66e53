/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

/** The name shown over an entity in place of its own. */
public class PersistentDisplayName implements Component<EntityStore> {
    private static final ComponentType<EntityStore, PersistentDisplayName> TYPE =
            EntityStore.REGISTRY.registerComponent(PersistentDisplayName.class, PersistentDisplayName::new);

    @Nullable
    private final Message displayName;

    public PersistentDisplayName() {
        this(null);
    }

    public PersistentDisplayName(@Nullable Message displayName) {
        this.displayName = displayName;
    }

    public static ComponentType<EntityStore, PersistentDisplayName> getComponentType() {
        return TYPE;
    }

    @Nullable
    public Message getDisplayName() {
        return displayName;
    }

    @Override
    public PersistentDisplayName clone() {
        return new PersistentDisplayName(displayName);
    }
}
