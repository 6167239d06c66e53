package plugin.siren.Utils.Market;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;

import javax.annotation.Nonnull;

/**
 * The market's money - Spirit Stones carried as items - and the all-or-nothing inventory moves
 * that trade in it.
 */
public final class MarketCurrency {

    /** The item the market counts as money. */
    public static final String SPIRIT_STONE_ITEM_ID = "Cultivation_SpiritStone";

    private MarketCurrency() {
    }

    /**
     * Puts the whole stack into {@code container}, or nothing at all when it does not fit, so a
     * caller may try another container without duplicating a partial grant.
     */
    public static boolean grantItem(@Nonnull ItemContainer container, @Nonnull ItemStack stack) {
        if (stack.isEmpty()) {
            return true;
        }
        if (!container.canAddItemStack(stack)) {
            return false;
        }
        return container.addItemStack(stack).getRemainder() == null;
    }

    /**
     * Removes {@code amount} Spirit Stones from {@code container}, or none when it holds fewer.
     */
    public static boolean charge(@Nonnull ItemContainer container, long amount) {
        if (amount <= 0) {
            return true;
        }
        long held = container.countItemStacks(s -> SPIRIT_STONE_ITEM_ID.equals(s.getItemId()));
        if (held < amount) {
            return false;
        }
        long remaining = amount;
        short capacity = container.getCapacity();
        for (short slot = 0; slot < capacity && remaining > 0; slot++) {
            ItemStack s = container.getItemStack(slot);
            if (s == null || s.isEmpty() || !SPIRIT_STONE_ITEM_ID.equals(s.getItemId())) {
                continue;
            }
            int take = (int) Math.min(remaining, s.getQuantity());
            ItemStackSlotTransaction txn = container.removeItemStackFromSlot(slot, s, take);
            if (txn.succeeded()) {
                remaining -= take;
            }
        }
        return remaining <= 0;
    }
}
