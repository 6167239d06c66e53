package plugin.siren.ECS.Formation;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * The kinds of formation a flag can place: Qi Gathering lifts meditation for its beneficiaries,
 * Warding slows the Qi of outsiders, Trapping snares intruders and beasts.
 */
public enum FormationType {
    QI_GATHERING("server.cultivation.formation.type.qiGathering"),
    WARDING("server.cultivation.formation.type.warding"),
    TRAPPING("server.cultivation.formation.type.trapping");

    private final String translationKey;

    FormationType(String translationKey) {
        this.translationKey = translationKey;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    /** Resolves a type by enum name, case-insensitively; null when unknown. */
    @Nullable
    public static FormationType fromName(@Nullable String name) {
        if (name == null || name.isBlank()) return null;
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
