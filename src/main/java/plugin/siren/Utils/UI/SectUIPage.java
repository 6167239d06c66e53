/*
 * Server-side custom UI page through which a player creates, views, manages and browses sects,
 * with the work itself done by SectManager and WarManager. build appends the page document, binds
 * the fixed tab, field and button events once, then calls refresh. refresh recomputes every
 * visibility flag and rebuilds all row lists and the territory grid from live sect state.
 * handleDataEvent takes each client event and switches tab, stages a field draft or runs an
 * action, and most paths end in sendRefresh, which reruns refresh into fresh builders. The
 * pending* fields link both halves: inputs stage values there, builders echo them into the
 * controls, and handlers read them, falling back to the sect's current values, while disband and
 * siege use two-click arming that any other action or tab switch disarms.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.PatchStyle;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.API.SectBanner;
import plugin.siren.Commands.Sect.SectMessages;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.Chunk.SpiritVeinComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Config.SectBuildingType;
import plugin.siren.Utils.Config.SectConfig;
import plugin.siren.Utils.Config.WarConfig;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectBuilding;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.SpiritVeinManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Tide.BeastTideManager;
import plugin.siren.Utils.TitleManager;
import plugin.siren.Utils.War.Siege;
import plugin.siren.Utils.War.WarManager;

/**
 * The sect page: create or browse sects, see your sect's stats, roster, hall and territory, and
 * manage it. Leader- and manager-only controls are hidden from other members.
 *
 * <p>Three tabs: the player's own sect (or the create form when sect-less), the sect directory,
 * and the rankings. Row lists are cleared and rebuilt on every refresh.
 */
public class SectUIPage extends InteractiveCustomUIPage<SectUIPage.SectEventData> {

    /**
     * Each path is resolved through CultivationAPI.document with the viewer's palette at append
     * time. The row paths are resolved once per rebuild and the same resolved string is appended
     * for every row of that list.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/SectPage.ui";
    private static final String MEMBER_ROW_PATH = "Pages/Cultivation/SectMemberRow.ui";
    private static final String REQUEST_ROW_PATH = "Pages/Cultivation/SectRequestRow.ui";
    private static final String LIST_ROW_PATH = "Pages/Cultivation/SectListRow.ui";
    private static final String BUILDING_ROW_PATH = "Pages/Cultivation/SectBuildingRow.ui";
    private static final String TERRITORY_ROW_PATH = "Pages/Cultivation/SectTerritoryRow.ui";
    /** One document per cell state: held / free / blocked. */
    private static final String TERRITORY_HELD_PATH = "Pages/Cultivation/SectTerritoryCellHeld.ui";
    /**
     * buildTerritoryCell appends exactly one of the three cell documents per map cell. Only held
     * and free cells get a selection binding; blocked cells are appended, disabled and given a
     * tooltip that names the reason.
     */
    private static final String TERRITORY_FREE_PATH = "Pages/Cultivation/SectTerritoryCellFree.ui";
    private static final String TERRITORY_BLOCKED_PATH = "Pages/Cultivation/SectTerritoryCellBlocked.ui";

    /** The territory grid around the hall, MAP_RADIUS chunks in each direction. */
    private static final String TERRITORY_MAP = "#TerritoryMap";
    /**
     * With 3 the loops run dz and dx from -3 to 3, giving 7 rows of 7 cells, 49 chunks in all,
     * with the hall at row 3, cell 3. The legend receives 2 * 3 + 1 = 7. Cell count and event
     * bindings grow with the square of this value.
     */
    private static final int MAP_RADIUS = 3;

    /** Banner swatch colour shown when the sect has no banner. */
    private static final int DEFAULT_BANNER_SWATCH = 10181065;

    /** Dropdowns are capped at this many entries. */
    private static final int MAX_DROPDOWN_ENTRIES = 14;

    /**
     * Constant names are sent as the Tab event value by the tab buttons and parsed back with
     * Tab.valueOf, so renaming a constant changes what the buttons carry and what the handler
     * accepts.
     */
    private enum Tab {
        MINE, BROWSE, RANKINGS
    }

    /**
     * Per-page state that lasts as long as this page object. It starts on the own-sect tab and
     * changes only when a tab event parses to a valid constant.
     */
    private Tab selectedTab = Tab.MINE;

    // Pending field drafts, captured from the input fields and applied by the action buttons.
    // An empty/null draft falls back to the sect's current value.
    private String pendingCreateName = "";
    /**
     * The create drafts start empty rather than null because the create action always passes them
     * straight to SectManager.create. They are cleared only after a successful create, so a
     * rejected name stays in the form for correcting.
     */
    private String pendingCreateAbbr = "";
    /**
     * Motto, rename and abbreviation drafts use null to mean untouched, so an empty string the
     * user typed counts as a real value. While null, buildManageCard shows the sect's current
     * value, and the rename and setabbr actions send nothing at all.
     */
    private String pendingMotto;
    private String pendingRename;
    private String pendingAbbr;
    /**
     * The remaining drafts use the empty string to mean untouched. The builders and handlers then
     * fall back to the current policy, the current Dao, the first invite candidate or the first
     * available building type.
     */
    private String pendingPolicy = "";
    private String pendingInvite = "";
    private String pendingDao = "";
    private String pendingBuildingType = "";

    /** Which picked plot the selection card is for — {@code world|chunkX|chunkZ}. Empty = none. */
    private String pendingTerritoryTarget = "";
    /** Building type chosen for the picked plot; empty keeps the plot's current type. */
    private String pendingTerritoryType = "";

    /** The explicit second confirm: the first {@code Disband} click arms, the second executes. */
    private boolean awaitingDisbandConfirm = false;
    /** Sect armed for a siege on the browse list; a second click on the same row declares war. */
    private String pendingWarTarget = "";

