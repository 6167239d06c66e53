package plugin.siren.API;

import java.util.UUID;
import java.util.function.Consumer;

/**
 * Events of duels: challenges, declines, starts, ends and wager payouts.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class DuelEvents {

    private static final EventBus BUS = new EventBus();

    private DuelEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /** Why a duel ended. */
    public enum DuelEndReason { DEATH, VOIDED }

    /** A duel challenge is about to be sent. Cancellable. Listeners may change {@code wager}. */
    public static final class PreDuelChallengeEvent extends CancellableEvent {
        private final UUID challenger;
        private final UUID challenged;
        private int wager;

        public PreDuelChallengeEvent(UUID challenger, UUID challenged, int wager) {
            this.challenger = challenger;
            this.challenged = challenged;
            this.wager = wager;
        }

        public UUID challenger() {
            return challenger;
        }

        public UUID challenged() {
            return challenged;
        }

        public int wager() {
            return wager;
        }

        public void setWager(int wager) {
            this.wager = wager;
        }
    }

    public static void onPreDuelChallenge(Consumer<PreDuelChallengeEvent> listener) {
        BUS.register(PreDuelChallengeEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreDuelChallenge(PreDuelChallengeEvent event) {
        return BUS.firePre(event);
    }

    /** A duel challenge was sent. */
    public record DuelChallengeEvent(UUID challenger, UUID challenged, int wager) {}

    public static void onDuelChallenge(Consumer<DuelChallengeEvent> listener) {
        BUS.register(DuelChallengeEvent.class, listener);
    }

    public static void fireDuelChallenge(DuelChallengeEvent event) {
        BUS.fire(event);
    }

    /** A duel challenge was declined. */
    public record DuelDeclineEvent(UUID challenger, UUID challenged) {}

    public static void onDuelDecline(Consumer<DuelDeclineEvent> listener) {
        BUS.register(DuelDeclineEvent.class, listener);
    }

    public static void fireDuelDecline(DuelDeclineEvent event) {
        BUS.fire(event);
    }

    /** A duel is about to start. Cancellable. Listeners may change {@code wager}. */
    public static final class PreDuelStartEvent extends CancellableEvent {
        private final UUID challenger;
        private final UUID challenged;
        private int wager;

        public PreDuelStartEvent(UUID challenger, UUID challenged, int wager) {
            this.challenger = challenger;
            this.challenged = challenged;
            this.wager = wager;
        }

        public UUID challenger() {
            return challenger;
        }

        public UUID challenged() {
            return challenged;
        }

        public int wager() {
            return wager;
        }

        public void setWager(int wager) {
            this.wager = wager;
        }
    }

    public static void onPreDuelStart(Consumer<PreDuelStartEvent> listener) {
        BUS.register(PreDuelStartEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreDuelStart(PreDuelStartEvent event) {
        return BUS.firePre(event);
    }

    /** A duel started. */
    public record DuelStartEvent(UUID challenger, UUID challenged, int wager) {}

    public static void onDuelStart(Consumer<DuelStartEvent> listener) {
        BUS.register(DuelStartEvent.class, listener);
    }

    public static void fireDuelStart(DuelStartEvent event) {
        BUS.fire(event);
    }

    /** A duel ended. */
    public record DuelEndEvent(UUID winner, UUID loser, int wager, DuelEndReason reason) {}

    public static void onDuelEnd(Consumer<DuelEndEvent> listener) {
        BUS.register(DuelEndEvent.class, listener);
    }

    public static void fireDuelEnd(DuelEndEvent event) {
        BUS.fire(event);
    }

    /** A duel wager is about to be paid out. Cancellable. Listeners may change {@code amount}. */
    public static final class PreDuelPayoutEvent extends CancellableEvent {
        private final UUID winner;
        private final UUID loser;
        private int amount;

        public PreDuelPayoutEvent(UUID winner, UUID loser, int amount) {
            this.winner = winner;
            this.loser = loser;
            this.amount = amount;
        }

        public UUID winner() {
            return winner;
        }

        public UUID loser() {
            return loser;
        }

        public int amount() {
            return amount;
        }

        public void setAmount(int amount) {
            this.amount = amount;
        }
    }

    public static void onPreDuelPayout(Consumer<PreDuelPayoutEvent> listener) {
        BUS.register(PreDuelPayoutEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreDuelPayout(PreDuelPayoutEvent event) {
        return BUS.firePre(event);
    }

    /** A duel wager was paid out. */
    public record DuelPayoutEvent(UUID winner, UUID loser, int amount) {}

    public static void onDuelPayout(Consumer<DuelPayoutEvent> listener) {
        BUS.register(DuelPayoutEvent.class, listener);
    }

    public static void fireDuelPayout(DuelPayoutEvent event) {
        BUS.fire(event);
    }
}
