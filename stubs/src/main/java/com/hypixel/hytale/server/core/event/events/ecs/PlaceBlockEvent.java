/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import org.joml.Vector3i;

/** A player is about to place a block; a system that cancels it keeps the block from being placed. Sent to the player's entity ({@code store.invoke}). */
public class PlaceBlockEvent {
    private final Vector3i targetBlock;
    private final ItemStack itemInHand;

    public PlaceBlockEvent(Vector3i targetBlock, ItemStack itemInHand) {
        this.targetBlock = targetBlock;
        this.itemInHand = itemInHand;
    }

    public ItemStack getItemInHand() {
        return itemInHand;
    }
    private boolean cancelled;

    public Vector3i getTargetBlock() {
        return targetBlock;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
