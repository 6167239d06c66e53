/*
 * Holds a player's display and hotkey preferences as one entity component and serializes them
 * through CODEC. Adding a setting therefore needs a field, a copy-constructor line and a codec
 * entry together. Setters normalise their input: offsets are clamped by HudPosition, blank title
 * and palette ids become null, null hotkey values are ignored, and out-of-range menu rows are
 * skipped. The menu rows live in three parallel arrays. They are saved as one comma-separated
 * string built by getMenuBindsString and parsed back by setMenuBindsString.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.HudPosition;
import plugin.siren.ECS.Technique.HotkeyKey;
import plugin.siren.ECS.Technique.HotkeyModifier;

/**
 * A player's personal display choices: HUD and its lines, aura and spirit sense toggles, HUD corner
 * and offset, equipped title, palette, the preset-switch hotkey and the hotkeys that open menu pages.
 */
public class CultivationSettingsComponent implements Component<EntityStore> {

    /** Number of menu-page hotkey rows. */
    public static final int MENU_BIND_COUNT = 4;

    /** Menu rows default to keys 1-4, clear of the technique binds' default 6-9. */
    private static final HotkeyKey[] DEFAULT_MENU_KEYS = {HotkeyKey.KEY_1, HotkeyKey.KEY_2, HotkeyKey.KEY_3, HotkeyKey.KEY_4};

    /**
     * Booleans and offsets map directly to codec fields. HudPosition, the hotkeys and the menu
     * rows are stored as names or text and parsed back on load. Title and palette are written as
     * an empty string when null and read back through their setters, which turn blank text into
     * null again.
     */
    public static final BuilderCodec<CultivationSettingsComponent> CODEC = BuilderCodec.builder(CultivationSettingsComponent.class, CultivationSettingsComponent::new)
            .append(new KeyedCodec<>("HudEnabled", Codec.BOOLEAN), (c, v) -> c.hudEnabled = v, c -> c.hudEnabled).add()
            .append(new KeyedCodec<>("HudQiFlowEnabled", Codec.BOOLEAN), (c, v) -> c.hudQiFlowEnabled = v, c -> c.hudQiFlowEnabled).add()
            .append(new KeyedCodec<>("HudReadinessEnabled", Codec.BOOLEAN), (c, v) -> c.hudReadinessEnabled = v, c -> c.hudReadinessEnabled).add()
            .append(new KeyedCodec<>("HudSenseEnabled", Codec.BOOLEAN), (c, v) -> c.hudSenseEnabled = v, c -> c.hudSenseEnabled).add()
            .append(new KeyedCodec<>("HudSectEnabled", Codec.BOOLEAN), (c, v) -> c.hudSectEnabled = v, c -> c.hudSectEnabled).add()
            .append(new KeyedCodec<>("HudQuestEnabled", Codec.BOOLEAN), (c, v) -> c.hudQuestEnabled = v, c -> c.hudQuestEnabled).add()
            .append(new KeyedCodec<>("HudInjuryEnabled", Codec.BOOLEAN), (c, v) -> c.hudInjuryEnabled = v, c -> c.hudInjuryEnabled).add()
            .append(new KeyedCodec<>("HudPosition", Codec.STRING),
                    (c, v) -> {
                        // When fromName gives null for a stored name, the position falls back to
                        // TOP_RIGHT, the same default the field starts with, so hudPosition is
                        // never left null.
                        HudPosition position = HudPosition.fromName(v);
                        c.hudPosition = position == null ? HudPosition.TOP_RIGHT : position;
                    },
                    c -> c.hudPosition.name()).add()
            .append(new KeyedCodec<>("HudOffsetX", Codec.INTEGER), (c, v) -> c.hudOffsetX = v, c -> c.hudOffsetX).add()
            .append(new KeyedCodec<>("HudOffsetY", Codec.INTEGER), (c, v) -> c.hudOffsetY = v, c -> c.hudOffsetY).add()
            .append(new KeyedCodec<>("SenseEnabled", Codec.BOOLEAN), (c, v) -> c.senseEnabled = v, c -> c.senseEnabled).add()
            .append(new KeyedCodec<>("AuraEnabled", Codec.BOOLEAN), (c, v) -> c.auraEnabled = v, c -> c.auraEnabled).add()
            .append(new KeyedCodec<>("AuraSelfEnabled", Codec.BOOLEAN), (c, v) -> c.auraSelfEnabled = v, c -> c.auraSelfEnabled).add()
            .append(new KeyedCodec<>("AuraOthersEnabled", Codec.BOOLEAN), (c, v) -> c.auraOthersEnabled = v, c -> c.auraOthersEnabled).add()
            .append(new KeyedCodec<>("TitleId", Codec.STRING), (c, v) -> c.setTitleId(v), c -> c.titleId == null ? "" : c.titleId).add()
            .append(new KeyedCodec<>("PaletteId", Codec.STRING), (c, v) -> c.setPaletteId(v), c -> c.paletteId == null ? "" : c.paletteId).add()
            .append(new KeyedCodec<>("SeenOvercharge", Codec.BOOLEAN), (c, v) -> c.seenOvercharge = v, c -> c.seenOvercharge).add()
            .append(new KeyedCodec<>("PresetSwitchModifier", Codec.STRING),
                    (c, v) -> c.presetSwitchModifier = HotkeyModifier.fromName(v),
                    c -> c.presetSwitchModifier.name()).add()
            .append(new KeyedCodec<>("PresetSwitchKey", Codec.STRING),
                    (c, v) -> c.presetSwitchKey = HotkeyKey.fromName(v, HotkeyKey.KEY_5),
                    c -> c.presetSwitchKey.name()).add()
            .append(new KeyedCodec<>("MenuBinds", Codec.STRING),
                    CultivationSettingsComponent::setMenuBindsString,
                    CultivationSettingsComponent::getMenuBindsString).add()
            .build();

