package plugin.siren.Utils.Party;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.PartyEvents;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.PartyConfig;
import plugin.siren.Utils.Text;

/**
 * Authoritative registry of live Parties and pending invites.
 *
 * <p>Lifecycle:
 * <ul>
 *   <li>{@link #invite(UUID, UUID)}: data-gated (party enabled) → fire
 *       {@link PartyEvents.PrePartyInviteEvent} → record a timed invite.</li>
 *   <li>{@link #accept(UUID, UUID)}: data-gated → consume the matching invite
 *       → join the inviter's party (creating it on first accept) under the
 *       hard size cap → fire the formation or join event.</li>
 *   <li>{@link #decline(UUID, UUID)}: drop the invite.</li>
 *   <li>{@link #leave(UUID)}: remove from party; if leader, promote next
 *       member → fire {@link PartyEvents.PartyMemberLeftEvent}, or
 *       {@link PartyEvents.PartyDisbandedEvent} when the party empties.</li>
 *   <li>{@link #disband(UUID)}: leader-only; dissolve the whole party and
 *       notify members → fire {@link PartyEvents.PartyDisbandedEvent}.</li>
 * </ul>
 *
 * <p>The admin kill-switch ({@code isPartyEnabled == false}) makes
 * invites/accepts refuse, but {@link #leave} / {@link #disband} keep working
 * so players can always exit a party.
 */
public final class PartyManager {

  /** Outcome of a party action. */
  public enum Result {
    SUCCESS,
    /** The kill-switch is off, or a listener cancelled the invite. */
    DISABLED,
    /** Tried to invite yourself. */
    SELF,
    /** The inviter is already in a party someone else leads. */
    NOT_LEADER,
    /** The target is already in a party. */
    ALREADY_PARTIED,
    /** The party is already at the configured max party size. */
    PARTY_FULL,
    /** An unexpired invite already exists for this pair. */
    INVITE_PENDING,
    /** No matching live invite to accept / decline. */
    NO_INVITE,
    /** The player is not in any party. */
    NOT_PARTIED
  }

  /** A pending, time-bounded invite. */
  private record Invite(long expiryMillis) {}

  private static final Map<UUID, Party> PARTIES = new ConcurrentHashMap<>();
  /** Per-target inbox: inviterUuid -> live invite. */
  private static final Map<UUID, Map<UUID, Invite>> INVITES = new ConcurrentHashMap<>();

  private PartyManager() {}

  /** True when the server has party features enabled. */
  public static boolean isEnabled() {
    return Cultivation.getPartyConfig().get().isPartyEnabled();
  }

  /** Hard ceiling on how many players one party may hold (from config). */
  private static int maxSize() {
    return Math.max(1, Cultivation.getPartyConfig().get().getPartyMaxSize());
  }

  // ---------- Invite ----------

  /**
   * Create a pending invite from {@code inviterUuid} to {@code targetUuid}.
   * The target must not already be partied; the inviter must lead (or solo)
   * and the prospective party must stay within the size cap.
   */
  public static synchronized Result invite(@Nonnull UUID inviterUuid, @Nonnull UUID targetUuid) {
    if (!isEnabled()) return Result.DISABLED;
    if (inviterUuid.equals(targetUuid)) return Result.SELF;
    sweepExpiredInvites();

    Party inviterParty = PARTIES.get(inviterUuid);
    if (inviterParty != null && !inviterParty.isLeader(inviterUuid)) return Result.NOT_LEADER;
    if (PARTIES.containsKey(targetUuid)) return Result.ALREADY_PARTIED;

    Map<UUID, Invite> pendingForTarget = INVITES.get(targetUuid);
    if (pendingForTarget != null && pendingForTarget.containsKey(inviterUuid)) {
      return Result.INVITE_PENDING;
    }

    // A solo inviter counts as a party of one; there must be room for the target.
    int currentSize = inviterParty != null ? inviterParty.size() : 1;
    if (currentSize >= maxSize()) return Result.PARTY_FULL;

    PartyEvents.PrePartyInviteEvent pre = new PartyEvents.PrePartyInviteEvent(inviterUuid, targetUuid);
    if (!PartyEvents.firePrePartyInvite(pre)) return Result.DISABLED;

    long expiry = System.currentTimeMillis()
        + (long) (Cultivation.getPartyConfig().get().getPartyInviteExpirySeconds() * 1000.0F);
    INVITES.computeIfAbsent(targetUuid, k -> new ConcurrentHashMap<>()).put(inviterUuid, new Invite(expiry));
    return Result.SUCCESS;
  }

  // ---------- Accept / Decline ----------

