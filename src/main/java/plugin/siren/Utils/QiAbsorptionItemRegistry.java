package plugin.siren.Utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Held items that change how fast a meditating player draws Qi from Spirit Veins: item id to
 * multiplier. Filled from the Spirit Vein config's Qi-Absorption-Item-Modifiers (and by addons);
 * items not listed absorb at the normal rate.
 */
public final class QiAbsorptionItemRegistry {

    private static final Map<String, Float> MULTIPLIERS = new ConcurrentHashMap<>();

    private QiAbsorptionItemRegistry() {
    }

    /** Sets (or replaces) the multiplier of an item id; blank ids and negative multipliers are ignored. */
    public static void register(@Nullable String itemId, float multiplier) {
        if (itemId == null || itemId.isBlank() || multiplier < 0f) return;
        MULTIPLIERS.put(itemId.trim(), multiplier);
    }

    /** Forgets every registered item, e.g. before reloading the config. */
    public static void clear() {
        MULTIPLIERS.clear();
    }

    /** The absorption multiplier of a held item id; 1 for an unlisted one. */
    public static float getMultiplier(@Nullable String itemId) {
        if (itemId == null) return 1f;
        Float multiplier = MULTIPLIERS.get(itemId);
        return multiplier == null ? 1f : multiplier;
    }
}
