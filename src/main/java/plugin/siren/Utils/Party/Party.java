package plugin.siren.Utils.Party;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Plain value object for one Party: a leader plus the set of member UUIDs.
 *
 * <p>The membership set is insertion-ordered, so members iterate in the order
 * they joined. All thread-safety lives in {@link PartyManager}; this class is
 * a dumb container.
 */
public final class Party {

  private UUID leaderUuid;
  private final Set<UUID> members = new LinkedHashSet<>();

  public Party(@Nonnull UUID leaderUuid) {
    this.leaderUuid = leaderUuid;
    // The leader always starts as a member; the member count includes the leader, so a new party
    // has size 1.
    this.members.add(leaderUuid);
  }

  @Nonnull
  public UUID getLeaderUuid() {
    return this.leaderUuid;
  }

  /**
   * Only the leader field changes here; membership is left as it is.
   */
  void setLeaderUuid(@Nonnull UUID leaderUuid) {
    this.leaderUuid = leaderUuid;
  }

  @Nonnull
  public Set<UUID> getMembers() {
    // Returns the live set, not a copy, so changes made through it alter this party's membership
    // directly.
    return this.members;
  }

  public int size() {
    return this.members.size();
  }

  public boolean isLeader(@Nonnull UUID uuid) {
    return this.leaderUuid.equals(uuid);
  }
}