  /**
   * Accept a live invite from {@code inviterUuid}. On success the target joins
   * the inviter's party — forming it (with the inviter as leader) on first
   * accept.
   */
  public static synchronized Result accept(@Nonnull UUID targetUuid, @Nonnull UUID inviterUuid) {
    if (!isEnabled()) return Result.DISABLED;
    sweepExpiredInvites();

    Map<UUID, Invite> pendingForTarget = INVITES.get(targetUuid);
    Invite invite = pendingForTarget == null ? null : pendingForTarget.get(inviterUuid);
    if (invite == null) return Result.NO_INVITE;
    // Consume the invite regardless of outcome so it can't be re-accepted.
    pendingForTarget.remove(inviterUuid);

    if (PARTIES.containsKey(targetUuid)) return Result.ALREADY_PARTIED;
    Party party = PARTIES.get(inviterUuid);
    boolean forming = party == null;
    if (forming) {
      party = new Party(inviterUuid);
    } else if (!party.isLeader(inviterUuid)) {
      // The inviter now belongs to a party someone else leads.
      return Result.NO_INVITE;
    }
    if (party.size() >= maxSize()) return Result.PARTY_FULL;

    party.getMembers().add(targetUuid);
    PARTIES.put(targetUuid, party);
    if (forming) {
      PARTIES.put(inviterUuid, party);
      PartyEvents.firePartyFormed(new PartyEvents.PartyFormedEvent(inviterUuid, targetUuid));
    } else {
      PartyEvents.firePartyMemberJoined(new PartyEvents.PartyMemberJoinedEvent(party.getLeaderUuid(), targetUuid));
    }
    return Result.SUCCESS;
  }

  /** Drop a pending invite the target received from {@code inviterUuid}. */
  public static synchronized Result decline(@Nonnull UUID targetUuid, @Nonnull UUID inviterUuid) {
    Map<UUID, Invite> pendingForTarget = INVITES.get(targetUuid);
    if (pendingForTarget == null || pendingForTarget.remove(inviterUuid) == null) {
      return Result.NO_INVITE;
    }
    return Result.SUCCESS;
  }

  // ---------- Leave / Disband ----------

  /**
   * Remove {@code uuid} from their party. If they were the leader, the next
   * member of the insertion-ordered set is promoted. A party that empties
   * out dissolves entirely.
   */
  public static synchronized Result leave(@Nonnull UUID uuid) {
    Party party = PARTIES.get(uuid);
    if (party == null) return Result.NOT_PARTIED;

    boolean wasLeader = party.isLeader(uuid);
    party.getMembers().remove(uuid);
    PARTIES.remove(uuid);

    if (party.getMembers().isEmpty()) {
      // Last member already out — just announce the dissolution.
      PartyEvents.firePartyDisbanded(new PartyEvents.PartyDisbandedEvent(uuid, Set.of(uuid)));
      return Result.SUCCESS;
    }

    if (wasLeader) {
      // Promote the next member in join order.
      Iterator<UUID> it = party.getMembers().iterator();
      UUID promoted = it.next();
      party.setLeaderUuid(promoted);
      notify(promoted, "server.cultivation.party.playerMsg.promoted");
    }
    for (UUID member : party.getMembers()) {
      notify(member, "server.cultivation.party.playerMsg.memberLeftNotice", nameOf(uuid));
    }
    PartyEvents.firePartyMemberLeft(new PartyEvents.PartyMemberLeftEvent(party.getLeaderUuid(), uuid));
    return Result.SUCCESS;
  }

  /** Leader-only: dissolve the entire party and notify every other member. */
  public static synchronized Result disband(@Nonnull UUID leaderUuid) {
    Party party = PARTIES.get(leaderUuid);
    if (party == null) return Result.NOT_PARTIED;
    if (!party.isLeader(leaderUuid)) return Result.NOT_LEADER;

    Set<UUID> formerMembers = Set.copyOf(party.getMembers());
    for (UUID member : formerMembers) {
      PARTIES.remove(member);
    }
    for (UUID member : formerMembers) {
      if (!member.equals(leaderUuid)) {
        notify(member, "server.cultivation.party.playerMsg.disbandedNotice");
      }
    }
    PartyEvents.firePartyDisbanded(new PartyEvents.PartyDisbandedEvent(leaderUuid, formerMembers));
    return Result.SUCCESS;
  }

  // ---------- Queries ----------

  /** The live party {@code uuid} belongs to, or null when not in a party. */
  @Nullable
  public static Party getParty(@Nonnull UUID uuid) {
    return PARTIES.get(uuid);
  }

  /** Drop invites whose TTL has elapsed. Called lazily from invite and accept. */
  private static synchronized void sweepExpiredInvites() {
    long now = System.currentTimeMillis();
    for (Map<UUID, Invite> byInviter : INVITES.values()) {
      byInviter.values().removeIf(i -> i.expiryMillis() < now);
    }
    INVITES.values().removeIf(Map::isEmpty);
  }

  // ---------- Helpers ----------

  /** Send a localized message to an online member; silently skips offline ones. */
  private static void notify(@Nonnull UUID uuid, @Nonnull String key, String... params) {
    PlayerRef player = Universe.get().getPlayer(uuid);
    if (player == null || !player.isValid()) return;
    Message msg = Text.of(key);
    if (params.length > 0) {
      // First string in params[] is named "player" inside the lang template.
      msg = msg.param("player", params[0]);
    }
    player.sendMessage(msg);
  }

  private static String nameOf(@Nonnull UUID uuid) {
    PlayerRef player = Universe.get().getPlayer(uuid);
    return player != null && player.isValid() ? player.getUsername() : uuid.toString();
  }
}
