package plugin.siren.ECS.Realms;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The cultivation realms, lowest first; a realm's ordinal is its index on the ladder.
 * Seven realms, Body Refinement to Void Refinement: the realms the code names (the Sea of
 * Consciousness keeps a landmark for each from Qi Condensation up to Void Refinement, its last).
 */
public enum CultivationRealm {

    BODY_REFINEMENT("Body Refinement", "server.cultivation.realms.bodyRefinement"),
    QI_CONDENSATION("Qi Condensation", "server.cultivation.realms.qiCondensation"),
    FOUNDATION_ESTABLISHMENT("Foundation Establishment", "server.cultivation.realms.foundationEstablishment"),
    GOLDEN_CORE_FORMATION("Golden Core Formation", "server.cultivation.realms.goldenCoreFormation"),
    NASCENT_SOUL("Nascent Soul", "server.cultivation.realms.nascentSoul"),
    SOUL_FORMATION("Soul Formation", "server.cultivation.realms.soulFormation"),
    VOID_REFINEMENT("Void Refinement", "server.cultivation.realms.voidRefinement");

    private static final CultivationRealm[] VALUES = values();

    private final String displayName;
    private final String translationKey;

    CultivationRealm(String displayName, String translationKey) {
        this.displayName = displayName;
        this.translationKey = translationKey;
    }

    @Nonnull
    public String getDisplayName() {
        return displayName;
    }

    @Nonnull
    public String getTranslationKey() {
        return translationKey;
    }

    /** The realm at this ordinal, clamped into the ladder (below 0 is the first realm, past the end the last). */
    @Nonnull
    public static CultivationRealm get(int ordinal) {
        return VALUES[Math.max(0, Math.min(VALUES.length - 1, ordinal))];
    }

    /**
     * Resolves a realm by enum name or display name ("QI_CONDENSATION", "Qi Condensation",
     * "qi-condensation"), ignoring case, spaces, dashes and underscores; null for blank or unknown names.
     */
    @Nullable
    public static CultivationRealm fromName(@Nullable String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String wanted = normalize(name);
        for (CultivationRealm realm : VALUES) {
            if (normalize(realm.name()).equals(wanted)) {
                return realm;
            }
        }
        return null;
    }

    static String normalize(String name) {
        return name.replaceAll("[\\s_\\-]", "").toLowerCase(java.util.Locale.ROOT);
    }
}
