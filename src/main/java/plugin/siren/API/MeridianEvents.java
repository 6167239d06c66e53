package plugin.siren.API;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import plugin.siren.ECS.Meridian.MeridianInjury;

/**
 * Events of meridian injuries: inflicting, Dantian spills and cures.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class MeridianEvents {

    private static final EventBus BUS = new EventBus();

    private MeridianEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /**
     * A meridian injury is about to be inflicted or deepened.
     * Cancellable. Listeners may change {@code magnitude}, {@code durationSeconds}.
     */
    public static final class PreMeridianInjuryEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final MeridianInjury injury;
        private final String cause;
        private float magnitude;
        private float durationSeconds;

        public PreMeridianInjuryEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, MeridianInjury injury,
                String cause, float magnitude, float durationSeconds) {
            this.ref = ref;
            this.player = player;
            this.injury = injury;
            this.cause = cause;
            this.magnitude = magnitude;
            this.durationSeconds = durationSeconds;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public MeridianInjury injury() {
            return injury;
        }

        public String cause() {
            return cause;
        }

        public float magnitude() {
            return magnitude;
        }

        public void setMagnitude(float magnitude) {
            this.magnitude = magnitude;
        }

        public float durationSeconds() {
            return durationSeconds;
        }

        public void setDurationSeconds(float durationSeconds) {
            this.durationSeconds = durationSeconds;
        }
    }

    public static void onPreMeridianInjury(Consumer<PreMeridianInjuryEvent> listener) {
        BUS.register(PreMeridianInjuryEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreMeridianInjury(PreMeridianInjuryEvent event) {
        return BUS.firePre(event);
    }

    /** A meridian injury was inflicted or deepened. */
    public record MeridianInjuryEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, MeridianInjury injury,
            float magnitude, float durationSeconds) {}

    public static void onMeridianInjury(Consumer<MeridianInjuryEvent> listener) {
        BUS.register(MeridianInjuryEvent.class, listener);
    }

    public static void fireMeridianInjury(MeridianInjuryEvent event) {
        BUS.fire(event);
    }

    /**
     * A cracked Dantian is about to start spilling Qi.
     * Cancellable. Listeners may change {@code ratePerSecond}.
     */
    public static final class PreMeridianSpillEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final float excessQi;
        private float ratePerSecond;

        public PreMeridianSpillEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, float excessQi,
                float ratePerSecond) {
            this.ref = ref;
            this.player = player;
            this.excessQi = excessQi;
            this.ratePerSecond = ratePerSecond;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public float excessQi() {
            return excessQi;
        }

        public float ratePerSecond() {
            return ratePerSecond;
        }

        public void setRatePerSecond(float ratePerSecond) {
            this.ratePerSecond = ratePerSecond;
        }
    }

    public static void onPreMeridianSpill(Consumer<PreMeridianSpillEvent> listener) {
        BUS.register(PreMeridianSpillEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreMeridianSpill(PreMeridianSpillEvent event) {
        return BUS.firePre(event);
    }

    /** A meridian injury is about to be cured. Cancellable. */
    public static final class PreMeridianCureEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final MeridianInjury injury;
        private final String cureSource;

        public PreMeridianCureEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, MeridianInjury injury,
                String cureSource) {
            this.ref = ref;
            this.player = player;
            this.injury = injury;
            this.cureSource = cureSource;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public MeridianInjury injury() {
            return injury;
        }

        public String cureSource() {
            return cureSource;
        }
    }

    public static void onPreMeridianCure(Consumer<PreMeridianCureEvent> listener) {
        BUS.register(PreMeridianCureEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreMeridianCure(PreMeridianCureEvent event) {
        return BUS.firePre(event);
    }

    /** A meridian injury was cured. */
    public record MeridianCureEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, MeridianInjury injury,
            String cureSource) {}

    public static void onMeridianCure(Consumer<MeridianCureEvent> listener) {
        BUS.register(MeridianCureEvent.class, listener);
    }

    public static void fireMeridianCure(MeridianCureEvent event) {
        BUS.fire(event);
    }
}
