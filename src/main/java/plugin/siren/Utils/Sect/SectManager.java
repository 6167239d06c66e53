/*
 * Keeps every sect in memory and runs all sect commands: creating, inviting, joining, ranks,
 * halls, plots, permissions, Dao, contribution and pavilion offers. Sects are indexed twice, by
 * lowercase name in BY_NAME and by member UUID in BY_MEMBER, and pending invites sit in INVITES,
 * keyed by invitee and lowercase sect name. Most command methods are synchronized and follow one
 * order: check that sects are enabled, find the caller's sect, check rank or admin bypass, fire a
 * cancellable pre-event, apply the change, call persist, then fire a post-event. persist
 * republishes the territory snapshot and, once init has supplied the data file, writes all sects
 * back to it, so init should run before any command.
 */
package plugin.siren.Utils.Sect;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.util.Config;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.SectEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Config.SectBuildingType;
import plugin.siren.Utils.Config.SectConfig;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Formation.FormationManager;
import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Land.LandPermissions;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Tide.BeastTideManager;

/**
 * Holds only static state and static methods, so every caller shares the same indices, invites and
 * data file.
 */
public final class SectManager {

    /**
     * Whole-string match via matches(): 3 to 24 letters, digits, spaces, apostrophes or hyphens.
     * "Azure Cloud" passes, "Ab" is too short and "Sky_Sect" fails on the underscore.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("[\\p{L}\\p{N} '\\-]{3,24}");
    /** 3-6 letters/digits, unlike the 3-24 char free-form name. */
    private static final Pattern ABBREVIATION_PATTERN = Pattern.compile("[\\p{L}\\p{N}]{3,6}");

    /**
     * Stays null until init runs; persist then skips the save but still republishes the territory
     * snapshot.
     */
    private static Config<SectsData> dataFile;

    /**
     * Keyed by the sect name lowercased with Locale.ROOT, so lookups ignore case; rename must drop
     * the old key and add the new one itself.
     */
    private static final Map<String, Sect> BY_NAME = new ConcurrentHashMap<>();

    /**
     * Reverse index from member to sect. Every join path checks containsKey first, so a player
     * sits in at most one sect. Member strings that are not valid UUIDs never get an entry.
     */
    private static final Map<UUID, Sect> BY_MEMBER = new ConcurrentHashMap<>();

    /**
     * Invitee to (lowercase sect name to expiry in epoch millis). Only the sects are written by
     * persist, and init does not clear this map, so invites live only in memory.
     */
    private static final Map<UUID, Map<String, Long>> INVITES = new ConcurrentHashMap<>();

    /**
     * Status returned by the command methods. Several failures reuse a nearby code; for example a
     * vetoed pre-event may come back as NOT_MANAGER, NOT_LEADER, JOIN_CLOSED, NAME_TAKEN or
     * BLOCKED, depending on the method.
     */
    public enum Result {
        SUCCESS,
        DISABLED,
        ALREADY_IN_SECT,
        NOT_IN_SECT,
        NOT_LEADER,
        NOT_MANAGER,
        NAME_TAKEN,
        NAME_INVALID,
        /** Another sect already owns that abbreviation. */
        ABBREVIATION_TAKEN,
        ABBREVIATION_INVALID,
        NO_SUCH_SECT,
        NOT_INVITED,
        SECT_FULL,
        TARGET_NOT_IN_SECT,
        TARGET_IS_LEADER,
        TARGET_OUTRANKS_YOU,
        VEIN_TOO_WEAK,
        CHUNK_ALREADY_CLAIMED,
        LEADER_MUST_DISBAND,
        JOIN_CLOSED,
        ALREADY_REQUESTED,
        NO_SUCH_REQUEST,
        NO_HALL,
        UNKNOWN_BUILDING,
        SECT_LEVEL_TOO_LOW,
        BUILDING_LIMIT,
        NO_BUILDING_HERE,
        NOT_ADJACENT,
        NOT_A_TECHNIQUE_MANUAL,
        INSCRIPTION_DISABLED,
        BLOCKED,
        /* Sect pavilion */
        INSUFFICIENT_CONTRIBUTION,
        NO_SUCH_OFFER,
        OFFER_DISABLED,
        RANK_TOO_LOW,
        INVALID_OFFER
    }

    /**
     * Private so the class cannot be instantiated; all access goes through the static methods.
     */
    private SectManager() {
    }

    /**
     * Adopts the data file and rebuilds both indices from the sects it holds, then publishes the
     * hall snapshot for each sect with a hall and the territory snapshot for all of them.
     */
    public static void init(@Nonnull Config<SectsData> file) {
        dataFile = file;
        // Clearing first means a second init reloads from the file instead of merging with the old
        // indices.
        BY_NAME.clear();
        BY_MEMBER.clear();
        for (Sect sect : file.get().getSects()) {
            indexSect(sect);
            if (sect.hasHall()) {
                SectHallSnapshot.publish(sect, sect.getHallWorld(),
                        sect.getHallChunkX(), sect.getHallChunkZ(),
                        sect.getHallVeinTier());
            }
        }
        // Published once after the loop, so the territory snapshot covers every loaded sect at the
        // same time.
        SectTerritorySnapshot.republish(BY_NAME.values());
        Cultivation.LOGGER.atInfo().log("Loaded %d sect(s).", BY_NAME.size());
    }

