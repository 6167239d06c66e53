package plugin.siren.API;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import plugin.siren.Utils.Beast.BeastEggMetadata;
import plugin.siren.Utils.Config.BeastSpecies;

/**
 * Events of beast breeding and hatching bred eggs.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class BreedingEvents {

    private static final EventBus BUS = new EventBus();

    private BreedingEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /** Two players' beasts are about to start a breeding ritual. Cancellable. */
    public static final class PreBeastBreedEvent extends CancellableEvent {
        private final PlayerRef offerer;
        private final PlayerRef accepter;
        private final BeastSpecies parentA;
        private final BeastSpecies parentB;

        public PreBeastBreedEvent(
                PlayerRef offerer, PlayerRef accepter, BeastSpecies parentA,
                BeastSpecies parentB) {
            this.offerer = offerer;
            this.accepter = accepter;
            this.parentA = parentA;
            this.parentB = parentB;
        }

        public PlayerRef offerer() {
            return offerer;
        }

        public PlayerRef accepter() {
            return accepter;
        }

        public BeastSpecies parentA() {
            return parentA;
        }

        public BeastSpecies parentB() {
            return parentB;
        }
    }

    public static void onPreBeastBreed(Consumer<PreBeastBreedEvent> listener) {
        BUS.register(PreBeastBreedEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreBeastBreed(PreBeastBreedEvent event) {
        return BUS.firePre(event);
    }

    /** A breeding ritual produced an egg. */
    public record BeastBreedEvent(
            @Nullable PlayerRef offerer, @Nullable PlayerRef accepter, BeastSpecies parentA,
            BeastSpecies parentB, BeastSpecies offspring, float quality) {}

    public static void onBeastBreed(Consumer<BeastBreedEvent> listener) {
        BUS.register(BeastBreedEvent.class, listener);
    }

    public static void fireBeastBreed(BeastBreedEvent event) {
        BUS.fire(event);
    }

    /** A beast egg is about to hatch. Cancellable. */
    public static final class PreBeastEggHatchEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final BeastSpecies species;
        private final BeastEggMetadata bredMeta;

        public PreBeastEggHatchEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, BeastSpecies species,
                @Nullable BeastEggMetadata bredMeta) {
            this.ref = ref;
            this.player = player;
            this.species = species;
            this.bredMeta = bredMeta;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public BeastSpecies species() {
            return species;
        }

        public @Nullable BeastEggMetadata bredMeta() {
            return bredMeta;
        }
    }

    public static void onPreBeastEggHatch(Consumer<PreBeastEggHatchEvent> listener) {
        BUS.register(PreBeastEggHatchEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreBeastEggHatch(PreBeastEggHatchEvent event) {
        return BUS.firePre(event);
    }

    /** A beast egg hatched. */
    public record BeastEggHatchEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, BeastSpecies species,
            @Nullable BeastEggMetadata bredMeta) {}

    public static void onBeastEggHatch(Consumer<BeastEggHatchEvent> listener) {
        BUS.register(BeastEggHatchEvent.class, listener);
    }

    public static void fireBeastEggHatch(BeastEggHatchEvent event) {
        BUS.fire(event);
    }
}
