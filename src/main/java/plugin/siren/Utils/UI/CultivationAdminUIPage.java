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
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.AdminConfigChoice;
import plugin.siren.API.AdminConfigField;
import plugin.siren.API.AdminConfigSection;
import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.API.PlayerAdminAction;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.LenientDoubleCodec;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.Admin.AdminConfigEdits;
import plugin.siren.Utils.UI.Admin.AdminConfigRows;
import plugin.siren.Utils.UI.Admin.AdminPlayerActions;

/**
 * Admin page with a Config tab (buffered config edits, saved on demand) and a Players tab (player
 * actions, including addon rows). Both tabs are parsed on every build and switched by visibility.
 * All state lives on this instance, so it survives tab and section switches until the page is
 * closed.
 */
public class CultivationAdminUIPage extends InteractiveCustomUIPage<CultivationAdminUIPage.AdminEventData> {

    private static final String DOCUMENT_PATH = "Pages/Cultivation/CultivationAdminPage.ui";
    private static final String CONFIG_TAB_PATH = "Pages/Cultivation/CultivationAdminConfigTab.ui";
    private static final String PLAYERS_TAB_PATH = "Pages/Cultivation/CultivationAdminPlayersTab.ui";
    private static final String SECTION_BUTTON_PATH = "Pages/Cultivation/CultivationAdminSectionButton.ui";
    private static final String SECTION_LIST = "#SectionList";
    private static final String CONFIG_LIST = "#ConfigList";

    // Addon-contributed player actions live in the Players tab's #AddonPlayerActionList. Each is a
    // PlayerActionRow.ui clone.
    private static final String ADDON_ACTION_LIST = "#AddonPlayerActionList";
    private static final String PLAYER_ACTION_ROW_PATH = "Pages/Cultivation/PlayerActionRow.ui";

    /** Which top-level tab this page is on. */
    private Tab selectedTab = Tab.CONFIG;

    /**
     * Which config section the rail is expanded to. Resolved lazily against {@link #sections()}
     * (the selected key may point at a section that is no longer listed, so
     * {@link #selectedSection} falls back to the first section).
     */
    @Nullable
    private String selectedSectionKey;

    /** Dirty (unsaved) config edits - changing sections or tabs never loses these. */
    private final AdminConfigEdits edits = new AdminConfigEdits();

    /**
     * Players tab input state - preserved across tab switches and re-renders so the picker
     * doesn't reset to its defaults when an admin bounces between Config and Players.
     */
    private String pendingPlayerName = "";
    /**
     * The first enum constant matches the first realm dropdown entry, because the entries are
     * built from values() in declaration order.
     */
    private String pendingRealmInput = CultivationRealm.values()[0].name();
    private String pendingStageInput = CultivationStage.values()[0].name();
    // Selected race id; seeded with the first listed race on the first build.
    private String pendingRaceInput;

    // Optional overrides - null means "nothing entered yet".
    private Double pendingQiInput;
    /**
     * A null value means the widget's value is left unset on render, rather than set to zero.
     */
    private Integer pendingAscensionInput;
    private Integer pendingLevelInput;

    // Pending inputs for the addon-contributed player actions: each PlayerAdminAction's current input widget
    // value, keyed by its opaque action key so re-renders preserve what the admin already picked.
    private final Map<String, String> pendingAddonActionValues = new HashMap<>();

    /**
     * When true, the confirm-reset button is shown. Only handlePlayerAction flips it.
     */
    private boolean awaitingResetConfirm = false;

    public CultivationAdminUIPage(@Nonnull PlayerRef playerRef) {
        // Incoming event payloads are decoded through AdminEventData.CODEC. Its keys must match
        // those used in the event bindings.
        super(playerRef, CustomPageLifetime.CanDismiss, AdminEventData.CODEC);
    }

