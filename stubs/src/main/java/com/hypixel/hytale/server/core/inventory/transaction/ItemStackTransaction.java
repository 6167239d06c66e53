/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nullable;

/** The outcome of adding a stack to a container: what did not fit (null when all of it did). */
public class ItemStackTransaction {
    private final boolean succeeded;
    @Nullable
    private final ItemStack remainder;

    public ItemStackTransaction(boolean succeeded, @Nullable ItemStack remainder) {
        this.succeeded = succeeded;
        this.remainder = remainder;
    }

    public boolean succeeded() {
        return succeeded;
    }

    @Nullable
    public ItemStack getRemainder() {
        return remainder;
    }
}
