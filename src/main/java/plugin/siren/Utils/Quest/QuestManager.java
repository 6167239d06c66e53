package plugin.siren.Utils.Quest;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackSlotTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.QuestEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationQuestComponent;
import plugin.siren.Utils.Config.QuestConfig;
import plugin.siren.Utils.CultivationManager;

/**
 * This is a static-only facade over the per-player quest component. Chains move from ACTIVE to
 * AWAITING_REWARD to COMPLETED, or from ACTIVE to ABANDONED. Every public mutation first requires
 * isEnabled().
 */
public final class QuestManager {

    /** Outcome of every quest mutation, so callers and the command layer can report precisely. */
    public enum Result {
        SUCCESS,
        DISABLED,
        CHAIN_DISABLED,
        UNKNOWN_CHAIN,
        NO_COMPONENT,
        ALREADY_ACTIVE,
        ALREADY_COMPLETED,
        ON_COOLDOWN,
        REALM_TOO_LOW,
        MAX_CHAINS,
        VETOED,
        SITE_UNAVAILABLE,
        NOT_ACTIVE,
        WRONG_STEP,
        INVALID_OPTION,
        INSUFFICIENT_ITEMS,
        AWAITING_REWARD,
        PARTIAL,
        NOTHING_TO_RETRY
    }

    /**
     * Installed by a site provider so the engine can place a {@code REACH_SITE} step's target
     * without knowing how a location is resolved. Invoked by {@link #accept} for any chain that
     * {@link QuestChain#needsSite needs a site}. It must resolve the spot and record
     * {@link QuestProgress#setSiteWorld siteWorld}/{@code siteX}/{@code siteZ} on {@code progress};
     * return {@code true} to proceed, or {@code false} to refuse the accept. When no roller is
     * installed, accepting a site-needing chain is refused outright.
     */
    @FunctionalInterface
    public interface SiteRoller {
        boolean roll(
                @Nonnull ComponentAccessor<EntityStore> accessor,
                @Nonnull Ref<EntityStore> ref,
                @Nonnull QuestChain chain,
                @Nonnull QuestStep.ReachSite reachSiteStep,
                @Nonnull QuestProgress progress);
    }

    /**
     * This single shared default instance is returned by config() whenever no config file is
     * wired.
     */
    private static final QuestConfig DEFAULTS = new QuestConfig();

    private static ComponentType<EntityStore, CultivationQuestComponent> componentType;
    private static Config<QuestConfig> configFile;
    /** Installed site provider; null when none is installed. */
    private static volatile SiteRoller siteRoller;

    private QuestManager() {}

    /** Wires the manager to the registered component type and loaded config. */
    public static void init(
            @Nullable ComponentType<EntityStore, CultivationQuestComponent> type,
            @Nullable Config<QuestConfig> file) {
        // Either argument may be null. isEnabled() then stays false and every mutation returns
        // DISABLED.
        componentType = type;
        configFile = file;
        Cultivation.LOGGER.atInfo().log(
                "Quest system initialised (%d chain(s) registered, component %s).",
                QuestRegistry.size(), type != null ? "available" : "MISSING");
    }

    /**
     * Installs the site resolver for {@code REACH_SITE} quests (see {@link SiteRoller}).
     * Pass {@code null} to clear it (back to refusing site-needing accepts).
     */
    public static void setSiteRoller(@Nullable SiteRoller roller) {
        siteRoller = roller;
    }

    /** Global on/off: component + config available and the server master switch enabled. */
    public static boolean isEnabled() {
        // The null checks come first so that configFile.get() is never called on an unwired
        // manager.
        return componentType != null
                && configFile != null
                && configFile.get().isQuestsEnabled();
    }

    /** Live config, or the built-in defaults when quests are not wired. */
    @Nonnull
    public static QuestConfig config() {
        // Callers always get a config, even before init or after it was given a null file. They
        // receive the shared default instance.
        return configFile != null ? configFile.get() : DEFAULTS;
    }

    // -------------------------------------------------------------------------
    // Component access
    // -------------------------------------------------------------------------

    /** Returns the quest component if already present, else null - never auto-attaches. */
    @Nullable
    public static CultivationQuestComponent getIfPresent(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref) {
        if (componentType == null) return null;
        return accessor.getComponent(ref, componentType);
    }

