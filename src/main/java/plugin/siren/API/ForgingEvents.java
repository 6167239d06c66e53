package plugin.siren.API;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import plugin.siren.Utils.Forging.ForgeGrade;

/**
 * Events of forging: starting a forge and its outcome.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class ForgingEvents {

    private static final EventBus BUS = new EventBus();

    private ForgingEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /** How a forge ended. */
    public enum ForgeOutcome { SUCCESS, FAILED, BOTCH }

    /** A forge ritual is about to start. Cancellable. */
    public static final class PreForgeEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final String itemId;
        private final int targetTier;

        public PreForgeEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, String itemId, int targetTier) {
            this.ref = ref;
            this.player = player;
            this.itemId = itemId;
            this.targetTier = targetTier;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public String itemId() {
            return itemId;
        }

        public int targetTier() {
            return targetTier;
        }
    }

    public static void onPreForge(Consumer<PreForgeEvent> listener) {
        BUS.register(PreForgeEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreForge(PreForgeEvent event) {
        return BUS.firePre(event);
    }

    /** A forge ritual ended; {@code grade} is null unless it succeeded. */
    public record ForgeCompleteEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, int targetTier, ForgeOutcome outcome,
            @Nullable ForgeGrade grade, @Nullable ItemStack item) {}

    public static void onForgeComplete(Consumer<ForgeCompleteEvent> listener) {
        BUS.register(ForgeCompleteEvent.class, listener);
    }

    public static void fireForgeComplete(ForgeCompleteEvent event) {
        BUS.fire(event);
    }
}
