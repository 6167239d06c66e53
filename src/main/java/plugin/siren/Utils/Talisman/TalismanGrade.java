package plugin.siren.Utils.Talisman;

import javax.annotation.Nullable;

/**
 * The grade of a talisman. Each grade scales the talisman's effect through its potency (see
 * {@link TalismanManager#getPotency}) and, for some effects, its duration.
 */
public enum TalismanGrade {

    /** Weakest grade. */
    LOW("server.cultivation.talisman.grade.low"),
    /** Standard grade. */
    MID("server.cultivation.talisman.grade.mid"),
    /** Strong grade. */
    HIGH("server.cultivation.talisman.grade.high"),
    /** Strongest grade. */
    PERFECT("server.cultivation.talisman.grade.perfect");

    private final String translationKey;

    TalismanGrade(String translationKey) {
        this.translationKey = translationKey;
    }

    /** Language key for this grade's display name. */
    public String getTranslationKey() {
        return translationKey;
    }

    /** True when this grade is at least {@code other} (by declaration order). */
    public boolean isAtLeast(TalismanGrade other) {
        return this.ordinal() >= other.ordinal();
    }

    /** Resolve a grade from its enum name (case-insensitive), or {@code null} when unknown / blank. */
    @Nullable
    public static TalismanGrade fromName(@Nullable String name) {
        if (name == null || name.isBlank()) return null;
        for (TalismanGrade grade : values()) {
            if (grade.name().equalsIgnoreCase(name.trim())) return grade;
        }
        return null;
    }
}
