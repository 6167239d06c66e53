package plugin.siren.API;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Consumer;

import javax.annotation.Nullable;

import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Realms.CultivationStage;
import plugin.siren.Utils.Config.BeastSpecies;

/**
 * Events of spirit beasts: taming, binding, summoning, dismissing, mounting, experience,
 * advancement and evolution.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class BeastEvents {

    private static final EventBus BUS = new EventBus();

    private BeastEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /** How a beast came to be bound to its owner. */
    public enum BindSource { TAME, HATCH }

    /** Why a summoned beast was sent away. */
    public enum DismissReason { DISMISSED, RELEASED, EXPEDITION }

    /** A tame attempt is about to be rolled. Cancellable. Listeners may change {@code chance}. */
    public static final class PreBeastTameAttemptEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final BeastSpecies species;
        private float chance;

        public PreBeastTameAttemptEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, BeastSpecies species,
                float chance) {
            this.ref = ref;
            this.player = player;
            this.species = species;
            this.chance = chance;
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

        public float chance() {
            return chance;
        }

        public void setChance(float chance) {
            this.chance = chance;
        }
    }

    public static void onPreBeastTameAttempt(Consumer<PreBeastTameAttemptEvent> listener) {
        BUS.register(PreBeastTameAttemptEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreBeastTameAttempt(PreBeastTameAttemptEvent event) {
        return BUS.firePre(event);
    }

    /** A tame attempt was rolled. */
    public record BeastTameAttemptEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, BeastSpecies species, float chance,
            boolean success) {}

    public static void onBeastTameAttempt(Consumer<BeastTameAttemptEvent> listener) {
        BUS.register(BeastTameAttemptEvent.class, listener);
    }

    public static void fireBeastTameAttempt(BeastTameAttemptEvent event) {
        BUS.fire(event);
    }

    /** A beast is about to be bound to its owner. Cancellable. */
    public static final class PreBeastBindEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final BeastSpecies species;
        private final BindSource source;

        public PreBeastBindEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, BeastSpecies species,
                BindSource source) {
            this.ref = ref;
            this.player = player;
            this.species = species;
            this.source = source;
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

        public BindSource source() {
            return source;
        }
    }

    public static void onPreBeastBind(Consumer<PreBeastBindEvent> listener) {
        BUS.register(PreBeastBindEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreBeastBind(PreBeastBindEvent event) {
        return BUS.firePre(event);
    }

    /** A beast was bound to its owner. */
    public record BeastBindEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, BeastSpecies species,
            BindSource source) {}

    public static void onBeastBind(Consumer<BeastBindEvent> listener) {
        BUS.register(BeastBindEvent.class, listener);
    }

    public static void fireBeastBind(BeastBindEvent event) {
        BUS.fire(event);
    }

    /** A bound beast is about to be summoned. Cancellable. */
    public static final class PreBeastSummonEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final BeastSpecies species;

        public PreBeastSummonEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, BeastSpecies species) {
            this.ref = ref;
            this.player = player;
            this.species = species;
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
    }

    public static void onPreBeastSummon(Consumer<PreBeastSummonEvent> listener) {
        BUS.register(PreBeastSummonEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreBeastSummon(PreBeastSummonEvent event) {
        return BUS.firePre(event);
    }

    /** A bound beast was summoned as {@code beast}. */
    public record BeastSummonEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, Ref<EntityStore> beast,
            BeastSpecies species) {}

    public static void onBeastSummon(Consumer<BeastSummonEvent> listener) {
        BUS.register(BeastSummonEvent.class, listener);
    }

    public static void fireBeastSummon(BeastSummonEvent event) {
        BUS.fire(event);
    }

    /** A summoned beast is about to be sent away. Cancellable. */
    public static final class PreBeastDismissEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final DismissReason reason;

        public PreBeastDismissEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, DismissReason reason) {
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

        public DismissReason reason() {
            return reason;
        }
    }

    public static void onPreBeastDismiss(Consumer<PreBeastDismissEvent> listener) {
        BUS.register(PreBeastDismissEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreBeastDismiss(PreBeastDismissEvent event) {
        return BUS.firePre(event);
    }

    /** A summoned beast was sent away. */
    public record BeastDismissEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, DismissReason reason) {}

    public static void onBeastDismiss(Consumer<BeastDismissEvent> listener) {
        BUS.register(BeastDismissEvent.class, listener);
    }

    public static void fireBeastDismiss(BeastDismissEvent event) {
        BUS.fire(event);
    }

    /** A player is about to mount their beast. Cancellable. */
    public static final class PreBeastMountEvent extends CancellableEvent {
        private final Ref<EntityStore> ref;
        private final PlayerRef player;
        private final SpiritBeastComponent beast;
        private final BeastSpecies species;

        public PreBeastMountEvent(
                Ref<EntityStore> ref, @Nullable PlayerRef player, SpiritBeastComponent beast,
                BeastSpecies species) {
            this.ref = ref;
            this.player = player;
            this.beast = beast;
            this.species = species;
        }

        public Ref<EntityStore> ref() {
            return ref;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public SpiritBeastComponent beast() {
            return beast;
        }

        public BeastSpecies species() {
            return species;
        }
    }

    public static void onPreBeastMount(Consumer<PreBeastMountEvent> listener) {
        BUS.register(PreBeastMountEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreBeastMount(PreBeastMountEvent event) {
        return BUS.firePre(event);
    }

    /** A player mounted their beast. */
    public record BeastMountEvent(
            Ref<EntityStore> ref, @Nullable PlayerRef player, SpiritBeastComponent beast,
            BeastSpecies species) {}

    public static void onBeastMount(Consumer<BeastMountEvent> listener) {
        BUS.register(BeastMountEvent.class, listener);
    }

    public static void fireBeastMount(BeastMountEvent event) {
        BUS.fire(event);
    }

    /** A beast is about to gain experience. Cancellable. Listeners may change {@code amount}. */
    public static final class PreBeastXpGainEvent extends CancellableEvent {
        private final Ref<EntityStore> owner;
        private final PlayerRef player;
        private final SpiritBeastComponent beast;
        private float amount;

        public PreBeastXpGainEvent(
                Ref<EntityStore> owner, @Nullable PlayerRef player, SpiritBeastComponent beast,
                float amount) {
            this.owner = owner;
            this.player = player;
            this.beast = beast;
            this.amount = amount;
        }

        public Ref<EntityStore> owner() {
            return owner;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public SpiritBeastComponent beast() {
            return beast;
        }

        public float amount() {
            return amount;
        }

        public void setAmount(float amount) {
            this.amount = amount;
        }
    }

    public static void onPreBeastXpGain(Consumer<PreBeastXpGainEvent> listener) {
        BUS.register(PreBeastXpGainEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreBeastXpGain(PreBeastXpGainEvent event) {
        return BUS.firePre(event);
    }

    /** A beast gained experience and {@code levelsGained} levels. */
    public record BeastXpGainEvent(
            Ref<EntityStore> owner, @Nullable PlayerRef player, float amount, int levelsGained) {}

    public static void onBeastXpGain(Consumer<BeastXpGainEvent> listener) {
        BUS.register(BeastXpGainEvent.class, listener);
    }

    public static void fireBeastXpGain(BeastXpGainEvent event) {
        BUS.fire(event);
    }

    /** A beast is about to advance past its realm and stage. Cancellable. */
    public static final class PreBeastAdvanceEvent extends CancellableEvent {
        private final Ref<EntityStore> owner;
        private final PlayerRef player;
        private final CultivationRealm realm;
        private final CultivationStage stage;

        public PreBeastAdvanceEvent(
                Ref<EntityStore> owner, @Nullable PlayerRef player, CultivationRealm realm,
                CultivationStage stage) {
            this.owner = owner;
            this.player = player;
            this.realm = realm;
            this.stage = stage;
        }

        public Ref<EntityStore> owner() {
            return owner;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public CultivationRealm realm() {
            return realm;
        }

        public CultivationStage stage() {
            return stage;
        }
    }

    public static void onPreBeastAdvance(Consumer<PreBeastAdvanceEvent> listener) {
        BUS.register(PreBeastAdvanceEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreBeastAdvance(PreBeastAdvanceEvent event) {
        return BUS.firePre(event);
    }

    /** A beast advanced to a new realm and stage. */
    public record BeastAdvanceEvent(
            Ref<EntityStore> owner, @Nullable PlayerRef player, CultivationRealm realm,
            CultivationStage stage) {}

    public static void onBeastAdvance(Consumer<BeastAdvanceEvent> listener) {
        BUS.register(BeastAdvanceEvent.class, listener);
    }

    public static void fireBeastAdvance(BeastAdvanceEvent event) {
        BUS.fire(event);
    }

    /**
     * A beast evolution is about to be attempted.
     * Cancellable. Listeners may change {@code successChance}.
     */
    public static final class PreBeastEvolveEvent extends CancellableEvent {
        private final Ref<EntityStore> owner;
        private final PlayerRef player;
        private final SpiritBeastComponent beast;
        private final BeastSpecies from;
        private final BeastSpecies to;
        private float successChance;

        public PreBeastEvolveEvent(
                Ref<EntityStore> owner, @Nullable PlayerRef player, SpiritBeastComponent beast,
                BeastSpecies from, BeastSpecies to, float successChance) {
            this.owner = owner;
            this.player = player;
            this.beast = beast;
            this.from = from;
            this.to = to;
            this.successChance = successChance;
        }

        public Ref<EntityStore> owner() {
            return owner;
        }

        public @Nullable PlayerRef player() {
            return player;
        }

        public SpiritBeastComponent beast() {
            return beast;
        }

        public BeastSpecies from() {
            return from;
        }

        public BeastSpecies to() {
            return to;
        }

        public float successChance() {
            return successChance;
        }

        public void setSuccessChance(float successChance) {
            this.successChance = successChance;
        }
    }

    public static void onPreBeastEvolve(Consumer<PreBeastEvolveEvent> listener) {
        BUS.register(PreBeastEvolveEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreBeastEvolve(PreBeastEvolveEvent event) {
        return BUS.firePre(event);
    }

    /** A beast evolution was attempted ({@code to} is null when it failed). */
    public record BeastEvolveEvent(
            Ref<EntityStore> owner, @Nullable PlayerRef player, SpiritBeastComponent beast,
            BeastSpecies from, @Nullable BeastSpecies to, boolean succeeded) {}

    public static void onBeastEvolve(Consumer<BeastEvolveEvent> listener) {
        BUS.register(BeastEvolveEvent.class, listener);
    }

    public static void fireBeastEvolve(BeastEvolveEvent event) {
        BUS.fire(event);
    }
}
