/*
 * Shows a player's Cultivation settings as an interactive page and writes their choices back onto
 * the entity's CultivationSettingsComponent. build reads that component, along with the palette
 * and cultivation state, to fill every control, and it binds each control to an event key. The
 * client's replies are decoded by SettingsEventData.CODEC into one object with nullable fields.
 * handleDataEvent routes that object by the first field that is set, changes the component, and
 * then either refreshes the HUD registered as "plugin.siren:cultivation_hud", sends a partial page
 * update, or reopens the page. The component is the only state the page shares; nothing is cached
 * between events.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.ECS.HudPosition;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.SpiritSenseRange;
import plugin.siren.Utils.SpiritSenseStage;
import plugin.siren.Utils.Text;

/**
 * Per-mod settings — owns Cultivation's mod-only preferences:
 * <ul>
 *   <li>Master <i>Cultivation mod HUD</i> on/off toggle</li>
 *   <li>Master <i>Spirit Sense (passive)</i> on/off toggle</li>
 *   <li>Six HUD-line toggles (qi-flow / readiness / sense / sect / quest / injury) — hide
 *       individual signal lines</li>
 *   <li>Three aura toggles (general / self / others)</li>
 *   <li>HUD corner, HUD offset nudges and the theme picker</li>
 * </ul>
 *
 * <p>Each change is written to the {@link CultivationSettingsComponent}; the HUD is
 * refreshed live where it is affected.
 */
public class CultivationSettingsUIPage extends InteractiveCustomUIPage<CultivationSettingsUIPage.SettingsEventData> {