    /** Progress for one chain, or null if never started. */
    @Nullable
    public static QuestProgress getProgress(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            @Nullable String chainId) {
        CultivationQuestComponent quest = getIfPresent(accessor, ref);
        if (quest == null || chainId == null) return null;
        return quest.getChain(chainId);
    }

    /** Whether the chain has been completed at least once. */
    public static boolean hasCompleted(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            @Nullable String chainId) {
        QuestProgress progress = getProgress(accessor, ref, chainId);
        return progress != null && progress.getCompletionCount() > 0;
    }

    /**
     * Total quantity of {@code itemId} the player holds across their hotbar and storage. Sums the
     * same containers that {@link #turnIn} consumes from, so an HUD's "7/10" agrees with what a
     * turn-in will actually draw down. Returns 0 when the player has no hotbar.
     */
    public static int countHeld(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull String itemId) {
        int total = 0;
        for (ItemContainer container : containersOf(accessor, ref)) {
            total += countItem(container, itemId);
        }
        return total;
    }

    /** All in-progress (state 1) and awaiting-reward (state 2) chains. */
    @Nonnull
    public static List<QuestProgress> getActive(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref) {
        List<QuestProgress> out = new ArrayList<>();
        CultivationQuestComponent quest = getIfPresent(accessor, ref);
        // The list is always new and mutable, and it is empty when the player has no quest
        // component.
        if (quest == null) return out;
        for (QuestProgress progress : quest.getChains()) {
            if (progress.getState() == QuestProgress.STATE_ACTIVE
                    || progress.getState() == QuestProgress.STATE_AWAITING_REWARD) {
                out.add(progress);
            }
        }
        return out;
    }

    // -------------------------------------------------------------------------
    // Acceptance
    // -------------------------------------------------------------------------

    /**
     * Pure gate: would this player be eligible to accept the chain right now?
     *
     * @param quest              the player's quest component (may be null)
     * @param chain              the chain to test
     * @param playerRealmOrdinal the player's realm ordinal
     */
    @Nonnull
    public static Result canAccept(
            @Nullable CultivationQuestComponent quest,
            @Nonnull QuestChain chain,
            int playerRealmOrdinal) {
        if (!isEnabled()) return Result.DISABLED;
        if (!chain.isEnabled()) return Result.CHAIN_DISABLED;
        if (playerRealmOrdinal < chain.getMinRealmOrdinal()) return Result.REALM_TOO_LOW;
        // A null component passes every per-chain check. accept() never reaches this path because
        // it returns NO_COMPONENT first, so only direct callers of this gate see it.
        if (quest == null) return Result.SUCCESS; // a fresh player has nothing to block on

        QuestProgress existing = quest.getChain(chain.getId());
        if (existing == null) {
            return quest.canAddChain() ? Result.SUCCESS : Result.MAX_CHAINS;
        }
        if (existing.getState() == QuestProgress.STATE_ACTIVE) {
            return Result.ALREADY_ACTIVE;
        }
        if (existing.getState() == QuestProgress.STATE_AWAITING_REWARD) {
            return Result.AWAITING_REWARD; // steps done; a reward must settle before re-accepting
        }
        if (existing.getCompletionCount() > 0) {
            if (!chain.isRepeatable()) return Result.ALREADY_COMPLETED;
            // The float cooldown in hours scales to milliseconds, so 1.5 hours adds 5,400,000 ms
            // to the completion time. A cooldown of 0 or below makes the chain ready as soon as it
            // completes.
            long readyAt = existing.getCompletedMillis()
                    + (long) (chain.getCooldownHours() * 3_600_000f);
            // Re-accepting is blocked only while the clock is strictly before readyAt, so a call
            // at exactly readyAt succeeds. Abandoning never touches completedMillis, so the
            // cooldown still counts from the last real completion.
            if (System.currentTimeMillis() < readyAt) return Result.ON_COOLDOWN;
        }
        return Result.SUCCESS;
    }

