package plugin.siren.ECS.Technique;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The key held together with a hotkey. NONE switches the bind off (a cleared slot falls back to it,
 * and binding something to a slot replaces it with ALT); ALT is the one modifier the code names.
 */
public enum HotkeyModifier {

    NONE("server.customUI.cultivation.keybinds.modifier.none"),
    ALT("server.customUI.cultivation.keybinds.modifier.alt");

    private final String translationKey;

    HotkeyModifier(String translationKey) {
        this.translationKey = translationKey;
    }

    @Nonnull
    public String getTranslationKey() {
        return translationKey;
    }

    /** A bind with a disabled modifier never fires. */
    public boolean isDisabled() {
        return this == NONE;
    }

    /** The modifier with this name (case-insensitive); NONE for blank or unknown names. */
    @Nonnull
    public static HotkeyModifier fromName(@Nullable String name) {
        if (name == null || name.isBlank()) return NONE;
        for (HotkeyModifier modifier : values()) {
            if (modifier.name().equalsIgnoreCase(name.trim())) return modifier;
        }
        return NONE;
    }
}
