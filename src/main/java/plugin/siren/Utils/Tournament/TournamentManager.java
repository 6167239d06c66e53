package plugin.siren.Utils.Tournament;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationTitle;
import plugin.siren.Cultivation;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Config.TournamentConfig;
import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

public final class TournamentManager {

    private TournamentManager() {}

    /** Active tournaments keyed by lowercased sect name. Backed by the persisted store. */
    private static final Map<String, SectTournament> ACTIVE = new ConcurrentHashMap<>();
    /** Player UUID -> sect name (lowercased) for the sect whose round they are playing in. */
    private static final Map<UUID, String> PLAYER_TOURNAMENT = new ConcurrentHashMap<>();
    /** Sect name (lowercased) -> epoch-ms when its next tournament may begin. */
    private static final Map<String, Long> COOLDOWNS = new ConcurrentHashMap<>();
    /** All-time champion UUIDs (persisted as a comma-separated string). */
    private static final Set<String> CHAMPIONS = ConcurrentHashMap.newKeySet();

    private static Config<TournamentData> dataFile;

    public enum Result { SUCCESS, DISABLED, NOT_IN_SECT, NOT_LEADER, ALREADY_RUNNING, ON_COOLDOWN,
        NOT_ENOUGH_ENTRANTS }

    /** Rebuilds the in-memory store from the plugin data file. */
    public static void init(@Nonnull Config<TournamentData> file) {
        dataFile = file;
        ACTIVE.clear();
        PLAYER_TOURNAMENT.clear();
        COOLDOWNS.clear();
        CHAMPIONS.clear();
        for (SectTournament t : file.get().getTournaments()) {
            String key = t.getSectName().toLowerCase(Locale.ROOT);
            ACTIVE.put(key, t);
            for (UUID[] pair : t.pendingPairsList()) {
                PLAYER_TOURNAMENT.put(pair[0], key);
                PLAYER_TOURNAMENT.put(pair[1], key);
            }
        }
        long now = System.currentTimeMillis();
        for (TournamentCooldown c : file.get().getCooldowns()) {
            if (c.getExpiryMillis() > now) COOLDOWNS.put(c.getSectName().toLowerCase(Locale.ROOT), c.getExpiryMillis());
        }
        for (String id : file.get().getChampions().split(",")) {
            if (!id.isBlank()) CHAMPIONS.add(id.trim());
        }
        Cultivation.LOGGER.atInfo().log("Loaded %d sect tournament(s) in progress, %d all-time champion(s).",
            ACTIVE.size(), CHAMPIONS.size());
    }

    /** Whether tournaments are permitted at all under the current sect + tournament config. */
    public static boolean isEnabled() {
        return SectManager.isEnabled() && Cultivation.getTournamentConfig().get().isTournamentsEnabled();
    }

    /** A sect leader starts a tournament for their sect. */
    public static synchronized Result start(@Nonnull UUID actor) {
        if (!isEnabled()) return Result.DISABLED;
        Sect sect = SectManager.getSectOf(actor);
        if (sect == null) return Result.NOT_IN_SECT;
        if (!sect.isLeader(actor) && !AdminBypass.isActive(actor)) return Result.NOT_LEADER;

        String key = sect.getName().toLowerCase(Locale.ROOT);
        if (ACTIVE.containsKey(key)) return Result.ALREADY_RUNNING;

        // Admin bypass forces a tournament through the cooldown.
        if (!AdminBypass.isActive(actor) && getCooldownRemainingMillis(sect.getName()) > 0L) return Result.ON_COOLDOWN;

        List<UUID> entrants = onlineMembers(sect);
        if (entrants.size() < Cultivation.getTournamentConfig().get().getTournamentMinEntrants())
            return Result.NOT_ENOUGH_ENTRANTS;

        // Internal — used by both the leader path and the auto-start scheduler.
        startInternal(sect, entrants);
        return Result.SUCCESS;
    }

