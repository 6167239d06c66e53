package plugin.siren.API;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import plugin.siren.Utils.Oath.OathType;

/**
 * Events of oaths: swearing, dissolving, breaches and cleansing the Dao-heart flaw.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class OathEvents {

    private static final EventBus BUS = new EventBus();

    private OathEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /** How a Dao-heart flaw was cleansed. */
    public enum FlawCleanseRoute { ITEM, EXPIRED }

    /**
     * An oath is about to be sworn.
     * Cancellable. Listeners may change {@code stake}, {@code sectId}.
     */
    public static final class PreOathSwearEvent extends CancellableEvent {
        private final UUID offerer;
        private final UUID accepter;
        private final OathType type;
        private int stake;
        private String sectId;

        public PreOathSwearEvent(
                UUID offerer, UUID accepter, OathType type, int stake, @Nullable String sectId) {
            this.offerer = offerer;
            this.accepter = accepter;
            this.type = type;
            this.stake = stake;
            this.sectId = sectId;
        }

        public UUID offerer() {
            return offerer;
        }

        public UUID accepter() {
            return accepter;
        }

        public OathType type() {
            return type;
        }

        public int stake() {
            return stake;
        }

        public void setStake(int stake) {
            this.stake = stake;
        }

        public @Nullable String sectId() {
            return sectId;
        }

        public void setSectId(@Nullable String sectId) {
            this.sectId = sectId;
        }
    }

    public static void onPreOathSwear(Consumer<PreOathSwearEvent> listener) {
        BUS.register(PreOathSwearEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreOathSwear(PreOathSwearEvent event) {
        return BUS.firePre(event);
    }

    /** An oath was sworn. */
    public record OathSwornEvent(
            String oathId, OathType type, UUID partyA, UUID partyB, int stake,
            @Nullable String sectId) {}

    public static void onOathSworn(Consumer<OathSwornEvent> listener) {
        BUS.register(OathSwornEvent.class, listener);
    }

    public static void fireOathSworn(OathSwornEvent event) {
        BUS.fire(event);
    }

    /** An oath is about to be dissolved by both parties. Cancellable. */
    public static final class PreOathDissolveEvent extends CancellableEvent {
        private final String oathId;
        private final OathType type;
        private final UUID partyA;
        private final UUID partyB;

        public PreOathDissolveEvent(String oathId, OathType type, UUID partyA, UUID partyB) {
            this.oathId = oathId;
            this.type = type;
            this.partyA = partyA;
            this.partyB = partyB;
        }

        public String oathId() {
            return oathId;
        }

        public OathType type() {
            return type;
        }

        public UUID partyA() {
            return partyA;
        }

        public UUID partyB() {
            return partyB;
        }
    }

    public static void onPreOathDissolve(Consumer<PreOathDissolveEvent> listener) {
        BUS.register(PreOathDissolveEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreOathDissolve(PreOathDissolveEvent event) {
        return BUS.firePre(event);
    }

    /** An oath was dissolved. */
    public record OathDissolveEvent(String oathId, OathType type, UUID partyA, UUID partyB) {}

    public static void onOathDissolve(Consumer<OathDissolveEvent> listener) {
        BUS.register(OathDissolveEvent.class, listener);
    }

    public static void fireOathDissolve(OathDissolveEvent event) {
        BUS.fire(event);
    }

    /**
     * An oath breach is about to be punished.
     * Cancellable. Listeners may change
     * {@code qiLossPercent}, {@code karmaSwing}, {@code flawDurationMinutes}, {@code flawSeverity}.
     */
    public static final class PreOathBreachEvent extends CancellableEvent {
        private final String oathId;
        private final OathType type;
        private final UUID breaker;
        private final UUID victim;
        private float qiLossPercent;
        private float karmaSwing;
        private float flawDurationMinutes;
        private float flawSeverity;

        public PreOathBreachEvent(
                String oathId, OathType type, UUID breaker, UUID victim, float qiLossPercent,
                float karmaSwing, float flawDurationMinutes, float flawSeverity) {
            this.oathId = oathId;
            this.type = type;
            this.breaker = breaker;
            this.victim = victim;
            this.qiLossPercent = qiLossPercent;
            this.karmaSwing = karmaSwing;
            this.flawDurationMinutes = flawDurationMinutes;
            this.flawSeverity = flawSeverity;
        }

        public String oathId() {
            return oathId;
        }

        public OathType type() {
            return type;
        }

        public UUID breaker() {
            return breaker;
        }

        public UUID victim() {
            return victim;
        }

        public float qiLossPercent() {
            return qiLossPercent;
        }

        public void setQiLossPercent(float qiLossPercent) {
            this.qiLossPercent = qiLossPercent;
        }

        public float karmaSwing() {
            return karmaSwing;
        }

        public void setKarmaSwing(float karmaSwing) {
            this.karmaSwing = karmaSwing;
        }

        public float flawDurationMinutes() {
            return flawDurationMinutes;
        }

        public void setFlawDurationMinutes(float flawDurationMinutes) {
            this.flawDurationMinutes = flawDurationMinutes;
        }

        public float flawSeverity() {
            return flawSeverity;
        }

        public void setFlawSeverity(float flawSeverity) {
            this.flawSeverity = flawSeverity;
        }
    }

    public static void onPreOathBreach(Consumer<PreOathBreachEvent> listener) {
        BUS.register(PreOathBreachEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreOathBreach(PreOathBreachEvent event) {
        return BUS.firePre(event);
    }

    /** An oath was breached. */
    public record OathBreachEvent(
            String oathId, OathType type, UUID breaker, UUID victim, float qiLost,
            float karmaGained) {}

    public static void onOathBreach(Consumer<OathBreachEvent> listener) {
        BUS.register(OathBreachEvent.class, listener);
    }

    public static void fireOathBreach(OathBreachEvent event) {
        BUS.fire(event);
    }

    /** A Dao-heart flaw is about to be cleansed. Cancellable. */
    public static final class PreOathFlawCleanseEvent extends CancellableEvent {
        private final UUID player;
        private final FlawCleanseRoute route;

        public PreOathFlawCleanseEvent(UUID player, FlawCleanseRoute route) {
            this.player = player;
            this.route = route;
        }

        public UUID player() {
            return player;
        }

        public FlawCleanseRoute route() {
            return route;
        }
    }

    public static void onPreOathFlawCleanse(Consumer<PreOathFlawCleanseEvent> listener) {
        BUS.register(PreOathFlawCleanseEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreOathFlawCleanse(PreOathFlawCleanseEvent event) {
        return BUS.firePre(event);
    }

    /** A Dao-heart flaw was cleansed. */
    public record OathFlawCleanseEvent(UUID player, FlawCleanseRoute route) {}

    public static void onOathFlawCleanse(Consumer<OathFlawCleanseEvent> listener) {
        BUS.register(OathFlawCleanseEvent.class, listener);
    }

    public static void fireOathFlawCleanse(OathFlawCleanseEvent event) {
        BUS.fire(event);
    }
}
