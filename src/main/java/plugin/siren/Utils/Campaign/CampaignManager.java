/*
 * Drives each player's campaign progress from a few entry points that all meet in completeStep and
 * settle. start creates the record and calls tryUnlockCurrentChapter; creditKill, visit and choose
 * each advance the current step; completeStep announces the next step or, after the last one,
 * calls settle. settle pays rewards bit by bit, then closes the chapter and calls
 * tryUnlockCurrentChapter again, so one action can run through several empty chapters. Two pieces
 * of static state are shared: the component type set by init, which must run first, and the
 * AT_FIGURE set, which limits figure notices to one per approach.
 */
package plugin.siren.Utils.Campaign;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CampaignEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationCampaignComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Config.CampaignConfig;
import plugin.siren.Utils.Quest.QuestManager;
import plugin.siren.Utils.Quest.QuestReward;
import plugin.siren.Utils.Quest.QuestStep;
import plugin.siren.Utils.Text;

/**
 * Runs the campaigns: starting one, beginning each chapter once its realm gate is met and its
 * figure placed, and advancing the chapter's steps from what the player does - slaying NPCs whose
 * role matches a slay step's prefix ({@link #creditKill}), standing by the chapter's figure to hand
 * over a turn-in or to report ({@link #visit}), and answering a choice there ({@link #choose}).
 * A chapter's rewards are paid when its last step is done (a reward that cannot land yet is retried
 * later); then the next chapter waits for its own gate, and after the last one the campaign is complete.
 */
public final class CampaignManager {

    /** Outcome of starting a campaign (and of answering a choice). */
    public enum Result {
        SUCCESS,
        DISABLED,
        UNKNOWN_CAMPAIGN,
        NO_COMPONENT,
        ALREADY_ACTIVE,
        ALREADY_COMPLETED,
        REALM_TOO_LOW,
        /**
         * Returned when a pre-start listener rejects the start; no progress is recorded.
         */
        VETOED,
        /**
         * Also returned when the campaign has no chapters, when the component refuses the new
         * record, or when no campaign accepts a choice.
         */
        NOTHING_TO_DO
    }

    /** How close, in blocks, a player must stand to a chapter's figure to deal with it. */
    public static final double FIGURE_RADIUS_BLOCKS = 6.0;

    /**
     * Prefix of the translation keys for player messages; each send appends a suffix such as
     * "started" or "chapterComplete".
     */
    private static final String MSG = "server.cultivation.campaign.playerMsg.";

    /**
     * Null until init supplies a type; every entry point then returns early or reports
     * NO_COMPONENT.
     */
    private static ComponentType<EntityStore, CultivationCampaignComponent> componentType;
    /** Players (uuid|campaign|chapter|step) who stand by the current step's figure, so arrival is told once. */
    private static final Set<String> AT_FIGURE = ConcurrentHashMap.newKeySet();

    private CampaignManager() {
    }

    /** Wires the manager to the registered campaign component type. */
    public static void init(@Nullable ComponentType<EntityStore, CultivationCampaignComponent> type) {
        componentType = type;
        // Clearing the set on each init drops arrival keys left from before, so the next visit
        // near a figure notifies again.
        AT_FIGURE.clear();
    }

    @Nullable
    public static ComponentType<EntityStore, CultivationCampaignComponent> getComponentType() {
        return componentType;
    }

    /** The config's master switch. */
    public static boolean isEnabled() {
        // The holder is checked for null before config() dereferences it, so a call before the
        // config is loaded reports disabled instead of throwing.
        return Cultivation.getCampaignConfig() != null && config().isCampaignEnabled();
    }

    /** The player's progress in a campaign, or null if never started. */
    @Nullable
    public static CampaignProgress getProgress(@Nonnull ComponentAccessor<EntityStore> accessor,
                                               @Nonnull Ref<EntityStore> ref, @Nullable String campaignId) {
        // Uses getComponent, not ensureAndGetComponent, so reading progress never creates the
        // component; a player without one gets null.
        if (componentType == null || campaignId == null) return null;
        CultivationCampaignComponent component = accessor.getComponent(ref, componentType);
        return component == null ? null : component.getCampaign(campaignId);
    }

