/*
 * Oath records store these constants by name and resolve them back through fromName, so the
 * constant names are part of the stored format.
 */
package plugin.siren.Utils.Oath;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Closed set of oath categories, each with a translation key and flags for whether it uses a
 * stake and a sect.
 */
public enum OathType {

    /**
     * Each constant gives its flags as usesStake, then usesSect; only WAGERED_DUEL takes a stake
     * and only SECT_LOYALTY a sect.
     */
    NON_AGGRESSION(
        "server.customUI.cultivation.oath.type.nonAggression",
        false, false
    ),

    SECT_LOYALTY(
        "server.customUI.cultivation.oath.type.sectLoyalty",
        false, true
    ),

    WAGERED_DUEL(
        "server.customUI.cultivation.oath.type.wageredDuel",
        true, false
    ),

    MASTER_TEACH(
        "server.customUI.cultivation.oath.type.masterTeach",
        false, false
    );

    private final String translationKey;
    private final boolean usesStake;
    private final boolean usesSect;

    OathType(@Nonnull String translationKey, boolean usesStake, boolean usesSect) {
        this.translationKey = translationKey;
        this.usesStake = usesStake;
        this.usesSect = usesSect;
    }

    @Nonnull
    public String getTranslationKey() {
        return translationKey;
    }

    public boolean usesStake() {
        return usesStake;
    }

    public boolean usesSect() {
        return usesSect;
    }

    /**
     * Matches trimmed names against the constants, ignoring case; null or unknown names give null,
     * unlike Oath.Status.fromName, which falls back to ACTIVE.
     */
    @Nullable
    public static OathType fromName(@Nullable String name) {
        if (name != null) {
            for (OathType type : values()) {
                if (type.name().equalsIgnoreCase(name.trim())) {
                    return type;
                }
            }
        }
        return null;
    }
}
