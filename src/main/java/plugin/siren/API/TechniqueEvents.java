package plugin.siren.API;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import plugin.siren.ECS.Technique.Technique;

/**
 * Events of techniques: performing, learning, mastery and fusion.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class TechniqueEvents {

    private static final EventBus BUS = new EventBus();

    private TechniqueEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /** Why a sword flight ended: the flier (or a recall talisman) ended it, or their Qi ran dry. */
    public enum FlightStopReason { TOGGLE, OUT_OF_QI }

    /** A sword flight ended. */
    public record SwordFlightStopEvent(Ref<EntityStore> ref, @Nullable PlayerRef player, FlightStopReason reason) {}

    public static void onSwordFlightStop(Consumer<SwordFlightStopEvent> listener) {
        BUS.register(SwordFlightStopEvent.class, listener);
    }

    public static void fireSwordFlightStop(SwordFlightStopEvent event) {
        BUS.fire(event);
    }

    /**
     * A technique is about to be performed.
     * Cancellable. Listeners may change {@code qiCost}, {@code cooldownSeconds}.
     */
    public static final class PreTechniquePerformEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final Technique technique;
        private float qiCost;
        private float cooldownSeconds;

        public PreTechniquePerformEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, Technique technique,
                float qiCost, float cooldownSeconds) {
            this.ref = ref;
            this.player = player;
            this.technique = technique;
            this.qiCost = qiCost;
            this.cooldownSeconds = cooldownSeconds;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public Technique technique() {
            return technique;
        }

        public float qiCost() {
            return qiCost;
        }

        public void setQiCost(float qiCost) {
            this.qiCost = qiCost;
        }

        public float cooldownSeconds() {
            return cooldownSeconds;
        }

        public void setCooldownSeconds(float cooldownSeconds) {
            this.cooldownSeconds = cooldownSeconds;
        }
    }

    public static void onPreTechniquePerform(Consumer<PreTechniquePerformEvent> listener) {
        BUS.register(PreTechniquePerformEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreTechniquePerform(PreTechniquePerformEvent event) {
        return BUS.firePre(event);
    }

    /** A technique was performed. */
    public record TechniquePerformEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, Technique technique, float qiCost) {}

    public static void onTechniquePerform(Consumer<TechniquePerformEvent> listener) {
        BUS.register(TechniquePerformEvent.class, listener);
    }

    public static void fireTechniquePerform(TechniquePerformEvent event) {
        BUS.fire(event);
    }

    /** A technique is about to be learned. Cancellable. */
    public static final class PreTechniqueLearnEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final String techniqueId;

        public PreTechniqueLearnEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, String techniqueId) {
            this.ref = ref;
            this.player = player;
            this.techniqueId = techniqueId;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public String techniqueId() {
            return techniqueId;
        }
    }

    public static void onPreTechniqueLearn(Consumer<PreTechniqueLearnEvent> listener) {
        BUS.register(PreTechniqueLearnEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreTechniqueLearn(PreTechniqueLearnEvent event) {
        return BUS.firePre(event);
    }

    /** A technique was learned. */
    public record TechniqueLearnEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, String techniqueId) {}

    public static void onTechniqueLearn(Consumer<TechniqueLearnEvent> listener) {
        BUS.register(TechniqueLearnEvent.class, listener);
    }

    public static void fireTechniqueLearn(TechniqueLearnEvent event) {
        BUS.fire(event);
    }

    /** A technique's mastery is about to reach {@code stage}. Cancellable. */
    public static final class PreTechniqueMasteryAdvanceEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final String techniqueId;
        private final int stage;

        public PreTechniqueMasteryAdvanceEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, String techniqueId, int stage) {
            this.ref = ref;
            this.player = player;
            this.techniqueId = techniqueId;
            this.stage = stage;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public String techniqueId() {
            return techniqueId;
        }

        public int stage() {
            return stage;
        }
    }

    public static void onPreTechniqueMasteryAdvance(Consumer<PreTechniqueMasteryAdvanceEvent> listener) {
        BUS.register(PreTechniqueMasteryAdvanceEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreTechniqueMasteryAdvance(PreTechniqueMasteryAdvanceEvent event) {
        return BUS.firePre(event);
    }

    /** A technique's mastery reached {@code stage}. */
    public record TechniqueMasteryAdvanceEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, String techniqueId, int stage) {}

    public static void onTechniqueMasteryAdvance(Consumer<TechniqueMasteryAdvanceEvent> listener) {
        BUS.register(TechniqueMasteryAdvanceEvent.class, listener);
    }

    public static void fireTechniqueMasteryAdvance(TechniqueMasteryAdvanceEvent event) {
        BUS.fire(event);
    }

    /**
     * Two techniques are about to be fused by a fusion rule.
     * Cancellable. Listeners may change
     * {@code qiCost}, {@code consumeParents}, {@code failureChancePercent}.
     */
    public static final class PreTechniqueFusionEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final String ruleId;
        private final String resultId;
        private float qiCost;
        private boolean consumeParents;
        private float failureChancePercent;

        public PreTechniqueFusionEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, String ruleId, String resultId,
                float qiCost, boolean consumeParents, float failureChancePercent) {
            this.ref = ref;
            this.player = player;
            this.ruleId = ruleId;
            this.resultId = resultId;
            this.qiCost = qiCost;
            this.consumeParents = consumeParents;
            this.failureChancePercent = failureChancePercent;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public String ruleId() {
            return ruleId;
        }

        public String resultId() {
            return resultId;
        }

        public float qiCost() {
            return qiCost;
        }

        public void setQiCost(float qiCost) {
            this.qiCost = qiCost;
        }

        public boolean consumeParents() {
            return consumeParents;
        }

        public void setConsumeParents(boolean consumeParents) {
            this.consumeParents = consumeParents;
        }

        public float failureChancePercent() {
            return failureChancePercent;
        }

        public void setFailureChancePercent(float failureChancePercent) {
            this.failureChancePercent = failureChancePercent;
        }
    }

    public static void onPreTechniqueFusion(Consumer<PreTechniqueFusionEvent> listener) {
        BUS.register(PreTechniqueFusionEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreTechniqueFusion(PreTechniqueFusionEvent event) {
        return BUS.firePre(event);
    }

    /** Two techniques were fused. */
    public record TechniqueFusionEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, String ruleId, String resultId) {}

    public static void onTechniqueFusion(Consumer<TechniqueFusionEvent> listener) {
        BUS.register(TechniqueFusionEvent.class, listener);
    }

    public static void fireTechniqueFusion(TechniqueFusionEvent event) {
        BUS.fire(event);
    }
}