    /**
     * Accepts a chain: runs the pre-accept event (vetoable), rolls the site for a site-needing
     * chain, seats the progress, and fires the accept event.
     */
    @Nonnull
    public static Result accept(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            @Nullable String chainId) {
        if (!isEnabled()) return Result.DISABLED;
        QuestChain chain = QuestRegistry.get(chainId);
        if (chain == null) return Result.UNKNOWN_CHAIN;

        CultivationQuestComponent quest = getIfPresent(accessor, ref);
        if (quest == null) return Result.NO_COMPONENT;

        Result gate = canAccept(quest, chain, realmOrdinalOf(accessor, ref));
        if (gate != Result.SUCCESS) return gate;

        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        QuestEvents.PreQuestAcceptEvent preEvent = new QuestEvents.PreQuestAcceptEvent(
                ref, playerRef, chain.getId(), chain.getGiverRoleId());
        // A veto returns before anything is written, so the component is unchanged.
        if (!QuestEvents.firePreQuestAccept(preEvent)) {
            return Result.VETOED;
        }

        // Reuse the existing entry on re-accept (cooldown / post-completion re-take).
        QuestProgress progress = quest.getChain(chain.getId());
        boolean isNew = (progress == null);
        if (isNew) {
            progress = new QuestProgress();
            progress.setChainId(chain.getId());
        }

        // Roll the site before the progress is reset, so a failed or absent resolution refuses the accept.
        if (chain.needsSite() && !rollSite(accessor, ref, chain, progress)) {
            return Result.SITE_UNAVAILABLE;
        }

        progress.setState(QuestProgress.STATE_ACTIVE);
        progress.setStepIndex(0);
        progress.setStepProgress(0);
        // This is the only place in this class that clears the reward mask. settle and abandon
        // leave it as they found it.
        progress.setRewardMask(0);
        // The accept time is stamped on every accept, including a re-take of a reused entry.
        progress.setAcceptedMillis(System.currentTimeMillis());

        // canAccept already checked canAddChain, but the component gets the final say. A refused
        // new entry is dropped after the pre-accept event has fired and before any accept event.
        if (isNew && !quest.addChain(progress)) {
            return Result.MAX_CHAINS; // the component refused the new entry
        }

        // The accept event fires only once the entry is seated and reset to step 0.
        QuestEvents.fireQuestAccept(new QuestEvents.QuestAcceptEvent(
                ref, playerRef, chain.getId(), chain.getGiverRoleId()));

        CultivationComponent cultivation = accessor.getComponent(
                ref, CultivationComponent.getComponentType());
        if (cultivation != null) {
            CultivationManager.refreshHud(accessor, ref, cultivation);
        }
        return Result.SUCCESS;
    }

    /**
     * Resolves a site-needing chain's target via the installed {@link SiteRoller},
     * looking up the chain's {@code REACH_SITE} step. Returns {@code false} (refuse the accept) when
     * no roller is installed or the chain carries no {@code REACH_SITE} step, and otherwise defers
     * to the roller - which must populate the site fields on {@code progress}.
     */
    private static boolean rollSite(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull QuestChain chain,
            @Nonnull QuestProgress progress) {
        // The volatile field is read once into a local, so a concurrent setSiteRoller(null)
        // between the null check and the call cannot cause a null dereference.
        SiteRoller roller = siteRoller;
        if (roller == null) {
            Cultivation.LOGGER.atWarning().log(
                    "Quest chain '%s' needs a site but no SiteRoller is installed - the accept was "
                            + "refused. See QuestManager.SiteRoller.", chain.getId());
            return false;
        }
        QuestStep.ReachSite reachSite = null;
        // Only the first REACH_SITE step in declaration order is handed to the roller, even if the
        // chain declares more than one.
        for (QuestStep step : chain.getSteps()) {
            if (step instanceof QuestStep.ReachSite site) {
                reachSite = site;
                break;
            }
        }
        if (reachSite == null) {
            Cultivation.LOGGER.atWarning().log(
                    "Quest chain '%s' anchors a vigil at its site but has no REACH_SITE step to roll one.",
                    chain.getId());
            return false;
        }
        // The site fields are blanked before the roll, so a roller that returns true without
        // writing a world fails the empty-world check below and does not inherit a stale anchor.
        progress.setSiteWorld("");
        progress.setSiteX(0);
        progress.setSiteZ(0);
        if (!roller.roll(accessor, ref, chain, reachSite, progress)) {
            return false;
        }
        // The resolver must leave a usable site anchor; an empty world is a refused/unset roll.
        return progress.getSiteWorld() != null && !progress.getSiteWorld().isEmpty();
    }

    // -------------------------------------------------------------------------
    // Step advancement
    // -------------------------------------------------------------------------

