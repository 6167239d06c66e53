/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nullable;

/** The outcome of changing one slot: whether it happened and what the slot holds after. */
public class ItemStackSlotTransaction {
    private final boolean succeeded;
    @Nullable
    private final ItemStack slotAfter;

    public ItemStackSlotTransaction(boolean succeeded, @Nullable ItemStack slotAfter) {
        this.succeeded = succeeded;
        this.slotAfter = slotAfter;
    }

    public boolean succeeded() {
        return succeeded;
    }

    @Nullable
    public ItemStack getSlotAfter() {
        return slotAfter;
    }
}
