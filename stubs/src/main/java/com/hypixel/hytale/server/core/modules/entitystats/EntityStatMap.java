/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

/** An entity's stats by their index in the {@link EntityStatType} asset map; new ones start full. */
public class EntityStatMap implements Component<EntityStore> {
    private static final ComponentType<EntityStore, EntityStatMap> TYPE =
            EntityStore.REGISTRY.registerComponent(EntityStatMap.class, EntityStatMap::new);

    private final Map<Integer, EntityStatValue> values = new TreeMap<>();

    /** Every known stat (health 100, mana 100, stamina 10, oxygen 100, ...) at its maximum. */
    public EntityStatMap() {
        for (String id : EntityStatType.getAssetMap().getAssetIds()) {
            EntityStatType type = EntityStatType.getAssetMap().getAsset(id);
            values.put(EntityStatType.getAssetMap().getIndex(id), new EntityStatValue(id, type.getMin(), type.getMax()));
        }
    }

    private EntityStatMap(EntityStatMap other) {
        other.values.forEach((index, value) -> values.put(index, new EntityStatValue(value)));
    }

    public static ComponentType<EntityStore, EntityStatMap> getComponentType() {
        return TYPE;
    }

    @Nullable
    public synchronized EntityStatValue get(int index) {
        return values.get(index);
    }

    /** Adds to the stat (kept within its bounds); returns the new value, or 0 for an unknown stat. */
    public synchronized float addStatValue(int index, float amount) {
        EntityStatValue value = values.get(index);
        return value == null ? 0f : value.set(value.get() + amount);
    }

    public synchronized float subtractStatValue(int index, float amount) {
        return addStatValue(index, -amount);
    }

    public synchronized float maximizeStatValue(int index) {
        EntityStatValue value = values.get(index);
        return value == null ? 0f : value.set(value.getMax());
    }

    @Nullable
    public synchronized Modifier putModifier(int index, String key, Modifier modifier) {
        EntityStatValue value = values.get(index);
        return value == null ? null : value.putModifier(key, modifier);
    }

    @Nullable
    public synchronized Modifier removeModifier(int index, String key) {
        EntityStatValue value = values.get(index);
        return value == null ? null : value.removeModifier(key);
    }

    @Override
    public synchronized EntityStatMap clone() {
        return new EntityStatMap(this);
    }

    @Override
    public synchronized String toString() {
        return values.values().toString();
    }
}
