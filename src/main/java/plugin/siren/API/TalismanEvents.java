package plugin.siren.API;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Talisman.TalismanGrade;

/**
 * Events of talisman inscription.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class TalismanEvents {

    private static final EventBus BUS = new EventBus();

    private TalismanEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /** How an inscription ended. */
    public enum InscribeOutcome { SUCCESS, FAILED, BOTCH }

    /** An inscription is about to start at a desk. Cancellable. */
    public static final class PreInscribeStartEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final String talismanId;
        private final DaoElement element;

        public PreInscribeStartEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, String talismanId,
                DaoElement element) {
            this.ref = ref;
            this.player = player;
            this.talismanId = talismanId;
            this.element = element;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public String talismanId() {
            return talismanId;
        }

        public DaoElement element() {
            return element;
        }
    }

    public static void onPreInscribeStart(Consumer<PreInscribeStartEvent> listener) {
        BUS.register(PreInscribeStartEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreInscribeStart(PreInscribeStartEvent event) {
        return BUS.firePre(event);
    }

    /** An inscription started. */
    public record InscribeStartEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, String talismanId,
            DaoElement element, float qiDrainPerSecond) {}

    public static void onInscribeStart(Consumer<InscribeStartEvent> listener) {
        BUS.register(InscribeStartEvent.class, listener);
    }

    public static void fireInscribeStart(InscribeStartEvent event) {
        BUS.fire(event);
    }

    /**
     * An inscription is about to be rolled.
     * Cancellable. Listeners may change
     * {@code masteryLadderFraction}, {@code affinityFraction}.
     */
    public static final class PreInscribeCompleteEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final String talismanId;
        private final DaoElement element;
        private float masteryLadderFraction;
        private float affinityFraction;

        public PreInscribeCompleteEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, String talismanId,
                DaoElement element, float masteryLadderFraction, float affinityFraction) {
            this.ref = ref;
            this.player = player;
            this.talismanId = talismanId;
            this.element = element;
            this.masteryLadderFraction = masteryLadderFraction;
            this.affinityFraction = affinityFraction;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public String talismanId() {
            return talismanId;
        }

        public DaoElement element() {
            return element;
        }

        public float masteryLadderFraction() {
            return masteryLadderFraction;
        }

        public void setMasteryLadderFraction(float masteryLadderFraction) {
            this.masteryLadderFraction = masteryLadderFraction;
        }

        public float affinityFraction() {
            return affinityFraction;
        }

        public void setAffinityFraction(float affinityFraction) {
            this.affinityFraction = affinityFraction;
        }
    }

    public static void onPreInscribeComplete(Consumer<PreInscribeCompleteEvent> listener) {
        BUS.register(PreInscribeCompleteEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreInscribeComplete(PreInscribeCompleteEvent event) {
        return BUS.firePre(event);
    }

    /** An inscription ended; {@code grade} is null unless it succeeded. */
    public record InscribeCompleteEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, String talismanId,
            DaoElement element, InscribeOutcome outcome, @Nullable TalismanGrade grade,
            @Nullable ItemStack item) {}

    public static void onInscribeComplete(Consumer<InscribeCompleteEvent> listener) {
        BUS.register(InscribeCompleteEvent.class, listener);
    }

    public static void fireInscribeComplete(InscribeCompleteEvent event) {
        BUS.fire(event);
    }
}
