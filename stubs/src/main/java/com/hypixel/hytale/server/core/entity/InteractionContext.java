/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

/** What an interaction runs with: who uses it, the item held and where it lies, and what is aimed at. */
public class InteractionContext {
    private final Ref<EntityStore> entity;
    private final CommandBuffer<EntityStore> commandBuffer;
    @Nullable
    private final ItemContainer heldItemContainer;
    private final int heldItemSlot;
    @Nullable
    private ItemStack heldItem;
    @Nullable
    private final Ref<EntityStore> targetEntity;

    public InteractionContext(Ref<EntityStore> entity, CommandBuffer<EntityStore> commandBuffer,
                              @Nullable ItemContainer heldItemContainer, int heldItemSlot, @Nullable ItemStack heldItem,
                              @Nullable Ref<EntityStore> targetEntity) {
        this.entity = entity;
        this.commandBuffer = commandBuffer;
        this.heldItemContainer = heldItemContainer;
        this.heldItemSlot = heldItemSlot;
        this.heldItem = heldItem;
        this.targetEntity = targetEntity;
    }

    public Ref<EntityStore> getEntity() {
        return entity;
    }

    public CommandBuffer<EntityStore> getCommandBuffer() {
        return commandBuffer;
    }

    @Nullable
    public ItemContainer getHeldItemContainer() {
        return heldItemContainer;
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    @Nullable
    public ItemStack getHeldItem() {
        return heldItem;
    }

    public void setHeldItem(@Nullable ItemStack heldItem) {
        this.heldItem = heldItem;
    }

    @Nullable
    public Ref<EntityStore> getTargetEntity() {
        return targetEntity;
    }
}
