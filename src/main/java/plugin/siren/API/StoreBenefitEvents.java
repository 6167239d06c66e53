package plugin.siren.API;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Events of web store benefits: grants, revocations and finished syncs.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class StoreBenefitEvents {

    private static final EventBus BUS = new EventBus();

    private StoreBenefitEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /** A store benefit was granted to a player. */
    public record BenefitGrantedEvent(UUID player, StoreBenefit benefit) {}

    public static void onBenefitGranted(Consumer<BenefitGrantedEvent> listener) {
        BUS.register(BenefitGrantedEvent.class, listener);
    }

    public static void fireBenefitGranted(BenefitGrantedEvent event) {
        BUS.fire(event);
    }

    /** A store benefit was revoked from a player. */
    public record BenefitRevokedEvent(UUID player, StoreBenefit benefit) {}

    public static void onBenefitRevoked(Consumer<BenefitRevokedEvent> listener) {
        BUS.register(BenefitRevokedEvent.class, listener);
    }

    public static void fireBenefitRevoked(BenefitRevokedEvent event) {
        BUS.fire(event);
    }

    /** A sync with the web store finished. */
    public record SyncCompletedEvent(
            int benefits, int grants, int revokes, List<String> failedSlugs) {}

    public static void onSyncCompleted(Consumer<SyncCompletedEvent> listener) {
        BUS.register(SyncCompletedEvent.class, listener);
    }

    public static void fireSyncCompleted(SyncCompletedEvent event) {
        BUS.fire(event);
    }
}
