/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.modules.entitystats.modifier;

/** A fixed amount added to, or multiplied into, a stat bound. */
public class StaticModifier extends Modifier {
    public enum CalculationType { ADDITIVE, MULTIPLICATIVE }

    private final CalculationType calculationType;
    private final float amount;

    public StaticModifier(ModifierTarget target, CalculationType calculationType, float amount) {
        super(target);
        this.calculationType = calculationType;
        this.amount = amount;
    }

    public CalculationType getCalculationType() {
        return calculationType;
    }

    public float getAmount() {
        return amount;
    }

    @Override
    public float apply(float value) {
        return calculationType == CalculationType.ADDITIVE ? value + amount : value * amount;
    }
}
