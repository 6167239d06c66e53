package plugin.siren.API;

import java.util.function.Consumer;

import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.War.Siege;

/**
 * Events of sect wars: declarations, captures and failed sieges.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class WarEvents {

    private static final EventBus BUS = new EventBus();

    private WarEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /** Why a siege failed. */
    public enum SiegeFailReason { LAPSED, DEFENDER_GONE }

    /**
     * A sect is about to declare war on another.
     * Cancellable. Listeners may change {@code windowMillis}.
     */
    public static final class PreWarDeclareEvent extends CancellableEvent {
        private final Sect attacker;
        private final Sect defender;
        private long windowMillis;

        public PreWarDeclareEvent(Sect attacker, Sect defender, long windowMillis) {
            this.attacker = attacker;
            this.defender = defender;
            this.windowMillis = windowMillis;
        }

        public Sect attacker() {
            return attacker;
        }

        public Sect defender() {
            return defender;
        }

        public long windowMillis() {
            return windowMillis;
        }

        public void setWindowMillis(long windowMillis) {
            this.windowMillis = windowMillis;
        }
    }

    public static void onPreWarDeclare(Consumer<PreWarDeclareEvent> listener) {
        BUS.register(PreWarDeclareEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreWarDeclare(PreWarDeclareEvent event) {
        return BUS.firePre(event);
    }

    /** A sect declared war on another. */
    public record WarDeclareEvent(Sect attacker, Sect defender, Siege siege) {}

    public static void onWarDeclare(Consumer<WarDeclareEvent> listener) {
        BUS.register(WarDeclareEvent.class, listener);
    }

    public static void fireWarDeclare(WarDeclareEvent event) {
        BUS.fire(event);
    }

    /** A siege is about to capture the defender's hall. Cancellable. */
    public static final class PreSiegeCaptureEvent extends CancellableEvent {
        private final Sect attacker;
        private final Sect defender;
        private final Siege siege;

        public PreSiegeCaptureEvent(Sect attacker, Sect defender, Siege siege) {
            this.attacker = attacker;
            this.defender = defender;
            this.siege = siege;
        }

        public Sect attacker() {
            return attacker;
        }

        public Sect defender() {
            return defender;
        }

        public Siege siege() {
            return siege;
        }
    }

    public static void onPreSiegeCapture(Consumer<PreSiegeCaptureEvent> listener) {
        BUS.register(PreSiegeCaptureEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreSiegeCapture(PreSiegeCaptureEvent event) {
        return BUS.firePre(event);
    }

    /** A siege captured the defender's hall. */
    public record SiegeCaptureEvent(Sect attacker, Sect defender, Siege siege) {}

    public static void onSiegeCapture(Consumer<SiegeCaptureEvent> listener) {
        BUS.register(SiegeCaptureEvent.class, listener);
    }

    public static void fireSiegeCapture(SiegeCaptureEvent event) {
        BUS.fire(event);
    }

    /** A siege failed. */
    public record SiegeFailEvent(Siege siege, SiegeFailReason reason) {}

    public static void onSiegeFail(Consumer<SiegeFailEvent> listener) {
        BUS.register(SiegeFailEvent.class, listener);
    }

    public static void fireSiegeFail(SiegeFailEvent event) {
        BUS.fire(event);
    }
}
