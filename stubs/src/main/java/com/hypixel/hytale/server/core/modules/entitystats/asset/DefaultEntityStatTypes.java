/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.modules.entitystats.asset;

/** The indexes of the built-in stats in the {@link EntityStatType} asset map. */
public final class DefaultEntityStatTypes {
    private DefaultEntityStatTypes() {
    }

    public static int getHealth() {
        return EntityStatType.getAssetMap().getIndex("Health");
    }

    public static int getMana() {
        return EntityStatType.getAssetMap().getIndex("Mana");
    }

    public static int getStamina() {
        return EntityStatType.getAssetMap().getIndex("Stamina");
    }

    public static int getOxygen() {
        return EntityStatType.getAssetMap().getIndex("Oxygen");
    }
}
