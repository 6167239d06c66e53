/*
 * Renders and handles an interactive page for viewing and editing the land-protection rules and
 * trusted guests of one fixed chunk. build appends the page document and binds the invite and seal
 * controls, then hands off to refresh. refresh resolves whichever claim governs the chunk into a
 * Target and redraws the labels, one rule row per LandAction, and, for viewers who may manage the
 * claim, the guest list and invite dropdown. handleDataEvent decodes each client event through
 * LandEventData and routes it to a sect or dwelling mutation keyed on the same world and chunk
 * coordinates. It replies in chat and calls sendRefresh to redraw. The only mutable state is
 * pendingGuest, which carries the dropdown pick between events and rebuilds.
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
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.ui.DropdownEntryInfo;
import com.hypixel.hytale.server.core.ui.LocalizableString;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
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
import plugin.siren.Commands.Sect.SectMessages;
import plugin.siren.Utils.Config.SectBuildingType;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Land.LandAction;
import plugin.siren.Utils.Land.LandPermissions;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectBuilding;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * The land-protection console for the chunk the player stands on.
 *
 * <p>One page serves every kind of claim: the rule matrix is built from whatever
 * {@link #resolve(UUID) resolves} for this chunk, so the same console shows a sect hall, a sect
 * building, a spring or a dwelling. {@link Target#sectGround() Sect ground} changes the claim
 * colour, the guest wording and who may be invited.</p>
 *
 * <p>Every control fires a server event and the page re-renders in place.</p>
 */
public class LandProtectionUIPage extends InteractiveCustomUIPage<LandProtectionUIPage.LandEventData> {

    /**
     * Each path is passed through CultivationAPI.document together with the viewer's palette
     * before it is appended. The page document is appended once per build; the two row documents
     * are appended once per rendered row.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/LandProtectionPage.ui";
    private static final String RULE_ROW_PATH = "Pages/Cultivation/LandProtectionRow.ui";
    private static final String GUEST_ROW_PATH = "Pages/Cultivation/LandGuestRow.ui";

    /** Most entries the invite dropdown lists. */
    private static final int MAX_DROPDOWN_ENTRIES = 14;

    /** Fallback colours for palette lookups. */
    private static final String DANGER_COLOR = "#D65C5C";
    /**
     * Fallback for the HEADING role: it colours a personal claim's name and both the sealed and
     * the open posture sentences.
     */
    private static final String SEALED_COLOR = "#F6D77B";
    /**
     * Fallback for the SECONDARY role; it is used only to colour the claim name on sect-held
     * ground.
     */
    private static final String SECT_COLOR = "#5FBFA0";

    /**
     * These are fixed at construction, and every lookup re-queries the managers with them. The
     * page therefore keeps editing the same chunk even after the player walks off it.
     */
    private final String world;
    private final int chunkX;
    private final int chunkZ;

    /** Who the invite dropdown currently points at — kept so a refresh cannot silently reset it. */
    private String pendingGuest = "";

    /**
     * chunkX and chunkZ are chunk coordinates, not block coordinates; forStandingChunk performs
     * that conversion.
     */
    public LandProtectionUIPage(@Nonnull final PlayerRef playerRef, @Nonnull final String world,
                                final int chunkX, final int chunkZ) {
        // The codec turns every event payload sent by the bindings below into the LandEventData
        // that handleDataEvent receives.
        super(playerRef, CustomPageLifetime.CanDismiss, LandEventData.CODEC);
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    /** Open the console for the chunk the player stands in, or {@code null} without a position or world. */
    @Nullable
    public static LandProtectionUIPage forStandingChunk(@Nonnull final Store<EntityStore> store,
                                                        @Nonnull final Ref<EntityStore> ref,
                                                        @Nonnull final PlayerRef playerRef) {
        // Both the transform and the world come from the same store, so the page targets the world
        // the entity is actually in.
        final TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        final World world = store.getExternalData().getWorld();
        // Without either one there is no chunk to describe, so the caller gets null and must not
        // open a page.
        if (transform == null || world == null) return null;
        // The position is floored before the int cast so that negative coordinates land in the
        // right chunk. For example, x = -0.5 floors to -1, while a plain cast would give 0 and
        // pick the neighbouring chunk across the axis.
        final Vector3d position = transform.getPosition();
        return new LandProtectionUIPage(playerRef, world.getName(),
                ChunkUtil.chunkCoordinate((int) Math.floor(position.x)),
                ChunkUtil.chunkCoordinate((int) Math.floor(position.z)));
    }

    /**
     * Runs for the initial render and sets up only what never changes: the page document and the
     * invite and seal bindings. Everything that depends on the claim is drawn by refresh, which
     * also reuses the palette looked up here.
     */
    @Override
    public void build(@Nonnull final Ref<EntityStore> ref,
                      @Nonnull final UICommandBuilder commandBuilder,
                      @Nonnull final UIEventBuilder eventBuilder,
                      @Nonnull final Store<EntityStore> store) {
        // The palette is looked up once and threaded through every render step. It may be null;
        // each colour is then taken from the fallback constant handed to CultivationPalette.hex.
        final CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette,DOCUMENT_PATH));