    /**
     * Credits progress toward every active SLAY step whose prefix matches {@code metric}. Completes
     * any step that reaches its target. No-op when quests are off or nothing matches.
     */
    public static void creditMetric(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            @Nullable String metric,
            int amount) {
        // Null or empty metrics and non-positive amounts are ignored before any component lookup.
        if (!isEnabled() || metric == null || metric.isEmpty() || amount <= 0) return;
        CultivationQuestComponent quest = getIfPresent(accessor, ref);
        if (quest == null) return;

        boolean changed = false;
        // The loop runs over a snapshot because completeStep can fire events and settle rewards,
        // and the component's list must not shift under the iteration.
        for (QuestProgress progress : new ArrayList<>(quest.getChains())) {
            if (progress.getState() != QuestProgress.STATE_ACTIVE) continue;
            QuestChain chain = QuestRegistry.get(progress.getChainId());
            if (chain == null) continue;
            QuestStep step = chain.getStep(progress.getStepIndex());
            // Only each chain's current step is credited. One metric can advance several chains in
            // a single call, one step each at most.
            if (!(step instanceof QuestStep.SlayRolePrefix slay)) continue;
            String prefix = slay.prefix();
            // An empty prefix would match every metric, since every string starts with "", so it
            // is treated as matching nothing.
            if (prefix.isEmpty() || !metric.startsWith(prefix)) continue;

            int target = slay.target();
            // Progress is capped at the target. For example, progress 8 plus amount 5 against a
            // target of 10 gives 10. completeStep then resets progress to 0, so the overshoot of 3
            // is lost, not carried into the next step.
            int next = Math.min(target, progress.getStepProgress() + amount);
            progress.setStepProgress(next);
            changed = true;
            if (next >= target) {
                completeStep(accessor, ref, chain, progress);
            }
        }
        if (changed) {
            CultivationComponent cultivation = accessor.getComponent(
                    ref, CultivationComponent.getComponentType());
            if (cultivation != null) {
                CultivationManager.refreshHud(accessor, ref, cultivation);
            }
        }
    }

    /**
     * Credits elapsed time (in seconds) toward the chain's current VIGIL step, accumulating toward
     * the step target and completing the step when reached. Returns {@link Result#DISABLED} when
     * quests are off, {@link Result#NOT_ACTIVE} when the chain isn't running and
     * {@link Result#WRONG_STEP} when the step isn't a vigil. Returns {@link Result#SUCCESS}
     * otherwise, whether or not the step completed on this call.
     */
    @Nonnull
    public static Result creditVigil(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            @Nullable String chainId,
            int seconds) {
        if (!isEnabled()) return Result.DISABLED;
        // A non-positive duration returns SUCCESS before the chain is even looked up, so unknown
        // or inactive chains also report SUCCESS here.
        if (seconds <= 0) return Result.SUCCESS;
        QuestChain chain = QuestRegistry.get(chainId);
        if (chain == null) return Result.UNKNOWN_CHAIN;
        QuestProgress progress = getProgress(accessor, ref, chainId);
        if (progress == null || progress.getState() != QuestProgress.STATE_ACTIVE) return Result.NOT_ACTIVE;

        QuestStep step = chain.getStep(progress.getStepIndex());
        if (!(step instanceof QuestStep.Vigil vigil)) return Result.WRONG_STEP;

        int target = vigil.target();
        // The same capping rule applies as for slays: 50 s credited toward a 60 s vigil already at
        // 30 s stores 60 and completes the step.
        int next = Math.min(target, progress.getStepProgress() + seconds);
        progress.setStepProgress(next);
        if (next >= target) {
            completeStep(accessor, ref, chain, progress);
        }
        CultivationComponent cultivation = accessor.getComponent(
                ref, CultivationComponent.getComponentType());
        if (cultivation != null) {
            CultivationManager.refreshHud(accessor, ref, cultivation);
        }
        return Result.SUCCESS;
    }

