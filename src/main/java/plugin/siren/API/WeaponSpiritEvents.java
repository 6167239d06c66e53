package plugin.siren.API;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.function.Consumer;

/**
 * Events of weapon spirits: awakening, nurturing and levelling up.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class WeaponSpiritEvents {

    private static final EventBus BUS = new EventBus();

    private WeaponSpiritEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /** A weapon's spirit is about to awaken. Cancellable. */
    public static final class PreWeaponSpiritAwakenEvent extends CancellableEvent {
        private final PlayerRef owner;
        private final ItemStack item;
        private final int kills;

        public PreWeaponSpiritAwakenEvent(PlayerRef owner, ItemStack item, int kills) {
            this.owner = owner;
            this.item = item;
            this.kills = kills;
        }

        public PlayerRef owner() {
            return owner;
        }

        public ItemStack item() {
            return item;
        }

        public int kills() {
            return kills;
        }
    }

    public static void onPreWeaponSpiritAwaken(Consumer<PreWeaponSpiritAwakenEvent> listener) {
        BUS.register(PreWeaponSpiritAwakenEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreWeaponSpiritAwaken(PreWeaponSpiritAwakenEvent event) {
        return BUS.firePre(event);
    }

    /** A weapon's spirit awakened. */
    public record WeaponSpiritAwakenEvent(PlayerRef owner, ItemStack item, int kills) {}

    public static void onWeaponSpiritAwaken(Consumer<WeaponSpiritAwakenEvent> listener) {
        BUS.register(WeaponSpiritAwakenEvent.class, listener);
    }

    public static void fireWeaponSpiritAwaken(WeaponSpiritAwakenEvent event) {
        BUS.fire(event);
    }

    /**
     * Qi is about to be converted into weapon-spirit experience.
     * Cancellable. Listeners may change {@code qiToConvert}.
     */
    public static final class PreWeaponSpiritNurtureEvent extends CancellableEvent {
        private final PlayerRef owner;
        private final ItemStack item;
        private float qiToConvert;

        public PreWeaponSpiritNurtureEvent(PlayerRef owner, ItemStack item, float qiToConvert) {
            this.owner = owner;
            this.item = item;
            this.qiToConvert = qiToConvert;
        }

        public PlayerRef owner() {
            return owner;
        }

        public ItemStack item() {
            return item;
        }

        public float qiToConvert() {
            return qiToConvert;
        }

        public void setQiToConvert(float qiToConvert) {
            this.qiToConvert = qiToConvert;
        }
    }

    public static void onPreWeaponSpiritNurture(Consumer<PreWeaponSpiritNurtureEvent> listener) {
        BUS.register(PreWeaponSpiritNurtureEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreWeaponSpiritNurture(PreWeaponSpiritNurtureEvent event) {
        return BUS.firePre(event);
    }

    /** Qi was converted into weapon-spirit experience. */
    public record WeaponSpiritNurtureEvent(
            PlayerRef owner, ItemStack item, float qiConverted, float xpGained) {}

    public static void onWeaponSpiritNurture(Consumer<WeaponSpiritNurtureEvent> listener) {
        BUS.register(WeaponSpiritNurtureEvent.class, listener);
    }

    public static void fireWeaponSpiritNurture(WeaponSpiritNurtureEvent event) {
        BUS.fire(event);
    }

    /** A weapon spirit is about to level up. Cancellable. */
    public static final class PreWeaponSpiritLevelUpEvent extends CancellableEvent {
        private final PlayerRef owner;
        private final ItemStack item;
        private final int fromLevel;
        private final int toLevel;

        public PreWeaponSpiritLevelUpEvent(
                PlayerRef owner, ItemStack item, int fromLevel, int toLevel) {
            this.owner = owner;
            this.item = item;
            this.fromLevel = fromLevel;
            this.toLevel = toLevel;
        }

        public PlayerRef owner() {
            return owner;
        }

        public ItemStack item() {
            return item;
        }

        public int fromLevel() {
            return fromLevel;
        }

        public int toLevel() {
            return toLevel;
        }
    }

    public static void onPreWeaponSpiritLevelUp(Consumer<PreWeaponSpiritLevelUpEvent> listener) {
        BUS.register(PreWeaponSpiritLevelUpEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreWeaponSpiritLevelUp(PreWeaponSpiritLevelUpEvent event) {
        return BUS.firePre(event);
    }

    /** A weapon spirit levelled up. */
    public record WeaponSpiritLevelUpEvent(
            PlayerRef owner, ItemStack item, int level, boolean reachedMaturity) {}

    public static void onWeaponSpiritLevelUp(Consumer<WeaponSpiritLevelUpEvent> listener) {
        BUS.register(WeaponSpiritLevelUpEvent.class, listener);
    }

    public static void fireWeaponSpiritLevelUp(WeaponSpiritLevelUpEvent event) {
        BUS.fire(event);
    }
}