    /**
     * A sect whose lowercase name is already a key replaces the earlier entry. A member string
     * that UUID.fromString rejects is skipped, so that member stays in the sect's list but cannot
     * be found through BY_MEMBER.
     */
    private static void indexSect(Sect sect) {
        BY_NAME.put(sect.getName().toLowerCase(java.util.Locale.ROOT), sect);
        for (String uuid : sect.getMemberUuids()) {
            try {
                BY_MEMBER.put(UUID.fromString(uuid), sect);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Reads the current sect config on each call, so a changed config applies to the next command
     * without a restart.
     */
    public static boolean isEnabled() {
        return Cultivation.getSectConfig().get().isSectsEnabled();
    }

    @Nullable
    public static Sect getSectOf(@Nonnull UUID player) {
        // Returns null for players in no sect; most commands use this null as the NOT_IN_SECT
        // case.
        return BY_MEMBER.get(player);
    }

    @Nullable
    public static Sect getByName(@Nonnull String name) {
        // Trims and lowercases before the lookup, so " AZURE " finds the sect stored as "Azure".
        return BY_NAME.get(name.trim().toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Returns 0 when sects are off, the player has no sect or the sect has no hall. Otherwise the
     * tier comes from BeastTideManager, given the sect name and the stored vein tier. An effective
     * tier of 2 or more picks the dragon-hall percent and anything lower picks the rich-hall
     * percent, so a stored tier of 2 whose effective tier drops to 1 yields the rich-hall bonus.
     */
    public static float getQiBonusPercent(@Nonnull UUID player) {
        SectConfig config = Cultivation.getSectConfig().get();
        if (!config.isSectsEnabled()) {
            return 0f;
        }
        Sect sect = BY_MEMBER.get(player);
        if (sect == null || !sect.hasHall()) {
            return 0f;
        }
        int tier = BeastTideManager.getEffectiveHallVeinTier(sect.getName(), sect.getHallVeinTier());
        return tier >= 2 ? config.getSectQiBonusPercentDragonHall()
                : config.getSectQiBonusPercentRichHall();
    }

    /**
     * Order of checks: enabled, leader not already in a sect, abbreviation well formed and unused,
     * pre-event (which may rewrite the name), name well formed and unused, then build, index,
     * persist and fire the post-event.
     */
    public static synchronized Result create(@Nonnull UUID leader, @Nonnull String rawName,
                                             @Nonnull String rawAbbreviation) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        if (BY_MEMBER.containsKey(leader)) {
            return Result.ALREADY_IN_SECT;
        }
        /* The abbreviation is validated and checked for uniqueness before the
         * pre-create event fires. */
        String abbreviation = rawAbbreviation.trim();
        // The abbreviation is trimmed before matching, so " ABC " is stored as "ABC".
        if (!ABBREVIATION_PATTERN.matcher(abbreviation).matches()) {
            return Result.ABBREVIATION_INVALID;
        }
        // A null except compares against every existing sect, because the new sect is not indexed
        // yet.
        if (isAbbreviationTaken(abbreviation, null)) {
            return Result.ABBREVIATION_TAKEN;
        }
        SectEvents.PreSectCreateEvent preEvent = new SectEvents.PreSectCreateEvent(leader, rawName.trim());
        // A listener veto is reported as DISABLED.
        if (!SectEvents.firePreSectCreate(preEvent)) {
            return Result.DISABLED;
        }
        // The name is read back from the event, so a listener may replace it. The pattern and
        // uniqueness checks below therefore apply to the final name, not the raw input.
        String name = preEvent.name().trim();
        if (!NAME_PATTERN.matcher(name).matches()) {
            return Result.NAME_INVALID;
        }
        // Names are unique ignoring case: "azure" is rejected while "Azure" exists.
        if (BY_NAME.containsKey(name.toLowerCase(java.util.Locale.ROOT))) {
            return Result.NAME_TAKEN;
        }
        // indexSect adds the name key and a BY_MEMBER entry for each member UUID the new sect
        // lists.
        Sect sect = new Sect(name, leader);
        sect.setAbbreviation(abbreviation);
        indexSect(sect);
        // The sect is saved before the create event fires.
        persist();
        SectEvents.fireSectCreate(new SectEvents.SectCreateEvent(leader, sect));
        return Result.SUCCESS;
    }

    /**
     * Sect leader (or bypassing admin) changes the sect's abbreviation.
     * Guards: must be in a sect, must be the leader, the new tag must be
     * well-formed, and must not belong to a different sect. Pre-event allows a
     * plugin to veto; fires {@code SectAbbreviationChangeEvent} after persisting.
     */
    public static synchronized Result setAbbreviation(@Nonnull UUID leader, @Nonnull String rawAbbreviation) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        // The caller's own sect is the one changed; an admin outside any sect still gets
        // NOT_IN_SECT.
        Sect sect = BY_MEMBER.get(leader);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        if (!sect.isLeader(leader) && !AdminBypass.isActive(leader)) {
            return Result.NOT_LEADER;
        }
        String oldAbbreviation = sect.getAbbreviation();
        // Unlike create, the raw abbreviation goes to the pre-event first and is validated only
        // afterwards, so a listener's replacement value must also satisfy the pattern and
        // uniqueness.
        SectEvents.PreSectAbbreviationChangeEvent preEvent =
                new SectEvents.PreSectAbbreviationChangeEvent(leader, sect, oldAbbreviation, rawAbbreviation.trim());
        if (!SectEvents.firePreSectAbbreviationChange(preEvent)) {
            return Result.BLOCKED;
        }
        String abbreviation = preEvent.abbreviation().trim();
        if (!ABBREVIATION_PATTERN.matcher(abbreviation).matches()) {
            return Result.ABBREVIATION_INVALID;
        }
        // Passing this sect as except lets a leader re-set the tag in another case, for example
        // "ABC" to "abc", without clashing with itself.
        if (isAbbreviationTaken(abbreviation, sect)) {
            return Result.ABBREVIATION_TAKEN;
        }
        // The old value was captured earlier so the post-event can report both old and new.
        sect.setAbbreviation(abbreviation);
        persist();
        SectEvents.fireSectAbbreviationChange(new SectEvents.SectAbbreviationChangeEvent(
                leader, sect, oldAbbreviation, sect.getAbbreviation()));
        return Result.SUCCESS;
    }

    /**
     * Whether another sect already owns this abbreviation (case-insensitive).
     * {@code except} is skipped so a leader can re-set their own tag to the
     * same value without tripping uniqueness.
     */
    private static boolean isAbbreviationTaken(@Nonnull String abbreviation, @Nullable Sect except) {
        // Linear scan over all sects, comparing with equalsIgnoreCase, so "ABC" and "abc" count as
        // the same tag.
        for (Sect other : BY_NAME.values()) {
            if (other != except && other.getAbbreviation().equalsIgnoreCase(abbreviation)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The inviter must be a manager of their sect or a bypassing admin. The invitee must not be in
     * any sect, and the sect must have room at invite time; join checks room again.
     */
    public static synchronized Result invite(@Nonnull UUID inviter, @Nonnull UUID invitee) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        Sect sect = BY_MEMBER.get(inviter);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        if (!sect.canManage(inviter) && !AdminBypass.isActive(inviter)) {
            return Result.NOT_MANAGER;
        }
        if (BY_MEMBER.containsKey(invitee)) {
            return Result.ALREADY_IN_SECT;
        }
        // Capacity is the member count against the configured maximum; pending invites do not
        // reserve a place.
        if (sect.getMemberUuids().size() >= Cultivation.getSectConfig().get().getSectMaxMembers()) {
            return Result.SECT_FULL;
        }
        // The 1000L makes the multiplication long, so a large seconds value cannot overflow int;
        // 300 seconds gives now + 300000 ms.
        long expiry = System.currentTimeMillis()
                + Cultivation.getSectConfig().get().getSectInviteExpirySeconds() * 1000L;
        SectEvents.PreSectInviteEvent preEvent =
                new SectEvents.PreSectInviteEvent(inviter, invitee, sect, expiry);
        // A veto is reported as NOT_MANAGER.
        if (!SectEvents.firePreSectInvite(preEvent)) {
            return Result.NOT_MANAGER;
        }
        // The expiry is read from the event, so a listener may shorten or extend it. A second
        // invite from the same sect overwrites the expiry, while invites from different sects sit
        // side by side under their own name keys.
        INVITES.computeIfAbsent(invitee, key -> new ConcurrentHashMap<>())
                .put(sect.getName().toLowerCase(java.util.Locale.ROOT), preEvent.expiryMillis());
        SectEvents.fireSectInvite(new SectEvents.SectInviteEvent(inviter, invitee, sect));
        return Result.SUCCESS;
    }

    /**
     * Joining by invite needs an invite for this exact sect that has not expired. The sect name is
     * looked up case-insensitively.
     */
    public static synchronized Result join(@Nonnull UUID player, @Nonnull String sectName) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        if (BY_MEMBER.containsKey(player)) {
            return Result.ALREADY_IN_SECT;
        }
        Sect sect = getByName(sectName);
        if (sect == null) {
            return Result.NO_SUCH_SECT;
        }
        Map<String, Long> playerInvites = INVITES.get(player);
        // Expired invites are not purged here; they stay in the map until a join, rename or
        // disband touches them.
        Long expiry = playerInvites == null ? null : playerInvites.get(sect.getName().toLowerCase(java.util.Locale.ROOT));
        // A missing invite and an expired one give the same result. An expiry equal to the current
        // millisecond is still accepted, because the test is strictly less than.
        if (expiry == null || expiry < System.currentTimeMillis()) {
            return Result.NOT_INVITED;
        }
        // Checked again because the sect may have filled between the invite and the join.
        if (sect.getMemberUuids().size() >= Cultivation.getSectConfig().get().getSectMaxMembers()) {
            return Result.SECT_FULL;
        }
        // A veto by a pre-join listener is reported as JOIN_CLOSED, and the invite is left in
        // place.
        if (!SectEvents.firePreSectJoin(
                new SectEvents.PreSectJoinEvent(player, sect, SectEvents.JoinMethod.INVITE))) {
            return Result.JOIN_CLOSED;
        }
        sect.addMember(player);
        BY_MEMBER.put(player, sect);
        // playerInvites cannot be null here, because a non-null expiry came from it. Only this
        // sect's invite is used up; invites from other sects remain, but BY_MEMBER now blocks
        // joining them.
        playerInvites.remove(sect.getName().toLowerCase(java.util.Locale.ROOT));
        persist();
        SectEvents.fireSectJoin(new SectEvents.SectJoinEvent(player, sect, SectEvents.JoinMethod.INVITE));
        return Result.SUCCESS;
    }

    /**
     * Any member but the leader may leave; the leader gets LEADER_MUST_DISBAND and has to disband
     * instead.
     */
    public static synchronized Result leave(@Nonnull UUID player) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        Sect sect = BY_MEMBER.get(player);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        if (sect.isLeader(player)) {
            return Result.LEADER_MUST_DISBAND;
        }
        // The player is both subject and actor of a voluntary leave; a veto is reported as
        // NOT_IN_SECT.
        if (!SectEvents.firePreSectLeave(new SectEvents.PreSectLeaveEvent(
                player, sect, SectEvents.LeaveReason.LEFT, player))) {
            return Result.NOT_IN_SECT;
        }
        // The sect's member list, its elder list and BY_MEMBER are all updated, so none of them
        // still points at the player after a leave.
        sect.removeMember(player);
        sect.removeElder(player);
        BY_MEMBER.remove(player);
        persist();
        SectEvents.fireSectLeave(new SectEvents.SectLeaveEvent(
                player, sect, SectEvents.LeaveReason.LEFT, player));
        return Result.SUCCESS;
    }

    /**
     * The actor must manage the sect or bypass. The target must be a member and not the leader,
     * and an elder can be kicked only by the leader or a bypassing admin.
     */
    public static synchronized Result kick(@Nonnull UUID actor, @Nonnull UUID target) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        Sect sect = BY_MEMBER.get(actor);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        if (!sect.canManage(actor) && !AdminBypass.isActive(actor)) {
            return Result.NOT_MANAGER;
        }
        if (!sect.isMember(target)) {
            return Result.TARGET_NOT_IN_SECT;
        }
        if (sect.isLeader(target)) {
            return Result.TARGET_IS_LEADER;
        }
        // This is the only rank check between managers, so a non-leader manager can kick inner and
        // outer members but not elders.
        if (sect.isElder(target) && !sect.isLeader(actor) && !AdminBypass.isActive(actor)) {
            return Result.TARGET_OUTRANKS_YOU;
        }
        if (!SectEvents.firePreSectLeave(new SectEvents.PreSectLeaveEvent(
                target, sect, SectEvents.LeaveReason.KICKED, actor))) {
            // A veto is reported as NOT_MANAGER.
            return Result.NOT_MANAGER;
        }
        sect.removeMember(target);
        sect.removeElder(target);
        // Also drops any pending join request from the target, so they cannot be re-approved by
        // accident.
        sect.removeJoinRequest(target);
        BY_MEMBER.remove(target);
        persist();
        SectEvents.fireSectLeave(new SectEvents.SectLeaveEvent(
                target, sect, SectEvents.LeaveReason.KICKED, actor));
        return Result.SUCCESS;
    }

    /**
     * What happens depends on the sect's join policy: OPEN joins at once, REQUEST records a
     * request for managers to approve, and any other policy is refused.
     */
    public static synchronized Result requestJoin(@Nonnull UUID player, @Nonnull String sectName) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        if (BY_MEMBER.containsKey(player)) {
            return Result.ALREADY_IN_SECT;
        }
        Sect sect = getByName(sectName);
        if (sect == null) {
            return Result.NO_SUCH_SECT;
        }
        // A full sect is refused before any policy branch, so no request is stored for it either.
        if (sect.getMemberUuids().size() >= Cultivation.getSectConfig().get().getSectMaxMembers()) {
            return Result.SECT_FULL;
        }
        // Each branch yields its result; the OPEN and REQUEST branches each persist and fire their
        // own post-event.
        return switch (sect.getJoinPolicy()) {
            case OPEN -> {
                if (!SectEvents.firePreSectJoin(
                        new SectEvents.PreSectJoinEvent(player, sect, SectEvents.JoinMethod.OPEN))) {
                    yield Result.JOIN_CLOSED;
                }
                sect.addMember(player);
                BY_MEMBER.put(player, sect);
                persist();
                SectEvents.fireSectJoin(
                        new SectEvents.SectJoinEvent(player, sect, SectEvents.JoinMethod.OPEN));
                yield Result.SUCCESS;
            }
            case REQUEST -> {
                // A second request from the same player is refused, not recorded twice.
                if (sect.hasJoinRequest(player)) {
                    yield Result.ALREADY_REQUESTED;
                }
                if (!SectEvents.firePreSectJoinRequest(
                        new SectEvents.PreSectJoinRequestEvent(player, sect))) {
                    yield Result.JOIN_CLOSED;
                }
                sect.addJoinRequest(player);
                persist();
                SectEvents.fireSectJoinRequest(
                        new SectEvents.SectJoinRequestEvent(player, sect));
                yield Result.SUCCESS;
            }
            // Every policy other than OPEN and REQUEST ends here.
            default -> Result.JOIN_CLOSED;
        };
    }

    /**
     * A manager or bypassing admin accepts a stored request from someone who is not yet a member.
     */
    public static synchronized Result approveRequest(@Nonnull UUID manager, @Nonnull UUID applicant) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        Sect sect = BY_MEMBER.get(manager);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        if (!sect.canManage(manager) && !AdminBypass.isActive(manager)) {
            return Result.NOT_MANAGER;
        }
        if (!sect.hasJoinRequest(applicant)) {
            return Result.NO_SUCH_REQUEST;
        }
        // The applicant has joined some sect in the meantime, so the stale request is removed and
        // saved, and ALREADY_IN_SECT is returned.
        if (BY_MEMBER.containsKey(applicant)) {
            sect.removeJoinRequest(applicant);
            persist();
            return Result.ALREADY_IN_SECT;
        }
        // The request is kept when the sect is full, so it can still be approved once a place
        // frees up.
        if (sect.getMemberUuids().size() >= Cultivation.getSectConfig().get().getSectMaxMembers()) {
            return Result.SECT_FULL;
        }
        // A veto leaves the request stored and returns JOIN_CLOSED.
        if (!SectEvents.firePreSectJoin(new SectEvents.PreSectJoinEvent(
                applicant, sect, SectEvents.JoinMethod.REQUEST))) {
            return Result.JOIN_CLOSED;
        }
        // The request is removed only once the pre-event has passed, then the applicant becomes a
        // member and is indexed.
        sect.removeJoinRequest(applicant);
        sect.addMember(applicant);
        BY_MEMBER.put(applicant, sect);
        persist();
        SectEvents.fireSectJoin(
                new SectEvents.SectJoinEvent(applicant, sect, SectEvents.JoinMethod.REQUEST));
        return Result.SUCCESS;
    }

