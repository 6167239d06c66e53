package plugin.siren.Utils.Duel;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import plugin.siren.API.DuelEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Mission.MissionManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Tournament.TournamentManager;

/**
 * Global PvP duels. Any cultivator can challenge any other (as long as
 * neither is already in a duel); on accept both sides get an active duel.
 *
 * <p>Wagers pay by Qi transfer — the winner gains what was actually taken
 * from the loser (clamped to what the loser has). Stale duels (a side
 * offline, or past the maximum duration) are voided with no payout.
 */
public final class DuelManager {

    /** One side of an accepted duel. */
    public record Duel(UUID opponent, int wager, long startedMillis) {}

    /** A pending challenge awaiting acceptance. */
    private record Challenge(int wager, long expiryMillis) {}

    /** challenged uuid → (challenger uuid → pending challenge). */
    private static final Map<UUID, Map<UUID, Challenge>> CHALLENGES = new ConcurrentHashMap<>();
    /** uuid → his live duel (both sides get an entry). */
    private static final Map<UUID, Duel> ACTIVE = new ConcurrentHashMap<>();

    public enum Result { SUCCESS, DISABLED, SELF, ALREADY_DUELING, TARGET_DUELING, WAGER_TOO_HIGH, NO_CHALLENGE, NOT_DUELING }

    private DuelManager() {}

    public static boolean isEnabled() {
        return Cultivation.getDuelConfig().get().isDuelsEnabled();
    }

    // ── Challenge / accept / decline ─────────────────────────────────────────

    /** Posts a challenge from {@code challenger} to {@code challenged}. */
    public static synchronized Result challenge(UUID challenger, UUID challenged, int wager) {
        // Every state-changing method is synchronized on the class, so each check and the insert
        // after it act as one step.
        if (!isEnabled()) return Result.DISABLED;
        if (challenger.equals(challenged)) return Result.SELF;
        // Sweeping before the busy checks stops a timed-out or offline duel from blocking a new
        // challenge.
        sweepStale();
        if (ACTIVE.containsKey(challenger)) return Result.ALREADY_DUELING;
        if (ACTIVE.containsKey(challenged)) return Result.TARGET_DUELING;
        // Pre-event: cancellable, with a mutable wager. The wager cap is
        // checked after it, so it binds whatever the listeners set.
        DuelEvents.PreDuelChallengeEvent preEvent =
                new DuelEvents.PreDuelChallengeEvent(challenger, challenged, Math.max(0, wager));
        // A cancelled challenge is reported as DISABLED.
        if (!DuelEvents.firePreDuelChallenge(preEvent)) return Result.DISABLED;
        int wagerClamped = Math.max(0, preEvent.wager());
        int max = Cultivation.getDuelConfig().get().getDuelMaxWager();
        // A cap of zero or less means no cap. It is checked after the listeners, so a raised wager
        // is still bound.
        if (max > 0 && wagerClamped > max) return Result.WAGER_TOO_HIGH;
        long expiry = System.currentTimeMillis()
                + (long) (Cultivation.getDuelConfig().get().getDuelChallengeExpirySeconds() * 1000f);
        // A repeated challenge from the same challenger replaces the earlier one, so each pair has
        // at most one pending challenge.
        CHALLENGES.computeIfAbsent(challenged, k -> new ConcurrentHashMap<>())
                .put(challenger, new Challenge(wagerClamped, expiry));
        DuelEvents.fireDuelChallenge(new DuelEvents.DuelChallengeEvent(challenger, challenged, wagerClamped));
        return Result.SUCCESS;
    }