    /** Core tournament creation: seeds round 1, persists, broadcasts, and tries to start the first matches. */
    private static synchronized void startInternal(@Nonnull Sect sect, @Nonnull List<UUID> entrants) {
        List<UUID> shuffled = new ArrayList<>(entrants);
        Collections.shuffle(shuffled, ThreadLocalRandom.current());

        SectTournament t = new SectTournament(sect.getName());
        t.setAlive(shuffled);
        pairRound(t, shuffled);
        ACTIVE.put(sect.getName().toLowerCase(Locale.ROOT), t);
        startCooldown(sect.getName());
        persist();
        SectManager.broadcast(sect, Text.of("server.cultivation.sect.tournament.playerMsg.started")
            .param("count", String.valueOf(shuffled.size())));

        // Kick off every duel whose two fighters are currently online.
        attemptStartPending(t);
    }

    /** Pair up {@code roster} sequentially; odd number leaves a bye for the trailing player. */
    private static void pairRound(@Nonnull SectTournament t, @Nonnull List<UUID> roster) {
        List<UUID[]> pairs = new ArrayList<>();
        int i = 0;
        while (i + 1 < roster.size()) {
            pairs.add(new UUID[]{roster.get(i), roster.get(i + 1)});
            i += 2;
        }
        t.setPendingPairs(pairs);
        // Seed `advanced` with the bye-recipient (a lone trailing player). They'll be joined by
        // every match winner as results come in.
        List<UUID> advanced = new ArrayList<>();
        if (i < roster.size()) advanced.add(roster.get(i));
        t.setAdvanced(advanced);
    }

    /** Try to start every matchup whose two fighters are currently online and not in a pending duel; a lone online fighter advances. */
    static synchronized void attemptStartPending(@Nonnull SectTournament t) {
        String key = t.getSectName().toLowerCase(Locale.ROOT);
        for (UUID[] pair : t.pendingPairsList()) {
            UUID a = pair[0], b = pair[1];
            if (DuelManager.getDuel(a) != null || DuelManager.getDuel(b) != null) continue;
            if (isOnline(a) != isOnline(b)) {
                // One fighter is gone before the match: the one still online advances, as in a void.
                PLAYER_TOURNAMENT.put(a, key);
                PLAYER_TOURNAMENT.put(b, key);
                reportVoided(a, b);
                continue;
            }
            if (!isOnline(a) || !isOnline(b)) continue;
            if (DuelManager.challenge(a, b, 0) == DuelManager.Result.SUCCESS
                && DuelManager.accept(b, a) == DuelManager.Result.SUCCESS) {
                PLAYER_TOURNAMENT.put(a, key);
                PLAYER_TOURNAMENT.put(b, key);
                announceMatchStart(SectManager.getByName(t.getSectName()), a, b, t.getRound());
            }
            // On challenge failure the pair is retried on the next pump(). No state to tear down.
        }
    }

    // ---- match lifecycle (driven by DuelManager + the pump system) ----

    /** A duel just produced a decisive (non-voided) result. No-op if those two weren't this sect's tournament fight. */
    public static synchronized void reportDecided(@Nonnull UUID winner, @Nonnull UUID loser) {
        String key = PLAYER_TOURNAMENT.get(winner);
        if (key == null || !key.equals(PLAYER_TOURNAMENT.get(loser))) return;
        SectTournament t = ACTIVE.get(key);
        if (t == null || !t.removePendingPair(winner, loser)) {
            PLAYER_TOURNAMENT.remove(winner);
            PLAYER_TOURNAMENT.remove(loser);
            return;
        }
        PLAYER_TOURNAMENT.remove(winner);
        PLAYER_TOURNAMENT.remove(loser);
        t.addAdvanced(winner);
        announceMatch(SectManager.getByName(t.getSectName()), winner, loser, t.getRound());
        advanceIfRoundComplete(t);
        persist();
    }

    /** A tournament duel was voided (no decisive winner). */
    public static synchronized void reportVoided(@Nonnull UUID a, @Nonnull UUID b) {
        String key = PLAYER_TOURNAMENT.get(a);
        if (key == null || !key.equals(PLAYER_TOURNAMENT.get(b))) return;
        SectTournament t = ACTIVE.get(key);
        if (t == null || !t.removePendingPair(a, b)) {
            PLAYER_TOURNAMENT.remove(a);
            PLAYER_TOURNAMENT.remove(b);
            return;
        }
        PLAYER_TOURNAMENT.remove(a);
        PLAYER_TOURNAMENT.remove(b);
        Sect sect = SectManager.getByName(t.getSectName());
        boolean aOnline = isOnline(a), bOnline = isOnline(b);
        if (aOnline && !bOnline) {
            // B disconnected/dropped — A is treated as the bye-winner.
            t.addAdvanced(a);
            announceBye(sect, a);
        } else if (bOnline && !aOnline) {
            t.addAdvanced(b);
            announceBye(sect, b);
        } else {
            // Both or neither online — nobody advances.
            announceDoubleElimination(sect, a, b);
        }
        advanceIfRoundComplete(t);
        persist();
    }