    /** Starts a campaign for the player, then begins its first chapter if that chapter's gate allows. */
    @Nonnull
    public static Result start(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                               @Nullable String campaignId) {
        if (!isEnabled()) return Result.DISABLED;
        Campaign campaign = CampaignRegistry.get(campaignId);
        if (campaign == null) return Result.UNKNOWN_CAMPAIGN;
        if (componentType == null) return Result.NO_COMPONENT;
        // Only start creates the component; the other entry points look it up and stop if it is
        // absent.
        CultivationCampaignComponent component = accessor.ensureAndGetComponent(ref, componentType);
        if (component == null) return Result.NO_COMPONENT;
        CampaignProgress existing = component.getCampaign(campaign.getId());
        // Any existing record, active or completed, blocks start, so start never restarts a
        // campaign.
        if (existing != null) {
            return existing.getState() == CampaignProgress.STATE_COMPLETED ? Result.ALREADY_COMPLETED : Result.ALREADY_ACTIVE;
        }
        Chapter first = campaign.getChapter(0);
        if (first == null) return Result.NOTHING_TO_DO;
        // The first chapter's gate is checked before anything is saved, so a player below it keeps
        // no record and can try again later.
        if (realmOrdinalOf(accessor, ref) < first.getMinRealmOrdinal()) return Result.REALM_TOO_LOW;

        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        // The pre-start event fires only after every other check has passed, and a false return
        // vetoes with nothing stored.
        if (!CampaignEvents.firePreCampaignStart(new CampaignEvents.PreCampaignStartEvent(ref, playerRef, campaign.getId()))) {
            return Result.VETOED;
        }
        CampaignProgress progress = new CampaignProgress(campaign.getId(), System.currentTimeMillis());
        if (!component.addCampaign(progress)) return Result.NOTHING_TO_DO;

        CampaignEvents.fireCampaignStart(new CampaignEvents.CampaignStartEvent(ref, playerRef, campaign.getId()));
        send(playerRef, Text.of(MSG + "started").param("campaign", Text.of(campaign.getNameKey())));
        // The gate has already passed here, but a chapter without a placed figure still waits for
        // a later visit to begin it.
        tryUnlockCurrentChapter(accessor, ref, campaign.getId());
        return Result.SUCCESS;
    }

    /**
     * Brings the current chapter along as far as it can go without the player acting: begins it once
     * its realm gate is met and its figure placed, and pays its rewards if they are still owed.
     */
    public static void tryUnlockCurrentChapter(@Nonnull ComponentAccessor<EntityStore> accessor,
                                               @Nonnull Ref<EntityStore> ref, @Nullable String campaignId) {
        if (!isEnabled()) return;
        Campaign campaign = CampaignRegistry.get(campaignId);
        CampaignProgress progress = getProgress(accessor, ref, campaignId);
        // Completed campaigns, unknown ids and players without a record all stop here.
        if (campaign == null || progress == null || progress.getState() != CampaignProgress.STATE_ACTIVE) return;
        Chapter chapter = campaign.getChapter(progress.getCurrentChapterIndex());
        if (chapter == null) return;

        // A begun chapter whose step index has reached the step count (stepIndex 2 in a two-step
        // chapter) is waiting on rewards, so settle is retried.
        if (progress.isChapterBegun()) {
            if (progress.getStepIndex() >= chapter.getSteps().size()) settle(accessor, ref, campaign, chapter, progress);
            return;
        }
        // A chapter stays unbegun while its figure is null, even if the realm gate is met.
        if (realmOrdinalOf(accessor, ref) < chapter.getMinRealmOrdinal() || chapter.getFigure() == null) return;

        progress.setChapterBegun(true);
        progress.setStepIndex(0);
        progress.setStepProgress(0);
        // The step and reward fields are reset for the new chapter; choiceIndex is kept so a later
        // chapter's rewards can read an earlier pick.
        progress.setRewardMask(0);
        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        // The shown number is 1-based: chapter index 0 appears as 1.
        send(playerRef, Text.of(MSG + "chapterBegun")
                .param("campaign", Text.of(campaign.getNameKey()))
                .param("number", progress.getCurrentChapterIndex() + 1)
                .param("chapter", Text.of(chapter.getNameKey())));
        // A chapter with no steps settles at once, which can pay it out and move straight on to
        // the next chapter.
        if (chapter.getSteps().isEmpty()) {
            settle(accessor, ref, campaign, chapter, progress);
        } else {
            announceStep(playerRef, chapter, progress);
        }
    }

