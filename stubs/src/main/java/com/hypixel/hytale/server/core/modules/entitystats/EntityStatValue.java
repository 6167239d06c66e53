/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/** One stat of an entity: its value kept within min and max, the bounds changed by keyed modifiers. */
public class EntityStatValue {
    private final String id;
    private final float baseMin;
    private final float baseMax;
    private final Map<String, Modifier> modifiers = new LinkedHashMap<>();
    private float min;
    private float max;
    private float value;

    public EntityStatValue(String id, float baseMin, float baseMax) {
        this.id = id;
        this.baseMin = baseMin;
        this.baseMax = baseMax;
        this.min = baseMin;
        this.max = baseMax;
        this.value = baseMax;
    }

    EntityStatValue(EntityStatValue other) {
        this(other.id, other.baseMin, other.baseMax);
        modifiers.putAll(other.modifiers);
        recompute();
        value = other.value;
    }

    public String getId() {
        return id;
    }

    public float get() {
        return value;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    /** Sets the value, kept within the bounds; returns the value set. */
    public float set(float newValue) {
        value = Math.max(min, Math.min(max, newValue));
        return value;
    }

    @Nullable
    Modifier putModifier(String key, Modifier modifier) {
        Modifier previous = modifiers.put(key, modifier);
        recompute();
        return previous;
    }

    @Nullable
    Modifier removeModifier(String key) {
        Modifier removed = modifiers.remove(key);
        recompute();
        return removed;
    }

    /** Additive modifiers apply before multiplicative ones. */
    private void recompute() {
        min = bound(Modifier.ModifierTarget.MIN, baseMin);
        max = Math.max(min, bound(Modifier.ModifierTarget.MAX, baseMax));
        set(value);
    }

    private float bound(Modifier.ModifierTarget target, float base) {
        float result = base;
        for (boolean additive : new boolean[] {true, false}) {
            for (Modifier modifier : modifiers.values()) {
                boolean isAdditive = modifier instanceof StaticModifier s && s.getCalculationType() == StaticModifier.CalculationType.ADDITIVE;
                if (modifier.getTarget() == target && isAdditive == additive) result = modifier.apply(result);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return id + "=" + value + " [" + min + ", " + max + "]";
    }
}
