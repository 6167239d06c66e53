package plugin.siren.API;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import plugin.siren.ECS.Components.DaoComprehensionComponent;
import plugin.siren.ECS.Dao.HeavenlyDaoRank;
import plugin.siren.ECS.Dao.PersonalDao;
import plugin.siren.Utils.Dao.DaoComprehensionManager;

/**
 * Events of Dao comprehension: Heavenly Dao comprehension and rank, Personal Daos (comprehension,
 * manifesting, setting aside) and Dao enlightenment.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class DaoComprehensionEvents {

    private static final EventBus BUS = new EventBus();

    private DaoComprehensionEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /**
     * Heavenly Dao comprehension is about to grow.
     * Cancellable. Listeners may change {@code amount}.
     */
    public static final class PreHeavenlyDaoGainEvent extends CancellableEvent {
        private final PlayerRef player;
        private final DaoComprehensionComponent comprehension;
        private float amount;

        public PreHeavenlyDaoGainEvent(
                @Nullable PlayerRef player, DaoComprehensionComponent comprehension,
                float amount) {
            this.player = player;
            this.comprehension = comprehension;
            this.amount = amount;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public DaoComprehensionComponent comprehension() {
            return comprehension;
        }

        public float amount() {
            return amount;
        }

        public void setAmount(float amount) {
            this.amount = amount;
        }
    }

    public static void onPreHeavenlyDaoGain(Consumer<PreHeavenlyDaoGainEvent> listener) {
        BUS.register(PreHeavenlyDaoGainEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreHeavenlyDaoGain(PreHeavenlyDaoGainEvent event) {
        return BUS.firePre(event);
    }

    /** Heavenly Dao comprehension grew; {@code total} is the new value. */
    public record HeavenlyDaoGainEvent(
            @Nullable PlayerRef player, DaoComprehensionComponent comprehension, float amount,
            float total) {}

    public static void onHeavenlyDaoGain(Consumer<HeavenlyDaoGainEvent> listener) {
        BUS.register(HeavenlyDaoGainEvent.class, listener);
    }

    public static void fireHeavenlyDaoGain(HeavenlyDaoGainEvent event) {
        BUS.fire(event);
    }

    /** The Heavenly Dao rank is about to change. Cancellable. */
    public static final class PreHeavenlyDaoRankChangeEvent extends CancellableEvent {
        private final PlayerRef player;
        private final DaoComprehensionComponent comprehension;
        private final HeavenlyDaoRank oldRank;
        private final HeavenlyDaoRank newRank;

        public PreHeavenlyDaoRankChangeEvent(
                @Nullable PlayerRef player, DaoComprehensionComponent comprehension,
                HeavenlyDaoRank oldRank, HeavenlyDaoRank newRank) {
            this.player = player;
            this.comprehension = comprehension;
            this.oldRank = oldRank;
            this.newRank = newRank;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public DaoComprehensionComponent comprehension() {
            return comprehension;
        }

        public HeavenlyDaoRank oldRank() {
            return oldRank;
        }

        public HeavenlyDaoRank newRank() {
            return newRank;
        }
    }

    public static void onPreHeavenlyDaoRankChange(Consumer<PreHeavenlyDaoRankChangeEvent> listener) {
        BUS.register(PreHeavenlyDaoRankChangeEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreHeavenlyDaoRankChange(PreHeavenlyDaoRankChangeEvent event) {
        return BUS.firePre(event);
    }

    /** The Heavenly Dao rank changed. */
    public record HeavenlyDaoRankChangeEvent(
            @Nullable PlayerRef player, DaoComprehensionComponent comprehension,
            HeavenlyDaoRank oldRank, HeavenlyDaoRank newRank) {}

    public static void onHeavenlyDaoRankChange(Consumer<HeavenlyDaoRankChangeEvent> listener) {
        BUS.register(HeavenlyDaoRankChangeEvent.class, listener);
    }

    public static void fireHeavenlyDaoRankChange(HeavenlyDaoRankChangeEvent event) {
        BUS.fire(event);
    }

    /**
     * Comprehension of a Personal Dao is about to grow.
     * Cancellable. Listeners may change {@code amount}.
     */
    public static final class PrePersonalDaoComprehensionEvent extends CancellableEvent {
        private final PlayerRef player;
        private final DaoComprehensionComponent comprehension;
        private final PersonalDao dao;
        private float amount;

        public PrePersonalDaoComprehensionEvent(
                @Nullable PlayerRef player, DaoComprehensionComponent comprehension,
                PersonalDao dao, float amount) {
            this.player = player;
            this.comprehension = comprehension;
            this.dao = dao;
            this.amount = amount;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public DaoComprehensionComponent comprehension() {
            return comprehension;
        }

        public PersonalDao dao() {
            return dao;
        }

        public float amount() {
            return amount;
        }

        public void setAmount(float amount) {
            this.amount = amount;
        }
    }

    public static void onPrePersonalDaoComprehension(Consumer<PrePersonalDaoComprehensionEvent> listener) {
        BUS.register(PrePersonalDaoComprehensionEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePrePersonalDaoComprehension(PrePersonalDaoComprehensionEvent event) {
        return BUS.firePre(event);
    }

    /** Comprehension of a Personal Dao grew; {@code total} is the new value. */
    public record PersonalDaoComprehensionEvent(
            @Nullable PlayerRef player, DaoComprehensionComponent comprehension, PersonalDao dao,
            float amount, float total) {}

    public static void onPersonalDaoComprehension(Consumer<PersonalDaoComprehensionEvent> listener) {
        BUS.register(PersonalDaoComprehensionEvent.class, listener);
    }

    public static void firePersonalDaoComprehension(PersonalDaoComprehensionEvent event) {
        BUS.fire(event);
    }

    /** A Personal Dao is about to manifest. Cancellable. */
    public static final class PrePersonalDaoManifestEvent extends CancellableEvent {
        private final PlayerRef player;
        private final DaoComprehensionComponent comprehension;
        private final PersonalDao dao;

        public PrePersonalDaoManifestEvent(
                @Nullable PlayerRef player, DaoComprehensionComponent comprehension,
                PersonalDao dao) {
            this.player = player;
            this.comprehension = comprehension;
            this.dao = dao;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public DaoComprehensionComponent comprehension() {
            return comprehension;
        }

        public PersonalDao dao() {
            return dao;
        }
    }

    public static void onPrePersonalDaoManifest(Consumer<PrePersonalDaoManifestEvent> listener) {
        BUS.register(PrePersonalDaoManifestEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePrePersonalDaoManifest(PrePersonalDaoManifestEvent event) {
        return BUS.firePre(event);
    }

    /** A Personal Dao manifested. */
    public record PersonalDaoManifestEvent(
            @Nullable PlayerRef player, DaoComprehensionComponent comprehension, PersonalDao dao) {}

    public static void onPersonalDaoManifest(Consumer<PersonalDaoManifestEvent> listener) {
        BUS.register(PersonalDaoManifestEvent.class, listener);
    }

    public static void firePersonalDaoManifest(PersonalDaoManifestEvent event) {
        BUS.fire(event);
    }

    /** A manifested Personal Dao was set aside. */
    public record PersonalDaoSetAsideEvent(
            @Nullable PlayerRef player, DaoComprehensionComponent comprehension, PersonalDao dao) {}

    public static void onPersonalDaoSetAside(Consumer<PersonalDaoSetAsideEvent> listener) {
        BUS.register(PersonalDaoSetAsideEvent.class, listener);
    }

    public static void firePersonalDaoSetAside(PersonalDaoSetAsideEvent event) {
        BUS.fire(event);
    }

    /**
     * A Dao enlightenment is about to strike.
     * Cancellable. Listeners may change {@code comprehensionGain}, {@code qiGain}.
     */
    public static final class PreDaoEnlightenmentEvent extends CancellableEvent {
        private final PlayerRef player;
        private final DaoComprehensionComponent comprehension;
        private final DaoComprehensionManager.Subject subject;
        private float comprehensionGain;
        private float qiGain;

        public PreDaoEnlightenmentEvent(
                @Nullable PlayerRef player, DaoComprehensionComponent comprehension,
                DaoComprehensionManager.Subject subject, float comprehensionGain, float qiGain) {
            this.player = player;
            this.comprehension = comprehension;
            this.subject = subject;
            this.comprehensionGain = comprehensionGain;
            this.qiGain = qiGain;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public DaoComprehensionComponent comprehension() {
            return comprehension;
        }

        public DaoComprehensionManager.Subject subject() {
            return subject;
        }

        public float comprehensionGain() {
            return comprehensionGain;
        }

        public void setComprehensionGain(float comprehensionGain) {
            this.comprehensionGain = comprehensionGain;
        }

        public float qiGain() {
            return qiGain;
        }

        public void setQiGain(float qiGain) {
            this.qiGain = qiGain;
        }
    }

    public static void onPreDaoEnlightenment(Consumer<PreDaoEnlightenmentEvent> listener) {
        BUS.register(PreDaoEnlightenmentEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreDaoEnlightenment(PreDaoEnlightenmentEvent event) {
        return BUS.firePre(event);
    }

    /** A Dao enlightenment struck. */
    public record DaoEnlightenmentEvent(
            @Nullable PlayerRef player, DaoComprehensionComponent comprehension,
            DaoComprehensionManager.Subject subject, float comprehensionGain, float qiGain) {}

    public static void onDaoEnlightenment(Consumer<DaoEnlightenmentEvent> listener) {
        BUS.register(DaoEnlightenmentEvent.class, listener);
    }

    public static void fireDaoEnlightenment(DaoEnlightenmentEvent event) {
        BUS.fire(event);
    }
}
