/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.modules.interaction.interaction.util;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

public final class InteractionValidation {
    /** How far (blocks) a player reaches to interact with an entity. */
    public static final double ENTITY_REACH = 8.0;

    private InteractionValidation() {
    }

    /** Both alive in the same world, and the target within reach of the player. */
    public static boolean canPlayerInteractWithEntity(Ref<EntityStore> playerRef, ComponentAccessor<EntityStore> accessor,
                                                      @Nullable ItemStack heldItem, Ref<EntityStore> targetRef) {
        if (!playerRef.isValid() || !targetRef.isValid() || playerRef.getStore() != targetRef.getStore()) return false;
        if (accessor.getComponent(targetRef, DeathComponent.getComponentType()) != null) return false;
        if (accessor.getComponent(playerRef, DeathComponent.getComponentType()) != null) return false;
        TransformComponent player = accessor.getComponent(playerRef, TransformComponent.getComponentType());
        TransformComponent target = accessor.getComponent(targetRef, TransformComponent.getComponentType());
        return player != null && target != null
                && player.getPosition().distanceSquared(target.getPosition()) <= ENTITY_REACH * ENTITY_REACH;
    }
}
