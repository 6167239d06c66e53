package plugin.siren.API;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Events of body tempering: experience and levels.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class BodyTemperingEvents {

    private static final EventBus BUS = new EventBus();

    private BodyTemperingEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /**
     * Body tempering experience is about to be gained.
     * Cancellable. Listeners may change {@code amount}.
     */
    public static final class PreXpGainEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final int level;
        private float amount;

        public PreXpGainEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, int level, float amount) {
            this.ref = ref;
            this.player = player;
            this.level = level;
            this.amount = amount;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public int level() {
            return level;
        }

        public float amount() {
            return amount;
        }

        public void setAmount(float amount) {
            this.amount = amount;
        }
    }

    public static void onPreXpGain(Consumer<PreXpGainEvent> listener) {
        BUS.register(PreXpGainEvent.class, listener);
    }

    /** Runs the listeners; the amount to grant, or 0 when a listener cancelled it. */
    public static float firePreXpGain(PreXpGainEvent event) {
        return BUS.firePre(event) ? event.amount() : 0f;
    }

    /** Body tempering experience was gained. */
    public record XpGainEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, int level, float amount) {}

    public static void onXpGain(Consumer<XpGainEvent> listener) {
        BUS.register(XpGainEvent.class, listener);
    }

    public static void fireXpGain(XpGainEvent event) {
        BUS.fire(event);
    }

    /** Body tempering is about to level up. Cancellable. */
    public static final class PreLevelUpEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final int fromLevel;
        private final int toLevel;

        public PreLevelUpEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, int fromLevel, int toLevel) {
            this.ref = ref;
            this.player = player;
            this.fromLevel = fromLevel;
            this.toLevel = toLevel;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public int fromLevel() {
            return fromLevel;
        }

        public int toLevel() {
            return toLevel;
        }
    }

    public static void onPreLevelUp(Consumer<PreLevelUpEvent> listener) {
        BUS.register(PreLevelUpEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreLevelUp(PreLevelUpEvent event) {
        return BUS.firePre(event);
    }

    /** Body tempering levelled up. */
    public record LevelUpEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, int fromLevel, int toLevel) {}

    public static void onLevelUp(Consumer<LevelUpEvent> listener) {
        BUS.register(LevelUpEvent.class, listener);
    }

    public static void fireLevelUp(LevelUpEvent event) {
        BUS.fire(event);
    }
}
