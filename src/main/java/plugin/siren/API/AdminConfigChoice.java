package plugin.siren.API;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One option of an admin dropdown: the value sent back ({@code id}) and its label, a lang key when
 * {@code labelKey} is set and the literal {@code displayName} otherwise.
 */
public record AdminConfigChoice(@Nonnull String id, @Nullable String labelKey, @Nonnull String displayName) {
}
