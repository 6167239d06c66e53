package plugin.siren.API;

import java.util.UUID;
import java.util.function.Consumer;

import plugin.siren.Utils.Depths.DepthsRun;

/**
 * Events of depths runs: start, cleared floors, extraction and the end of a run.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class DepthsEvents {

    private static final EventBus BUS = new EventBus();

    private DepthsEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /** A depths run started at a secret realm site. */
    public record DepthsRunStartEvent(String runId, UUID owner, String siteId, String world) {}

    public static void onDepthsRunStart(Consumer<DepthsRunStartEvent> listener) {
        BUS.register(DepthsRunStartEvent.class, listener);
    }

    public static void fireDepthsRunStart(DepthsRunStartEvent event) {
        BUS.fire(event);
    }

    /** A floor of a depths run was cleared. */
    public record DepthsFloorClearEvent(String runId, UUID owner, int depth, int escrowCount) {}

    public static void onDepthsFloorClear(Consumer<DepthsFloorClearEvent> listener) {
        BUS.register(DepthsFloorClearEvent.class, listener);
    }

    public static void fireDepthsFloorClear(DepthsFloorClearEvent event) {
        BUS.fire(event);
    }

    /** A depths run was extracted; {@code granted} items were paid out. */
    public record DepthsExtractEvent(String runId, UUID owner, int depth, int granted) {}

    public static void onDepthsExtract(Consumer<DepthsExtractEvent> listener) {
        BUS.register(DepthsExtractEvent.class, listener);
    }

    public static void fireDepthsExtract(DepthsExtractEvent event) {
        BUS.fire(event);
    }

    /** A depths run ended. */
    public record DepthsRunEndEvent(String runId, UUID owner, DepthsRun.EndReason reason, int depth) {}

    public static void onDepthsRunEnd(Consumer<DepthsRunEndEvent> listener) {
        BUS.register(DepthsRunEndEvent.class, listener);
    }

    public static void fireDepthsRunEnd(DepthsRunEndEvent event) {
        BUS.fire(event);
    }
}