    /**
     * Credits a slain NPC's role to every begun chapter whose current step slays roles with a
     * matching prefix, finishing the step once its count is reached.
     */
    public static void creditKill(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                  @Nullable String roleId) {
        if (!isEnabled() || componentType == null || roleId == null || roleId.isEmpty()) return;
        CultivationCampaignComponent component = accessor.getComponent(ref, componentType);
        if (component == null) return;
        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        // Iterates over a copy, so the loop never walks the component's own list while steps
        // complete inside it.
        for (CampaignProgress progress : new ArrayList<>(component.getCampaigns())) {
            Campaign campaign = CampaignRegistry.get(progress.getCampaignId());
            Chapter chapter = currentChapter(campaign, progress);
            // currentChapter is null for unknown or completed campaigns, so only active, begun
            // chapters are credited.
            if (chapter == null || !progress.isChapterBegun()) continue;
            if (!(chapter.getStep(progress.getStepIndex()) instanceof QuestStep.SlayRolePrefix slay)) continue;
            // An empty prefix never matches, so it cannot count every kill; matching is a
            // case-sensitive startsWith.
            if (slay.prefix().isEmpty() || !roleId.startsWith(slay.prefix())) continue;
            // Progress is capped at the target: with target 3 and progress 2, this kill stores 3
            // and completes the step.
            int next = Math.min(slay.target(), progress.getStepProgress() + 1);
            progress.setStepProgress(next);
            send(playerRef, Text.of(MSG + "slayProgress").param("count", next).param("target", slay.target()));
            // The loop does not stop after a match, so one kill can advance steps in several
            // campaigns.
            if (next >= slay.target()) completeStep(accessor, ref, campaign, chapter, progress);
        }
    }

    /**
     * A player's regular check-in with where they stand: brings each active campaign's chapter
     * along, and when the player stands by the current chapter's figure hands over a turn-in (if
     * every item is held), makes a report, or is told of the choice awaiting an answer.
     */
    public static void visit(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                             @Nonnull String worldName, @Nonnull Vector3d position) {
        if (!isEnabled() || componentType == null) return;
        CultivationCampaignComponent component = accessor.getComponent(ref, componentType);
        if (component == null) return;
        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        // Iterates over a copy of the list, as creditKill does.
        for (CampaignProgress progress : new ArrayList<>(component.getCampaigns())) {
            if (progress.getState() != CampaignProgress.STATE_ACTIVE) continue;
            // Unlocking first lets a chapter that has just met its gate be handled in this same
            // visit.
            tryUnlockCurrentChapter(accessor, ref, progress.getCampaignId());
            Campaign campaign = CampaignRegistry.get(progress.getCampaignId());
            Chapter chapter = currentChapter(campaign, progress);
            if (chapter == null || !progress.isChapterBegun()) continue;
            QuestStep step = chapter.getStep(progress.getStepIndex());
            // A null step means the steps are used up and the rewards are pending;
            // tryUnlockCurrentChapter above has already retried them.
            if (step == null) continue;

            // The key includes the chapter and step indexes, so reaching a new step makes the next
            // arrival count afresh; the ref's string is used when there is no PlayerRef.
            String key = (playerRef == null ? ref.toString() : playerRef.getUuid().toString()) + "|" + progress.getCampaignId()
                    + "|" + progress.getCurrentChapterIndex() + "|" + progress.getStepIndex();
            // Leaving the radius forgets the arrival, so the next approach notifies again.
            if (!isNearFigure(chapter, worldName, position)) {
                AT_FIGURE.remove(key);
                continue;
            }
            // add is true only on the first visit within range for this key, which limits the
            // missing-items and choice notices to once per approach.
            boolean arrived = AT_FIGURE.add(key);
            switch (step) {
                // A Speak step finishes as soon as the player is within range of the figure.
                case QuestStep.Speak speak -> {
                    AT_FIGURE.remove(key);
                    completeStep(accessor, ref, campaign, chapter, progress);
                }
                case QuestStep.TurnInItems turnIn -> {
                    // Every requirement is checked before anything is taken, so a partial set
                    // consumes nothing.
                    if (holdsAll(accessor, ref, turnIn)) {
                        for (QuestStep.ItemRequirement req : turnIn.requirements()) consume(accessor, ref, req.itemId(), req.amount());
                        // The key is dropped because completing the step changes the step index,
                        // and with it the key.
                        AT_FIGURE.remove(key);
                        send(playerRef, Text.of(MSG + "turnedIn").param("figure", Text.of(chapter.getFigureNameKey())));
                        completeStep(accessor, ref, campaign, chapter, progress);
                    } else if (arrived) {
                        send(playerRef, Text.of(MSG + "missingItems").param("figure", Text.of(chapter.getFigureNameKey())));
                    }
                }
                // A choice step is only prompted here; it is answered through choose.
                case QuestStep.DialogChoiceStep choice -> {
                    if (arrived) {
                        send(playerRef, Text.of(MSG + "choiceAwaits")
                                .param("figure", Text.of(chapter.getFigureNameKey()))
                                .param("options", String.join(" | ", optionWords(choice))));
                    }
                }
                // Slay steps advance through creditKill, so standing by the figure does nothing
                // for them.
                default -> {
                }
            }
        }
    }