    /**
     * Opens directly on the given tab. Both tabs are still built, and only visibility differs.
     */
    public CultivationAdminUIPage(@Nonnull PlayerRef playerRef, @Nonnull Tab tab) {
        this(playerRef);
        this.selectedTab = tab;
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder,
                      @Nonnull Store<EntityStore> store) {
        PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // The permission gate is enforced again in handleDataEvent. Without the "cultivation.admin"
        // permission node we send the player to the overview page instead.
        if (navPlayerRef == null || !navPlayerRef.hasPermission("cultivation.admin")) {
            // The overview page is only opened for a valid player ref. A player without the
            // component gets nothing rendered.
            if (navPlayerRef != null && navPlayerRef.isValid()) {
                CultivationNav.open(store, ref, navPlayerRef, "overview");
            }
            return;
        }

        // Palette is resolved once and stamped into every document this page appends, including
        // the unified shell's nav/header.
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        // The shell document has to be appended first. Every later append targets #TabContent, and
        // the tab buttons bound below live in it.
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        // Top-level tab buttons.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ConfigTabButton",
                EventData.of("Tab", Tab.CONFIG.name()));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#PlayersTabButton",
                EventData.of("Tab", Tab.PLAYERS.name()));

        // The unified player shell's sidebar + header.
        CultivationNav.build(commandBuilder, eventBuilder, navPlayerRef, "admin", palette);

        // Parse BOTH tab contents into the same root upfront and toggle visibility instead of
        // tearing and re-parsing on each tab switch.
        commandBuilder.append("#TabContent", CultivationAPI.document(palette, CONFIG_TAB_PATH));
        // Save commits the buffered edits and is reachable from every section.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SaveButton",
                new EventData().append("Action", AdminEventData.ACTION_SAVE));
        // This must come after the Config tab document is appended, because it clears and fills
        // #SectionList and #ConfigList from that document.
        buildConfigTab(commandBuilder, eventBuilder, palette);

        commandBuilder.append("#TabContent", CultivationAPI.document(palette, PLAYERS_TAB_PATH));
        // This must come after the Players tab document is appended, because it sets values on
        // that document's rows.
        populatePlayerDropdowns(commandBuilder);
        registerPlayerActionEventBindings(eventBuilder);
        buildAddonPlayerActions(commandBuilder, eventBuilder, palette);

        // Runs last, once both tab documents exist under #TabContent.
        updateTabVisibility(commandBuilder);
    }

    private void updateTabVisibility(@Nonnull UICommandBuilder commandBuilder) {
        commandBuilder.set("#ConfigTabButton.Disabled", selectedTab == Tab.CONFIG);
        commandBuilder.set("#PlayersTabButton.Disabled", selectedTab == Tab.PLAYERS);
        // Index 0 is the Config tab and index 1 the Players tab only because build appends the
        // Config tab document to #TabContent before the Players tab document. Reordering those
        // appends swaps which tab each flag shows.
        commandBuilder.set("#TabContent[0].Visible", selectedTab == Tab.CONFIG);
        commandBuilder.set("#TabContent[1].Visible", selectedTab == Tab.PLAYERS);
    }

    // ===================================================================================
    // Config tab - section rail + field rows for the selected section.
    // ===================================================================================

    /** The live section listing from the API. */
    @Nonnull
    private static List<AdminConfigSection> sections() {
        return CultivationAPI.getAdminConfigSections();
    }

    /**
     * The section to show, resolving {@link #selectedSectionKey} against the live listing and
     * falling back to the first section - null only when the listing is empty.
     */
    @Nullable
    private AdminConfigSection selectedSection(@Nonnull List<AdminConfigSection> sections) {
        if (sections.isEmpty()) {
            return null;
        }
        if (selectedSectionKey != null) {
            for (AdminConfigSection section : sections) {
                // Section keys are matched exactly, including case.
                if (section.getKey().equals(selectedSectionKey)) {
                    return section;
                }
            }
        }
        AdminConfigSection first = sections.get(0);
        // This side effect is part of the contract. Once the stored key no longer matches any
        // listed section, the page is pinned to the first section for the rail, the field rows and
        // a later refreshSectionValues.
        selectedSectionKey = first.getKey();
        return first;
    }

    private void buildConfigTab(@Nonnull UICommandBuilder commandBuilder,
                                @Nonnull UIEventBuilder eventBuilder,
                                @Nullable CultivationPalette palette) {
        List<AdminConfigSection> sections = sections();
        // Resolve the selection before building the rail. selectedSection writes the fallback key
        // back into selectedSectionKey, and buildSectionRail compares against that key to pick the
        // disabled button. With the calls swapped, the first render after a key disappears would
        // disable no button.
        AdminConfigSection selected = selectedSection(sections);
        buildSectionRail(commandBuilder, eventBuilder, sections, palette);
        buildSectionFields(commandBuilder, eventBuilder, selected, palette);
    }

    private void buildSectionRail(@Nonnull UICommandBuilder commandBuilder,
                                  @Nonnull UIEventBuilder eventBuilder,
                                  @Nonnull List<AdminConfigSection> sections,
                                  @Nullable CultivationPalette palette) {
        // Clearing first keeps the "[i]" selectors in step with the appended clones. Re-renders
        // from handleSectionSwitch would otherwise stack new buttons after the old ones, and index
        // i would address a stale button.
        commandBuilder.clear(SECTION_LIST);
        String template = CultivationAPI.document(palette, SECTION_BUTTON_PATH);
        for (int i = 0; i < sections.size(); i++) {
            AdminConfigSection section = sections.get(i);
            String buttonId = SECTION_LIST + "[" + i + "]";
            commandBuilder.append(SECTION_LIST, template);
            commandBuilder.set(buttonId + ".Text", section.getLabel());
            commandBuilder.set(buttonId + ".TooltipText", section.getHint());
            if (section.getKey().equals(selectedSectionKey)) {
                // The current section's button is disabled - selecting it again would be a no-op,
                // and the disabled state marks it as the active one.
                commandBuilder.set(buttonId + ".Disabled", true);
            } else {
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, buttonId,
                        new EventData().append("Section", section.getKey()));
            }
        }
    }

    private void buildSectionFields(@Nonnull UICommandBuilder commandBuilder,
                                    @Nonnull UIEventBuilder eventBuilder,
                                    @Nullable AdminConfigSection section,
                                    @Nullable CultivationPalette palette) {
        // Same rule as the rail: rows are addressed as CONFIG_LIST[rowIndex] from 0, so the list
        // must be empty before the loop appends.
        commandBuilder.clear(CONFIG_LIST);
        if (section == null) {
            // No sections available - render an empty state.
            commandBuilder.set("#SectionTitle.Text", Text.of("server.customUI.cultivation.admin.noSections"));
            commandBuilder.set("#SectionHint.Text", Message.empty());
            return;
        }
        commandBuilder.set("#SectionTitle.Text", section.getLabel());
        commandBuilder.set("#SectionHint.Text", section.getHint());
        int rowIndex = 0;
        for (AdminConfigField field : section.getFields()) {
            AdminConfigRows.append(commandBuilder, eventBuilder, CONFIG_LIST,
                    CONFIG_LIST + "[" + rowIndex + "]", field, edits, palette);
            rowIndex++;
        }
    }

    /**
     * Pushes the selected section's SAVED values back into its already-parsed rows. Runs only
     * after a save, when every buffered edit has been applied, so the visible section shows the
     * saved values.
     */
    private void refreshSectionValues(@Nonnull UICommandBuilder commandBuilder) {
        AdminConfigSection section = selectedSection(sections());
        if (section == null) {
            return;
        }
        int rowIndex = 0;
        for (AdminConfigField field : section.getFields()) {
            // Rows are addressed by position. This only lands on the right inputs while
            // getFields() yields the same fields in the same order as when buildSectionFields
            // appended them.
            AdminConfigRows.setSavedValue(commandBuilder,
                    CONFIG_LIST + "[" + rowIndex + "] #Input", field);
            rowIndex++;
        }
    }

    // ===================================================================================
    // Players tab - player actions applied through AdminPlayerActions. Reset is gated behind a
    // two-click confirmation (the "confirmreset" action) so a mis-click can't wipe a player.
    // ===================================================================================

    private static void registerPlayerActionEventBindings(@Nonnull UIEventBuilder eventBuilder) {
        bindValue(eventBuilder, "#PlayerNameRow #Input", "@PlayerName");
        bindValue(eventBuilder, "#RealmRow #Input", "@RealmInput");
        bindValue(eventBuilder, "#StageRow #Input", "@StageInput");
        bindValue(eventBuilder, "#RaceRow #Input", "@RaceInput");
        bindValue(eventBuilder, "#LevelRow #Input", "@LevelInput");
        bindValue(eventBuilder, "#QiRow #Input", "@QiInput");
        bindValue(eventBuilder, "#AscensionRow #Input", "@AscensionInput");

        bindAction(eventBuilder, "#SetRealmButton", "setrealm");
        bindAction(eventBuilder, "#SetStageButton", "setstage");
        bindAction(eventBuilder, "#SetLevelButton", "setlevel");
        bindAction(eventBuilder, "#SetQiButton", "setqi");
        bindAction(eventBuilder, "#SetAscensionButton", "setascension");
        bindAction(eventBuilder, "#SetRaceButton", "setrace");
        bindAction(eventBuilder, "#GrantRaceChoiceButton", "grantracechoice");
        bindAction(eventBuilder, "#GrantSkillPointsButton", "grantskillpoints");
        bindAction(eventBuilder, "#ResetPlayerButton", "reset");
        bindAction(eventBuilder, "#ConfirmResetButton", "confirmreset");
    }

    private static void bindValue(@Nonnull UIEventBuilder eventBuilder,
                                  @Nonnull String selector,
                                  @Nonnull String key) {
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, selector,
                new EventData().append(key, selector + ".Value"), false);
    }

    private static void bindAction(@Nonnull UIEventBuilder eventBuilder,
                                   @Nonnull String selector,
                                   @Nonnull String actionValue) {
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, selector,
                new EventData().append("Action", actionValue));
    }

    /**
     * Populates the Players tab's dropdowns + preserved inputs. The "Yourself" entry uses an
     * empty value (the admin targets themselves); every other online player is listed by
     * username with their UUID as the value.
     *
     * <p>Offline players can't be picked.
     */
    private void populatePlayerDropdowns(@Nonnull UICommandBuilder commandBuilder) {
        List<DropdownEntryInfo> playerEntries = new ArrayList<>();
        // The empty value stands for the admin themselves. It matches pendingPlayerName's initial
        // "", so the picker starts on "Yourself".
        playerEntries.add(new DropdownEntryInfo(
                LocalizableString.fromMessageId("server.customUI.cultivation.admin.playerYourself"),
                ""));
        List<PlayerRef> onlinePlayers = new ArrayList<>(Universe.get().getPlayers());
        // Sorted case-insensitively so "alice" lists before "Bob". The list is a copy, so sorting
        // doesn't touch the universe's collection.
        onlinePlayers.sort(Comparator.comparing(PlayerRef::getUsername, String.CASE_INSENSITIVE_ORDER));
        for (PlayerRef onlinePlayer : onlinePlayers) {
            playerEntries.add(new DropdownEntryInfo(
                    LocalizableString.fromString(onlinePlayer.getUsername()),
                    onlinePlayer.getUuid().toString()));
        }
        commandBuilder.set("#PlayerNameRow #Input.Entries", playerEntries);
        commandBuilder.set("#PlayerNameRow #Input.Value", pendingPlayerName);

        List<DropdownEntryInfo> realmEntries = new ArrayList<>();
        for (CultivationRealm realm : CultivationRealm.values()) {
            realmEntries.add(new DropdownEntryInfo(
                    LocalizableString.fromMessageId(realm.getTranslationKey()),
                    realm.name()));
        }
        commandBuilder.set("#RealmRow #Input.Entries", realmEntries);
        commandBuilder.set("#RealmRow #Input.Value", pendingRealmInput);

        List<DropdownEntryInfo> stageEntries = new ArrayList<>();
        for (CultivationStage stage : CultivationStage.values()) {
            stageEntries.add(new DropdownEntryInfo(
                    LocalizableString.fromMessageId(stage.getTranslationKey()),
                    stage.name()));
        }
        commandBuilder.set("#StageRow #Input.Entries", stageEntries);
        commandBuilder.set("#StageRow #Input.Value", pendingStageInput);

        // Race dropdown - one entry per race from PlayerRace.all(), labelled by its translation key
        // when it has one, otherwise by its display name.
        List<DropdownEntryInfo> raceEntries = new ArrayList<>();
        // Only the first race id is kept. It seeds pendingRaceInput.
        String firstRaceId = null;
        for (PlayerRace race : PlayerRace.all()) {
            String translationKey = race.getTranslationKey();
            LocalizableString label = translationKey != null
                    ? LocalizableString.fromMessageId(translationKey)
                    : LocalizableString.fromString(race.getDisplayName());
            raceEntries.add(new DropdownEntryInfo(label, race.getId()));
            if (firstRaceId == null) {
                firstRaceId = race.getId();
            }
        }
        commandBuilder.set("#RaceRow #Input.Entries", raceEntries);
        // Seed the pending value on first build so a press of Set Race without explicitly touching
        // the dropdown still sends a value.
        if (pendingRaceInput == null) {
            // Seeded only once. If PlayerRace.all() is empty this stays null and the dropdown
            // value is left unset.
            pendingRaceInput = firstRaceId;
        }
        if (pendingRaceInput != null) {
            commandBuilder.set("#RaceRow #Input.Value", pendingRaceInput);
        }

        if (pendingLevelInput != null) {
            // Widget values are sent as doubles even though level and ascension are held as
            // integers.
            commandBuilder.set("#LevelRow #Input.Value", pendingLevelInput.doubleValue());
        }
        if (pendingQiInput != null) {
            commandBuilder.set("#QiRow #Input.Value", pendingQiInput.doubleValue());
        }
        if (pendingAscensionInput != null) {
            commandBuilder.set("#AscensionRow #Input.Value", pendingAscensionInput.doubleValue());
        }

        commandBuilder.set("#ConfirmResetButton.Visible", awaitingResetConfirm);
    }

    // ===================================================================================
    // Addon player actions - rows from CultivationAPI.getPlayerAdminActions(), appended to
    // #AddonPlayerActionList on every build. A row that throws while building is skipped.
    // ===================================================================================

    /** Clones {@link #PLAYER_ACTION_ROW_PATH} once per registered action, wiring each row's input and button. */
    private void buildAddonPlayerActions(@Nonnull UICommandBuilder commandBuilder,
                                         @Nonnull UIEventBuilder eventBuilder,
                                         @Nullable CultivationPalette palette) {
        commandBuilder.clear(ADDON_ACTION_LIST);
        String template = CultivationAPI.document(palette, PLAYER_ACTION_ROW_PATH);
        List<PlayerAdminAction> actions = CultivationAPI.getPlayerAdminActions();
        int rowIndex = 0;
        for (PlayerAdminAction action : actions) {
            try {
                String rowId = ADDON_ACTION_LIST + "[" + rowIndex + "]";
                commandBuilder.append(ADDON_ACTION_LIST, template);
                commandBuilder.set(rowId + " #Label.TextSpans", action.getLabel());
                String tooltip = action.getTooltip();
                if (tooltip != null && !tooltip.isEmpty()) {
                    commandBuilder.set(rowId + " #Label.TooltipText", tooltip);
                }
                commandBuilder.set(rowId + " #Button.Text", action.getButtonLabel());

                String inputId = rowId + " #InputRow #Input";
                commandBuilder.set(inputId + ".Entries", dropdownEntries(action));
                String pending = pendingAddonActionValues.get(action.getKey());
                // The admin's last pick wins over the action's default. The value is keyed by
                // action key, so two actions sharing a key share one pending value.
                commandBuilder.set(inputId + ".Value",
                        pending != null ? pending : action.getDefaultValue());
                eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, inputId,
                        new EventData().append(AdminEventData.KEY_ADDON_ACTION, action.getKey())
                                .append(AdminEventData.KEY_ADDON_ACTION_VALUE, inputId + ".Value"),
                        false);
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowId + " #Button",
                        new EventData().append("Action", action.getKey()));
                // Advances only when the whole row was built without throwing. A throwing action
                // does not consume an index.
                rowIndex++;
            } catch (Throwable throwable) {
                // Skip the row and log so a console-only admin can grep for the offending key.
                Cultivation.LOGGER.atWarning().withCause(throwable)
                        .log("PlayerAdminAction '%s' threw while building its Players-tab row - skipping it.",
                                action.getKey());
            }
        }
    }

    /** The action's choices as the clone dropdown wants them: display reference or literal, id as value. */
    @Nonnull
    private static List<DropdownEntryInfo> dropdownEntries(@Nonnull PlayerAdminAction action) {
        List<AdminConfigChoice> choices = action.getChoices();
        List<DropdownEntryInfo> entries = new ArrayList<>(choices.size());
        for (AdminConfigChoice choice : choices) {
            // A translation key is preferred; the literal display name is used only when there is
            // none.
            LocalizableString label = choice.labelKey() != null
                    ? LocalizableString.fromMessageId(choice.labelKey())
                    : LocalizableString.fromString(choice.displayName());
            entries.add(new DropdownEntryInfo(label, choice.id()));
        }
        return entries;
    }

    // ===================================================================================
    // Event routing - every event re-checks the "cultivation.admin" permission node, since
    // clients can send arbitrary event data. Events from non-admins are ignored.
    // ===================================================================================

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull AdminEventData data) {
        PlayerRef permissionCheckRef = store.getComponent(ref, PlayerRef.getComponentType());
        // Same gate as build. Event data comes from the client, so a non-admin's event is dropped
        // before any state changes.
        if (permissionCheckRef == null || !permissionCheckRef.hasPermission("cultivation.admin")) {
            return;
        }

        // Dispatch order is nav, tab, section, action, then value edits. An event carrying several
        // of these keys is handled by the first non-null one only.
        if (data.nav != null) {
            // The unified shell's sidebar selects a page.
            CultivationNav.open(store, ref, permissionCheckRef, data.nav);
            return;
        }

        if (data.tab != null) {
            handleTabSwitch(data.tab);
            return;
        }

        if (data.section != null) {
            handleSectionSwitch(store, ref, data.section);
            return;
        }

        if (data.action != null) {
            // Save is matched before anything reaches AdminPlayerActions. An addon action whose
            // key is "save" would trigger a config save instead of its own action.
            if (AdminEventData.ACTION_SAVE.equals(data.action)) {
                handleSave(store, ref);
            } else {
                handlePlayerAction(store, ref, data.action);
            }
            return;
        }

        recordEdit(data);
    }

    private void handleTabSwitch(@Nonnull String tabName) {
        // An unknown tab name keeps the current tab but still re-sends the visibility flags. The
        // match is case-insensitive, unlike section keys.
        Tab newTab = Tab.fromName(tabName);
        if (newTab != null) {
            this.selectedTab = newTab;
        }

        UICommandBuilder commandBuilder = new UICommandBuilder();
        updateTabVisibility(commandBuilder);

        sendUpdate(commandBuilder, new UIEventBuilder(), false);
    }

    private void handleSectionSwitch(@Nonnull Store<EntityStore> store,
                                     @Nonnull Ref<EntityStore> ref,
                                     @Nonnull String sectionKey) {
        // Switching sections NEVER touches the edits buffer - a half-typed value in the section the
        // admin is leaving survives into the next visit.
        this.selectedSectionKey = sectionKey;
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        // Only the Config tab is rebuilt, with fresh event bindings for the new rail and rows. The
        // Players tab and its inputs are left as they are.
        buildConfigTab(commandBuilder, eventBuilder, CultivationAPI.getPalette(store, ref));
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    /**
     * Records a value change into the matching pending Players tab input, the addon action
     * values, or the config edit buffer.
     */
    private void recordEdit(@Nonnull AdminEventData data) {
        // First match wins. Each value binding sends a single key, so one event updates exactly
        // one pending input or edit.
        if (data.playerName != null) {
            pendingPlayerName = data.playerName;
        } else if (data.realmInput != null) {
            pendingRealmInput = data.realmInput;
        } else if (data.stageInput != null) {
            pendingStageInput = data.stageInput;
        } else if (data.raceInput != null) {
            pendingRaceInput = data.raceInput;
        } else if (data.levelInput != null) {
            // intValue truncates toward zero: 3.7 becomes 3 and -2.5 becomes -2. The same applies
            // to ascension below.
            pendingLevelInput = data.levelInput.intValue();
        } else if (data.qiInput != null) {
            pendingQiInput = data.qiInput;
        } else if (data.ascensionInput != null) {
            pendingAscensionInput = data.ascensionInput.intValue();
        } else if (data.addonAction != null) {
            pendingAddonActionValues.put(data.addonAction, data.addonActionValue);
        } else if (data.field != null) {
            // Number beats boolean, which beats text. A field event with none of the three values
            // is ignored.
            if (data.fieldValue != null) {
                edits.putNumber(data.field, data.fieldValue);
            } else if (data.fieldBool != null) {
                edits.putBoolean(data.field, data.fieldBool);
            } else if (data.fieldText != null) {
                edits.putText(data.field, data.fieldText);
            }
        }
    }

    private void handlePlayerAction(@Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref,
                                    @Nonnull String action) {
        // Reset gate: clicking #ResetPlayerButton flips it into "are you sure" mode; a second click
        // on #ConfirmResetButton actually wipes. Any other action cancels the pending reset.
        if ("reset".equals(action)) {
            awaitingResetConfirm = true;
        } else {
            // Capture the armed state before clearing it. "confirmreset" only wipes when the
            // previous player action was "reset". Any other action in between, including an addon
            // action, disarms the gate.
            boolean wasArmed = awaitingResetConfirm;
            awaitingResetConfirm = false;
            if ("confirmreset".equals(action)) {
                if (wasArmed) {
                    AdminPlayerActions.apply(store, ref, request("reset", null));
                }
            } else {
                // Addon actions take the value last recorded for their key; core actions have none.
                AdminPlayerActions.apply(store, ref, request(action, pendingAddonActionValues.get(action)));
            }
        }

        UICommandBuilder commandBuilder = new UICommandBuilder();
        // Re-render the Players inputs after every action. This updates #ConfirmResetButton
        // visibility from awaitingResetConfirm and refreshes the online player list, while keeping
        // the pending values.
        populatePlayerDropdowns(commandBuilder);
        sendUpdate(commandBuilder, new UIEventBuilder(), false);
    }

    /** Snapshots the Players tab's pending inputs for one action invocation. */
    @Nonnull
    private AdminPlayerActions.Request request(@Nonnull String action, @Nullable String addonActionValue) {
        // An empty player name targets the acting admin, per the "Yourself" dropdown entry.
        return new AdminPlayerActions.Request(action,
                pendingPlayerName == null ? "" : pendingPlayerName,
                pendingRealmInput, pendingStageInput, pendingRaceInput,
                pendingQiInput, pendingAscensionInput, pendingLevelInput, addonActionValue);
    }

    /**
     * Save applies every buffered edit - this section's and the ones in other sections - then
     * confirms to the admin, empties the buffer and rolls the visible section forward onto the
     * saved values (refreshSectionValues).
     */
    private void handleSave(@Nonnull Store<EntityStore> store,
                            @Nonnull Ref<EntityStore> ref) {
        // Apply, then clear, then refresh. Clearing before applyTo would drop every pending edit.
        // Refreshing before the apply would push the old saved values.
        edits.applyTo(sections());
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // The saved message is sent only to a valid player ref. The save itself has already
        // happened either way.
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.admin.playerMsg.saved"));
        }
        edits.clear();
        // Only the selected section's rows are refreshed. Other sections rebuild from saved values
        // when they are next opened, since the buffer is now empty.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        refreshSectionValues(commandBuilder);
        sendUpdate(commandBuilder, new UIEventBuilder(), false);
    }

    // ===================================================================================
    // Supporting types
    // ===================================================================================

    /** Tab on the admin page, in the order of the in-page tab buttons CONFIG → PLAYERS. */
    public enum Tab {
        CONFIG, PLAYERS;

        @Nullable
        public static Tab fromName(@Nullable String name) {
            // A null name yields null, which handleTabSwitch treats the same as an unknown name.
            if (name == null) return null;
            for (Tab t : values()) {
                if (t.name().equalsIgnoreCase(name)) {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * Decoded form of one client event. Normally only the keys of a single binding are set.
     */
    public static class AdminEventData {
        // The .ui buttons dispatch action events whose `Action` value is one of:
        //   ACTION_SAVE = global click-to-save - applies the whole edit buffer and refreshes the
        //                 visible section onto the saved values.
        //   any other   = a player-action name handed to AdminPlayerActions; addon actions arrive
        //                 under their opaque registry key.
        public static final String ACTION_SAVE = "save";
        public static final String ACTION_CONFIRM_RESET = "confirmreset";

        static final String KEY_TAB = "Tab";                     // -> Event Data Key "Tab"
        static final String KEY_SECTION = "Section";             // -> Event Data Key "Section"
        static final String KEY_ACTION = "Action";               // -> Event Data Key "Action"

        // Players tab pending inputs - captured into instance fields so the choices survive
        // tab switches and the re-render that follows each action.
        static final String KEY_PLAYER_NAME = "@PlayerName";     // -> Event Data Key "@PlayerName"
        static final String KEY_REALM_INPUT = "@RealmInput";     // -> Event Data Key "@RealmInput"
        static final String KEY_STAGE_INPUT = "@StageInput";     // -> Event Data Key "@StageInput"
        static final String KEY_RACE_INPUT = "@RaceInput";       // -> Event Data Key "@RaceInput"
        static final String KEY_LEVEL_INPUT = "@LevelInput";     // -> Event Data Key "@LevelInput"
        static final String KEY_QI_INPUT = "@QiInput";           // -> Event Data Key "@QiInput"
        static final String KEY_ASCENSION_INPUT = "@AscensionInput"; // -> "@AscensionInput"

        // Addon player actions - a row's input change reports its opaque key + its current value,
        // stashed so re-renders keep every addon row's last-picked value and the row's press can
        // use it. The event carries ONLY these two (no core-row @-key accompanies them), so
        // recordEdit's chain can't mis-route an addon value into a core input.
        static final String KEY_ADDON_ACTION = "AddonAction";    // -> Event Data Key "AddonAction"
        static final String KEY_ADDON_ACTION_VALUE = "@AddonActionValue"; // -> "@AddonActionValue"

        /**
         * Every key here must equal a key appended in an EventData binding. A binding whose key
         * has no codec field is never seen by the handlers.
         */
        public static final BuilderCodec<AdminEventData> CODEC =
                BuilderCodec.builder(AdminEventData.class, AdminEventData::new)
                        .addField(new KeyedCodec<>(KEY_TAB, Codec.STRING),
                                (e, s) -> e.tab = s, e -> e.tab)
                        .addField(new KeyedCodec<>(KEY_SECTION, Codec.STRING),
                                (e, s) -> e.section = s, e -> e.section)
                        .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                                (e, s) -> e.action = s, e -> e.action)
                        .addField(new KeyedCodec<>("Field", Codec.STRING),
                                (e, s) -> e.field = s, e -> e.field)
                        .addField(new KeyedCodec<>("@FieldValue", LenientDoubleCodec.INSTANCE),
                                (e, d) -> e.fieldValue = d, e -> e.fieldValue)
                        .addField(new KeyedCodec<>("@FieldBool", Codec.BOOLEAN),
                                (e, b) -> e.fieldBool = b, e -> e.fieldBool)
                        .addField(new KeyedCodec<>("@FieldText", Codec.STRING),
                                (e, s) -> e.fieldText = s, e -> e.fieldText)
                        .addField(new KeyedCodec<>(KEY_PLAYER_NAME, Codec.STRING),
                                (e, s) -> e.playerName = s, e -> e.playerName)
                        .addField(new KeyedCodec<>(KEY_REALM_INPUT, Codec.STRING),
                                (e, s) -> e.realmInput = s, e -> e.realmInput)
                        .addField(new KeyedCodec<>(KEY_STAGE_INPUT, Codec.STRING),
                                (e, s) -> e.stageInput = s, e -> e.stageInput)
                        .addField(new KeyedCodec<>(KEY_RACE_INPUT, Codec.STRING),
                                (e, s) -> e.raceInput = s, e -> e.raceInput)
                        .addField(new KeyedCodec<>(KEY_LEVEL_INPUT, LenientDoubleCodec.INSTANCE),
                                (e, d) -> e.levelInput = d, e -> e.levelInput)
                        .addField(new KeyedCodec<>(KEY_QI_INPUT, LenientDoubleCodec.INSTANCE),
                                (e, d) -> e.qiInput = d, e -> e.qiInput)
                        .addField(new KeyedCodec<>(KEY_ASCENSION_INPUT, LenientDoubleCodec.INSTANCE),
                                (e, d) -> e.ascensionInput = d, e -> e.ascensionInput)
                        .addField(new KeyedCodec<>(KEY_ADDON_ACTION, Codec.STRING),
                                (e, s) -> e.addonAction = s, e -> e.addonAction)
                        .addField(new KeyedCodec<>(KEY_ADDON_ACTION_VALUE, Codec.STRING),
                                (e, s) -> e.addonActionValue = s, e -> e.addonActionValue)
                        .addField(new KeyedCodec<>("Nav", Codec.STRING),
                                (e, s) -> e.nav = s, e -> e.nav)
                        .build();

        /**
         * An absent key leaves its field null. handleDataEvent and recordEdit route purely on
         * which fields are non-null.
         */
        private String tab;
        private String section;
        private String action;
        private String field;
        private Double fieldValue;
        private Boolean fieldBool;
        private String fieldText;
        private String playerName;
        private String realmInput;
        private String stageInput;
        private String raceInput;
        private Double levelInput;
        private Double qiInput;
        private Double ascensionInput;
        private String addonAction;
        private String addonActionValue;
        private String nav;
    }
}
