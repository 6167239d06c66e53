package plugin.siren.API;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * Events of Dao partners: pairing, unpairing and the partner Qi bonus.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class PartnerEvents {

    private static final EventBus BUS = new EventBus();

    private PartnerEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /**
     * The partner Qi bonus is about to apply.
     * Cancellable. Listeners may change {@code multiplier}.
     */
    public static final class PrePartnerQiBonusEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final UUID partner;
        private float multiplier;

        public PrePartnerQiBonusEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, UUID partner, float multiplier) {
            this.ref = ref;
            this.player = player;
            this.partner = partner;
            this.multiplier = multiplier;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public UUID partner() {
            return partner;
        }

        public float multiplier() {
            return multiplier;
        }

        public void setMultiplier(float multiplier) {
            this.multiplier = multiplier;
        }
    }

    public static void onPrePartnerQiBonus(Consumer<PrePartnerQiBonusEvent> listener) {
        BUS.register(PrePartnerQiBonusEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePrePartnerQiBonus(PrePartnerQiBonusEvent event) {
        return BUS.firePre(event);
    }

    /** A player paired with a Dao partner. */
    public record PartnerPairedEvent(Ref<EntityStore> ref, @Nullable PlayerRef player, UUID partner) {}

    public static void onPartnerPaired(Consumer<PartnerPairedEvent> listener) {
        BUS.register(PartnerPairedEvent.class, listener);
    }

    public static void firePartnerPaired(PartnerPairedEvent event) {
        BUS.fire(event);
    }

    /** A player left their Dao partner. */
    public record PartnerUnpairedEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, UUID previousPartner) {}

    public static void onPartnerUnpaired(Consumer<PartnerUnpairedEvent> listener) {
        BUS.register(PartnerUnpairedEvent.class, listener);
    }

    public static void firePartnerUnpaired(PartnerUnpairedEvent event) {
        BUS.fire(event);
    }
}
