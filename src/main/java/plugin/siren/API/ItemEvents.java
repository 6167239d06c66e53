package plugin.siren.API;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import plugin.siren.ECS.Dao.DaoElement;

/**
 * Events of items: loot drops, reading manuals and refining items.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class ItemEvents {

    private static final EventBus BUS = new EventBus();

    private ItemEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /** What kind of loot drops. */
    public enum LootType { CULTIVATION_CORE, BEAST_EGG, SPIRIT_STONE, MANUAL }

    /** How a refinement ended. */
    public enum RefinementOutcome { SUCCESS, FAILED, DEMOTED, DESTROYED }

    /** Loot is about to drop for {@code ref}. Cancellable. Listeners may change {@code itemId}. */
    public static final class PreLootDropEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final LootType type;
        private String itemId;

        public PreLootDropEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, LootType type, String itemId) {
            this.ref = ref;
            this.player = player;
            this.type = type;
            this.itemId = itemId;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public LootType type() {
            return type;
        }

        public String itemId() {
            return itemId;
        }

        public void setItemId(String itemId) {
            this.itemId = itemId;
        }
    }

    public static void onPreLootDrop(Consumer<PreLootDropEvent> listener) {
        BUS.register(PreLootDropEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreLootDrop(PreLootDropEvent event) {
        return BUS.firePre(event);
    }

    /** Loot dropped for {@code ref}. */
    public record LootDropEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, LootType type, String itemId) {}

    public static void onLootDrop(Consumer<LootDropEvent> listener) {
        BUS.register(LootDropEvent.class, listener);
    }

    public static void fireLootDrop(LootDropEvent event) {
        BUS.fire(event);
    }

    /** A manual is about to be read. Cancellable. */
    public static final class PreManualReadEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final String techniqueId;
        private final String skillNodeId;

        public PreManualReadEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, @Nullable String techniqueId,
                @Nullable String skillNodeId) {
            this.ref = ref;
            this.player = player;
            this.techniqueId = techniqueId;
            this.skillNodeId = skillNodeId;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public @Nullable String techniqueId() {
            return techniqueId;
        }

        public @Nullable String skillNodeId() {
            return skillNodeId;
        }
    }

    public static void onPreManualRead(Consumer<PreManualReadEvent> listener) {
        BUS.register(PreManualReadEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreManualRead(PreManualReadEvent event) {
        return BUS.firePre(event);
    }

    /** A manual was read. */
    public record ManualReadEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, @Nullable String techniqueId,
            @Nullable String skillNodeId) {}

    public static void onManualRead(Consumer<ManualReadEvent> listener) {
        BUS.register(ManualReadEvent.class, listener);
    }

    public static void fireManualRead(ManualReadEvent event) {
        BUS.fire(event);
    }

    /**
     * An item refinement is about to be rolled.
     * Cancellable. Listeners may change {@code successChance}.
     */
    public static final class PreRefinementCompleteEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final DaoElement element;
        private final int targetTier;
        private float successChance;

        public PreRefinementCompleteEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, DaoElement element,
                int targetTier, float successChance) {
            this.ref = ref;
            this.player = player;
            this.element = element;
            this.targetTier = targetTier;
            this.successChance = successChance;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public DaoElement element() {
            return element;
        }

        public int targetTier() {
            return targetTier;
        }

        public float successChance() {
            return successChance;
        }

        public void setSuccessChance(float successChance) {
            this.successChance = successChance;
        }
    }

    public static void onPreRefinementComplete(Consumer<PreRefinementCompleteEvent> listener) {
        BUS.register(PreRefinementCompleteEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreRefinementComplete(PreRefinementCompleteEvent event) {
        return BUS.firePre(event);
    }

    /** An item refinement was rolled; {@code result} is the item afterwards. */
    public record RefinementCompleteEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, DaoElement element, int tier,
            RefinementOutcome outcome, @Nullable ItemStack result) {}

    public static void onRefinementComplete(Consumer<RefinementCompleteEvent> listener) {
        BUS.register(RefinementCompleteEvent.class, listener);
    }

    public static void fireRefinementComplete(RefinementCompleteEvent event) {
        BUS.fire(event);
    }
}