    /**
     * Drops a pending request without adding the applicant; only managers or bypassing admins may
     * do it.
     */
    public static synchronized Result denyRequest(@Nonnull UUID manager, @Nonnull UUID applicant) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        Sect sect = BY_MEMBER.get(manager);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        if (!sect.canManage(manager) && !AdminBypass.isActive(manager)) {
            return Result.NOT_MANAGER;
        }
        if (!sect.hasJoinRequest(applicant)) {
            return Result.NO_SUCH_REQUEST;
        }
        sect.removeJoinRequest(applicant);
        persist();
        SectEvents.fireSectJoinRequestDenied(
                new SectEvents.SectJoinRequestDeniedEvent(manager, applicant, sect));
        return Result.SUCCESS;
    }

    /**
     * Synchronized here because changeRank itself is not; both public callers hold the class lock.
     */
    public static synchronized Result promoteRank(@Nonnull UUID actor, @Nonnull UUID target) {
        return changeRank(actor, target, true);
    }

    public static synchronized Result demoteRank(@Nonnull UUID actor, @Nonnull UUID target) {
        return changeRank(actor, target, false);
    }

    /**
     * Shared body of promote and demote. The target must be a non-leader member, and a move that
     * involves ELDER needs the leader or a bypassing admin.
     */
    private static Result changeRank(@Nonnull UUID actor, @Nonnull UUID target, boolean up) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        Sect sect = BY_MEMBER.get(actor);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        // Bypass is read once and reused for both permission checks below.
        boolean bypassing = AdminBypass.isActive(actor);
        if (!sect.canManage(actor) && !bypassing) {
            return Result.NOT_MANAGER;
        }
        // The leader's rank cannot be changed, and non-members are refused; both cases return
        // TARGET_NOT_IN_SECT.
        if (!sect.isMember(target) || sect.isLeader(target)) {
            return Result.TARGET_NOT_IN_SECT;
        }
        Sect.Rank current = sect.rankOf(target);
        Sect.Rank next = step(current, up);
        // A step that changes nothing, such as demoting OUTER or promoting ELDER, also returns
        // TARGET_NOT_IN_SECT.
        if (next == current) {
            return Result.TARGET_NOT_IN_SECT;
        }
        // Takes whichever of the old and new rank has the larger ordinal. When that is ELDER, only
        // the leader or a bypassing admin may go on, which covers both INNER up to ELDER and ELDER
        // down to INNER.
        Sect.Rank highest = current.ordinal() > next.ordinal() ? current : next;
        if (highest == Sect.Rank.ELDER && !sect.isLeader(actor) && !bypassing) {
            return Result.NOT_LEADER;
        }
        // The pre-event carries only the direction, not the resulting rank; a veto returns
        // BLOCKED.
        if (!SectEvents.firePreSectRankChange(
                new SectEvents.PreSectRankChangeEvent(actor, target, sect, up))) {
            return Result.BLOCKED;
        }
        applyRank(sect, target, next);
        persist();
        SectEvents.fireSectRankChange(
                new SectEvents.SectRankChangeEvent(actor, target, sect, up));
        return Result.SUCCESS;
    }

    /**
     * Ladder OUTER, INNER, ELDER with saturating ends: INNER up gives ELDER, INNER down gives
     * OUTER, ELDER up stays ELDER. PATRIARCH never moves.
     */
    @Nonnull
    private static Sect.Rank step(@Nonnull Sect.Rank from, boolean up) {
        return switch (from) {
            case OUTER -> up ? Sect.Rank.INNER : Sect.Rank.OUTER;
            case INNER -> up ? Sect.Rank.ELDER : Sect.Rank.OUTER;
            case ELDER -> up ? Sect.Rank.ELDER : Sect.Rank.INNER;
            case PATRIARCH -> Sect.Rank.PATRIARCH;
        };
    }

    /**
     * Rank is stored as membership in the elder and inner sets. Adding to one and removing from
     * the other keeps the target in at most one set, and OUTER clears both.
     */
    private static void applyRank(@Nonnull Sect sect, @Nonnull UUID target, @Nonnull Sect.Rank rank) {
        if (rank == Sect.Rank.ELDER) {
            sect.addElder(target);
        } else {
            sect.removeElder(target);
        }
        if (rank == Sect.Rank.INNER) {
            sect.addInner(target);
        } else {
            sect.removeInner(target);
        }
    }

    /**
     * Any manager or bypassing admin may set the motto; the pre-event can replace the text.
     */
    public static synchronized Result setMotto(@Nonnull UUID manager, @Nonnull String motto) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        Sect sect = BY_MEMBER.get(manager);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        if (!sect.canManage(manager) && !AdminBypass.isActive(manager)) {
            return Result.NOT_MANAGER;
        }
        String oldMotto = sect.getMotto();
        SectEvents.PreSectMottoChangeEvent preEvent =
                new SectEvents.PreSectMottoChangeEvent(manager, sect, oldMotto, motto.trim());
        if (!SectEvents.firePreSectMottoChange(preEvent)) {
            return Result.NOT_MANAGER;
        }
        String trimmed = preEvent.motto().trim();
        // The final text is trimmed and cut to 60 characters, so a 75-character motto keeps its
        // first 60.
        sect.setMotto(trimmed.length() > 60 ? trimmed.substring(0, 60) : trimmed);
        persist();
        SectEvents.fireSectMottoChange(
                new SectEvents.SectMottoChangeEvent(manager, sect, oldMotto, sect.getMotto()));
        return Result.SUCCESS;
    }

    /**
     * Any manager or bypassing admin may set the banner; the id from the pre-event is trimmed and
     * stored as given.
     */
    public static synchronized Result setBanner(@Nonnull UUID manager, @Nonnull String bannerId) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        Sect sect = BY_MEMBER.get(manager);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        if (!sect.canManage(manager) && !AdminBypass.isActive(manager)) {
            return Result.NOT_MANAGER;
        }
        String oldBannerId = sect.getBannerId();
        SectEvents.PreSectBannerChangeEvent preEvent =
                new SectEvents.PreSectBannerChangeEvent(manager, sect, oldBannerId, bannerId.trim());
        if (!SectEvents.firePreSectBannerChange(preEvent)) {
            return Result.NOT_MANAGER;
        }
        sect.setBannerId(preEvent.bannerId().trim());
        persist();
        // The hall snapshot's banner is republished after saving, so the published banner matches
        // the new id.
        SectHallSnapshot.republishBanner(sect);
        SectEvents.fireSectBannerChange(
                new SectEvents.SectBannerChangeEvent(manager, sect, oldBannerId, sect.getBannerId()));
        return Result.SUCCESS;
    }

    /**
     * Only the leader or a bypassing admin may change the policy. The policy stored is the one the
     * pre-event ends with, and a veto returns NOT_LEADER.
     */
    public static synchronized Result setJoinPolicy(@Nonnull UUID leader, @Nonnull Sect.JoinPolicy policy) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        Sect sect = BY_MEMBER.get(leader);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        if (!sect.isLeader(leader) && !AdminBypass.isActive(leader)) {
            return Result.NOT_LEADER;
        }
        Sect.JoinPolicy oldPolicy = sect.getJoinPolicy();
        SectEvents.PreSectJoinPolicyChangeEvent preEvent =
                new SectEvents.PreSectJoinPolicyChangeEvent(leader, sect, oldPolicy, policy);
        if (!SectEvents.firePreSectJoinPolicyChange(preEvent)) {
            return Result.NOT_LEADER;
        }
        sect.setJoinPolicy(preEvent.policy());
        persist();
        SectEvents.fireSectJoinPolicyChange(
                new SectEvents.SectJoinPolicyChangeEvent(leader, sect, oldPolicy, sect.getJoinPolicy()));
        return Result.SUCCESS;
    }

    /**
     * Renames the sect (leader or bypassing admin) and moves its formation and
     * dwelling controllers and pending invites over to the new name.
     */
    public static synchronized Result rename(@Nonnull UUID leader, @Nonnull String rawName) {
        // Only the leader or a bypassing admin may rename. The name from the pre-event must still
        // match NAME_PATTERN and must not belong to another sect.
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        Sect sect = BY_MEMBER.get(leader);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        if (!sect.isLeader(leader) && !AdminBypass.isActive(leader)) {
            return Result.NOT_LEADER;
        }
        SectEvents.PreSectRenameEvent preEvent =
                new SectEvents.PreSectRenameEvent(leader, sect, sect.getName(), rawName.trim());
        if (!SectEvents.firePreSectRename(preEvent)) {
            // A veto is reported as NAME_TAKEN.
            return Result.NAME_TAKEN;
        }
        String name = preEvent.newName().trim();
        if (!NAME_PATTERN.matcher(name).matches()) {
            return Result.NAME_INVALID;
        }
        Sect existing = BY_NAME.get(name.toLowerCase(java.util.Locale.ROOT));
        // Equal to this sect is allowed, so a case-only rename such as "Azure" to "AZURE" passes.
        if (existing != null && existing != sect) {
            return Result.NAME_TAKEN;
        }
        String previousName = sect.getName();
        // The old key is removed before setName and the new key added after it; for a case-only
        // rename both keys are the same string, so the sect ends up indexed once.
        BY_NAME.remove(previousName.toLowerCase(java.util.Locale.ROOT));
        sect.setName(name);
        BY_NAME.put(name.toLowerCase(java.util.Locale.ROOT), sect);
        /* Re-publish the hall snapshot under the new name. */
        if (sect.hasHall()) {
            // Republished only when the sect has a hall, using the same coordinates but the
            // renamed sect.
            SectHallSnapshot.publish(sect, sect.getHallWorld(),
                    sect.getHallChunkX(), sect.getHallChunkZ(), sect.getHallVeinTier());
        }
        persist();
        // The formation and dwelling controllers are renamed after saving, using the old and new
        // display names.
        FormationManager.renameSectController(previousName, name);
        DwellingManager.renameSectController(previousName, name);
        /* Pending join invites are keyed by sect name — migrate them so a rename
         * does not silently revoke them. */
        migrateInvites(previousName, name);
        SectEvents.fireSectRename(new SectEvents.SectRenameEvent(leader, sect, previousName, name));
        return Result.SUCCESS;
    }

    /**
     * The leader, a bypassing admin or a holder of an inscription right may inscribe, and only
     * while the sect has a hall. This method does not use up the right; consumeInscriptionRight
     * does that separately.
     */
    public static synchronized Result inscribe(@Nonnull UUID actor, @Nonnull String techniqueId) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        Sect sect = BY_MEMBER.get(actor);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        boolean isLeaderOrBypass = sect.isLeader(actor) || AdminBypass.isActive(actor);
        if (!isLeaderOrBypass && !sect.hasInscriptionRight(actor)) {
            return Result.NOT_LEADER;
        }
        if (!sect.hasHall()) {
            return Result.NO_HALL;
        }
        String oldTechniqueId = sect.getInscribedTechnique();
        SectEvents.PreSectInscriptionChangeEvent preEvent =
                new SectEvents.PreSectInscriptionChangeEvent(actor, sect, oldTechniqueId, techniqueId);
        // The technique id stored is the one the pre-event ends with; a veto returns BLOCKED.
        if (!SectEvents.firePreSectInscriptionChange(preEvent)) {
            return Result.BLOCKED;
        }
        sect.setInscribedTechnique(preEvent.newTechniqueId());
        persist();
        SectEvents.fireSectInscriptionChange(new SectEvents.SectInscriptionChangeEvent(
                actor, sect, oldTechniqueId, sect.getInscribedTechnique()));
        return Result.SUCCESS;
    }

    /**
     * Consumes the player's one-shot right to inscribe, if they hold one.
     */
    public static synchronized void consumeInscriptionRight(@Nonnull UUID actor) {
        // Has no enabled check. It saves only when the sect reports that it actually consumed a
        // right, so callers may run it whether or not the actor held one.
        Sect sect = BY_MEMBER.get(actor);
        if (sect != null && sect.consumeInscriptionRight(actor)) {
            persist();
        }
    }

    /**
     * Only the leader or a bypassing admin may clear. The clear goes through the same pre-event as
     * inscribe, proposing an empty id, and whatever id the event ends with is stored.
     */
    public static synchronized Result clearInscription(@Nonnull UUID leader) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        Sect sect = BY_MEMBER.get(leader);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        if (!sect.isLeader(leader) && !AdminBypass.isActive(leader)) {
            return Result.NOT_LEADER;
        }
        String oldTechniqueId = sect.getInscribedTechnique();
        SectEvents.PreSectInscriptionChangeEvent preEvent =
                new SectEvents.PreSectInscriptionChangeEvent(leader, sect, oldTechniqueId, "");
        if (!SectEvents.firePreSectInscriptionChange(preEvent)) {
            return Result.BLOCKED;
        }
        sect.setInscribedTechnique(preEvent.newTechniqueId());
        persist();
        SectEvents.fireSectInscriptionChange(new SectEvents.SectInscriptionChangeEvent(
                leader, sect, oldTechniqueId, sect.getInscribedTechnique()));
        return Result.SUCCESS;
    }

    /**
     * The technique passively taught to this player by their sect's
     * inscription, or {@code null} when sects or inscriptions are disabled, the
     * player has no sect, nothing is inscribed, or the sect has no hall.
     */
    @Nullable
    public static String getTaughtTechnique(@Nonnull UUID player) {
        if (!isEnabled() || !Cultivation.getSectConfig().get().isSectInscriptionEnabled()) {
            return null;
        }
        Sect sect = BY_MEMBER.get(player);
        if (sect == null || !sect.hasInscription() || !sect.hasHall()) {
            return null;
        }
        return sect.getInscribedTechnique();
    }

    /**
     * Sends the message only to members the universe returns as present and valid; member strings
     * that are not UUIDs are skipped.
     */
    public static void broadcast(@Nonnull Sect sect, @Nonnull Message message) {
        for (String uuidString : sect.getMemberUuids()) {
            try {
                PlayerRef playerRef = Universe.get().getPlayer(UUID.fromString(uuidString));
                if (playerRef != null && playerRef.isValid()) {
                    playerRef.sendMessage(message);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Returns the live values view of BY_NAME, not a copy, so it reflects later creates, renames
     * and disbands.
     */
    public static Collection<Sect> all() {
        return BY_NAME.values();
    }

    /**
     * Only the leader or a bypassing admin may disband. Members are notified first, then the sect
     * is dropped from both indices, saved away, and its formations, hall snapshot and invites are
     * released.
     */
    public static synchronized Result disband(@Nonnull UUID leader) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        Sect sect = BY_MEMBER.get(leader);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        if (!sect.isLeader(leader) && !AdminBypass.isActive(leader)) {
            return Result.NOT_LEADER;
        }
        if (!SectEvents.firePreSectDisband(new SectEvents.PreSectDisbandEvent(leader, sect))) {
            return Result.BLOCKED;
        }
        // The name is captured before removal because the later cleanup steps are keyed by it.
        String disbandedName = sect.getName();
        Message disbandNotice = Text.of("server.commands.sect.playerMsg.disbandedNotice")
                .param("sect", disbandedName);
        for (String uuidString : sect.getMemberUuids()) {
            try {
                UUID member = UUID.fromString(uuidString);
                // The acting player is skipped; when a bypassing admin disbands, the actual leader
                // still gets the notice.
                if (member.equals(leader)) {
                    continue;
                }
                PlayerRef memberRef = Universe.get().getPlayer(member);
                if (memberRef != null && memberRef.isValid()) {
                    memberRef.sendMessage(disbandNotice);
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        // Removing the name key also removes the sect from all(), so persist below writes the file
        // without it.
        BY_NAME.remove(disbandedName.toLowerCase(java.util.Locale.ROOT));
        for (String uuid : sect.getMemberUuids()) {
            try {
                BY_MEMBER.remove(UUID.fromString(uuid));
            } catch (IllegalArgumentException ignored) {
            }
        }
        persist();
        // Formations are released by the captured name, after the save.
        FormationManager.releaseSectFormations(disbandedName);
        SectHallSnapshot.forget(sect);
        /* Pending invites are keyed by the sect name, so they go with the sect. */
        dropInvitesFor(disbandedName);
        SectEvents.fireSectDisband(new SectEvents.SectDisbandEvent(leader, sect));
        return Result.SUCCESS;
    }

    /**
     * Moves each invitee's entry from the old lowercase key to the new one, keeping its expiry:
     * "azure" expiring at T becomes "jade" expiring at T. For a case-only rename the keys are
     * equal, so the entry is removed and put back unchanged.
     */
    private static void migrateInvites(@Nonnull String oldName, @Nonnull String newName) {
        String oldKey = oldName.toLowerCase(java.util.Locale.ROOT);
        String newKey = newName.toLowerCase(java.util.Locale.ROOT);
        for (Map<String, Long> playerInvites : INVITES.values()) {
            Long expiry = playerInvites.remove(oldKey);
            if (expiry != null) {
                playerInvites.put(newKey, expiry);
            }
        }
    }

    /** Drops every pending invite addressed to a sect that no longer exists. */
    private static void dropInvitesFor(@Nonnull String sectName) {
        // Removes the sect's key from every invitee's map.
        String key = sectName.toLowerCase(java.util.Locale.ROOT);
        for (Map<String, Long> playerInvites : INVITES.values()) {
            playerInvites.remove(key);
        }
        // Players left with no invites are dropped, so INVITES does not keep empty inner maps.
        INVITES.values().removeIf(Map::isEmpty);
    }

    /**
     * Sets or moves the sect hall. The heavenly realm and the sea of consciousness are refused
     * before any membership check, and a bypass does not lift that.
     */
    public static synchronized Result claimHall(@Nonnull UUID leader, @Nonnull String world,
                                                int chunkX, int chunkZ, int veinTier) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        /* No sect hall in the heavenly realm or the sea of consciousness, not
         * even for bypassing admins. */
        if (HeavenlyRealmManager.isHeavenlyWorld(world)) {
            return Result.BLOCKED;
        }
        if (SeaOfConsciousnessManager.isSeaWorld(world)) {
            return Result.BLOCKED;
        }
        Sect sect = BY_MEMBER.get(leader);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        if (!sect.isLeader(leader) && !AdminBypass.isActive(leader)) {
            return Result.NOT_LEADER;
        }
        /* Bypassing admins may claim a hall on any vein. */
        if (!AdminBypass.isActive(leader)
                && veinTier < Cultivation.getSectConfig().get().getSectHallMinVeinTier()) {
            // The minimum vein tier comes from config and is enforced only for callers without
            // bypass.
            return Result.VEIN_TOO_WEAK;
        }
        // Any sect's plot on the chunk blocks the claim, including this sect's own. Another sect's
        // hall on the chunk blocks it too, while this sect's own hall is skipped, so re-claiming
        // the current hall chunk passes. The hall world is compared with case-sensitive equals
        // here.
        for (Sect other : BY_NAME.values()) {
            if (other.getBuildingAt(world, chunkX, chunkZ) != null) {
                return Result.CHUNK_ALREADY_CLAIMED;
            }
            if (other == sect || !other.hasHall()) {
                continue;
            }
            if (other.getHallWorld().equals(world) && other.getHallChunkX() == chunkX
                    && other.getHallChunkZ() == chunkZ) {
                return Result.CHUNK_ALREADY_CLAIMED;
            }
        }
        if (!SectEvents.firePreSectHallClaim(new SectEvents.PreSectHallClaimEvent(
                leader, sect, world, chunkX, chunkZ, veinTier))) {
            // A veto is reported as CHUNK_ALREADY_CLAIMED.
            return Result.CHUNK_ALREADY_CLAIMED;
        }
        // setHall replaces any earlier hall location, so a second claim moves the hall instead of
        // adding one.
        sect.setHall(world, chunkX, chunkZ, veinTier);
        SectHallSnapshot.publish(sect, world, chunkX, chunkZ, veinTier);
        persist();
        SectEvents.fireSectHallClaim(new SectEvents.SectHallClaimEvent(
                leader, sect, world, chunkX, chunkZ, veinTier));
        return Result.SUCCESS;
    }

    /**
     * Hands the defender's hall, with its location and vein tier, to the attacker. There is no
     * enabled check and no result; the method simply returns when the defender has no hall or a
     * listener vetoes.
     */
    public static synchronized void captureHall(@Nonnull Sect attacker, @Nonnull Sect defender) {
        if (!defender.hasHall()) {
            return;
        }
        String world = defender.getHallWorld();
        int chunkX = defender.getHallChunkX();
        int chunkZ = defender.getHallChunkZ();
        int veinTier = defender.getHallVeinTier();
        if (!SectEvents.firePreSectHallCapture(new SectEvents.PreSectHallCaptureEvent(
                attacker, defender, world, chunkX, chunkZ, veinTier))) {
            return;
        }
        // The attacker's previous hall, if it had one, is overwritten by the captured location.
        attacker.setHall(world, chunkX, chunkZ, veinTier);
        // The defender's hall fields are overwritten with these values, and its hall snapshot is
        // forgotten below.
        defender.setHall("", 0, 0, -1);
        SectHallSnapshot.publish(attacker, world, chunkX, chunkZ, veinTier);
        SectHallSnapshot.forget(defender);
        persist();
        SectEvents.fireSectHallCapture(new SectEvents.SectHallCaptureEvent(
                attacker, defender, world, chunkX, chunkZ, veinTier));
    }

    /**
     * Sums level + 1 for each member found on the cultivation leaderboard, so a level-0 member
     * still counts. For example, members at levels 0 and 4 give 1 + 5 = 6; members not on the
     * leaderboard add nothing.
     */
    public static int score(@Nonnull Sect sect) {
        int total = 0;
        for (String uuidString : sect.getMemberUuids()) {
            try {
                CultivationLeaderboard.Entry entry = CultivationLeaderboard.get(UUID.fromString(uuidString));
                if (entry != null) {
                    total += entry.level() + 1;
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        return total;
    }

    /**
     * Sorts a copy of all sects by score, highest first. The comparator recomputes score on each
     * comparison, so each sect's members are looked up many times per sort.
     */
    public static java.util.List<Sect> topSects(int limit) {
        java.util.List<Sect> sorted = new java.util.ArrayList<>(BY_NAME.values());
        sorted.sort(java.util.Comparator.comparingInt(SectManager::score).reversed());
        // When truncated, the result is a subList view of the sorted copy.
        return sorted.size() > limit ? sorted.subList(0, limit) : sorted;
    }

    /* Sect territory */

    /**
     * Returns the sect that claims the given chunk, either through its hall or
     * as one of its plots. Returns null if nobody has taken the chunk yet.
     */
    @Nullable
    public static Sect getSectHolding(@Nullable String world, int chunkX, int chunkZ) {
        // Returns the first sect, in map iteration order, whose hall or plot sits on the chunk;
        // the hall world is compared ignoring case.
        if (world == null) {
            return null;
        }
        for (Sect sect : BY_NAME.values()) {
            if (sect.hasHall() && sect.getHallChunkX() == chunkX && sect.getHallChunkZ() == chunkZ
                    && sect.getHallWorld().equalsIgnoreCase(world)) {
                return sect;
            }
            if (sect.getBuildingAt(world, chunkX, chunkZ) != null) {
                return sect;
            }
        }
        return null;
    }

    /**
     * Returns the sect Dao this chunk sits on, or null when the chunk is
     * unclaimed, the sect has no Dao, or the building there has its Dao
     * switched off.
     */
    @Nullable
    public static synchronized DaoElement getGroundDao(@Nullable String world, int chunkX, int chunkZ) {
        // Null unless sects and sect Dao are both enabled in config.
        SectConfig config = Cultivation.getSectConfig().get();
        if (!config.isSectsEnabled() || !config.isSectDaoEnabled()) {
            return null;
        }
        Sect sect = getSectHolding(world, chunkX, chunkZ);
        if (sect == null || !sect.hasDao()) {
            return null;
        }
        // On the hall chunk there is no building, so the sect's Dao applies there unconditionally;
        // on a plot, the building's own switch can turn it off.
        SectBuilding building = sect.getBuildingAt(world, chunkX, chunkZ);
        if (building != null && !building.isDaoActive()) {
            return null;
        }
        return sect.getDao();
    }

    /**
     * Returns 1.0 when sects or buildings are disabled, the world is null, or the chunk is not a
     * plot of a sect; the sect hall chunk counts as no building.
     */
    public static synchronized float getBuildingMeditationMultiplier(@Nullable String world, int chunkX, int chunkZ) {
        SectConfig config = Cultivation.getSectConfig().get();
        if (!config.isSectsEnabled() || !config.isSectBuildingsEnabled() || world == null) {
            return 1.0f;
        }
        Sect sect = getSectHolding(world, chunkX, chunkZ);
        if (sect == null) {
            return 1.0f;
        }
        SectBuilding building = sect.getBuildingAt(world, chunkX, chunkZ);
        if (building == null) {
            return 1.0f;
        }
        // Looked up case-insensitively across configured and registered types.
        SectBuildingType type = getBuildingType(building.getTypeId());
        /* No catalogue entry (e.g. an unassigned plot) means no multiplier. */
        return type == null ? 1.0f : type.getMeditationMultiplier();
    }

    /* Building types registered at runtime on top of the configured catalogue. */
    private static final java.util.List<SectBuildingType> EXTRA_BUILDING_TYPES = new java.util.ArrayList<>();

    /** Adds a building type on top of the core catalogue, replacing any earlier one with the same id. */
    public static synchronized void registerBuildingType(@Nullable SectBuildingType type) {
        // Types with a null or blank id are ignored silently.
        if (type == null || type.getId() == null || type.getId().isBlank()) {
            return;
        }
        // Replacing by case-insensitive id means registering "Forge" after "forge" leaves one
        // entry, the later one.
        EXTRA_BUILDING_TYPES.removeIf(existing -> existing.getId().equalsIgnoreCase(type.getId()));
        EXTRA_BUILDING_TYPES.add(type);
    }

    /**
     * The build catalogue as a fresh list: configured entries first, then
     * registered ones whose id is not already configured.
     */
    @Nonnull
    public static java.util.List<SectBuildingType> getAllBuildingTypes() {
        // A new list on each call: configured entries in config order, then registered extras in
        // registration order.
        java.util.List<SectBuildingType> all = new java.util.ArrayList<>(
                java.util.Arrays.asList(Cultivation.getSectConfig().get().getSectBuildingTypes()));
        for (SectBuildingType extra : EXTRA_BUILDING_TYPES) {
            // An extra is added only when no configured type has the same id ignoring case, so
            // config wins over registration. Null config entries stay in the list and are skipped
            // by this test.
            if (all.stream().noneMatch(t -> t != null && t.getId().equalsIgnoreCase(extra.getId()))) {
                all.add(extra);
            }
        }
        return all;
    }

    @Nullable
    public static SectBuildingType getBuildingType(@Nullable String typeId) {
        // A null id finds nothing. Otherwise the whole catalogue is rebuilt and scanned in order,
        // so the first match ignoring case wins.
        if (typeId == null) {
            return null;
        }
        for (SectBuildingType type : getAllBuildingTypes()) {
            if (type != null && typeId.equalsIgnoreCase(type.getId())) {
                return type;
            }
        }
        return null;
    }

    /* Sect level, chunk allowance, plot claiming */

    public static float getXpForLevel(int level) {
        SectConfig config = Cultivation.getSectConfig().get();
        // The threshold is base * growth^(level - 1), and levels 1 and below give the base. With
        // base 100 and growth 1.5, level 3 needs 100 * 2.25 = 225. addMemberProgressXp compares it
        // against the sect's total XP, not the XP earned since the last level.
        return (float) (config.getSectLevelBaseXp()
                * Math.pow(config.getSectLevelGrowthRate(), Math.max(0, level - 1)));
    }

    /** How many chunks (hall + plots) a sect may claim, by member count. */
    public static int getChunkAllowance(@Nonnull Sect sect) {
        // Allowance = base + (members - 1) * perMember, clamped to 0..max. With base 4, perMember
        // 2, max 20 and 5 members: 4 + 4*2 = 12.
        SectConfig config = Cultivation.getSectConfig().get();
        int extraMembers = Math.max(0, sect.getMemberUuids().size() - 1);
        int allowance = config.getSectChunksBase() + extraMembers * config.getSectChunksPerMember();
        return Math.max(0, Math.min(config.getSectChunksMax(), allowance));
    }

    public static int getClaimedChunkCount(@Nonnull Sect sect) {
        // The hall counts as one chunk alongside every plot.
        return sect.getBuildings().size() + (sect.hasHall() ? 1 : 0);
    }

    public static int getBuildingAllowance(@Nonnull Sect sect) {
        // The plots available once the hall's chunk is taken out; floored at zero.
        return Math.max(0, getChunkAllowance(sect) - (sect.hasHall() ? 1 : 0));
    }

    /** Whether the chunk edges territory the sect already holds. */
    public static boolean isAdjacentToSect(@Nonnull Sect sect, @Nullable String world, int chunkX, int chunkZ) {
        if (world == null) {
            return false;
        }
        // Only the four orthogonal neighbours count; a chunk touching the territory only
        // diagonally is not adjacent.
        return touches(sect, world, chunkX + 1, chunkZ) || touches(sect, world, chunkX - 1, chunkZ)
                || touches(sect, world, chunkX, chunkZ + 1) || touches(sect, world, chunkX, chunkZ - 1);
    }

    /**
     * True only for the exact chunk, through the hall or a plot.
     */
    public static boolean holdsChunk(@Nonnull Sect sect, @Nullable String world, int chunkX, int chunkZ) {
        return touches(sect, world, chunkX, chunkZ);
    }

    /**
     * Returns false for a null world. The hall matches on coordinates plus a world compared
     * ignoring case; otherwise the sect must have a plot on the chunk.
     */
    private static boolean touches(@Nonnull Sect sect, @Nullable String world, int chunkX, int chunkZ) {
        if (world == null) {
            return false;
        }
        if (sect.hasHall() && sect.getHallChunkX() == chunkX && sect.getHallChunkZ() == chunkZ
                && sect.getHallWorld().equalsIgnoreCase(world)) {
            return true;
        }
        return sect.getBuildingAt(world, chunkX, chunkZ) != null;
    }

    /**
     * Records an advancement (or breakthrough) by one of the sect's members and
     * levels the sect up when the accumulated XP crosses the curve. Persists.
     *
     * @return how many levels the sect gained.
     */
    public static synchronized int addMemberProgressXp(@Nonnull UUID member, boolean breakthrough) {
        // Returns 0 and changes nothing when sects are off or the member has no sect.
        SectConfig config = Cultivation.getSectConfig().get();
        if (!config.isSectsEnabled()) {
            return 0;
        }
        Sect sect = BY_MEMBER.get(member);
        if (sect == null) {
            return 0;
        }
        float xpGained = breakthrough
                ? config.getSectXpPerMemberBreakthrough()
                : config.getSectXpPerMemberAdvancement();
        /* Sole members earn XP scaled by the hermit multiplier. */
        if (sect.getMemberUuids().size() == 1) {
            // A sect with exactly one member scales the gain by the configured hermit multiplier.
            xpGained *= config.getSectHermitXpMultiplier();
        }
        sect.addXp(xpGained);
        int gained = 0;
        // Loops so that one large gain can raise several levels. With base 100 and growth 2, a
        // level-1 sect reaching 450 XP passes 200 (level 2) and 400 (level 3), gaining 2.
        while (sect.getXp() >= getXpForLevel(sect.getLevel() + 1)) {
            sect.setLevel(sect.getLevel() + 1);
            gained++;
        }
        // Saved on every call, even when no level was gained.
        persist();
        return gained;
    }

    /**
     * Claims one plot chunk for the caller's sect. It needs buildings enabled, a world that is not
     * the heavenly realm or the sea, leader or bypass, a known type at the sect's level, room in
     * the allowance, a free chunk, and adjacency to the sect's territory. No sect events fire.
     */
    public static synchronized Result claimBuilding(@Nonnull UUID leader, @Nonnull String typeId,
                                                    @Nonnull String world, int chunkX, int chunkZ) {
        SectConfig config = Cultivation.getSectConfig().get();
        if (!config.isSectsEnabled() || !config.isSectBuildingsEnabled()) {
            return Result.DISABLED;
        }
        /* No plots in the heavenly realm or the sea of consciousness. */
        if (HeavenlyRealmManager.isHeavenlyWorld(world)) {
            return Result.BLOCKED;
        }
        if (SeaOfConsciousnessManager.isSeaWorld(world)) {
            return Result.BLOCKED;
        }
        Sect sect = BY_MEMBER.get(leader);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        if (!sect.isLeader(leader) && !AdminBypass.isActive(leader)) {
            return Result.NOT_LEADER;
        }
        /* An unassigned type id claims an empty plot that assignBuilding can
         * fill later; it still counts toward the chunk allowance. */
        boolean unassigned = SectBuilding.isUnassigned(typeId);
        // An unassigned id skips the catalogue lookup entirely.
        SectBuildingType type = unassigned ? null : getBuildingType(typeId);
        /* Unknown types fail before anything is claimed. */
        if (!unassigned) {
            if (type == null) {
                return Result.UNKNOWN_BUILDING;
            }
            // The level requirement comes from the type; bypass skips it.
            if (!AdminBypass.isActive(leader) && sect.getLevel() < type.getRequiredSectLevel()) {
                return Result.SECT_LEVEL_TOO_LOW;
            }
        }
        // The count includes the hall, so at an allowance of 3 a sect with a hall and two plots is
        // refused. Bypass skips this limit.
        if (!AdminBypass.isActive(leader) && getClaimedChunkCount(sect) >= getChunkAllowance(sect)) {
            return Result.BUILDING_LIMIT;
        }
        // Checked against every sect, including this one, through the hall and the plots.
        if (getSectHolding(world, chunkX, chunkZ) != null) {
            return Result.CHUNK_ALREADY_CLAIMED;
        }
        // Bypass does not skip adjacency, so a sect with neither a hall nor plots has nothing to
        // touch and cannot claim a plot here.
        if (!isAdjacentToSect(sect, world, chunkX, chunkZ)) {
            return Result.NOT_ADJACENT;
        }
        // Unassigned plots store "-" as their type and take their Dao switch from the sect-Dao
        // config flag; typed plots take the type's default.
        SectBuilding building = new SectBuilding(unassigned ? "-" : type.getId(), world, chunkX, chunkZ,
                unassigned ? config.isSectDaoEnabled() : type.isDaoActiveByDefault());
        /* An unassigned plot has no building type to take defaults from, so it
         * starts from the hall's permissions. */
        building.setOutsiderPermissions(unassigned
                ? sect.getHallOutsiderPermissions() : type.getDefaultOutsiderPermissions());
        building.setMemberPermissions(unassigned
                ? sect.getHallMemberPermissions() : type.getDefaultMemberPermissions());
        // Added to the sect's own building list, which touches, getSectHolding and the
        // claimed-chunk count all read.
        sect.getBuildings().add(building);
        persist();
        return Result.SUCCESS;
    }

    /**
     * Sets what an existing plot is; an unassigned type id empties it again.
     */
    public static synchronized Result assignBuilding(@Nonnull UUID manager, @Nonnull String typeId,
                                                     @Nonnull String world, int chunkX, int chunkZ) {
        // Any leader or elder (or bypassing admin) can retype an existing plot of their sect.
        SectConfig config = Cultivation.getSectConfig().get();
        if (!config.isSectsEnabled() || !config.isSectBuildingsEnabled()) {
            return Result.DISABLED;
        }
        Sect sect = BY_MEMBER.get(manager);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        // Uses leader-or-elder rather than canManage.
        if (!sect.isLeader(manager) && !sect.isElder(manager) && !AdminBypass.isActive(manager)) {
            return Result.NOT_MANAGER;
        }
        SectBuilding building = sect.getBuildingAt(world, chunkX, chunkZ);
        if (building == null) {
            return Result.NO_BUILDING_HERE;
        }
        if (SectBuilding.isUnassigned(typeId)) {
            // Unassigning stores "-", the same marker claimBuilding uses, and skips the level
            // check.
            building.setTypeId("-");
            persist();
            return Result.SUCCESS;
        }
        SectBuildingType type = getBuildingType(typeId);
        if (type == null) {
            return Result.UNKNOWN_BUILDING;
        }
        if (!AdminBypass.isActive(manager) && sect.getLevel() < type.getRequiredSectLevel()) {
            return Result.SECT_LEVEL_TOO_LOW;
        }
        // Only the type id changes; the plot's permissions and Dao switch stay as they were.
        building.setTypeId(type.getId());
        persist();
        return Result.SUCCESS;
    }

    public static synchronized Result removeBuilding(@Nonnull UUID leader, @Nonnull String world,
                                                     int chunkX, int chunkZ) {
        // Has no enabled check. Only plots can be removed, because getBuildingAt never returns the
        // hall.
        Sect sect = BY_MEMBER.get(leader);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        if (!sect.isLeader(leader) && !AdminBypass.isActive(leader)) {
            return Result.NOT_LEADER;
        }
        SectBuilding building = sect.getBuildingAt(world, chunkX, chunkZ);
        if (building == null) {
            return Result.NO_BUILDING_HERE;
        }
        sect.getBuildings().remove(building);
        persist();
        return Result.SUCCESS;
    }

    public static synchronized Result toggleBuildingDao(@Nonnull UUID manager, @Nonnull String world,
                                                        int chunkX, int chunkZ) {
        // Flips the plot's Dao switch, which getGroundDao checks; the leader, an elder or a
        // bypassing admin may do it.
        Sect sect = BY_MEMBER.get(manager);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        if (!sect.isLeader(manager) && !sect.isElder(manager) && !AdminBypass.isActive(manager)) {
            return Result.NOT_MANAGER;
        }
        SectBuilding building = sect.getBuildingAt(world, chunkX, chunkZ);
        if (building == null) {
            return Result.NO_BUILDING_HERE;
        }
        building.setDaoActive(!building.isDaoActive());
        persist();
        return Result.SUCCESS;
    }

    /* Chunk permission settings */

    public static synchronized Result setHallPermissions(@Nonnull UUID manager, @Nonnull String world,
                                                         int chunkX, int chunkZ, boolean outsiders,
                                                         @Nonnull LandPermissions permissions) {
        // The coordinates must name the sect's hall exactly, world ignoring case, or NO_HALL is
        // returned. The outsiders flag chooses which permission set is replaced.
        Sect sect = BY_MEMBER.get(manager);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        if (!sect.canManage(manager) && !AdminBypass.isActive(manager)) {
            return Result.NOT_MANAGER;
        }
        if (!sect.hasHall() || !sect.getHallWorld().equalsIgnoreCase(world)
                || sect.getHallChunkX() != chunkX || sect.getHallChunkZ() != chunkZ) {
            return Result.NO_HALL;
        }
        if (outsiders) {
            sect.setHallOutsiderPermissions(permissions);
        } else {
            sect.setHallMemberPermissions(permissions);
        }
        persist();
        return Result.SUCCESS;
    }

    public static synchronized Result setBuildingPermissions(@Nonnull UUID manager, @Nonnull String world,
                                                             int chunkX, int chunkZ, boolean outsiders,
                                                             @Nonnull LandPermissions permissions) {
        // Same rules as the hall version, but the chunk must hold one of the sect's plots.
        Sect sect = BY_MEMBER.get(manager);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        if (!sect.canManage(manager) && !AdminBypass.isActive(manager)) {
            return Result.NOT_MANAGER;
        }
        SectBuilding building = sect.getBuildingAt(world, chunkX, chunkZ);
        if (building == null) {
            return Result.NO_BUILDING_HERE;
        }
        if (outsiders) {
            building.setOutsiderPermissions(permissions);
        } else {
            building.setMemberPermissions(permissions);
        }
        persist();
        return Result.SUCCESS;
    }

    /**
     * Members cannot be trusted; trusting someone who is already trusted still returns SUCCESS and
     * saves.
     */
    public static synchronized Result trust(@Nonnull UUID manager, @Nonnull UUID guest) {
        Sect sect = BY_MEMBER.get(manager);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        if (!sect.canManage(manager) && !AdminBypass.isActive(manager)) {
            return Result.NOT_MANAGER;
        }
        if (sect.isMember(guest)) {
            return Result.ALREADY_IN_SECT;
        }
        sect.addTrusted(guest);
        persist();
        return Result.SUCCESS;
    }

    /**
     * Untrusting a guest who is not trusted returns NO_SUCH_REQUEST.
     */
    public static synchronized Result untrust(@Nonnull UUID manager, @Nonnull UUID guest) {
        Sect sect = BY_MEMBER.get(manager);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        if (!sect.canManage(manager) && !AdminBypass.isActive(manager)) {
            return Result.NOT_MANAGER;
        }
        if (!sect.isTrusted(guest)) {
            return Result.NO_SUCH_REQUEST;
        }
        sect.removeTrusted(guest);
        persist();
        return Result.SUCCESS;
    }

    /**
     * Needs sects and sect Dao enabled plus leader or bypass; the element is stored as given, null
     * included.
     */
    public static synchronized Result setDao(@Nonnull UUID leader, @Nullable DaoElement element) {
        SectConfig config = Cultivation.getSectConfig().get();
        if (!config.isSectsEnabled() || !config.isSectDaoEnabled()) {
            return Result.DISABLED;
        }
        Sect sect = BY_MEMBER.get(leader);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        if (!sect.isLeader(leader) && !AdminBypass.isActive(leader)) {
            return Result.NOT_LEADER;
        }
        sect.setDao(element);
        persist();
        return Result.SUCCESS;
    }

    /* Member contribution (pavilion currency) */

    public static int getContribution(@Nonnull UUID player) {
        // Players outside any sect read as 0.
        Sect sect = BY_MEMBER.get(player);
        return sect == null ? 0 : sect.getContribution(player);
    }

    /** Grants contribution to a sect member; non-positive amounts change nothing. */
    public static synchronized Result addContribution(@Nonnull UUID player, int amount) {
        // Non-positive amounts return SUCCESS without touching the sect or the file.
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        Sect sect = BY_MEMBER.get(player);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        if (amount > 0) {
            sect.addContribution(player, amount);
            persist();
        }
        return Result.SUCCESS;
    }

    /**
     * Credits every member of a sect with the same amount.
     */
    public static synchronized void addContributionToAllMembers(@Nonnull Sect sect, int amount) {
        // Does nothing when sects are off or the amount is not positive; member strings that are
        // not UUIDs are skipped. One save covers all members.
        if (!isEnabled() || amount <= 0) {
            return;
        }
        for (String uuidString : sect.getMemberUuids()) {
            try {
                sect.addContribution(UUID.fromString(uuidString), amount);
            } catch (IllegalArgumentException ignored) {
            }
        }
        persist();
    }

    /** Debits every member a flat amount, flooring at zero. The inverse of
     *  {@link #addContributionToAllMembers}. */
    public static synchronized void removeContributionFromAllMembers(@Nonnull Sect sect, int amount) {
        // Spends min(current, amount) from each member with a positive balance: with current 30
        // and amount 50, 30 is spent, leaving 0.
        if (!isEnabled() || amount <= 0) {
            return;
        }
        for (String uuidString : sect.getMemberUuids()) {
            try {
                UUID uuid = UUID.fromString(uuidString);
                int current = sect.getContribution(uuid);
                if (current > 0) {
                    sect.spendContribution(uuid, Math.min(current, amount));
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
        persist();
    }

    /** Refunds contribution that a transaction deducted but never delivered. */
    public static synchronized void refundContribution(@Nonnull UUID player, int amount) {
        // Has no enabled check; does nothing for a player without a sect or for a non-positive
        // amount.
        Sect sect = BY_MEMBER.get(player);
        if (sect == null || amount <= 0) {
            return;
        }
        sect.addContribution(player, amount);
        persist();
    }

    /* Mission progress */

    /**
     * Stores a player's mission progress on the sect and persists it.
     */
    public static synchronized void writeMissionProgress(@Nonnull Sect sect, @Nonnull UUID player,
                                                         @Nonnull String missionId, int progress,
                                                         long cooldownUntilMillis) {
        // Has no membership or enabled check and saves on every call.
        sect.setMissionProgress(player, missionId, progress, cooldownUntilMillis);
        persist();
    }

    /* Pavilion offers and purchases */

    /** Leader installs/updates a pavilion item offer. */
    public static synchronized Result configurePavilionItemOffer(@Nonnull UUID leader, @Nonnull String id,
                                                                 @Nonnull String itemId, int quantity, int cost,
                                                                 @Nonnull Sect.Rank minRank) {
        // Needs sects and the pavilion enabled and leader or bypass. Blank ids, a non-positive
        // quantity or a negative cost give INVALID_OFFER; a cost of 0 is allowed. The offer is
        // stored trimmed and enabled.
        if (!isEnabled() || !Cultivation.getSectConfig().get().isSectPavilionEnabled()) {
            return Result.DISABLED;
        }
        Sect sect = BY_MEMBER.get(leader);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        if (!sect.isLeader(leader) && !AdminBypass.isActive(leader)) {
            return Result.NOT_LEADER;
        }
        if (id.isBlank() || itemId.isBlank() || quantity <= 0 || cost < 0) {
            return Result.INVALID_OFFER;
        }
        sect.putPavilionOffer(new PavilionOffer(id.trim(), PavilionOffer.Kind.ITEM,
                itemId.trim(), quantity, cost, minRank, true));
        persist();
        return Result.SUCCESS;
    }

    /** Leader installs/updates a right-to-inscribe offer. */
    public static synchronized Result configurePavilionInscriptionOffer(@Nonnull UUID leader, @Nonnull String id,
                                                                        int cost, @Nonnull Sect.Rank minRank) {
        // Same guards as the item offer; the offer is stored with an empty item id and a quantity
        // of 1.
        if (!isEnabled() || !Cultivation.getSectConfig().get().isSectPavilionEnabled()) {
            return Result.DISABLED;
        }
        Sect sect = BY_MEMBER.get(leader);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        if (!sect.isLeader(leader) && !AdminBypass.isActive(leader)) {
            return Result.NOT_LEADER;
        }
        if (id.isBlank() || cost < 0) {
            return Result.INVALID_OFFER;
        }
        sect.putPavilionOffer(new PavilionOffer(id.trim(), PavilionOffer.Kind.RIGHT_INSCRIBE,
                "", 1, cost, minRank, true));
        persist();
        return Result.SUCCESS;
    }

    /** Leader removes a pavilion offer. */
    public static synchronized Result removePavilionOffer(@Nonnull UUID leader, @Nonnull String id) {
        if (!isEnabled() || !Cultivation.getSectConfig().get().isSectPavilionEnabled()) {
            return Result.DISABLED;
        }
        Sect sect = BY_MEMBER.get(leader);
        if (sect == null) {
            return Result.NOT_IN_SECT;
        }
        if (!sect.isLeader(leader) && !AdminBypass.isActive(leader)) {
            return Result.NOT_LEADER;
        }
        // Saves only when an offer was actually removed.
        Result outcome = sect.removePavilionOffer(id) ? Result.SUCCESS : Result.NO_SUCH_OFFER;
        if (outcome == Result.SUCCESS) {
            persist();
        }
        return outcome;
    }

    /** Outcome + the offer it resolved against, so the caller can
     *  materialise what was bought or report a failure. */
    public record PavilionPurchase(@Nonnull Result result, @Nullable PavilionOffer offer) {
    }

    /**
     * Checks the buyer's rank and spends contribution for an offer; bypassing
     * admins skip both. A right-to-inscribe offer is granted here, an item offer
     * is returned for the caller to hand out.
     */
    public static synchronized PavilionPurchase purchasePavilionOffer(@Nonnull UUID player, @Nonnull String id) {
        // Checks in order: pavilion enabled, buyer in a sect, offer exists, offer enabled, rank,
        // then payment. Every failure returns a null offer.
        if (!isEnabled() || !Cultivation.getSectConfig().get().isSectPavilionEnabled()) {
            return new PavilionPurchase(Result.DISABLED, null);
        }
        Sect sect = BY_MEMBER.get(player);
        if (sect == null) {
            return new PavilionPurchase(Result.NOT_IN_SECT, null);
        }
        PavilionOffer offer = sect.getPavilionOffer(id);
        if (offer == null) {
            return new PavilionPurchase(Result.NO_SUCH_OFFER, null);
        }
        if (!offer.isEnabled()) {
            return new PavilionPurchase(Result.OFFER_DISABLED, null);
        }
        boolean bypassing = AdminBypass.isActive(player);
        Sect.Rank rank = sect.rankOf(player);
        // Ranks are compared by ordinal, so the buyer's rank must be at least the offer's minimum
        // in enum order.
        if (!bypassing && rank.ordinal() < offer.getMinRank().ordinal()) {
            return new PavilionPurchase(Result.RANK_TOO_LOW, null);
        }
        // Bypassing buyers pay nothing. A false return from spendContribution is reported as
        // INSUFFICIENT_CONTRIBUTION.
        if (!bypassing && !sect.spendContribution(player, offer.getCost())) {
            return new PavilionPurchase(Result.INSUFFICIENT_CONTRIBUTION, null);
        }
        // Only a right-to-inscribe offer takes effect here. For an item offer, the offer is
        // returned so the caller can hand out the item, and refundContribution is available when
        // delivery fails.
        if (offer.getKind() == PavilionOffer.Kind.RIGHT_INSCRIBE) {
            sect.grantInscriptionRight(player);
        }
        persist();
        return new PavilionPurchase(Result.SUCCESS, offer);
    }

    /**
     * Called after each successful change. The territory snapshot is republished on every call,
     * even before init.
     */
    private static void persist() {
        SectTerritorySnapshot.republish(BY_NAME.values());
        if (dataFile == null) {
            return;
        }
        // Replaces the file's whole sect array with the current contents of BY_NAME, then saves,
        // so disbanded sects drop out and renamed ones are written under their new name.
        dataFile.get().setSects(BY_NAME.values().toArray(Sect[]::new));
        dataFile.save();
    }
}
