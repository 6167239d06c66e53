/*
 * Renders a per-player quest log as an interactive custom page and turns button clicks into quest
 * actions. build appends the page document and calls refresh, which reads the player's quest
 * component via QuestManager, sorts its chains by bucketRank and rebuilds one row per chain, plus
 * step rows under expanded ones, binding each row button to an event carrying an action and the
 * chain id. handleDataEvent decodes that payload, updates page state or calls QuestManager, then
 * sendRefresh re-runs refresh into fresh builders. The status line, armed abandon target and
 * expanded set live on the page instance and persist across refreshes.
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
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.ECS.Components.CultivationQuestComponent;
import plugin.siren.Utils.Config.QuestConfig;
import plugin.siren.Utils.Quest.QuestChain;
import plugin.siren.Utils.Quest.QuestManager;
import plugin.siren.Utils.Quest.QuestProgress;
import plugin.siren.Utils.Quest.QuestRegistry;
import plugin.siren.Utils.Quest.QuestStep;
import plugin.siren.Utils.Text;

/**
 * The per-player quest log: one row per tracked chain, bucketed by state
 * (awaiting reward on top, then active, completed, abandoned), with expandable
 * step sublists and per-chain actions (retry a claim, abandon an active chain with a
 * two-click inline confirm). It mutates nothing but through {@link QuestManager}.
 */
public class QuestLogUIPage extends InteractiveCustomUIPage<QuestLogUIPage.QuestLogEventData> {

    /**
     * UI document paths: the page document is appended once in build, while the chain and step row
     * documents are appended once per row on every refresh, each resolved through
     * CultivationAPI.document with the current palette.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/QuestLogPage.ui";
    private static final String CHAIN_ROW_PATH = "Pages/Cultivation/QuestChainRow.ui";
    private static final String STEP_ROW_PATH = "Pages/Cultivation/QuestStepRow.ui";

    // Fallback colours used when the palette has no value for a semantic.
    private static final String POSITIVE_COLOR = "#5FBFA0";
    private static final String NEGATIVE_COLOR = "#D65C5C";
    private static final String MUTED_COLOR = "#B9A97E";
    private static final String ACCENT_COLOR = "#D9A63E";

    /** Status line, re-sent on every refresh. */
    private Message statusMessage = Message.empty();
    /** Semantic of {@link #statusMessage}, coloured against the current palette on refreshes. */
    private CultivationPalette.Semantic statusSemantic = CultivationPalette.Semantic.MUTED;

    /** The chain whose abandon awaits the confirming second click. */
    @Nullable
    private String armedAbandonChainId;

    /** Chains whose step sublist is currently expanded. */
    private final Set<String> expandedChainIds = new HashSet<>();

