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
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Campaign.Campaign;
import plugin.siren.Utils.Campaign.CampaignManager;
import plugin.siren.Utils.Campaign.CampaignProgress;
import plugin.siren.Utils.Campaign.CampaignRegistry;
import plugin.siren.Utils.Campaign.Chapter;
import plugin.siren.Utils.Text;

/**
 * Campaign progression page.
 *
 * <p>For every {@linkplain CampaignRegistry registered} campaign it shows the name, a status
 * badge (Not started / In Progress / Completed - derived from the persisted
 * {@link CampaignProgress}), an outline of the {@linkplain Chapter chapters} with each one's
 * current state, and a "Begin" button so a player can start a campaign from the page.
 *
 * <p>The page is purely a display + dispatch layer: progression itself lives in
 * {@link CampaignManager}, which a click calls with the viewing player as {@code ref}.
 * Text uses the {@code server.customUI.cultivation.campaignLog} key namespace.
 */
public class CampaignLogUIPage extends InteractiveCustomUIPage<CampaignLogUIPage.CampaignLogEventData> {

    private static final String DOCUMENT_PATH = "Pages/Cultivation/CampaignLogPage.ui";
    private static final String CAMPAIGN_ROW_PATH = "Pages/Cultivation/CampaignRow.ui";
    private static final String CHAPTER_ROW_PATH = "Pages/Cultivation/CampaignChapterRow.ui";

    /** Fallback colors used when the palette does not resolve a tone. */
    private static final String POSITIVE_COLOR = "#5FBFA0";
    private static final String MUTED_COLOR = "#B9A97E";

    private static final String ACCENT_COLOR = "#D9A63E";

    /* Transient status line (set by applyResult; empty while idle) + its tone. */
    private Message statusMessage = Message.empty();
    private CultivationPalette.Semantic statusSemantic = CultivationPalette.Semantic.MUTED;

    public CampaignLogUIPage(@Nonnull PlayerRef playerRef) {
        // Incoming event payloads are decoded with CampaignLogEventData.CODEC into the fields read
        // by handleDataEvent.
        super(playerRef, CustomPageLifetime.CanDismiss, CampaignLogEventData.CODEC);
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
            @Nonnull UICommandBuilder commandBuilder,
            @Nonnull UIEventBuilder eventBuilder,
            @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        // Refresh is bound only here. refresh() adds only the per-row Begin bindings, so the
        // Refresh button keeps this single binding across repaints.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RefreshButton",
                new EventData().append(CampaignLogEventData.KEY_ACTION,
                        CampaignLogEventData.ACTION_REFRESH));

