package plugin.siren.Utils.Treasure;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Treasure-cache reward tier.
 */
public enum TreasureTier {
    CACHE,
    VAULT;

    @Nonnull
    public static TreasureTier resolve(@Nullable String name) {
        if (name != null) {
            for (TreasureTier tier : values()) {
                if (tier.name().equalsIgnoreCase(name)) return tier;
            }
        }
        // Null or unknown names fall back to CACHE.
        return CACHE;
    }
}