    /**
     * The page opens with the CanDismiss lifetime, and its incoming event payloads are decoded
     * with QuestLogEventData.CODEC into the object handed to handleDataEvent.
     */
    public QuestLogUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, QuestLogEventData.CODEC);
    }

    /**
     * The palette is read once here and used both to resolve the page document and to colour the
     * first refresh. The refresh button is bound only here; refresh binds the per-row buttons it
     * creates.
     */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref,
                      @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder,
                      @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RefreshButton",
                new EventData().append(QuestLogEventData.KEY_ACTION, QuestLogEventData.ACTION_REFRESH));

        refresh(commandBuilder, eventBuilder, store, ref, palette);
    }

    /**
     * Writes all dynamic content: status line, disabled and empty handling, and the chain list.
     * Both build and sendRefresh call it with their own builders; it returns before writing
     * anything when the entity has no valid PlayerRef.
     */
    private void refresh(@Nonnull UICommandBuilder commandBuilder,
                         @Nonnull UIEventBuilder eventBuilder,
                         @Nonnull Store<EntityStore> store,
                         @Nonnull Ref<EntityStore> ref,
                         @Nullable CultivationPalette palette) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        // The status line is written before the enabled check, so a claim or abandon outcome still
        // shows while the quest system is disabled.
        commandBuilder.set("#StatusLabel.TextSpans",
                statusMessage.color(CultivationPalette.hex(palette, statusSemantic, fallbackHex(statusSemantic))));

        // When quests are disabled, only the disabled label is shown and the method returns before
        // touching the chain list, so rows from an earlier refresh stay inside the hidden body.
        boolean active = QuestManager.isEnabled();
        commandBuilder.set("#DisabledLabel.Visible", !active);
        commandBuilder.set("#BodyScroll.Visible", active);
        if (!active) {
            commandBuilder.set("#DisabledLabel.TextSpans",
                    Text.of("server.customUI.cultivation.questLog.disabled"));
            return;
        }

        CultivationQuestComponent component = QuestManager.getIfPresent(store, ref);
        // The chains go into a new list, so sorting does not reorder the component's own
        // collection; a missing component gives an empty list and thus the empty-state label.
        List<QuestProgress> tracked = component == null ? new ArrayList<>() : new ArrayList<>(component.getChains());
        // List.sort is stable, so chains within one bucket keep the component's order. Example:
        // states completed, active, awaiting reward rank 2, 1, 0 and display as awaiting reward,
        // active, completed.
        tracked.sort(Comparator.comparingInt(QuestLogUIPage::bucketRank));

        // Clearing first makes the list rebuild from scratch, so repeated refreshes do not stack
        // duplicate rows and the row indices below start at zero.
        commandBuilder.clear("#ChainList");
        boolean hasChains = !tracked.isEmpty();
        commandBuilder.set("#ChainList.Visible", hasChains);
        commandBuilder.set("#EmptyLabel.Visible", !hasChains);
        if (!hasChains) {
            // Tells the player how often quest givers visit and how long they stay.
            QuestConfig config = QuestManager.config();
            // Config hours and minutes become milliseconds for formatDuration; for example 1.5
            // hours gives 1.5 × 3,600,000 = 5,400,000 ms and 30 minutes gives 1,800,000 ms, with
            // the float product truncated by the cast.
            long visitInterval = (long) (config.getGiverVisitIntervalHours() * 3_600_000f);
            long visitDuration = (long) (config.getGiverVisitDurationMinutes() * 60_000f);
            commandBuilder.set("#EmptyLabel.TextSpans",
                    Text.of("server.customUI.cultivation.questLog.empty")
                            .param("interval", QuestUiText.formatDuration(visitInterval))
                            .param("duration", QuestUiText.formatDuration(visitDuration)));
            return;
        }

        // Both row documents are resolved once per refresh and reused for every appended row.
        String rowDocument = CultivationAPI.document(palette, CHAIN_ROW_PATH);
        String stepDocument = CultivationAPI.document(palette, STEP_ROW_PATH);
        int index = 0;
        for (QuestProgress progress : tracked) {
            // Each append adds a child at the next position, and index tracks it so the selector
            // #ChainList[n] addresses the row just appended; this relies on the clear above having
            // emptied the list.
            commandBuilder.append("#ChainList", rowDocument);
            buildChainRow(commandBuilder, eventBuilder, "#ChainList[" + index + "]",
                    palette, progress, stepDocument);
            index++;
        }
    }

    /**
     * Fills one chain row addressed by rowSelector: name, status badge, optional completion and
     * site lines, visibility of the claim, abandon, confirm and expand controls, the step sublist
     * when expanded, and the event bindings. A chain id with no registry entry still gets a row,
     * showing the raw id as its name and never offering expansion, since the steps come from the
     * registry chain.
     */
    private void buildChainRow(@Nonnull UICommandBuilder commandBuilder,
                               @Nonnull UIEventBuilder eventBuilder,
                               @Nonnull String rowSelector,
                               @Nullable CultivationPalette palette,
                               @Nonnull QuestProgress progress,
                               @Nonnull String stepDocument) {
        String chainId = progress.getChainId();
        QuestChain chain = QuestRegistry.get(chainId);

        commandBuilder.set(rowSelector + " #ChainName.TextSpans",
                chain != null ? Text.of(chain.getNameKey()) : Message.raw(chainId));

        // classify picks the badge text and semantic; the same semantic also selects the fallback
        // colour, so the badge colour follows the chain state.
        Row rowState = classify(chain, progress);
        commandBuilder.set(rowSelector + " #StatusBadge.TextSpans",
                rowState.statusMessage()
                        .color(CultivationPalette.hex(palette, rowState.semantic(), fallbackHex(rowState.semantic()))));

        // The completion count line appears only once the chain has been completed at least once;
        // a count of zero hides it.
        boolean hasMeta = progress.getCompletionCount() > 0;
        commandBuilder.set(rowSelector + " #MetaLine.Visible", hasMeta);
        if (hasMeta) {
            commandBuilder.set(rowSelector + " #MetaLine.TextSpans",
                    Text.of("server.customUI.cultivation.questLog.completedCount")
                            .param("count", progress.getCompletionCount()));
        }

        // The site line shows only when a site world is set.
        boolean hasSite = progress.getSiteWorld() != null && !progress.getSiteWorld().isEmpty();
        commandBuilder.set(rowSelector + " #SiteLine.Visible", hasSite);
        if (hasSite) {
            commandBuilder.set(rowSelector + " #SiteLine.TextSpans",
                    Text.of("server.customUI.cultivation.questLog.siteLine")
                            .param("world", progress.getSiteWorld())
                            .param("x", progress.getSiteX())
                            .param("z", progress.getSiteZ()));
        }

        // State 2: awaiting reward.
        boolean claimable = progress.getState() == QuestProgress.STATE_AWAITING_REWARD;
        commandBuilder.set(rowSelector + " #ClaimButton.Visible", claimable);

        // Abandon is live only on an active chain (state 1) until armed; a claimable chain
        // shows it disabled. Once armed, the confirm button takes its place.
        boolean running = progress.getState() == QuestProgress.STATE_ACTIVE;
        // confirming holds only for the chain whose id matches the armed id and which is still
        // active; if the armed chain has left the active state, its row falls back to the normal
        // buttons.
        boolean confirming = running && chainId.equals(armedAbandonChainId);
        // Button matrix: active and unarmed shows an enabled Abandon; active and armed shows only
        // Confirm; awaiting reward shows a disabled Abandon beside Claim; completed, abandoned and
        // other states show neither.
        commandBuilder.set(rowSelector + " #AbandonButton.Visible", (running && !confirming) || claimable);
        commandBuilder.set(rowSelector + " #AbandonButton.Disabled", claimable);
        commandBuilder.set(rowSelector + " #ConfirmAbandonButton.Visible", confirming);

        // State 4: abandoned.
        boolean abandoned = progress.getState() == QuestProgress.STATE_ABANDONED;
        // Expansion needs a registry chain to list steps and is not offered for abandoned chains;
        // an id left in the expanded set for such a row simply renders collapsed.
        boolean expandable = chain != null && !abandoned;
        boolean expanded = expandable && expandedChainIds.contains(chainId);
        commandBuilder.set(rowSelector + " #ExpandButton.Visible", expandable && !expanded);
        commandBuilder.set(rowSelector + " #CollapseButton.Visible", expandable && expanded);
        commandBuilder.set(rowSelector + " #StepList.Visible", expanded);

        if (expanded) {
            String stepListSelector = rowSelector + " #StepList";
            // The step list is cleared so step indices start at zero and match stepIndex; chain is
            // non-null here because expanded implies expandable.
            commandBuilder.clear(stepListSelector);
            int stepIndex = 0;
            for (QuestStep step : chain.getSteps()) {
                commandBuilder.append(stepListSelector, stepDocument);
                buildStepRow(commandBuilder, stepListSelector + "[" + stepIndex + "]", palette,
                        step, stepIndex, progress);
                stepIndex++;
            }
        }

        // Every row button carries its chain id as the target.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #ExpandButton",
                new EventData()
                        .append(QuestLogEventData.KEY_ACTION, QuestLogEventData.ACTION_TOGGLE_EXPAND)
                        .append(QuestLogEventData.KEY_TARGET, chainId));
        // Expand and Collapse send the same toggle action; handleDataEvent flips membership in the
        // expanded set, so either button reverses the current state.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #CollapseButton",
                new EventData()
                        .append(QuestLogEventData.KEY_ACTION, QuestLogEventData.ACTION_TOGGLE_EXPAND)
                        .append(QuestLogEventData.KEY_TARGET, chainId));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #ClaimButton",
                new EventData()
                        .append(QuestLogEventData.KEY_ACTION, QuestLogEventData.ACTION_CLAIM)
                        .append(QuestLogEventData.KEY_TARGET, chainId));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #AbandonButton",
                new EventData()
                        .append(QuestLogEventData.KEY_ACTION, QuestLogEventData.ACTION_ABANDON)
                        .append(QuestLogEventData.KEY_TARGET, chainId));
        // Confirm carries the chain id as well, and handleDataEvent acts on it only when that id
        // matches the armed one.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, rowSelector + " #ConfirmAbandonButton",
                new EventData()
                        .append(QuestLogEventData.KEY_ACTION, QuestLogEventData.ACTION_CONFIRM_ABANDON)
                        .append(QuestLogEventData.KEY_TARGET, chainId));
    }

    /**
     * Display state of one step row, derived in buildStepRow from the chain state and its current
     * step index.
     */
    private enum StepState {DONE, CURRENT, LOCKED}

    /**
     * Writes one step row: a one-based numbered summary and a status label coloured by step state.
     * For an active chain at step index 2 with four steps, indices 0 and 1 are DONE, 2 is CURRENT
     * and 3 is LOCKED, shown as steps 1 to 4.
     */
    private static void buildStepRow(@Nonnull UICommandBuilder commandBuilder,
                                     @Nonnull String rowSelector,
                                     @Nullable CultivationPalette palette,
                                     @Nonnull QuestStep step,
                                     int stepIndex,
                                     @Nonnull QuestProgress progress) {
        commandBuilder.set(rowSelector + " #StepSummary.TextSpans",
                Text.of("server.customUI.cultivation.questLog.stepLine")
                        .param("number", stepIndex + 1)
                        .param("summary", QuestUiText.stepSummary(step)));

        // Completed (3) and awaiting-reward (2) chains have every step done.
        StepState state;
        if (progress.getState() == QuestProgress.STATE_COMPLETED || progress.getState() == QuestProgress.STATE_AWAITING_REWARD) {
            state = StepState.DONE;
        } else if (stepIndex < progress.getStepIndex()) {
            state = StepState.DONE;
        } else if (stepIndex == progress.getStepIndex()) {
            state = StepState.CURRENT;
        } else {
            state = StepState.LOCKED;
        }

        // The three switches map the same state to label key, palette semantic and fallback
        // colour; a new StepState value needs a case in each, since these enum switch expressions
        // have no default and must be exhaustive.
        String statusKey = switch (state) {
            case DONE -> "server.customUI.cultivation.questLog.step.done";
            case CURRENT -> "server.customUI.cultivation.questLog.step.current";
            case LOCKED -> "server.customUI.cultivation.questLog.step.locked";
        };
        CultivationPalette.Semantic semantic = switch (state) {
            case DONE -> CultivationPalette.Semantic.POSITIVE;
            case CURRENT -> CultivationPalette.Semantic.ACCENT;
            case LOCKED -> CultivationPalette.Semantic.MUTED;
        };
        String fallback = switch (state) {
            case DONE -> POSITIVE_COLOR;
            case CURRENT -> ACCENT_COLOR;
            case LOCKED -> MUTED_COLOR;
        };
        commandBuilder.set(rowSelector + " #StepStatus.TextSpans",
                Text.of(statusKey).color(CultivationPalette.hex(palette, semantic, fallback)));
    }

    /** The row's composed status line plus the semantic it should be coloured with. */
    private record Row(@Nonnull Message statusMessage, @Nonnull CultivationPalette.Semantic semantic) {
    }

    /** States: 1 active, 2 awaiting reward, 3 completed, 4 abandoned, anything else not started. */
    @Nonnull
    private static Row classify(@Nullable QuestChain chain, @Nonnull QuestProgress progress) {
        // Maps the stored state code to badge text and semantic; awaiting-reward and completed
        // chains read as positive, while active, abandoned and unrecognised states stay muted.
        return switch (progress.getState()) {
            case QuestProgress.STATE_ACTIVE -> new Row(Text.of("server.customUI.cultivation.questLog.status.inProgress"),
                    CultivationPalette.Semantic.MUTED);
            case QuestProgress.STATE_AWAITING_REWARD -> new Row(Text.of("server.customUI.cultivation.questLog.status.awaitingReward"),
                    CultivationPalette.Semantic.POSITIVE);
            case QuestProgress.STATE_COMPLETED -> {
                if (chain != null && chain.isRepeatable()) {
                    // Repeatable completed chains show a cooldown. Example: 2 hours gives
                    // 7,200,000 ms; completed at time T, readyAt is T + 7,200,000, so at T +
                    // 1,200,000 the remaining 6,000,000 ms shows as on cooldown, while at or after
                    // readyAt the badge reads ready again.
                    long cooldownMillis = (long) (chain.getCooldownHours() * 3_600_000f);
                    long readyAt = progress.getCompletedMillis() + cooldownMillis;
                    long remaining = readyAt - System.currentTimeMillis();
                    if (remaining > 0) {
                        yield new Row(Text.of("server.customUI.cultivation.questLog.status.onCooldown")
                                .param("time", QuestUiText.formatDuration(remaining)),
                                CultivationPalette.Semantic.MUTED);
                    }
                    yield new Row(Text.of("server.customUI.cultivation.questLog.status.readyAgain"),
                            CultivationPalette.Semantic.POSITIVE);
                }
                // Non-repeatable chains, and completed chains missing from the registry, get the
                // plain completed badge.
                yield new Row(Text.of("server.customUI.cultivation.questLog.status.completed"),
                        CultivationPalette.Semantic.POSITIVE);
            }
            case QuestProgress.STATE_ABANDONED -> new Row(Text.of("server.customUI.cultivation.questLog.status.abandoned"),
                    CultivationPalette.Semantic.MUTED);
            default -> new Row(Text.of("server.customUI.cultivation.questLog.status.notStarted"),
                    CultivationPalette.Semantic.MUTED);
        };
    }

    /** Bucket order: awaitingReward, active, completed (incl. cooling down), abandoned, then others. */
    private static int bucketRank(@Nonnull QuestProgress progress) {
        // Lower ranks sort first in refresh; any state code outside the four known ones ranks 4
        // and sinks to the bottom.
        return switch (progress.getState()) {
            case QuestProgress.STATE_AWAITING_REWARD -> 0;
            case QuestProgress.STATE_ACTIVE -> 1;
            case QuestProgress.STATE_COMPLETED -> 2;
            case QuestProgress.STATE_ABANDONED -> 3;
            default -> 4;
        };
    }

    /**
     * Handles one decoded click. Exactly one branch of the chain below runs, each changing only
     * page state or calling QuestManager, and every path past the player check ends with a full
     * refresh, including unknown actions and those without a target.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref,
                                @Nonnull Store<EntityStore> store,
                                @Nonnull QuestLogEventData data) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        String action = data.action;
        String chainId = data.target;
        if (QuestLogEventData.ACTION_TOGGLE_EXPAND.equals(action) && chainId != null) {
            // remove reports whether the id was present, so a present id is removed (collapse) and
            // an absent one added (expand). Toggling leaves any armed abandon untouched.
            if (!expandedChainIds.remove(chainId)) {
                expandedChainIds.add(chainId);
            }
        } else if (QuestLogEventData.ACTION_CLAIM.equals(action) && chainId != null) {
            // Claiming disarms a pending abandon, then records the retryRewards outcome as the
            // status line.
            armedAbandonChainId = null;
            applyResult(Action.CLAIM, QuestManager.retryRewards(store, ref, chainId));
        } else if (QuestLogEventData.ACTION_ABANDON.equals(action) && chainId != null) {
            // The first abandon click only arms the chain and shows a hint; QuestManager is not
            // called until the confirm click. Clicking Abandon on another chain moves the arming
            // to that chain.
            armedAbandonChainId = chainId;
            setStatus(Text.of("server.customUI.cultivation.questLog.abandonHint"),
                    CultivationPalette.Semantic.NEGATIVE);
        } else if (QuestLogEventData.ACTION_CONFIRM_ABANDON.equals(action) && chainId != null) {
            // Disarm first, so a confirm acts at most once and only on the armed chain.
            String armed = armedAbandonChainId;
            armedAbandonChainId = null;
            // A confirm whose target differs from the armed id, or that arrives with nothing
            // armed, causes only the disarm and the refresh.
            if (chainId.equals(armed)) {
                applyResult(Action.ABANDON, QuestManager.abandon(store, ref, chainId));
            }
        } else {
            // Refresh (and anything unknown) disarms a pending confirmation.
            armedAbandonChainId = null;
        }
        // Sends the rebuilt state so the new status line, arming and expansion show at once.
        sendRefresh(store, ref);
    }

    /** Which mutation a result is about, for composing its status line. */
    private enum Action {CLAIM, ABANDON}

    /** Sets the status line for a claim/abandon outcome. */
    private void applyResult(@Nonnull Action action, @Nonnull QuestManager.Result result) {
        // The key is built from the action name in lower case; for example CLAIM with SUCCESS
        // gives server.customUI.cultivation.questLog.result.claim.success.
        String base = "server.customUI.cultivation.questLog.result."
                + action.name().toLowerCase(Locale.ROOT) + ".";
        Message message = switch (action) {
            case CLAIM -> switch (result) {
                case SUCCESS -> Text.of(base + "success");
                case PARTIAL -> Text.of(base + "partial");
                case DISABLED -> Text.of(base + "disabled");
                case UNKNOWN_CHAIN -> Text.of(base + "unknownChain");
                case NOTHING_TO_RETRY -> Text.of(base + "nothingToRetry");
                default -> Text.of(base + "success");
            };
            case ABANDON -> switch (result) {
                case SUCCESS -> Text.of(base + "success");
                case DISABLED -> Text.of(base + "disabled");
                case NOT_ACTIVE -> Text.of(base + "notActive");
                case AWAITING_REWARD -> Text.of(base + "awaitingReward");
                default -> Text.of(base + "success");
            };
        };
        // The colour semantic depends only on the result: SUCCESS is positive, PARTIAL muted, and
        // every other result negative, whichever action produced it.
        CultivationPalette.Semantic semantic = switch (result) {
            case SUCCESS -> CultivationPalette.Semantic.POSITIVE;
            case PARTIAL -> CultivationPalette.Semantic.MUTED;
            default -> CultivationPalette.Semantic.NEGATIVE;
        };
        setStatus(message, semantic);
    }

    /**
     * Stores message and semantic together; they reach the player on the next refresh, not here.
     */
    private void setStatus(@Nonnull Message message, @Nonnull CultivationPalette.Semantic semantic) {
        statusMessage = message;
        statusSemantic = semantic;
    }

    @Nonnull
    private static String fallbackHex(@Nonnull CultivationPalette.Semantic semantic) {
        // Maps a semantic to its fallback colour; ACCENT and HEADING share one, and any semantic
        // not listed gets the muted colour.
        return switch (semantic) {
            case POSITIVE -> POSITIVE_COLOR;
            case NEGATIVE -> NEGATIVE_COLOR;
            case ACCENT, HEADING -> ACCENT_COLOR;
            default -> MUTED_COLOR;
        };
    }

    /**
     * Fills fresh builders through refresh with the palette as it is now and sends them as an
     * update to the open page; the page document is not appended again.
     */
    private void sendRefresh(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        refresh(commandBuilder, eventBuilder, store, ref, CultivationAPI.getPalette(store, ref));
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    /** Routed data payload: {@code Action} and the chain {@code Target} it applies to. */
    public static class QuestLogEventData {
        /**
         * Payload key names; the row and refresh bindings append values under these keys and the
         * codec reads them back by the same names.
         */
        static final String KEY_ACTION = "Action";
        static final String KEY_TARGET = "Target";

        static final String ACTION_REFRESH = "refresh";
        static final String ACTION_TOGGLE_EXPAND = "toggleExpand";
        static final String ACTION_CLAIM = "claim";
        static final String ACTION_ABANDON = "abandon";
        static final String ACTION_CONFIRM_ABANDON = "confirmAbandon";

        /**
         * Decodes the Action and Target string fields of a payload into a new instance; in
         * handleDataEvent a null target sends any row action to the disarming fallback branch.
         */
        public static final BuilderCodec<QuestLogEventData> CODEC = BuilderCodec.builder(
                        QuestLogEventData.class, QuestLogEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                        (d, v) -> d.action = v, d -> d.action)
                .addField(new KeyedCodec<>(KEY_TARGET, Codec.STRING),
                        (d, v) -> d.target = v, d -> d.target)
                .build();

        /**
         * Both fields are read directly by handleDataEvent: the action is compared against the
         * ACTION_ constants and the target is used as a chain id.
         */
        private String action;
        private String target;
    }
}