        refresh(commandBuilder, eventBuilder, store, ref, palette);
    }

    /**
     * Populates progress-dependent widgets (the campaign list plus the transient status line).
     * The structure (title, labels, Refresh button) is static in the document, so this path can
     * run again after an action.
     *
     * <p>{@code palette} flavors the status line and the row documents; it may be {@code null},
     * in which case the hardcoded fallback colors apply.
     */
    private void refresh(@Nonnull UICommandBuilder commandBuilder,
            @Nonnull UIEventBuilder eventBuilder,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nullable CultivationPalette palette) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        // If the player reference is missing or invalid, nothing dynamic is written. The list and
        // status line keep whatever they last showed.
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        // Render the transient status line in its outcome tone (per statusSemantic).
        commandBuilder.set("#StatusLabel.TextSpans",
                statusMessage.color(CultivationPalette.hex(palette, statusSemantic,
                        fallbackHex(statusSemantic))));

        boolean enabled = CampaignManager.isEnabled();
        // Both visibilities are written on every pass so that toggling the master switch between
        // repaints flips the view back correctly.
        commandBuilder.set("#DisabledLabel.Visible", !enabled);
        commandBuilder.set("#BodyScroll.Visible", enabled);
        if (!enabled) {
            commandBuilder.set("#DisabledLabel.TextSpans",
                    Text.of("server.customUI.cultivation.campaignLog.disabled"));
            return;
        }

        List<Campaign> campaigns = CampaignRegistry.all();
        // Clearing first keeps a repaint from stacking new rows after the old ones, which would
        // also shift the indexed selectors.
        commandBuilder.clear("#CampaignList");
        boolean hasCampaigns = !campaigns.isEmpty();
        // As with the disabled view, both widgets are set every time so the list and the empty
        // notice never show together after a repaint.
        commandBuilder.set("#CampaignList.Visible", hasCampaigns);
        commandBuilder.set("#EmptyLabel.Visible", !hasCampaigns);
        if (!hasCampaigns) {
            commandBuilder.set("#EmptyLabel.TextSpans",
                    Text.of("server.customUI.cultivation.campaignLog.empty"));
            return;
        }

        // One appended row per campaign, so the document stays count-agnostic.
        String rowDocument = CultivationAPI.document(palette, CAMPAIGN_ROW_PATH);
        String chapterRowDocument = CultivationAPI.document(palette, CHAPTER_ROW_PATH);
        // This tracks the child position in #CampaignList, which was just cleared, so the nth
        // appended row is "#CampaignList[n]".
        int index = 0;
        for (Campaign campaign : campaigns) {
            // Let the manager advance the current chapter before its state is rendered.
            CampaignManager.tryUnlockCurrentChapter(store, ref, campaign.getId());
            // Each row is appended before it is filled, because buildCampaignRow addresses it by
            // its position in #CampaignList.
            commandBuilder.append("#CampaignList", rowDocument);
            buildCampaignRow(commandBuilder, eventBuilder, "#CampaignList[" + index + "]",
                    store, ref, palette, campaign, chapterRowDocument);
            index++;
        }
    }

    /** Fills one campaign row: name, status badge, chapter outline, and the Begin button. */
    private void buildCampaignRow(@Nonnull UICommandBuilder commandBuilder,
            @Nonnull UIEventBuilder eventBuilder,
            @Nonnull String rowSelector,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nullable CultivationPalette palette,
            @Nonnull Campaign campaign,
            @Nonnull String chapterRowDocument) {
        commandBuilder.set(rowSelector + " #CampaignName.TextSpans",
                Text.of(campaign.getNameKey()));

        CampaignProgress progress = CampaignManager.getProgress(store, ref, campaign.getId());
        boolean started = progress != null;
        // A null progress means not started. Only STATE_COMPLETED counts as completed, and any
        // other stored state shows as In Progress.
        boolean completed = started && progress.getState() == CampaignProgress.STATE_COMPLETED;

        commandBuilder.set(rowSelector + " #StatusBadge.TextSpans",
                Text.of(completed ? "server.customUI.cultivation.campaignLog.status.completed"
                        : started ? "server.customUI.cultivation.campaignLog.status.inProgress"
                                : "server.customUI.cultivation.campaignLog.status.notStarted")
                        .color(CultivationPalette.hex(palette,
                                completed ? CultivationPalette.Semantic.POSITIVE
                                        : CultivationPalette.Semantic.MUTED,
                                completed ? POSITIVE_COLOR : MUTED_COLOR)));

        // Begin is shown only for campaigns not yet started, and disabled while the
        // CampaignManager master switch is off.
        boolean canBegin = !started && CampaignManager.isEnabled();
        // Visibility and enablement are set separately. A not-started campaign always shows the
        // button, and canBegin only greys it out.
        commandBuilder.set(rowSelector + " #BeginButton.Visible", !started);
        commandBuilder.set(rowSelector + " #BeginButton.Disabled", !canBegin);

        /* One row per chapter, cloned into the row's ChapterList group. */
        int currentChapterIndex = started ? progress.getCurrentChapterIndex() : -1;
        String chapterListSelector = rowSelector + " #ChapterList";
        // The same applies here: the chapter list is emptied so chapter i lands at "[i]" on every
        // repaint.
        commandBuilder.clear(chapterListSelector);
        List<Chapter> chapters = campaign.getChapters();
        for (int i = 0; i < chapters.size(); i++) {
            commandBuilder.append(chapterListSelector, chapterRowDocument);
            buildChapterRow(commandBuilder, store, ref,
                    chapterListSelector + "[" + i + "]", palette,
                    chapters.get(i), i, currentChapterIndex, completed);
        }

        // Every row carries its own campaign id in the event, so the handler needs no
        // row-to-campaign mapping. The binding is added even when the button is hidden.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating,
                rowSelector + " #BeginButton",
                new EventData()
                        .append(CampaignLogEventData.KEY_ACTION, CampaignLogEventData.ACTION_BEGIN)
                        .append(CampaignLogEventData.KEY_TARGET, campaign.getId()));
    }

    /**
     * Fills one row of a campaign's chapter outline (see {@link #CHAPTER_ROW_PATH}): the
     * numbered name + a state (complete / current / realm-locked / not reached) in its palette
     * tone.
     */
    private void buildChapterRow(@Nonnull UICommandBuilder commandBuilder,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull String rowSelector,
            @Nullable CultivationPalette palette,
            @Nonnull Chapter chapter,
            int chapterIndex,
            int currentChapterIndex,
            boolean campaignCompleted) {
        // Chapter numbers are 1-based for display, so index 0 shows as 1.
        commandBuilder.set(rowSelector + " #ChapterTitle.TextSpans",
                Text.of("server.customUI.cultivation.campaignLog.chapterLine")
                        .param("number", chapterIndex + 1)
                        .param("title", Text.of(chapter.getNameKey())));

        // Chapter state is derivable without a cursor: below the pointer is done, the pointer row
        // is the current one, everything after is not reached - unless the campaign is completed.
        String statusKey;
        CultivationPalette.Semantic semantic;
        String fallback;
        // A completed campaign marks every chapter complete regardless of the pointer. When the
        // campaign is not started the pointer is -1, so neither test matches and every chapter
        // falls through to "not reached".
        if (campaignCompleted || chapterIndex < currentChapterIndex) {
            statusKey = "server.customUI.cultivation.campaignLog.chapter.complete";
            semantic = CultivationPalette.Semantic.POSITIVE;
            fallback = POSITIVE_COLOR;
        } else if (chapterIndex == currentChapterIndex) {
            // A current chapter whose realm gate the player has not reached yet reads as locked.
            int realmOrdinal = realmOrdinalOf(store, ref);
            // Without a CultivationComponent the ordinal is 0. In that case only chapters with a
            // minimum ordinal of 0 show as current, and any higher gate shows as locked.
            boolean realmMet = realmOrdinal >= chapter.getMinRealmOrdinal();
            if (!realmMet) {
                statusKey = "server.customUI.cultivation.campaignLog.chapter.lockedRealm";
                semantic = CultivationPalette.Semantic.NEGATIVE;
                fallback = "#D65C5C";
            } else {
                statusKey = "server.customUI.cultivation.campaignLog.chapter.current";
                semantic = CultivationPalette.Semantic.ACCENT;
                fallback = ACCENT_COLOR;
            }
        } else {
            statusKey = "server.customUI.cultivation.campaignLog.chapter.notReached";
            semantic = CultivationPalette.Semantic.MUTED;
            fallback = MUTED_COLOR;
        }

        Message statusMessage = Text.of(statusKey);
        // This test depends on the key suffix, which only the realm-locked branch above produces.
        // Renaming that key would silently drop the realm parameter.
        if (statusKey.endsWith("lockedRealm")) {
            // Name the required realm in the locked status.
            CultivationRealm required = CultivationRealm.get(chapter.getMinRealmOrdinal());
            statusMessage = statusMessage.param("realm", Text.of(required.getTranslationKey()));
        }

        commandBuilder.set(rowSelector + " #ChapterStatus.TextSpans",
                statusMessage.color(CultivationPalette.hex(palette, semantic, fallback)));
    }

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
            @Nonnull CampaignLogEventData data) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        // A Begin event without a campaign id starts nothing and only repaints. Any action other
        // than Begin, including a missing one, is treated as a Refresh. The comparison is made on
        // the constant, so a null action does not throw.
        if (CampaignLogEventData.ACTION_BEGIN.equals(data.action) && data.target != null) {
            // The result is stored before the repaint so the new status line is part of the same
            // update. It stays on screen through later Refresh clicks until another Begin result
            // replaces it.
            applyResult(CampaignManager.start(store, ref, data.target));
        }
        // Repaint list + status line (also handles a Refresh click).
        sendRefresh(store, ref);
    }

    /**
     * Sets the transient status line's message + semantic from a start result. {@code SUCCESS} is a
     * positive tone; every other outcome is a negative tone.
     */
    private void applyResult(@Nonnull CampaignManager.Result result) {
        String prefix = "server.customUI.cultivation.campaignLog.result.begin.";
        // This enum switch has no default, so adding a Result constant without a case here fails
        // to compile.
        Message message = switch (result) {
            case SUCCESS -> Text.of(prefix + "success");
            case DISABLED -> Text.of(prefix + "disabled");
            case UNKNOWN_CAMPAIGN -> Text.of(prefix + "unknownCampaign");
            case NO_COMPONENT -> Text.of(prefix + "noComponent");
            case ALREADY_ACTIVE -> Text.of(prefix + "alreadyActive");
            case ALREADY_COMPLETED -> Text.of(prefix + "alreadyCompleted");
            case REALM_TOO_LOW -> Text.of(prefix + "realmTooLow");
            case VETOED -> Text.of(prefix + "vetoed");
            case NOTHING_TO_DO -> Text.of(prefix + "nothingToDo");
        };
        // Every outcome other than SUCCESS, including NOTHING_TO_DO, is shown in the negative
        // tone.
        CultivationPalette.Semantic semantic = result == CampaignManager.Result.SUCCESS
                ? CultivationPalette.Semantic.POSITIVE : CultivationPalette.Semantic.NEGATIVE;
        statusMessage = message;
        statusSemantic = semantic;
    }

    /**
     * The hardcoded fallback color for a semantic tone, used when the palette does not resolve
     * one. Semantics without a dedicated color fall through to {@link #MUTED_COLOR}.
     */
    @Nonnull
    private static String fallbackHex(@Nonnull CultivationPalette.Semantic semantic) {
        // MUTED and any semantic not listed fall through to the muted color.
        return switch (semantic) {
            case POSITIVE -> POSITIVE_COLOR;
            case NEGATIVE -> "#D65C5C";
            case ACCENT, HEADING -> ACCENT_COLOR;
            default -> MUTED_COLOR;
        };
    }

    /**
     * Rebuilds and pushes the list + status line after a click. Goes through
     * {@link #sendUpdate(UICommandBuilder, UIEventBuilder, boolean)} - the static title/buttons
     * don't change between renders.
     */
    private void sendRefresh(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        refresh(commandBuilder, eventBuilder, store, ref,
                CultivationAPI.getPalette(store, ref));
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    private static int realmOrdinalOf(@Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref) {
        CultivationComponent cultivation = store.getComponent(ref,
                CultivationComponent.getComponentType());
        // A missing component is treated as ordinal 0, the lowest realm, and does not block
        // rendering.
        return cultivation == null ? 0 : cultivation.getRealm().ordinal();
    }

    /**
     * Event payload for {@link CampaignLogUIPage}. {@code Target} rides only on Begin, naming the
     * campaign id.
     */
    public static class CampaignLogEventData {

        static final String KEY_ACTION = "Action";
        static final String KEY_TARGET = "Target";

        static final String ACTION_REFRESH = "refresh";
        static final String ACTION_BEGIN = "begin";

        public static final BuilderCodec<CampaignLogEventData> CODEC = BuilderCodec
                .<CampaignLogEventData> builder(CampaignLogEventData.class, CampaignLogEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                        (e, s) -> e.action = s, e -> e.action)
                .addField(new KeyedCodec<>(KEY_TARGET, Codec.STRING),
                        (e, s) -> e.target = s, e -> e.target)
                .build();

        /**
         * This is null when the event has no Action key, and handleDataEvent then treats the event
         * as a Refresh.
         */
        private String action;
        /** Campaign id the button acts on (Begin); {@code null} for Refresh. */
        private String target;
    }
}