    /** Accepts {@code challenger}'s pending challenge → an active duel. */
    public static synchronized Result accept(UUID challenged, UUID challenger) {
        if (!isEnabled()) return Result.DISABLED;
        sweepStale();
        if (ACTIVE.containsKey(challenged)) return Result.ALREADY_DUELING;
        if (ACTIVE.containsKey(challenger)) return Result.TARGET_DUELING;
        Map<UUID, Challenge> mine = CHALLENGES.get(challenged);
        Challenge chal = mine == null ? null : mine.get(challenger);
        // Expiry is checked again here, and an expired entry is dropped on the spot.
        if (chal == null || chal.expiryMillis() < System.currentTimeMillis()) {
            if (mine != null) mine.remove(challenger);
            return Result.NO_CHALLENGE;
        }
        // The challenge is consumed before the pre-event. If a listener cancels, the challenge is
        // gone and must be posted again.
        mine.remove(challenger);
        // Pre-event: cancellable, with a mutable wager.
        DuelEvents.PreDuelStartEvent preEvent =
                new DuelEvents.PreDuelStartEvent(challenger, challenged, chal.wager());
        if (!DuelEvents.firePreDuelStart(preEvent)) return Result.NO_CHALLENGE;
        int wager = Math.max(0, preEvent.wager());
        long now = System.currentTimeMillis();
        // Both sides get mirrored entries with the same wager and start time, each naming the
        // other as opponent. The end and void paths rely on this to remove both.
        ACTIVE.put(challenged, new Duel(challenger, wager, now));
        ACTIVE.put(challenger, new Duel(challenged, wager, now));
        DuelEvents.fireDuelStart(new DuelEvents.DuelStartEvent(challenger, challenged, wager));
        return Result.SUCCESS;
    }

    /** Declines (or withdraws) a challenge and fires the decline event. */
    public static synchronized Result decline(UUID challenged, UUID challenger) {
        // Not gated on isEnabled, so pending challenges can still be declined or withdrawn while
        // duels are off.
        Map<UUID, Challenge> mine = CHALLENGES.get(challenged);
        if (mine == null || mine.remove(challenger) == null) return Result.NO_CHALLENGE;
        DuelEvents.fireDuelDecline(new DuelEvents.DuelDeclineEvent(challenger, challenged));
        return Result.SUCCESS;
    }

    // ── Queries ──────────────────────────────────────────────────────────────

    @Nullable
    public static Duel getDuel(UUID uuid) { return ACTIVE.get(uuid); }

    /** Voids duels that timed out or where a side has gone offline, and
     *  drops expired challenges. */
    public static synchronized void sweepStale() {
        long now = System.currentTimeMillis();
        long maxDuration = (long) (Cultivation.getDuelConfig().get().getDuelMaxDurationSeconds() * 1000f);
        // Iterates over a copy because voidDuel removes both this entry and the opponent's. When
        // the loop reaches the opponent later, voidDuel finds no entry and returns early.
        for (Map.Entry<UUID, Duel> entry : Map.copyOf(ACTIVE).entrySet()) {
            UUID uuid = entry.getKey();
            Duel duel = entry.getValue();
            // A maximum duration of zero or less turns the timeout off. Otherwise 600 s means a
            // duel older than 600000 ms is voided.
            boolean timedOut = maxDuration > 0 && now - duel.startedMillis() > maxDuration;
            if (timedOut || !isOnline(uuid) || !isOnline(duel.opponent())) {
                voidDuel(uuid);
            }
        }
        for (Map<UUID, Challenge> byChallenger : CHALLENGES.values()) {
            byChallenger.values().removeIf(c -> c.expiryMillis() < now);
        }
        // Challenged players with no pending challenges left are dropped so the outer map does not
        // keep empty entries.
        CHALLENGES.values().removeIf(Map::isEmpty);
    }

    /** Cancels a duel without payout and notifies both sides. */
    public static synchronized void voidDuel(UUID uuid) {
        Duel duel = ACTIVE.remove(uuid);
        if (duel == null) return;
        ACTIVE.remove(duel.opponent());
        notifyVoided(uuid);
        notifyVoided(duel.opponent());
        DuelEvents.fireDuelEnd(new DuelEvents.DuelEndEvent(
                duel.opponent(), uuid, duel.wager(), DuelEvents.DuelEndReason.VOIDED));
        TournamentManager.reportVoided(uuid, duel.opponent());
    }

