package plugin.siren.API;

import java.util.UUID;
import java.util.function.Consumer;

import plugin.siren.Utils.Sect.Sect;

/**
 * Events of sects: creation, membership, ranks, invites and join requests, the sect's name,
 * abbreviation, motto, banner, join policy, inscription, hall and disbanding.
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class SectEvents {

    private static final EventBus BUS = new EventBus();

    private SectEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /** How a player joined a sect. */
    public enum JoinMethod { INVITE, OPEN, REQUEST }

    /** Why a player left a sect. */
    public enum LeaveReason { LEFT, KICKED }

    /** A sect is about to be founded. Cancellable. Listeners may change {@code name}. */
    public static final class PreSectCreateEvent extends CancellableEvent {
        private final UUID leader;
        private String name;

        public PreSectCreateEvent(UUID leader, String name) {
            this.leader = leader;
            this.name = name;
        }

        public UUID leader() {
            return leader;
        }

        public String name() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public static void onPreSectCreate(Consumer<PreSectCreateEvent> listener) {
        BUS.register(PreSectCreateEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreSectCreate(PreSectCreateEvent event) {
        return BUS.firePre(event);
    }

    /** A sect was founded. */
    public record SectCreateEvent(UUID leader, Sect sect) {}

    public static void onSectCreate(Consumer<SectCreateEvent> listener) {
        BUS.register(SectCreateEvent.class, listener);
    }

    public static void fireSectCreate(SectCreateEvent event) {
        BUS.fire(event);
    }

    /** A sect is about to be disbanded. Cancellable. */
    public static final class PreSectDisbandEvent extends CancellableEvent {
        private final UUID leader;
        private final Sect sect;

        public PreSectDisbandEvent(UUID leader, Sect sect) {
            this.leader = leader;
            this.sect = sect;
        }

        public UUID leader() {
            return leader;
        }

        public Sect sect() {
            return sect;
        }
    }

    public static void onPreSectDisband(Consumer<PreSectDisbandEvent> listener) {
        BUS.register(PreSectDisbandEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreSectDisband(PreSectDisbandEvent event) {
        return BUS.firePre(event);
    }

    /** A sect was disbanded. */
    public record SectDisbandEvent(UUID leader, Sect sect) {}

    public static void onSectDisband(Consumer<SectDisbandEvent> listener) {
        BUS.register(SectDisbandEvent.class, listener);
    }

    public static void fireSectDisband(SectDisbandEvent event) {
        BUS.fire(event);
    }

    /** A player is about to be invited. Cancellable. Listeners may change {@code expiryMillis}. */
    public static final class PreSectInviteEvent extends CancellableEvent {
        private final UUID inviter;
        private final UUID invitee;
        private final Sect sect;
        private long expiryMillis;

        public PreSectInviteEvent(UUID inviter, UUID invitee, Sect sect, long expiryMillis) {
            this.inviter = inviter;
            this.invitee = invitee;
            this.sect = sect;
            this.expiryMillis = expiryMillis;
        }

        public UUID inviter() {
            return inviter;
        }

        public UUID invitee() {
            return invitee;
        }

        public Sect sect() {
            return sect;
        }

        public long expiryMillis() {
            return expiryMillis;
        }

        public void setExpiryMillis(long expiryMillis) {
            this.expiryMillis = expiryMillis;
        }
    }

    public static void onPreSectInvite(Consumer<PreSectInviteEvent> listener) {
        BUS.register(PreSectInviteEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreSectInvite(PreSectInviteEvent event) {
        return BUS.firePre(event);
    }

    /** A player was invited. */
    public record SectInviteEvent(UUID inviter, UUID invitee, Sect sect) {}

    public static void onSectInvite(Consumer<SectInviteEvent> listener) {
        BUS.register(SectInviteEvent.class, listener);
    }

    public static void fireSectInvite(SectInviteEvent event) {
        BUS.fire(event);
    }

    /** A player is about to join a sect. Cancellable. */
    public static final class PreSectJoinEvent extends CancellableEvent {
        private final UUID player;
        private final Sect sect;
        private final JoinMethod method;

        public PreSectJoinEvent(UUID player, Sect sect, JoinMethod method) {
            this.player = player;
            this.sect = sect;
            this.method = method;
        }

        public UUID player() {
            return player;
        }

        public Sect sect() {
            return sect;
        }

        public JoinMethod method() {
            return method;
        }
    }

    public static void onPreSectJoin(Consumer<PreSectJoinEvent> listener) {
        BUS.register(PreSectJoinEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreSectJoin(PreSectJoinEvent event) {
        return BUS.firePre(event);
    }

    /** A player joined a sect. */
    public record SectJoinEvent(UUID player, Sect sect, JoinMethod method) {}

    public static void onSectJoin(Consumer<SectJoinEvent> listener) {
        BUS.register(SectJoinEvent.class, listener);
    }

    public static void fireSectJoin(SectJoinEvent event) {
        BUS.fire(event);
    }

    /** A player is about to ask to join a sect. Cancellable. */
    public static final class PreSectJoinRequestEvent extends CancellableEvent {
        private final UUID player;
        private final Sect sect;

        public PreSectJoinRequestEvent(UUID player, Sect sect) {
            this.player = player;
            this.sect = sect;
        }

        public UUID player() {
            return player;
        }

        public Sect sect() {
            return sect;
        }
    }

    public static void onPreSectJoinRequest(Consumer<PreSectJoinRequestEvent> listener) {
        BUS.register(PreSectJoinRequestEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreSectJoinRequest(PreSectJoinRequestEvent event) {
        return BUS.firePre(event);
    }

    /** A player asked to join a sect. */
    public record SectJoinRequestEvent(UUID player, Sect sect) {}

    public static void onSectJoinRequest(Consumer<SectJoinRequestEvent> listener) {
        BUS.register(SectJoinRequestEvent.class, listener);
    }

    public static void fireSectJoinRequest(SectJoinRequestEvent event) {
        BUS.fire(event);
    }

    /** A join request was denied. */
    public record SectJoinRequestDeniedEvent(UUID manager, UUID applicant, Sect sect) {}

    public static void onSectJoinRequestDenied(Consumer<SectJoinRequestDeniedEvent> listener) {
        BUS.register(SectJoinRequestDeniedEvent.class, listener);
    }

    public static void fireSectJoinRequestDenied(SectJoinRequestDeniedEvent event) {
        BUS.fire(event);
    }

    /** A member is about to leave or be kicked ({@code actor} is who did it). Cancellable. */
    public static final class PreSectLeaveEvent extends CancellableEvent {
        private final UUID player;
        private final Sect sect;
        private final LeaveReason reason;
        private final UUID actor;

        public PreSectLeaveEvent(UUID player, Sect sect, LeaveReason reason, UUID actor) {
            this.player = player;
            this.sect = sect;
            this.reason = reason;
            this.actor = actor;
        }

        public UUID player() {
            return player;
        }

        public Sect sect() {
            return sect;
        }

        public LeaveReason reason() {
            return reason;
        }

        public UUID actor() {
            return actor;
        }
    }

    public static void onPreSectLeave(Consumer<PreSectLeaveEvent> listener) {
        BUS.register(PreSectLeaveEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreSectLeave(PreSectLeaveEvent event) {
        return BUS.firePre(event);
    }

    /** A member left or was kicked. */
    public record SectLeaveEvent(UUID player, Sect sect, LeaveReason reason, UUID actor) {}

    public static void onSectLeave(Consumer<SectLeaveEvent> listener) {
        BUS.register(SectLeaveEvent.class, listener);
    }

    public static void fireSectLeave(SectLeaveEvent event) {
        BUS.fire(event);
    }

    /** A member's rank is about to go up or down. Cancellable. */
    public static final class PreSectRankChangeEvent extends CancellableEvent {
        private final UUID actor;
        private final UUID target;
        private final Sect sect;
        private final boolean promoted;

        public PreSectRankChangeEvent(UUID actor, UUID target, Sect sect, boolean promoted) {
            this.actor = actor;
            this.target = target;
            this.sect = sect;
            this.promoted = promoted;
        }

        public UUID actor() {
            return actor;
        }

        public UUID target() {
            return target;
        }

        public Sect sect() {
            return sect;
        }

        public boolean promoted() {
            return promoted;
        }
    }

    public static void onPreSectRankChange(Consumer<PreSectRankChangeEvent> listener) {
        BUS.register(PreSectRankChangeEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreSectRankChange(PreSectRankChangeEvent event) {
        return BUS.firePre(event);
    }

    /** A member's rank changed. */
    public record SectRankChangeEvent(UUID actor, UUID target, Sect sect, boolean promoted) {}

    public static void onSectRankChange(Consumer<SectRankChangeEvent> listener) {
        BUS.register(SectRankChangeEvent.class, listener);
    }

    public static void fireSectRankChange(SectRankChangeEvent event) {
        BUS.fire(event);
    }

    /** A sect is about to be renamed. Cancellable. Listeners may change {@code newName}. */
    public static final class PreSectRenameEvent extends CancellableEvent {
        private final UUID leader;
        private final Sect sect;
        private final String oldName;
        private String newName;

        public PreSectRenameEvent(UUID leader, Sect sect, String oldName, String newName) {
            this.leader = leader;
            this.sect = sect;
            this.oldName = oldName;
            this.newName = newName;
        }

        public UUID leader() {
            return leader;
        }

        public Sect sect() {
            return sect;
        }

        public String oldName() {
            return oldName;
        }

        public String newName() {
            return newName;
        }

        public void setNewName(String newName) {
            this.newName = newName;
        }
    }

    public static void onPreSectRename(Consumer<PreSectRenameEvent> listener) {
        BUS.register(PreSectRenameEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreSectRename(PreSectRenameEvent event) {
        return BUS.firePre(event);
    }

    /** A sect was renamed. */
    public record SectRenameEvent(UUID leader, Sect sect, String oldName, String newName) {}

    public static void onSectRename(Consumer<SectRenameEvent> listener) {
        BUS.register(SectRenameEvent.class, listener);
    }

    public static void fireSectRename(SectRenameEvent event) {
        BUS.fire(event);
    }

    /**
     * A sect's abbreviation is about to change.
     * Cancellable. Listeners may change {@code abbreviation}.
     */
    public static final class PreSectAbbreviationChangeEvent extends CancellableEvent {
        private final UUID leader;
        private final Sect sect;
        private final String oldAbbreviation;
        private String abbreviation;

        public PreSectAbbreviationChangeEvent(
                UUID leader, Sect sect, String oldAbbreviation, String abbreviation) {
            this.leader = leader;
            this.sect = sect;
            this.oldAbbreviation = oldAbbreviation;
            this.abbreviation = abbreviation;
        }

        public UUID leader() {
            return leader;
        }

        public Sect sect() {
            return sect;
        }

        public String oldAbbreviation() {
            return oldAbbreviation;
        }

        public String abbreviation() {
            return abbreviation;
        }

        public void setAbbreviation(String abbreviation) {
            this.abbreviation = abbreviation;
        }
    }

    public static void onPreSectAbbreviationChange(Consumer<PreSectAbbreviationChangeEvent> listener) {
        BUS.register(PreSectAbbreviationChangeEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreSectAbbreviationChange(PreSectAbbreviationChangeEvent event) {
        return BUS.firePre(event);
    }

    /** A sect's abbreviation changed. */
    public record SectAbbreviationChangeEvent(
            UUID leader, Sect sect, String oldAbbreviation, String abbreviation) {}

    public static void onSectAbbreviationChange(Consumer<SectAbbreviationChangeEvent> listener) {
        BUS.register(SectAbbreviationChangeEvent.class, listener);
    }

    public static void fireSectAbbreviationChange(SectAbbreviationChangeEvent event) {
        BUS.fire(event);
    }

    /** A sect's motto is about to change. Cancellable. Listeners may change {@code motto}. */
    public static final class PreSectMottoChangeEvent extends CancellableEvent {
        private final UUID manager;
        private final Sect sect;
        private final String oldMotto;
        private String motto;

        public PreSectMottoChangeEvent(UUID manager, Sect sect, String oldMotto, String motto) {
            this.manager = manager;
            this.sect = sect;
            this.oldMotto = oldMotto;
            this.motto = motto;
        }

        public UUID manager() {
            return manager;
        }

        public Sect sect() {
            return sect;
        }

        public String oldMotto() {
            return oldMotto;
        }

        public String motto() {
            return motto;
        }

        public void setMotto(String motto) {
            this.motto = motto;
        }
    }

    public static void onPreSectMottoChange(Consumer<PreSectMottoChangeEvent> listener) {
        BUS.register(PreSectMottoChangeEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreSectMottoChange(PreSectMottoChangeEvent event) {
        return BUS.firePre(event);
    }

    /** A sect's motto changed. */
    public record SectMottoChangeEvent(UUID manager, Sect sect, String oldMotto, String motto) {}

    public static void onSectMottoChange(Consumer<SectMottoChangeEvent> listener) {
        BUS.register(SectMottoChangeEvent.class, listener);
    }

    public static void fireSectMottoChange(SectMottoChangeEvent event) {
        BUS.fire(event);
    }

    /** A sect's banner is about to change. Cancellable. Listeners may change {@code bannerId}. */
    public static final class PreSectBannerChangeEvent extends CancellableEvent {
        private final UUID manager;
        private final Sect sect;
        private final String oldBannerId;
        private String bannerId;

        public PreSectBannerChangeEvent(
                UUID manager, Sect sect, String oldBannerId, String bannerId) {
            this.manager = manager;
            this.sect = sect;
            this.oldBannerId = oldBannerId;
            this.bannerId = bannerId;
        }

        public UUID manager() {
            return manager;
        }

        public Sect sect() {
            return sect;
        }

        public String oldBannerId() {
            return oldBannerId;
        }

        public String bannerId() {
            return bannerId;
        }

        public void setBannerId(String bannerId) {
            this.bannerId = bannerId;
        }
    }

    public static void onPreSectBannerChange(Consumer<PreSectBannerChangeEvent> listener) {
        BUS.register(PreSectBannerChangeEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreSectBannerChange(PreSectBannerChangeEvent event) {
        return BUS.firePre(event);
    }

    /** A sect's banner changed. */
    public record SectBannerChangeEvent(
            UUID manager, Sect sect, String oldBannerId, String bannerId) {}

    public static void onSectBannerChange(Consumer<SectBannerChangeEvent> listener) {
        BUS.register(SectBannerChangeEvent.class, listener);
    }

    public static void fireSectBannerChange(SectBannerChangeEvent event) {
        BUS.fire(event);
    }

    /**
     * A sect's join policy is about to change.
     * Cancellable. Listeners may change {@code policy}.
     */
    public static final class PreSectJoinPolicyChangeEvent extends CancellableEvent {
        private final UUID leader;
        private final Sect sect;
        private final Sect.JoinPolicy oldPolicy;
        private Sect.JoinPolicy policy;

        public PreSectJoinPolicyChangeEvent(
                UUID leader, Sect sect, Sect.JoinPolicy oldPolicy, Sect.JoinPolicy policy) {
            this.leader = leader;
            this.sect = sect;
            this.oldPolicy = oldPolicy;
            this.policy = policy;
        }

        public UUID leader() {
            return leader;
        }

        public Sect sect() {
            return sect;
        }

        public Sect.JoinPolicy oldPolicy() {
            return oldPolicy;
        }

        public Sect.JoinPolicy policy() {
            return policy;
        }

        public void setPolicy(Sect.JoinPolicy policy) {
            this.policy = policy;
        }
    }

    public static void onPreSectJoinPolicyChange(Consumer<PreSectJoinPolicyChangeEvent> listener) {
        BUS.register(PreSectJoinPolicyChangeEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreSectJoinPolicyChange(PreSectJoinPolicyChangeEvent event) {
        return BUS.firePre(event);
    }

    /** A sect's join policy changed. */
    public record SectJoinPolicyChangeEvent(
            UUID leader, Sect sect, Sect.JoinPolicy oldPolicy, Sect.JoinPolicy policy) {}

    public static void onSectJoinPolicyChange(Consumer<SectJoinPolicyChangeEvent> listener) {
        BUS.register(SectJoinPolicyChangeEvent.class, listener);
    }

    public static void fireSectJoinPolicyChange(SectJoinPolicyChangeEvent event) {
        BUS.fire(event);
    }

    /**
     * A sect's inscribed technique is about to change (empty id clears it).
     * Cancellable. Listeners may change {@code newTechniqueId}.
     */
    public static final class PreSectInscriptionChangeEvent extends CancellableEvent {
        private final UUID actor;
        private final Sect sect;
        private final String oldTechniqueId;
        private String newTechniqueId;

        public PreSectInscriptionChangeEvent(
                UUID actor, Sect sect, String oldTechniqueId, String newTechniqueId) {
            this.actor = actor;
            this.sect = sect;
            this.oldTechniqueId = oldTechniqueId;
            this.newTechniqueId = newTechniqueId;
        }

        public UUID actor() {
            return actor;
        }

        public Sect sect() {
            return sect;
        }

        public String oldTechniqueId() {
            return oldTechniqueId;
        }

        public String newTechniqueId() {
            return newTechniqueId;
        }

        public void setNewTechniqueId(String newTechniqueId) {
            this.newTechniqueId = newTechniqueId;
        }
    }

    public static void onPreSectInscriptionChange(Consumer<PreSectInscriptionChangeEvent> listener) {
        BUS.register(PreSectInscriptionChangeEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreSectInscriptionChange(PreSectInscriptionChangeEvent event) {
        return BUS.firePre(event);
    }

    /** A sect's inscribed technique changed. */
    public record SectInscriptionChangeEvent(
            UUID actor, Sect sect, String oldTechniqueId, String newTechniqueId) {}

    public static void onSectInscriptionChange(Consumer<SectInscriptionChangeEvent> listener) {
        BUS.register(SectInscriptionChangeEvent.class, listener);
    }

    public static void fireSectInscriptionChange(SectInscriptionChangeEvent event) {
        BUS.fire(event);
    }

    /** A sect is about to claim a hall chunk. Cancellable. */
    public static final class PreSectHallClaimEvent extends CancellableEvent {
        private final UUID leader;
        private final Sect sect;
        private final String world;
        private final int chunkX;
        private final int chunkZ;
        private final int veinTier;

        public PreSectHallClaimEvent(
                UUID leader, Sect sect, String world, int chunkX, int chunkZ, int veinTier) {
            this.leader = leader;
            this.sect = sect;
            this.world = world;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.veinTier = veinTier;
        }

        public UUID leader() {
            return leader;
        }

        public Sect sect() {
            return sect;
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
    }

    public static void onPreSectHallClaim(Consumer<PreSectHallClaimEvent> listener) {
        BUS.register(PreSectHallClaimEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreSectHallClaim(PreSectHallClaimEvent event) {
        return BUS.firePre(event);
    }

    /** A sect claimed a hall chunk. */
    public record SectHallClaimEvent(
            UUID leader, Sect sect, String world, int chunkX, int chunkZ, int veinTier) {}

    public static void onSectHallClaim(Consumer<SectHallClaimEvent> listener) {
        BUS.register(SectHallClaimEvent.class, listener);
    }

    public static void fireSectHallClaim(SectHallClaimEvent event) {
        BUS.fire(event);
    }

    /** An attacking sect is about to capture the defender's hall. Cancellable. */
    public static final class PreSectHallCaptureEvent extends CancellableEvent {
        private final Sect attacker;
        private final Sect defender;
        private final String world;
        private final int chunkX;
        private final int chunkZ;
        private final int veinTier;

        public PreSectHallCaptureEvent(
                Sect attacker, Sect defender, String world, int chunkX, int chunkZ, int veinTier) {
            this.attacker = attacker;
            this.defender = defender;
            this.world = world;
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.veinTier = veinTier;
        }

        public Sect attacker() {
            return attacker;
        }

        public Sect defender() {
            return defender;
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
    }

    public static void onPreSectHallCapture(Consumer<PreSectHallCaptureEvent> listener) {
        BUS.register(PreSectHallCaptureEvent.class, listener);
    }

    /** Runs the listeners; {@code false} when one cancelled the event. */
    public static boolean firePreSectHallCapture(PreSectHallCaptureEvent event) {
        return BUS.firePre(event);
    }

    /** An attacking sect captured the defender's hall. */
    public record SectHallCaptureEvent(
            Sect attacker, Sect defender, String world, int chunkX, int chunkZ, int veinTier) {}

    public static void onSectHallCapture(Consumer<SectHallCaptureEvent> listener) {
        BUS.register(SectHallCaptureEvent.class, listener);
    }

    public static void fireSectHallCapture(SectHallCaptureEvent event) {
        BUS.fire(event);
    }
}
