/*
 * Builds and drives a dismissable custom page where a player edits hotkey binds: the active preset
 * and preset-switch combo, a fixed number of technique bind rows, the menu-page bind rows and a
 * status list for bound techniques. build appends the page document and navigation, then calls
 * refresh, which clears the three lists and rebuilds every section from the player's
 * TechniqueComponent and CultivationSettingsComponent. Each dropdown and clear button is bound to
 * an event whose payload KeybindsEventData's codec decodes. handleDataEvent routes it by section
 * to one apply method, which writes into a component and reports whether anything changed. Only
 * after a change does it notify TechniqueHotkeys for the player's UUID and send a rebuild produced
 * by the same refresh.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationMenuPage;
import plugin.siren.API.CultivationPalette;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.TechniqueComponent;
import plugin.siren.ECS.Technique.HotkeyKey;
import plugin.siren.ECS.Technique.HotkeyModifier;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.ECS.Technique.TechniqueGate;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.TechniqueHotkeys;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.TechniqueUnlockManager;
import plugin.siren.Utils.Text;

/**
 * Cultivation "Keybinds" tab: technique bind presets, the preset switch combo, key bindings that
 * open the player's menu pages, and a status line per bound technique.
 *
 * <p>Modifier, key and target fields are dropdowns; every change arrives as an {@code @Value}
 * event carrying the section and row index it belongs to.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class TechniqueKeybindsUIPage extends InteractiveCustomUIPage<TechniqueKeybindsUIPage.KeybindsEventData> {
    // Page and row layouts, always resolved through CultivationAPI.document with the player's
    // palette so the same path can yield a palette-specific document.
    private static final String DOCUMENT_PATH = "Pages/Cultivation/TechniqueKeybindsPage.ui";
    private static final String BIND_ROW_PATH = "Pages/Cultivation/TechniqueBindRow.ui";
    private static final String STATUS_ROW_PATH = "Pages/Cultivation/TechniqueStatusRow.ui";

    // Color string handed to CultivationPalette.hex together with the ACCENT role when the preset
    // count exceeds the configured cap.
    private static final String OVER_CAP_COLOR = "#D9A63E";

    // Container selectors that refresh clears and refills; rows appended to them are addressed
    // positionally as LIST[n], so append order decides each row's selector.
    private static final String BIND_LIST = "#BindList";
    private static final String MENU_BIND_LIST = "#MenuBindList";
    private static final String STATUS_LIST = "#StatusList";

    /** Dropdown value standing for "no target bound". */
    private static final String UNBOUND_VALUE = "";

    // CanDismiss lets the player close the page, and the codec turns each client event payload
    // into a KeybindsEventData for handleDataEvent.
    public TechniqueKeybindsUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, KeybindsEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        // The navigation bar is only built for a valid player ref; the rest of the page is built
        // regardless.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef != null && playerRef.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, playerRef, "keybinds", palette);
        }

        refresh(commandBuilder, eventBuilder, store, ref, palette);
    }

    // Shared by the first build and every post-change update, so both produce the same lists from
    // current component state.
    private void refresh(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                         @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                         @Nullable CultivationPalette palette) {
        // Both the hotkey feature and the technique system must be on; otherwise the disabled
        // notice replaces the hint, yet all rows are still built and editable.
        boolean live = TechniqueManager.isHotkeysEnabled() && TechniqueManager.isSystemEnabled();
        commandBuilder.set("#Hint.Visible", live);
        commandBuilder.set("#DisabledNotice.Visible", !live);

        // Clearing first restarts positional indexing at zero; without it every refresh would
        // append duplicate rows and LIST[index] selectors would hit the stale ones.
        commandBuilder.clear(BIND_LIST);
        commandBuilder.clear(MENU_BIND_LIST);
        commandBuilder.clear(STATUS_LIST);

        // getOrCreate means the technique section always has a component, whereas settings may be
        // null.
        TechniqueComponent binds = TechniqueManager.getOrCreate(store, ref);
        // With no settings component the preset-switch combo stays unfilled and the menu section
        // is skipped entirely.
        CultivationSettingsComponent settings = store.getComponent(ref,
                CultivationSettingsComponent.getComponentType());

        // Resolved once per refresh and reused for every appended row.
        String bindRowDocument = CultivationAPI.document(palette, BIND_ROW_PATH);
        String statusRowDocument = CultivationAPI.document(palette, STATUS_ROW_PATH);

        buildPresetRow(commandBuilder, eventBuilder, binds, settings, palette);
        buildTechniqueSection(commandBuilder, eventBuilder, store, ref, binds, bindRowDocument);
        if (settings != null) {
            buildMenuSection(commandBuilder, eventBuilder, settings, bindRowDocument);
        }
        buildStatusRows(commandBuilder, store, ref, binds, statusRowDocument);
    }

    // ==================== Sections ====================

    private void buildPresetRow(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                                @Nonnull TechniqueComponent binds, @Nullable CultivationSettingsComponent settings,
                                @Nullable CultivationPalette palette) {
        // Entry values are preset positions as strings; with three presets they are "0", "1" and
        // "2", which applyPresetEvent parses back against the preset count.
        List<DropdownEntryInfo> presetEntries = new ArrayList<>();
        List<TechniqueComponent.Preset> presets = binds.getPresets();
        for (int i = 0; i < presets.size(); i++) {
            presetEntries.add(new DropdownEntryInfo(LocalizableString.fromString(presets.get(i).getName()), String.valueOf(i)));
        }
        commandBuilder.set("#PresetSelect #Input.Entries", presetEntries);
        commandBuilder.set("#PresetSelect #Input.Value", String.valueOf(binds.getActivePresetIndex()));
        // The preset section is not row-based, so the index is a fixed "0"; handleDataEvent never
        // parses it for this section.
        bindDropdown(eventBuilder, "#PresetSelect #Input", KeybindsEventData.ACTION_PRESET,
                KeybindsEventData.SECTION_PRESET, "0");

        // A preset count above the configured cap is flagged in the accent color.
        int max = CultivationAPI.getMaxTechniquePresets();
        // Worked case: five presets with a cap of three colors the count line, while a count equal
        // to the cap stays plain.
        int count = presets.size();
        Message presetCount = Text.of("server.customUI.cultivation.keybinds.presetCount")
                .param("count", String.valueOf(count)).param("max", String.valueOf(max));
        if (count > max) {
            presetCount = presetCount.color(CultivationPalette.hex(palette, CultivationPalette.Semantic.ACCENT,
                    OVER_CAP_COLOR));
        }
        commandBuilder.set("#PresetCount.TextSpans", presetCount);

        // The switch modifier and key rows read from settings, so they are left as the document
        // defines them when it is absent.
        if (settings == null) {
            return;
        }

        commandBuilder.set("#SwitchModifierRow #Input.Entries", modifierEntries());
        // Values are enum constant names, matching the entry values produced by modifierEntries
        // and keyEntries.
        commandBuilder.set("#SwitchModifierRow #Input.Value", settings.getPresetSwitchModifier().name());
        bindDropdown(eventBuilder, "#SwitchModifierRow #Input", KeybindsEventData.ACTION_MODIFIER,
                KeybindsEventData.SECTION_PRESET, "0");

        commandBuilder.set("#SwitchKeyRow #Input.Entries", keyEntries());
        commandBuilder.set("#SwitchKeyRow #Input.Value", settings.getPresetSwitchKey().name());
        bindDropdown(eventBuilder, "#SwitchKeyRow #Input", KeybindsEventData.ACTION_KEY,
                KeybindsEventData.SECTION_PRESET, "0");
    }

    private void buildTechniqueSection(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                                       @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                       @Nonnull TechniqueComponent binds, @Nonnull String bindRowDocument) {
        // The unbound entry comes first with an empty value so any row can display and select "no
        // target".
        List<DropdownEntryInfo> targets = new ArrayList<>();
        targets.add(emptyEntry());
        // Ids of techniques whose rule is enabled and which the player knows; bound techniques are
        // checked against this set below.
        Set<String> offered = new HashSet<>();
        for (Technique technique : bindableTechniques(store, ref)) {
            targets.add(new DropdownEntryInfo(techniqueLabel(technique), technique.getId()));
            offered.add(technique.getId());
        }

        // A bound technique that is no longer offered is shown as unbound; the stored bind itself
        // is left unchanged.
        for (int index = 0; index < TechniqueComponent.BIND_COUNT; index++) {
            // A null id or an id Technique.fromId cannot resolve both leave the row unbound.
            String boundId = binds.getBindTechnique(index);
            Technique bound = boundId == null ? null : Technique.fromId(boundId);
            if (bound != null && !offered.contains(bound.getId())) {
                bound = null;
            }
            // Every row gets the same target list, so each dropdown offers all bindable
            // techniques.
            buildSection(commandBuilder, eventBuilder, BIND_LIST, index,
                    binds.getBindModifier(index), binds.getBindKey(index),
                    bound == null ? UNBOUND_VALUE : bound.getId(), targets,
                    KeybindsEventData.SECTION_TECHNIQUE, bindRowDocument);
        }
    }

    private void buildMenuSection(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                                  @Nonnull CultivationSettingsComponent settings, @Nonnull String bindRowDocument) {
        // Entries are labelled by the navigation message for each page key and carry the page key
        // as their value.
        List<DropdownEntryInfo> targets = new ArrayList<>();
        targets.add(emptyEntry());
        for (CultivationMenuPage page : CultivationAPI.getMenuPages()) {
            targets.add(new DropdownEntryInfo(LocalizableString.fromMessageId("server.customUI.cultivation.nav."
                    + page.getKey()), page.getKey()));
        }

        // Stored page keys are shown as they are, without checking them against the current menu
        // page list as technique rows do.
        for (int index = 0; index < CultivationSettingsComponent.MENU_BIND_COUNT; index++) {
            String pageId = settings.getMenuBindPage(index);
            buildSection(commandBuilder, eventBuilder, MENU_BIND_LIST, index,
                    settings.getMenuBindModifier(index), settings.getMenuBindKey(index),
                    pageId == null ? UNBOUND_VALUE : pageId, targets,
                    KeybindsEventData.SECTION_MENU, bindRowDocument);
        }
    }

    /**
     * Renders one bind row: modifier, key and target dropdowns plus a clear button that is only
     * active while a target is assigned.
     */
    private void buildSection(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                              @Nonnull String list, int index, @Nonnull HotkeyModifier modifier,
                              @Nonnull HotkeyKey key, @Nonnull String targetValue,
                              @Nonnull List<DropdownEntryInfo> targets, @Nonnull String section,
                              @Nonnull String bindRowDocument) {
        // Valid only because the row is appended on the next line and callers loop indices upward
        // from zero after refresh cleared the list.
        String selector = list + "[" + index + "]";
        commandBuilder.append(list, bindRowDocument);

        String modifierSelector = selector + " #ModifierRow #Input";
        String keySelector = selector + " #KeyRow #Input";
        String targetSelector = selector + " #TechniqueRow #Input";

        commandBuilder.set(modifierSelector + ".Entries", modifierEntries());
        commandBuilder.set(modifierSelector + ".Value", modifier.name());
        commandBuilder.set(keySelector + ".Entries", keyEntries());
        commandBuilder.set(keySelector + ".Value", key.name());
        commandBuilder.set(targetSelector + ".Entries", targets);
        commandBuilder.set(targetSelector + ".Value", targetValue);

        // An empty target value, the unbound entry, counts as unassigned.
        boolean assigned = !targetValue.isEmpty();
        commandBuilder.set(selector + " #Clear.Text", Text.of("server.customUI.cultivation.keybinds.clear"));
        commandBuilder.set(selector + " #Clear.Disabled", !assigned);

        String indexValue = String.valueOf(index);
        bindDropdown(eventBuilder, modifierSelector, KeybindsEventData.ACTION_MODIFIER, section, indexValue);
        bindDropdown(eventBuilder, keySelector, KeybindsEventData.ACTION_KEY, section, indexValue);
        bindDropdown(eventBuilder, targetSelector, KeybindsEventData.ACTION_TARGET, section, indexValue);
        // The clear event is registered only when a target exists, matching the disabled state set
        // on the button above.
        if (assigned) {
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, selector + " #Clear",
                    new EventData().append(KeybindsEventData.KEY_ACTION, KeybindsEventData.ACTION_CLEAR)
                            .append(KeybindsEventData.KEY_SECTION, section)
                            .append(KeybindsEventData.KEY_INDEX, indexValue));
        }
    }

    /**
     * Binds a dropdown's value change to a page event carrying the new value, action, section and
     * row index.
     */
    private static void bindDropdown(@Nonnull UIEventBuilder eventBuilder, @Nonnull String selector,
                                     @Nonnull String action, @Nonnull String section, @Nonnull String indexValue) {
        // The value key is paired with the dropdown's .Value path rather than a literal, so the
        // event carries the newly selected value alongside the fixed action, section and index.
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, selector, new EventData()
                .append(KeybindsEventData.KEY_VALUE, selector + ".Value")
                .append(KeybindsEventData.KEY_ACTION, action)
                .append(KeybindsEventData.KEY_SECTION, section)
                .append(KeybindsEventData.KEY_INDEX, indexValue), false);
    }

    @Nonnull
    private static DropdownEntryInfo emptyEntry() {
        // Its empty value lets buildSection and the apply methods treat "unbound" and a blank
        // selection alike.
        return new DropdownEntryInfo(LocalizableString.fromMessageId("server.customUI.cultivation.keybinds.unbound"),
                UNBOUND_VALUE);
    }

    @Nonnull
    private static List<DropdownEntryInfo> modifierEntries() {
        // One entry per HotkeyModifier constant, valued by name() so handlers can turn it back
        // with HotkeyModifier.fromName.
        List<DropdownEntryInfo> entries = new ArrayList<>();
        for (HotkeyModifier modifier : HotkeyModifier.values()) {
            entries.add(new DropdownEntryInfo(LocalizableString.fromMessageId(modifier.getTranslationKey()), modifier.name()));
        }
        return entries;
    }

    /**
     * Lists the selectable keys; unless simple-key hotkeys are enabled, only hotbar-slot keys are
     * offered.
     */
    @Nonnull
    private static List<DropdownEntryInfo> keyEntries() {
        List<DropdownEntryInfo> entries = new ArrayList<>();
        // Read on every call, so toggling simple-key hotkeys shows up on the next refresh.
        boolean allowSimpleKeys = TechniqueManager.isSimpleKeyHotkeysEnabled();
        for (HotkeyKey key : HotkeyKey.values()) {
            if (allowSimpleKeys || key.getTrigger() == HotkeyKey.Trigger.HOTBAR_SLOT) {
                entries.add(new DropdownEntryInfo(LocalizableString.fromString(key.getLabel()), key.name()));
            }
        }
        return entries;
    }

    @Nonnull
    private static List<Technique> bindableTechniques(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // Keeps the order of Technique.all(); a technique qualifies only when its rule is enabled
        // and the player knows it.
        List<Technique> bindable = new ArrayList<>();
        for (Technique technique : Technique.all()) {
            TechniqueRule rule = TechniqueManager.getRule(technique);
            if (rule.isEnabled() && TechniqueUnlockManager.knows(store, ref, technique)) {
                bindable.add(technique);
            }
        }
        return bindable;
    }

    private void buildStatusRows(@Nonnull UICommandBuilder commandBuilder, @Nonnull Store<EntityStore> store,
                                 @Nonnull Ref<EntityStore> ref, @Nonnull TechniqueComponent binds,
                                 @Nonnull String statusRowDocument) {
        // The row counter is kept apart from the bind index so the status list stays dense: binds
        // at indices 0 and 3 become status rows 0 and 1.
        int row = 0;
        for (int index = 0; index < TechniqueComponent.BIND_COUNT; index++) {
            String boundId = binds.getBindTechnique(index);
            // Unlike the bind rows, no enabled or known filter applies here; only ids that resolve
            // to a technique get a status row.
            Technique technique = boundId == null ? null : Technique.fromId(boundId);
            if (technique == null) {
                continue;
            }
            String selector = STATUS_LIST + "[" + row + "]";
            row++;
            commandBuilder.append(STATUS_LIST, statusRowDocument);
            // The combo text comes from TechniqueHotkeys for this bind index, while the status
            // line reflects a live canActivate check at refresh time.
            commandBuilder.set(selector + " #Combo.Text", TechniqueHotkeys.comboLabelFor(binds, index));
            commandBuilder.set(selector + " #Technique.Text", technique.toNameMessage());
            // A bind with a disabled modifier reports as disabled instead of its activation status.
            commandBuilder.set(selector + " #Status.Text", binds.getBindModifier(index).isDisabled()
                    ? Text.of("server.customUI.cultivation.keybinds.statusDisabled")
                    : statusMessage(store, ref, technique, TechniqueManager.canActivate(store, ref, technique)));
        }
        // With nothing bound a single placeholder row is appended so the list is never empty.
        if (row == 0) {
            String selector = STATUS_LIST + "[0]";
            commandBuilder.append(STATUS_LIST, statusRowDocument);
            commandBuilder.set(selector + " #Combo.Text", Text.of("server.customUI.cultivation.keybinds.noneBound"));
        }
    }

    /** Uses the technique's translated name, falling back to its display name. */
    @Nonnull
    private static LocalizableString techniqueLabel(@Nonnull Technique technique) {
        // A null name key selects the plain display name instead.
        String nameKey = technique.getNameKey();
        return nameKey != null
                ? LocalizableString.fromMessageId(nameKey)
                : LocalizableString.fromString(technique.getDisplayName());
    }

    // ==================== Data events ====================

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull KeybindsEventData data) {
        // Navigation events take priority: they open another page and skip all bind handling.
        if (data.nav != null) {
            PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (navPlayerRef != null) {
                CultivationNav.open(store, ref, navPlayerRef, data.nav);
            }
            return;
        }

        // Action and section are both required; an event missing either is ignored.
        if (data.action == null || data.section == null) {
            return;
        }

        boolean changed;
        // The preset section takes no row index, so it bypasses index parsing.
        if (KeybindsEventData.SECTION_PRESET.equals(data.section)) {
            changed = applyPresetEvent(store, ref, data);
        } else {
            boolean menu = KeybindsEventData.SECTION_MENU.equals(data.section);
            // Each section is bounded by its own fixed row count before any write.
            int limit = menu ? CultivationSettingsComponent.MENU_BIND_COUNT : TechniqueComponent.BIND_COUNT;
            // A missing, non-numeric or out-of-range index, such as "abc" or one equal to the
            // limit, yields -1 and the event is dropped.
            int index = parseIndex(data.index, limit);
            if (index < 0) {
                return;
            }
            changed = menu
                    ? applyMenuEvent(store, ref, data, index)
                    : applyTechniqueEvent(store, ref, data, index);
        }
        // Refused or unrecognised events send no update, so the client keeps its current view.
        if (!changed) {
            return;
        }

        // TechniqueHotkeys is told the player's binds changed so hotkey handling does not keep
        // using the previous ones.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef != null && playerRef.getUuid() != null) {
            TechniqueHotkeys.invalidateBinds(playerRef.getUuid());
        }

        // Fresh builders carry only what refresh sets: the lists, preset fields and notices, not
        // the page document or navigation.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        refresh(commandBuilder, eventBuilder, store, ref, CultivationAPI.getPalette(store, ref));
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    /**
     * @return whether anything changed (a refused write changes nothing, so it needs no rebuild)
     */
    private boolean applyPresetEvent(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                     @Nonnull KeybindsEventData data) {
        // The selected value is a preset position; it is checked against the preset count, and
        // setActivePreset's own result decides whether it counts as a change.
        if (KeybindsEventData.ACTION_PRESET.equals(data.action)) {
            TechniqueComponent binds = TechniqueManager.getOrCreate(store, ref);
            int target = parseIndex(data.value, binds.getPresetCount());
            return target >= 0 && binds.setActivePreset(target);
        } else {
            CultivationSettingsComponent settings = store.getComponent(ref,
                    CultivationSettingsComponent.getComponentType());
            if (settings == null) {
                return false;
            }
            // The modifier and key setters report success whenever the action matches, so
            // reselecting the same value still triggers a rebuild.
            switch (data.action) {
                case KeybindsEventData.ACTION_MODIFIER ->
                        settings.setPresetSwitchModifier(HotkeyModifier.fromName(data.value));
                case KeybindsEventData.ACTION_KEY ->
                        settings.setPresetSwitchKey(HotkeyKey.fromName(data.value, settings.getPresetSwitchKey()));
                // Target and clear actions have no meaning for the preset section and change
                // nothing.
                default -> {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * @return whether anything changed (a refused write changes nothing, so it needs no rebuild)
     */
    private boolean applyTechniqueEvent(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                        @Nonnull KeybindsEventData data, int index) {
        // Writes go to the technique bind at the already range-checked index.
        TechniqueComponent binds = TechniqueManager.getOrCreate(store, ref);
        switch (data.action) {
            case KeybindsEventData.ACTION_MODIFIER -> binds.setBindModifier(index, HotkeyModifier.fromName(data.value));
            case KeybindsEventData.ACTION_KEY -> binds.setBindKey(index, HotkeyKey.fromName(data.value, binds.getBindKey(index)));
            case KeybindsEventData.ACTION_TARGET -> {
                // Picking the unbound entry sends an empty value, which clears the bind just like
                // the clear button.
                if (data.value == null || data.value.isBlank()) {
                    binds.setBindTechnique(index, null);
                } else {
                    // The stored id is the resolved technique's id, not the raw submitted string.
                    Technique technique = Technique.fromId(data.value);
                    // An unknown or disabled technique is refused.
                    if (technique == null || !TechniqueManager.getRule(technique).isEnabled()) {
                        return false;
                    }
                    binds.setBindTechnique(index, technique.getId());
                }
            }
            // Clear events only arrive from rows that had a target, since buildSection binds the
            // button only then.
            case KeybindsEventData.ACTION_CLEAR -> binds.setBindTechnique(index, null);
            default -> {
                return false;
            }
        }
        return true;
    }

    /**
     * Menu rows edit the player's {@link CultivationSettingsComponent}.
     *
     * @return whether anything changed (a refused write changes nothing, so it needs no rebuild)
     */
    private boolean applyMenuEvent(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                   @Nonnull KeybindsEventData data, int index) {
        // Menu binds live in the settings component, so without it nothing can be written.
        CultivationSettingsComponent settings = store.getComponent(ref,
                CultivationSettingsComponent.getComponentType());
        if (settings == null) {
            return false;
        }
        switch (data.action) {
            case KeybindsEventData.ACTION_MODIFIER ->
                    settings.setMenuBindModifier(index, HotkeyModifier.fromName(data.value));
            case KeybindsEventData.ACTION_KEY ->
                    settings.setMenuBindKey(index, HotkeyKey.fromName(data.value, settings.getMenuBindKey(index)));
            case KeybindsEventData.ACTION_TARGET -> {
                if (data.value == null || data.value.isBlank()) {
                    settings.setMenuBindPage(index, null);
                } else {
                    // The submitted key must resolve to a registered menu page; an unknown key is
                    // refused and the row keeps its old page.
                    CultivationMenuPage page = CultivationAPI.getMenuPage(data.value);
                    if (page == null) {
                        return false;
                    }
                    settings.setMenuBindPage(index, page.getKey());
                }
            }
            case KeybindsEventData.ACTION_CLEAR -> settings.setMenuBindPage(index, null);
            default -> {
                return false;
            }
        }
        return true;
    }

    /** Parses a row index, rejecting anything out of the fixed row count. */
    private static int parseIndex(@Nullable String value, int limit) {
        // A null value counts as invalid rather than as zero.
        if (value == null) {
            return -1;
        }
        try {
            // Surrounding whitespace is trimmed first; with a limit of 4, " 2 " gives 2 while "4"
            // or "-1" give -1.
            int index = Integer.parseInt(value.trim());
            return index >= 0 && index < limit ? index : -1;
        } catch (NumberFormatException exception) {
            // Text that is not a number, or is too large for an int, lands here and is rejected.
            return -1;
        }
    }

    /** Maps an activation result to the status line shown for a bound technique. */
    @Nonnull
    private static Message statusMessage(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                         @Nonnull Technique technique, @Nonnull TechniqueManager.ActivateResult status) {
        // A gate refusal asks which gate refused so its own status key can be shown, and uses the
        // generic gate key when none is found.
        if (status == TechniqueManager.ActivateResult.GATE_REFUSED) {
            TechniqueGate gate = TechniqueManager.firstRefusingGate(store, ref, technique);
            return Text.of(gate == null
                    ? "server.cultivation.technique.status.gateRefused"
                    : gate.getStatusKey());
        }
        // Any result without its own case, apart from GATE_REFUSED handled above, falls through to
        // the generic unavailable text.
        return Text.of(switch (status) {
            case SUCCESS -> "server.cultivation.technique.status.ready";
            case REALM_TOO_LOW -> "server.cultivation.technique.status.realmLocked";
            case WRONG_DAO -> "server.cultivation.technique.status.daoLocked";
            case WRONG_RACE -> "server.cultivation.technique.status.raceLocked";
            case NOT_ENOUGH_QI -> "server.cultivation.technique.status.notEnoughQi";
            case ON_COOLDOWN -> "server.cultivation.technique.status.onCooldown";
            case NO_CULTIVATION -> "server.cultivation.technique.status.noCultivation";
            case NOT_LEARNED -> "server.cultivation.technique.status.notLearned";
            default -> "server.cultivation.technique.status.unavailable";
        });
    }

    // Carries one client event; every field is a string, and the numeric index and value are
    // parsed only by the handlers that need them.
    public static class KeybindsEventData {
        /** Which change the event carries (preset, modifier, key, target or clear). */
        static final String KEY_ACTION = "Action";
        /** Which section (technique rows, menu rows, or the preset selector). */
        static final String KEY_SECTION = "Section";
        /** The row index inside the section. */
        static final String KEY_INDEX = "Index";
        /**
         * Used with a property path instead of a literal value, so the client fills in the
         * element's current value.
         */
        static final String KEY_VALUE = "@Value";

        /**
         * Section names decide which apply method handles an event and which row limit bounds its
         * index.
         */
        static final String SECTION_TECHNIQUE = "technique";
        static final String SECTION_MENU = "menu";
        static final String SECTION_PRESET = "preset";

        /**
         * ACTION_PRESET has the same text as SECTION_PRESET, but the two are compared against
         * different fields and never collide.
         */
        static final String ACTION_PRESET = "preset";
        static final String ACTION_MODIFIER = "modifier";
        static final String ACTION_KEY = "key";
        static final String ACTION_TARGET = "target";
        static final String ACTION_CLEAR = "clear";

        /**
         * Each field is a plain string keyed by the names above; "Nav" is the key navigation
         * events use and is read before anything else.
         */
        public static final BuilderCodec<KeybindsEventData> CODEC = BuilderCodec.builder(KeybindsEventData.class, KeybindsEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (e, s) -> e.action = s, e -> e.action)
                .addField(new KeyedCodec<>(KEY_SECTION, Codec.STRING), (e, s) -> e.section = s, e -> e.section)
                .addField(new KeyedCodec<>(KEY_INDEX, Codec.STRING), (e, s) -> e.index = s, e -> e.index)
                .addField(new KeyedCodec<>(KEY_VALUE, Codec.STRING), (e, s) -> e.value = s, e -> e.value)
                .addField(new KeyedCodec<>("Nav", Codec.STRING), (e, s) -> e.nav = s, e -> e.nav)
                .build();

        /**
         * handleDataEvent treats a null nav, action or section as absent, and parseIndex treats a
         * null index or value as invalid.
         */
        private String action;
        private String section;
        private String index;
        private String value;
        private String nav;
    }
}
