/*
 * Converts failure results from four managers (sect, war, mission and tournament) into localized
 * chat messages for one player. Each method turns its enum constant into a translation key with a
 * switch expression, has SUCCESS yield null, and sends Text.of(key) only when a key was produced.
 * The class holds no state. The mission and tournament mappings reuse several keys from the sect
 * namespace, so editing those texts changes what all of these subsystems show.
 */
package plugin.siren.Commands.Sect;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Mission.MissionManager;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.Tournament.TournamentManager;
import plugin.siren.Utils.War.WarManager;

/**
 * Translates sect-system outcome enums to their message keys and sends them.
 * One exhaustive switch per manager keeps the responses consistent and means
 * adding a result constant fails to compile until it's handled ({@code SUCCESS}
 * sends nothing — the success message is sent separately by the caller).
 */
public final class SectMessages {

    /**
     * Private constructor so the class is only used through its static methods.
     */
    private SectMessages() {}

    /**
     * Maps a {@link SectManager.Result} to its message key and sends it.
     * SUCCESS sends nothing (it's the no-op case).
     */
    public static void sendError(@Nonnull PlayerRef playerRef, @Nonnull SectManager.Result result) {
        // A null result throws NullPointerException at this switch, before any message is sent;
        // otherwise each constant yields exactly one key string.
        String key = switch (result) {
            case DISABLED -> "server.commands.sect.playerMsg.disabled";
            case ALREADY_IN_SECT -> "server.commands.sect.playerMsg.alreadyInSect";
            case NOT_IN_SECT -> "server.commands.sect.playerMsg.notInSect";
            case NOT_LEADER -> "server.commands.sect.playerMsg.notLeader";
            case NAME_TAKEN -> "server.commands.sect.playerMsg.nameTaken";
            case NAME_INVALID -> "server.commands.sect.playerMsg.nameInvalid";
            // Key names do not always mirror constant names (ABBREVIATION_* becomes abbr*,
            // CHUNK_ALREADY_CLAIMED becomes chunkClaimed, NO_HALL becomes noHallOfYourOwn), so
            // search the language files by key, not by constant.
            case ABBREVIATION_TAKEN -> "server.commands.sect.playerMsg.abbrTaken";
            case ABBREVIATION_INVALID -> "server.commands.sect.playerMsg.abbrInvalid";
            case NO_SUCH_SECT -> "server.commands.sect.playerMsg.noSuchSect";
            case NOT_INVITED -> "server.commands.sect.playerMsg.notInvited";
            case SECT_FULL -> "server.commands.sect.playerMsg.sectFull";
            case NOT_MANAGER -> "server.commands.sect.playerMsg.notManager";
            case TARGET_NOT_IN_SECT -> "server.commands.sect.playerMsg.targetNotInSect";
            case TARGET_IS_LEADER -> "server.commands.sect.playerMsg.targetIsLeader";
            case TARGET_OUTRANKS_YOU -> "server.commands.sect.playerMsg.targetOutranksYou";
            case JOIN_CLOSED -> "server.commands.sect.playerMsg.joinClosed";
            case ALREADY_REQUESTED -> "server.commands.sect.playerMsg.alreadyRequested";
            case NO_SUCH_REQUEST -> "server.commands.sect.playerMsg.noSuchRequest";
            case VEIN_TOO_WEAK -> "server.commands.sect.playerMsg.veinTooWeak";
            case CHUNK_ALREADY_CLAIMED -> "server.commands.sect.playerMsg.chunkClaimed";
            case LEADER_MUST_DISBAND -> "server.commands.sect.playerMsg.leaderMustDisband";
            case NO_HALL -> "server.commands.sect.playerMsg.noHallOfYourOwn";
            case UNKNOWN_BUILDING -> "server.commands.sect.playerMsg.unknownBuilding";
            case SECT_LEVEL_TOO_LOW -> "server.commands.sect.playerMsg.sectLevelTooLow";
            case BUILDING_LIMIT -> "server.commands.sect.playerMsg.buildingLimit";
            case NO_BUILDING_HERE -> "server.commands.sect.playerMsg.noBuildingHere";
            case NOT_ADJACENT -> "server.commands.sect.playerMsg.notAdjacent";
            case NOT_A_TECHNIQUE_MANUAL -> "server.commands.sect.playerMsg.notTechniqueManual";
            case INSCRIPTION_DISABLED -> "server.commands.sect.playerMsg.inscriptionDisabled";
            case BLOCKED -> "server.commands.sect.playerMsg.blocked";
            case INSUFFICIENT_CONTRIBUTION -> "server.commands.sect.playerMsg.insufficientContribution";
            case NO_SUCH_OFFER -> "server.commands.sect.playerMsg.noSuchOffer";
            case OFFER_DISABLED -> "server.commands.sect.playerMsg.offerDisabled";
            case RANK_TOO_LOW -> "server.commands.sect.playerMsg.rankTooLow";
            case INVALID_OFFER -> "server.commands.sect.playerMsg.invalidOffer";
            // Null marks "nothing to report" and is filtered out by the check below.
            case SUCCESS -> null;
        };
        // Without this guard, SUCCESS would reach Text.of with a null key.
        if (key != null) playerRef.sendMessage(Text.of(key));
    }

