package plugin.siren.API;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Events of quest chains: accepting, advancing a step, completing and abandoning.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class QuestEvents {

    private static final EventBus BUS = new EventBus();

    private QuestEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /** A quest chain is about to be accepted. Cancellable. */
    public static final class PreQuestAcceptEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final String chainId;
        private final String giverRoleId;

        public PreQuestAcceptEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, String chainId,
                String giverRoleId) {
            this.ref = ref;
            this.player = player;
            this.chainId = chainId;
            this.giverRoleId = giverRoleId;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public String chainId() {
            return chainId;
        }

        public String giverRoleId() {
            return giverRoleId;
        }
    }

    public static void onPreQuestAccept(Consumer<PreQuestAcceptEvent> listener) {
        BUS.register(PreQuestAcceptEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreQuestAccept(PreQuestAcceptEvent event) {
        return BUS.firePre(event);
    }

    /** A quest chain was accepted. */
    public record QuestAcceptEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, String chainId, String giverRoleId) {}

    public static void onQuestAccept(Consumer<QuestAcceptEvent> listener) {
        BUS.register(QuestAcceptEvent.class, listener);
    }

    public static void fireQuestAccept(QuestAcceptEvent event) {
        BUS.fire(event);
    }

    /** A quest step was finished. */
    public record QuestStepAdvanceEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, String chainId, int finishedStep,
            int nextStep, boolean finalStep) {}

    public static void onQuestStepAdvance(Consumer<QuestStepAdvanceEvent> listener) {
        BUS.register(QuestStepAdvanceEvent.class, listener);
    }

    public static void fireQuestStepAdvance(QuestStepAdvanceEvent event) {
        BUS.fire(event);
    }

    /** A quest chain was completed. */
    public record QuestCompleteEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, String chainId, int completionCount) {}

    public static void onQuestComplete(Consumer<QuestCompleteEvent> listener) {
        BUS.register(QuestCompleteEvent.class, listener);
    }

    public static void fireQuestComplete(QuestCompleteEvent event) {
        BUS.fire(event);
    }

    /** A quest chain was abandoned. */
    public record QuestAbandonEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, String chainId, int stepIndex) {}

    public static void onQuestAbandon(Consumer<QuestAbandonEvent> listener) {
        BUS.register(QuestAbandonEvent.class, listener);
    }

    public static void fireQuestAbandon(QuestAbandonEvent event) {
        BUS.fire(event);
    }
}
