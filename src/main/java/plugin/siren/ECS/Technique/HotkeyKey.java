package plugin.siren.ECS.Technique;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A key a hotkey bind listens for: a hotbar-slot key (1-9), or one of the simple keys Q, E and R
 * that are only offered while the Q/E/R hotkeys are enabled in the technique config.
 */
public enum HotkeyKey {

    KEY_1("1", Trigger.HOTBAR_SLOT),
    KEY_2("2", Trigger.HOTBAR_SLOT),
    KEY_3("3", Trigger.HOTBAR_SLOT),
    KEY_4("4", Trigger.HOTBAR_SLOT),
    KEY_5("5", Trigger.HOTBAR_SLOT),
    KEY_6("6", Trigger.HOTBAR_SLOT),
    KEY_7("7", Trigger.HOTBAR_SLOT),
    KEY_8("8", Trigger.HOTBAR_SLOT),
    KEY_9("9", Trigger.HOTBAR_SLOT),
    Q("Q", Trigger.SIMPLE_KEY),
    E("E", Trigger.SIMPLE_KEY),
    R("R", Trigger.SIMPLE_KEY);

    /** How the key reaches the server. */
    public enum Trigger {
        HOTBAR_SLOT,
        SIMPLE_KEY
    }

    private final String label;
    private final Trigger trigger;

    HotkeyKey(String label, Trigger trigger) {
        this.label = label;
        this.trigger = trigger;
    }

    /** The key as printed on the keyboard. */
    @Nonnull
    public String getLabel() {
        return label;
    }

    @Nonnull
    public Trigger getTrigger() {
        return trigger;
    }

    /** The key with this enum name or label (case-insensitive), else {@code fallback}. */
    public static HotkeyKey fromName(@Nullable String name, HotkeyKey fallback) {
        if (name == null || name.isBlank()) return fallback;
        String wanted = name.trim();
        for (HotkeyKey key : values()) {
            if (key.name().equalsIgnoreCase(wanted) || key.label.equalsIgnoreCase(wanted)) return key;
        }
        return fallback;
    }
}
