/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.modules.entitystats.modifier;

/** A change to a stat's bounds. */
public abstract class Modifier {
    /** Which bound of the stat the modifier changes. */
    public enum ModifierTarget { MIN, MAX }

    private final ModifierTarget target;

    protected Modifier(ModifierTarget target) {
        this.target = target;
    }

    public ModifierTarget getTarget() {
        return target;
    }

    /** The bound after this modifier, given the bound before it. */
    public abstract float apply(float value);
}
