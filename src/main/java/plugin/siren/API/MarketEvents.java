package plugin.siren.API;

import java.util.function.Consumer;

/**
 * Events of the travelling merchant's visits.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class MarketEvents {

    private static final EventBus BUS = new EventBus();

    private MarketEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /** A merchant visit opened at a position in a world. */
    public record MerchantOpenedEvent(String worldName, double x, double y, double z) {}

    public static void onMerchantOpened(Consumer<MerchantOpenedEvent> listener) {
        BUS.register(MerchantOpenedEvent.class, listener);
    }

    public static void fireMerchantOpened(MerchantOpenedEvent event) {
        BUS.fire(event);
    }

    /** A merchant visit closed. */
    public record MerchantClosedEvent(String worldName) {}

    public static void onMerchantClosed(Consumer<MerchantClosedEvent> listener) {
        BUS.register(MerchantClosedEvent.class, listener);
    }

    public static void fireMerchantClosed(MerchantClosedEvent event) {
        BUS.fire(event);
    }
}
