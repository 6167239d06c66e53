package plugin.siren.Utils.Realm;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The rank of a single Secret Realm. A tier is stored on {@link SecretRealmSite} by
 * {@link #name()}; {@link #resolve(String)} maps a null or unknown value to {@link #ORDINARY}.
 *
 * @see SecretRealmSite
 */
public enum SecretRealmTier {
    ORDINARY,

    IMMORTAL_COURT;

    /**
     * Resolves a stored tier by {@link #name()} (case-insensitive), defaulting to
     * {@link #ORDINARY} for {@code null} or unrecognised values.
     *
     * @param name the stored enum name, possibly {@code null} or stale
     * @return the matching tier, or {@link #ORDINARY}
     */
    @Nonnull
    public static SecretRealmTier resolve(@Nullable String name) {
        if (name != null) {
            for (SecretRealmTier tier : values()) {
                if (tier.name().equalsIgnoreCase(name)) {
                    return tier;
                }
            }
        }
        return ORDINARY;
    }
}
