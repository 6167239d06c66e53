package plugin.siren.API;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Dao.CultivationPath;
import plugin.siren.ECS.Dao.DaoElement;

/**
 * Events of the Dao: element affinity, the chosen element and its drift, the Yin-Yang alignment,
 * karma, the cultivation path and the Devil path's harvest.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class DaoEvents {

    private static final EventBus BUS = new EventBus();

    private DaoEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /** Why the chosen element changed. */
    public enum ElementChangeReason { CHOSEN, DRIFT }

    /**
     * Affinity to an element is about to grow.
     * Cancellable. Listeners may change {@code amount}.
     */
    public static final class PreDaoAffinityGainEvent extends CancellableEvent {
        private final PlayerRef player;
        private final DaoComponent dao;
        private final DaoElement element;
        private float amount;

        public PreDaoAffinityGainEvent(
                @Nullable PlayerRef player, DaoComponent dao, DaoElement element, float amount) {
            this.player = player;
            this.dao = dao;
            this.element = element;
            this.amount = amount;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public DaoComponent dao() {
            return dao;
        }

        public DaoElement element() {
            return element;
        }

        public float amount() {
            return amount;
        }

        public void setAmount(float amount) {
            this.amount = amount;
        }
    }

    public static void onPreDaoAffinityGain(Consumer<PreDaoAffinityGainEvent> listener) {
        BUS.register(PreDaoAffinityGainEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreDaoAffinityGain(PreDaoAffinityGainEvent event) {
        return BUS.firePre(event);
    }

    /** Affinity to an element grew. */
    public record DaoAffinityGainEvent(
            @Nullable PlayerRef player, DaoComponent dao, DaoElement element, float amount) {}

    public static void onDaoAffinityGain(Consumer<DaoAffinityGainEvent> listener) {
        BUS.register(DaoAffinityGainEvent.class, listener);
    }

    public static void fireDaoAffinityGain(DaoAffinityGainEvent event) {
        BUS.fire(event);
    }

    /** Another element is close to eclipsing the chosen one. */
    public record DaoDriftWarningEvent(
            @Nullable PlayerRef player, DaoComponent dao, DaoElement chosen, DaoElement rising) {}

    public static void onDaoDriftWarning(Consumer<DaoDriftWarningEvent> listener) {
        BUS.register(DaoDriftWarningEvent.class, listener);
    }

    public static void fireDaoDriftWarning(DaoDriftWarningEvent event) {
        BUS.fire(event);
    }

    /**
     * The chosen element is about to change ({@code ref} is null for a drift).
     * Cancellable. Listeners may change {@code newElement}, {@code qiCost}.
     */
    public static final class PreDaoElementChangeEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final DaoComponent dao;
        private final DaoElement oldElement;
        private DaoElement newElement;
        private final ElementChangeReason reason;
        private float qiCost;

        public PreDaoElementChangeEvent(
                @Nullable Ref<EntityStore> ref, @Nullable PlayerRef player, DaoComponent dao,
                @Nullable DaoElement oldElement, DaoElement newElement,
                ElementChangeReason reason, float qiCost) {
            this.ref = ref;
            this.player = player;
            this.dao = dao;
            this.oldElement = oldElement;
            this.newElement = newElement;
            this.reason = reason;
            this.qiCost = qiCost;
        }

        public @Nullable Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public DaoComponent dao() {
            return dao;
        }

        public @Nullable DaoElement oldElement() {
            return oldElement;
        }

        public DaoElement newElement() {
            return newElement;
        }

        public void setNewElement(DaoElement newElement) {
            this.newElement = newElement;
        }

        public ElementChangeReason reason() {
            return reason;
        }

        public float qiCost() {
            return qiCost;
        }

        public void setQiCost(float qiCost) {
            this.qiCost = qiCost;
        }
    }

    public static void onPreDaoElementChange(Consumer<PreDaoElementChangeEvent> listener) {
        BUS.register(PreDaoElementChangeEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreDaoElementChange(PreDaoElementChangeEvent event) {
        return BUS.firePre(event);
    }

    /** The chosen element changed. */
    public record DaoElementChangeEvent(
            @Nullable Ref<EntityStore> ref, @Nullable PlayerRef player, DaoComponent dao,
            @Nullable DaoElement oldElement, DaoElement newElement, ElementChangeReason reason,
            float qiCost) {}

    public static void onDaoElementChange(Consumer<DaoElementChangeEvent> listener) {
        BUS.register(DaoElementChangeEvent.class, listener);
    }

    public static void fireDaoElementChange(DaoElementChangeEvent event) {
        BUS.fire(event);
    }

    /**
     * The Yin-Yang alignment is about to shift.
     * Cancellable. Listeners may change {@code amount}.
     */
    public static final class PreAlignmentShiftEvent extends CancellableEvent {
        private final DaoComponent dao;
        private float amount;
        private final boolean towardYin;

        public PreAlignmentShiftEvent(DaoComponent dao, float amount, boolean towardYin) {
            this.dao = dao;
            this.amount = amount;
            this.towardYin = towardYin;
        }

        public DaoComponent dao() {
            return dao;
        }

        public float amount() {
            return amount;
        }

        public void setAmount(float amount) {
            this.amount = amount;
        }

        public boolean towardYin() {
            return towardYin;
        }
    }

    public static void onPreAlignmentShift(Consumer<PreAlignmentShiftEvent> listener) {
        BUS.register(PreAlignmentShiftEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreAlignmentShift(PreAlignmentShiftEvent event) {
        return BUS.firePre(event);
    }

    /** The Yin-Yang alignment shifted. */
    public record AlignmentShiftEvent(DaoComponent dao, float intoYin, float intoYang) {}

    public static void onAlignmentShift(Consumer<AlignmentShiftEvent> listener) {
        BUS.register(AlignmentShiftEvent.class, listener);
    }

    public static void fireAlignmentShift(AlignmentShiftEvent event) {
        BUS.fire(event);
    }

    /**
     * Karma is about to be gained from a kill.
     * Cancellable. Listeners may change {@code amount}.
     */
    public static final class PreKarmaGainEvent extends CancellableEvent {
        private final PlayerRef player;
        private final DaoComponent dao;
        private float amount;
        private final boolean farmed;

        public PreKarmaGainEvent(
                @Nullable PlayerRef player, DaoComponent dao, float amount, boolean farmed) {
            this.player = player;
            this.dao = dao;
            this.amount = amount;
            this.farmed = farmed;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public DaoComponent dao() {
            return dao;
        }

        public float amount() {
            return amount;
        }

        public void setAmount(float amount) {
            this.amount = amount;
        }

        public boolean farmed() {
            return farmed;
        }
    }

    public static void onPreKarmaGain(Consumer<PreKarmaGainEvent> listener) {
        BUS.register(PreKarmaGainEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreKarmaGain(PreKarmaGainEvent event) {
        return BUS.firePre(event);
    }

    /** Karma was gained; {@code total} is the karma held afterwards. */
    public record KarmaGainEvent(
            @Nullable PlayerRef player, DaoComponent dao, float amount, float total,
            boolean farmed) {}

    public static void onKarmaGain(Consumer<KarmaGainEvent> listener) {
        BUS.register(KarmaGainEvent.class, listener);
    }

    public static void fireKarmaGain(KarmaGainEvent event) {
        BUS.fire(event);
    }

    /** Karma was cleared, by decay or by a survived tribulation. */
    public record KarmaClearedEvent(
            DaoComponent dao, float cleared, float remaining, boolean tribulation) {}

    public static void onKarmaCleared(Consumer<KarmaClearedEvent> listener) {
        BUS.register(KarmaClearedEvent.class, listener);
    }

    public static void fireKarmaCleared(KarmaClearedEvent event) {
        BUS.fire(event);
    }

    /** The cultivation path is about to change. Cancellable. */
    public static final class PrePathChangeEvent extends CancellableEvent {
        private final PlayerRef player;
        private final DaoComponent dao;
        private final CultivationPath oldPath;
        private final CultivationPath newPath;

        public PrePathChangeEvent(
                @Nullable PlayerRef player, DaoComponent dao, CultivationPath oldPath,
                CultivationPath newPath) {
            this.player = player;
            this.dao = dao;
            this.oldPath = oldPath;
            this.newPath = newPath;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public DaoComponent dao() {
            return dao;
        }

        public CultivationPath oldPath() {
            return oldPath;
        }

        public CultivationPath newPath() {
            return newPath;
        }
    }

    public static void onPrePathChange(Consumer<PrePathChangeEvent> listener) {
        BUS.register(PrePathChangeEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePrePathChange(PrePathChangeEvent event) {
        return BUS.firePre(event);
    }

    /** The cultivation path changed. */
    public record PathChangeEvent(
            @Nullable PlayerRef player, DaoComponent dao, CultivationPath oldPath,
            CultivationPath newPath) {}

    public static void onPathChange(Consumer<PathChangeEvent> listener) {
        BUS.register(PathChangeEvent.class, listener);
    }

    public static void firePathChange(PathChangeEvent event) {
        BUS.fire(event);
    }

    /**
     * A Devil-path killer is about to harvest Qi from a slain player.
     * Cancellable. Listeners may change {@code qi}.
     */
    public static final class PreDevilHarvestEvent extends CancellableEvent {
        private final Ref<EntityStore> killer;
        private final PlayerRef player;
        private float qi;

        public PreDevilHarvestEvent(Ref<EntityStore> killer, PlayerRef player, float qi) {
            this.killer = killer;
            this.player = player;
            this.qi = qi;
        }

        public Ref<EntityStore> killer() {
            return killer;
        }

        public PlayerRef player() {
            return player;
        }

        public float qi() {
            return qi;
        }

        public void setQi(float qi) {
            this.qi = qi;
        }
    }

    public static void onPreDevilHarvest(Consumer<PreDevilHarvestEvent> listener) {
        BUS.register(PreDevilHarvestEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreDevilHarvest(PreDevilHarvestEvent event) {
        return BUS.firePre(event);
    }

    /** A Devil-path killer harvested Qi. */
    public record DevilHarvestEvent(Ref<EntityStore> killer, PlayerRef player, float qi) {}

    public static void onDevilHarvest(Consumer<DevilHarvestEvent> listener) {
        BUS.register(DevilHarvestEvent.class, listener);
    }

    public static void fireDevilHarvest(DevilHarvestEvent event) {
        BUS.fire(event);
    }
}