    /** If every pair in {@code t.pendingPairs} has fired, advance to the next round or crown a champion. */
    private static synchronized void advanceIfRoundComplete(@Nonnull SectTournament t) {
        if (!t.hasNoPendingPairs()) return;
        List<UUID> nextRoster = t.advancedUuids();
        Sect sect = SectManager.getByName(t.getSectName());
        if (nextRoster.size() <= 1) {
            ACTIVE.remove(t.getSectName().toLowerCase(Locale.ROOT));
            startCooldown(t.getSectName());
            if (nextRoster.size() == 1 && sect != null) crownChampion(sect, nextRoster.get(0));
            else if (sect != null) SectManager.broadcast(sect, Text.of("server.cultivation.sect.tournament.playerMsg.noChampion"));
            return;
        }
        t.setRound(t.getRound() + 1);
        List<UUID> shuffled = new ArrayList<>(nextRoster);
        Collections.shuffle(shuffled, ThreadLocalRandom.current());
        t.setAlive(shuffled);
        pairRound(t, shuffled);
        announceRound(sect, t);
        attemptStartPending(t);
    }

    private static synchronized void crownChampion(@Nonnull Sect sect, @Nonnull UUID championUuid) {
        CHAMPIONS.add(championUuid.toString());
        int reward = Cultivation.getTournamentConfig().get().getTournamentChampionContribution();
        SectManager.addContribution(championUuid, reward);
        String name = nameOf(championUuid);
        SectManager.broadcast(sect, Text.of("server.cultivation.sect.tournament.playerMsg.championCrowned")
            .param("player", name).param("cp", String.valueOf(reward)));
        PlayerRef champ = Universe.get().getPlayer(championUuid);
        if (champ != null && champ.isValid())
            champ.sendMessage(Text.of("server.cultivation.sect.tournament.playerMsg.youAreChampion"));
    }

    // ---- pump & auto-start ----

    /** Driven by {@link TournamentPumpSystem}. Retries pending matches + auto-starts ready sects. */
    public static synchronized void pump() {
        if (!isEnabled()) return;
        DuelManager.sweepStale();
        for (SectTournament t : ACTIVE.values()) attemptStartPending(t);
        autoStartEligibleSects();
    }

    private static synchronized void autoStartEligibleSects() {
        TournamentConfig cfg = Cultivation.getTournamentConfig().get();
        if (!cfg.isTournamentAutoStartEnabled()) return;
        for (Sect sect : SectManager.all()) {
            String key = sect.getName().toLowerCase(Locale.ROOT);
            if (ACTIVE.containsKey(key)) continue;
            if (getCooldownRemainingMillis(sect.getName()) > 0L) continue;
            List<UUID> online = onlineMembers(sect);
            if (online.size() < cfg.getTournamentMinEntrants()) continue;
            startInternal(sect, online);
        }
    }

    // ---- queries ----

    /** Whether the given player has earned at least one tournament championship. */
    public static boolean isChampion(@Nonnull UUID uuid) {
        return CHAMPIONS.contains(uuid.toString());
    }

    /** Register the sect-section 'Tournament Champion' title. */
    public static void registerTitle() {
        CultivationAPI.registerTitle(CultivationTitle.builder("cultivation:sect:tournamentChampion")
            .name("server.customUI.cultivation.title.tournamentChampion")
            .section("server.customUI.cultivation.title.section.sect")
            .unlocked((store, ref, playerRef) -> isChampion(playerRef.getUuid()))
            .hint("server.customUI.cultivation.title.hint.tournamentChampion")
            .build());
    }

    @Nullable
    public static SectTournament getActiveTournament(@Nonnull Sect sect) {
        return ACTIVE.get(sect.getName().toLowerCase(Locale.ROOT));
    }

    /** Pending opponent for {@code uuid}'s current tournament duel, if any. */
    @Nonnull
    public static Optional<UUID> getPendingOpponent(@Nonnull UUID uuid) {
        String key = PLAYER_TOURNAMENT.get(uuid);
        if (key == null) return Optional.empty();
        SectTournament t = ACTIVE.get(key);
        return t == null ? Optional.empty() : t.pendingOpponent(uuid);
    }

