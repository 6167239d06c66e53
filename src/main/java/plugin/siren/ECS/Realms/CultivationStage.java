package plugin.siren.ECS.Realms;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The sub-stages of every realm, in order: 0 Early, 1 Middle, 2 Late, 3 Peak (as SpiritVeinConfig documents them). */
public enum CultivationStage {

    EARLY("Early", "server.cultivation.stages.early"),
    MIDDLE("Middle", "server.cultivation.stages.middle"),
    LATE("Late", "server.cultivation.stages.late"),
    PEAK("Peak", "server.cultivation.stages.peak");

    private static final CultivationStage[] VALUES = values();

    private final String displayName;
    private final String translationKey;

    CultivationStage(String displayName, String translationKey) {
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

    /** The stage at this ordinal, clamped into range. */
    @Nonnull
    public static CultivationStage get(int ordinal) {
        return VALUES[Math.max(0, Math.min(VALUES.length - 1, ordinal))];
    }

    /** Resolves a stage by name ("PEAK", "Peak"), ignoring case, spaces, dashes and underscores; null if unknown. */
    @Nullable
    public static CultivationStage fromName(@Nullable String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        String wanted = CultivationRealm.normalize(name);
        for (CultivationStage stage : VALUES) {
            if (CultivationRealm.normalize(stage.name()).equals(wanted)) {
                return stage;
            }
        }
        return null;
    }
}
