package plugin.siren.Utils.Alchemy;

import javax.annotation.Nullable;

/**
 * Pill grade tiers, declared LOW to PERFECT in ascending quality
 * so {@link #isAtLeast} can compare grades by ordinal.
 */
public enum PillGrade {
    LOW("server.cultivation.alchemy.grade.low"),
    MID("server.cultivation.alchemy.grade.mid"),
    HIGH("server.cultivation.alchemy.grade.high"),
    PERFECT("server.cultivation.alchemy.grade.perfect");

    private final String translationKey;

    PillGrade(String translationKey) {
        this.translationKey = translationKey;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    /**
     * Whether this grade meets or exceeds {@code other} on the quality
     * ladder ({@code LOW < MID < HIGH < PERFECT}).
     */
    public boolean isAtLeast(PillGrade other) {
        return this.ordinal() >= other.ordinal();
    }

    /** Resolves a grade name (case-insensitive) to a {@link PillGrade}, or {@code null}. */
    @Nullable
    public static PillGrade fromName(@Nullable String name) {
        if (name == null || name.isBlank()) return null;
        for (PillGrade grade : values()) {
            if (grade.name().equalsIgnoreCase(name.trim())) {
                return grade;
            }
        }
        return null;
    }
}