    /**
     * Every HUD line, spirit sense and each aura toggle start on, so a new player sees everything
     * until they switch it off.
     */
    private boolean hudEnabled = true;
    private boolean hudQiFlowEnabled = true;
    private boolean hudReadinessEnabled = true;
    private boolean hudSenseEnabled = true;
    private boolean hudSectEnabled = true;
    private boolean hudQuestEnabled = true;
    private boolean hudInjuryEnabled = true;
    private HudPosition hudPosition = HudPosition.TOP_RIGHT;
    /**
     * Both offsets start at zero, meaning no nudge from the chosen corner.
     */
    private int hudOffsetX;
    private int hudOffsetY;
    private boolean senseEnabled = true;
    private boolean auraEnabled = true;
    private boolean auraSelfEnabled = true;
    private boolean auraOthersEnabled = true;
    /**
     * Null means no title equipped; the codec writes it as an empty string.
     */
    @Nullable
    private String titleId;
    @Nullable
    private String paletteId;
    /**
     * Saved in the codec along with the other settings, so a hint marked as seen stays marked
     * after the component is reloaded.
     */
    private boolean seenOvercharge;
    // Preset switching is off (NONE) until the player picks a modifier; key 5 is the hotbar key the
    // technique binds leave free by default.
    private HotkeyModifier presetSwitchModifier = HotkeyModifier.NONE;
    private HotkeyKey presetSwitchKey = HotkeyKey.KEY_5;
    /**
     * Row i of the menu binds is menuBindModifiers[i], menuBindKeys[i] and menuBindPages[i], each
     * array of length MENU_BIND_COUNT. Keys start as a clone of DEFAULT_MENU_KEYS, so editing a
     * row never changes the shared defaults, and pages start null.
     */
    private final HotkeyModifier[] menuBindModifiers = new HotkeyModifier[MENU_BIND_COUNT];
    private final HotkeyKey[] menuBindKeys = DEFAULT_MENU_KEYS.clone();
    private final String[] menuBindPages = new String[MENU_BIND_COUNT];

    /**
     * Volatile so that a type stored by init is visible to every thread that reads it; it is null
     * before init.
     */
    @Nullable
    private static volatile ComponentType<EntityStore, CultivationSettingsComponent> TYPE;

    /** Called once by Cultivation with the type it registered for this component. */
    public static void init(@Nullable ComponentType<EntityStore, CultivationSettingsComponent> type) {
        TYPE = type;
    }

    public static ComponentType<EntityStore, CultivationSettingsComponent> getComponentType() {
        return TYPE;
    }

    public CultivationSettingsComponent() {
        // Without this fill every modifier would be null. getMenuBindModifier would then return
        // null, and setMenuBindPage would fail when it calls isDisabled on that row.
        Arrays.fill(menuBindModifiers, HotkeyModifier.NONE);
    }

    /**
     * Copies every field. The arrays are final, so their contents are copied element by element
     * into this object's own arrays instead of being shared.
     */
    public CultivationSettingsComponent(CultivationSettingsComponent other) {
        this.hudEnabled = other.hudEnabled;
        this.hudQiFlowEnabled = other.hudQiFlowEnabled;
        this.hudReadinessEnabled = other.hudReadinessEnabled;
        this.hudSenseEnabled = other.hudSenseEnabled;
        this.hudSectEnabled = other.hudSectEnabled;
        this.hudQuestEnabled = other.hudQuestEnabled;
        this.hudInjuryEnabled = other.hudInjuryEnabled;
        this.hudPosition = other.hudPosition;
        this.hudOffsetX = other.hudOffsetX;
        this.hudOffsetY = other.hudOffsetY;
        this.senseEnabled = other.senseEnabled;
        this.auraEnabled = other.auraEnabled;
        this.auraSelfEnabled = other.auraSelfEnabled;
        this.auraOthersEnabled = other.auraOthersEnabled;
        this.titleId = other.titleId;
        this.paletteId = other.paletteId;
        this.seenOvercharge = other.seenOvercharge;
        this.presetSwitchModifier = other.presetSwitchModifier;
        this.presetSwitchKey = other.presetSwitchKey;
        System.arraycopy(other.menuBindModifiers, 0, menuBindModifiers, 0, MENU_BIND_COUNT);
        System.arraycopy(other.menuBindKeys, 0, menuBindKeys, 0, MENU_BIND_COUNT);
        System.arraycopy(other.menuBindPages, 0, menuBindPages, 0, MENU_BIND_COUNT);
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new CultivationSettingsComponent(this);
    }

