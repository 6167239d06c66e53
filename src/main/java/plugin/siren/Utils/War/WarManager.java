package plugin.siren.Utils.War;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.WarEvents;
import plugin.siren.Cultivation;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Config.WarConfig;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * Runtime authority for sect wars: declaration, sweeps, hall-presence capture,
 * defender contact, and cooldowns, with active sieges and cooldowns persisted
 * to the wars data file.
 *
 * <p>Capture awards contribution to every member of the attacking sect.
 */
public final class WarManager {

    /** Result of {@link #declare}. */
    public enum Result {
        SUCCESS, DISABLED, SELF, NO_HALL, ALREADY_BESIEGED, ALREADY_ATTACKING,
        ON_COOLDOWN, DEFENDER_OFFLINE
    }

    private static final long MAX_ACCRUAL_STEP_MILLIS = 5_000L;
    private static final long HOLD_PERSIST_INTERVAL_MILLIS = 15_000L;

    private static Config<WarsData> dataFile;
    /** defender sect (lowercased) → active siege. */
    private static final Map<String, Siege> ACTIVE = new ConcurrentHashMap<>();
    /** defender sect (lowercased) → cooldown expiry. */
    private static final Map<String, Long> COOLDOWNS = new ConcurrentHashMap<>();

    private static volatile long lastHoldPersistMillis;

    private WarManager() {}

    /** Loads persisted sieges/cooldowns and reconciles lapses suffered offline. */
    public static void init(@Nonnull Config<WarsData> file) {
        dataFile = file;
        ACTIVE.clear();
        COOLDOWNS.clear();
        long now = System.currentTimeMillis();
        List<String> lapsedDuringDowntime = new ArrayList<>();
        for (Siege siege : file.get().getSieges()) {
            siege.restoreAfterLoad();
            if (siege.getWindowRemainingMillis() > 0L) {
                ACTIVE.put(siege.getDefenderSect().toLowerCase(Locale.ROOT), siege);
            } else {
                lapsedDuringDowntime.add(siege.getDefenderSect()); // reconciled below
            }
        }
        for (WarCooldown cooldown : file.get().getCooldowns()) {
            if (cooldown.getExpiryMillis() > now) {
                COOLDOWNS.put(cooldown.getSectName().toLowerCase(Locale.ROOT),
                        cooldown.getExpiryMillis());
            }
        }
        // A window that lapsed while the server was down still owes the
        // defender their cooldown. Extend, never shorten, an existing longer
        // cooldown.
        long lapsedExpiry = now + (long) (Cultivation.getWarConfig().get().getWarCooldownHours()
                * 3.6E06F);
        for (String defenderSect : lapsedDuringDowntime) {
            COOLDOWNS.merge(defenderSect.toLowerCase(Locale.ROOT), lapsedExpiry, Math::max);
        }
        Cultivation.LOGGER.atInfo().log("Loaded %d siege(s) and %d war cooldown(s).",
                ACTIVE.size(), COOLDOWNS.size());
        persist();
    }

    public static boolean isEnabled() {
        return Cultivation.getWarConfig().get().isWarsEnabled();
    }

    /**
     * Lapses every expired window (fires {@code SiegeFailEvent}(LAPSED), starts
     * the defender's cooldown).
     */
    public static synchronized void sweepLapsed() {
        for (Siege siege : List.copyOf(ACTIVE.values())) {
            if (siege.hasLapsed()) {
                failSiege(siege, WarEvents.SiegeFailReason.LAPSED);
            }
        }
    }