    /**
     * Layout resource for the page. build passes it through CultivationAPI.document together with
     * the effective palette, so the markup that gets appended is already themed.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/CultivationSettingsPage.ui";

    /**
     * The lifetime lets the player close the page. SettingsEventData.CODEC is how each client
     * event payload is turned into the object that handleDataEvent receives.
     */
    public CultivationSettingsUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, SettingsEventData.CODEC);
    }

    /**
     * Builds the whole page from the current settings. A null settings component gives defaults:
     * every toggle is checked, the corner is TOP_RIGHT, and the offset is 0,0. Each control gets a
     * set call for its starting value and a binding that sends its key back. The nudge and corner
     * bindings carry fixed literals instead of element values.
     */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        // This may be null when the entity has no settings component. Every read below guards for
        // that instead of failing.
        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        // Missing settings count as everything enabled.
        boolean hudEnabled = settings == null || settings.isHudEnabled();

        // The page is themed with the effective palette, which the Theme row also
        // shows as selected.
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        // The document is appended before any set or binding call, so the selectors that follow,
        // such as "#HudToggle #CheckBox", address elements inside it.
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        // The theme dropdown is filled with the same palette object that themed the document, so
        // the selected entry matches what the player sees.
        buildThemeRow(commandBuilder, eventBuilder, store, ref, palette);

        // Each checkbox is seeded from the stored flag, or true when there are no settings, so the
        // control shows the current state when the page opens.
        commandBuilder.set("#HudToggle #CheckBox.Value", hudEnabled);
        // The "@"-prefixed key is paired with the checkbox's ".Value" selector, so the event
        // carries the box's new boolean. The codec decodes that into hudEnabled.
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, "#HudToggle #CheckBox",
                new EventData().append(SettingsEventData.KEY_HUD_ENABLED, "#HudToggle #CheckBox.Value"),
                false);

        // Spirit Sense master on/off.
        commandBuilder.set("#SenseToggle #CheckBox.Value",
                settings == null || settings.isSenseEnabled());
        // This binding sends only KEY_SENSE_ENABLED, so handleDataEvent reaches the Spirit Sense
        // branch with every other field null.
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, "#SenseToggle #CheckBox",
                new EventData().append(SettingsEventData.KEY_SENSE_ENABLED, "#SenseToggle #CheckBox.Value"),
                false);
        // The hint text depends on server config and cultivation, not on the toggle. Unticking the
        // box does not change it until the page is built again.
        buildSenseHint(commandBuilder, store, ref);

        // Six per-line HUD flags, each defaulting to true. Each one maps to its own setter in the
        // line-toggle branch of handleDataEvent.
        commandBuilder.set("#HudQiFlowToggle #CheckBox.Value", settings == null || settings.isHudQiFlowEnabled());
        commandBuilder.set("#HudReadinessToggle #CheckBox.Value", settings == null || settings.isHudReadinessEnabled());
        commandBuilder.set("#HudSenseLineToggle #CheckBox.Value", settings == null || settings.isHudSenseEnabled());
        commandBuilder.set("#HudSectLineToggle #CheckBox.Value", settings == null || settings.isHudSectEnabled());
        commandBuilder.set("#HudQuestLineToggle #CheckBox.Value", settings == null || settings.isHudQuestEnabled());
        commandBuilder.set("#HudInjuryLineToggle #CheckBox.Value", settings == null || settings.isHudInjuryEnabled());
        // Each line binding sends one key, so an event normally sets one line field. The handler
        // still applies every non-null line field it finds.
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, "#HudQiFlowToggle #CheckBox",
                new EventData().append(SettingsEventData.KEY_LINE_QI_FLOW, "#HudQiFlowToggle #CheckBox.Value"),
                false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, "#HudReadinessToggle #CheckBox",
                new EventData().append(SettingsEventData.KEY_LINE_READINESS, "#HudReadinessToggle #CheckBox.Value"),
                false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, "#HudSenseLineToggle #CheckBox",
                new EventData().append(SettingsEventData.KEY_LINE_SENSE, "#HudSenseLineToggle #CheckBox.Value"),
                false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, "#HudSectLineToggle #CheckBox",
                new EventData().append(SettingsEventData.KEY_LINE_SECT, "#HudSectLineToggle #CheckBox.Value"),
                false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, "#HudQuestLineToggle #CheckBox",
                new EventData().append(SettingsEventData.KEY_LINE_QUEST, "#HudQuestLineToggle #CheckBox.Value"),
                false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, "#HudInjuryLineToggle #CheckBox",
                new EventData().append(SettingsEventData.KEY_LINE_INJURY, "#HudInjuryLineToggle #CheckBox.Value"),
                false);

        // The three aura flags follow the same null-means-enabled default as the HUD toggles.
        commandBuilder.set("#AuraToggle #CheckBox.Value", settings == null || settings.isAuraEnabled());
        commandBuilder.set("#AuraSelfToggle #CheckBox.Value", settings == null || settings.isAuraSelfEnabled());
        commandBuilder.set("#AuraOthersToggle #CheckBox.Value", settings == null || settings.isAuraOthersEnabled());
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, "#AuraToggle #CheckBox",
                new EventData().append(SettingsEventData.KEY_AURA_ENABLED, "#AuraToggle #CheckBox.Value"),
                false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, "#AuraSelfToggle #CheckBox",
                new EventData().append(SettingsEventData.KEY_AURA_SELF, "#AuraSelfToggle #CheckBox.Value"),
                false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, "#AuraOthersToggle #CheckBox",
                new EventData().append(SettingsEventData.KEY_AURA_OTHERS, "#AuraOthersToggle #CheckBox.Value"),
                false);
        // The aura hint reflects the server aura switch and the player's effective realm, not
        // these checkboxes.
        buildAuraHint(commandBuilder, store, ref);

        // The nudge buttons send fixed direction literals through EventData.of, not an element
        // value. handleNudge matches them against the NUDGE_* constants.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#HudNudgeInButton",
                EventData.of(SettingsEventData.KEY_NUDGE, SettingsEventData.NUDGE_IN));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#HudNudgeOutButton",
                EventData.of(SettingsEventData.KEY_NUDGE, SettingsEventData.NUDGE_OUT));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#HudNudgeUpButton",
                EventData.of(SettingsEventData.KEY_NUDGE, SettingsEventData.NUDGE_UP));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#HudNudgeDownButton",
                EventData.of(SettingsEventData.KEY_NUDGE, SettingsEventData.NUDGE_DOWN));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#HudNudgeResetButton",
                EventData.of(SettingsEventData.KEY_NUDGE, SettingsEventData.NUDGE_RESET));
        // The offset label starts at 0,0 when there are no settings, and handleNudge rewrites it
        // after each nudge.
        updateOffsetLabel(commandBuilder, settings);

        // The four screen-corners. The button of the current corner is disabled
        // so the active anchor is obvious without highlighting.
        HudPosition hudPosition = settings != null
                ? settings.getHudPosition() : HudPosition.TOP_RIGHT;
        // Each corner button sends the enum constant's name(). handleDataEvent turns it back with
        // HudPosition.fromName, so the two must stay in step.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#HudPositionTopLeftButton",
                EventData.of(SettingsEventData.KEY_HUD_POSITION, HudPosition.TOP_LEFT.name()));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#HudPositionTopRightButton",
                EventData.of(SettingsEventData.KEY_HUD_POSITION, HudPosition.TOP_RIGHT.name()));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#HudPositionBottomLeftButton",
                EventData.of(SettingsEventData.KEY_HUD_POSITION, HudPosition.BOTTOM_LEFT.name()));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#HudPositionBottomRightButton",
                EventData.of(SettingsEventData.KEY_HUD_POSITION, HudPosition.BOTTOM_RIGHT.name()));
        // This disables the button for the corner computed above, which is TOP_RIGHT when there
        // are no settings.
        updateHudPositionButtons(commandBuilder, hudPosition);

        // Links to the Profiles page.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ProfilesButton",
                EventData.of(SettingsEventData.KEY_ACTION, SettingsEventData.ACTION_OPEN_PROFILES));

        // Links to the technique Keybinds page.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#KeybindsButton",
                EventData.of(SettingsEventData.KEY_ACTION, SettingsEventData.ACTION_OPEN_KEYBINDS));

        // The navigation rail is added only for a valid player reference. Without it the page
        // renders with no rail.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef != null && playerRef.isValid()) {
            CultivationNav.build(commandBuilder, eventBuilder, playerRef,
                    "settings", palette);
        }
    }

    /**
     * Opens a secondary menu page through {@link CultivationAPI#openMenuPage}.
     */
    private static void openLinkedPage(
            @Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
            @Nonnull Function<PlayerRef, CustomUIPage> factory) {
        // The page factory runs only after the player reference proves valid, so no page is built
        // for a player who has gone.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;
        CultivationAPI.openMenuPage(store, ref, factory.apply(playerRef));
    }

    /**
     * The branches below are tested in a fixed order, and each one returns. The first non-null
     * field decides what the event means: action, then nav, theme, corner, nudge, line toggles,
     * aura, Spirit Sense, and finally the master HUD toggle. An event with none of these set
     * changes nothing.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull SettingsEventData data) {
        if (SettingsEventData.ACTION_OPEN_PROFILES.equals(data.action)) {
            // This replaces this page with the Profiles page through CultivationAPI.openMenuPage.
            // No settings are touched.
            openLinkedPage(ref, store, ProfilesUIPage::new);
            return;
        }
        if (SettingsEventData.ACTION_OPEN_KEYBINDS.equals(data.action)) {
            openLinkedPage(ref, store, TechniqueKeybindsUIPage::new);
            return;
        }
        if (data.nav != null) {
            // Navigation rail (CultivationNav) — handled before any
            // settings-specific dispatch.
            PlayerRef navPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
            // Without a PlayerRef component the nav event is dropped, but the method still
            // returns, so no later branch runs.
            if (navPlayerRef != null) CultivationNav.open(store, ref, navPlayerRef, data.nav);
            return;
        }
        if (data.theme != null) {
            // A theme change stores the palette id and reopens the page. No other field of this
            // event is looked at.
            handleThemeChange(ref, store, data.theme);
            return;
        }
        if (data.hudPosition != null) {
            // An unrecognised name gives null and the event is ignored. An entity without settings
            // is ignored too, and neither case sends a page update.
            HudPosition position = HudPosition.fromName(data.hudPosition);
            if (position == null) return;
            CultivationSettingsComponent positionSettings = store.getComponent(ref,
                    CultivationSettingsComponent.getComponentType());
            if (positionSettings == null) return;
            positionSettings.setHudPosition(position);
            // Apply live: find the player's existing CultivationHud and
            // refresh it so it re-anchors.
            Player positionPlayer = store.getComponent(ref, Player.getComponentType());
            PlayerRef positionPlayerRef = store.getComponent(ref, PlayerRef.getComponentType());
            if (positionPlayer != null && positionPlayerRef != null && positionPlayerRef.isValid()) {
                // The HUD is looked up under the same id that the enable and theme branches add
                // and remove. Anything other than a CultivationHud under that id is left alone.
                CustomUIHud hud = positionPlayer.getHudManager().getCustomHud("plugin.siren:cultivation_hud");
                if (hud instanceof CultivationHud cultivationHud) {
                    CultivationComponent cultivation = store.getComponent(ref,
                            CultivationComponent.getComponentType());
                    CultivationStateComponent state = store.getComponent(ref,
                            CultivationStateComponent.getComponentType());
                    // The HUD is re-anchored only when a CultivationComponent exists. The state
                    // component may be null and is passed on as it is.
                    if (cultivation != null) cultivationHud.refresh(store, ref, cultivation, state);
                }
            }
            // Update the button-disabled state without rebuilding the page —
            // the player sees their selection move immediately.
            UICommandBuilder commandBuilder = new UICommandBuilder();
            updateHudPositionButtons(commandBuilder, position);
            sendUpdate(commandBuilder, null, false);
            return;
        }
        if (data.nudge != null) {
            handleNudge(store, ref, data.nudge);
            return;
        }
        if (data.lineQiFlow != null || data.lineReadiness != null || data.lineSense != null
                || data.lineSect != null || data.lineQuest != null || data.lineInjury != null) {
            // Per-line HUD toggles. Apply directly + push live so the
            // overlay updates without a refresh.
            CultivationSettingsComponent lineSettings = store.getComponent(ref,
                    CultivationSettingsComponent.getComponentType());
            // When settings are missing, the flags are not stored and no refresh happens. The
            // event is still consumed by the return below.
            if (lineSettings != null) {
                if (data.lineQiFlow != null) lineSettings.setHudQiFlowEnabled(data.lineQiFlow);
                if (data.lineReadiness != null) lineSettings.setHudReadinessEnabled(data.lineReadiness);
                if (data.lineSense != null) lineSettings.setHudSenseEnabled(data.lineSense);
                if (data.lineSect != null) lineSettings.setHudSectEnabled(data.lineSect);
                if (data.lineQuest != null) lineSettings.setHudQuestEnabled(data.lineQuest);
                if (data.lineInjury != null) lineSettings.setHudInjuryEnabled(data.lineInjury);
                // One refresh covers every line flag changed in this event, because all the
                // setters run first.
                refreshHudFor(store, ref);
            }
            return;
        }
        // Aura flags are stored and nothing else happens here: no HUD refresh and no page update
        // is sent.
        if (data.auraEnabled != null || data.auraSelf != null || data.auraOthers != null) {
            CultivationSettingsComponent auraSettings = store.getComponent(ref,
                    CultivationSettingsComponent.getComponentType());
            if (auraSettings != null) {
                if (data.auraEnabled != null) auraSettings.setAuraEnabled(data.auraEnabled);
                if (data.auraSelf != null) auraSettings.setAuraSelfEnabled(data.auraSelf);
                if (data.auraOthers != null) auraSettings.setAuraOthersEnabled(data.auraOthers);
            }
            return;
        }
        if (data.senseEnabled != null) {
            // Spirit Sense master on/off.
            CultivationSettingsComponent senseSettings = store.getComponent(ref,
                    CultivationSettingsComponent.getComponentType());
            if (senseSettings != null) {
                // The flag is stored first, so the HUD refresh below already sees the new sense
                // setting.
                senseSettings.setSenseEnabled(data.senseEnabled);
                // Clearing on disable drops the (now stale) sense line from the HUD.
                CultivationStateComponent senseState = store.getComponent(ref,
                        CultivationStateComponent.getComponentType());
                // The reading is cleared only when the sense is switched off. Switching it on
                // keeps any existing reading.
                if (!data.senseEnabled && senseState != null) senseState.clearSenseReading();
                CultivationComponent senseCultivation = store.getComponent(ref,
                        CultivationComponent.getComponentType());
                if (senseCultivation != null) {
                    // The refresh needs a CultivationComponent. Without one the settings change is
                    // stored but the HUD is not redrawn now.
                    CultivationManager.refreshHud(store, ref, senseCultivation);
                }
            }
            return;
        }
        // This is the last branch. An event whose fields are all null stops here.
        if (data.hudEnabled == null) return;

        CultivationSettingsComponent settings = store.getComponent(ref, CultivationSettingsComponent.getComponentType());
        if (settings == null) return;
        settings.setHudEnabled(data.hudEnabled);

        // Apply live: add or remove the HUD without requiring the page to close.
        Player player = store.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (player == null || playerRef == null || !playerRef.isValid()) return;
        // Turning the HUD on adds a new CultivationHud and fills it at once when cultivation data
        // exists. Turning it off removes it by id. Both take effect without closing the page.
        if (data.hudEnabled) {
            CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
            CultivationStateComponent state = store.getComponent(ref, CultivationStateComponent.getComponentType());
            CultivationHud hud = new CultivationHud(playerRef);
            player.getHudManager().addCustomHud(playerRef, hud);
            if (cultivation != null) hud.refresh(store, ref, cultivation, state);
        } else {
            player.getHudManager().removeCustomHud(playerRef, "plugin.siren:cultivation_hud");
        }
    }

    /**
     * This sentinel is both the Default dropdown value and the theme key used when there is no
     * worn palette. Choosing it stores a null palette id rather than this string.
     */
    private static final String THEME_DEFAULT = "cultivation:default";

    // Maximum number of entries offered in the theme dropdown.
    private static final int THEME_ENTRY_CAP = 14;

    /**
     * Applies a theme picked in the dropdown: {@value THEME_DEFAULT} clears the
     * stored palette id, any other key must name a palette available to the player.
     * The HUD is re-added so it picks up the new palette, and the page is reopened.
     */
    private void handleThemeChange(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                   @Nonnull String chosenKey) {
        // This needs settings and a valid player. If either is missing, nothing is stored and the
        // page stays open as it is.
        CultivationSettingsComponent settings = store.getComponent(ref,
                CultivationSettingsComponent.getComponentType());
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (settings == null || playerRef == null || !playerRef.isValid()) return;

        boolean toDefault = THEME_DEFAULT.equals(chosenKey);
        // The key is looked up in the palette registry, and the Default sentinel skips that
        // lookup. A key the player cannot use, for example one left over in the client after
        // availability changed, leaves the stored id unchanged.
        CultivationPalette chosen = toDefault ? null : CultivationAPI.getPalette(chosenKey);
        // An unknown or unavailable selection is ignored.
        if (!toDefault && (chosen == null || !chosen.isAvailableTo(playerRef))) return;

        // The registry palette's own key is stored, so the persisted id always names a palette
        // that exists at this moment.
        settings.setPaletteId(toDefault ? null : chosen.getKey());

        // Re-add the HUD so it is rebuilt with the new palette.
        if (settings.isHudEnabled()) {
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player != null) {
                player.getHudManager().removeCustomHud(playerRef, "plugin.siren:cultivation_hud");
                CultivationHud hud = new CultivationHud(playerRef);
                player.getHudManager().addCustomHud(playerRef, hud);
                CultivationComponent cultivation = store.getComponent(ref,
                        CultivationComponent.getComponentType());
                if (cultivation != null) {
                    hud.refresh(store, ref, cultivation,
                            store.getComponent(ref, CultivationStateComponent.getComponentType()));
                }
            }
        }

        // The page reopens itself through the same path as the linked pages, so build runs again
        // and the page is re-themed with the new palette.
        openLinkedPage(ref, store, CultivationSettingsUIPage::new);
    }

    /** Disables the button of the active corner. */
    private static void updateHudPositionButtons(
            @Nonnull UICommandBuilder commandBuilder, @Nonnull HudPosition current) {
        // Each button's Disabled flag is the result of comparing it with current. The button for
        // the active corner is disabled and the other three are enabled.
        commandBuilder.set("#HudPositionTopLeftButton.Disabled",
                current == HudPosition.TOP_LEFT);
        commandBuilder.set("#HudPositionTopRightButton.Disabled",
                current == HudPosition.TOP_RIGHT);
        commandBuilder.set("#HudPositionBottomLeftButton.Disabled",
                current == HudPosition.BOTTOM_LEFT);
        commandBuilder.set("#HudPositionBottomRightButton.Disabled",
                current == HudPosition.BOTTOM_RIGHT);
    }

    /**
     * Describes the player's current Spirit Sense mode (server-disabled, locked,
     * vague or precise), derived from their cultivation and the server config.
     */
    private void buildSenseHint(@Nonnull UICommandBuilder commandBuilder,
            @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // The sense hint covers four cases, checked in order: server off, sense locked, vague,
        // precise. The locked case names the qualitative threshold, and the vague case names the
        // precise threshold, so each shows the next milestone.
        SpiritVeinConfig config = Cultivation.getSpiritVeinConfig().get();
        if (!config.isSpiritSenseEnabled()) {
            commandBuilder.set("#SenseHint.Text",
                    Text.of("server.customUI.cultivation.settings.senseHint.serverDisabled"));
            return;
        }
        CultivationComponent cultivation = store.getComponent(ref,
                CultivationComponent.getComponentType());
        // A player with no CultivationComponent is shown as LOCKED instead of being passed to
        // SpiritSenseRange.
        SpiritSenseStage senseStage = cultivation == null
                ? SpiritSenseStage.LOCKED
                : SpiritSenseRange.stageOf(store, ref, cultivation, config);
        if (!senseStage.isUnlocked()) {
            // Names the realm and stage needed to unlock the sense.
            commandBuilder.set("#SenseHint.TextSpans",
                    Text.of("server.customUI.cultivation.settings.senseHint.locked")
                            .param("realm", Text.of(CultivationRealm.get(
                                    config.getSpiritSenseQualitativeMinRealm()).getTranslationKey()))
                            .param("stage", Text.of(CultivationStage.get(
                                    config.getSpiritSenseQualitativeMinStage()).getTranslationKey())));
            return;
        }
        // The radius counts chunks out from the player's own chunk. Both hints show it as a full
        // width, so radius 2 is shown as 2*2+1 = 5 chunks.
        int radius = SpiritSenseRange.radiusChunks(store, ref, cultivation, config);
        if (!senseStage.isPrecise()) {
            commandBuilder.set("#SenseHint.TextSpans",
                    Text.of("server.customUI.cultivation.settings.senseHint.vague")
                            .param("chunks", radius * 2 + 1)
                            .param("realm", Text.of(CultivationRealm.get(
                                    config.getSpiritSensePreciseMinRealm()).getTranslationKey()))
                            .param("stage", Text.of(CultivationStage.get(
                                    config.getSpiritSensePreciseMinStage()).getTranslationKey())));
            return;
        }
        commandBuilder.set("#SenseHint.TextSpans",
                Text.of("server.customUI.cultivation.settings.senseHint.precise")
                        .param("chunks", radius * 2 + 1));
    }

    /**
     * Below the aura toggles: what the aura will look like for this player — driven
     * by the server switch + the player's current effective realm.
     */
    private void buildAuraHint(@Nonnull UICommandBuilder commandBuilder,
            @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // When the server switch is off, this is all the player sees, whatever their realm or
        // their own aura toggles.
        if (!Cultivation.getCultivationConfig().get().isAuraEnabled()) {
            commandBuilder.set("#AuraHint.TextSpans",
                    Text.of("server.customUI.cultivation.settings.auraHint.serverDisabled"));
            return;
        }
        CultivationComponent cultivation = store.getComponent(ref,
                CultivationComponent.getComponentType());
        // The realm is read only when cultivation exists. If either is null, the "none" hint is
        // shown.
        CultivationRealm realm = cultivation == null ? null
                : CultivationManager.getEffectiveRealm(store, ref, cultivation);
        if (realm == null || cultivation == null) {
            commandBuilder.set("#AuraHint.TextSpans",
                    Text.of("server.customUI.cultivation.settings.auraHint.none"));
            return;
        }
        // The realm is the effective realm from CultivationManager, while the stage comes straight
        // from the CultivationComponent.
        commandBuilder.set("#AuraHint.TextSpans",
                Text.of("server.customUI.cultivation.settings.auraHint.current")
                        .param("realm", Text.of(realm.getTranslationKey()))
                        .param("stage", Text.of(cultivation.getStage().getTranslationKey())));
    }

    /**
     * Theme row: a dropdown listing Default plus every {@link CultivationAPI#getPalettes
     * registered palette} available to the player. The entries are bound at runtime
     * via {@code commandBuilder.set}.
     */
    private void buildThemeRow(@Nonnull UICommandBuilder commandBuilder,
            @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref, @Nullable CultivationPalette worn) {
        // If there is no PlayerRef, the availability filter below is skipped and all registered
        // palettes compete for the capped slots.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // With no worn palette, the dropdown selects the Default entry.
        String wornKey = worn == null ? THEME_DEFAULT : worn.getKey();
        // Label = palette name (Message ID or plain string); value = the stable
        // key so handleThemeChange matches the persisted id.
        List<DropdownEntryInfo> entries = new ArrayList<>();
        // Default always comes first. A registered palette that uses the sentinel key is skipped
        // later, so Default never appears twice.
        entries.add(new DropdownEntryInfo(
                LocalizableString.fromMessageId("server.customUI.cultivation.settings.themeDefault"),
                THEME_DEFAULT));
        int hidden = 0;
        for (CultivationPalette candidate : CultivationAPI.getPalettes()) {
            if (THEME_DEFAULT.equals(candidate.getKey())) continue;
            if (playerRef != null && !candidate.isAvailableTo(playerRef)) continue;
            // Cap only the themes NOT worn, so the player always sees their
            // applied theme no matter where it falls in the list.
            boolean isWorn = candidate.getKey().equals(wornKey);
            // Only non-worn palettes that come after the cap are counted as hidden. With 20
            // available palettes and the worn one in 18th place, 13 are listed, the worn one is
            // added, and 6 are hidden.
            if (entries.size() >= THEME_ENTRY_CAP && !isWorn) {
                hidden++;
                continue;
            }
            entries.add(new DropdownEntryInfo(paletteLabel(candidate), candidate.getKey()));
        }

        commandBuilder.set("#ThemeSelect #Input.Entries", entries);
        // The selection is the stable palette key, which handleThemeChange compares against the
        // registry.
        commandBuilder.set("#ThemeSelect #Input.Value", wornKey);
        // Disclose the cap only when it actually hid a theme.
        commandBuilder.set("#ThemeHint.TextSpans", hidden > 0
                ? Text.of("server.customUI.cultivation.settings.themeHintCapped").param("hidden", hidden)
                : Text.of("server.customUI.cultivation.settings.themeHint"));
        // Only this binding passes true as the last argument. Every other binding on the page
        // passes false.
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, "#ThemeSelect #Input",
                new EventData().append(SettingsEventData.KEY_THEME, "#ThemeSelect #Input.Value"),
                true);
    }

    /**
     * Display label for a palette: its Message-ID name key
     * ({@link CultivationPalette#getNameKey}) when set, otherwise the palette key.
     */
    @Nonnull
    private static LocalizableString paletteLabel(@Nonnull CultivationPalette palette) {
        // A palette without a name key shows its raw key as plain text, so every entry still has a
        // label.
        String nameKey = palette.getNameKey();
        if (nameKey != null) return LocalizableString.fromMessageId(nameKey);
        return LocalizableString.fromString(palette.getKey());
    }

    private void updateOffsetLabel(@Nonnull UICommandBuilder commandBuilder,
                                   @Nullable CultivationSettingsComponent settings) {
        // With no settings the offset counts as 0,0, and then the "offsetNone" text is used. The x
        // and y parameters are still passed.
        int x = settings != null ? settings.getHudOffsetX() : 0;
        int y = settings != null ? settings.getHudOffsetY() : 0;
        commandBuilder.set("#HudOffsetLabel.TextSpans", Text.of(
                x == 0 && y == 0 ? "server.customUI.cultivation.settings.offsetNone"
                                 : "server.customUI.cultivation.settings.offset")
                .param("x", x).param("y", y));
    }

    /**
     * Each nudge moves the stored offset by HudPosition.NUDGE_STEP. The HUD is then redrawn and
     * only the offset label is updated on the page. An unknown nudge string returns before any
     * refresh or update.
     */
    private void handleNudge(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                             @Nonnull String nudge) {
        CultivationSettingsComponent settings = store.getComponent(ref,
                CultivationSettingsComponent.getComponentType());
        if (settings == null) return;
        final int step = HudPosition.NUDGE_STEP;
        // Up/down semantics flip by anchor: on a bottom HUD a positive offset
        // moves the block up the screen, so "up"/"down" step the offset the
        // opposite way to the top case. The in/out (±x) axis is unflipped.
        // Reset zeroes both.
        boolean bottomAnchored = settings.getHudPosition().isBottomAnchored();
        // For a step S, a top-anchored HUD gets up = -S, so "up" lowers Y by S. A bottom-anchored
        // HUD gets +S, so the same button raises Y by S.
        int up = bottomAnchored ? step : -step;
        switch (nudge) {
            case SettingsEventData.NUDGE_IN -> settings.setHudOffsetX(settings.getHudOffsetX() + step);
            case SettingsEventData.NUDGE_OUT -> settings.setHudOffsetX(settings.getHudOffsetX() - step);
            case SettingsEventData.NUDGE_UP -> settings.setHudOffsetY(settings.getHudOffsetY() + up);
            case SettingsEventData.NUDGE_DOWN -> settings.setHudOffsetY(settings.getHudOffsetY() - up);
            case SettingsEventData.NUDGE_RESET -> {
                settings.setHudOffsetX(0);
                settings.setHudOffsetY(0);
            }
            // Any other string changes nothing, and the early return skips the HUD refresh and the
            // label update.
            default -> { return; }
        }
        refreshHudFor(store, ref);
        UICommandBuilder commandBuilder = new UICommandBuilder();
        updateOffsetLabel(commandBuilder, settings);
        sendUpdate(commandBuilder, null, false);
    }

    /** Triggers an immediate HUD push so the change is visible without a tick. */
    private static void refreshHudFor(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation != null) CultivationManager.refreshHud(store, ref, cultivation);
    }

    /**
     * Decoded event payload. Every field is a nullable boxed type, so a key the client did not
     * send stays null and can be told apart from false. handleDataEvent relies on that when it
     * picks a branch.
     */
    public static class SettingsEventData {
        /**
         * Keys starting with "@" are paired with element ".Value" selectors in build. The plain
         * keys carry literal strings set through EventData.of.
         */
        static final String KEY_HUD_ENABLED = "@HudEnabled";
        static final String KEY_SENSE_ENABLED = "@SenseEnabled";
        static final String KEY_LINE_QI_FLOW = "@LineQiFlow";
        static final String KEY_LINE_READINESS = "@LineReadiness";
        static final String KEY_LINE_SENSE = "@LineSense";
        static final String KEY_LINE_SECT = "@LineSect";
        static final String KEY_LINE_QUEST = "@LineQuest";
        static final String KEY_LINE_INJURY = "@LineInjury";
        static final String KEY_AURA_ENABLED = "@AuraEnabled";
        static final String KEY_AURA_SELF = "@AuraSelf";
        static final String KEY_AURA_OTHERS = "@AuraOthers";
        static final String KEY_HUD_POSITION = "HudPosition";
        static final String KEY_NUDGE = "Nudge";
        static final String KEY_THEME = "@Theme";
        /** Navigation destination key, routed via {@link CultivationNav#open}. */
        static final String KEY_NAV = "Nav";
        static final String NUDGE_IN = "in";
        static final String NUDGE_OUT = "out";
        static final String NUDGE_UP = "up";
        static final String NUDGE_DOWN = "down";
        static final String NUDGE_RESET = "reset";

        /** Generic action button on this page ({@link #ACTION_OPEN_PROFILES}). */
        static final String KEY_ACTION = "Action";
        /** Action value: open the Profiles page. */
        static final String ACTION_OPEN_PROFILES = "openProfiles";
        /** Action value: open the Keybinds page. */
        static final String ACTION_OPEN_KEYBINDS = "openKeybinds";

        /**
         * Maps each event key to one field. Boolean keys use Codec.BOOLEAN and the rest use
         * Codec.STRING. A new control needs a key here, a matching field and a branch in
         * handleDataEvent.
         */
        public static final BuilderCodec<SettingsEventData> CODEC =
                BuilderCodec.<SettingsEventData>builder(SettingsEventData.class, SettingsEventData::new)
                        .addField(new KeyedCodec<>(KEY_HUD_ENABLED, Codec.BOOLEAN),
                                (entry, b) -> entry.hudEnabled = b, entry -> entry.hudEnabled)
                        .addField(new KeyedCodec<>(KEY_SENSE_ENABLED, Codec.BOOLEAN),
                                (entry, b) -> entry.senseEnabled = b, entry -> entry.senseEnabled)
                        .addField(new KeyedCodec<>(KEY_LINE_QI_FLOW, Codec.BOOLEAN),
                                (entry, b) -> entry.lineQiFlow = b, entry -> entry.lineQiFlow)
                        .addField(new KeyedCodec<>(KEY_LINE_READINESS, Codec.BOOLEAN),
                                (entry, b) -> entry.lineReadiness = b, entry -> entry.lineReadiness)
                        .addField(new KeyedCodec<>(KEY_LINE_SENSE, Codec.BOOLEAN),
                                (entry, b) -> entry.lineSense = b, entry -> entry.lineSense)
                        .addField(new KeyedCodec<>(KEY_LINE_SECT, Codec.BOOLEAN),
                                (entry, b) -> entry.lineSect = b, entry -> entry.lineSect)
                        .addField(new KeyedCodec<>(KEY_LINE_QUEST, Codec.BOOLEAN),
                                (entry, b) -> entry.lineQuest = b, entry -> entry.lineQuest)
                        .addField(new KeyedCodec<>(KEY_LINE_INJURY, Codec.BOOLEAN),
                                (entry, b) -> entry.lineInjury = b, entry -> entry.lineInjury)
                        .addField(new KeyedCodec<>(KEY_AURA_ENABLED, Codec.BOOLEAN),
                                (entry, b) -> entry.auraEnabled = b, entry -> entry.auraEnabled)
                        .addField(new KeyedCodec<>(KEY_AURA_SELF, Codec.BOOLEAN),
                                (entry, b) -> entry.auraSelf = b, entry -> entry.auraSelf)
                        .addField(new KeyedCodec<>(KEY_AURA_OTHERS, Codec.BOOLEAN),
                                (entry, b) -> entry.auraOthers = b, entry -> entry.auraOthers)
                        .addField(new KeyedCodec<>(KEY_NUDGE, Codec.STRING),
                                (entry, s) -> entry.nudge = s, entry -> entry.nudge)
                        .addField(new KeyedCodec<>(KEY_HUD_POSITION, Codec.STRING),
                                (entry, s) -> entry.hudPosition = s, entry -> entry.hudPosition)
                        .addField(new KeyedCodec<>(KEY_THEME, Codec.STRING),
                                (entry, s) -> entry.theme = s, entry -> entry.theme)
                        .addField(new KeyedCodec<>(KEY_NAV, Codec.STRING),
                                (entry, s) -> entry.nav = s, entry -> entry.nav)
                        .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                                (entry, s) -> entry.action = s, entry -> entry.action)
                        .build();

        /**
         * This stays null unless the master HUD checkbox fired, and in that case it reaches the
         * final branch of handleDataEvent.
         */
        private Boolean hudEnabled;
        private Boolean senseEnabled;
        private Boolean lineQiFlow;
        private Boolean lineReadiness;
        private Boolean lineSense;
        private Boolean lineSect;
        private Boolean lineQuest;
        private Boolean lineInjury;
        private Boolean auraEnabled;
        private Boolean auraSelf;
        private Boolean auraOthers;
        /**
         * The nudge direction literal, matched against the NUDGE_* constants in handleNudge.
         */
        private String nudge;
        /**
         * The corner enum name, converted back with HudPosition.fromName.
         */
        private String hudPosition;
        /**
         * The chosen dropdown value: a palette key or THEME_DEFAULT.
         */
        private String theme;
        /**
         * A navigation destination that is passed unchanged to CultivationNav.open.
         */
        private String nav;
        /**
         * An action value, compared with ACTION_OPEN_PROFILES and ACTION_OPEN_KEYBINDS.
         */
        private String action;
    }
}
