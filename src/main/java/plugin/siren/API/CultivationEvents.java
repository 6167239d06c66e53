/*
 * Defines the bus events for one cultivator's progress. Each is a pair: a mutable {@code Pre…}
 * class extending CancellableEvent, raised before an action, and an immutable record raised after
 * it. Every {@code on…} and {@code fire…} method goes through one private static EventBus that all
 * instances of the plugin share. A caller runs in this order: fire the {@code Pre…} event, stop if
 * it returns false, read back any field a listener may have changed (amount, qiCost, damage,
 * composureDrain, demotes, qiLoss, pointCost), act with those values, then fire the record.
 * AscensionFailedEvent has no {@code Pre…} partner.
 */
package plugin.siren.API;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import plugin.siren.ECS.Races.PlayerRace;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.ECS.SkillTree.SkillNode;

/**
 * Events of a cultivator's own progress: Qi, meditation, rituals, breakthroughs and advancements,
 * demotions, tribulations, heart-devil and dream trials, Qi deviation, race changes, skill nodes,
 * life-bound items and ascension.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class CultivationEvents {

    /**
     * The bus is private to this class, and CelestialEvents holds a separate one. A listener
     * registered here never hears celestial events, and unregistering here does not touch
     * listeners registered there.
     */
    private static final EventBus BUS = new EventBus();

    /**
     * All members are static, so the private constructor keeps anyone from making an instance.
     */
    private CultivationEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        // Pass the same Consumer object that was given to an {@code on…} method. A lambda does not
        // override equals, so a new lambda with the same body is a different object and will not
        // match the registered one.
        BUS.unregister(listener);
    }

    /** Why a meditation ended. */
    public enum MeditationStopReason { COMMAND, MOVEMENT, RITUAL_COMPLETE }

    /** The kind of ritual a cultivator starts. */
    public enum RitualType { BREAKTHROUGH, ADVANCEMENT }

    /**
     * Qi is about to be gained ({@code source} is the player credited, if any).
     * Cancellable. Listeners may change {@code amount}.
     */
    public static final class PreQiGainEvent extends CancellableEvent {
        /**
         * Final with no setter, so a listener can change how much Qi is gained but not which
         * entity gains it.
         */
        private final Ref<EntityStore> ref;
        /**
         * May be null when no player is credited. Listeners must check for null before using it.
         */
        private final PlayerRef source;
        /**
         * The one field besides the cancel flag that listeners can change. The caller should apply
         * this value after firePreQiGain returns true, not the amount it first passed in.
         */
        private float amount;

        /**
         * The amount given here is only the starting value. Listeners may replace it before the
         * gain is applied.
         */
        public PreQiGainEvent(Ref<EntityStore> ref, @Nullable PlayerRef source, float amount) {
            this.ref = ref;
            this.source = source;
            this.amount = amount;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef source() {
            return source;
        }

        public float amount() {
            return amount;
        }

        /**
         * Nothing checks the value: a negative, zero or NaN amount is stored exactly as given and
         * reaches whatever code applies it.
         */
        public void setAmount(float amount) {
            this.amount = amount;
        }
    }

    /**
     * The listener is filed under PreQiGainEvent.class, so it receives only this event type, never
     * the QiGainEvent that follows it.
     */
    public static void onPreQiGain(Consumer<PreQiGainEvent> listener) {
        BUS.register(PreQiGainEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreQiGain(PreQiGainEvent event) {
        // When this returns true, read amount() from the same event object to get the changed
        // value. When it returns false, the gain should not happen and QiGainEvent should not be
        // fired.
        return BUS.firePre(event);
    }

    /** Qi was gained; {@code total} is the Qi held afterwards. */
    public record QiGainEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef source, float amount, float total) {}

    /**
     * Listeners here cannot change anything, because a record has no setters. They only see the
     * final amount and the total Qi held afterwards.
     */
    public static void onQiGain(Consumer<QiGainEvent> listener) {
        BUS.register(QiGainEvent.class, listener);
    }

    /**
     * Returns nothing: by the time this runs the gain has already happened, so it cannot be
     * cancelled.
     */
    public static void fireQiGain(QiGainEvent event) {
        BUS.fire(event);
    }

    /** A player is about to start meditating. Cancellable. */
    public static final class PreMeditationStartEvent extends CancellableEvent {
        /**
         * The meditating entity. It is always present, unlike player.
         */
        private final Ref<EntityStore> ref;
        /**
         * Nullable: a meditation may start with no player attached, so listeners must not assume
         * player() is non-null.
         */
        private final PlayerRef player;

        public PreMeditationStartEvent(Ref<EntityStore> ref, @Nullable PlayerRef player) {
            this.ref = ref;
            this.player = player;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }
    }

    /**
     * Registered only for the start stage. Listening to stops needs a separate onPreMeditationStop
     * call.
     */
    public static void onPreMeditationStart(Consumer<PreMeditationStartEvent> listener) {
        BUS.register(PreMeditationStartEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreMeditationStart(PreMeditationStartEvent event) {
        // A false result means the meditation must not start and MeditationStartEvent should not
        // be fired.
        return BUS.firePre(event);
    }

    /** A player started meditating. */
    public record MeditationStartEvent(Ref<EntityStore> ref, @Nullable PlayerRef player) {}

    /**
     * Fires after meditation has begun. The record carries the same ref and player as the Pre
     * event.
     */
    public static void onMeditationStart(Consumer<MeditationStartEvent> listener) {
        BUS.register(MeditationStartEvent.class, listener);
    }

    public static void fireMeditationStart(MeditationStartEvent event) {
        BUS.fire(event);
    }

    /** A player's meditation is about to stop. Cancellable. */
    public static final class PreMeditationStopEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        /**
         * Final: a listener can read why meditation is stopping and cancel the stop, but cannot
         * change the reason passed on to MeditationStopEvent.
         */
        private final MeditationStopReason reason;

        public PreMeditationStopEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, MeditationStopReason reason) {
            this.ref = ref;
            this.player = player;
            this.reason = reason;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public MeditationStopReason reason() {
            return reason;
        }
    }

    /**
     * A listener here can cancel a stop for one reason, for example MOVEMENT, by checking reason()
     * before calling setCancelled.
     */
    public static void onPreMeditationStop(Consumer<PreMeditationStopEvent> listener) {
        BUS.register(PreMeditationStopEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreMeditationStop(PreMeditationStopEvent event) {
        // On false the meditation keeps going, and MeditationStopEvent should not be fired for
        // this attempt.
        return BUS.firePre(event);
    }

    /** A player's meditation stopped. */
    public record MeditationStopEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, MeditationStopReason reason) {}

    /**
     * Receives the same reason the Pre event carried, since neither event lets it be changed.
     */
    public static void onMeditationStop(Consumer<MeditationStopEvent> listener) {
        BUS.register(MeditationStopEvent.class, listener);
    }

    public static void fireMeditationStop(MeditationStopEvent event) {
        BUS.fire(event);
    }

    /** A breakthrough or advancement ritual is about to start. Cancellable. */
    public static final class PreRitualStartEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        /**
         * Final: whether the ritual is a breakthrough or an advancement is fixed once this event
         * is built.
         */
        private final RitualType type;
        /**
         * Read-only here, and absent from RitualStartEvent. A listener that needs the ritual
         * length must read it at this stage.
         */
        private final float durationSeconds;

        public PreRitualStartEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, RitualType type,
                float durationSeconds) {
            this.ref = ref;
            this.player = player;
            this.type = type;
            this.durationSeconds = durationSeconds;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public RitualType type() {
            return type;
        }

        public float durationSeconds() {
            return durationSeconds;
        }
    }

    /**
     * Fires for both ritual types. Listeners tell them apart with type().
     */
    public static void onPreRitualStart(Consumer<PreRitualStartEvent> listener) {
        BUS.register(PreRitualStartEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreRitualStart(PreRitualStartEvent event) {
        // On false the ritual must not start. No RitualStartEvent follows, so a cancelled ritual
        // leaves no later event behind.
        return BUS.firePre(event);
    }

    /** A breakthrough or advancement ritual started. */
    public record RitualStartEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, RitualType type) {}

    /**
     * The record has no duration field, so listeners here learn only that the ritual started and
     * of which type.
     */
    public static void onRitualStart(Consumer<RitualStartEvent> listener) {
        BUS.register(RitualStartEvent.class, listener);
    }

    public static void fireRitualStart(RitualStartEvent event) {
        BUS.fire(event);
    }

    /**
     * A realm breakthrough is about to complete.
     * Cancellable. Listeners may change {@code qiCost}.
     */
    public static final class PreBreakthroughEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final CultivationRealm fromRealm;
        private final CultivationRealm toRealm;
        /**
         * Mutable cost. The caller must charge the value left here after firePreBreakthrough
         * returns, so a listener can make the breakthrough cheaper or dearer.
         */
        private float qiCost;

        /**
         * Both the old and the target realm are carried here, but BreakthroughEvent keeps only
         * newRealm. A listener that needs the old realm must capture it at this stage.
         */
        public PreBreakthroughEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, CultivationRealm fromRealm,
                CultivationRealm toRealm, float qiCost) {
            this.ref = ref;
            this.player = player;
            this.fromRealm = fromRealm;
            this.toRealm = toRealm;
            this.qiCost = qiCost;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public CultivationRealm fromRealm() {
            return fromRealm;
        }

        public CultivationRealm toRealm() {
            return toRealm;
        }

        public float qiCost() {
            return qiCost;
        }

        /**
         * No bound is enforced: zero or a negative cost is stored as given.
         */
        public void setQiCost(float qiCost) {
            this.qiCost = qiCost;
        }
    }

    public static void onPreBreakthrough(Consumer<PreBreakthroughEvent> listener) {
        BUS.register(PreBreakthroughEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreBreakthrough(PreBreakthroughEvent event) {
        // After a true result, read qiCost() from this event rather than using the cost first
        // passed to the constructor.
        return BUS.firePre(event);
    }

    /** A realm breakthrough completed. */
    public record BreakthroughEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, CultivationRealm newRealm) {}

    /**
     * Listeners receive only the realm reached. Costs and the old realm belong to the Pre event.
     */
    public static void onBreakthrough(Consumer<BreakthroughEvent> listener) {
        BUS.register(BreakthroughEvent.class, listener);
    }

    public static void fireBreakthrough(BreakthroughEvent event) {
        BUS.fire(event);
    }

    /**
     * A stage advancement is about to complete.
     * Cancellable. Listeners may change {@code qiCost}.
     */
    public static final class PreAdvancementEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final CultivationRealm realm;
        private final CultivationStage fromStage;
        private final CultivationStage toStage;
        /**
         * Mutable like the breakthrough cost. The value left after all listeners run is the one to
         * charge.
         */
        private float qiCost;

        /**
         * realm is the realm the stage change happens within. fromStage and toStage are fixed, so
         * listeners can veto the advancement but cannot redirect it to another stage.
         */
        public PreAdvancementEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, CultivationRealm realm,
                CultivationStage fromStage, CultivationStage toStage, float qiCost) {
            this.ref = ref;
            this.player = player;
            this.realm = realm;
            this.fromStage = fromStage;
            this.toStage = toStage;
            this.qiCost = qiCost;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public CultivationRealm realm() {
            return realm;
        }

        public CultivationStage fromStage() {
            return fromStage;
        }

        public CultivationStage toStage() {
            return toStage;
        }

        public float qiCost() {
            return qiCost;
        }

        /**
         * Unchecked like the other setters. Zero or negative values pass through to the code that
         * charges the cost.
         */
        public void setQiCost(float qiCost) {
            this.qiCost = qiCost;
        }
    }

    public static void onPreAdvancement(Consumer<PreAdvancementEvent> listener) {
        BUS.register(PreAdvancementEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreAdvancement(PreAdvancementEvent event) {
        // On false the advancement is skipped. On true, qiCost() holds the final cost to deduct.
        return BUS.firePre(event);
    }

    /** A stage advancement completed. */
    public record AdvancementEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, CultivationRealm realm,
            CultivationStage newStage) {}

    /**
     * AdvancementEvent drops fromStage and qiCost. Only realm and newStage reach post-event
     * listeners.
     */
    public static void onAdvancement(Consumer<AdvancementEvent> listener) {
        BUS.register(AdvancementEvent.class, listener);
    }

    public static void fireAdvancement(AdvancementEvent event) {
        BUS.fire(event);
    }

    /** A failed ritual is about to demote the cultivator. Cancellable. */
    public static final class PreDemotionEvent extends CancellableEvent {
        /**
         * None of these fields has a setter. A listener can only cancel the demotion as a whole,
         * not soften it to another stage.
         */
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final CultivationRealm realm;
        private final CultivationStage fromStage;
        private final CultivationStage toStage;
        /**
         * A flag passed through unchanged to DemotionEvent's field of the same name.
         */
        private final boolean breakthrough;

        public PreDemotionEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, CultivationRealm realm,
                CultivationStage fromStage, CultivationStage toStage, boolean breakthrough) {
            this.ref = ref;
            this.player = player;
            this.realm = realm;
            this.fromStage = fromStage;
            this.toStage = toStage;
            this.breakthrough = breakthrough;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public CultivationRealm realm() {
            return realm;
        }

        public CultivationStage fromStage() {
            return fromStage;
        }

        public CultivationStage toStage() {
            return toStage;
        }

        public boolean breakthrough() {
            return breakthrough;
        }
    }

    /**
     * Cancelling here keeps the cultivator at fromStage.
     */
    public static void onPreDemotion(Consumer<PreDemotionEvent> listener) {
        BUS.register(PreDemotionEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreDemotion(PreDemotionEvent event) {
        // A false result means the stage must stay unchanged and DemotionEvent should not be
        // fired.
        return BUS.firePre(event);
    }

    /** A failed ritual demoted the cultivator. */
    public record DemotionEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, CultivationRealm realm,
            CultivationStage fromStage, CultivationStage toStage, boolean breakthrough) {}

    /**
     * Unlike breakthrough and advancement, the post record repeats every Pre field, including
     * fromStage, so listeners here need not keep state from the Pre stage.
     */
    public static void onDemotion(Consumer<DemotionEvent> listener) {
        BUS.register(DemotionEvent.class, listener);
    }

    public static void fireDemotion(DemotionEvent event) {
        BUS.fire(event);
    }

    /**
     * A tribulation lightning strike is about to hit.
     * Cancellable. Listeners may change {@code damage}.
     */
    public static final class PreTribulationStrikeEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        /**
         * The only mutable field. The strike should deal the value left here after all listeners
         * ran.
         */
        private float damage;
        /**
         * Final flag, copied as is into TribulationStrikeEvent.
         */
        private final boolean breakthroughRitual;

        public PreTribulationStrikeEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, float damage,
                boolean breakthroughRitual) {
            this.ref = ref;
            this.player = player;
            this.damage = damage;
            this.breakthroughRitual = breakthroughRitual;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public float damage() {
            return damage;
        }

        /**
         * No clamping: setting zero lets the strike land without damage while still firing
         * TribulationStrikeEvent. Cancelling instead skips the strike entirely.
         */
        public void setDamage(float damage) {
            this.damage = damage;
        }

        public boolean breakthroughRitual() {
            return breakthroughRitual;
        }
    }

    public static void onPreTribulationStrike(Consumer<PreTribulationStrikeEvent> listener) {
        BUS.register(PreTribulationStrikeEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreTribulationStrike(PreTribulationStrikeEvent event) {
        // After true, apply damage() from this same object. After false, no strike and no
        // TribulationStrikeEvent.
        return BUS.firePre(event);
    }

    /** A tribulation lightning strike hit. */
    public record TribulationStrikeEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, float damage,
            boolean breakthroughRitual) {}

    /**
     * The damage in the record should be the value that was actually applied, so it can differ
     * from what the Pre event was built with.
     */
    public static void onTribulationStrike(Consumer<TribulationStrikeEvent> listener) {
        BUS.register(TribulationStrikeEvent.class, listener);
    }

    public static void fireTribulationStrike(TribulationStrikeEvent event) {
        BUS.fire(event);
    }

    /**
     * A heart-devil trial pulse is about to drain composure.
     * Cancellable. Listeners may change {@code composureDrain}.
     */
    public static final class PreHeartDevilTrialEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        /**
         * Mutable drain for this pulse. The value left after all listeners run is what should come
         * off composure.
         */
        private float composureDrain;
        /**
         * Read-only inputs describing the pulse. Listeners can use them to decide on a drain but
         * cannot change them.
         */
        private final float leanFraction;
        /**
         * Read-only index of this pulse within the trial.
         */
        private final int pulseIndex;
        private final boolean breakthroughRitual;

        public PreHeartDevilTrialEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, float composureDrain,
                float leanFraction, int pulseIndex, boolean breakthroughRitual) {
            this.ref = ref;
            this.player = player;
            this.composureDrain = composureDrain;
            this.leanFraction = leanFraction;
            this.pulseIndex = pulseIndex;
            this.breakthroughRitual = breakthroughRitual;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public float composureDrain() {
            return composureDrain;
        }

        /**
         * Nothing checks the value, so a negative drain is stored as given.
         */
        public void setComposureDrain(float composureDrain) {
            this.composureDrain = composureDrain;
        }

        public float leanFraction() {
            return leanFraction;
        }

        public int pulseIndex() {
            return pulseIndex;
        }

        public boolean breakthroughRitual() {
            return breakthroughRitual;
        }
    }

    /**
     * Fires once per pulse, so a listener is called many times over one trial, once for each
     * pulseIndex.
     */
    public static void onPreHeartDevilTrial(Consumer<PreHeartDevilTrialEvent> listener) {
        BUS.register(PreHeartDevilTrialEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreHeartDevilTrial(PreHeartDevilTrialEvent event) {
        // On false this pulse drains nothing and HeartDevilTrialEvent should not be fired for it.
        return BUS.firePre(event);
    }

    /** A heart-devil trial pulse resolved; {@code composure} is what remains. */
    public record HeartDevilTrialEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, float composure, boolean deviated,
            boolean breakthroughRitual) {}

    /**
     * The record reports what composure remains and whether the pulse ended in deviation. Neither
     * the drain nor pulseIndex is carried into it.
     */
    public static void onHeartDevilTrial(Consumer<HeartDevilTrialEvent> listener) {
        BUS.register(HeartDevilTrialEvent.class, listener);
    }

    public static void fireHeartDevilTrial(HeartDevilTrialEvent event) {
        BUS.fire(event);
    }

    /**
     * A dream-trial pulse is about to drain composure.
     * Cancellable. Listeners may change {@code composureDrain}.
     */
    public static final class PreDreamTrialEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        /**
         * Mutable drain for this dream-trial pulse, with the same read-back rule as the
         * heart-devil trial.
         */
        private float composureDrain;
        /**
         * Read-only. Unlike the other context fields, it is also copied into DreamTrialEvent.
         */
        private final float pressure;
        /**
         * Read-only index of this pulse. It is not carried into DreamTrialEvent.
         */
        private final int pulseIndex;

        public PreDreamTrialEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, float composureDrain,
                float pressure, int pulseIndex) {
            this.ref = ref;
            this.player = player;
            this.composureDrain = composureDrain;
            this.pressure = pressure;
            this.pulseIndex = pulseIndex;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public float composureDrain() {
            return composureDrain;
        }

        public void setComposureDrain(float composureDrain) {
            this.composureDrain = composureDrain;
        }

        public float pressure() {
            return pressure;
        }

        public int pulseIndex() {
            return pulseIndex;
        }
    }

    /**
     * Fires once per pulse with a new pulseIndex, so listeners must not assume they are called
     * once per trial.
     */
    public static void onPreDreamTrial(Consumer<PreDreamTrialEvent> listener) {
        BUS.register(PreDreamTrialEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreDreamTrial(PreDreamTrialEvent event) {
        // A false result skips this pulse's drain only. Whether later pulses run depends on the
        // caller.
        return BUS.firePre(event);
    }

    /** A dream-trial pulse resolved; {@code composure} is what remains. */
    public record DreamTrialEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, float composure, boolean broken,
            float pressure) {}

    /**
     * broken and composure describe the state after the pulse. Pressure is repeated so listeners
     * need not keep it from the Pre stage.
     */
    public static void onDreamTrial(Consumer<DreamTrialEvent> listener) {
        BUS.register(DreamTrialEvent.class, listener);
    }

    public static void fireDreamTrial(DreamTrialEvent event) {
        BUS.fire(event);
    }

    /**
     * A Qi deviation is about to strike.
     * Cancellable. Listeners may change {@code demotes}, {@code qiLoss}.
     */
    public static final class PreQiDeviationEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        /**
         * Mutable. A listener can keep the deviation but stop it from demoting, without cancelling
         * the whole event.
         */
        private boolean demotes;
        /**
         * Mutable Qi loss, unchecked like the other setters. The caller should deduct the value
         * left here.
         */
        private float qiLoss;
        private final boolean breakthroughRitual;

        public PreQiDeviationEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, boolean demotes, float qiLoss,
                boolean breakthroughRitual) {
            this.ref = ref;
            this.player = player;
            this.demotes = demotes;
            this.qiLoss = qiLoss;
            this.breakthroughRitual = breakthroughRitual;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public boolean demotes() {
            return demotes;
        }

        /**
         * Turning this off still lets the deviation and its Qi loss happen, whereas
         * setCancelled(true) stops all of it.
         */
        public void setDemotes(boolean demotes) {
            this.demotes = demotes;
        }

        public float qiLoss() {
            return qiLoss;
        }

        public void setQiLoss(float qiLoss) {
            this.qiLoss = qiLoss;
        }

        public boolean breakthroughRitual() {
            return breakthroughRitual;
        }
    }

    /**
     * Listeners may set demotes, qiLoss or both. Later code should read both back from the event.
     */
    public static void onPreQiDeviation(Consumer<PreQiDeviationEvent> listener) {
        BUS.register(PreQiDeviationEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreQiDeviation(PreQiDeviationEvent event) {
        // After true, read both demotes() and qiLoss() back. These are the values the deviation
        // should apply.
        return BUS.firePre(event);
    }

    /** A Qi deviation struck. */
    public record QiDeviationEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, boolean demoted, float qiLost,
            boolean breakthroughRitual) {}

    /**
     * The record names the applied outcome in the past tense (demoted, qiLost), which should match
     * the values read back from the Pre event.
     */
    public static void onQiDeviation(Consumer<QiDeviationEvent> listener) {
        BUS.register(QiDeviationEvent.class, listener);
    }

    public static void fireQiDeviation(QiDeviationEvent event) {
        BUS.fire(event);
    }

    /** A player's race is about to change ({@code admin} for an admin override). Cancellable. */
    public static final class PreRaceChangeEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        /**
         * Both races are fixed. A listener can veto the change but cannot pick a different target.
         */
        private final PlayerRace previous;
        private final PlayerRace target;
        /**
         * True when the change is an admin override. A listener can use it to let admin changes
         * through while cancelling others.
         */
        private final boolean admin;

        public PreRaceChangeEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, PlayerRace previous,
                PlayerRace target, boolean admin) {
            this.ref = ref;
            this.player = player;
            this.previous = previous;
            this.target = target;
            this.admin = admin;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public PlayerRace previous() {
            return previous;
        }

        public PlayerRace target() {
            return target;
        }

        public boolean admin() {
            return admin;
        }
    }

    /**
     * Also fires for admin overrides. Listeners that should not block those must check admin()
     * first.
     */
    public static void onPreRaceChange(Consumer<PreRaceChangeEvent> listener) {
        BUS.register(PreRaceChangeEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreRaceChange(PreRaceChangeEvent event) {
        // On false the player keeps the previous race and RaceChangeEvent should not be fired.
        return BUS.firePre(event);
    }

    /** A player's race changed. */
    public record RaceChangeEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, PlayerRace previous,
            PlayerRace target, boolean admin) {}

    /**
     * The record carries every Pre field, including admin, so post listeners can tell override
     * changes apart.
     */
    public static void onRaceChange(Consumer<RaceChangeEvent> listener) {
        BUS.register(RaceChangeEvent.class, listener);
    }

    public static void fireRaceChange(RaceChangeEvent event) {
        BUS.fire(event);
    }

    /**
     * A skill-tree node is about to be unlocked.
     * Cancellable. Listeners may change {@code pointCost}.
     */
    public static final class PreSkillUnlockEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final SkillNode node;
        /**
         * An int, unlike the float costs above. The caller should deduct the value left here after
         * the listeners run.
         */
        private int pointCost;

        public PreSkillUnlockEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, SkillNode node, int pointCost) {
            this.ref = ref;
            this.player = player;
            this.node = node;
            this.pointCost = pointCost;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public SkillNode node() {
            return node;
        }

        public int pointCost() {
            return pointCost;
        }

        /**
         * No range check: zero makes the unlock free, and a negative value is stored as given.
         */
        public void setPointCost(int pointCost) {
            this.pointCost = pointCost;
        }
    }

    /**
     * node() is fixed, so a listener can only change the price or cancel, not swap the node being
     * unlocked.
     */
    public static void onPreSkillUnlock(Consumer<PreSkillUnlockEvent> listener) {
        BUS.register(PreSkillUnlockEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreSkillUnlock(PreSkillUnlockEvent event) {
        // After true, use pointCost() from this event as the points to spend.
        return BUS.firePre(event);
    }

    /** A skill-tree node was unlocked. */
    public record SkillUnlockEvent(Ref<EntityStore> ref, @Nullable PlayerRef player, SkillNode node) {}

    /**
     * The record omits pointCost. Listeners learn only which node was unlocked.
     */
    public static void onSkillUnlock(Consumer<SkillUnlockEvent> listener) {
        BUS.register(SkillUnlockEvent.class, listener);
    }

    public static void fireSkillUnlock(SkillUnlockEvent event) {
        BUS.fire(event);
    }

    /** A life-bound item is about to level up. Cancellable. */
    public static final class PreLifeBoundLevelUpEvent extends CancellableEvent {
        /**
         * Unlike every other event here, life-bound events carry no entity Ref. They identify the
         * owner by PlayerRef and the item by its ItemStack, and the owner is not marked nullable.
         */
        private final PlayerRef owner;
        private final ItemStack item;
        private final int fromLevel;
        private final int toLevel;

        /**
         * fromLevel and toLevel are both given, so a level-up may skip several levels in one
         * event.
         */
        public PreLifeBoundLevelUpEvent(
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

    /**
     * Listeners can veto the level-up but cannot change the target level, since no field here has
     * a setter.
     */
    public static void onPreLifeBoundLevelUp(Consumer<PreLifeBoundLevelUpEvent> listener) {
        BUS.register(PreLifeBoundLevelUpEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreLifeBoundLevelUp(PreLifeBoundLevelUpEvent event) {
        // On false the item keeps fromLevel, and LifeBoundLevelUpEvent should not be fired.
        return BUS.firePre(event);
    }

    /** A life-bound item levelled up. */
    public record LifeBoundLevelUpEvent(PlayerRef owner, ItemStack item, int level) {}

    /**
     * The record carries only the new level. The previous level is available only from the Pre
     * event.
     */
    public static void onLifeBoundLevelUp(Consumer<LifeBoundLevelUpEvent> listener) {
        BUS.register(LifeBoundLevelUpEvent.class, listener);
    }

    public static void fireLifeBoundLevelUp(LifeBoundLevelUpEvent event) {
        BUS.fire(event);
    }

    /** An ascension ritual is about to begin. Cancellable. */
    public static final class PreAscensionEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        /**
         * Final flag. It is reported again as prestiged in AscensionEvent.
         */
        private final boolean prestige;

        public PreAscensionEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, boolean prestige) {
            this.ref = ref;
            this.player = player;
            this.prestige = prestige;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public boolean prestige() {
            return prestige;
        }
    }

    /**
     * The only point where listeners can stop an ascension. Failure and abandonment are reported
     * afterwards without a cancel option.
     */
    public static void onPreAscension(Consumer<PreAscensionEvent> listener) {
        BUS.register(PreAscensionEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreAscension(PreAscensionEvent event) {
        // A false result means the ascension ritual must not begin, and neither AscensionEvent nor
        // AscensionFailedEvent should follow.
        return BUS.firePre(event);
    }

    /** An ascension completed. */
    public record AscensionEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, int ascensionCount,
            boolean prestiged) {}

    /**
     * ascensionCount is the count after this ascension, as supplied by the caller.
     */
    public static void onAscension(Consumer<AscensionEvent> listener) {
        BUS.register(AscensionEvent.class, listener);
    }

    public static void fireAscension(AscensionEvent event) {
        BUS.fire(event);
    }

    /** An ascension attempt failed or was abandoned. */
    public record AscensionFailedEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, boolean abandoned) {}

    /**
     * Has no Pre counterpart, so listeners cannot prevent a failure or abandonment. The abandoned
     * flag tells the two cases apart.
     */
    public static void onAscensionFailed(Consumer<AscensionFailedEvent> listener) {
        BUS.register(AscensionFailedEvent.class, listener);
    }

    /**
     * Fired in place of fireAscension when the attempt does not complete.
     */
    public static void fireAscensionFailed(AscensionFailedEvent event) {
        BUS.fire(event);
    }
}
