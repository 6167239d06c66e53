/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.ResistanceModifier;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.HashMap;
import java.util.Map;

/** The armour part of an item: stat modifiers by stat index, resistances by damage cause (unknown ids are skipped). */
public class ItemArmor {
    private final Int2ObjectMap<StaticModifier[]> statModifiers = new Int2ObjectOpenHashMap<>();
    private final Map<DamageCause, ResistanceModifier[]> damageResistanceValues = new HashMap<>();

    public ItemArmor(JsonObject json) {
        if (json.has("StatModifiers")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("StatModifiers").entrySet()) {
                int index = EntityStatType.getAssetMap().getIndex(entry.getKey());
                if (index == Integer.MIN_VALUE) continue;
                JsonArray list = entry.getValue().getAsJsonArray();
                StaticModifier[] modifiers = new StaticModifier[list.size()];
                for (int i = 0; i < modifiers.length; i++) {
                    JsonObject mod = list.get(i).getAsJsonObject();
                    modifiers[i] = new StaticModifier(
                            Modifier.ModifierTarget.valueOf(string(mod, "Target", "MAX")),
                            StaticModifier.CalculationType.valueOf(string(mod, "CalculationType", "ADDITIVE")),
                            mod.get("Amount").getAsFloat());
                }
                statModifiers.put(index, modifiers);
            }
        }
        if (json.has("DamageResistance")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("DamageResistance").entrySet()) {
                DamageCause cause = DamageCause.getAssetMap().getAsset(entry.getKey());
                if (cause == null) continue;
                JsonArray list = entry.getValue().getAsJsonArray();
                ResistanceModifier[] modifiers = new ResistanceModifier[list.size()];
                for (int i = 0; i < modifiers.length; i++) {
                    JsonObject mod = list.get(i).getAsJsonObject();
                    modifiers[i] = new ResistanceModifier(
                            ResistanceModifier.ResistanceCalculationType.valueOf(string(mod, "CalculationType", "PERCENT")),
                            mod.get("Amount").getAsFloat());
                }
                damageResistanceValues.put(cause, modifiers);
            }
        }
    }

    private static String string(JsonObject json, String key, String fallback) {
        return json.has(key) ? json.get(key).getAsString() : fallback;
    }

    public Int2ObjectMap<StaticModifier[]> getStatModifiers() {
        return statModifiers;
    }

    public Map<DamageCause, ResistanceModifier[]> getDamageResistanceValues() {
        return damageResistanceValues;
    }
}
