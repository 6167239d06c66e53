package plugin.siren.ECS.Beast;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What a summoned spirit beast does for its owner: a GUARDIAN adds to their outgoing damage, a
 * WARDEN cuts the damage they take, a GATHERER multiplies the Qi they draw in meditation.
 */
public enum BeastKind {

    GUARDIAN("server.cultivation.beast.kind.guardian"),
    WARDEN("server.cultivation.beast.kind.warden"),
    GATHERER("server.cultivation.beast.kind.gatherer");

    private final String translationKey;

    BeastKind(String translationKey) {
        this.translationKey = translationKey;
    }

    @Nonnull
    public String getTranslationKey() {
        return translationKey;
    }

    /** The kind of this name, ignoring case and surrounding spaces; null for blank or unknown names. */
    @Nullable
    public static BeastKind fromName(@Nullable String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