    /**
     * Credits a {@code REACH_SITE} step complete when the player stands on the chain's rolled site.
     * Callers pass the player's current position; it verifies the player is in the site's world and
     * within {@link QuestStep.ReachSite#arriveRadius()} of the stored X/Z.
     */
    @Nonnull
    public static Result creditArrival(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            @Nullable String chainId,
            @Nullable String playerWorld,
            double playerX,
            double playerZ) {
        if (!isEnabled()) return Result.DISABLED;
        QuestChain chain = QuestRegistry.get(chainId);
        if (chain == null) return Result.UNKNOWN_CHAIN;
        QuestProgress progress = getProgress(accessor, ref, chainId);
        if (progress == null || progress.getState() != QuestProgress.STATE_ACTIVE) return Result.NOT_ACTIVE;

        QuestStep step = chain.getStep(progress.getStepIndex());
        if (!(step instanceof QuestStep.ReachSite site)) return Result.WRONG_STEP;

        String siteWorld = progress.getSiteWorld();
        if (siteWorld == null || siteWorld.isEmpty()) return Result.SITE_UNAVAILABLE;
        // A world mismatch reports NOT_ACTIVE, exactly like being out of range, so callers cannot
        // tell the two apart from the result.
        if (playerWorld == null || !siteWorld.equals(playerWorld)) return Result.NOT_ACTIVE;

        double dx = playerX - progress.getSiteX();
        double dz = playerZ - progress.getSiteZ();
        int radius = site.arriveRadius();
        // The squared distance is compared against the squared radius to avoid a square root. The
        // radius is widened to double before multiplying so the product cannot overflow an int.
        // With radius 16, offsets of 10 and 12 give 244, which is within 256, so the player has
        // arrived. A point exactly on the circle also counts.
        if (dx * dx + dz * dz > (double) radius * radius) return Result.NOT_ACTIVE;

        // Progress is set to the step target so the stored progress matches a finished step before
        // the index moves on.
        progress.setStepProgress(site.target());
        completeStep(accessor, ref, chain, progress);
        return Result.SUCCESS;
    }

    /** Completes the chain's current SPEAK step. */
    @Nonnull
    public static Result speak(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            @Nullable String chainId) {
        if (!isEnabled()) return Result.DISABLED;
        QuestChain chain = QuestRegistry.get(chainId);
        if (chain == null) return Result.UNKNOWN_CHAIN;
        QuestProgress progress = getProgress(accessor, ref, chainId);
        if (progress == null || progress.getState() != QuestProgress.STATE_ACTIVE) return Result.NOT_ACTIVE;

        QuestStep step = chain.getStep(progress.getStepIndex());
        if (!(step instanceof QuestStep.Speak)) return Result.WRONG_STEP;

        progress.setStepProgress(1);
        // If this was the final step, the result comes from the reward settle and may be PARTIAL,
        // not SUCCESS.
        return completeStep(accessor, ref, chain, progress);
    }

    /**
     * Feeds a TURN_IN_ITEMS step: consumes exactly the declared items from the player's inventory.
     * Atomic across all of the step's requirements - it counts availability in every relevant
     * container first and consumes nothing if any requirement is short, so a failed turn-in never
     * half-spends a bundle. Counts across hotbar and storage (matching {@link #countHeld}).
     */
    @Nonnull
    public static Result turnIn(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            @Nullable String chainId) {
        if (!isEnabled()) return Result.DISABLED;
        QuestChain chain = QuestRegistry.get(chainId);
        if (chain == null) return Result.UNKNOWN_CHAIN;
        QuestProgress progress = getProgress(accessor, ref, chainId);
        if (progress == null || progress.getState() != QuestProgress.STATE_ACTIVE) return Result.NOT_ACTIVE;

        QuestStep step = chain.getStep(progress.getStepIndex());
        if (!(step instanceof QuestStep.TurnInItems turnIn)) return Result.WRONG_STEP;

        ItemContainer[] containers = containersOf(accessor, ref);
        // With no hotbar there is nothing to draw from, so even a step whose amounts are all zero
        // reports INSUFFICIENT_ITEMS.
        if (containers.length == 0) return Result.INSUFFICIENT_ITEMS;

        // Pass 1: verify every requirement is satisfiable before consuming anything (atomic).
        for (QuestStep.ItemRequirement req : turnIn.requirements()) {
            int needed = req.amount();
            // Non-positive amounts are skipped here. In pass 2, consumeItem returns them
            // unchanged, at zero or below, so they never trigger the warning.
            if (needed <= 0) continue;
            int available = 0;
            for (ItemContainer container : containers) {
                available += countItem(container, req.itemId());
            }
            if (available < needed) return Result.INSUFFICIENT_ITEMS;
        }

        // Pass 2: consume. A shortfall here can only mean the container layer changed between the
        // two passes (it was just verified), so it is logged loudly rather than silently eaten.
        for (QuestStep.ItemRequirement req : turnIn.requirements()) {
            int residual = consumeItem(containers, req.itemId(), req.amount());
            if (residual > 0) {
                Cultivation.LOGGER.atWarning().log(
                        "Quest chain '%s' turn-in: %d of '%s' could not be consumed after pass-1 "
                                + "confirmed it was held - container-layer inconsistency, not a normal "
                                + "refusal.", chain.getId(), residual, req.itemId());
            }
        }
        // The step completes even if pass 2 logged a residual. The warning does not block the
        // turn-in.
        progress.setStepProgress(turnIn.target());
        return completeStep(accessor, ref, chain, progress);
    }

