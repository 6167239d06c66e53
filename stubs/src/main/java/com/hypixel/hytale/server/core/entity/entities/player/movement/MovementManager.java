/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.entity.entities.player.movement;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

/** A player's movement settings: the defaults, the current ones, and the ones last sent to the client. */
public class MovementManager implements Component<EntityStore> {
    private static final ComponentType<EntityStore, MovementManager> TYPE =
            EntityStore.REGISTRY.registerComponent(MovementManager.class, MovementManager::new);

    private final MovementSettings defaultSettings = new MovementSettings();
    private final MovementSettings settings = new MovementSettings();
    @Nullable
    private MovementSettings sentSettings;

    public static ComponentType<EntityStore, MovementManager> getComponentType() {
        return TYPE;
    }

    public MovementSettings getDefaultSettings() {
        return defaultSettings;
    }

    public MovementSettings getSettings() {
        return settings;
    }

    /** Sends the current settings over the player's connection (recorded as the settings the client has). */
    public void update(@Nullable Object connection) {
        sentSettings = new MovementSettings(settings);
    }

    @Nullable
    public MovementSettings getSentSettings() {
        return sentSettings;
    }

    @Override
    public MovementManager clone() {
        MovementManager copy = new MovementManager();
        copy.settings.baseSpeed = settings.baseSpeed;
        copy.settings.canFly = settings.canFly;
        copy.settings.horizontalFlySpeed = settings.horizontalFlySpeed;
        copy.settings.verticalFlySpeed = settings.verticalFlySpeed;
        return copy;
    }
}
