package plugin.siren.Utils.Forging;

import javax.annotation.Nullable;

/**
 * The quality grade rolled for a successful forge, ordered from worst to best.
 *
 * <p>{@link #LOW} is the floor; {@link #PERFECT} is the best.
 */
public enum ForgeGrade {

    LOW("server.cultivation.forging.grade.low"),
    MID("server.cultivation.forging.grade.mid"),
    HIGH("server.cultivation.forging.grade.high"),
    PERFECT("server.cultivation.forging.grade.perfect");

    private final String translationKey;

    ForgeGrade(String translationKey) {
        this.translationKey = translationKey;
    }

    /** @return the translation key for this grade's display name. */
    public String getTranslationKey() {
        return translationKey;
    }

    /** @return {@code true} iff this grade is at least as good as {@code other} (declaration order). */
    public boolean isAtLeast(ForgeGrade other) {
        return this.ordinal() >= other.ordinal();
    }

    /** Resolves a grade by name (case-insensitive), or {@code null} if unknown. */
    @Nullable
    public static ForgeGrade fromName(@Nullable String name) {
        if (name == null || name.isBlank()) {
            return null;
        }
        for (ForgeGrade grade : values()) {
            if (grade.name().equalsIgnoreCase(name.trim())) {
                return grade;
            }
        }
        return null;
    }
}
