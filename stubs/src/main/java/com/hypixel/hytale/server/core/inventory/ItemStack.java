/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.inventory;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import java.util.Objects;

import javax.annotation.Nullable;

/** An immutable stack of one item: its id, quantity and metadata (a JSON object written through codecs). */
public final class ItemStack {
    /** {"Id": "...", "Quantity": n, "Metadata": {...}}. */
    public static final Codec<ItemStack> CODEC = Codec.of(ItemStack::toJson, ItemStack::fromJson);

    private final String itemId;
    private final int quantity;
    @Nullable
    private final JsonObject metadata;

    public ItemStack(String itemId) {
        this(itemId, 1);
    }

    public ItemStack(String itemId, int quantity) {
        this(itemId, quantity, null);
    }

    public ItemStack(String itemId, int quantity, @Nullable JsonObject metadata) {
        this.itemId = Objects.requireNonNull(itemId, "itemId");
        this.quantity = quantity;
        this.metadata = metadata == null || metadata.isEmpty() ? null : metadata.deepCopy();
    }

    public String getItemId() {
        return itemId;
    }

    public int getQuantity() {
        return quantity;
    }

    public boolean isEmpty() {
        return quantity <= 0;
    }

    /** The item's definition, or null for an id no asset defines. */
    @Nullable
    public Item getItem() {
        return Item.getAssetMap().getAsset(itemId);
    }

    /** How many fit in one slot: the item's MaxStack, or 100 for an unknown item. */
    public int getMaxStack() {
        Item item = getItem();
        return item == null ? 100 : item.getMaxStack();
    }

    public ItemStack withQuantity(int quantity) {
        return new ItemStack(itemId, quantity, metadata);
    }

    /** A copy whose metadata holds the value under the key (a null value removes the key). */
    public <T> ItemStack withMetadata(String key, Codec<T> codec, @Nullable T value) {
        JsonObject copy = metadata == null ? new JsonObject() : metadata.deepCopy();
        if (value == null) copy.remove(key);
        else copy.add(key, codec.encode(value));
        return new ItemStack(itemId, quantity, copy);
    }

    @Nullable
    public <T> T getFromMetadataOrNull(KeyedCodec<T> key) {
        JsonElement element = metadata == null ? null : metadata.get(key.getKey());
        return element == null || element.isJsonNull() ? null : key.getCodec().decode(element);
    }

    /** Same item with the same metadata, so the two can share a slot. */
    public boolean isStackableWith(@Nullable ItemStack other) {
        return other != null && itemId.equals(other.itemId) && Objects.equals(metadata, other.metadata);
    }

    private static JsonElement toJson(ItemStack stack) {
        JsonObject json = new JsonObject();
        json.addProperty("Id", stack.itemId);
        json.addProperty("Quantity", stack.quantity);
        if (stack.metadata != null) json.add("Metadata", stack.metadata.deepCopy());
        return json;
    }

    private static ItemStack fromJson(JsonElement element) {
        JsonObject json = element.getAsJsonObject();
        int quantity = json.has("Quantity") ? json.get("Quantity").getAsInt() : 1;
        JsonObject metadata = json.has("Metadata") ? json.getAsJsonObject("Metadata") : null;
        return new ItemStack(json.get("Id").getAsString(), quantity, metadata);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && quantity == stack.quantity && isStackableWith(stack);
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemId, quantity, metadata);
    }

    @Override
    public String toString() {
        return itemId + " x" + quantity + (metadata == null ? "" : " " + metadata);
    }
}