    /**
     * Answers the choice awaiting the player in a begun chapter, standing by its figure. The option
     * is its word (the last part of its label key, e.g. "trust") or its 1-based number.
     */
    @Nonnull
    public static Result choose(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                @Nonnull String option, @Nonnull String worldName, @Nonnull Vector3d position) {
        if (!isEnabled()) return Result.DISABLED;
        if (componentType == null) return Result.NO_COMPONENT;
        CultivationCampaignComponent component = accessor.getComponent(ref, componentType);
        if (component == null) return Result.NO_COMPONENT;
        for (CampaignProgress progress : new ArrayList<>(component.getCampaigns())) {
            Campaign campaign = CampaignRegistry.get(progress.getCampaignId());
            Chapter chapter = currentChapter(campaign, progress);
            if (chapter == null || !progress.isChapterBegun()) continue;
            // Only a campaign whose current step is a choice, with the player by its figure, can
            // take the answer.
            if (!(chapter.getStep(progress.getStepIndex()) instanceof QuestStep.DialogChoiceStep choice)) continue;
            if (!isNearFigure(chapter, worldName, position)) continue;
            int index = optionIndex(choice, option);
            // An option that does not match moves on to the next campaign; if none accepts it, the
            // result is NOTHING_TO_DO.
            if (index < 0) continue;
            // settle later passes this index to chapter.rewardsFor to choose the branch's rewards.
            progress.setChoiceIndex(index);
            PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
            send(playerRef, Text.of(MSG + "chose").param("option", Text.of(choice.optionLabelKeys().get(index))));
            completeStep(accessor, ref, campaign, chapter, progress);
            // Returns after the first accepted answer, so one command answers at most one
            // campaign.
            return Result.SUCCESS;
        }
        return Result.NOTHING_TO_DO;
    }

    // -------------------------------------------------------------------------

    private static void completeStep(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                     @Nonnull Campaign campaign, @Nonnull Chapter chapter, @Nonnull CampaignProgress progress) {
        // Moving past the last step leaves stepIndex equal to the step count, which
        // tryUnlockCurrentChapter reads as rewards still pending.
        progress.setStepIndex(progress.getStepIndex() + 1);
        progress.setStepProgress(0);
        // With three steps, finishing index 1 sets 2 and announces it, and finishing index 2 sets
        // 3 and settles.
        if (progress.getStepIndex() < chapter.getSteps().size()) {
            announceStep(accessor.getComponent(ref, PlayerRef.getComponentType()), chapter, progress);
            return;
        }
        settle(accessor, ref, campaign, chapter, progress);
    }

