package plugin.siren.API;

import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * Events of parties: invites, forming, joining, leaving and disbanding.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class PartyEvents {

    private static final EventBus BUS = new EventBus();

    private PartyEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /** A player is about to be invited to a party. Cancellable. */
    public static final class PrePartyInviteEvent extends CancellableEvent {
        private final UUID inviter;
        private final UUID target;

        public PrePartyInviteEvent(UUID inviter, UUID target) {
            this.inviter = inviter;
            this.target = target;
        }

        public UUID inviter() {
            return inviter;
        }

        public UUID target() {
            return target;
        }
    }

    public static void onPrePartyInvite(Consumer<PrePartyInviteEvent> listener) {
        BUS.register(PrePartyInviteEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePrePartyInvite(PrePartyInviteEvent event) {
        return BUS.firePre(event);
    }

    /** A party was formed. */
    public record PartyFormedEvent(UUID leader, UUID member) {}

    public static void onPartyFormed(Consumer<PartyFormedEvent> listener) {
        BUS.register(PartyFormedEvent.class, listener);
    }

    public static void firePartyFormed(PartyFormedEvent event) {
        BUS.fire(event);
    }

    /** A player joined a party. */
    public record PartyMemberJoinedEvent(UUID leader, UUID member) {}

    public static void onPartyMemberJoined(Consumer<PartyMemberJoinedEvent> listener) {
        BUS.register(PartyMemberJoinedEvent.class, listener);
    }

    public static void firePartyMemberJoined(PartyMemberJoinedEvent event) {
        BUS.fire(event);
    }

    /** A player left a party. */
    public record PartyMemberLeftEvent(UUID leader, UUID member) {}

    public static void onPartyMemberLeft(Consumer<PartyMemberLeftEvent> listener) {
        BUS.register(PartyMemberLeftEvent.class, listener);
    }

    public static void firePartyMemberLeft(PartyMemberLeftEvent event) {
        BUS.fire(event);
    }

    /** A party was disbanded. */
    public record PartyDisbandedEvent(UUID leader, Set<UUID> formerMembers) {}

    public static void onPartyDisbanded(Consumer<PartyDisbandedEvent> listener) {
        BUS.register(PartyDisbandedEvent.class, listener);
    }

    public static void firePartyDisbanded(PartyDisbandedEvent event) {
        BUS.fire(event);
    }
}
