package plugin.siren.API;

import java.util.UUID;
import java.util.function.Consumer;

import plugin.siren.Utils.Dwelling.Dwelling;

/**
 * Events of dwellings (abodes): claims, abandoning, lapsing, spring collection and upkeep.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class DwellingEvents {

    private static final EventBus BUS = new EventBus();

    private DwellingEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /**
     * A dwelling is about to be claimed ({@code relocating} when the owner moves one).
     * Cancellable. Listeners may change {@code radiusChunks}.
     */
    public static final class PreDwellingClaimEvent extends CancellableEvent {
        private final UUID owner;
        private final String world;
        private final int chunkX;
        private final int chunkZ;
        private final int veinTier;
        private final boolean relocating;
        private int radiusChunks;

        public PreDwellingClaimEvent(
                UUID owner, String world, int chunkX, int chunkZ, int veinTier,
                boolean relocating, int radiusChunks) {
            this.owner = owner;
            this.world = world;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.veinTier = veinTier;
            this.relocating = relocating;
            this.radiusChunks = radiusChunks;
        }

        public UUID owner() {
            return owner;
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

        public int veinTier() {
            return veinTier;
        }

        public boolean relocating() {
            return relocating;
        }

        public int radiusChunks() {
            return radiusChunks;
        }

        public void setRadiusChunks(int radiusChunks) {
            this.radiusChunks = radiusChunks;
        }
    }

    public static void onPreDwellingClaim(Consumer<PreDwellingClaimEvent> listener) {
        BUS.register(PreDwellingClaimEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreDwellingClaim(PreDwellingClaimEvent event) {
        return BUS.firePre(event);
    }

    /** A dwelling was claimed ({@code moved} when an existing one was moved). */
    public record DwellingClaimEvent(UUID owner, Dwelling dwelling, boolean moved) {}

    public static void onDwellingClaim(Consumer<DwellingClaimEvent> listener) {
        BUS.register(DwellingClaimEvent.class, listener);
    }

    public static void fireDwellingClaim(DwellingClaimEvent event) {
        BUS.fire(event);
    }

    /** A dwelling is about to be abandoned. Cancellable. */
    public static final class PreDwellingAbandonEvent extends CancellableEvent {
        private final UUID owner;
        private final Dwelling dwelling;

        public PreDwellingAbandonEvent(UUID owner, Dwelling dwelling) {
            this.owner = owner;
            this.dwelling = dwelling;
        }

        public UUID owner() {
            return owner;
        }

        public Dwelling dwelling() {
            return dwelling;
        }
    }

    public static void onPreDwellingAbandon(Consumer<PreDwellingAbandonEvent> listener) {
        BUS.register(PreDwellingAbandonEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreDwellingAbandon(PreDwellingAbandonEvent event) {
        return BUS.firePre(event);
    }

    /** A dwelling was abandoned. */
    public record DwellingAbandonEvent(UUID owner, Dwelling dwelling) {}

    public static void onDwellingAbandon(Consumer<DwellingAbandonEvent> listener) {
        BUS.register(DwellingAbandonEvent.class, listener);
    }

    public static void fireDwellingAbandon(DwellingAbandonEvent event) {
        BUS.fire(event);
    }

    /** A dwelling whose upkeep ran out is about to be released. Cancellable. */
    public static final class PreDwellingLapseEvent extends CancellableEvent {
        private final Dwelling dwelling;

        public PreDwellingLapseEvent(Dwelling dwelling) {
            this.dwelling = dwelling;
        }

        public Dwelling dwelling() {
            return dwelling;
        }
    }

    public static void onPreDwellingLapse(Consumer<PreDwellingLapseEvent> listener) {
        BUS.register(PreDwellingLapseEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreDwellingLapse(PreDwellingLapseEvent event) {
        return BUS.firePre(event);
    }

    /** A dwelling whose upkeep ran out was released. */
    public record DwellingLapseEvent(Dwelling dwelling) {}

    public static void onDwellingLapse(Consumer<DwellingLapseEvent> listener) {
        BUS.register(DwellingLapseEvent.class, listener);
    }

    public static void fireDwellingLapse(DwellingLapseEvent event) {
        BUS.fire(event);
    }

    /**
     * Qi banked in a dwelling's spring is about to be collected.
     * Cancellable. Listeners may change {@code amount}.
     */
    public static final class PreSpringCollectEvent extends CancellableEvent {
        private final Dwelling dwelling;
        private float amount;

        public PreSpringCollectEvent(Dwelling dwelling, float amount) {
            this.dwelling = dwelling;
            this.amount = amount;
        }

        public Dwelling dwelling() {
            return dwelling;
        }

        public float amount() {
            return amount;
        }

        public void setAmount(float amount) {
            this.amount = amount;
        }
    }

    public static void onPreSpringCollect(Consumer<PreSpringCollectEvent> listener) {
        BUS.register(PreSpringCollectEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreSpringCollect(PreSpringCollectEvent event) {
        return BUS.firePre(event);
    }

    /** Qi banked in a dwelling's spring was collected. */
    public record SpringCollectEvent(Dwelling dwelling, float amount) {}

    public static void onSpringCollect(Consumer<SpringCollectEvent> listener) {
        BUS.register(SpringCollectEvent.class, listener);
    }

    public static void fireSpringCollect(SpringCollectEvent event) {
        BUS.fire(event);
    }

    /**
     * Items are about to be deposited as upkeep.
     * Cancellable. Listeners may change {@code hours}.
     */
    public static final class PreUpkeepDepositEvent extends CancellableEvent {
        private final Dwelling dwelling;
        private final String itemId;
        private final int quantity;
        private float hours;

        public PreUpkeepDepositEvent(Dwelling dwelling, String itemId, int quantity, float hours) {
            this.dwelling = dwelling;
            this.itemId = itemId;
            this.quantity = quantity;
            this.hours = hours;
        }

        public Dwelling dwelling() {
            return dwelling;
        }

        public String itemId() {
            return itemId;
        }

        public int quantity() {
            return quantity;
        }

        public float hours() {
            return hours;
        }

        public void setHours(float hours) {
            this.hours = hours;
        }
    }

    public static void onPreUpkeepDeposit(Consumer<PreUpkeepDepositEvent> listener) {
        BUS.register(PreUpkeepDepositEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreUpkeepDeposit(PreUpkeepDepositEvent event) {
        return BUS.firePre(event);
    }

    /** Items were deposited as upkeep. */
    public record UpkeepDepositEvent(Dwelling dwelling, String itemId, int quantity, float hours) {}

    public static void onUpkeepDeposit(Consumer<UpkeepDepositEvent> listener) {
        BUS.register(UpkeepDepositEvent.class, listener);
    }

    public static void fireUpkeepDeposit(UpkeepDepositEvent event) {
        BUS.fire(event);
    }
}
