package plugin.siren.API;

import javax.annotation.Nonnull;

/**
 * A Codex category entries are filed under ({@link CodexEntry.Builder#category}): its id, the lang
 * key of its label and its place among the categories (lower first).
 */
public record CodexCategory(@Nonnull String id, @Nonnull String labelKey, int sortOrder) {

    @Nonnull
    public static CodexCategory of(@Nonnull String id, @Nonnull String labelKey, int sortOrder) {
        return new CodexCategory(id, labelKey, sortOrder);
    }
}