    /** Pays the chapter's owed rewards; once all landed, closes the chapter and moves on. */
    private static void settle(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                               @Nonnull Campaign campaign, @Nonnull Chapter chapter, @Nonnull CampaignProgress progress) {
        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        int mask = progress.getRewardMask();
        boolean allGranted = true;
        for (QuestReward reward : chapter.rewardsFor(progress.getChoiceIndex())) {
            // Each reward owns one bit of the mask, so maskBit 2 uses value 4; a set bit means
            // that reward was already paid and is never paid twice.
            int bit = 1 << reward.maskBit();
            if ((mask & bit) != 0) continue;
            boolean granted;
            // A reward that throws is logged and counted as not granted, so the other rewards
            // still run and the failed one stays owed.
            try {
                granted = reward.grant(accessor, ref, playerRef);
            } catch (RuntimeException e) {
                Cultivation.LOGGER.atWarning().withCause(e).log("A reward of campaign '%s' failed; it stays owed.", campaign.getId());
                granted = false;
            }
            if (granted) mask |= bit;
            else allGranted = false;
        }
        // The mask is saved even when some rewards fail, so the ones that did land stay marked for
        // the retry.
        progress.setRewardMask(mask);
        // The chapter stays open while any reward is owed; the next tryUnlockCurrentChapter call
        // retries only the unpaid ones.
        if (!allGranted) return;

        int finished = progress.getCurrentChapterIndex();
        // last is true when no chapter follows: finishing index 2 of three chapters.
        boolean last = finished + 1 >= campaign.getChapters().size();
        CampaignEvents.fireCampaignChapterComplete(new CampaignEvents.CampaignChapterCompleteEvent(
                ref, playerRef, campaign.getId(), finished, last));
        send(playerRef, Text.of(MSG + "chapterComplete")
                .param("number", finished + 1)
                .param("chapter", Text.of(chapter.getNameKey())));
        // The per-chapter fields are cleared before moving on, so the next chapter starts unbegun
        // and must pass its own gate.
        progress.setChapterBegun(false);
        progress.setStepIndex(0);
        progress.setStepProgress(0);
        progress.setRewardMask(0);
        if (last) {
            progress.setState(CampaignProgress.STATE_COMPLETED);
            progress.setCompletedMillis(System.currentTimeMillis());
            CampaignEvents.fireCampaignComplete(new CampaignEvents.CampaignCompleteEvent(ref, playerRef, campaign.getId()));
            send(playerRef, Text.of(MSG + "complete").param("campaign", Text.of(campaign.getNameKey())));
            return;
        }
        // Moves to the next chapter and tries to begin it at once; an empty next chapter settles
        // in turn.
        progress.setCurrentChapterIndex(finished + 1);
        tryUnlockCurrentChapter(accessor, ref, campaign.getId());
    }

    /** Tells the player what the current step asks, with its counts and the figure's place. */
    private static void announceStep(@Nullable PlayerRef playerRef, @Nonnull Chapter chapter,
                                     @Nonnull CampaignProgress progress) {
        QuestStep step = chapter.getStep(progress.getStepIndex());
        // A step index past the end has nothing to announce.
        if (step == null) return;
        Chapter.Figure figure = chapter.getFigure();
        Message message = Text.of(step.dialogKey())
                .param("figure", Text.of(chapter.getFigureNameKey()))
                .param("target", step.target())
                .param("x", figure == null ? 0 : figure.x())
                .param("y", figure == null ? 0 : figure.y())
                .param("z", figure == null ? 0 : figure.z());
        if (step instanceof QuestStep.TurnInItems turnIn) {
            // Turn-in amounts become count1, count2 and so on, in requirement order, for the
            // dialog text.
            for (int i = 0; i < turnIn.requirements().size(); i++) {
                message = message.param("count" + (i + 1), turnIn.requirements().get(i).amount());
            }
        } else if (step instanceof QuestStep.DialogChoiceStep choice) {
            message = message.param("options", String.join(" | ", optionWords(choice)));
        }
        send(playerRef, message);
    }

    @Nullable
    private static Chapter currentChapter(@Nullable Campaign campaign, @Nonnull CampaignProgress progress) {
        if (campaign == null || progress.getState() != CampaignProgress.STATE_ACTIVE) return null;
        return campaign.getChapter(progress.getCurrentChapterIndex());
    }

