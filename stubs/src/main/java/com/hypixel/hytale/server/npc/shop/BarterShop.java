/* Stand-in for the Hytale server's barter shops: written from the Cultivation plugin's role and shop assets, not the real jar. */
package com.hypixel.hytale.server.npc.shop;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.AssetMap;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.asset.builder.BuilderDescriptorState;
import com.hypixel.hytale.server.npc.asset.builder.BuilderSupport;
import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderActionBase;
import com.hypixel.hytale.server.npc.instructions.Action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A barter shop, the asset {@code Server/BarterShops/<Id>.json}:
 * {@code {"Trades": [{"Input": [{"ItemId": "...", "Quantity": N}], "Output": {"ItemId": "...", "Quantity": N}}]}}.
 * A role opens it with the interaction action {@code {"Type": "OpenBarterShop", "Shop": "<Id>"}}: the player
 * is shown its trades, numbered from 1, and makes one with {@link #trade} (the console's {@code :trade N})
 * while the NPC that opened it is there.
 */
public record BarterShop(String id, List<Trade> trades) {
    private static final AssetMap<BarterShop> ASSETS = new AssetMap<>("Server/BarterShops", BarterShop::fromJson);
    /** The shop each player has open, with the NPC that opened it. */
    private static final Map<UUID, Open> OPEN = new ConcurrentHashMap<>();

    /** One trade: the stacks it takes and the stack it gives. */
    public record Trade(List<ItemStack> input, ItemStack output) {
        String price() {
            return String.join(" + ", input.stream().map(BarterShop::describe).toList());
        }
    }

    private record Open(BarterShop shop, Ref<EntityStore> npc) {
    }

    private static BarterShop fromJson(String id, JsonObject json) {
        List<Trade> trades = new ArrayList<>();
        for (JsonElement trade : json.getAsJsonArray("Trades")) {
            List<ItemStack> input = new ArrayList<>();
            for (JsonElement stack : trade.getAsJsonObject().getAsJsonArray("Input")) input.add(stack(stack.getAsJsonObject()));
            trades.add(new Trade(input, stack(trade.getAsJsonObject().getAsJsonObject("Output"))));
        }
        return new BarterShop(id, trades);
    }

    private static ItemStack stack(JsonObject json) {
        return new ItemStack(json.get("ItemId").getAsString(), json.get("Quantity").getAsInt());
    }

    /** Shows the player the shop's trades and keeps it open for them. */
    public void open(Ref<EntityStore> npc, Ref<EntityStore> player, Store<EntityStore> store) {
        PlayerRef playerRef = store.getComponent(player, PlayerRef.getComponentType());
        OPEN.put(playerRef.getUuid(), new Open(this, npc));
        HytaleServer.print("[shop " + playerRef.getUsername() + "] " + id);
        for (int i = 0; i < trades.size(); i++) {
            Trade trade = trades.get(i);
            HytaleServer.print("  [" + (i + 1) + "] " + trade.price() + " -> " + describe(trade.output()));
        }
    }

    /** Makes trade {@code number} of the player's open shop: takes the price from the inventory and gives the goods. */
    public static void trade(Ref<EntityStore> player, Store<EntityStore> store, int number) {
        PlayerRef playerRef = store.getComponent(player, PlayerRef.getComponentType());
        Open open = OPEN.get(playerRef.getUuid());
        if (open == null || !open.npc().isValid()) {
            HytaleServer.print("[error] No barter shop is open");
            return;
        }
        if (number < 1 || number > open.shop().trades().size()) {
            HytaleServer.print("[error] No trade " + number);
            return;
        }
        Trade trade = open.shop().trades().get(number - 1);
        ItemContainer inventory = InventoryComponent.getCombined(store, player,
                InventoryComponent.Hotbar.getComponentType(), InventoryComponent.Storage.getComponentType());
        String prefix = "[shop " + playerRef.getUsername() + "] ";
        for (ItemStack price : trade.input()) {
            if (inventory.countItemStacks(price::isStackableWith) < price.getQuantity()) {
                HytaleServer.print(prefix + "refused: trade " + number + " needs " + describe(price));
                return;
            }
        }
        for (ItemStack price : trade.input()) {
            int left = price.getQuantity();
            for (short slot = 0; slot < inventory.getCapacity() && left > 0; slot++) {
                ItemStack present = inventory.getItemStack(slot);
                if (present == null || !present.isStackableWith(price)) continue;
                int taken = Math.min(left, present.getQuantity());
                inventory.removeItemStackFromSlot(slot, price, taken);
                left -= taken;
            }
        }
        inventory.addItemStack(trade.output());
        HytaleServer.print(prefix + "traded " + trade.price() + " for " + describe(trade.output()));
    }

    private static String describe(ItemStack stack) {
        Item item = Item.getAssetMap().getAsset(stack.getItemId());
        return stack.getQuantity() + " x " + (item == null ? stack.getItemId() : item.getTranslationMessage().toPlainString());
    }

    /** Builds the interaction action {@code {"Type": "OpenBarterShop", "Shop": "<Id>"}}. */
    public static class BuilderActionOpenBarterShop extends BuilderActionBase {
        private String shop = "";

        @Override
        public String getShortDescription() {
            return "Open a barter shop for the interacting player";
        }

        @Override
        public String getLongDescription() {
            return getShortDescription();
        }

        @Override
        public BuilderDescriptorState getBuilderDescriptorState() {
            return BuilderDescriptorState.Stable;
        }

        @Override
        public BuilderActionOpenBarterShop readConfig(JsonElement data) {
            shop = data.getAsJsonObject().get("Shop").getAsString();
            return this;
        }

        @Override
        public Action build(BuilderSupport builderSupport) {
            String shopId = shop;
            return (ref, role, dt, store) -> {
                BarterShop barterShop = ASSETS.getAsset(shopId);
                Ref<EntityStore> player = role.getStateSupport().getInteractionIterationTarget();
                if (barterShop == null || player == null) return false;
                barterShop.open(ref, player, store);
                return true;
            };
        }
    }
}
