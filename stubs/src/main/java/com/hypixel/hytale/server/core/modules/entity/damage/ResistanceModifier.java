/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.modules.entity.damage;

/** How much of one damage cause a piece of armour takes away: a flat amount or a fraction. */
public class ResistanceModifier {
    public enum ResistanceCalculationType { ADDITIVE, PERCENT }

    private final ResistanceCalculationType calculationType;
    private final float amount;

    public ResistanceModifier(ResistanceCalculationType calculationType, float amount) {
        this.calculationType = calculationType;
        this.amount = amount;
    }

    public ResistanceCalculationType getCalculationType() {
        return calculationType;
    }

    public float getAmount() {
        return amount;
    }
}