    /** Remaining cooldown for {@code sectName} in ms, or 0 if the sect may start a new tournament. */
    public static long getCooldownRemainingMillis(@Nonnull String sectName) {
        Long expiry = COOLDOWNS.get(sectName.toLowerCase(Locale.ROOT));
        return expiry == null ? 0L : Math.max(0L, expiry - System.currentTimeMillis());
    }

    private static void startCooldown(@Nonnull String sectName) {
        TournamentConfig cfg = Cultivation.getTournamentConfig().get();
        float hours = Math.max(cfg.getTournamentManualCooldownHours(), cfg.getTournamentAutoStartIntervalHours());
        COOLDOWNS.put(sectName.toLowerCase(Locale.ROOT), System.currentTimeMillis() + (long) (hours * 3_600_000L));
    }

    @Nonnull
    private static List<UUID> onlineMembers(@Nonnull Sect sect) {
        List<UUID> out = new ArrayList<>();
        for (String us : sect.getMemberUuids()) {
            try {
                UUID id = UUID.fromString(us);
                if (isOnline(id)) out.add(id);
            } catch (IllegalArgumentException ignored) {
            }
        }
        return out;
    }

    private static boolean isOnline(@Nonnull UUID uuid) {
        PlayerRef ref = Universe.get().getPlayer(uuid);
        return ref != null && ref.isValid();
    }

    @Nonnull
    private static String nameOf(@Nonnull UUID uuid) {
        PlayerRef ref = Universe.get().getPlayer(uuid);
        return ref != null && ref.isValid() ? ref.getUsername() : uuid.toString();
    }

    private static void announceMatch(@Nullable Sect sect, @Nonnull UUID winner, @Nonnull UUID loser, int round) {
        if (sect == null) return;
        SectManager.broadcast(sect, Text.of("server.cultivation.sect.tournament.playerMsg.matchResult")
            .param("round", String.valueOf(round))
            .param("winner", nameOf(winner))
            .param("loser", nameOf(loser)));
    }

    private static void announceMatchStart(@Nullable Sect sect, @Nonnull UUID a, @Nonnull UUID b, int round) {
        if (sect == null) return;
        SectManager.broadcast(sect, Text.of("server.cultivation.sect.tournament.playerMsg.matchStarted")
            .param("round", String.valueOf(round))
            .param("playerA", nameOf(a))
            .param("playerB", nameOf(b)));
    }

    private static void announceBye(@Nullable Sect sect, @Nonnull UUID advancing) {
        if (sect == null) return;
        SectManager.broadcast(sect, Text.of("server.cultivation.sect.tournament.playerMsg.bye")
            .param("player", nameOf(advancing)));
    }

    private static void announceDoubleElimination(@Nullable Sect sect, @Nonnull UUID a, @Nonnull UUID b) {
        if (sect == null) return;
        SectManager.broadcast(sect, Text.of("server.cultivation.sect.tournament.playerMsg.doubleElimination")
            .param("playerA", nameOf(a)).param("playerB", nameOf(b)));
    }

    private static void announceRound(@Nullable Sect sect, @Nonnull SectTournament t) {
        if (sect == null) return;
        SectManager.broadcast(sect, Text.of("server.cultivation.sect.tournament.playerMsg.roundStarted")
            .param("round", String.valueOf(t.getRound()))
            .param("count", String.valueOf(t.aliveUuids().size())));
    }

    // ---- persistence ----

    private static void persist() {
        if (dataFile == null) return;
        long now = System.currentTimeMillis();
        List<TournamentCooldown> cds = new ArrayList<>();
        for (Map.Entry<String, Long> e : COOLDOWNS.entrySet()) {
            if (e.getValue() > now) cds.add(new TournamentCooldown(e.getKey(), e.getValue()));
            else COOLDOWNS.remove(e.getKey());
        }
        dataFile.get().setTournaments(ACTIVE.values().toArray(new SectTournament[0]));
        dataFile.get().setCooldowns(cds.toArray(new TournamentCooldown[0]));
        dataFile.get().setChampions(String.join(",", CHAMPIONS));
        dataFile.save();
    }
}
