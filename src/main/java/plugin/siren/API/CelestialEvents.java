package plugin.siren.API;

import java.util.function.Consumer;

import plugin.siren.Utils.Celestial.CelestialEventType;

/**
 * Events of celestial events (sky events that start and end on a schedule).
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class CelestialEvents {

    private static final EventBus BUS = new EventBus();

    private CelestialEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /** A celestial event is about to start. Cancellable. */
    public static final class PreCelestialEventStartEvent extends CancellableEvent {
        private final CelestialEventType type;

        public PreCelestialEventStartEvent(CelestialEventType type) {
            this.type = type;
        }

        public CelestialEventType type() {
            return type;
        }
    }

    public static void onPreCelestialEventStart(Consumer<PreCelestialEventStartEvent> listener) {
        BUS.register(PreCelestialEventStartEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreCelestialEventStart(PreCelestialEventStartEvent event) {
        return BUS.firePre(event);
    }

    /** A celestial event started. */
    public record CelestialEventStartEvent(CelestialEventType type) {}

    public static void onCelestialEventStart(Consumer<CelestialEventStartEvent> listener) {
        BUS.register(CelestialEventStartEvent.class, listener);
    }

    public static void fireCelestialEventStart(CelestialEventStartEvent event) {
        BUS.fire(event);
    }

    /** A celestial event ended. */
    public record CelestialEventEndEvent(CelestialEventType type) {}

    public static void onCelestialEventEnd(Consumer<CelestialEventEndEvent> listener) {
        BUS.register(CelestialEventEndEvent.class, listener);
    }

    public static void fireCelestialEventEnd(CelestialEventEndEvent event) {
        BUS.fire(event);
    }
}