    /**
     * Declares war on {@code defender}. Validates every rule, lets any
     * listener veto via {@code PreWarDeclareEvent}, begins the window, starts
     * no cooldown, and charges nothing.
     */
    public static synchronized Result declare(@Nonnull Sect attacker, @Nonnull Sect defender,
                                              @Nullable UUID actor) {
        WarConfig config = Cultivation.getWarConfig().get();
        if (!config.isWarsEnabled()) return Result.DISABLED;
        if (attacker == defender) return Result.SELF;
        if (!defender.hasHall()) return Result.NO_HALL;
        sweepLapsed();
        if (ACTIVE.containsKey(defender.getName().toLowerCase(Locale.ROOT))) {
            return Result.ALREADY_BESIEGED;
        }
        for (Siege siege : ACTIVE.values()) {
            if (siege.getAttackerSect().equalsIgnoreCase(attacker.getName())) {
                return Result.ALREADY_ATTACKING;
            }
        }
        if (!AdminBypass.isActive(actor) && getCooldownRemainingMillis(defender.getName()) > 0L) {
            return Result.ON_COOLDOWN;
        }
        if (config.isWarRequiresDefenderOnline() && !anyMemberOnline(defender)) {
            return Result.DEFENDER_OFFLINE;
        }
        WarEvents.PreWarDeclareEvent preEvent = new WarEvents.PreWarDeclareEvent(attacker,
                defender, (long) (config.getWarWindowSeconds() * 1000.0F));
        if (!WarEvents.firePreWarDeclare(preEvent)) {
            return Result.DISABLED; // vetoed
        }
        Siege siege = new Siege(attacker.getName(), defender.getName(),
                defender.getHallWorld(), defender.getHallChunkX(), defender.getHallChunkZ(),
                preEvent.windowMillis());
        ACTIVE.put(defender.getName().toLowerCase(Locale.ROOT), siege);
        persist();

        broadcastToSect(attacker, Text.of("server.cultivation.war.playerMsg.declaredAttacker")
                .param("sect", defender.getName()));
        broadcastToSect(defender, Text.of("server.cultivation.war.playerMsg.declaredDefender")
                .param("sect", attacker.getName()));
        WarEvents.fireWarDeclare(new WarEvents.WarDeclareEvent(attacker, defender, siege));
        return Result.SUCCESS;
    }

    /** The live siege at this hall, or {@code null}. Fails it first if it has lapsed. */
    @Nullable
    public static Siege getSiegeAtHall(@Nonnull String world, int chunkX, int chunkZ) {
        for (Siege siege : ACTIVE.values()) {
            if (siege.isAtChunk(world, chunkX, chunkZ)) {
                if (siege.hasLapsed()) {
                    failSiege(siege, WarEvents.SiegeFailReason.LAPSED);
                    return null;
                }
                return siege;
            }
        }
        return null;
    }

    /** The live siege this sect is attacking or defending, or {@code null}. */
    @Nullable
    public static Siege getSiegeInvolving(@Nonnull Sect sect) {
        for (Siege siege : ACTIVE.values()) {
            if (siege.getAttackerSect().equalsIgnoreCase(sect.getName())
                    || siege.getDefenderSect().equalsIgnoreCase(sect.getName())) {
                if (siege.hasLapsed()) {
                    failSiege(siege, WarEvents.SiegeFailReason.LAPSED);
                    return null;
                }
                return siege;
            }
        }
        return null;
    }

    /** Remaining ms during which the sect cannot be besieged; {@code 0} when none. */
    public static long getCooldownRemainingMillis(@Nonnull String sectName) {
        Long expiry = COOLDOWNS.get(sectName.toLowerCase(Locale.ROOT));
        return expiry == null ? 0L : Math.max(0L, expiry - System.currentTimeMillis());
    }

    // =========================================================================
    // Capture ticking + contact
    // =========================================================================

    /**
     * One tick of attacker presence. Suspends accrual while the defender is
     * within the grace period, charges a bounded Δt otherwise, captures at
     * threshold.
     */
    public static synchronized void onAttackerPresent(@Nonnull Siege siege) {
        long now = System.currentTimeMillis();
        if (siege.hasLapsed()) {
            failSiege(siege, WarEvents.SiegeFailReason.LAPSED);
            return;
        }
        WarConfig config = Cultivation.getWarConfig().get();
        long grace = (long) (config.getWarDefenderGraceSeconds() * 1000.0F);
        if (!siege.isContested(grace)) {
            long delta = Math.min(now - siege.getLastAccrualMillis(), MAX_ACCRUAL_STEP_MILLIS);
            if (delta > 0L) {
                siege.addHoldSeconds(delta / 1000.0F);
            }
        }
        // else: contested — accrual suspended, achieved time untouched.
        siege.setLastAccrualMillis(now);

        if (siege.getHoldSeconds() >= config.getWarRequiredHoldSeconds()) {
            capture(siege);
            return;
        }
        if (now - lastHoldPersistMillis >= HOLD_PERSIST_INTERVAL_MILLIS) {
            lastHoldPersistMillis = now;
            persist();
        }
    }

    /** A defender sect-mate is near the hall — contests the capture. */
    public static synchronized void onDefenderPresent(@Nonnull Siege siege) {
        siege.setLastDefenderMillis(System.currentTimeMillis());
    }