    /** Records a DIALOG_CHOICE pick (persists via choiceIndex) and completes the step. */
    @Nonnull
    public static Result chooseOption(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            @Nullable String chainId,
            int optionIndex) {
        if (!isEnabled()) return Result.DISABLED;
        QuestChain chain = QuestRegistry.get(chainId);
        if (chain == null) return Result.UNKNOWN_CHAIN;
        QuestProgress progress = getProgress(accessor, ref, chainId);
        if (progress == null || progress.getState() != QuestProgress.STATE_ACTIVE) return Result.NOT_ACTIVE;

        QuestStep step = chain.getStep(progress.getStepIndex());
        if (!(step instanceof QuestStep.DialogChoiceStep choice)) return Result.WRONG_STEP;
        // The option index must address an existing label. Out-of-range picks leave the progress
        // untouched.
        if (optionIndex < 0 || optionIndex >= choice.optionLabelKeys().size()) {
            return Result.INVALID_OPTION;
        }
        progress.setChoiceIndex(optionIndex); // persists the picked branch
        progress.setStepProgress(1);
        return completeStep(accessor, ref, chain, progress);
    }

    /**
     * Finishes the current step: fires the step-advance event, then either advances to the next
     * step or resolves the whole chain.
     */
    @Nonnull
    private static Result completeStep(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull QuestChain chain,
            @Nonnull QuestProgress progress) {
        int finishedIndex = progress.getStepIndex();
        // The step is final when the next index would reach the step count, so a chain with no
        // steps counts as final at index 0.
        boolean finalStep = (finishedIndex + 1 >= chain.getStepCount());

        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        // The event fires before the index moves, so listeners still see the finished step. On the
        // final step, the reported next index equals the step count.
        QuestEvents.fireQuestStepAdvance(new QuestEvents.QuestStepAdvanceEvent(
                ref, playerRef, chain.getId(), finishedIndex, finishedIndex + 1, finalStep));

        if (!finalStep) {
            progress.setStepIndex(finishedIndex + 1);
            // Progress restarts at 0 for the new step. Any overshoot from the previous step is
            // discarded here.
            progress.setStepProgress(0);
            CultivationComponent cultivation = accessor.getComponent(
                    ref, CultivationComponent.getComponentType());
            if (cultivation != null) {
                CultivationManager.refreshHud(accessor, ref, cultivation);
            }
            return Result.SUCCESS;
        }
        return resolveComplete(accessor, ref, chain, progress);
    }

    // -------------------------------------------------------------------------
    // Completion resolution
    // -------------------------------------------------------------------------

    /**
     * Chain finished. Moves to awaiting-reward (state 2), then immediately tries to settle: on
     * success it pays out and marks the chain completed (state 3); otherwise it stays awaiting the
     * reward so a later retry can settle it.
     */
    @Nonnull
    private static Result resolveComplete(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull QuestChain chain,
            @Nonnull QuestProgress progress) {
        // This guard makes a second resolution of an already completed chain a no-op that neither
        // pays out again nor bumps the counter.
        if (progress.getState() == QuestProgress.STATE_COMPLETED) return Result.SUCCESS; // idempotent
        // The chain is parked in awaiting-reward before paying out. If settle falls short, the
        // chain stays blocked for canAccept and abandon and can still be retried.
        progress.setState(QuestProgress.STATE_AWAITING_REWARD);
        return settle(accessor, ref, chain, progress);
    }

