/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.google.gson.JsonObject;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.AssetMap;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * An item definition, one JSON file an item under the classpath folder {@code Server/Item/Items}
 * (the plugin ships them in src/main/resources/Server/Item/Items/). Shape, every key optional:
 * <pre>
 * {
 *   "Id": "Cultivation_PillCauldronFlag",              (default: the file name)
 *   "TranslationKey": "server.items.Cultivation_PillCauldronFlag.name",
 *   "Name": "Pill Cauldron Flag",                      (shown when there is no TranslationKey)
 *   "MaxStack": 64,                                    (default 100)
 *   "ItemLevel": 0,
 *   "Interactions": {"Primary": "Cultivation_PlaceCauldron"},   (InteractionType to interaction id, or to
 *                   {"Type": "Cultivation_PlaceFormation", "FormationType": "WARDING"}: the id and its settings)
 *   "Armor": {"StatModifiers": {"Health": [{"Target": "MAX", "CalculationType": "ADDITIVE", "Amount": 20}]},
 *             "DamageResistance": {"Physical": [{"CalculationType": "PERCENT", "Amount": 0.1}]}}
 * }
 * </pre>
 * An id with no definition is unknown: {@code getAssetMap().getAsset(id)} is null.
 */
public class Item {
    private static final AssetMap<Item> ASSETS = new AssetMap<>("Server/Item/Items", Item::new);

    private final String id;
    @Nullable
    private final String translationKey;
    @Nullable
    private final String name;
    private final int maxStack;
    private final int itemLevel;
    private final Map<InteractionType, JsonObject> interactions = new EnumMap<>(InteractionType.class);
    @Nullable
    private final ItemArmor armor;

    public Item(String id, JsonObject json) {
        this.id = id;
        this.translationKey = json.has("TranslationKey") ? json.get("TranslationKey").getAsString() : null;
        this.name = json.has("Name") ? json.get("Name").getAsString() : null;
        this.maxStack = json.has("MaxStack") ? json.get("MaxStack").getAsInt() : 100;
        this.itemLevel = json.has("ItemLevel") ? json.get("ItemLevel").getAsInt() : 0;
        if (json.has("Interactions")) {
            json.getAsJsonObject("Interactions").entrySet().forEach(e -> {
                JsonObject settings = new JsonObject();
                if (e.getValue().isJsonObject()) settings = e.getValue().getAsJsonObject(); else settings.add("Type", e.getValue());
                interactions.put(InteractionType.valueOf(e.getKey()), settings);
            });
        }
        this.armor = json.has("Armor") ? new ItemArmor(json.getAsJsonObject("Armor")) : null;
    }

    public static AssetMap<Item> getAssetMap() {
        return ASSETS;
    }

    public String getId() {
        return id;
    }

    /** The item's name: its translation, else its plain name, else its id. */
    public Message getTranslationMessage() {
        return translationKey != null ? Message.translation(translationKey) : Message.raw(name != null ? name : id);
    }

    public int getMaxStack() {
        return maxStack;
    }

    public int getItemLevel() {
        return itemLevel;
    }

    /** The interaction id the item runs for that input, or null. */
    @Nullable
    public String getInteraction(InteractionType type) {
        JsonObject settings = interactions.get(type);
        return settings == null ? null : settings.get("Type").getAsString();
    }

    /** The settings the item gives its interaction for that input ({@code Type} and the interaction's own fields), or null. */
    @Nullable
    public JsonObject getInteractionSettings(InteractionType type) {
        return interactions.get(type);
    }

    @Nullable
    public ItemArmor getArmor() {
        return armor;
    }
}
