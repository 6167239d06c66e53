package plugin.siren.Utils;

import javax.annotation.Nonnull;

/**
 * The three stages of spirit sense a cultivator reads through. Stage is rank-based
 * ({@code realm * stages + stage}); see {@link SpiritSenseRange#stageOf}.
 */
public enum SpiritSenseStage {

    /** Below the qualitative gate: the sense is unavailable. */
    LOCKED("server.cultivation.sense.stage.locked"),

    /** At or past the qualitative gate. */
    QUALITATIVE("server.cultivation.sense.stage.qualitative"),

    /** At or past the precise gate. */
    PRECISE("server.cultivation.sense.stage.precise");

    private final String translationKey;

    SpiritSenseStage(@Nonnull String translationKey) {
        this.translationKey = translationKey;
    }

    /** Stage-label lang key. */
    @Nonnull
    public String getTranslationKey() {
        return translationKey;
    }

    /** True for any stage past LOCKED. */
    public boolean isUnlocked() {
        return this != LOCKED;
    }

    /** True only for PRECISE. */
    public boolean isPrecise() {
        return this == PRECISE;
    }
}