    /**
     * The page can be dismissed by the client, and its events are decoded with
     * SectEventData.CODEC. Every key appended in build or in the row builders must therefore be
     * one of that codec's keys, or the value is not delivered.
     */
    public SectUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, SectEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        // The palette is fetched once here and passed into refresh, so the page document and every
        // row document of the first render resolve against the same palette.
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        // The base document is appended only here. refresh never appends it again; it only sets
        // properties on its elements and clears and refills the lists inside it.
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));
        // Tab strip.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#TabMineButton",
                EventData.of(SectEventData.KEY_TAB, Tab.MINE.name()));
        // Tab buttons send only the Tab key. handleDataEvent checks tab before action, so these
        // clicks never reach the action switch, and switching tab disarms any pending disband or
        // siege.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#TabBrowseButton",
                EventData.of(SectEventData.KEY_TAB, Tab.BROWSE.name()));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#TabRankingsButton",
                EventData.of(SectEventData.KEY_TAB, Tab.RANKINGS.name()));
        // Field captures + action buttons.
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#CreateNameRow #Input",
                new EventData().append(SectEventData.KEY_CREATE_NAME, "#CreateNameRow #Input.Value"), false);
        // Each ValueChanged binding here sends a single draft key carrying the input's current
        // value. handleDataEvent stores it in the matching pending field and returns without
        // refreshing, so typing never rebuilds the panel.
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#CreateAbbrRow #Input",
                new EventData().append(SectEventData.KEY_CREATE_ABBR, "#CreateAbbrRow #Input.Value"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#MottoRow #Input",
                new EventData().append(SectEventData.KEY_MOTTO, "#MottoRow #Input.Value"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#RenameRow #Input",
                new EventData().append(SectEventData.KEY_RENAME, "#RenameRow #Input.Value"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#AbbrRow #Input",
                new EventData().append(SectEventData.KEY_ABBR, "#AbbrRow #Input.Value"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#PolicyRow #Input",
                new EventData().append(SectEventData.KEY_POLICY, "#PolicyRow #Input.Value"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#InviteRow #Input",
                new EventData().append(SectEventData.KEY_INVITE, "#InviteRow #Input.Value"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#DaoRow #Input",
                new EventData().append(SectEventData.KEY_DAO, "#DaoRow #Input.Value"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#BuildingTypeRow #Input",
                new EventData().append(SectEventData.KEY_BUILDING_TYPE, "#BuildingTypeRow #Input.Value"), false);
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged,
                "#TerritoryTypeRow #Input",
                new EventData().append(SectEventData.KEY_TERRITORY_TYPE, "#TerritoryTypeRow #Input.Value"), false);

        // These static buttons carry only an Action key. Their handlers take their inputs from the
        // pending drafts rather than from the click, so a value reaches an action only through the
        // ValueChanged capture above.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#CreateButton", actionData("create"));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SetMottoButton", actionData("setmotto"));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RenameButton", actionData("rename"));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SetAbbrButton", actionData("setabbr"));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SetPolicyButton", actionData("setpolicy"));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SetDaoButton", actionData("setdao"));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#InviteButton", actionData("invite"));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ClaimHallButton", actionData("claimhall"));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#HallRulesButton", actionData("hallrules"));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ClaimBuildingButton", actionData("claimbuilding"));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#LeaveButton", actionData("leave"));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#DisbandButton", actionData("disband"));

        // The first render goes through the same refresh as every later update, so the initial
        // panel and a refreshed panel are built by identical code.
        refresh(commandBuilder, eventBuilder, store, ref, palette);
    }

    /**
     * Payload for a button whose action needs no target. Per-row buttons build their own EventData
     * and append Target after the action.
     */
    private static EventData actionData(String action) {
        return new EventData().append(SectEventData.KEY_ACTION, action);
    }

    /** Re-evaluate the whole panel from the current sect state. Clear-then-append keeps it idempotent. */
    private void refresh(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                         @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                         @Nullable CultivationPalette palette) {
        // refresh runs at build time and on every sendRefresh. A missing or invalid player ref
        // returns before anything is written, so sendRefresh then sends an update with empty
        // builders.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        // Tab strip: the active tab is locked.
        commandBuilder.set("#TabMineButton.Disabled", selectedTab == Tab.MINE);
        commandBuilder.set("#TabBrowseButton.Disabled", selectedTab == Tab.BROWSE);
        commandBuilder.set("#TabRankingsButton.Disabled", selectedTab == Tab.RANKINGS);

        // Row lists are always cleared before being rebuilt.
        commandBuilder.clear("#MemberList");
        // Clearing all four lists first means rows from a previous tab or rank disappear even when
        // the branch below does not rebuild that list; on the browse tab, for instance, the member
        // list stays empty.
        commandBuilder.clear("#RequestList");
        commandBuilder.clear("#BuildingList");
        commandBuilder.clear("#SectList");

        // The config is read again on every refresh, so the Dao and buildings switches affect the
        // next rebuild of an open page.
        SectConfig config = Cultivation.getSectConfig().get();
        // getSectOf can return a sect while sects are disabled. inSect masks that case by also
        // requiring SectManager.isEnabled.
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        boolean mine = selectedTab == Tab.MINE;
        // isLeader and isManager are false whenever inSect is false. The expressions below that
        // dereference sect after isManager or inSect, such as the join-request and hall checks,
        // are therefore only evaluated with a non-null sect.
        boolean inSect = SectManager.isEnabled() && sect != null;
        boolean isLeader = inSect && sect.isLeader(playerRef.getUuid());
        boolean isManager = inSect && sect.canManage(playerRef.getUuid());
        // Feature switches: when off, the controls for what they gate are hidden.
        boolean daoOn = config.isSectDaoEnabled();
        boolean buildingsOn = config.isSectBuildingsEnabled();

        // Create form OR sect content OR the browse/rankings list. Each section is shown/hidden per rebuild.
        commandBuilder.set("#CreatePanel.Visible", mine && !inSect && SectManager.isEnabled());
        // The top-level areas exclude each other: the create panel needs the own tab without a
        // sect, the stat strip and scroll need the own tab with a sect, and the list scroll needs
        // one of the other two tabs.
        commandBuilder.set("#StatStrip.Visible", mine && inSect);
        commandBuilder.set("#StatDao.Visible", mine && inSect && daoOn);
        commandBuilder.set("#XpLabel.Visible", mine && inSect);
        commandBuilder.set("#MineScroll.Visible", mine && inSect);
        commandBuilder.set("#ListScroll.Visible", !mine);
        // Join requests are shown to managers only.
        commandBuilder.set("#RequestsLabel.Visible", mine && isManager && !sect.getJoinRequestUuids().isEmpty());
        // Rank-gated rows are hidden rather than disabled. The handlers do not re-check rank
        // themselves; each passes the caller's UUID to SectManager and reports whatever Result
        // comes back.
        commandBuilder.set("#ManagePanel.Visible", mine && isManager);
        commandBuilder.set("#RenameRowOuter.Visible", mine && isLeader);
        commandBuilder.set("#AbbrRowOuter.Visible", mine && isLeader);
        commandBuilder.set("#PolicyRowOuter.Visible", mine && isLeader);
        commandBuilder.set("#DaoRowOuter.Visible", mine && isLeader && daoOn);
        // The land card, with the territory picker, hides when buildings are switched off.
        commandBuilder.set("#BuildingsPanel.Visible", mine && inSect && buildingsOn);
        // Managers see the hall row, but only the leader sees its claim button; the rules button
        // also needs an existing hall.
        commandBuilder.set("#ClaimHallRow.Visible", mine && (isLeader || isManager));
        commandBuilder.set("#ClaimHallButton.Visible", mine && isLeader);
        commandBuilder.set("#HallRulesButton.Visible", mine && isManager && inSect && sect.hasHall());
        commandBuilder.set("#BannerRow.Visible", mine && isManager);
        commandBuilder.set("#DangerRow.Visible", mine && inSect);
        // The leader sees Disband and not Leave; every other member sees only Leave in the danger
        // row.
        commandBuilder.set("#LeaveButton.Visible", mine && inSect && !isLeader);
        commandBuilder.set("#DisbandButton.Visible", mine && isLeader);
        // Arming the disband changes its label to the confirm wording.
        commandBuilder.set("#DisbandButton.Text", Text.of(awaitingDisbandConfirm
                ? "server.customUI.sect.confirmDisband" : "server.customUI.sect.disband"));
        // Reset on every refresh; buildSectList turns it back on when its list comes back empty.
        commandBuilder.set("#ListEmptyLabel.Visible", false);

        // With sects disabled, inSect is false, so the flags above have already hidden every area
        // that depends on it. Only the header needs text before returning, and the motto line is
        // blanked.
        if (!SectManager.isEnabled()) {
            commandBuilder.set("#SectNameLabel.Text", Text.of("server.customUI.sect.disabled"));
            commandBuilder.set("#MottoLabel.Text", "");
            return;
        }

        if (mine) {
            // The sect may be null here; buildMineTab then writes the no-sect header and echoes
            // the create drafts instead of building the cards.
            buildMineTab(commandBuilder, eventBuilder, playerRef, sect, isLeader, isManager, palette);
        } else {
            // Browse and rankings share the same list area and differ only in the header key and
            // the rankings flag handed to buildSectList.
            commandBuilder.set("#SectNameLabel.Text", Text.of(
                    selectedTab == Tab.BROWSE ? "server.customUI.sect.browseHeader" : "server.customUI.sect.rankingsHeader"));
            commandBuilder.set("#MottoLabel.Text", "");
            buildSectList(commandBuilder, eventBuilder, playerRef, sect, selectedTab == Tab.RANKINGS, palette);
        }
    }

    // ---------------------------------------------------------------- My sect / create

    private void buildMineTab(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                              @Nonnull PlayerRef playerRef, @Nullable Sect sect, boolean isLeader, boolean isManager,
                              @Nullable CultivationPalette palette) {
        // The create drafts are written back into the inputs, so text typed before a refresh
        // reappears after it.
        if (sect == null) {
            commandBuilder.set("#SectNameLabel.Text", Text.of("server.customUI.sect.noSect"));
            commandBuilder.set("#MottoLabel.Text", Text.of("server.customUI.sect.noSectHint"));
            commandBuilder.set("#CreateNameRow #Input.Value", pendingCreateName);
            commandBuilder.set("#CreateAbbrRow #Input.Value", pendingCreateAbbr);
            return;
        }
        SectConfig config = Cultivation.getSectConfig().get();
        // The header format is "Name [ABBR]", while the browse list uses "[ABBR] Name".
        commandBuilder.set("#SectNameLabel.Text",
                sect.hasAbbreviation() ? sect.getName() + " [" + sect.getAbbreviation() + "]" : sect.getName());
        if (sect.getMotto().isEmpty()) {
            commandBuilder.set("#MottoLabel.Text", Text.of("server.customUI.sect.noMotto"));
        } else {
            commandBuilder.set("#MottoLabel.Text", sect.getMotto());
        }

        // The stat strip, hall card and roster are built for every member. The buildings card
        // follows the feature switch, and the manage card is built for managers only. The rank
        // flags come from refresh and are not recomputed here.
        buildStatStrip(commandBuilder, sect, config);
        buildHallCard(commandBuilder, eventBuilder, playerRef, sect, isLeader, isManager, config, palette);
        buildRoster(commandBuilder, eventBuilder, playerRef, sect, isLeader, isManager, palette);
        // Matches the BuildingsPanel visibility set in refresh, so rows and map cells are not
        // built into a panel that is hidden.
        if (config.isSectBuildingsEnabled()) {
            // AdminBypass is evaluated once here and passed down, so the map, the claim row and
            // the type lists all use the same bypass decision in one refresh.
            buildBuildingsCard(commandBuilder, eventBuilder, sect, isLeader, isManager, config, palette,
                    AdminBypass.isActive(playerRef));
        }
        if (isManager) {
            buildManageCard(commandBuilder, eventBuilder, playerRef, sect, isLeader, config);
        }
    }

    /** The compact stat row: disciple count, level, power score, Dao, policy, plus the XP line. */
    private void buildStatStrip(@Nonnull UICommandBuilder commandBuilder, @Nonnull Sect sect,
                                @Nonnull SectConfig config) {
        // For example, 7 members with a configured maximum of 20 renders "7 / 20".
        commandBuilder.set("#StatDisciples #Value.Text",
                sect.getMemberUuids().size() + " / " + config.getSectMaxMembers());
        commandBuilder.set("#StatLevel #Value.Text", String.valueOf(sect.getLevel()));
        commandBuilder.set("#StatPower #Value.Text", String.valueOf(SectManager.score(sect)));
        DaoElement dao = sect.getDao();
        if (dao == null) {
            commandBuilder.set("#StatDao #Value.Text", Text.of("server.customUI.sect.noDao"));
        } else {
            commandBuilder.set("#StatDao #Value.Text", Text.of(dao.getTranslationKey()));
        }
        commandBuilder.set("#StatPolicy #Value.Text", Text.of(policyKey(sect.getJoinPolicy())));
        // The progress line targets the next level. At level 4 with getXpForLevel(5) returning
        // 1200.6, it shows the rounded current xp, next 1201 and level 5.
        commandBuilder.set("#XpLabel.TextSpans", Text.of("server.customUI.sect.xpProgress")
                .param("xp", Math.round(sect.getXp()))
                .param("next", Math.round(SectManager.getXpForLevel(sect.getLevel() + 1)))
                .param("level", sect.getLevel() + 1));
    }

    /** The hall summary: where the hall sits and its vein tier, the siege status, the banner row,
     *  and the inscription line. */
    private void buildHallCard(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                               @Nonnull PlayerRef playerRef, @Nonnull Sect sect, boolean isLeader,
                               boolean isManager, @Nonnull SectConfig config, @Nullable CultivationPalette palette) {
        // The tier shown comes from BeastTideManager rather than the stored hall tier, so the
        // label can change while the stored tier stays put. Tiers of 2 and up get the dragon
        // label; anything lower gets the rich label.
        if (sect.hasHall()) {
            // Effective tier, as adjusted by the beast tide.
            int effectiveHallVeinTier = BeastTideManager.getEffectiveHallVeinTier(sect.getName(), sect.getHallVeinTier());
            // TextSpans so the dynamic coords localize.
            commandBuilder.set("#HallLocationLabel.TextSpans", Text.of("server.customUI.sect.hallLocation")
                    .param("world", sect.getHallWorld())
                    .param("chunkX", sect.getHallChunkX()).param("chunkZ", sect.getHallChunkZ())
                    .param("tier", Text.of(effectiveHallVeinTier >= 2
                            ? "server.customUI.sect.veinDragon" : "server.customUI.sect.veinRich"))
                    .param("bonus", Math.round(SectManager.getQiBonusPercent(playerRef.getUuid()))));
        } else {
            // Without a hall only this text is set. The territory map and the selection card
            // handle their own no-hall cases.
            commandBuilder.set("#HallLocationLabel.Text", Text.of("server.customUI.sect.hallNone"));
        }

        // The war line and the banner swatch and hint are built for every member; the banner
        // dropdown is added only for managers inside buildBannerRow.
        buildWarStatus(commandBuilder, sect, palette);
        buildBannerRow(commandBuilder, eventBuilder, sect, playerRef, isManager);

        // When inscription is off, only visibility is set and the label's text is left as it was
        // last written.
        boolean inscriptionOn = config.isSectInscriptionEnabled();
        commandBuilder.set("#InscriptionLabel.Visible", inscriptionOn);
        // The inscribe hint is shown to the leader of a sect with a hall.
        commandBuilder.set("#InscribeHintLabel.Visible", inscriptionOn && isLeader && sect.hasHall());
        if (inscriptionOn) {
            // The taught technique is looked up by the viewer's UUID, not by the sect. A null id
            // and a null from Technique.fromId both lead to the none text.
            String taughtId = SectManager.getTaughtTechnique(playerRef.getUuid());
            Technique taught = taughtId == null ? null : Technique.fromId(taughtId);
            if (taught != null) {
                commandBuilder.set("#InscriptionLabel.TextSpans",
                        Text.of("server.customUI.sect.inscription").param("technique", taught.toNameMessage()));
            } else {
                commandBuilder.set("#InscriptionLabel.Text", Text.of("server.customUI.sect.inscriptionNone"));
            }
        }
    }

    /** The siege status line — visible only when warfare is on, plus the contested-hold callout. */
    private void buildWarStatus(@Nonnull UICommandBuilder commandBuilder, @Nonnull Sect sect,
                                @Nullable CultivationPalette palette) {
        // With warfare off no siege is looked up, the label's text is not written, and the label
        // is hidden at the end of the method.
        boolean warOn = WarManager.isEnabled();
        Siege siege = warOn ? WarManager.getSiegeInvolving(sect) : null;
        boolean contested = false;
        if (siege != null) {
            WarConfig warConfig = Cultivation.getWarConfig().get();
            // The side is chosen by comparing the attacker's name with ours, ignoring case; the
            // opponent shown is the other party. A hold of 42.7 s renders as 42 through the int
            // cast, and 90,500 ms left in the window renders as 90.
            boolean attacking = siege.getAttackerSect().equalsIgnoreCase(sect.getName());
            commandBuilder.set("#HallWarLabel.TextSpans", Text.of(attacking
                            ? "server.cultivation.war.playerMsg.statusAttacking"
                            : "server.cultivation.war.playerMsg.statusDefending")
                    .param("sect", attacking ? siege.getDefenderSect() : siege.getAttackerSect())
                    .param("held", String.valueOf((int) siege.getHoldSeconds()))
                    .param("required", String.valueOf((int) warConfig.getWarRequiredHoldSeconds()))
                    .param("window", String.valueOf(siege.getWindowRemainingMillis() / 1000L))
                    .color(CultivationPalette.hex(palette, CultivationPalette.Semantic.HEADING, "#F6D77B")));
            // Grace seconds become milliseconds for isContested; 15.5 s becomes 15500 ms, since
            // the float product keeps the fraction until the cast to long.
            contested = siege.isContested((long) (warConfig.getWarDefenderGraceSeconds() * 1000F));
        } else if (warOn) {
            // Only reached when no siege involves the sect. A cooldown of 5,400,000 ms shows
            // 5,400,000 / 3,600,000 = 1 hour and (5,400,000 % 3,600,000) / 60,000 = 30 minutes;
            // anything under a minute shows 0 and 0.
            long cooldown = WarManager.getCooldownRemainingMillis(sect.getName());
            if (cooldown > 0L) {
                commandBuilder.set("#HallWarLabel.TextSpans",
                        Text.of("server.cultivation.war.playerMsg.statusCooldown")
                                .param("hours", String.valueOf(cooldown / 3600000L))
                                .param("minutes", String.valueOf((cooldown % 3600000L) / 60000L)));
            } else {
                commandBuilder.set("#HallWarLabel.Text", Text.of("server.cultivation.war.playerMsg.statusNone"));
            }
        }
        // Set after both branches so the label is hidden when warfare is off. The contested
        // callout is only true when a siege exists and isContested agreed.
        commandBuilder.set("#HallWarLabel.Visible", warOn);
        commandBuilder.set("#HallWarContestedLabel.Visible", contested);
    }

    /** The sect-banner row: a swatch of the current banner plus (manage-only) a dropdown of the
     *  banners available to the player. */
    private void buildBannerRow(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                                @Nonnull Sect sect, @Nonnull PlayerRef playerRef, boolean isManager) {
        // When getSectBanner returns null, the swatch falls back to DEFAULT_BANNER_SWATCH and the
        // hint to the default wording.
        String currentId = sect.getBannerId();
        SectBanner current = CultivationAPI.getSectBanner(currentId);
        // %06X prints the int as six upper-case hex digits with leading zeros; 255 becomes
        // "#0000FF".
        commandBuilder.setObject("#BannerSwatch.Background", new PatchStyle()
                .setColor(Value.of(String.format("#%06X",
                        current == null ? DEFAULT_BANNER_SWATCH : current.getSwatch()))));
        // Precedence: no hall wins over everything, then the default hint when no banner resolves,
        // otherwise the current banner's name.
        commandBuilder.set("#BannerHint.TextSpans", !sect.hasHall()
                ? Text.of("server.customUI.cultivation.sect.bannerHint.noHall")
                : current == null
                ? Text.of("server.customUI.cultivation.sect.bannerHint.default")
                : Text.of("server.customUI.cultivation.sect.bannerHint.current")
                        .param("banner", current.getName()));
        if (!isManager) {
            return;
        }
        // The first entry, with value "", stands for no banner and counts toward
        // MAX_DROPDOWN_ENTRIES, so at most 13 banners are listed. The cap is checked before the
        // availability filter, so skipped banners use no slots.
        List<DropdownEntryInfo> entries = new ArrayList<>();
        entries.add(new DropdownEntryInfo(LocalizableString.fromMessageId("server.customUI.cultivation.sect.banner.none"), ""));
        for (SectBanner banner : CultivationAPI.getSectBanners()) {
            if (entries.size() >= MAX_DROPDOWN_ENTRIES) {
                break;
            }
            if (!banner.isAvailableTo(playerRef)) {
                continue;
            }
            // Banners without a name key are labelled by their raw key. The entry value is always
            // the key, and that is the string SectManager.setBanner receives.
            String nameKey = banner.getNameKey();
            entries.add(new DropdownEntryInfo(nameKey != null
                    ? LocalizableString.fromMessageId(nameKey)
                    : LocalizableString.fromString(banner.getKey()), banner.getKey()));
        }
        commandBuilder.set("#BannerRow #Input.Entries", entries);
        // "" selects the none entry when no banner resolves. A current banner beyond the cap or
        // not available to this viewer still has its key set as the value, without a matching
        // entry.
        commandBuilder.set("#BannerRow #Input.Value", current == null ? "" : current.getKey());
        // Re-registered on every refresh for managers. Unlike the text drafts, a change here is
        // applied at once by handleDataEvent, which then refreshes.
        eventBuilder.addEventBinding(CustomUIEventBindingType.ValueChanged, "#BannerRow #Input",
                new EventData().append(SectEventData.KEY_BANNER, "#BannerRow #Input.Value"), false);
    }

    /** Roster rows (any member) plus, for managers, promote/demote/kick and join-request rows. */
    private void buildRoster(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                             @Nonnull PlayerRef playerRef, @Nonnull Sect sect, boolean isLeader, boolean isManager,
                             @Nullable CultivationPalette palette) {
        // The row index counts rows in append order within the list cleared by refresh, so
        // "#MemberList[i]" addresses the i-th member appended here.
        String memberRowDocument = CultivationAPI.document(palette, MEMBER_ROW_PATH);
        int rowIndex = 0;
        for (String uuidString : sect.getMemberUuids()) {
            commandBuilder.append("#MemberList", memberRowDocument);
            String rowSelector = "#MemberList[" + rowIndex + "]";
            Sect.Rank rowRank = sect.rankOf(uuidString);
            boolean rowIsLeader = rowRank == Sect.Rank.PATRIARCH;
            boolean rowIsElder = rowRank == Sect.Rank.ELDER;
            commandBuilder.set(rowSelector + " #Name.TextSpans", displayNameMessage(uuidString));
            commandBuilder.set(rowSelector + " #Role.Text", Text.of(rowRank.getTranslationKey()));
            // Management acts on anyone but oneself and the leader; kicking an elder is the patriarch's alone.
            boolean self = uuidString.equals(playerRef.getUuid().toString());
            // Self and patriarch rows get no management buttons. Buttons below are only made
            // visible and bound, never hidden, so this relies on the row document hiding them by
            // default.
            if (!self && !rowIsLeader) {
                // Any manager may kick a non-elder; only the leader may kick an elder. A
                // non-leader manager sees Kick on OUTER and INNER rows but not on ELDER rows.
                if (isManager && (!rowIsElder || isLeader)) {
                    commandBuilder.set(rowSelector + " #KickButton.Visible", true);
                    eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #KickButton",
                            new EventData().append(SectEventData.KEY_ACTION, "kick")
                                    .append(SectEventData.KEY_TARGET, uuidString));
                }
                // Promotion to elder is the patriarch's alone; below that any manager may lift a rung.
                boolean mayTouchElderRung = isLeader;
                // Promote is offered below ELDER, and lifting an INNER member needs the leader. A
                // non-leader manager gets Promote on an OUTER row but not on INNER or ELDER rows.
                if (isManager && rowRank != Sect.Rank.ELDER && (rowRank != Sect.Rank.INNER || mayTouchElderRung)) {
                    commandBuilder.set(rowSelector + " #PromoteButton.Visible", true);
                    eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #PromoteButton",
                            new EventData().append(SectEventData.KEY_ACTION, "promote")
                                    .append(SectEventData.KEY_TARGET, uuidString));
                }
                // Demote is offered above OUTER, and lowering an ELDER needs the leader. A
                // non-leader manager gets Demote on INNER rows but not on OUTER or ELDER rows.
                if (isManager && rowRank != Sect.Rank.OUTER && (rowRank != Sect.Rank.ELDER || mayTouchElderRung)) {
                    commandBuilder.set(rowSelector + " #DemoteButton.Visible", true);
                    eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #DemoteButton",
                            new EventData().append(SectEventData.KEY_ACTION, "demote")
                                    .append(SectEventData.KEY_TARGET, uuidString));
                }
            }
            rowIndex++;
        }

        // Join-request rows with approve/deny, managers only.
        if (isManager) {
            // Request rows are built only for managers, matching the RequestsLabel visibility.
            // Approve and deny carry the applicant's UUID string as Target.
            String requestRowDocument = CultivationAPI.document(palette, REQUEST_ROW_PATH);
            int requestIndex = 0;
            for (String uuidString : sect.getJoinRequestUuids()) {
                commandBuilder.append("#RequestList", requestRowDocument);
                String rowSelector = "#RequestList[" + requestIndex + "]";
                commandBuilder.set(rowSelector + " #Name.TextSpans", displayNameMessage(uuidString));
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #ApproveButton",
                        new EventData().append(SectEventData.KEY_ACTION, "approve")
                                .append(SectEventData.KEY_TARGET, uuidString));
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #DenyButton",
                        new EventData().append(SectEventData.KEY_ACTION, "deny")
                                .append(SectEventData.KEY_TARGET, uuidString));
                requestIndex++;
            }
        }
    }

    /** The land card: the claimed-chunk count vs the allowance, the territory map, the owned
     *  buildings with rules/Dao/abandon buttons, and the claim row for the chunk the player stands in. */
    private void buildBuildingsCard(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                                    @Nonnull Sect sect, boolean isLeader, boolean isManager,
                                    @Nonnull SectConfig config, @Nullable CultivationPalette palette,
                                    boolean bypassing) {
        // The building allowance and the chunk allowance are separate caps. The summary and the
        // map use the chunk allowance; the claim row below uses the building allowance.
        int allowance = SectManager.getBuildingAllowance(sect);
        boolean daoOn = config.isSectDaoEnabled();
        commandBuilder.set("#BuildingsSummaryLabel.TextSpans", Text.of("server.customUI.sect.buildingsSummary")
                .param("count", SectManager.getClaimedChunkCount(sect))
                .param("max", SectManager.getChunkAllowance(sect))
                .param("members", sect.getMemberUuids().size()));
        // Every member sees the territory map; only managers can act on free plots.
        buildTerritoryMap(commandBuilder, eventBuilder, sect, isLeader, isManager, palette, bypassing);

        commandBuilder.set("#BuildingsEmptyLabel.Visible", sect.getBuildings().isEmpty());

        // Building rows follow the same append-then-address pattern as the roster, indexed into
        // the list cleared by refresh.
        String buildingRowDocument = CultivationAPI.document(palette, BUILDING_ROW_PATH);
        int rowIndex = 0;
        for (SectBuilding building : sect.getBuildings()) {
            commandBuilder.append("#BuildingList", buildingRowDocument);
            String rowSelector = "#BuildingList[" + rowIndex + "]";
            commandBuilder.set(rowSelector + " #Name.TextSpans", buildingName(building.getTypeId()));
            // TextSpans so the dynamic coords localize.
            commandBuilder.set(rowSelector + " #Loc.TextSpans", Text.of("server.customUI.sect.buildingLoc")
                    .param("world", building.getWorld())
                    .param("chunkX", building.getChunkX()).param("chunkZ", building.getChunkZ()));
            // ON/OFF state visible to everyone; hidden together with its toggle when the Dao feature is off.
            if (daoOn) {
                commandBuilder.set(rowSelector + " #DaoState.Visible", true);
                commandBuilder.set(rowSelector + " #DaoState.TextSpans", building.isDaoActive()
                        ? Text.of("server.commands.sect.building.state.daoOn").color(CultivationPalette.hex(palette, CultivationPalette.Semantic.POSITIVE, "#5FBFA0"))
                        : Text.of("server.commands.sect.building.state.daoOff").color(CultivationPalette.hex(palette, CultivationPalette.Semantic.MUTED, "#B9A97E")));
            }
            // Builds the world|chunkX|chunkZ string that BuildingTarget.parse reverses; world
            // "main", chunk 4, -2 gives "main|4|-2".
            String target = building.getWorld() + BuildingTarget.SEPARATOR
                    + building.getChunkX() + BuildingTarget.SEPARATOR + building.getChunkZ();
            // Rules and the Dao toggle are manager actions; abandoning is leader-only.
            if (isManager) {
                // As with the roster, buttons are only turned on and bound here; rows without the
                // rank keep the document's default visibility.
                commandBuilder.set(rowSelector + " #RulesButton.Visible", true);
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #RulesButton",
                        new EventData().append(SectEventData.KEY_ACTION, "brules")
                                .append(SectEventData.KEY_TARGET, target));
            }
            if (isManager && daoOn) {
                commandBuilder.set(rowSelector + " #DaoButton.Visible", true);
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #DaoButton",
                        new EventData().append(SectEventData.KEY_ACTION, "bdao")
                                .append(SectEventData.KEY_TARGET, target));
            }
            if (isLeader) {
                commandBuilder.set(rowSelector + " #AbandonButton.Visible", true);
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #AbandonButton",
                        new EventData().append(SectEventData.KEY_ACTION, "babandon")
                                .append(SectEventData.KEY_TARGET, target));
            }
            rowIndex++;
        }

        // Claim row: for the leader (or an admin bypassing), while types are available and the
        // building allowance isn't used up.
        List<SectBuildingType> available = availableBuildingTypes(sect, bypassing);
        // A leader with 3 buildings and an allowance of 3 gets false, so the locked label shows
        // instead. With bypass, the count check is skipped and only the type list matters.
        boolean canClaim = (isLeader || bypassing) && !available.isEmpty()
                && (bypassing || sect.getBuildings().size() < allowance);
        commandBuilder.set("#ClaimBuildingRow.Visible", canClaim);
        // A non-leader without bypass sees neither the claim row nor the locked label.
        commandBuilder.set("#BuildingsLockedLabel.Visible", (isLeader || bypassing) && !canClaim);
        if (canClaim) {
            List<DropdownEntryInfo> entries = new ArrayList<>();
            // This dropdown lists every available type, with no MAX_DROPDOWN_ENTRIES cap and no
            // unassigned entry.
            for (SectBuildingType type : available) {
                entries.add(new DropdownEntryInfo(LocalizableString.fromMessageId(type.getTranslationKey()), type.getId()));
            }
            // The default must match handleClaimBuilding's fallback; both take the first type from
            // availableBuildingTypes with the same bypass decision.
            commandBuilder.set("#BuildingTypeRow #Input.Entries", entries);
            // No pending choice yet: show the first available type.
            commandBuilder.set("#BuildingTypeRow #Input.Value",
                    pendingBuildingType.isEmpty() ? available.get(0).getId() : pendingBuildingType);
        }
    }

    /** The territory map: a fixed grid around the hall. Held plots and claimable free plots are
     *  selectable; the selection is shown in the card below the grid. */
    private void buildTerritoryMap(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                                   @Nonnull Sect sect, boolean isLeader, boolean isManager,
                                   @Nullable CultivationPalette palette, boolean bypassing) {
        // The grid is cleared here, not in refresh, so it is wiped only when the buildings card is
        // built. When that card is skipped, earlier cells remain inside the hidden panel.
        commandBuilder.clear(TERRITORY_MAP);
        // Without a hall there is no centre, so no cells are built and the selection card is
        // hidden even if a target is still pending.
        if (!sect.hasHall()) {
            commandBuilder.set("#TerritoryLegend.Text", Text.of("server.customUI.sect.territoryNoHall"));
            commandBuilder.set("#TerritorySelection.Visible", false);
            return;
        }
        String world = sect.getHallWorld();
        int centreX = sect.getHallChunkX();
        int centreZ = sect.getHallChunkZ();
        // Computed once and passed to every cell and to the selection card, so all of them agree
        // on whether a plot can be claimed.
        boolean roomLeft = bypassing || SectManager.getClaimedChunkCount(sect) < SectManager.getChunkAllowance(sect);

        String rowDocument = CultivationAPI.document(palette, TERRITORY_ROW_PATH);
        String heldDocument = CultivationAPI.document(palette, TERRITORY_HELD_PATH);
        String freeDocument = CultivationAPI.document(palette, TERRITORY_FREE_PATH);
        String blockedDocument = CultivationAPI.document(palette, TERRITORY_BLOCKED_PATH);

        int rowIndex = 0;
        for (int dz = -MAP_RADIUS; dz <= MAP_RADIUS; dz++) {
            // Rows run from -Z at the top to +Z at the bottom.
            String rowSelector = TERRITORY_MAP + "[" + rowIndex + "]";
            // The row is appended before its cells, because the cells are appended into
            // rowSelector. The index is captured before the increment, so the n-th appended row is
            // "#TerritoryMap[n]".
            commandBuilder.append(TERRITORY_MAP, rowDocument);
            rowIndex++;
            int cellIndex = 0;
            for (int dx = -MAP_RADIUS; dx <= MAP_RADIUS; dx++) {
                int chunkX = centreX + dx;
                int chunkZ = centreZ + dz;
                // Cells are addressed as "#TerritoryMap[r][c]"; with radius 3, the hall cell at dx
                // = 0, dz = 0 is "#TerritoryMap[3][3]".
                String cellSelector = rowSelector + "[" + cellIndex + "]";
                cellIndex++;
                // isHall comes purely from the grid position, so the centre cell always renders as
                // the hall, whatever getBuildingAt returns.
                buildTerritoryCell(commandBuilder, eventBuilder, sect, world, chunkX, chunkZ,
                        dx == 0 && dz == 0, roomLeft, isManager, cellSelector,
                        heldDocument, freeDocument, blockedDocument, rowSelector);
            }
        }

        // The legend receives the full side length, 7 for MAP_RADIUS 3, not the radius itself.
        commandBuilder.set("#TerritoryLegend.TextSpans", Text.of("server.customUI.sect.territoryLegend")
                .param("radius", 2 * MAP_RADIUS + 1));

        // The card is built after the grid from pendingTerritoryTarget and re-derived from live
        // sect state on every refresh, not from the cell that was clicked.
        buildTerritorySelection(commandBuilder, eventBuilder, sect, isLeader, isManager, roomLeft,
                palette, bypassing);
    }

    /** One map cell, in whichever state fits: held (hall or building), claimable, or blocked.
     *  Blocked plots name the reason in their tooltip. */
    private void buildTerritoryCell(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                                    @Nonnull Sect sect, @Nonnull String world, int chunkX, int chunkZ,
                                    boolean isHall, boolean roomLeft, boolean isManager,
                                    @Nonnull String cellSelector, @Nonnull String heldDocument,
                                    @Nonnull String freeDocument, @Nonnull String blockedDocument,
                                    @Nonnull String rowSelector) {
        // held considers only this sect's hall and buildings; plots held by other sects fall
        // through to the claimed check below.
        SectBuilding building = sect.getBuildingAt(world, chunkX, chunkZ);
        boolean held = isHall || building != null;
        String target = world + BuildingTarget.SEPARATOR + chunkX + BuildingTarget.SEPARATOR + chunkZ;
        // The selection flag changes only the free-cell label; held cells look the same whether
        // they are selected or not.
        boolean selected = target.equals(pendingTerritoryTarget);
        String coords = chunkX + ", " + chunkZ;
        if (held) {
            // Held cells are selectable by every member, manager or not. The selection card then
            // shows or hides its buttons by rank.
            commandBuilder.append(rowSelector, heldDocument);
            // Held plots show the hall or their building type; unassigned plots stay blank.
            Message label = isHall ? Text.of("server.customUI.sect.territoryHall")
                    : building != null && !building.isUnassigned()
                    ? buildingName(building.getTypeId()) : Message.raw("");
            UiText.setText(commandBuilder, cellSelector + ".Text", label);
            commandBuilder.set(cellSelector + ".TooltipText",
                    Text.of(isHall ? "server.customUI.sect.territoryTipHall"
                            : "server.customUI.sect.territoryTipHeld").param("coords", coords));
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, cellSelector,
                    new EventData().append(SectEventData.KEY_ACTION, "tsel")
                            .append(SectEventData.KEY_TARGET, target));
            return;
        }
        // A free plot is claimable when no sect holds it, the viewer manages, there is room left,
        // and it borders the sect's land.
        boolean claimed = SectManager.getSectHolding(world, chunkX, chunkZ) != null;
        // getSectHolding looks across all sects, and this sect's own plots have already returned
        // above. A cell is claimable only when all four conditions hold.
        boolean claimable = !claimed && isManager && roomLeft
                && SectManager.isAdjacentToSect(sect, world, chunkX, chunkZ);
        if (claimable) {
            commandBuilder.append(rowSelector, freeDocument);
            commandBuilder.set(cellSelector + ".Text", Text.of(selected
                    ? "server.customUI.sect.territorySelectedFree" : "server.customUI.sect.territoryFree"));
            commandBuilder.set(cellSelector + ".TooltipText", Text.of("server.customUI.sect.territoryTipFree")
                    .param("coords", coords));
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, cellSelector,
                    new EventData().append(SectEventData.KEY_ACTION, "tsel")
                            .append(SectEventData.KEY_TARGET, target));
            return;
        }
        // Blocked cells get no binding and are disabled. Tooltip precedence is taken, then full,
        // then unreachable, so a non-manager looking at an unclaimed plot with room left is told
        // it is unreachable even when it borders the land.
        commandBuilder.append(rowSelector, blockedDocument);
        commandBuilder.set(cellSelector + ".Disabled", true);
        commandBuilder.set(cellSelector + ".TooltipText", Text.of(claimed ? "server.customUI.sect.territoryTipTaken"
                        : !roomLeft ? "server.customUI.sect.territoryTipFull"
                        : "server.customUI.sect.territoryTipUnreachable")
                .param("coords", coords));
    }

    /** The selection card under the grid: which plot is picked, claim-here when free, and
     *  assign / release when the plot is owned — all acting on the selected plot. */
    private void buildTerritorySelection(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                                         @Nonnull Sect sect, boolean isLeader, boolean isManager,
                                         boolean roomLeft, @Nullable CultivationPalette palette,
                                         boolean bypassing) {
        // An empty or unparseable target hides the card; tsel with a null Target stores "" and
        // ends up here.
        BuildingTarget target = BuildingTarget.parse(pendingTerritoryTarget);
        if (target == null) {
            commandBuilder.set("#TerritorySelection.Visible", false);
            return;
        }
        commandBuilder.set("#TerritorySelection.Visible", true);
        SectBuilding building = sect.getBuildingAt(target.world(), target.chunkX(), target.chunkZ());
        // World names are compared ignoring case. The hall is tested before ownership, so the hall
        // plot never offers claim, assign or release.
        boolean isHall = sect.hasHall() && sect.getHallChunkX() == target.chunkX()
                && sect.getHallChunkZ() == target.chunkZ()
                && sect.getHallWorld().equalsIgnoreCase(target.world());
        String coords = target.chunkX() + ", " + target.chunkZ();

        if (isHall) {
            // The hall plot only gets a label here; no claim/assign/release row.
            commandBuilder.set("#SelectionLabel.TextSpans", Text.of("server.customUI.sect.territorySelHall")
                    .param("coords", coords));
            commandBuilder.set("#SelectionRow.Visible", false);
            return;
        }
        commandBuilder.set("#SelectionRow.Visible", true);
        // owned means this sect has a building on the plot. The label names the plot's type, or
        // the unassigned text for an unassigned plot.
        boolean owned = building != null;
        commandBuilder.set("#SelectionLabel.TextSpans", owned
                ? Text.of("server.customUI.sect.territorySelOwned")
                        .param("what", building.isUnassigned()
                                ? Text.of("server.customUI.sect.territoryUnassigned")
                                : buildingName(building.getTypeId()))
                        .param("coords", coords)
                : Text.of("server.customUI.sect.territorySelFree").param("coords", coords));

        // Claiming and releasing are leader-only; assigning a type is open to managers.
        commandBuilder.set("#ClaimHereButton.Visible", !owned && isLeader && roomLeft);
        // Claim Here also needs roomLeft, so a leader at the chunk cap sees the free-plot label
        // with no button.
        commandBuilder.set("#ReleaseButton.Visible", owned && isLeader);
        commandBuilder.set("#AssignButton.Visible", owned && isManager);
        commandBuilder.set("#TerritoryTypeRow.Visible", owned && isManager);

        // Only the buttons that fit the plot's state are bound in this update: Claim Here for a
        // free plot, Release and Assign for an owned one.
        if (!owned) {
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ClaimHereButton",
                    actionData("tclaim"));
            return;
        }
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ReleaseButton",
                actionData("trelease"));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#AssignButton",
                actionData("tassign"));
        List<DropdownEntryInfo> entries = new ArrayList<>();
        // "-" as the unassigned value is the same type id handleTerritoryClaim passes when it
        // creates a fresh plot.
        entries.add(new DropdownEntryInfo(LocalizableString.fromMessageId("server.customUI.sect.territoryUnassigned"),
                "-"));
        // Unlike the claim dropdown this one is capped: the unassigned entry plus at most 13
        // types, taken in availableBuildingTypes order.
        for (SectBuildingType type : availableBuildingTypes(sect, bypassing)) {
            if (entries.size() >= MAX_DROPDOWN_ENTRIES) {
                break;
            }
            entries.add(new DropdownEntryInfo(
                    LocalizableString.fromMessageId(type.getTranslationKey()), type.getId()));
        }
        // The default value is the plot's stored type id, which may have no matching entry when
        // that type lies beyond the cap or above the sect's level.
        commandBuilder.set("#TerritoryTypeRow #Input.Entries", entries);
        // No pending choice yet: show the plot's current type.
        commandBuilder.set("#TerritoryTypeRow #Input.Value",
                pendingTerritoryType.isEmpty() ? building.getTypeId() : pendingTerritoryType);
    }

    /** Manage card: rename/abbr/policy/dao rows are leader-only; motto and invite for any manager. */
    private void buildManageCard(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                                 @Nonnull PlayerRef playerRef, @Nonnull Sect sect, boolean isLeader,
                                 @Nonnull SectConfig config) {
        // null drafts show the current values; a draft the user cleared to "" is shown as empty
        // and, for the motto, is sent as empty.
        commandBuilder.set("#MottoRow #Input.Value", pendingMotto == null ? sect.getMotto() : pendingMotto);
        commandBuilder.set("#RenameRow #Input.Value", pendingRename == null ? sect.getName() : pendingRename);
        commandBuilder.set("#AbbrRow #Input.Value", pendingAbbr == null ? sect.getAbbreviation() : pendingAbbr);

        // Join-policy dropdown, value = the policy name, labelled by the translated policy.
        List<DropdownEntryInfo> policyEntries = new ArrayList<>();
        // One entry per JoinPolicy constant. The values are enum names, which the setpolicy action
        // converts back with JoinPolicy.fromName.
        for (Sect.JoinPolicy policy : Sect.JoinPolicy.values()) {
            policyEntries.add(new DropdownEntryInfo(LocalizableString.fromMessageId(policyKey(policy)), policy.name()));
        }
        commandBuilder.set("#PolicyRow #Input.Entries", policyEntries);
        commandBuilder.set("#PolicyRow #Input.Value", pendingPolicy.isEmpty() ? sect.getJoinPolicy().name() : pendingPolicy);

        // Sect-Dao selector (leader-only). Value "NONE" ↔ no dao.
        if (isLeader && config.isSectDaoEnabled()) {
            // "NONE" is the no-Dao value shared with handleSetDao, which maps it to null; it sits
            // alongside DaoElement names as entry values.
            List<DropdownEntryInfo> daoEntries = new ArrayList<>();
            daoEntries.add(new DropdownEntryInfo(
                    LocalizableString.fromMessageId("server.customUI.sect.noDao"), "NONE"));
            // Every DaoElement constant is listed, without the dropdown cap.
            for (DaoElement element : DaoElement.values()) {
                daoEntries.add(new DropdownEntryInfo(LocalizableString.fromMessageId(element.getTranslationKey()),
                        element.name()));
            }
            commandBuilder.set("#DaoRow #Input.Entries", daoEntries);
            DaoElement currentDao = sect.getDao();
            commandBuilder.set("#DaoRow #Input.Value",
                    pendingDao.isEmpty() ? (currentDao == null ? "NONE" : currentDao.name()) : pendingDao);
        }

        // Invite picker: online non-member players, value = UUID, labelled by username.
        List<DropdownEntryInfo> inviteEntries = new ArrayList<>();
        // firstCandidate is the first entry actually added, which is the alphabetically first
        // online non-member.
        String firstCandidate = null;
        for (PlayerRef candidate : inviteCandidates(sect)) {
            if (inviteEntries.size() >= MAX_DROPDOWN_ENTRIES) {
                break;
            }
            String uuidValue = candidate.getUuid().toString();
            if (firstCandidate == null) {
                firstCandidate = uuidValue;
            }
            inviteEntries.add(new DropdownEntryInfo(LocalizableString.fromString(candidate.getUsername()), uuidValue));
        }
        commandBuilder.set("#InviteRow #Input.Entries", inviteEntries);
        // With no draft and no candidates the value is left unset and the list is empty.
        if (!pendingInvite.isEmpty()) {
            commandBuilder.set("#InviteRow #Input.Value", pendingInvite);
        } else if (firstCandidate != null) {
            commandBuilder.set("#InviteRow #Input.Value", firstCandidate);
        }
    }

    /** Online players who aren't members of this sect, ordered by name for a stable dropdown. */
    @Nonnull
    private static List<PlayerRef> inviteCandidates(@Nonnull Sect sect) {
        // The players are copied into a new list before sorting, so the sort and removeIf act only
        // on the copy. The sort is stable, so removing members keeps the name order, and
        // handleInvite relies on this same order to pick its default.
        List<PlayerRef> online = new ArrayList<>(Universe.get().getPlayers());
        online.sort(Comparator.comparing(PlayerRef::getUsername, String.CASE_INSENSITIVE_ORDER));
        online.removeIf(candidate -> sect.isMember(candidate.getUuid()));
        return online;
    }

    // ---------------------------------------------------------------- Sects / Rankings tabs

    private void buildSectList(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                               @Nonnull PlayerRef playerRef, @Nullable Sect ownSect, boolean rankings,
                               @Nullable CultivationPalette palette) {
        List<Sect> sects;
        if (rankings) {
            // Rankings show the first 20 sects in SectManager.topSects order; the rank prefix is
            // the list position, starting at 1.
            sects = SectManager.topSects(20);
        } else {
            // Browse copies every sect before sorting, so the manager's collection is not
            // reordered; the order is by name, ignoring case.
            sects = new ArrayList<>(SectManager.all());
            sects.sort(Comparator.comparing(Sect::getName, String.CASE_INSENSITIVE_ORDER));
        }
        commandBuilder.set("#ListEmptyLabel.Visible", sects.isEmpty());
        // Siege from the directory: leader-only, browse tab only.
        boolean canBesiege = !rankings && WarManager.isEnabled() && ownSect != null
                && ownSect.isLeader(playerRef.getUuid());

        // canBesiege requires the browse tab, warfare on and the viewer leading a sect, so ownSect
        // is non-null wherever it is dereferenced in the siege check below.
        String listRowDocument = CultivationAPI.document(palette, LIST_ROW_PATH);
        int rowIndex = 0;
        int rank = 1;
        for (Sect sect : sects) {
            commandBuilder.append("#SectList", listRowDocument);
            String rowSelector = "#SectList[" + rowIndex + "]";
            // On rankings the third row shows "#3  [ABC] Name", with two spaces after the rank;
            // browse rows show the name alone.
            String listName = sect.hasAbbreviation() ? "[" + sect.getAbbreviation() + "] " + sect.getName() : sect.getName();
            commandBuilder.set(rowSelector + " #Name.Text", rankings ? "#" + rank + "  " + listName : listName);
            commandBuilder.set(rowSelector + " #Info.TextSpans", Text.of("server.customUI.sect.listInfo")
                    .param("count", sect.getMemberUuids().size())
                    .param("policy", Text.of(policyKey(sect.getJoinPolicy())))
                    .param("score", SectManager.score(sect)));

            // Browse → one-tap join/request for a sect-less player on an OPEN/REQUEST policy.
            if (!rankings && ownSect == null) {
                // Only sect-less viewers on browse get the action button; sects with the INVITE
                // policy get none.
                Sect.JoinPolicy policy = sect.getJoinPolicy();
                if (policy == Sect.JoinPolicy.OPEN || policy == Sect.JoinPolicy.REQUEST) {
                    // Once a request is pending, the button shows the requested label and is
                    // disabled with no binding, so no second request is sent from this row.
                    boolean requested = sect.hasJoinRequest(playerRef.getUuid());
                    commandBuilder.set(rowSelector + " #ActionButton.Visible", true);
                    commandBuilder.set(rowSelector + " #ActionButton.Text",
                            Text.of(requested ? "server.customUI.sect.requested"
                                    : policy == Sect.JoinPolicy.OPEN ? "server.customUI.sect.join" : "server.customUI.sect.request"));
                    if (!requested) {
                        // Target is the sect's display name, passed unchanged to
                        // SectManager.requestJoin and echoed in the success message.
                        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #ActionButton",
                                new EventData().append(SectEventData.KEY_ACTION, "joinsect")
                                        .append(SectEventData.KEY_TARGET, sect.getName()));
                    } else {
                        commandBuilder.set(rowSelector + " #ActionButton.Disabled", true);
                    }
                }
            }

            // Siege button on other sects that have a hall; the first click arms, the second confirms.
            if (canBesiege && sect.hasHall() && !sect.getName().equalsIgnoreCase(ownSect.getName())) {
                // armed compares exactly with the name handleWar stored, which is this same
                // getName value sent as Target, so only the clicked row switches to the confirm
                // wording.
                boolean armed = sect.getName().equals(pendingWarTarget);
                commandBuilder.set(rowSelector + " #WarButton.Visible", true);
                commandBuilder.set(rowSelector + " #WarButton.Text", Text.of(armed
                        ? "server.customUI.sect.confirmBesiege" : "server.customUI.sect.besiege"));
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #WarButton",
                        new EventData().append(SectEventData.KEY_ACTION, "war")
                                .append(SectEventData.KEY_TARGET, sect.getName()));
            }
            rowIndex++;
            rank++;
        }
    }

    // ---------------------------------------------------------------- Helpers

    private static String policyKey(Sect.JoinPolicy policy) {
        // A switch expression with no default. Adding a JoinPolicy constant requires a case and
        // translation key here for this to compile.
        return switch (policy) {
            case OPEN -> "server.customUI.sect.policyOpen";
            case REQUEST -> "server.customUI.sect.policyRequest";
            case INVITE -> "server.customUI.sect.policyInvite";
        };
    }

    /** The registered building types this sect may use, level gates applied unless bypassing. */
    @Nonnull
    private static List<SectBuildingType> availableBuildingTypes(@Nonnull Sect sect, boolean bypassing) {
        // Null entries from getAllBuildingTypes are skipped; bypass ignores the level gate. A
        // level-2 sect gets the types whose required level is 2 or less.
        List<SectBuildingType> available = new ArrayList<>();
        for (SectBuildingType type : SectManager.getAllBuildingTypes()) {
            if (type != null && (bypassing || sect.getLevel() >= type.getRequiredSectLevel())) {
                available.add(type);
            }
        }
        return available;
    }

    /** A plot's label by translation, or a fallback for an unknown/unassigned type id. */
    @Nonnull
    private static Message buildingName(@Nullable String typeId) {
        // The unassigned test comes before the null test, so whatever SectBuilding treats as
        // unassigned gets the translated label. A null id shows "-", and an id with no registered
        // type shows the raw id.
        if (SectBuilding.isUnassigned(typeId)) {
            return Text.of("server.customUI.sect.territoryUnassigned");
        }
        if (typeId == null) {
            return Message.raw("-");
        }
        SectBuildingType type = SectManager.getBuildingType(typeId);
        return type == null ? Message.raw(typeId) : Text.of(type.getTranslationKey());
    }

    /**
     * Resolve a sect member's display name from the cultivation leaderboard entry, falling back to
     * the first eight characters of the UUID.
     */
    private static String displayName(String uuidString) {
        // Usernames come from the leaderboard; an unparseable string is caught. A 36-character
        // UUID string with no entry shows its first 8 characters, and strings of 8 or fewer
        // characters are returned whole.
        try {
            CultivationLeaderboard.Entry entry = CultivationLeaderboard.get(java.util.UUID.fromString(uuidString));
            if (entry != null) {
                return entry.username();
            }
        } catch (IllegalArgumentException ignored) {
        }
        return uuidString.length() > 8 ? uuidString.substring(0, 8) : uuidString;
    }

    /** The member's display name with their leaderboard title, if any. */
    private static Message displayNameMessage(String uuidString) {
        // The title comes from its own leaderboard lookup, and displayName repeats the lookup for
        // the name. An unparseable UUID string gives no title and the truncated fallback name.
        String titleId = null;
        try {
            CultivationLeaderboard.Entry entry = CultivationLeaderboard.get(java.util.UUID.fromString(uuidString));
            if (entry != null) {
                titleId = entry.titleId();
            }
        } catch (IllegalArgumentException ignored) {
        }
        return TitleManager.nameWithTitle(titleId, displayName(uuidString));
    }

    // ---------------------------------------------------------------- Event handling

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull SectEventData data) {
        // Event flow: a tab switch is handled first, then a field capture when there is no action,
        // then the action switch. Most action paths fall through to the disarm and refresh at the
        // end.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        // Tab switch: disarms pending confirmations and rebuilds.
        if (data.tab != null) {
            // An unknown tab name keeps the current tab, but the page is still disarmed and
            // refreshed.
            try {
                selectedTab = Tab.valueOf(data.tab);
            } catch (IllegalArgumentException ignored) {
            }
            awaitingDisbandConfirm = false;
            pendingWarTarget = "";
            sendRefresh(store, ref);
            return;
        }

        // Field captures carry no Action. The else-if chain applies only the first non-null field,
        // which fits each binding sending a single key. Only the banner leads to a refresh; the
        // text drafts are just stored.
        if (data.action == null) {
            // Field capture path. The banner dropdown applies on change; the text fields just stage.
            if (data.banner != null) {
                // The banner is applied at once: failures are reported, both confirmations are
                // disarmed as for an action, and the refresh updates the swatch and hint.
                SectManager.Result result = SectManager.setBanner(playerRef.getUuid(), data.banner);
                if (result != SectManager.Result.SUCCESS) {
                    SectMessages.sendError(playerRef, result);
                }
                awaitingDisbandConfirm = false;
                pendingWarTarget = "";
                sendRefresh(store, ref);
            } else if (data.createName != null) {
                pendingCreateName = data.createName;
            } else if (data.createAbbr != null) {
                pendingCreateAbbr = data.createAbbr;
            } else if (data.motto != null) {
                pendingMotto = data.motto;
            } else if (data.rename != null) {
                pendingRename = data.rename;
            } else if (data.abbr != null) {
                pendingAbbr = data.abbr;
            } else if (data.policy != null) {
                pendingPolicy = data.policy;
            } else if (data.invite != null) {
                pendingInvite = data.invite;
            } else if (data.dao != null) {
                pendingDao = data.dao;
            } else if (data.buildingType != null) {
                pendingBuildingType = data.buildingType;
            } else if (data.territoryType != null) {
                pendingTerritoryType = data.territoryType;
            }
            return;
        }

        // From here on the action names must match the strings bound in build and in the row
        // builders; unknown names reach the default branch.
        UUID self = playerRef.getUuid();
        switch (data.action) {
            case "create" -> {
                // The drafts are passed as typed; only the success message uses the trimmed name.
                SectManager.Result result = SectManager.create(self, pendingCreateName, pendingCreateAbbr);
                report(playerRef, result, "server.commands.sect.playerMsg.created", pendingCreateName.trim());
                if (result == SectManager.Result.SUCCESS) {
                    pendingCreateName = "";
                    pendingCreateAbbr = "";
                }
            }
            case "setmotto" -> {
                Sect ownSect = SectManager.getSectOf(self);
                // An untouched motto draft resends the current motto; with no sect, "" is sent and
                // the Result decides the message.
                String motto = pendingMotto != null ? pendingMotto : (ownSect == null ? "" : ownSect.getMotto());
                SectManager.Result result = SectManager.setMotto(self, motto);
                report(playerRef, result, "server.customUI.sect.playerMsg.mottoSet", null);
                if (result == SectManager.Result.SUCCESS) {
                    pendingMotto = null;
                }
            }
            case "rename" -> {
                // With an untouched draft nothing is sent, but the page is still disarmed and
                // refreshed below.
                if (pendingRename != null) {
                    SectManager.Result result = SectManager.rename(self, pendingRename);
                    report(playerRef, result, "server.customUI.sect.playerMsg.renamed", pendingRename.trim());
                    if (result == SectManager.Result.SUCCESS) {
                        pendingRename = null;
                    }
                }
            }
            case "setabbr" -> {
                if (pendingAbbr != null) {
                    SectManager.Result result = SectManager.setAbbreviation(self, pendingAbbr);
                    report(playerRef, result, "server.commands.sect.playerMsg.abbrSet", pendingAbbr.trim());
                    if (result == SectManager.Result.SUCCESS) {
                        pendingAbbr = null;
                    }
                }
            }
            case "setpolicy" -> {
                Sect ownSect = SectManager.getSectOf(self);
                // An untouched policy draft resends the current policy; with no sect, INVITE is
                // passed and SectManager's Result decides the message. pendingPolicy is not
                // cleared on success.
                Sect.JoinPolicy policy = !pendingPolicy.isEmpty() ? Sect.JoinPolicy.fromName(pendingPolicy)
                        : (ownSect == null ? Sect.JoinPolicy.INVITE : ownSect.getJoinPolicy());
                report(playerRef, SectManager.setJoinPolicy(self, policy), "server.customUI.sect.playerMsg.policySet", null);
            }
            case "setdao" -> handleSetDao(playerRef);
            case "invite" -> handleInvite(playerRef);
            case "claimhall" -> handleClaimHall(store, ref, playerRef);
            case "claimbuilding" -> handleClaimBuilding(store, ref, playerRef);
            case "bdao" -> handleBuildingDao(playerRef, data.target);
            case "babandon" -> handleBuildingAbandon(playerRef, data.target);
            // Selection only. Resetting the type draft makes the assign dropdown show the new
            // plot's current type; the refresh below redraws the grid and the card.
            case "tsel" -> {
                pendingTerritoryTarget = data.target == null ? "" : data.target;
                pendingTerritoryType = "";
            }
            case "tclaim" -> handleTerritoryClaim(playerRef);
            case "tassign" -> handleTerritoryAssign(playerRef);
            case "trelease" -> handleTerritoryRelease(playerRef);
            case "brules" -> {
                // Opening another page replaces this one, so the method returns before the disarm
                // and refresh at the bottom, and the arming state on this instance is left as it
                // was.
                openLandRules(store, ref, playerRef, data.target); // switches page; no refresh
                return;
            }
            // With no hall, nothing opens, and this path also skips the refresh.
            case "hallrules" -> {
                Sect ownSect = SectManager.getSectOf(self);
                if (ownSect != null && ownSect.hasHall()) {
                    openLandRules(store, ref, playerRef, ownSect.getHallWorld() + BuildingTarget.SEPARATOR
                            + ownSect.getHallChunkX() + BuildingTarget.SEPARATOR + ownSect.getHallChunkZ());
                }
                return;
            }
            case "war" -> handleWar(playerRef, data.target);
            case "leave" -> report(playerRef, SectManager.leave(self), "server.commands.sect.playerMsg.left", null);
            // The first click only arms; the refresh then relabels the button with the confirm
            // wording. The name is read before disbanding so the message can still name the sect,
            // or "?" without one.
            case "disband" -> {
                // Explicit second confirm before the irreversible wipe.
                if (awaitingDisbandConfirm) {
                    Sect sect = SectManager.getSectOf(self);
                    String name = sect == null ? "?" : sect.getName();
                    report(playerRef, SectManager.disband(self), "server.commands.sect.playerMsg.disbanded", name);
                    awaitingDisbandConfirm = false;
                } else {
                    awaitingDisbandConfirm = true;
                }
            }
            case "kick" -> {
                if (data.target != null) {
                    // displayName resolves the target for the message; parseUuid does not throw on
                    // a malformed Target.
                    report(playerRef, SectManager.kick(self, parseUuid(data.target)), "server.commands.sect.playerMsg.kicked", displayName(data.target));
                }
            }
            case "promote" -> {
                if (data.target != null) {
                    report(playerRef, SectManager.promoteRank(self, parseUuid(data.target)), "server.customUI.sect.playerMsg.promoted", displayName(data.target));
                }
            }
            case "demote" -> {
                if (data.target != null) {
                    report(playerRef, SectManager.demoteRank(self, parseUuid(data.target)), "server.customUI.sect.playerMsg.demoted", displayName(data.target));
                }
            }
            case "approve" -> {
                if (data.target != null) {
                    // After a successful approval the applicant is told directly, if they are
                    // online and the approver's sect still resolves.
                    SectManager.Result result = SectManager.approveRequest(self, parseUuid(data.target));
                    report(playerRef, result, "server.customUI.sect.playerMsg.approved", displayName(data.target));
                    if (result == SectManager.Result.SUCCESS) {
                        PlayerRef applicant = Universe.get().getPlayer(parseUuid(data.target));
                        Sect sect = SectManager.getSectOf(self);
                        if (applicant != null && applicant.isValid() && sect != null) {
                            applicant.sendMessage(Text.of("server.commands.sect.playerMsg.joined").param("sect", sect.getName()));
                        }
                    }
                }
            }
            case "deny" -> {
                if (data.target != null) {
                    report(playerRef, SectManager.denyRequest(self, parseUuid(data.target)), "server.customUI.sect.playerMsg.denied", displayName(data.target));
                }
            }
            case "joinsect" -> {
                if (data.target != null) {
                    // SUCCESS covers both an immediate join and a filed request; whether the
                    // player now has a sect picks which message is sent.
                    SectManager.Result result = SectManager.requestJoin(self, data.target);
                    if (result == SectManager.Result.SUCCESS) {
                        Sect joined = SectManager.getSectOf(self);
                        playerRef.sendMessage(Text.of(joined != null
                                        ? "server.commands.sect.playerMsg.joined" : "server.customUI.sect.playerMsg.requested")
                                .param("sect", data.target));
                    } else {
                        SectMessages.sendError(playerRef, result);
                    }
                }
            }
            // Unknown actions do nothing here but still reach the disarm and refresh below.
            default -> { }
        }
        // Any action other than disband cancels an armed disband, so the confirm needs two Disband
        // clicks with nothing in between.
        if (!data.action.equals("disband")) {
            awaitingDisbandConfirm = false; // any other action cancels an armed disband
        }
        if (!data.action.equals("war")) {
            pendingWarTarget = ""; // and an armed siege
        }
        // Every action path except the two page-switching ones ends here, so the panel always
        // reflects the Result and any cleared drafts.
        sendRefresh(store, ref);
    }

    /** Set/clear the sect-Dao from the dropdown selection ("NONE" ↔ no dao). */
    private void handleSetDao(@Nonnull PlayerRef playerRef) {
        // Not being in a sect is reported here directly, before any Dao value is read.
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        if (sect == null) {
            SectMessages.sendError(playerRef, SectManager.Result.NOT_IN_SECT);
            return;
        }
        DaoElement currentDao = sect.getDao();
        // An empty draft with no current Dao yields "NONE", so clicking Set without touching the
        // dropdown resends the current value.
        String selected = pendingDao.isEmpty() ? (currentDao == null ? "NONE" : currentDao.name()) : pendingDao;
        // Any value other than "NONE" goes through DaoElement.fromName, and whatever it returns is
        // passed to setDao.
        DaoElement element = "NONE".equals(selected) ? null : DaoElement.fromName(selected);
        SectManager.Result result = SectManager.setDao(playerRef.getUuid(), element);
        if (result != SectManager.Result.SUCCESS) {
            SectMessages.sendError(playerRef, result);
            return;
        }
        // The draft is cleared only on success, so a rejected choice stays selected after the
        // refresh.
        pendingDao = "";
        playerRef.sendMessage(element == null
                ? Text.of("server.commands.sect.dao.playerMsg.cleared")
                : Text.of("server.commands.sect.dao.playerMsg.set").param("element", Text.of(element.getTranslationKey())));
    }

    /** Invite the picked (or first online non-member) player; notify both sides on success. */
    private void handleInvite(@Nonnull PlayerRef playerRef) {
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        // An empty draft falls back to the first candidate in the same sorted order the dropdown
        // uses, so clicking Invite without touching the picker invites the player shown as
        // selected.
        String targetUuid = pendingInvite;
        if (targetUuid.isEmpty() && sect != null) {
            List<PlayerRef> candidates = inviteCandidates(sect);
            if (candidates.isEmpty()) {
                return;
            }
            targetUuid = candidates.get(0).getUuid().toString();
        }
        // Also reached by a sect-less player with an empty draft, who gets no message.
        if (targetUuid.isEmpty()) {
            return;
        }
        // A malformed draft goes through parseUuid, and the result is passed to
        // SectManager.invite.
        UUID target = parseUuid(targetUuid);
        SectManager.Result result = SectManager.invite(playerRef.getUuid(), target);
        if (result != SectManager.Result.SUCCESS) {
            SectMessages.sendError(playerRef, result);
            return;
        }
        pendingInvite = "";
        PlayerRef invitee = Universe.get().getPlayer(target);
        // The inviter sees the invitee's live username when they are online, otherwise the
        // leaderboard name or UUID prefix.
        playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.invited").param("player",
                invitee != null && invitee.isValid() ? invitee.getUsername() : displayName(targetUuid)));
        if (invitee != null && invitee.isValid() && sect != null) {
            invitee.sendMessage(Text.of("server.commands.sect.playerMsg.inviteReceived")
                    .param("sect", sect.getName()).param("player", playerRef.getUsername()));
        }
    }

    /** Claim the chunk the player stands in as the sect hall, with that chunk's spirit-vein tier. */
    private void handleClaimHall(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                 @Nonnull PlayerRef playerRef) {
        // The hall is the chunk under the player's current position, in the world this entity
        // store belongs to.
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        World world = store.getExternalData().getWorld();
        if (transform == null || world == null) {
            return;
        }
        Vector3d pos = transform.getPosition();
        // floor comes before the int cast: x = -0.5 gives -1 rather than 0, so a position just
        // below zero maps to the chunk on the negative side.
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
        // The chunk must be loaded to read its spirit vein.
        long chunkIndex = ChunkUtil.indexChunk(chunkX, chunkZ);
        Ref<ChunkStore> chunkRef = world.getChunkStore().getChunkReference(chunkIndex);
        if (chunkRef == null || !chunkRef.isValid()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.debug.vein.playerMsg.notLoaded"));
            return;
        }
        // getOrCreateVein may create the vein for a chunk that had none, using the world seed; its
        // tier is what claimHall stores.
        SpiritVeinComponent vein = SpiritVeinManager.getOrCreateVein(
                world.getChunkStore().getStore(), chunkRef, chunkIndex, world.getWorldConfig().getSeed());
        SectManager.Result result = SectManager.claimHall(playerRef.getUuid(), world.getName(),
                chunkX, chunkZ, vein.getTier());
        if (result == SectManager.Result.SUCCESS) {
            playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.hallClaimed").param("chunkX", String.valueOf(chunkX)).param("chunkZ", String.valueOf(chunkZ)));
        } else {
            SectMessages.sendError(playerRef, result);
        }
    }

    /** Claim the selected chunk from the territory map as an unassigned plot, regardless of where
     *  the player stands. */
    private void handleTerritoryClaim(@Nonnull PlayerRef playerRef) {
        // Claims the plot picked on the map, not the chunk the player stands in.
        BuildingTarget target = BuildingTarget.parse(pendingTerritoryTarget);
        if (target == null) {
            return;
        }
        // "-" creates the plot unassigned. The selection is kept, so after the refresh the card
        // shows the plot as owned with assign and release.
        SectManager.Result result = SectManager.claimBuilding(playerRef.getUuid(),
                "-", target.world(), target.chunkX(), target.chunkZ());
        if (result != SectManager.Result.SUCCESS) {
            SectMessages.sendError(playerRef, result);
            return;
        }
        playerRef.sendMessage(Text.of("server.customUI.sect.playerMsg.territoryClaimed")
                .param("chunkX", String.valueOf(target.chunkX()))
                .param("chunkZ", String.valueOf(target.chunkZ())));
    }

    /** Assign the chosen building type (or unassigned) to the selected plot. */
    private void handleTerritoryAssign(@Nonnull PlayerRef playerRef) {
        // The building is looked up on the viewer's sect first, so a plot this sect does not hold
        // is reported as NO_BUILDING_HERE without calling assignBuilding.
        BuildingTarget target = BuildingTarget.parse(pendingTerritoryTarget);
        if (target == null) {
            return;
        }
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        SectBuilding building = sect == null ? null
                : sect.getBuildingAt(target.world(), target.chunkX(), target.chunkZ());
        if (building == null) {
            SectMessages.sendError(playerRef, SectManager.Result.NO_BUILDING_HERE);
            return;
        }
        // An untouched type draft reassigns the plot's current type.
        String typeId = pendingTerritoryType.isEmpty() ? building.getTypeId() : pendingTerritoryType;
        SectManager.Result result = SectManager.assignBuilding(playerRef.getUuid(), typeId,
                target.world(), target.chunkX(), target.chunkZ());
        if (result != SectManager.Result.SUCCESS) {
            SectMessages.sendError(playerRef, result);
            return;
        }
        // The type draft is cleared only on success; the selection itself is kept.
        pendingTerritoryType = "";
        playerRef.sendMessage(SectBuilding.isUnassigned(typeId)
                ? Text.of("server.customUI.sect.playerMsg.territoryUnassigned")
                : Text.of("server.customUI.sect.playerMsg.territoryAssigned")
                        .param("building", buildingName(typeId)));
    }

    /** Release the selected plot and clear the selection. */
    private void handleTerritoryRelease(@Nonnull PlayerRef playerRef) {
        // Releases the selected plot; the building-row Abandon button uses the same removeBuilding
        // call.
        BuildingTarget target = BuildingTarget.parse(pendingTerritoryTarget);
        if (target == null) {
            return;
        }
        SectManager.Result result = SectManager.removeBuilding(playerRef.getUuid(),
                target.world(), target.chunkX(), target.chunkZ());
        if (result != SectManager.Result.SUCCESS) {
            SectMessages.sendError(playerRef, result);
            return;
        }
        // Both selection fields are cleared on success, so the card hides after the refresh.
        pendingTerritoryTarget = "";
        pendingTerritoryType = "";
        playerRef.sendMessage(Text.of("server.customUI.sect.playerMsg.territoryReleased")
                .param("chunkX", String.valueOf(target.chunkX()))
                .param("chunkZ", String.valueOf(target.chunkZ())));
    }

    /** Claim the chunk the player stands in as a building of the chosen type. */
    private void handleClaimBuilding(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                     @Nonnull PlayerRef playerRef) {
        // Claims the chunk the player stands in, unlike the map's Claim Here button, which works
        // on the selected plot.
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        World world = store.getExternalData().getWorld();
        if (sect == null || transform == null || world == null) {
            return;
        }
        String typeId = pendingBuildingType;
        // The default repeats the dropdown default, including the AdminBypass check, so clicking
        // Claim without touching the dropdown claims the type shown.
        if (typeId.isEmpty()) { // first available type, mirroring the dropdown default
            List<SectBuildingType> available = availableBuildingTypes(sect, AdminBypass.isActive(playerRef));
            if (available.isEmpty()) {
                return;
            }
            typeId = available.get(0).getId();
        }
        Vector3d pos = transform.getPosition();
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));
        // Coordinates are computed the same way as for the hall claim, with floor before the cast.
        SectManager.Result result = SectManager.claimBuilding(playerRef.getUuid(), typeId, world.getName(), chunkX, chunkZ);
        if (result != SectManager.Result.SUCCESS) {
            SectMessages.sendError(playerRef, result);
            return;
        }
        // Report the claimed building and its resulting Dao state.
        SectBuilding building = sect.getBuildingAt(world.getName(), chunkX, chunkZ);
        // The building is looked up on the sect fetched before the claim. If it is not found, the
        // message names the requested type and the Dao line is skipped.
        playerRef.sendMessage(Text.of("server.commands.sect.building.playerMsg.claimed")
                .param("building", buildingName(building == null ? typeId : building.getTypeId()))
                .param("chunkX", String.valueOf(chunkX)).param("chunkZ", String.valueOf(chunkZ)));
        if (building != null) {
            playerRef.sendMessage(Text.of(building.isDaoActive()
                    ? "server.commands.sect.building.playerMsg.daoOn" : "server.commands.sect.building.playerMsg.daoOff"));
        }
    }

    /** Open the land rules page for the given plot (building rows pass their chunk, the hall button
     *  the hall's). */
    private void openLandRules(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef, @Nullable String target) {
        // An invalid target does nothing. Both callers return without a refresh, because on
        // success the new page replaces this one.
        BuildingTarget parsed = BuildingTarget.parse(target);
        if (parsed == null) {
            return;
        }
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player != null) {
            player.getPageManager().openCustomPage(ref, store,
                    new LandProtectionUIPage(playerRef, parsed.world(), parsed.chunkX(), parsed.chunkZ()));
        }
    }

    /** Toggle a building's Dao and report its new state. */
    private void handleBuildingDao(@Nonnull PlayerRef playerRef, @Nullable String target) {
        // Toggles a building's Dao and then reports the resulting state.
        BuildingTarget parsed = BuildingTarget.parse(target);
        if (parsed == null) {
            return;
        }
        SectManager.Result result = SectManager.toggleBuildingDao(playerRef.getUuid(),
                parsed.world(), parsed.chunkX(), parsed.chunkZ());
        if (result != SectManager.Result.SUCCESS) {
            SectMessages.sendError(playerRef, result);
            return;
        }
        // The state is read after the toggle; if the building cannot be found, the off message is
        // sent.
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        SectBuilding building = sect == null ? null
                : sect.getBuildingAt(parsed.world(), parsed.chunkX(), parsed.chunkZ());
        playerRef.sendMessage(Text.of(building != null && building.isDaoActive()
                ? "server.commands.sect.building.playerMsg.daoOn" : "server.commands.sect.building.playerMsg.daoOff"));
    }

    /** Remove a building from the sect. */
    private void handleBuildingAbandon(@Nonnull PlayerRef playerRef, @Nullable String target) {
        // Removes a building; the result is reported here, and the refresh after the action
        // redraws the list and the map.
        BuildingTarget parsed = BuildingTarget.parse(target);
        if (parsed == null) {
            return;
        }
        SectManager.Result result = SectManager.removeBuilding(playerRef.getUuid(),
                parsed.world(), parsed.chunkX(), parsed.chunkZ());
        if (result == SectManager.Result.SUCCESS) {
            playerRef.sendMessage(Text.of("server.commands.sect.building.playerMsg.removed"));
        } else {
            SectMessages.sendError(playerRef, result);
        }
    }

    /** Two-tap siege from the browse list: the first click on a row arms its name (the button
     *  relabels to the confirm wording); the same row again declares war via {@link WarManager}. */
    private void handleWar(@Nonnull PlayerRef playerRef, @Nullable String target) {
        // A null or empty target is ignored, though the caller still disarms nothing for war and
        // still refreshes.
        if (target == null || target.isEmpty()) {
            return;
        }
        // Exact comparison: a click on a different row re-arms to that row instead of declaring
        // war.
        if (!target.equals(pendingWarTarget)) {
            pendingWarTarget = target; // arm; the page refresh relabels that row
            return;
        }
        // Disarmed before any check, so a failed declaration does not leave the row armed.
        pendingWarTarget = "";
        Sect attacker = SectManager.getSectOf(playerRef.getUuid());
        if (attacker == null) {
            SectMessages.sendError(playerRef, SectManager.Result.NOT_IN_SECT);
            return;
        }
        // Re-resolve the name at fire time: the sect may have folded while armed.
        Sect defender = SectManager.getByName(target);
        if (defender == null) {
            SectMessages.sendError(playerRef, SectManager.Result.NO_SUCH_SECT);
            return;
        }
        // WarManager results have their own error reporter, separate from sect Results.
        WarManager.Result result = WarManager.declare(attacker, defender, playerRef.getUuid());
        if (result != WarManager.Result.SUCCESS) {
            SectMessages.sendWarError(playerRef, result);
        }
    }

    /** Send the success message for an action, or the sect error on failure. */
    private static void report(@Nonnull PlayerRef playerRef, @Nonnull SectManager.Result result,
                               @Nonnull String successKey, @Nullable String param) {
        // Every failed Result is reported through SectMessages, and nothing else is sent.
        if (result != SectManager.Result.SUCCESS) {
            SectMessages.sendError(playerRef, result);
            return;
        }
        Message message = Text.of(successKey);
        if (param != null) { // the same value fills whichever placeholder the message uses
            // The same value fills the sect, player and abbr placeholders, so one helper serves
            // messages that name any of the three.
            message = message.param("sect", param).param("player", param).param("abbr", param);
        }
        playerRef.sendMessage(message);
    }

    /**
     * Malformed strings return a fixed UUID built from two zero longs instead of throwing, so
     * action handlers need no try/catch.
     */
    private static UUID parseUuid(String value) {
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException invalid) {
            return new UUID(0L, 0L);
        }
    }

    /** Re-apply the panel for the current rank/tab. */
    private void sendRefresh(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // Fresh builders for each update; refresh writes property sets, list rebuilds and new
        // bindings into them before sendUpdate sends them.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        refresh(commandBuilder, eventBuilder, store, ref, CultivationAPI.getPalette(store, ref));
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    /**
     * A plot's identity as carried in event data: {@code world|chunkX|chunkZ}.
     */
    private record BuildingTarget(String world, int chunkX, int chunkZ) {
        /**
         * Separator in both directions: joined by the row builders and split from the right by
         * parse.
         */
        static final char SEPARATOR = '|';

        /** Parses {@code world|chunkX|chunkZ}; world may hold the separator (split from the right). */
        @Nullable
        static BuildingTarget parse(@Nullable String value) {
            if (value == null) {
                return null;
            }
            // "main|4|-2" splits at the last '|' for z = -2 and at the one before it for x = 4,
            // with world "main". "a|b|4|-2" keeps "a|b" as the world. An index of 0 or -1 rejects
            // input with no separator or an empty world, e.g. "|4|-2".
            int zSplit = value.lastIndexOf(SEPARATOR);
            if (zSplit <= 0) {
                return null;
            }
            int xSplit = value.lastIndexOf(SEPARATOR, zSplit - 1);
            if (xSplit <= 0) {
                return null;
            }
            // Non-numeric coordinates such as "main|x|2" return null, so every caller treats them
            // like a missing target.
            try {
                return new BuildingTarget(value.substring(0, xSplit),
                        Integer.parseInt(value.substring(xSplit + 1, zSplit)),
                        Integer.parseInt(value.substring(zSplit + 1)));
            } catch (NumberFormatException malformed) {
                return null;
            }
        }
    }

    // ---------------------------------------------------------------- Event data

    public static class SectEventData {
        /**
         * Plain keys identify what was clicked; the @-prefixed keys are the field captures handled
         * by the else-if chain in handleDataEvent.
         */
        static final String KEY_TAB = "Tab";
        static final String KEY_ACTION = "Action";
        static final String KEY_TARGET = "Target";
        static final String KEY_CREATE_NAME = "@SectCreateName";
        static final String KEY_CREATE_ABBR = "@SectCreateAbbr";
        static final String KEY_MOTTO = "@SectMotto";
        static final String KEY_RENAME = "@SectRename";
        static final String KEY_ABBR = "@SectAbbr";
        static final String KEY_POLICY = "@SectPolicy";
        static final String KEY_INVITE = "@SectInvite";
        static final String KEY_BANNER = "@SectBanner";
        static final String KEY_DAO = "@SectDao";
        static final String KEY_BUILDING_TYPE = "@SectBuildingType";
        static final String KEY_TERRITORY_TYPE = "@SectTerritoryType";

        /**
         * One string field per key. handleDataEvent tells events apart by which fields are
         * non-null, so each binding should send only the keys it needs.
         */
        public static final BuilderCodec<SectEventData> CODEC = BuilderCodec.<SectEventData>builder(SectEventData.class, SectEventData::new)
                .addField(new KeyedCodec<>(KEY_TAB, Codec.STRING), (e, s) -> e.tab = s, e -> e.tab)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (e, s) -> e.action = s, e -> e.action)
                .addField(new KeyedCodec<>(KEY_TARGET, Codec.STRING), (e, s) -> e.target = s, e -> e.target)
                .addField(new KeyedCodec<>(KEY_CREATE_NAME, Codec.STRING), (e, s) -> e.createName = s, e -> e.createName)
                .addField(new KeyedCodec<>(KEY_CREATE_ABBR, Codec.STRING), (e, s) -> e.createAbbr = s, e -> e.createAbbr)
                .addField(new KeyedCodec<>(KEY_MOTTO, Codec.STRING), (e, s) -> e.motto = s, e -> e.motto)
                .addField(new KeyedCodec<>(KEY_RENAME, Codec.STRING), (e, s) -> e.rename = s, e -> e.rename)
                .addField(new KeyedCodec<>(KEY_ABBR, Codec.STRING), (e, s) -> e.abbr = s, e -> e.abbr)
                .addField(new KeyedCodec<>(KEY_POLICY, Codec.STRING), (e, s) -> e.policy = s, e -> e.policy)
                .addField(new KeyedCodec<>(KEY_INVITE, Codec.STRING), (e, s) -> e.invite = s, e -> e.invite)
                .addField(new KeyedCodec<>(KEY_BANNER, Codec.STRING), (e, s) -> e.banner = s, e -> e.banner)
                .addField(new KeyedCodec<>(KEY_DAO, Codec.STRING), (e, s) -> e.dao = s, e -> e.dao)
                .addField(new KeyedCodec<>(KEY_BUILDING_TYPE, Codec.STRING), (e, s) -> e.buildingType = s, e -> e.buildingType)
                .addField(new KeyedCodec<>(KEY_TERRITORY_TYPE, Codec.STRING), (e, s) -> e.territoryType = s, e -> e.territoryType)
                .build();

        /**
         * Decoded string values; all are read only by handleDataEvent, first tab, then the draft
         * fields, then action and target.
         */
        private String tab;
        private String action;
        private String target;
        private String createName;
        private String createAbbr;
        private String motto;
        private String rename;
        private String abbr;
        private String policy;
        private String invite;
        private String banner;
        private String dao;
        private String buildingType;
        private String territoryType;
    }
}
