package plugin.siren.API;

import java.util.function.Consumer;

import plugin.siren.Utils.Tide.TideAssault;

/**
 * Events of beast tides: the start of an assault, its waves and its resolution.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class TideEvents {

    private static final EventBus BUS = new EventBus();

    private TideEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /**
     * A beast tide is about to be scheduled against a target.
     * Cancellable. Listeners may change {@code waveCount}.
     */
    public static final class PreTideStartEvent extends CancellableEvent {
        private final String worldName;
        private final boolean abode;
        private final String displayName;
        private int waveCount;

        public PreTideStartEvent(
                String worldName, boolean abode, String displayName, int waveCount) {
            this.worldName = worldName;
            this.abode = abode;
            this.displayName = displayName;
            this.waveCount = waveCount;
        }

        public String worldName() {
            return worldName;
        }

        public boolean abode() {
            return abode;
        }

        public String displayName() {
            return displayName;
        }

        public int waveCount() {
            return waveCount;
        }

        public void setWaveCount(int waveCount) {
            this.waveCount = waveCount;
        }
    }

    public static void onPreTideStart(Consumer<PreTideStartEvent> listener) {
        BUS.register(PreTideStartEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreTideStart(PreTideStartEvent event) {
        return BUS.firePre(event);
    }

    /** A beast tide began. */
    public record TideStartEvent(
            String assaultId, String worldName, boolean abode, String displayName, int waveCount) {}

    public static void onTideStart(Consumer<TideStartEvent> listener) {
        BUS.register(TideStartEvent.class, listener);
    }

    public static void fireTideStart(TideStartEvent event) {
        BUS.fire(event);
    }

    /** A wave of a beast tide is about to be triggered. Cancellable. */
    public static final class PreTideWaveEvent extends CancellableEvent {
        private final String assaultId;
        private final int waveIndex;

        public PreTideWaveEvent(String assaultId, int waveIndex) {
            this.assaultId = assaultId;
            this.waveIndex = waveIndex;
        }

        public String assaultId() {
            return assaultId;
        }

        public int waveIndex() {
            return waveIndex;
        }
    }

    public static void onPreTideWave(Consumer<PreTideWaveEvent> listener) {
        BUS.register(PreTideWaveEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreTideWave(PreTideWaveEvent event) {
        return BUS.firePre(event);
    }

    /** A wave of a beast tide was triggered. */
    public record TideWaveEvent(String assaultId, int waveIndex, int waveCount) {}

    public static void onTideWave(Consumer<TideWaveEvent> listener) {
        BUS.register(TideWaveEvent.class, listener);
    }

    public static void fireTideWave(TideWaveEvent event) {
        BUS.fire(event);
    }

    /**
     * A beast tide is about to be resolved; cancelling withholds its rewards.
     * Cancellable. Listeners may change
     * {@code suppressionSteps}, {@code suppressionDurationMinutes}, {@code contributionReward}.
     */
    public static final class PreTideResolveEvent extends CancellableEvent {
        private final String assaultId;
        private final TideAssault.Result result;
        private int suppressionSteps;
        private float suppressionDurationMinutes;
        private int contributionReward;

        public PreTideResolveEvent(
                String assaultId, TideAssault.Result result, int suppressionSteps,
                float suppressionDurationMinutes, int contributionReward) {
            this.assaultId = assaultId;
            this.result = result;
            this.suppressionSteps = suppressionSteps;
            this.suppressionDurationMinutes = suppressionDurationMinutes;
            this.contributionReward = contributionReward;
        }

        public String assaultId() {
            return assaultId;
        }

        public TideAssault.Result result() {
            return result;
        }

        public int suppressionSteps() {
            return suppressionSteps;
        }

        public void setSuppressionSteps(int suppressionSteps) {
            this.suppressionSteps = suppressionSteps;
        }

        public float suppressionDurationMinutes() {
            return suppressionDurationMinutes;
        }

        public void setSuppressionDurationMinutes(float suppressionDurationMinutes) {
            this.suppressionDurationMinutes = suppressionDurationMinutes;
        }

        public int contributionReward() {
            return contributionReward;
        }

        public void setContributionReward(int contributionReward) {
            this.contributionReward = contributionReward;
        }
    }

    public static void onPreTideResolve(Consumer<PreTideResolveEvent> listener) {
        BUS.register(PreTideResolveEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreTideResolve(PreTideResolveEvent event) {
        return BUS.firePre(event);
    }

    /** A beast tide was resolved. */
    public record TideResolveEvent(
            String assaultId, String worldName, boolean abode, String displayName,
            TideAssault.Result result) {}

    public static void onTideResolve(Consumer<TideResolveEvent> listener) {
        BUS.register(TideResolveEvent.class, listener);
    }

    public static void fireTideResolve(TideResolveEvent event) {
        BUS.fire(event);
    }
}