    /** Same as {@link #sendError} but for the war manager's result enum. */
    public static void sendWarError(@Nonnull PlayerRef playerRef,
                                      @Nonnull WarManager.Result result) {
        String key = switch (result) {
            // War keys live under server.cultivation.war rather than server.commands, unlike the
            // other three mappings.
            case DISABLED -> "server.cultivation.war.playerMsg.disabled";
            case SELF -> "server.cultivation.war.playerMsg.self";
            case NO_HALL -> "server.cultivation.war.playerMsg.noHall";
            case ALREADY_BESIEGED -> "server.cultivation.war.playerMsg.alreadyBesieged";
            case ALREADY_ATTACKING -> "server.cultivation.war.playerMsg.alreadyAttacking";
            case ON_COOLDOWN -> "server.cultivation.war.playerMsg.onCooldown";
            case DEFENDER_OFFLINE -> "server.cultivation.war.playerMsg.defenderOffline";
            case SUCCESS -> null;
        };
        if (key != null) playerRef.sendMessage(Text.of(key));
    }

    /** Same as {@link #sendError} but for the mission manager's result enum. */
    public static void sendMissionError(@Nonnull PlayerRef playerRef,
                                          @Nonnull MissionManager.Result result) {
        String key = switch (result) {
            case DISABLED -> "server.commands.sect.mission.playerMsg.disabled";
            // Reuses the sect command's notInSect key, so this text matches what the sect commands
            // show for the same condition.
            case NOT_IN_SECT -> "server.commands.sect.playerMsg.notInSect";
            case NO_SUCH_MISSION -> "server.commands.sect.mission.playerMsg.noSuchMission";
            case MISSION_DISABLED -> "server.commands.sect.mission.playerMsg.missionDisabled";
            case WRONG_MISSION_KIND -> "server.commands.sect.mission.playerMsg.wrongKind";
            case WRONG_ITEM -> "server.commands.sect.mission.playerMsg.wrongItem";
            // Also borrowed from the sect namespace and shared with
            // SectManager.Result.RANK_TOO_LOW.
            case RANK_TOO_LOW -> "server.commands.sect.playerMsg.rankTooLow";
            // Mission cooldowns have their own key, separate from the war and tournament cooldown
            // keys.
            case ON_COOLDOWN -> "server.commands.sect.mission.playerMsg.onCooldown";
            case SUCCESS -> null;
        };
        if (key != null) playerRef.sendMessage(Text.of(key));
    }

    /** Same as {@link #sendError} but for the tournament manager's result enum. */
    public static void sendTournamentError(@Nonnull PlayerRef playerRef,
                                             @Nonnull TournamentManager.Result result) {
        String key = switch (result) {
            case DISABLED -> "server.commands.sect.tournament.playerMsg.disabled";
            // NOT_IN_SECT and NOT_LEADER both point at the sect command keys, so only DISABLED,
            // ALREADY_RUNNING, ON_COOLDOWN and NOT_ENOUGH_ENTRANTS have tournament-specific texts.
            case NOT_IN_SECT -> "server.commands.sect.playerMsg.notInSect";
            case NOT_LEADER -> "server.commands.sect.playerMsg.notLeader";
            case ALREADY_RUNNING -> "server.commands.sect.tournament.playerMsg.alreadyRunning";
            case ON_COOLDOWN -> "server.commands.sect.tournament.playerMsg.onCooldown";
            case NOT_ENOUGH_ENTRANTS -> "server.commands.sect.tournament.playerMsg.notEnoughEntrants";
            case SUCCESS -> null;
        };
        if (key != null) playerRef.sendMessage(Text.of(key));
    }
}
