/*
 * Renders and drives a quest-giver dialog page for one quest chain. build loads the UI document,
 * binds every button to an action string and calls refresh, which looks up the chain, resolves the
 * player's situation into one DialogState through resolveState, hides every optional widget and
 * hands off to exactly one render method. Button presses arrive in handleDataEvent as
 * QuestDialogEventData; accept, turn-in, continue and choose first pass the nearLiveGiver distance
 * check, then each action calls its QuestManager operation and turns the returned Result into a
 * coloured status message. Each action then ends in sendRefresh, which re-renders with freshOpen
 * false, so the afterward line advances only on build. The last status message and its colour
 * persist in the page between renders.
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
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3dc;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationQuestComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Quest.QuestChain;
import plugin.siren.Utils.Quest.QuestGiverManager;
import plugin.siren.Utils.Quest.QuestManager;
import plugin.siren.Utils.Quest.QuestProgress;
import plugin.siren.Utils.Quest.QuestRegistry;
import plugin.siren.Utils.Quest.QuestStep;
import plugin.siren.Utils.Text;

/**
 * The quest-giver's dialog - narrative panel, the requirement checklist, and the action that
 * fits the quest's current state:
 *
 * <pre>
 *  Offer                 -> Accept / Decline plus the step summary
 *  Active, turn-in step  -> Turn In (enabled when all met) + the colour-coded checklist
 *  Active, speak step    -> Continue
 *  Active, other step    -> progress gauge
 *  Active, dialog choice -> one button per option
 *  Awaiting reward       -> Claim
 *  Completed             -> the afterward, read-only, cycling a five-line pool
 *  On cooldown           -> remaining-time countdown
 *  Realm too low         -> the locked hint naming the required realm
 * </pre>
 *
 * <p>Accept, turn-in, continue and choose re-check that the player is within interact radius
 * of the giver's current visit; without a live visit those actions fail.
 */
public class QuestDialogUIPage extends InteractiveCustomUIPage<QuestDialogUIPage.QuestDialogEventData> {

    /** Fallback accents for positive, negative and muted text when the palette gives none. */
    private static final String POSITIVE_COLOR = "#5FBFA0";
    /**
     * Besides fallbackHex, the turn-in checklist passes POSITIVE_COLOR and NEGATIVE_COLOR directly
     * as the per-row fallback, so changing them affects both the status label and the requirement
     * rows.
     */
    private static final String NEGATIVE_COLOR = "#D65C5C";
    private static final String MUTED_COLOR = "#B9A97E";

    /** Afterward lines are read in order across reopens, cycling the pool. */
    private static final int AFTERWARD_POOL_SIZE = 5;

    /** Fixed objective/choice row counts in the document - unused ones are hidden. */
    private static final int MAX_STEP_LINES = 6;
    /**
     * Used by build to bind exactly ChoiceButton0 to ChoiceButton3, and by hideEverything and
     * renderAwaitingChoice; a choice step with more options than this shows only the first four,
     * and MAX_STEP_LINES likewise caps the offer summary and turn-in checklist at six rows each.
     */
    private static final int MAX_CHOICE_OPTIONS = 4;

    /**
     * The chain this page is bound to for its whole life; it is the registry lookup key, the id
     * passed to every QuestManager call and the giver-visit key, and it may carry a "namespace:"
     * prefix that suffixOf strips when building translation keys.
     */
    private final String chainId;
    /** Result text of the last action, shown in the status label on every rebuild. */
    private Message statusMessage = Message.empty();
    /**
     * Starts as an empty muted message, so a freshly opened dialog shows no status until an action
     * sets one through setStatus.
     */
    private CultivationPalette.Semantic statusSemantic = CultivationPalette.Semantic.MUTED;

    /**
     * The page may be dismissed by the player, and incoming button events are decoded with
     * QuestDialogEventData.CODEC into the fields read by handleDataEvent.
     */
    public QuestDialogUIPage(@Nonnull PlayerRef playerRef, @Nonnull String chainId) {
        super(playerRef, CustomPageLifetime.CanDismiss, QuestDialogEventData.CODEC);
        this.chainId = chainId;
    }