    // ----- HUD -----

    public boolean isHudEnabled() {
        return hudEnabled;
    }

    public void setHudEnabled(boolean hudEnabled) {
        this.hudEnabled = hudEnabled;
    }

    public boolean isHudQiFlowEnabled() {
        return hudQiFlowEnabled;
    }

    public void setHudQiFlowEnabled(boolean enabled) {
        this.hudQiFlowEnabled = enabled;
    }

    public boolean isHudReadinessEnabled() {
        return hudReadinessEnabled;
    }

    public void setHudReadinessEnabled(boolean enabled) {
        this.hudReadinessEnabled = enabled;
    }

    public boolean isHudSenseEnabled() {
        return hudSenseEnabled;
    }

    public void setHudSenseEnabled(boolean enabled) {
        this.hudSenseEnabled = enabled;
    }

    public boolean isHudSectEnabled() {
        return hudSectEnabled;
    }

    public void setHudSectEnabled(boolean enabled) {
        this.hudSectEnabled = enabled;
    }

    public boolean isHudQuestEnabled() {
        return hudQuestEnabled;
    }

    public void setHudQuestEnabled(boolean enabled) {
        this.hudQuestEnabled = enabled;
    }

    public boolean isHudInjuryEnabled() {
        return hudInjuryEnabled;
    }

    public void setHudInjuryEnabled(boolean enabled) {
        this.hudInjuryEnabled = enabled;
    }

    @Nonnull
    public HudPosition getHudPosition() {
        return hudPosition;
    }

    public void setHudPosition(@Nonnull HudPosition hudPosition) {
        this.hudPosition = hudPosition;
    }

    public int getHudOffsetX() {
        return hudOffsetX;
    }

    /** Stored clamped to the allowed nudge range. */
    public void setHudOffsetX(int offset) {
        // Any int is accepted and passed through HudPosition.clampOffset, the same clamp used for
        // Y, so values set through these setters stay within the allowed range.
        this.hudOffsetX = HudPosition.clampOffset(offset);
    }

    public int getHudOffsetY() {
        return hudOffsetY;
    }

    public void setHudOffsetY(int offset) {
        this.hudOffsetY = HudPosition.clampOffset(offset);
    }

    // ----- Spirit sense and aura -----

    public boolean isSenseEnabled() {
        return senseEnabled;
    }

    public void setSenseEnabled(boolean enabled) {
        this.senseEnabled = enabled;
    }

    public boolean isAuraEnabled() {
        return auraEnabled;
    }

    public void setAuraEnabled(boolean enabled) {
        this.auraEnabled = enabled;
    }

    public boolean isAuraSelfEnabled() {
        return auraSelfEnabled;
    }

    public void setAuraSelfEnabled(boolean enabled) {
        this.auraSelfEnabled = enabled;
    }

    public boolean isAuraOthersEnabled() {
        return auraOthersEnabled;
    }

    public void setAuraOthersEnabled(boolean enabled) {
        this.auraOthersEnabled = enabled;
    }

    // ----- Title and palette -----

    /** The equipped title key, or null for none. */
    @Nullable
    public String getTitleId() {
        return titleId;
    }

    public void setTitleId(@Nullable String titleId) {
        // Null, empty or whitespace-only input clears the title; any other value is kept exactly
        // as given, without trimming.
        this.titleId = titleId == null || titleId.isBlank() ? null : titleId;
    }

    /** The chosen palette key, or null for the default palette. */
    @Nullable
    public String getPaletteId() {
        return paletteId;
    }

    public void setPaletteId(@Nullable String paletteId) {
        // Same rule as the title: blank input clears the palette to null, and other values are
        // stored untrimmed.
        this.paletteId = paletteId == null || paletteId.isBlank() ? null : paletteId;
    }

    // ----- One-time hints -----

    public boolean hasSeenOvercharge() {
        return seenOvercharge;
    }

    public void setSeenOvercharge(boolean seen) {
        this.seenOvercharge = seen;
    }

    // ----- Hotkeys -----