        // The invite dropdown reports its selection into the guest field.
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.ValueChanged, "#InviteInput",
                new EventData().append(LandEventData.KEY_GUEST, "#InviteInput.Value"), false);

        // The invite button's payload carries no player id. handleDataEvent therefore invites
        // pendingGuest, which was recorded from the dropdown's ValueChanged events.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#InviteButton",
                new EventData().append(LandEventData.KEY_ACTION, "invite"));
        // Sealing takes no argument: the handler always writes LandPermissions.NONE for outsiders
        // on whatever claim currently holds the chunk.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SealButton",
                new EventData().append(LandEventData.KEY_ACTION, "seal"));

        // Row bindings are created inside refresh because the number of rows and whether they may
        // be edited depend on the resolved claim.
        refresh(commandBuilder, eventBuilder, store, ref,palette);
    }

    // ── resolution ─────────────────────────────────────────────────────────────────────────────

    /**
     * Everything this console needs to render, for whatever governs the chunk: a sect building,
     * a sect hall, a sect spring or a personal dwelling.
     */
    private record Target(
            /** The claim's title. */
            @Nonnull Message name,
            @Nonnull LandPermissions outsiders,
            /** Null when the target has no member tier to speak of — personal ground is flat. */
            @Nullable LandPermissions members,
            @Nonnull List<String> guests,
            boolean canManage,
            /** Sect-held ground — picks the claim colour and guest wording, and excludes members from invites. */
            boolean sectGround
    ) {}

    /**
     * Sect claims are checked before dwellings, and within a sect a building on the chunk wins
     * over the hall. A sect dwelling becomes a spring, and any other dwelling becomes a personal
     * abode. The result is null when nothing claims the chunk, and callers treat that as
     * unclaimed. Trusted ids are copied into a new list, so rendering iterates a snapshot.
     */
    @Nullable
    private Target resolve(@Nonnull final UUID viewer) {
        // The sect check comes first, so a chunk a sect holds is rendered as sect ground whatever
        // DwellingManager reports for it.
        final Sect sect = SectManager.getSectHolding(this.world, this.chunkX, this.chunkZ);
        if (sect != null) {
            final SectBuilding building = sect.getBuildingAt(this.world, this.chunkX, this.chunkZ);
            // Management rights come from the sect as a whole, so one check serves both the
            // building and the hall branch.
            final boolean manage = sect.canManage(viewer);
            if (building != null) {
                return new Target(
                        Text.of("server.customUI.cultivation.land.claim.building")
                                .param("building", buildingName(building.getTypeId()))
                                .param("sect", sect.getName()),
                        building.getOutsiderPermissions(),
                        building.getMemberPermissions(),
                        new ArrayList<>(sect.getTrustedUuids()), manage, true);
            }
            // No building stands on this sect chunk, so the hall's own two permission sets are
            // shown.
            return new Target(
                    Text.of("server.customUI.cultivation.land.claim.hall")
                            .param("sect", sect.getName()),
                    sect.getHallOutsiderPermissions(), sect.getHallMemberPermissions(),
                    new ArrayList<>(sect.getTrustedUuids()), manage, true);
        }

        final Dwelling dwelling = DwellingManager.getDwellingAt(this.world, this.chunkX, this.chunkZ);
        if (dwelling == null) return null;
        // For a dwelling, management rights come from DwellingManager rather than from any sect.
        final boolean manage = DwellingManager.canManage(dwelling, viewer);
        if (dwelling.isSect()) {
            return new Target(
                    Text.of("server.customUI.cultivation.land.claim.spring")
                            .param("sect", dwelling.getSectName()),
                    dwelling.getOutsiderPermissions(), dwelling.getMemberPermissions(),
                    new ArrayList<>(dwelling.getTrustedUuids()), manage, true);
        }
        // A personal abode passes null members, which hides the member column and its bindings.
        // Its false sectGround switches the colour and wording to the abode variants.
        return new Target(
                Text.of("server.customUI.cultivation.land.claim.abode")
                        .param("owner", displayName(dwelling.getOwnerUuid())),
                dwelling.getOutsiderPermissions(), null,
                new ArrayList<>(dwelling.getTrustedUuids()), manage, false);
    }

    // ── rendering ──────────────────────────────────────────────────────────────────────────────

    private void refresh(@Nonnull final UICommandBuilder commandBuilder,
                         @Nonnull final UIEventBuilder eventBuilder,
                         @Nonnull final Store<EntityStore> store,
                         @Nonnull final Ref<EntityStore> ref, @Nullable CultivationPalette palette) {
        // If the player reference is missing or no longer valid, nothing is written and the client
        // keeps its previous state.
        final PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        // Both lists are emptied before rows are appended, so a refresh never doubles rows and the
        // indexed selectors restart at [0].
        commandBuilder.clear("#RuleList");
        commandBuilder.clear("#GuestList");

        commandBuilder.set("#ClaimHint.TextSpans",
                Text.of("server.customUI.cultivation.land.chunk")
                        .param("world", this.world)
                        .param("chunkX", this.chunkX)
                        .param("chunkZ", this.chunkZ));

        // The claim is resolved again on every refresh, so changes just made by a handler, or by
        // anyone else, show up in the redraw.
        final Target target = resolve(playerRef.getUuid());
        final boolean claimed = target != null;
        // Editing needs both a claim and management rights. An unclaimed chunk is never editable,
        // so the seal row and guest card stay hidden there.
        final boolean editable = claimed && target.canManage();

        // The editor and the notice are mutually exclusive: exactly one of the two is visible.
        commandBuilder.set("#EditorScroll.Visible", claimed);
        commandBuilder.set("#NoticeLabel.Visible", !claimed);

        // The members column exists or it does not exist: no member tier, no column.
        commandBuilder.set("#MemberHeader.Visible", claimed && target.members() != null);
        commandBuilder.set("#MembersHint.Visible", claimed && target.members() != null);

        // The read-only label appears only on a claimed chunk the viewer cannot manage; the seal
        // row and guest card appear only for managers.
        commandBuilder.set("#ReadOnlyLabel.Visible", claimed && !editable);
        commandBuilder.set("#SealRow.Visible", editable);
        commandBuilder.set("#GuestCard.Visible", editable);

        // With no claim, the posture is blanked and the notice explains why. The rule and guest
        // lists were already cleared, so they stay empty.
        if (!claimed) {
            commandBuilder.set("#ClaimLabel.TextSpans",
                    Text.of("server.customUI.cultivation.land.claim.none"));
            commandBuilder.set("#PostureLabel.Text", "");
            commandBuilder.set("#NoticeLabel.Text",
                    Text.of("server.customUI.cultivation.land.noClaimHint"));
            return;
        }

        // The claim name is coloured by ownership: sect ground uses SECONDARY, and a personal
        // abode uses HEADING.
        commandBuilder.set("#ClaimLabel.TextSpans",
                target.name().color(
                        target.sectGround()
                                ? CultivationPalette.hex(palette, CultivationPalette.Semantic.SECONDARY, SECT_COLOR)
                                : CultivationPalette.hex(palette, CultivationPalette.Semantic.HEADING, SEALED_COLOR)));
        // The posture sentence looks only at the outsider set; member permissions never affect it.
        buildPosture(commandBuilder, target.outsiders(),palette);

        // The hint names the missing role: manager on sect ground, owner on a personal abode.
        if (!editable) {
            commandBuilder.set("#ReadOnlyLabel.Text",
                    Text.of(target.sectGround()
                            ? "server.customUI.cultivation.land.notManagerHint"
                            : "server.customUI.cultivation.land.notOwnerHint"));
        }

        // The guest section is worded differently on sect ground and on a personal abode.
        commandBuilder.set("#GuestHeader.Text",
                Text.of(target.sectGround()
                        ? "server.customUI.cultivation.land.guestsHeader.sect"
                        : "server.customUI.cultivation.land.guestsHeader.abode"));
        // The hint text follows the same sect-versus-abode split as the header above it.
        commandBuilder.set("#GuestHint.Text",
                Text.of(target.sectGround()
                        ? "server.customUI.cultivation.land.guestsHint.sect"
                        : "server.customUI.cultivation.land.guestsHint.abode"));

        // Rule rows are drawn for any claim, while the guest section and its bindings are drawn
        // only for managers.
        buildRuleRows(commandBuilder, eventBuilder, target, editable,palette);
        if (editable) buildGuests(commandBuilder, eventBuilder, target,palette);
    }

    /** One sentence, sized to the posture so an open chunk never reads as a sealed one. */
    private static void buildPosture(@Nonnull final UICommandBuilder commandBuilder,
                                     @Nonnull final LandPermissions outsiders, @Nullable CultivationPalette palette) {
        // An outsider set that allows nothing is reported as sealed, and the method returns before
        // the severity test.
        if (outsiders.allowsNothing()) {
            commandBuilder.set("#PostureLabel.TextSpans",
                    Text.of("server.customUI.cultivation.land.posture.sealed")
                            .color(CultivationPalette.hex(palette, CultivationPalette.Semantic.HEADING, SEALED_COLOR)));
            return;
        }
        // Only breaking blocks or opening containers makes the posture exposed, shown in the
        // danger colour. If outsiders may perform some other action but neither of these two, the
        // posture reads open in the heading colour.
        final boolean severe = outsiders.allows(LandAction.BREAK_BLOCKS)
                || outsiders.allows(LandAction.OPEN_CONTAINERS);
        commandBuilder.set("#PostureLabel.TextSpans",
                Text.of(severe ? "server.customUI.cultivation.land.posture.exposed"
                                : "server.customUI.cultivation.land.posture.open")
                        .color(severe
                                ? CultivationPalette.hex(palette, CultivationPalette.Semantic.NEGATIVE, DANGER_COLOR)
                                : CultivationPalette.hex(palette, CultivationPalette.Semantic.HEADING, SEALED_COLOR)));
    }

    /** One row per {@link LandAction}, always in enum order. */
    private void buildRuleRows(@Nonnull final UICommandBuilder commandBuilder,
                               @Nonnull final UIEventBuilder eventBuilder,
                               @Nonnull final Target target, final boolean editable,@Nullable CultivationPalette palette) {
        // The row document is resolved once and appended for every action. hasMembers decides both
        // the member cell's visibility and whether it gets a binding.
        final String rowDocument = CultivationAPI.document(palette,RULE_ROW_PATH);
        final boolean hasMembers = target.members() != null;

        // The index counts appended rows, so "#RuleList[" + index + "]" addresses the row just
        // appended. For example, the fourth action in the enum is written through "#RuleList[3]".
        // This holds only because refresh cleared the list first.
        int index = 0;
        for (final LandAction action : LandAction.values()) {
            commandBuilder.append("#RuleList", rowDocument);
            final String rowSelector = "#RuleList[" + index + "]";

            // The same outsider flag drives both the danger colour of the name and the outsider
            // checkbox value.
            final boolean openToOutsiders = target.outsiders().allows(action);
            // An action open to outsiders is named in the danger colour.
            commandBuilder.set(rowSelector + " #Name.TextSpans",
                    openToOutsiders
                            ? Text.of(action.getTranslationKey())
                                    .color(CultivationPalette.hex(palette, CultivationPalette.Semantic.NEGATIVE, DANGER_COLOR))
                            : Text.of(action.getTranslationKey()));
            // The hint key is built from the action's id, so every LandAction needs a matching
            // translation entry.
            commandBuilder.set(rowSelector + " #Hint.Text",
                    Text.of("server.cultivation.land.hint." + action.getId()));

            commandBuilder.set(rowSelector + " #OutsiderCell #CheckBox.Value", openToOutsiders);

            // On a personal abode the member cell is hidden and its checkbox is never set.
            commandBuilder.set(rowSelector + " #MemberCell.Visible", hasMembers);
            if (hasMembers) {
                commandBuilder.set(rowSelector + " #MemberCell #CheckBox.Value",
                        target.members().allows(action));
            }

            // Read-only viewers still see the checkbox values, but no binding is added, so
            // toggling them sends nothing to the server.
            if (editable) {
                // The payload carries the checkbox's new value under the @-prefixed key,
                // "outsider" as the action and the enum name as the target. handleDataEvent needs
                // all three to treat the event as a rule toggle.
                eventBuilder.addEventBinding(
                        CustomUIEventBindingType.ValueChanged, rowSelector + " #OutsiderCell #CheckBox",
                        new EventData()
                                .append(LandEventData.KEY_ALLOWED, rowSelector + " #OutsiderCell #CheckBox.Value")
                                .append(LandEventData.KEY_ACTION, "outsider")
                                .append(LandEventData.KEY_TARGET, action.name()),
                        false);
                // A member binding exists only where a member set exists, so "member" toggles
                // never arrive from an abode page.
                if (hasMembers) {
                    eventBuilder.addEventBinding(
                            CustomUIEventBindingType.ValueChanged, rowSelector + " #MemberCell #CheckBox",
                            new EventData()
                                    .append(LandEventData.KEY_ALLOWED, rowSelector + " #MemberCell #CheckBox.Value")
                                    .append(LandEventData.KEY_ACTION, "member")
                                    .append(LandEventData.KEY_TARGET, action.name()),
                            false);
                }
            }
            index++;
        }
    }

    /** The trusted list plus the invite dropdown; only built for viewers who may manage the claim. */
    private void buildGuests(@Nonnull final UICommandBuilder commandBuilder,
                             @Nonnull final UIEventBuilder eventBuilder,
                             @Nonnull final Target target, @Nullable CultivationPalette palette) {
        // The empty label is shown exactly when no guest rows will be appended below.
        commandBuilder.set("#GuestsEmptyLabel.Visible", target.guests().isEmpty());

        final String rowDocument = CultivationAPI.document(palette,GUEST_ROW_PATH);
        int index = 0;
        // Guests are listed as stored UUID strings. Each row shows a display name and binds its
        // remove button to a revoke of that same string.
        for (final String uuidString : target.guests()) {
            commandBuilder.append("#GuestList", rowDocument);
            final String rowSelector = "#GuestList[" + index + "]";

            commandBuilder.set(rowSelector + " #Name.TextSpans", displayName(uuidString));
            eventBuilder.addEventBinding(
                    CustomUIEventBindingType.Activating, rowSelector + " #RemoveButton",
                    new EventData()
                            .append(LandEventData.KEY_ACTION, "revoke")
                            .append(LandEventData.KEY_TARGET, uuidString));
            index++;
        }

        // Online players who are not already trusted (and, on sect ground, not sect members).
        final List<PlayerRef> candidates = inviteCandidates(target);
        // Candidates arrive sorted by name, so the cap keeps the first 14 names alphabetically and
        // silently drops the rest.
        final List<DropdownEntryInfo> entries = new ArrayList<>();
        for (final PlayerRef candidate : candidates) {
            if (entries.size() >= MAX_DROPDOWN_ENTRIES) break;
            entries.add(new DropdownEntryInfo(
                    LocalizableString.fromString(candidate.getUsername()),
                    candidate.getUuid().toString()));
        }

        // The invite row and the empty label are mutually exclusive, both driven by whether any
        // entry survived filtering.
        commandBuilder.set("#InviteInput.Entries", entries);
        commandBuilder.set("#InviteRowOuter.Visible", !entries.isEmpty());
        commandBuilder.set("#InviteEmptyLabel.Visible", entries.isEmpty());

        // When the dropdown is empty, pendingGuest is neither set nor replayed.
        if (!entries.isEmpty()) {
            // The entries are re-sent on every rebuild, so restore the remembered pick,
            // defaulting to the first candidate.
            if (this.pendingGuest.isEmpty()) {
                // The first candidate is also the first dropdown entry, because entries are filled
                // from candidates in order. A non-empty pendingGuest is replayed as it is until a
                // successful invite clears it.
                this.pendingGuest = candidates.get(0).getUuid().toString();
            }
            commandBuilder.set("#InviteInput.Value", this.pendingGuest);
        }
    }

    /**
     * Lists the online players who may be offered an invite, sorted case-insensitively by
     * username.
     */
    @Nonnull
    private List<PlayerRef> inviteCandidates(@Nonnull final Target target) {
        // The sect is looked up only on sect ground, with the same query resolve uses. With a null
        // sect, no one is filtered out for membership.
        final Sect sect = target.sectGround()
                ? SectManager.getSectHolding(this.world, this.chunkX, this.chunkZ)
                : null;
        // The online players are copied into a mutable list so they can be sorted and filtered in
        // place.
        final List<PlayerRef> online = new ArrayList<>(Universe.get().getPlayers());
        // Case-insensitive ordering puts "alice" before "Bob", where a plain string compare would
        // put "Bob" first.
        online.sort(Comparator.comparing(PlayerRef::getUsername, String.CASE_INSENSITIVE_ORDER));
        // Guests are held as UUID strings, so each candidate's UUID is converted with toString
        // before it is compared.
        online.removeIf(candidate ->
                target.guests().contains(candidate.getUuid().toString())          // already trusted
                        || (sect != null && sect.isMember(candidate.getUuid())));  // inside by allegiance
        return online;
    }

    // ── actions ────────────────────────────────────────────────────────────────────────────────

    @Override
    public void handleDataEvent(@Nonnull final Ref<EntityStore> ref,
                                @Nonnull final Store<EntityStore> store,
                                @Nonnull final LandEventData data) {
        // Events from a player reference that is no longer valid are dropped without a refresh.
        final PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;
        final UUID self = playerRef.getUuid();

        // A rule toggle is recognised by three things together: the boolean value, the action
        // name, and an action of "outsider" or "member".
        if (data.allowed != null && data.target != null
                && ("outsider".equals(data.action) || "member".equals(data.action))) {
            // An unrecognised action name changes nothing, but the refresh below still runs and
            // redraws the checkboxes from the stored rules.
            final LandAction action = LandAction.fromId(data.target);
            if (action != null) {
                // true edits the outsider set and false edits the member set.
                applyRuleChange(playerRef, self, "outsider".equals(data.action), action, data.allowed);
            }
            sendRefresh(store, ref);
            return;
        }

        // Dropdown ValueChanged events carry only the guest key, so their action is null. No
        // refresh is sent, because the client already shows the pick.
        if (data.action == null) {
            // A selection change: remember the pick so the next rebuild can replay it.
            if (data.guest != null) this.pendingGuest = data.guest;
            return;
        }

        // Unknown actions fall through to the default case and only trigger a refresh.
        switch (data.action) {
            case "seal"   -> applySeal(playerRef, self);
            // An invite uses the remembered dropdown pick, while a revoke uses the UUID string
            // bound to that row's remove button.
            case "invite" -> applyGuestChange(playerRef, self, true, this.pendingGuest);
            case "revoke" -> applyGuestChange(playerRef, self, false, data.target);
            default       -> {}
        }
        // Every handled action, whether it succeeded or not, ends in a redraw, so the page always
        // reflects the stored state.
        sendRefresh(store, ref);
    }

    /** Close the chunk to outsiders entirely and tell the editor how it went. */
    private void applySeal(@Nonnull final PlayerRef playerRef, @Nonnull final UUID self) {
        // This mirrors resolve's order: a building on the chunk takes the seal, otherwise the sect
        // hall does. Both are written with outsiders set to true and LandPermissions.NONE.
        final Sect sect = SectManager.getSectHolding(this.world, this.chunkX, this.chunkZ);
        if (sect != null) {
            final SectManager.Result result = sect.getBuildingAt(this.world, this.chunkX, this.chunkZ) != null
                    ? SectManager.setBuildingPermissions(self, this.world, this.chunkX, this.chunkZ,
                            true, LandPermissions.NONE)
                    : SectManager.setHallPermissions(self, this.world, this.chunkX, this.chunkZ,
                            true, LandPermissions.NONE);
            // Any result other than SUCCESS goes to SectMessages.sendError, and the sealed message
            // is not sent.
            if (result != SectManager.Result.SUCCESS) {
                // Report the failure in chat.
                SectMessages.sendError(playerRef, result);
                return;
            }
            playerRef.sendMessage(Text.of("server.cultivation.land.playerMsg.sealed"));
            return;
        }

        final Dwelling dwelling = DwellingManager.getDwellingAt(this.world, this.chunkX, this.chunkZ);
        // With neither a sect nor a dwelling on the chunk there is nothing to seal, so no message
        // is sent.
        if (dwelling == null) return;
        // Any dwelling result other than UPDATED is reported with the notYours message.
        if (DwellingManager.setPermissions(dwelling, self, true, LandPermissions.NONE)
                == DwellingManager.Result.UPDATED) {
            playerRef.sendMessage(Text.of("server.cultivation.land.playerMsg.sealed"));
        } else {
            playerRef.sendMessage(Text.of("server.cultivation.land.playerMsg.notYours"));
        }
    }

    /**
     * Reads the current outsider or member set from the same place resolve took it from. It
     * derives the new set with current.with(action, allowed) and writes the whole set back, then
     * reports the outcome in chat.
     */
    private void applyRuleChange(@Nonnull final PlayerRef playerRef, @Nonnull final UUID self,
                                 final boolean outsiders, @Nonnull final LandAction action,
                                 final boolean allowed) {
        final Sect sect = SectManager.getSectHolding(this.world, this.chunkX, this.chunkZ);
        if (sect != null) {
            final SectBuilding building = sect.getBuildingAt(this.world, this.chunkX, this.chunkZ);
            // The building-versus-hall choice here must match the one made in the write below, or
            // the edit would be based on the wrong set.
            final LandPermissions current = building != null
                    ? (outsiders ? building.getOutsiderPermissions() : building.getMemberPermissions())
                    : (outsiders ? sect.getHallOutsiderPermissions() : sect.getHallMemberPermissions());
            final LandPermissions updated = current.with(action, allowed);

            final SectManager.Result result = building != null
                    ? SectManager.setBuildingPermissions(self, this.world, this.chunkX, this.chunkZ,
                            outsiders, updated)
                    : SectManager.setHallPermissions(self, this.world, this.chunkX, this.chunkZ,
                            outsiders, updated);
            // On failure the method returns before reportRuleChange, so the editor sees only the
            // error.
            if (result != SectManager.Result.SUCCESS) {
                // Report the refusal in chat so the edit is answered, not swallowed.
                SectMessages.sendError(playerRef, result);
                return;
            }
            reportRuleChange(playerRef, outsiders, action, allowed);
            return;
        }

        final Dwelling dwelling = DwellingManager.getDwellingAt(this.world, this.chunkX, this.chunkZ);
        if (dwelling == null) return;
        // On a dwelling the member set is read whenever outsiders is false; the page sends such
        // events only where a member column is shown.
        final LandPermissions current =
                outsiders ? dwelling.getOutsiderPermissions() : dwelling.getMemberPermissions();
        final DwellingManager.Result result = DwellingManager.setPermissions(
                dwelling, self, outsiders, current.with(action, allowed));
        // Only NOT_OWNER is answered as a refusal; every other dwelling result is reported as the
        // requested change.
        if (result == DwellingManager.Result.NOT_OWNER) {
            playerRef.sendMessage(Text.of("server.cultivation.land.playerMsg.notYours"));
            return;
        }
        reportRuleChange(playerRef, outsiders, action, allowed);
    }

    /** Tell the editor which rule was flipped, for whom, and which way. */
    private static void reportRuleChange(@Nonnull final PlayerRef playerRef, final boolean outsiders,
                                         @Nonnull final LandAction action, final boolean allowed) {
        // The key is chosen from two flags, so there are four messages, for example outsiders with
        // allowed false gives ruleOutsiderOff.
        final String key = outsiders
                ? (allowed ? "server.cultivation.land.playerMsg.ruleOutsiderOn"
                : "server.cultivation.land.playerMsg.ruleOutsiderOff")
                : (allowed ? "server.cultivation.land.playerMsg.ruleMemberOn"
                : "server.cultivation.land.playerMsg.ruleMemberOff");
        // The action name is passed as a translated message, not a raw id, so it reads the same as
        // the row label.
        playerRef.sendMessage(Text.of(key).param("action", Text.of(action.getTranslationKey())));
    }

    private void applyGuestChange(@Nonnull final PlayerRef playerRef, @Nonnull final UUID self,
                                  final boolean add, @Nullable final String guestUuidString) {
        // An invite pressed before any pick gives an empty pendingGuest and is ignored here.
        if (guestUuidString == null || guestUuidString.isEmpty()) return;

        final UUID guest;
        try {
            // A string that is not a valid UUID aborts silently, and the caller's refresh still
            // runs.
            guest = UUID.fromString(guestUuidString);
        } catch (IllegalArgumentException ignored) {
            return;
        }

        // Sect-held chunks edit the sect's trust list; otherwise the dwelling's.
        final Sect sect = SectManager.getSectHolding(this.world, this.chunkX, this.chunkZ);
        // The sect trust calls take no chunk coordinates, so on sect ground the edit is made on
        // the sect's trust list rather than this chunk's.
        if (sect != null) {
            final SectManager.Result result = add
                    ? SectManager.trust(self, guest)
                    : SectManager.untrust(self, guest);
            if (result != SectManager.Result.SUCCESS) {
                SectMessages.sendError(playerRef, result);
                return;
            }
            announceGuest(playerRef, guest, add);
            // Clearing the pick lets the next rebuild default to the first remaining candidate,
            // since the invited player has now left the candidate list.
            if (add) this.pendingGuest = "";
            return;
        }

        final Dwelling dwelling = DwellingManager.getDwellingAt(this.world, this.chunkX, this.chunkZ);
        if (dwelling == null) return;
        final DwellingManager.Result result = add
                ? DwellingManager.trust(dwelling, self, guest)
                : DwellingManager.untrust(dwelling, self, guest);
        // NOT_OWNER gets the notYours message; every other result except UPDATED ends without any
        // message.
        if (result == DwellingManager.Result.NOT_OWNER) {
            playerRef.sendMessage(Text.of("server.cultivation.land.playerMsg.notYours"));
            return;
        }
        if (result == DwellingManager.Result.UPDATED) {
            announceGuest(playerRef, guest, add);
            if (add) this.pendingGuest = "";
        }
    }

    private static void announceGuest(@Nonnull final PlayerRef editor, @Nonnull final UUID guest,
                                      final boolean added) {
        // The guest is named by their live username when online; otherwise displayName falls back
        // to the leaderboard or a shortened id.
        final PlayerRef guestRef = Universe.get().getPlayer(guest);
        final Message guestName = guestRef != null && guestRef.isValid()
                ? Message.raw(guestRef.getUsername())
                : displayName(guest.toString());

        editor.sendMessage(Text.of(added
                ? "server.cultivation.land.playerMsg.trusted"
                : "server.cultivation.land.playerMsg.untrusted").param("player", guestName));

        // Only an online guest is told of the change, and the editor's current username is
        // included in that message.
        if (guestRef != null && guestRef.isValid()) {
            guestRef.sendMessage(Text.of(added
                    ? "server.cultivation.land.playerMsg.youWereTrusted"
                    : "server.cultivation.land.playerMsg.youWereUntrusted")
                    .param("player", editor.getUsername()));
        }
    }

    // ── plumbing ───────────────────────────────────────────────────────────────────────────────

    private void sendRefresh(@Nonnull final Store<EntityStore> store,
                             @Nonnull final Ref<EntityStore> ref) {
        // Fresh builders hold only this update, and the palette is looked up again so a change of
        // palette is honoured.
        final UICommandBuilder commandBuilder = new UICommandBuilder();
        final UIEventBuilder eventBuilder = new UIEventBuilder();
        refresh(commandBuilder, eventBuilder, store, ref, CultivationAPI.getPalette(store, ref));
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    @Nonnull
    private static Message buildingName(@Nullable final String typeId) {
        // A missing type id shows "-", and an unknown type shows the raw id instead of a
        // translation.
        if (typeId == null) return Message.raw("-");
        final SectBuildingType type = SectManager.getBuildingType(typeId);
        return type == null ? Message.raw(typeId) : Text.of(type.getTranslationKey());
    }

    /**
     * A readable name for a UUID: the leaderboard's recorded username first, then an online
     * player's name, else the first eight characters of the id.
     */
    @Nonnull
    private static Message displayName(final String uuidString) {
        // A malformed UUID string skips both lookups and falls straight to the shortened-id
        // message.
        try {
            final CultivationLeaderboard.Entry entry =
                    CultivationLeaderboard.get(UUID.fromString(uuidString));
            if (entry != null) return Message.raw(entry.username());
        } catch (IllegalArgumentException ignored) {}

        PlayerRef online = null;
        try {
            online = Universe.get().getPlayer(UUID.fromString(uuidString));
        } catch (IllegalArgumentException ignored) {}
        if (online != null && online.isValid()) {
            return Message.raw(online.getUsername());
        }
        // Ids longer than eight characters are cut: a 36-character UUID string shows its first 8.
        // A string of five characters is shown whole.
        return Text.of("server.customUI.cultivation.land.guestUnknown")
                .param("id", uuidString.length() > 8 ? uuidString.substring(0, 8) : uuidString);
    }

    /**
     * One codec for the whole console. The {@code @}-prefixed keys carry bound control values;
     * the others are fixed payloads set by the bindings.
     */
    public static class LandEventData {
        /** {@code "outsider"}, {@code "member"}, {@code "invite"}, {@code "revoke"} or {@code "seal"}. */
        static final String KEY_ACTION = "Action";
        /** A {@link LandAction} name for rule toggles, or a guest UUID for {@code "revoke"}. */
        static final String KEY_TARGET = "Target";
        /**
         * The @-prefixed keys receive the bound control values: the toggled checkbox's state and
         * the dropdown's selected id.
         */
        static final String KEY_ALLOWED = "@LandAllowed";
        static final String KEY_GUEST = "@LandGuest";

        /**
         * One codec covers every event the page sends; keys a binding does not send leave their
         * field at its default of null.
         */
        public static final BuilderCodec<LandEventData> CODEC = BuilderCodec
                .builder(LandEventData.class, LandEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                        (entry, s) -> entry.action = s, entry -> entry.action)
                .addField(new KeyedCodec<>(KEY_TARGET, Codec.STRING),
                        (entry, s) -> entry.target = s, entry -> entry.target)
                .addField(new KeyedCodec<>(KEY_ALLOWED, Codec.BOOLEAN),
                        (entry, b) -> entry.allowed = b, entry -> entry.allowed)
                .addField(new KeyedCodec<>(KEY_GUEST, Codec.STRING),
                        (entry, s) -> entry.guest = s, entry -> entry.guest)
                .build();

        /**
         * The fixed "outsider", "member", "invite", "revoke" or "seal" payload; it is null for
         * dropdown selection changes.
         */
        private String action;
        /**
         * Either the enum name of an action for a rule toggle, or a guest UUID string for a
         * revoke.
         */
        private String target;
        /**
         * Boxed so that an absent value stays null; handleDataEvent requires a non-null value
         * before treating an event as a rule toggle.
         */
        private Boolean allowed;
        /**
         * The dropdown's selected value, a player UUID string; only selection-change events fill
         * it.
         */
        private String guest;
    }
}