    /**
     * Retries a chain parked awaiting its reward and settles the outstanding rewards. Returns
     * {@link Result#NOTHING_TO_RETRY} if the chain isn't awaiting one.
     */
    @Nonnull
    public static Result retryRewards(
            @Nonnull ComponentAccessor<EntityStore> accessor,
                                      @Nonnull Ref<EntityStore> ref,
                                      @Nullable String chainId) {
        if (!isEnabled()) return Result.DISABLED;
        QuestChain chain = QuestRegistry.get(chainId);
        if (chain == null) return Result.UNKNOWN_CHAIN;
        QuestProgress progress = getProgress(accessor, ref, chainId);
        if (progress == null || progress.getState() != QuestProgress.STATE_AWAITING_REWARD) {
            return Result.NOTHING_TO_RETRY;
        }
        return settle(accessor, ref, chain, progress);
    }

    /**
     * Settles every chain parked awaiting its reward for this player. Returns how many settled.
     * Safe to call when quests are off (no-op).
     */
    public static int retryAllRewards(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        if (!isEnabled()) return 0;
        CultivationQuestComponent quest = getIfPresent(accessor, ref);
        if (quest == null) return 0;
        int settled = 0;
        // The loop iterates over a snapshot for the same reason as creditMetric: settling fires
        // events while the component's list is being walked.
        for (QuestProgress progress : new ArrayList<>(quest.getChains())) {
            if (progress.getState() != QuestProgress.STATE_AWAITING_REWARD) continue;
            QuestChain chain = QuestRegistry.get(progress.getChainId());
            if (chain == null) continue;
            // Only full settlements are counted. A PARTIAL chain stays parked and is not included
            // in the return value.
            if (settle(accessor, ref, chain, progress) == Result.SUCCESS) {
                settled++;
            }
        }
        return settled;
    }

    /**
     * Applies the chain's rewards via {@link QuestRewards#applyRewards}. When all are granted the
     * chain lands completed: the completion counter bumps and the complete event fires. Returns
     * {@link Result#SUCCESS} on completion and {@link Result#PARTIAL} when rewards remain
     * outstanding (retried later).
     */
    @Nonnull
    private static Result settle(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull QuestChain chain,
            @Nonnull QuestProgress progress) {
        boolean allGranted = QuestRewards.applyRewards(accessor, ref, progress, chain);
        if (!allGranted) {
            return Result.PARTIAL; // remaining rewards retried on the next settle pass
        }

        // All rewards granted - land the chain.
        progress.setState(QuestProgress.STATE_COMPLETED);
        // completedMillis is the base of the cooldown calculation in canAccept.
        progress.setCompletedMillis(System.currentTimeMillis());
        // The count is what hasCompleted and the ALREADY_COMPLETED gate read. It only ever grows
        // here, and abandon preserves it.
        progress.setCompletionCount(progress.getCompletionCount() + 1);
        progress.setStepProgress(0);
        // (rewardMask stays as it is until re-accept clears it.)

        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        // The complete event fires only after the state has landed, so listeners observe COMPLETED
        // and the new count.
        QuestEvents.fireQuestComplete(new QuestEvents.QuestCompleteEvent(
                ref, playerRef, chain.getId(), progress.getCompletionCount()));

        CultivationComponent cultivation = accessor.getComponent(
                ref, CultivationComponent.getComponentType());
        if (cultivation != null) {
            CultivationManager.refreshHud(accessor, ref, cultivation);
        }
        return Result.SUCCESS;
    }