    @Nonnull
    public HotkeyModifier getPresetSwitchModifier() {
        return presetSwitchModifier;
    }

    public void setPresetSwitchModifier(@Nullable HotkeyModifier modifier) {
        // A null modifier is ignored and the current one stays, so this field never becomes null
        // through the setter.
        if (modifier != null) this.presetSwitchModifier = modifier;
    }

    @Nonnull
    public HotkeyKey getPresetSwitchKey() {
        return presetSwitchKey;
    }

    public void setPresetSwitchKey(@Nullable HotkeyKey key) {
        // A null key is ignored, so the preset key always keeps a value.
        if (key != null) this.presetSwitchKey = key;
    }

    /** The menu page key bound to row {@code index}, or null when the row is empty. */
    @Nullable
    public String getMenuBindPage(int index) {
        // Rows outside 0 to MENU_BIND_COUNT - 1 read as empty instead of throwing.
        return isValidIndex(index) ? menuBindPages[index] : null;
    }

    /**
     * Binds row {@code index} to a menu page, or clears it with null. Clearing turns the row's
     * modifier off; binding a page to a row whose modifier is off sets it to ALT (as technique binds do).
     */
    public void setMenuBindPage(int index, @Nullable String pageKey) {
        if (!isValidIndex(index)) return;
        // Page keys are trimmed, so "  quests " is stored as "quests". Null, empty or
        // whitespace-only input clears the row.
        String normalised = pageKey == null || pageKey.isBlank() ? null : pageKey.trim();
        menuBindPages[index] = normalised;
        if (normalised == null) {
            menuBindModifiers[index] = HotkeyModifier.NONE;
        } else if (menuBindModifiers[index].isDisabled()) {
            menuBindModifiers[index] = HotkeyModifier.ALT;
        }
    }

    @Nonnull
    public HotkeyModifier getMenuBindModifier(int index) {
        // An out-of-range row reads as NONE.
        return isValidIndex(index) ? menuBindModifiers[index] : HotkeyModifier.NONE;
    }

    public void setMenuBindModifier(int index, @Nullable HotkeyModifier modifier) {
        // An out-of-range row or a null modifier leaves every row unchanged.
        if (isValidIndex(index) && modifier != null) menuBindModifiers[index] = modifier;
    }

    @Nonnull
    public HotkeyKey getMenuBindKey(int index) {
        // An out-of-range row reads as the first default key, KEY_1.
        return isValidIndex(index) ? menuBindKeys[index] : DEFAULT_MENU_KEYS[0];
    }

    public void setMenuBindKey(int index, @Nullable HotkeyKey key) {
        // An out-of-range row or a null key leaves every row unchanged.
        if (isValidIndex(index) && key != null) menuBindKeys[index] = key;
    }

    private static boolean isValidIndex(int index) {
        return index >= 0 && index < MENU_BIND_COUNT;
    }

    // "MODIFIER:KEY:pageKey,..." one entry per row.
    private String getMenuBindsString() {
        // With defaults and only row 0 bound to page quests under ALT, the result is
        // ALT:KEY_1:quests,NONE:KEY_2:,NONE:KEY_3:,NONE:KEY_4: and each entry still has two
        // colons.
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < MENU_BIND_COUNT; index++) {
            if (index > 0) builder.append(',');
            builder.append(menuBindModifiers[index].name()).append(':').append(menuBindKeys[index].name()).append(':');
            // An empty row writes nothing after its second colon, which setMenuBindsString reads
            // back as a null page.
            if (menuBindPages[index] != null) builder.append(menuBindPages[index]);
        }
        return builder.toString();
    }

    private void setMenuBindsString(@Nullable String value) {
        // Null or blank input leaves every row at its current values.
        if (value == null || value.isBlank()) return;
        // The -1 limit keeps trailing empty entries, so a string ending in a comma still yields an
        // entry for its last row.
        String[] entries = value.split(",", -1);
        // Entries past MENU_BIND_COUNT are ignored, and rows with no entry keep their current
        // values.
        for (int index = 0; index < MENU_BIND_COUNT && index < entries.length; index++) {
            // The limit of 3 keeps any further colons inside the page key, so ALT:KEY_1:a:b gives
            // page a:b.
            String[] parts = entries[index].split(":", 3);
            // An entry with fewer than three parts skips only that row.
            if (parts.length < 3) continue;
            menuBindModifiers[index] = HotkeyModifier.fromName(parts[0]);
            // The row's own default is passed as the fallback key, so row 2 falls back to KEY_3.
            menuBindKeys[index] = HotkeyKey.fromName(parts[1], DEFAULT_MENU_KEYS[index]);
            String page = parts[2].trim();
            // Unlike setMenuBindPage, an empty page here leaves the modifier as read instead of
            // resetting it to NONE.
            menuBindPages[index] = page.isEmpty() ? null : page;
        }
    }
}