    /** Opens the dialog for the given chain. */
    public static void open(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                            @Nonnull PlayerRef playerRef, @Nonnull String chainId) {
        // Opening silently does nothing if the player reference is no longer valid or the entity
        // has no Player component; the caller gets no signal either way.
        if (!playerRef.isValid()) {
            return;
        }
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) {
            return;
        }
        // Each open creates a new page instance, so statusMessage starts empty again; the first
        // render goes through build with freshOpen true.
        player.getPageManager().openCustomPage(ref, store, new QuestDialogUIPage(playerRef, chainId));
    }

    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        // The palette is read once and used both to load the document and for the first refresh;
        // refresh accepts a null palette and falls back to the hard-coded colours.
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        // Every button sends its verb under KEY_ACTION. sendRefresh later passes a new empty
        // UIEventBuilder, so these bindings are declared only here and must cover every button any
        // state can show.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#AcceptButton",
                new EventData().append(QuestDialogEventData.KEY_ACTION, QuestDialogEventData.ACTION_ACCEPT));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#DeclineButton",
                new EventData().append(QuestDialogEventData.KEY_ACTION, QuestDialogEventData.ACTION_DECLINE));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#TurnInButton",
                new EventData().append(QuestDialogEventData.KEY_ACTION, QuestDialogEventData.ACTION_TURN_IN));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ContinueButton",
                new EventData().append(QuestDialogEventData.KEY_ACTION, QuestDialogEventData.ACTION_CONTINUE));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ClaimButton",
                new EventData().append(QuestDialogEventData.KEY_ACTION, QuestDialogEventData.ACTION_CLAIM));
        // Re-renders the page without acting, e.g. to update the cooldown countdown.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#RefreshButton",
                new EventData().append(QuestDialogEventData.KEY_ACTION, QuestDialogEventData.ACTION_REFRESH));
        // Each choice button also sends its own index as a string under KEY_OPTION, e.g.
        // ChoiceButton2 sends Option "2", which handleDataEvent parses back into the chosen
        // option.
        for (int i = 0; i < MAX_CHOICE_OPTIONS; i++) {
            eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ChoiceButton" + i,
                    new EventData().append(QuestDialogEventData.KEY_ACTION, QuestDialogEventData.ACTION_CHOOSE)
                            .append(QuestDialogEventData.KEY_OPTION, String.valueOf(i)));
        }

        // freshOpen true here is what lets renderAfterward advance the afterward cycle; refreshes
        // after actions pass false.
        refresh(commandBuilder, store, ref, palette, true);
    }

    // -- State resolution --------------------------------------------------------------

    /** Every state the dialog can present, resolved from the chain catalogue + the player's component. */
    private enum DialogState {
        /**
         * Reached for both the DISABLED and CHAIN_DISABLED gate results.
         */
        DISABLED,
        LOCKED_REALM,
        OFFER,
        ACTIVE_INCOMPLETE,
        /**
         * Chosen for any active TurnInItems step whether or not the items are held;
         * renderActiveTurnIn decides per requirement whether the Turn In button is enabled.
         */
        ACTIVE_TURN_IN_READY,
        AWAITING_CHOICE,
        AWAITING_REWARD,
        COOLDOWN,
        AFTERWARD
    }

    /**
     * gate holds a fixed ALREADY_ACTIVE or AWAITING_REWARD for the two progress states and the
     * real canAccept result otherwise; of the renderers, only renderOffer reads it.
     */
    private record Resolved(@Nonnull DialogState state, @Nonnull QuestChain chain,
                            @Nullable QuestProgress progress, @Nonnull QuestManager.Result gate) {
    }

    @Nonnull
    private Resolved resolveState(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                  @Nonnull QuestChain chain) {
        // A player without the quest component yields null progress and falls through to the gate,
        // with a null component passed to canAccept.
        CultivationQuestComponent quest = QuestManager.getIfPresent(store, ref);
        QuestProgress progress = quest == null ? null : quest.getChain(chainId);

        // Progress state 1: active.
        if (progress != null && progress.getState() == QuestProgress.STATE_ACTIVE) {
            // If the step index has no step, none of the instanceof checks match, so the state
            // becomes ACTIVE_INCOMPLETE and renderActiveIncomplete then shows the disabled text.
            QuestStep step = chain.getStep(progress.getStepIndex());
            DialogState state;
            if (step instanceof QuestStep.TurnInItems) {
                state = DialogState.ACTIVE_TURN_IN_READY;
            } else if (step instanceof QuestStep.DialogChoiceStep) {
                state = DialogState.AWAITING_CHOICE;
            } else {
                // Speak and counted steps: continue prompt or progress gauge.
                state = DialogState.ACTIVE_INCOMPLETE;
            }
            return new Resolved(state, chain, progress, QuestManager.Result.ALREADY_ACTIVE);
        }
        // Progress state 2: awaiting reward.
        if (progress != null && progress.getState() == QuestProgress.STATE_AWAITING_REWARD) {
            return new Resolved(DialogState.AWAITING_REWARD, chain, progress,
                    QuestManager.Result.AWAITING_REWARD);
        }

        // No active/pending progress: score the gate. A completed chain that cannot be taken
        // again scores ALREADY_COMPLETED - the read-only afterward scene.
        QuestManager.Result gate = QuestManager.canAccept(quest, chain, realmOrdinalOf(store, ref));
        // Gate results without a case of their own, including SUCCESS and for example MAX_CHAINS,
        // land in OFFER; renderOffer then enables Accept only for SUCCESS.
        DialogState state = switch (gate) {
            case DISABLED, CHAIN_DISABLED -> DialogState.DISABLED;
            case REALM_TOO_LOW -> DialogState.LOCKED_REALM;
            case ON_COOLDOWN -> DialogState.COOLDOWN;
            case ALREADY_COMPLETED -> DialogState.AFTERWARD;
            default -> DialogState.OFFER;
        };
        return new Resolved(state, chain, progress, gate);
    }

    // -- Rendering ---------------------------------------------------------------------

    private void refresh(@Nonnull UICommandBuilder commandBuilder, @Nonnull Store<EntityStore> store,
                         @Nonnull Ref<EntityStore> ref, @Nullable CultivationPalette palette, boolean freshOpen) {
        // Without a valid PlayerRef nothing is written at all, not even the status label.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }

        // Status of the last action, coloured by its outcome.
        commandBuilder.set("#StatusLabel.TextSpans",
                statusMessage.color(CultivationPalette.hex(palette, statusSemantic, fallbackHex(statusSemantic))));

        // The chain is looked up again on each refresh; an id missing from the registry shows the
        // raw id as the title, the disabled narrative and no buttons, so the player can only
        // dismiss the page.
        QuestChain chain = QuestRegistry.get(chainId);
        if (chain == null) {
            commandBuilder.set("#TitleLabel.TextSpans", Message.raw(chainId));
            commandBuilder.set("#NarrativeLabel.TextSpans", Text.of("server.customUI.cultivation.questDialog.disabled"));
            hideEverything(commandBuilder);
            return;
        }

        // Titled by the quest's own name key.
        commandBuilder.set("#TitleLabel.TextSpans", Text.of(chain.getNameKey()));

        // The state is resolved fresh from the component on each render, so the page follows
        // changes made by QuestManager or elsewhere without holding any quest state of its own.
        Resolved resolved = resolveState(store, ref, chain);
        // Must run before the state renderer: renderers only switch widgets on, and whatever the
        // previous render showed would otherwise stay visible.
        hideEverything(commandBuilder);
        switch (resolved.state()) {
            case DISABLED -> renderDisabled(commandBuilder);
            case LOCKED_REALM -> renderLockedRealm(commandBuilder, chain);
            case OFFER -> renderOffer(commandBuilder, chain, resolved.gate());
            case ACTIVE_INCOMPLETE -> renderActiveIncomplete(commandBuilder, store, ref, chain, resolved.progress());
            case ACTIVE_TURN_IN_READY -> renderActiveTurnIn(commandBuilder, store, ref, chain,
                    resolved.progress(), palette);
            case AWAITING_CHOICE -> renderAwaitingChoice(commandBuilder, chain, resolved.progress());
            case AWAITING_REWARD -> renderAwaitingReward(commandBuilder, chain);
            case COOLDOWN -> renderCooldown(commandBuilder, chain, resolved.progress());
            case AFTERWARD -> renderAfterward(commandBuilder, chain, resolved.progress(), freshOpen);
        }
    }

    /** Hides every group/row/button so a state renderer only switches on (hide-then-show rule). */
    private static void hideEverything(@Nonnull UICommandBuilder commandBuilder) {
        // Only groups and buttons are hidden here; the individual StepLine and ReqLine rows and
        // the Disabled flags are set by the renderers each time they show their group, and
        // NarrativeLabel is overwritten by every renderer.
        commandBuilder.set("#StepSummaryGroup.Visible", false);
        commandBuilder.set("#ProgressGroup.Visible", false);
        commandBuilder.set("#RequirementGroup.Visible", false);
        commandBuilder.set("#ChoiceGroup.Visible", false);
        commandBuilder.set("#AcceptButton.Visible", false);
        commandBuilder.set("#DeclineButton.Visible", false);
        commandBuilder.set("#TurnInButton.Visible", false);
        commandBuilder.set("#ContinueButton.Visible", false);
        commandBuilder.set("#ClaimButton.Visible", false);
        for (int i = 0; i < MAX_CHOICE_OPTIONS; i++) {
            commandBuilder.set("#ChoiceButton" + i + ".Visible", false);
        }
    }

    private static void renderDisabled(@Nonnull UICommandBuilder commandBuilder) {
        commandBuilder.set("#NarrativeLabel.TextSpans", Text.of("server.customUI.cultivation.questDialog.disabled"));
    }

    private void renderLockedRealm(@Nonnull UICommandBuilder commandBuilder, @Nonnull QuestChain chain) {
        // The locked hint names the chain's minimum realm by passing that realm's translation key
        // as the "realm" parameter of the chain's lockedRealm dialog key.
        CultivationRealm required = CultivationRealm.get(chain.getMinRealmOrdinal());
        commandBuilder.set("#NarrativeLabel.TextSpans", Text.of(dialogStateKey(chainId, "lockedRealm"))
                .param("realm", Text.of(required.getTranslationKey())));
    }

    private void renderOffer(@Nonnull UICommandBuilder commandBuilder, @Nonnull QuestChain chain,
                             @Nonnull QuestManager.Result gate) {
        // Any gate other than SUCCESS that reached OFFER gets the maxChains notice added to the
        // offer text and a visible but disabled Accept button; Decline always stays usable.
        boolean canAccept = gate == QuestManager.Result.SUCCESS;
        Message offer = Text.of(dialogStateKey(chainId, "offer"));
        if (!canAccept) {
            offer = offer.insert(Text.of("server.customUI.cultivation.questDialog.maxChains"));
        }
        commandBuilder.set("#NarrativeLabel.TextSpans", offer);

        commandBuilder.set("#StepSummaryGroup.Visible", true);
        List<QuestStep> steps = chain.getSteps();
        // Rows are numbered from 1; e.g. a three-step chain fills StepLine0 to StepLine2 as steps
        // 1, 2 and 3 and hides StepLine3 to StepLine5, while steps beyond the sixth are not
        // listed.
        for (int i = 0; i < MAX_STEP_LINES; i++) {
            String row = "#StepLine" + i;
            boolean used = i < steps.size();
            commandBuilder.set(row + ".Visible", used);
            if (used) {
                commandBuilder.set(row + ".TextSpans", Text.of("server.customUI.cultivation.questDialog.stepLine")
                        .param("number", i + 1)
                        .param("summary", QuestUiText.stepSummary(steps.get(i))));
            }
        }

        commandBuilder.set("#AcceptButton.Visible", true);
        commandBuilder.set("#AcceptButton.Disabled", !canAccept);
        commandBuilder.set("#DeclineButton.Visible", true);
    }

    private void renderActiveIncomplete(@Nonnull UICommandBuilder commandBuilder,
                                        @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                        @Nonnull QuestChain chain, @Nullable QuestProgress progress) {
        // Defensive: resolveState only picks this state with non-null progress, but a null here
        // renders the disabled text instead of failing.
        if (progress == null) {
            renderDisabled(commandBuilder);
            return;
        }
        QuestStep step = chain.getStep(progress.getStepIndex());
        if (step == null) {
            commandBuilder.set("#NarrativeLabel.TextSpans", Text.of("server.customUI.cultivation.questDialog.disabled"));
            return;
        }
        commandBuilder.set("#NarrativeLabel.TextSpans", Text.of(step.dialogKey()));

        // Speak steps need no counter; the player advances them with Continue, which goes through
        // QuestManager.speak.
        if (step instanceof QuestStep.Speak) {
            commandBuilder.set("#ContinueButton.Visible", true);
            return;
        }

        // Counted steps show a progress gauge.
        commandBuilder.set("#ProgressGroup.Visible", true);
        // Clamping keeps the bar between 0 and 1: a target of 0 is treated as 1, and progress is
        // held within 0 and the target, e.g. progress 3 of target 10 gives 0.3 and "3 / 10", while
        // progress 12 of target 10 shows 1.0 and "10 / 10".
        int target = Math.max(1, step.target());
        int current = Math.min(target, Math.max(0, progress.getStepProgress()));
        commandBuilder.set("#ProgressBar.Value", (float) current / target);
        commandBuilder.set("#ProgressLabel.TextSpans", Text.of("server.customUI.cultivation.questDialog.progress")
                .param("current", current).param("target", target));
    }

    private void renderActiveTurnIn(@Nonnull UICommandBuilder commandBuilder,
                                    @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                    @Nonnull QuestChain chain, @Nullable QuestProgress progress,
                                    @Nullable CultivationPalette palette) {
        // Re-reads the step instead of trusting the resolved state, so a step that is not
        // TurnInItems renders the disabled text.
        QuestStep step = progress == null ? null : chain.getStep(progress.getStepIndex());
        if (!(step instanceof QuestStep.TurnInItems turnIn)) {
            renderDisabled(commandBuilder);
            return;
        }
        commandBuilder.set("#NarrativeLabel.TextSpans", Text.of(turnIn.dialogKey()));
        commandBuilder.set("#RequirementGroup.Visible", true);

        List<QuestStep.ItemRequirement> requirements = turnIn.requirements();
        boolean allSatisfied = true;
        for (int i = 0; i < MAX_STEP_LINES; i++) {
            String row = "#ReqLine" + i;
            boolean used = i < requirements.size();
            commandBuilder.set(row + ".Visible", used);
            if (!used) {
                continue;
            }
            QuestStep.ItemRequirement requirement = requirements.get(i);
            int need = requirement.amount();
            // Held count is capped at the needed amount, so the label never shows more than
            // required: need 5, holding 8 shows 5/5 in the positive colour; holding 2 shows 2/5 in
            // the negative colour and leaves Turn In disabled.
            int have = Math.min(need, QuestManager.countHeld(store, ref, requirement.itemId()));
            boolean ok = have >= need;
            // Starts true, so a turn-in step with no requirements enables the button at once.
            allSatisfied &= ok;
            commandBuilder.set(row + ".TextSpans", Text.of("server.customUI.cultivation.questDialog.turnInRequirement")
                    .param("have", have).param("need", need)
                    .param("item", QuestUiText.itemName(requirement.itemId()))
                    .color(CultivationPalette.hex(palette,
                            ok ? CultivationPalette.Semantic.POSITIVE : CultivationPalette.Semantic.NEGATIVE,
                            ok ? POSITIVE_COLOR : NEGATIVE_COLOR)));
        }

        commandBuilder.set("#TurnInButton.Visible", true);
        // The button state is only a hint for the player; the actual item check happens in
        // QuestManager.turnIn when the action arrives.
        commandBuilder.set("#TurnInButton.Disabled", !allSatisfied);
    }

    private void renderAwaitingChoice(@Nonnull UICommandBuilder commandBuilder, @Nonnull QuestChain chain,
                                      @Nullable QuestProgress progress) {
        QuestStep step = progress == null ? null : chain.getStep(progress.getStepIndex());
        if (!(step instanceof QuestStep.DialogChoiceStep choice)) {
            renderDisabled(commandBuilder);
            return;
        }
        commandBuilder.set("#NarrativeLabel.TextSpans", Text.of(choice.dialogKey()));
        commandBuilder.set("#ChoiceGroup.Visible", true);

        // Button labels are set through the Text property here, unlike the TextSpans used for
        // labels elsewhere; buttons beyond the option count stay hidden.
        List<String> options = choice.optionLabelKeys();
        for (int i = 0; i < MAX_CHOICE_OPTIONS; i++) {
            String button = "#ChoiceButton" + i;
            boolean used = i < options.size();
            commandBuilder.set(button + ".Visible", used);
            if (used) {
                commandBuilder.set(button + ".Text", Text.of(options.get(i)));
            }
        }
    }

    private void renderAwaitingReward(@Nonnull UICommandBuilder commandBuilder, @Nonnull QuestChain chain) {
        // Claim calls QuestManager.retryRewards, the only path shown for leaving this state from
        // the dialog.
        commandBuilder.set("#NarrativeLabel.TextSpans", Text.of(dialogStateKey(chainId, "awaitingReward")));
        commandBuilder.set("#ClaimButton.Visible", true);
    }

    private void renderCooldown(@Nonnull UICommandBuilder commandBuilder, @Nonnull QuestChain chain,
                                @Nullable QuestProgress progress) {
        long remainingMillis = 0L;
        if (progress != null) {
            // Cooldown hours become milliseconds as a float product, e.g. 1.5 hours is 5,400,000
            // ms; completed at T and opened at T plus 1,800,000 leaves 3,600,000 ms. A past ready
            // time clamps to 0, and null progress shows 0.
            long readyAt = progress.getCompletedMillis() + (long) (chain.getCooldownHours() * 3_600_000f);
            remainingMillis = Math.max(0L, readyAt - System.currentTimeMillis());
        }
        // The countdown is computed only when rendering, so it changes on screen only when Refresh
        // or another action re-renders the page.
        commandBuilder.set("#NarrativeLabel.TextSpans", Text.of(dialogStateKey(chainId, "cooldown"))
                .param("time", QuestUiText.formatDuration(remainingMillis)));
    }

    private void renderAfterward(@Nonnull UICommandBuilder commandBuilder, @Nonnull QuestChain chain,
                                 @Nullable QuestProgress progress, boolean freshOpen) {
        // floorMod keeps the index within 0 to 4 even for out-of-range stored values, e.g. 7
        // becomes 2 and -1 becomes 4; no progress always shows line0.
        int index = progress == null ? 0 : Math.floorMod(progress.getFlavorIndex(), AFTERWARD_POOL_SIZE);
        commandBuilder.set("#NarrativeLabel.TextSpans", Text.of(afterwardLineKey(chainId, index)));
        // Advance the cycle only on a real open, not on refreshes after an action.
        if (freshOpen && progress != null) {
            progress.setFlavorIndex((index + 1) % AFTERWARD_POOL_SIZE);
        }
    }

    // -- Action handling ---------------------------------------------------------------

    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull QuestDialogEventData data) {
        // Events from a player whose reference is gone are dropped without a re-render.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        // Comparisons below call equals on the constants, so a null or unknown action matches
        // nothing, needs no giver and only re-renders the page.
        String action = data.action;

        // State-advancing actions need the player next to the live giver.
        boolean needsGiver = QuestDialogEventData.ACTION_ACCEPT.equals(action)
                || QuestDialogEventData.ACTION_TURN_IN.equals(action)
                || QuestDialogEventData.ACTION_CONTINUE.equals(action)
                || QuestDialogEventData.ACTION_CHOOSE.equals(action);
        // Claim, decline and refresh are not gated.
        if (needsGiver && !nearLiveGiver(store, ref)) {
            // On failure the action is not attempted; the status explains why and the page
            // re-renders before returning.
            setStatus(Text.of("server.customUI.cultivation.questDialog.giverGone"),
                    CultivationPalette.Semantic.NEGATIVE);
            sendRefresh(store, ref);
            return;
        }

        if (QuestDialogEventData.ACTION_ACCEPT.equals(action)) {
            applyResult(Action.ACCEPT, QuestManager.accept(store, ref, chainId));
        } else if (QuestDialogEventData.ACTION_DECLINE.equals(action)) {
            // Decline only sets a status; it changes no quest state and does not close the page.
            setStatus(Text.of("server.customUI.cultivation.questDialog.result.declined"),
                    CultivationPalette.Semantic.MUTED);
        } else if (QuestDialogEventData.ACTION_TURN_IN.equals(action)) {
            applyResult(Action.TURN_IN, QuestManager.turnIn(store, ref, chainId));
        } else if (QuestDialogEventData.ACTION_CONTINUE.equals(action)) {
            applyResult(Action.CONTINUE, QuestManager.speak(store, ref, chainId));
        } else if (QuestDialogEventData.ACTION_CLAIM.equals(action)) {
            applyResult(Action.CLAIM, QuestManager.retryRewards(store, ref, chainId));
        } else if (QuestDialogEventData.ACTION_CHOOSE.equals(action)) {
            // The option arrives as text from the choice button binding, normally "0" to "3".
            int chosen;
            try {
                chosen = Integer.parseInt(data.option);
            } catch (NumberFormatException ex) {
                // Integer.parseInt also throws NumberFormatException for a null string, so an
                // absent option reaches this catch as well.
                chosen = -1; // missing or unparseable option index
            }
            applyResult(Action.CHOOSE, QuestManager.chooseOption(store, ref, chainId, chosen));
        }
        // "refresh" (countdown re-render) falls through to the rebuild below.
        sendRefresh(store, ref);
    }

    /**
     * True only when this chain's giver has a current visit in the player's world and the player
     * is within interact radius of it (horizontal distance).
     */
    private boolean nearLiveGiver(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // Each missing piece returns false, the world, the chain's current giver visit in that
        // world or the player's transform, so gated actions fail closed.
        World world = store.getExternalData().getWorld();
        if (world == null) {
            return false;
        }
        QuestGiverManager.GiverSnapshot visit = QuestGiverManager.getVisit(world.getName(), chainId);
        if (visit == null) {
            return false;
        }
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) {
            return false;
        }
        Vector3dc position = transform.getPosition();
        // Only x and z are compared, so height difference is ignored; squared distances avoid a
        // square root, e.g. radius 6 allows dx 3, dz 5 (34 at most 36) but not dx 4, dz 5 (41).
        double dx = position.x() - visit.x();
        double dz = position.z() - visit.z();
        int radius = QuestManager.config().getGiverInteractRadiusBlocks();
        // The radius is widened to double before squaring, so large configured radii cannot
        // overflow int.
        return dx * dx + dz * dz <= (double) radius * radius;
    }

    /** The verb whose {@link QuestManager.Result} is shown in the status label. */
    private enum Action {
        /**
         * The lower-cased constant name becomes the key segment in resultMessage, so TURN_IN
         * produces "turn_in"; renaming a constant changes its translation keys.
         */
        ACCEPT, TURN_IN, CONTINUE, CLAIM, CHOOSE
    }

    /**
     * Colour follows the outcome: SUCCESS is positive, PARTIAL muted and every other result
     * negative; the message is only stored and appears on the following refresh.
     */
    private void applyResult(@Nonnull Action action, @Nonnull QuestManager.Result result) {
        Message message = resultMessage(action, result);
        CultivationPalette.Semantic semantic = switch (result) {
            case SUCCESS -> CultivationPalette.Semantic.POSITIVE;
            case PARTIAL -> CultivationPalette.Semantic.MUTED;
            default -> CultivationPalette.Semantic.NEGATIVE;
        };
        setStatus(message, semantic);
    }

    @Nonnull
    private static Message resultMessage(@Nonnull Action action, @Nonnull QuestManager.Result result) {
        // Flat keys: "<prefix><verb>.<outcome>".
        String prefix = "server.customUI.cultivation.questDialog.result."
                + action.name().toLowerCase(Locale.ROOT) + ".";
        // Keys are built as prefix plus outcome, e.g. ACCEPT with REALM_TOO_LOW gives
        // "server.customUI.cultivation.questDialog.result.accept.realmTooLow"; results without a
        // case of their own under a verb use that verb's success key.
        return switch (action) {
            case ACCEPT -> switch (result) {
                case DISABLED, CHAIN_DISABLED -> Text.of(prefix + "disabled");
                case REALM_TOO_LOW -> Text.of(prefix + "realmTooLow");
                case ON_COOLDOWN -> Text.of(prefix + "onCooldown");
                case ALREADY_COMPLETED -> Text.of(prefix + "alreadyCompleted");
                case SUCCESS -> Text.of(prefix + "success");
                case UNKNOWN_CHAIN -> Text.of(prefix + "unknownChain");
                case NO_COMPONENT -> Text.of(prefix + "noComponent");
                case ALREADY_ACTIVE -> Text.of(prefix + "alreadyActive");
                case AWAITING_REWARD -> Text.of(prefix + "awaitingReward");
                case MAX_CHAINS -> Text.of(prefix + "maxChains");
                case VETOED -> Text.of(prefix + "vetoed");
                case SITE_UNAVAILABLE -> Text.of(prefix + "siteUnavailable");
                default -> Text.of(prefix + "success");
            };
            case TURN_IN -> switch (result) {
                case DISABLED -> Text.of(prefix + "disabled");
                case SUCCESS -> Text.of(prefix + "success");
                case PARTIAL -> Text.of(prefix + "partial");
                case UNKNOWN_CHAIN -> Text.of(prefix + "unknownChain");
                case NOT_ACTIVE -> Text.of(prefix + "notActive");
                case WRONG_STEP -> Text.of(prefix + "wrongStep");
                case INSUFFICIENT_ITEMS -> Text.of(prefix + "insufficientItems");
                default -> Text.of(prefix + "success");
            };
            case CONTINUE -> switch (result) {
                case DISABLED -> Text.of(prefix + "disabled");
                case SUCCESS -> Text.of(prefix + "success");
                case PARTIAL -> Text.of(prefix + "partial");
                case UNKNOWN_CHAIN -> Text.of(prefix + "unknownChain");
                case NOT_ACTIVE -> Text.of(prefix + "notActive");
                case WRONG_STEP -> Text.of(prefix + "wrongStep");
                default -> Text.of(prefix + "success");
            };
            case CLAIM -> switch (result) {
                case DISABLED -> Text.of(prefix + "disabled");
                case SUCCESS -> Text.of(prefix + "success");
                case PARTIAL -> Text.of(prefix + "partial");
                case UNKNOWN_CHAIN -> Text.of(prefix + "unknownChain");
                case NOTHING_TO_RETRY -> Text.of(prefix + "nothingToRetry");
                default -> Text.of(prefix + "success");
            };
            case CHOOSE -> switch (result) {
                case DISABLED -> Text.of(prefix + "disabled");
                case SUCCESS -> Text.of(prefix + "success");
                case PARTIAL -> Text.of(prefix + "partial");
                case UNKNOWN_CHAIN -> Text.of(prefix + "unknownChain");
                case NOT_ACTIVE -> Text.of(prefix + "notActive");
                case WRONG_STEP -> Text.of(prefix + "wrongStep");
                case INVALID_OPTION -> Text.of(prefix + "invalidOption");
                default -> Text.of(prefix + "success");
            };
        };
    }

    /**
     * Stores the message and colour for the next refresh; nothing is sent to the client here.
     */
    private void setStatus(@Nonnull Message message, @Nonnull CultivationPalette.Semantic semantic) {
        this.statusMessage = message;
        this.statusSemantic = semantic;
    }

    /** Fallback accent for the status label when the palette could not be read. */
    @Nonnull
    private static String fallbackHex(@Nonnull CultivationPalette.Semantic semantic) {
        // Only POSITIVE and NEGATIVE have their own fallback; every other semantic uses the muted
        // colour.
        return switch (semantic) {
            case POSITIVE -> POSITIVE_COLOR;
            case NEGATIVE -> NEGATIVE_COLOR;
            default -> MUTED_COLOR;
        };
    }

    private void sendRefresh(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // A new builder carries only the dynamic updates; the palette is read again so colour
        // changes apply, and freshOpen false keeps the afterward line from advancing.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        refresh(commandBuilder, store, ref, CultivationAPI.getPalette(store, ref), false);
        sendUpdate(commandBuilder, new UIEventBuilder(), false);
    }

    // -- Helpers -----------------------------------------------------------------------

    /** Realm ordinal of the player, 0 when there is no cultivation component. */
    private static int realmOrdinalOf(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // A player without a cultivation component is treated as the lowest realm ordinal when the
        // gate is scored.
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        return cultivation == null ? 0 : cultivation.getRealm().ordinal();
    }

    /** {@code "server.cultivation.quest.<suffix>.dialog.<state>"}. */
    @Nonnull
    private static String dialogStateKey(@Nonnull String chainId, @Nonnull String state) {
        // E.g. chain id "mod:herb_path" with state "offer" gives
        // "server.cultivation.quest.herb_path.dialog.offer".
        return "server.cultivation.quest." + suffixOf(chainId) + ".dialog." + state;
    }

    /** {@code "server.cultivation.quest.<suffix>.afterward.line<index>"}. */
    @Nonnull
    private static String afterwardLineKey(@Nonnull String chainId, int index) {
        // The index comes from renderAfterward within 0 to 4, so the keys used are line0 to line4.
        return "server.cultivation.quest." + suffixOf(chainId) + ".afterward.line" + index;
    }

    @Nonnull
    private static String suffixOf(@Nonnull String chainId) {
        // Only the first colon splits: "a:b:c" yields "b:c", and an id without a colon is used
        // whole.
        int colon = chainId.indexOf(':');
        return colon < 0 ? chainId : chainId.substring(colon + 1);
    }

    /**
     * Loaded in build through CultivationAPI.document together with the palette; the element ids
     * set throughout this class must exist in that document.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/QuestDialogPage.ui";

    // -- Event data --------------------------------------------------------------------

    /** Incoming event data: action verb + optional dialog-choice option index. */
    public static class QuestDialogEventData {
        /**
         * The same constants name the keys in the build bindings and in CODEC, so the two stay in
         * step.
         */
        static final String KEY_ACTION = "Action";
        static final String KEY_OPTION = "Option";

        static final String ACTION_REFRESH = "refresh";
        static final String ACTION_ACCEPT = "accept";
        static final String ACTION_DECLINE = "decline";
        static final String ACTION_TURN_IN = "turnIn";
        static final String ACTION_CONTINUE = "continue";
        static final String ACTION_CLAIM = "claim";
        static final String ACTION_CHOOSE = "choose";

        /**
         * Both fields decode as strings; the option index stays text until handleDataEvent parses
         * it.
         */
        public static final BuilderCodec<QuestDialogEventData> CODEC = BuilderCodec.<QuestDialogEventData>builder(
                QuestDialogEventData.class, QuestDialogEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING),
                        (e, s) -> e.action = s, e -> e.action)
                .addField(new KeyedCodec<>(KEY_OPTION, Codec.STRING),
                        (e, s) -> e.option = s, e -> e.option)
                .build();

        /**
         * A field the codec does not set keeps Java's null default, which handleDataEvent
         * tolerates for both action and option.
         */
        private String action;
        private String option;
    }
}
