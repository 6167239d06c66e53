package plugin.siren.API;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import plugin.siren.ECS.Formation.FormationType;
import plugin.siren.Utils.Formation.Formation;

/**
 * Events of formations: placing and removing them.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class FormationEvents {

    private static final EventBus BUS = new EventBus();

    private FormationEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /**
     * A formation is about to be placed.
     * Cancellable. Listeners may change {@code radiusChunks}.
     */
    public static final class PreFormationPlaceEvent extends CancellableEvent {
        private final UUID owner;
        private final String sectName;
        private final String world;
        private final int chunkX;
        private final int chunkZ;
        private final FormationType type;
        private int radiusChunks;

        public PreFormationPlaceEvent(
                UUID owner, @Nullable String sectName, String world, int chunkX, int chunkZ,
                FormationType type, int radiusChunks) {
            this.owner = owner;
            this.sectName = sectName;
            this.world = world;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.type = type;
            this.radiusChunks = radiusChunks;
        }

        public UUID owner() {
            return owner;
        }

        public @Nullable String sectName() {
            return sectName;
        }

        public String world() {
            return world;
        }

        public int chunkX() {
            return chunkX;
        }

        public int chunkZ() {
            return chunkZ;
        }

        public FormationType type() {
            return type;
        }

        public int radiusChunks() {
            return radiusChunks;
        }

        public void setRadiusChunks(int radiusChunks) {
            this.radiusChunks = radiusChunks;
        }
    }

    public static void onPreFormationPlace(Consumer<PreFormationPlaceEvent> listener) {
        BUS.register(PreFormationPlaceEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreFormationPlace(PreFormationPlaceEvent event) {
        return BUS.firePre(event);
    }

    /** A formation was placed. */
    public record FormationPlaceEvent(UUID owner, @Nullable String sectName, Formation formation) {}

    public static void onFormationPlace(Consumer<FormationPlaceEvent> listener) {
        BUS.register(FormationPlaceEvent.class, listener);
    }

    public static void fireFormationPlace(FormationPlaceEvent event) {
        BUS.fire(event);
    }

    /** A formation is about to be removed. Cancellable. */
    public static final class PreFormationRemoveEvent extends CancellableEvent {
        private final UUID owner;
        private final String sectName;
        private final Formation formation;

        public PreFormationRemoveEvent(UUID owner, @Nullable String sectName, Formation formation) {
            this.owner = owner;
            this.sectName = sectName;
            this.formation = formation;
        }

        public UUID owner() {
            return owner;
        }

        public @Nullable String sectName() {
            return sectName;
        }

        public Formation formation() {
            return formation;
        }
    }

    public static void onPreFormationRemove(Consumer<PreFormationRemoveEvent> listener) {
        BUS.register(PreFormationRemoveEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreFormationRemove(PreFormationRemoveEvent event) {
        return BUS.firePre(event);
    }

    /** A formation was removed. */
    public record FormationRemoveEvent(UUID owner, @Nullable String sectName, Formation formation) {}

    public static void onFormationRemove(Consumer<FormationRemoveEvent> listener) {
        BUS.register(FormationRemoveEvent.class, listener);
    }

    public static void fireFormationRemove(FormationRemoveEvent event) {
        BUS.fire(event);
    }
}