    private static boolean isNearFigure(@Nonnull Chapter chapter, @Nonnull String worldName, @Nonnull Vector3d position) {
        Chapter.Figure figure = chapter.getFigure();
        // A figure in another world never counts as near, whatever the coordinates.
        if (figure == null || !figure.world().equals(worldName)) return false;
        // x and z are offset by 0.5 to measure from the block's centre, while y uses the block's
        // base: a figure at x 10 is measured from 10.5.
        double dx = position.x - (figure.x() + 0.5);
        double dy = position.y - figure.y();
        double dz = position.z - (figure.z() + 0.5);
        // Squared distances are compared, so no square root is taken; the 6-block radius becomes a
        // limit of 36.
        return dx * dx + dy * dy + dz * dz <= FIGURE_RADIUS_BLOCKS * FIGURE_RADIUS_BLOCKS;
    }

    @Nonnull
    private static List<String> optionWords(@Nonnull QuestStep.DialogChoiceStep choice) {
        List<String> words = new ArrayList<>();
        // Keeps the text after the last dot, or the whole key when there is no dot, since
        // lastIndexOf then returns -1: "a.b.trust" gives "trust".
        for (String key : choice.optionLabelKeys()) words.add(key.substring(key.lastIndexOf('.') + 1));
        return words;
    }

    private static int optionIndex(@Nonnull QuestStep.DialogChoiceStep choice, @Nonnull String option) {
        // Input is trimmed and lowercased, and words are matched before numbers, so an option
        // whose word is "2" wins over option number 2.
        String wanted = option.trim().toLowerCase(Locale.ROOT);
        List<String> words = optionWords(choice);
        for (int i = 0; i < words.size(); i++) {
            if (words.get(i).toLowerCase(Locale.ROOT).equals(wanted)) return i;
        }
        try {
            int number = Integer.parseInt(wanted);
            // Numbers are 1-based, so "1" picks index 0; a number out of range gives -1, as
            // unparseable text does.
            return number >= 1 && number <= words.size() ? number - 1 : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean holdsAll(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                    @Nonnull QuestStep.TurnInItems turnIn) {
        for (QuestStep.ItemRequirement req : turnIn.requirements()) {
            // Each requirement is counted through QuestManager.countHeld, and the first shortfall
            // ends the check.
            if (QuestManager.countHeld(accessor, ref, req.itemId()) < req.amount()) return false;
        }
        return true;
    }

    /** Takes {@code amount} of an item from the hotbar, then storage. */
    private static void consume(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                @Nonnull String itemId, int amount) {
        int remaining = amount;
        List<ItemContainer> containers = new ArrayList<>();
        InventoryComponent.Hotbar hotbar = accessor.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbar != null) containers.add(hotbar.getInventory());
        InventoryComponent.Storage storage = accessor.getComponent(ref, InventoryComponent.Storage.getComponentType());
        if (storage != null) containers.add(storage.getInventory());
        // Hotbar slots are used before storage; remaining drops only when a removal succeeds, so a
        // failed slot leaves its share for later slots.
        for (ItemContainer container : containers) {
            for (short i = 0; i < container.getCapacity() && remaining > 0; i++) {
                ItemStack stack = container.getItemStack(i);
                if (stack == null || stack.isEmpty() || !itemId.equals(stack.getItemId())) continue;
                // Needing 5 with stacks of 3 and 4 takes 3 from the first and 2 from the second.
                int take = Math.min(remaining, stack.getQuantity());
                if (container.removeItemStackFromSlot(i, stack, take).succeeded()) remaining -= take;
            }
        }
    }

    private static int realmOrdinalOf(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        CultivationComponent cultivation = accessor.getComponent(ref, CultivationComponent.getComponentType());
        // A player without a cultivation component counts as ordinal 0 and passes only gates of 0.
        return cultivation == null ? 0 : cultivation.getRealm().ordinal();
    }

    private static void send(@Nullable PlayerRef playerRef, @Nonnull Message message) {
        // Messages are skipped when no valid player is attached, but progress still changes.
        if (playerRef != null && playerRef.isValid()) playerRef.sendMessage(message);
    }

    @Nonnull
    private static CampaignConfig config() {
        // Only isEnabled calls this, after it has checked the holder for null.
        return Cultivation.getCampaignConfig().get();
    }
}