    /** Fires {@code SiegeCaptureEvent} and transfers the hall (cancellable by a listener). */
    private static synchronized void capture(@Nonnull Siege siege) {
        Sect attacker = SectManager.getByName(siege.getAttackerSect());
        Sect defender = SectManager.getByName(siege.getDefenderSect());
        if (attacker == null || defender == null || !defender.hasHall()) {
            failSiege(siege, WarEvents.SiegeFailReason.DEFENDER_GONE);
            return;
        }
        WarEvents.PreSiegeCaptureEvent preEvent =
                new WarEvents.PreSiegeCaptureEvent(attacker, defender, siege);
        if (!WarEvents.firePreSiegeCapture(preEvent)) {
            return; // vetoed by a listener; the siege continues
        }
        ACTIVE.remove(siege.getDefenderSect().toLowerCase(Locale.ROOT));
        startCooldown(siege.getDefenderSect()); // cooldown begins from success
        SectManager.captureHall(attacker, defender);
        // Every attacker member gains contribution.
        SectManager.addContributionToAllMembers(attacker,
                Cultivation.getWarConfig().get().getWarCaptureContributionPerMember());

        broadcastToSect(attacker, Text.of("server.cultivation.war.playerMsg.wonAttacker")
                .param("sect", defender.getName()));
        broadcastToSect(defender, Text.of("server.cultivation.war.playerMsg.lostDefender")
                .param("sect", attacker.getName()));
        WarEvents.fireSiegeCapture(new WarEvents.SiegeCaptureEvent(attacker, defender, siege));
    }

    /**
     * Ends a siege in failure: removes it, starts the defender's cooldown,
     * notifies both rosters, and fires {@code SiegeFailEvent}.
     */
    private static synchronized void failSiege(@Nonnull Siege siege,
                                               @Nonnull WarEvents.SiegeFailReason reason) {
        if (ACTIVE.remove(siege.getDefenderSect().toLowerCase(Locale.ROOT)) == null) {
            return; // already terminal — fail exactly once
        }
        startCooldown(siege.getDefenderSect());

        Sect attacker = SectManager.getByName(siege.getAttackerSect());
        Sect defender = SectManager.getByName(siege.getDefenderSect());
        if (attacker != null) {
            broadcastToSect(attacker, Text.of("server.cultivation.war.playerMsg.failedAttacker")
                    .param("sect", siege.getDefenderSect()));
        }
        if (defender != null) {
            broadcastToSect(defender, Text.of("server.cultivation.war.playerMsg.heldDefender")
                    .param("sect", siege.getAttackerSect()));
        }
        WarEvents.fireSiegeFail(new WarEvents.SiegeFailEvent(siege, reason));
    }

    private static void startCooldown(String defenderSect) {
        long expiry = System.currentTimeMillis() + (long)
                (Cultivation.getWarConfig().get().getWarCooldownHours() * 3.6E06F);
        COOLDOWNS.put(defenderSect.toLowerCase(Locale.ROOT), expiry);
        persist();
    }

    // =========================================================================
    // Helpers + persistence
    // =========================================================================

    /** {@code true} when at least one roster member is connected (requires-defender-online check). */
    private static boolean anyMemberOnline(Sect sect) {
        for (String uuidString : sect.getMemberUuids()) {
            try {
                PlayerRef playerRef = Universe.get().getPlayer(UUID.fromString(uuidString));
                if (playerRef != null && playerRef.isValid()) return true;
            } catch (IllegalArgumentException ignored) {
                // Malformed stored uuid — skip.
            }
        }
        return false;
    }

    /** Sends {@code message} to every connected roster member. */
    private static void broadcastToSect(Sect sect, Message message) {
        for (String uuidString : sect.getMemberUuids()) {
            try {
                PlayerRef playerRef = Universe.get().getPlayer(UUID.fromString(uuidString));
                if (playerRef != null && playerRef.isValid()) {
                    playerRef.sendMessage(message);
                }
            } catch (IllegalArgumentException ignored) {
                // Malformed stored uuid — skip this member's delivery.
            }
        }
    }

    private static void persist() {
        // Persistence is a no-op until init() wired the file.
        if (dataFile == null) return;
        Siege[] sieges = ACTIVE.values().toArray(Siege[]::new);
        for (Siege siege : sieges) {
            siege.snapshotForSave();
        }
        long now = System.currentTimeMillis();
        List<WarCooldown> cooldowns = new ArrayList<>();
        for (Map.Entry<String, Long> entry : COOLDOWNS.entrySet()) {
            if (entry.getValue() > now) {
                cooldowns.add(new WarCooldown(entry.getKey(), entry.getValue()));
            } else {
                COOLDOWNS.remove(entry.getKey()); // prune expired cooldowns
            }
        }
        dataFile.get().setSieges(sieges);
        dataFile.get().setCooldowns(cooldowns.toArray(WarCooldown[]::new));
        dataFile.save();
    }
}