    /** Voided-duel notice to one side — if he's still around to read it. */
    private static void notifyVoided(UUID uuid) {
        PlayerRef playerRef = Universe.get().getPlayer(uuid);
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.cultivation.duel.playerMsg.voided"));
        }
    }

    private static boolean isOnline(UUID uuid) {
        PlayerRef playerRef = Universe.get().getPlayer(uuid);
        return playerRef != null && playerRef.isValid();
    }

    /**
     * Ends {@code uuid}'s duel as lost; the opponent is credited with the win.
     * @return the ended duel (null if he wasn't in one); the caller reads the
     *         opponent and wager off it.
     */
    @Nullable
    public static synchronized Duel endDuel(UUID uuid) {
        // Only removes the duel and credits the win. The wager is not paid here; the caller passes
        // the opponent and wager to payout.
        Duel duel = ACTIVE.remove(uuid);
        if (duel != null) {
            ACTIVE.remove(duel.opponent());
            MissionManager.creditProgress(duel.opponent(), "win_duel", 1);
            // A decided duel inside a tournament advances the bracket.
            TournamentManager.reportDecided(duel.opponent(), uuid);
        }
        return duel;
    }

    // ── Wager payout ─────────────────────────────────────────────────────────

    /**
     * Pays a duel wager: the winner gains whatever was actually taken from
     * the loser (clamped — a broke loser owes what he has). Runs through
     * the {@code PreDuelPayoutEvent} so listeners can cancel or change the
     * amount. Reads and writes run on each player's world and refresh the HUD.
     */
    public static void payout(UUID winnerUuid, UUID loserUuid, int wager) {
        DuelEvents.PreDuelPayoutEvent preEvent =
                new DuelEvents.PreDuelPayoutEvent(winnerUuid, loserUuid, wager);
        if (!DuelEvents.firePreDuelPayout(preEvent)) return;
        int amount = preEvent.amount();
        // A listener may cancel the payout or set the amount to zero or less, and then no Qi
        // moves.
        if (amount <= 0) return;
        // The loser is debited first and the winner is credited only with what was actually taken,
        // so no Qi is created. An offline loser yields 0 and nothing is paid.
        debitQi(loserUuid, amount).thenAccept(actualLost -> {
            if (actualLost > 0) {
                creditQi(winnerUuid, actualLost);
                DuelEvents.fireDuelPayout(new DuelEvents.DuelPayoutEvent(winnerUuid, loserUuid, actualLost));
            }
        });
    }

    /** Removes up to {@code wager} Qi from the loser. @return what was taken.
     *  Runs on the loser's own world. */
    private static CompletableFuture<Integer> debitQi(UUID uuid, int wager) {
        PlayerRef playerRef = Universe.get().getPlayer(uuid);
        if (playerRef == null || !playerRef.isValid()) return CompletableFuture.completedFuture(0);
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) return CompletableFuture.completedFuture(0);
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        // The component read and write run on the executor of the world holding the player, not on
        // the caller's thread.
        return CompletableFuture.supplyAsync(() -> {
            CultivationComponent cultivation = store.getComponent(
                    ref, CultivationComponent.getComponentType());
            if (cultivation == null) return 0;
            // Clamped to the loser's current Qi. A wager of 50 against 30 Qi takes 30, and 0 Qi
            // takes nothing.
            int lost = (int) Math.min(wager, cultivation.getQi());
            cultivation.setQi(cultivation.getQi() - lost);
            CultivationManager.refreshHud(store, ref, cultivation);
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.duel.playerMsg.lostQi").param("qi", String.valueOf(lost)));
            }
            return lost;
        }, world);
    }

    /** Adds Qi to the winner on his own world. */
    private static void creditQi(UUID uuid, int amount) {
        PlayerRef playerRef = Universe.get().getPlayer(uuid);
        if (playerRef == null || !playerRef.isValid()) return;
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) return;
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        CompletableFuture.runAsync(() -> {
            CultivationComponent cultivation = store.getComponent(
                    ref, CultivationComponent.getComponentType());
            if (cultivation == null) return;
            cultivation.setQi(cultivation.getQi() + amount);
            CultivationManager.refreshHud(store, ref, cultivation);
            if (playerRef.isValid()) {
                playerRef.sendMessage(Text.of("server.cultivation.duel.playerMsg.wonQi").param("qi", String.valueOf(amount)));
            }
        }, world);
    }
}
