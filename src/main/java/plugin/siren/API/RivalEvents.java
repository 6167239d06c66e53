package plugin.siren.API;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.function.Consumer;

/**
 * Events of rival cultivators: challenges and defeats.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class RivalEvents {

    private static final EventBus BUS = new EventBus();

    private RivalEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /** A player is about to challenge a rival cultivator. Cancellable. */
    public static final class PreRivalChallengeEvent extends CancellableEvent {
        private final String encounterId;
        private final UUID challenger;
        private final Ref<EntityStore> npc;

        public PreRivalChallengeEvent(String encounterId, UUID challenger, Ref<EntityStore> npc) {
            this.encounterId = encounterId;
            this.challenger = challenger;
            this.npc = npc;
        }

        public String encounterId() {
            return encounterId;
        }

        public UUID challenger() {
            return challenger;
        }

        public Ref<EntityStore> npc() {
            return npc;
        }
    }

    public static void onPreRivalChallenge(Consumer<PreRivalChallengeEvent> listener) {
        BUS.register(PreRivalChallengeEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreRivalChallenge(PreRivalChallengeEvent event) {
        return BUS.firePre(event);
    }

    /** A rival cultivator was defeated. */
    public record RivalDefeatedEvent(
            String encounterId, UUID winner, String worldName, float qiAwarded,
            boolean manualAwarded, boolean materialAwarded) {}

    public static void onRivalDefeated(Consumer<RivalDefeatedEvent> listener) {
        BUS.register(RivalDefeatedEvent.class, listener);
    }

    public static void fireRivalDefeated(RivalDefeatedEvent event) {
        BUS.fire(event);
    }
}