    /**
     * Abandons an in-progress chain: moves it to state 4 and clears its step and site. The
     * completion counter is preserved, so a repeatable chain keeps its loop count.
     */
    @Nonnull
    public static Result abandon(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref,
            @Nullable String chainId) {
        if (!isEnabled()) return Result.DISABLED;
        QuestProgress progress = getProgress(accessor, ref, chainId);
        // A chain that was never started reports NOT_ACTIVE rather than a distinct result.
        if (progress == null) return Result.NOT_ACTIVE;
        if (progress.getState() == QuestProgress.STATE_AWAITING_REWARD) {
            return Result.AWAITING_REWARD; // steps are done - can't walk that back, only settle the reward
        }
        if (progress.getState() != QuestProgress.STATE_ACTIVE) return Result.NOT_ACTIVE;
        // The step is captured before the reset so the abandon event reports where the player gave
        // up.
        int stepIndex = progress.getStepIndex();
        // The entry is kept, not removed. A later accept reuses it and passes the gate when the
        // chain was never completed, or goes through the repeat and cooldown checks when it was.
        progress.setState(QuestProgress.STATE_ABANDONED);
        progress.setStepIndex(0);
        progress.setStepProgress(0);
        progress.setSiteWorld("");
        progress.setSiteX(0);
        progress.setSiteZ(0);
        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        QuestEvents.fireQuestAbandon(new QuestEvents.QuestAbandonEvent(
                ref, playerRef, progress.getChainId(), stepIndex));
        CultivationComponent cultivation = accessor.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation != null) {
            CultivationManager.refreshHud(accessor, ref, cultivation);
        }
        return Result.SUCCESS;
    }

    /**
     * Quest step advancement is driven by the pushed {@code credit*} / {@link #speak}/{@link #turnIn}
     * /{@link #chooseOption} calls, none of which needs an ambient ECS listener; this only logs.
     */
    public static void registerHooks() {
        Cultivation.LOGGER.atInfo().log(
                "Quest hooks registered (%d chain(s)). Progress is pushed in by the quest systems; "
                        + "no ambient listeners are needed yet.", QuestRegistry.size());
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    /** The containers turn-in draws from: hotbar plus storage when present; none without a hotbar. */
    @Nonnull
    private static ItemContainer[] containersOf(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref) {
        InventoryComponent.Hotbar hotbar = accessor.getComponent(
                ref, InventoryComponent.Hotbar.getComponentType());
        // Without a hotbar, no containers are returned even if storage exists. countHeld then
        // reports 0 and turnIn refuses.
        if (hotbar == null) return new ItemContainer[0];
        @Nullable InventoryComponent.Storage storage = accessor.getComponent(
                ref, InventoryComponent.Storage.getComponentType());
        if (storage == null) {
            return new ItemContainer[] { hotbar.getInventory() };
        }
        // Hotbar comes first, so consumeItem drains the hotbar before touching storage.
        return new ItemContainer[] { hotbar.getInventory(), storage.getInventory() };
    }

    /** Sums the quantity of {@code itemId} in one container. */
    private static int countItem(@Nonnull ItemContainer container, @Nonnull String itemId) {
        int total = 0;
        short capacity = container.getCapacity();
        for (short i = 0; i < capacity; i++) {
            ItemStack stack = container.getItemStack(i);
            if (stack == null || stack.isEmpty()) continue;
            if (itemId.equals(stack.getItemId())) {
                total += stack.getQuantity();
            }
        }
        return total;
    }

    /**
     * Consumes {@code amount} of {@code itemId} across the containers. Returns the unconsumed
     * remainder (0 = fully consumed). Callers verify availability first, so a non-zero result
     * indicates an inconsistency reported by {@link #turnIn} rather than a normal refusal.
     */
    private static int consumeItem(@Nonnull ItemContainer[] containers, @Nonnull String itemId, int amount) {
        int remaining = amount;
        for (ItemContainer container : containers) {
            if (remaining <= 0) break;
            short capacity = container.getCapacity();
            for (short i = 0; i < capacity && remaining > 0; i++) {
                ItemStack stack = container.getItemStack(i);
                if (stack == null || stack.isEmpty()) continue;
                if (!itemId.equals(stack.getItemId())) continue;
                // Each slot gives up at most what it holds. For example, needing 10 from stacks of
                // 4 and 8 takes 4, then 6.
                int take = Math.min(remaining, stack.getQuantity());
                ItemStackSlotTransaction tx = container.removeItemStackFromSlot(i, stack, take);
                // The amount is only subtracted when the slot transaction succeeds. A failed
                // removal moves on to the next slot and the shortfall shows up in the returned
                // remainder.
                if (tx.succeeded()) {
                    remaining -= take;
                }
            }
        }
        return remaining;
    }

    /** Player's realm as an ordinal used by the quest gate; 0 when unavailable. */
    private static int realmOrdinalOf(
            @Nonnull ComponentAccessor<EntityStore> accessor,
            @Nonnull Ref<EntityStore> ref) {
        CultivationComponent cultivation = accessor.getComponent(
                ref, CultivationComponent.getComponentType());
        // Without a cultivation component the player ranks at ordinal 0, so only chains with a
        // minimum realm of 0 pass the realm gate.
        if (cultivation == null) return 0;
        // The gate compares enum ordinals, so reordering the realm declarations shifts every
        // chain's realm threshold.
        return cultivation.getRealm().ordinal();
    }
}
