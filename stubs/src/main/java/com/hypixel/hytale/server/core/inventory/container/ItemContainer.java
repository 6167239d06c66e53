/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.inventory.container;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import javax.annotation.Nullable;

/** A fixed number of item slots (a slot holds null when empty). */
public class ItemContainer {
    /** {"Capacity": n, "Items": {"slot": stack, ...}}. */
    public static final Codec<ItemContainer> CODEC = Codec.of(ItemContainer::toJson, ItemContainer::fromJson);

    private final ItemStack[] slots;

    public ItemContainer(short capacity) {
        this.slots = new ItemStack[capacity];
    }

    public short getCapacity() {
        return (short) slots.length;
    }

    @Nullable
    public ItemStack getItemStack(short slot) {
        return slots[slot];
    }

    protected void setSlot(short slot, @Nullable ItemStack stack) {
        slots[slot] = stack == null || stack.isEmpty() ? null : stack;
    }

    /** Puts as much of the stack as fits, first onto stacks of the same item, then into empty slots. */
    public synchronized ItemStackTransaction addItemStack(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return new ItemStackTransaction(true, null);
        int left = stack.getQuantity();
        int max = stack.getMaxStack();
        for (short slot = 0; slot < getCapacity() && left > 0; slot++) {
            ItemStack present = getItemStack(slot);
            if (present == null || !present.isStackableWith(stack) || present.getQuantity() >= max) continue;
            int moved = Math.min(left, max - present.getQuantity());
            setSlot(slot, present.withQuantity(present.getQuantity() + moved));
            left -= moved;
        }
        for (short slot = 0; slot < getCapacity() && left > 0; slot++) {
            if (getItemStack(slot) != null) continue;
            int moved = Math.min(left, max);
            setSlot(slot, stack.withQuantity(moved));
            left -= moved;
        }
        return new ItemStackTransaction(left == 0, left == 0 ? null : stack.withQuantity(left));
    }

    /** Whether all of the stack would fit (see {@link #addItemStack}). */
    public synchronized boolean canAddItemStack(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return true;
        int room = 0;
        int max = stack.getMaxStack();
        for (short slot = 0; slot < getCapacity(); slot++) {
            ItemStack present = getItemStack(slot);
            if (present == null) room += max;
            else if (present.isStackableWith(stack)) room += Math.max(0, max - present.getQuantity());
        }
        return room >= stack.getQuantity();
    }

    /** Empties the slot. */
    public synchronized ItemStackSlotTransaction removeItemStackFromSlot(short slot) {
        boolean held = getItemStack(slot) != null;
        setSlot(slot, null);
        return new ItemStackSlotTransaction(held, null);
    }

    /** Takes the quantity from the slot if it holds at least that much of the expected stack's item. */
    public synchronized ItemStackSlotTransaction removeItemStackFromSlot(short slot, @Nullable ItemStack expected, int quantity) {
        ItemStack present = getItemStack(slot);
        if (present == null || quantity <= 0 || present.getQuantity() < quantity
                || (expected != null && !present.isStackableWith(expected))) {
            return new ItemStackSlotTransaction(false, present);
        }
        ItemStack after = present.getQuantity() == quantity ? null : present.withQuantity(present.getQuantity() - quantity);
        setSlot(slot, after);
        return new ItemStackSlotTransaction(true, after);
    }

    /** Puts the replacement in the slot if the slot still holds the expected stack. */
    public synchronized ItemStackSlotTransaction replaceItemStackInSlot(short slot, @Nullable ItemStack expected, @Nullable ItemStack replacement) {
        ItemStack present = getItemStack(slot);
        if (!Objects.equals(present, expected)) return new ItemStackSlotTransaction(false, present);
        setSlot(slot, replacement);
        return new ItemStackSlotTransaction(true, getItemStack(slot));
    }

    /** The total quantity of the stacks that match. */
    public synchronized int countItemStacks(Predicate<ItemStack> filter) {
        int total = 0;
        for (short slot = 0; slot < getCapacity(); slot++) {
            ItemStack stack = getItemStack(slot);
            if (stack != null && filter.test(stack)) total += stack.getQuantity();
        }
        return total;
    }

    private static JsonElement toJson(ItemContainer container) {
        JsonObject json = new JsonObject();
        JsonObject items = new JsonObject();
        json.addProperty("Capacity", container.getCapacity());
        for (short slot = 0; slot < container.getCapacity(); slot++) {
            ItemStack stack = container.getItemStack(slot);
            if (stack != null) items.add(Short.toString(slot), ItemStack.CODEC.encode(stack));
        }
        json.add("Items", items);
        return json;
    }

    private static ItemContainer fromJson(JsonElement element) {
        JsonObject json = element.getAsJsonObject();
        ItemContainer container = new ItemContainer(json.get("Capacity").getAsShort());
        if (json.has("Items")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("Items").entrySet()) {
                short slot = Short.parseShort(entry.getKey());
                if (slot >= 0 && slot < container.getCapacity()) container.setSlot(slot, ItemStack.CODEC.decode(entry.getValue()));
            }
        }
        return container;
    }

    /** Several containers seen as one, their slots one after another. */
    public static class CombinedItemContainer extends ItemContainer {
        private final List<ItemContainer> parts;

        public CombinedItemContainer(List<ItemContainer> parts) {
            super((short) 0);
            this.parts = List.copyOf(parts);
        }

        @Override
        public short getCapacity() {
            int total = 0;
            for (ItemContainer part : parts) total += part.getCapacity();
            return (short) total;
        }

        @Nullable
        @Override
        public ItemStack getItemStack(short slot) {
            for (ItemContainer part : parts) {
                if (slot < part.getCapacity()) return part.getItemStack(slot);
                slot -= part.getCapacity();
            }
            throw new IndexOutOfBoundsException("slot");
        }

        @Override
        protected void setSlot(short slot, @Nullable ItemStack stack) {
            for (ItemContainer part : parts) {
                if (slot < part.getCapacity()) {
                    synchronized (part) {
                        part.setSlot(slot, stack);
                    }
                    return;
                }
                slot -= part.getCapacity();
            }
            throw new IndexOutOfBoundsException("slot");
        }
    }
}
