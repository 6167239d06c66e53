package plugin.siren.Utils.Tide;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CelestialEvents;
import plugin.siren.API.TideEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.Utils.Celestial.CelestialEventType;
import plugin.siren.Utils.Celestial.CelestialManager;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.TideConfig;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * Central controller for the tide of beasts. Owns target selection, the
 * assault lifecycle, the integrity model, resolution, and the persisted
 * per-target cooldown / suppression state.
 *
 * Lethality: {@link #capNonLethalDamage} keeps hits survivable unless
 * {@code tideLethal} is enabled in the tide config.
 *
 * Active assaults are kept in a ConcurrentHashMap keyed by assault id; only
 * one assault may be in its warning phase at a time.
 */
public final class BeastTideManager {

    /** CelestialManager id of the tide event type. */
    public static final String BEAST_TIDE_ID = "beast_tide";
    private static Config<TidesData> dataFile;

    private BeastTideManager() {}

    private static final Map<String, TidesData.TargetState> TARGET_STATES = new ConcurrentHashMap<>();
    private static final Map<String, TideAssault> ACTIVE = new ConcurrentHashMap<>();
    private static volatile long nextAutoCheckAtMillis;

    /**
     * Lightweight geometry bundle threaded through the start paths.
     *
     * @param worldName    world the assault takes place in
     * @param abode        true for personal Dwelling targeting (else Sect Hall)
     * @param targetKey    stable identifier for the regional target (e.g. {@code "sect:<name>"})
     * @param displayName  human-readable target name
     * @param anchorPosition world-space point used as the beast spawn centroid
     */
    private record TideTarget(String worldName, boolean abode, String targetKey, String displayName,
                               Vector3d anchorPosition) {}

    public static synchronized void init(@Nonnull Config<TidesData> file) {
        dataFile = file;
        TARGET_STATES.clear();
        for (TidesData.TargetState state : file.get().getTargets()) {
            if (state.getTargetKey() != null && !state.getTargetKey().isEmpty()) {
                TARGET_STATES.put(state.getTargetKey(), state);
            }
        }
        ACTIVE.clear();
        pendingWarningAssault = null;
        expectingCelestialStart = false;
        armNextAutoCheck();
        refreshType();
        if (!listenersRegistered) {
            listenersRegistered = true;
            CelestialEvents.onPreCelestialEventStart(BeastTideManager::onPreCelestialEventStart);
            CelestialEvents.onCelestialEventStart(BeastTideManager::onCelestialEventStart);
            CelestialEvents.onCelestialEventEnd(BeastTideManager::onCelestialEventEnd);
        }
    }

    /** Re-registers the tide event type from current config - call after an admin
     *  edits tide settings so the new values take effect without a restart. */
    public static void refreshType() {
        TideConfig cfg = Cultivation.getTideConfig().get();
        String weather = cfg.getWarningWeather();
        CelestialManager.registerEventType(new CelestialEventType(
                BEAST_TIDE_ID, "server.cultivation.tide.name",
                weather == null || weather.isBlank() ? "Cultivation_Celestial_BloodMoon"
                        : weather,
                cfg.getWarningDurationMinutes(), 0f, false));
    }

    /** Pending assault waiting for the CelestialEventStartEvent bridge - set inside
     *  {@link #startTide}, consumed by {@link #onCelestialEventStart} or cleared
     *  when the celestial start is rejected. */
    private static volatile TideAssault pendingWarningAssault;

    /** True while {@link #startTide} is in the middle of calling
     *  {@link CelestialManager#startEventIfIdle}. The pre-event start listener
     *  uses this to allow the start the tide itself initiated and reject
     *  any other start of the tide event type. */
    private static volatile boolean expectingCelestialStart;

    /** Set when the celestial listeners are registered so repeated
     *  {@link #init} calls do not stack listeners. */
    private static volatile boolean listenersRegistered;

    /** Cancels any tide celestial start that was not initiated by {@link #startTide}. */
    private static void onPreCelestialEventStart(@Nonnull CelestialEvents.PreCelestialEventStartEvent event) {
        if (!BEAST_TIDE_ID.equals(event.type().id())) return;
        if (!expectingCelestialStart) {
            event.setCancelled(true);
        }
    }

    /** When the celestial event for the tide starts, promote
     *  {@link #pendingWarningAssault} to {@link #ACTIVE}, announce the warning
     *  and fire TideStart. */
    private static void onCelestialEventStart(@Nonnull CelestialEvents.CelestialEventStartEvent event) {
        if (!BEAST_TIDE_ID.equals(event.type().id())) return;
        TideAssault assault = pendingWarningAssault;
        pendingWarningAssault = null;
        if (assault == null) return;
        ACTIVE.put(assault.getId(), assault);
        announce(assault,
                assault.isAbode()
                        ? "server.cultivation.tide.playerMsg.warningAbode"
                        : "server.cultivation.tide.playerMsg.warningSect",
                Math.round(Cultivation.getTideConfig().get().getWarningDurationMinutes()));
        TideEvents.fireTideStart(new TideEvents.TideStartEvent(
                assault.getId(), assault.getWorldName(), assault.isAbode(),
                assault.getDisplayName(), assault.getWaveCount()));
    }

    /** When the tide celestial event ends, move the assault still in its warning
     *  phase into {@link TideAssault#enterWaves}. */
    private static void onCelestialEventEnd(@Nonnull CelestialEvents.CelestialEventEndEvent event) {
        if (!BEAST_TIDE_ID.equals(event.type().id())) return;
        for (TideAssault assault : ACTIVE.values()) {
            if (assault.getPhase() == TideAssault.Phase.WARNING) {
                // A sect assault with no member online is aborted instead of
                // entering waves with no defenders.
                if (!assault.isAbode() && !hasOnlineSectMember(assault)) {
                    assault.forceStop();
                } else {
                    assault.enterWaves();
                }
                break;
            }
        }
    }

    /**
     * Starts a tide against the given {@link TideTarget}, or a randomly selected
     * eligible target when none is given. Returns true when the celestial warning
     * event was started; false when tides are disabled, another assault is in its
     * warning phase, the concurrent-assault cap is reached, no target is found,
     * PreTideStart was cancelled, or CelestialManager rejected the start.
     *
     * The assault is registered as active only once the celestial state machine
     * fires its start event ({@link #onCelestialEventStart}).
     */
    public static synchronized boolean startTide(@Nullable Object targetHint, boolean forcedByAdmin) {
        TideConfig cfg = Cultivation.getTideConfig().get();
        if (!cfg.isTideEnabled()) return false;
        if (isAnyAssaultInWarning()) return false; // global single-warning gate
        if (activeNonWarningCount() >= Math.max(1, cfg.getMaxConcurrentAssaults())) return false;

        TideTarget target = targetHint instanceof TideTarget tt ? tt : selectTarget();
        if (target == null) return false;
        int waveCount = scaledWaveCount(target.abode(), cfg);
        // PreTideStart: external listeners may cancel or adjust the wave count.
        TideEvents.PreTideStartEvent preEvent = new TideEvents.PreTideStartEvent(
                target.worldName(), target.abode(), target.displayName(), waveCount);
        if (!TideEvents.firePreTideStart(preEvent)) return false;

        TideAssault assault = new TideAssault(
                UUID.randomUUID().toString(),
                target.worldName(), target.abode(),
                target.targetKey(), target.displayName(),
                target.anchorPosition(),
                Math.max(1, preEvent.waveCount()),
                cfg.getWaveSpacingSeconds(),
                cfg.getResolutionDelaySeconds(),
                parseSpawnConfigIds(cfg.getWaveSpawnConfigIds()),
                parseWaveScales(cfg.getWaveScaleMultipliers()),
                cfg.getBeaconMaxHealth(),
                cfg.getAssaultIntegrityMax());
        // Refresh the celestial type from current config before starting, so
        // edited tide settings (e.g. warning duration) apply to this tide.
        refreshType();
        CelestialEventType tideType = CelestialManager.getType(BEAST_TIDE_ID);
        if (tideType == null) return false;
        // Stage the pending assault; onCelestialEventStart picks it up.
        // expectingCelestialStart lets the pre-start listener allow this start.
        pendingWarningAssault = assault;
        expectingCelestialStart = true;
        boolean scheduled;
        try {
            scheduled = CelestialManager.startEventIfIdle(tideType, forcedByAdmin);
        } finally {
            expectingCelestialStart = false;
        }
        if (!scheduled) {
            pendingWarningAssault = null;
        }
        return scheduled;
    }

    /** Looks up a Sect by name and starts a tide against its hall. Requires a
     *  hall and an online member. Returns true when the warning was opened. */
    public static synchronized boolean startTideForSect(@Nonnull String sectName, boolean forcedByAdmin) {
        Sect sect = SectManager.getByName(sectName);
        if (sect == null || !sect.hasHall() || !hasOnlineMember(sect)) return false;
        Vector3d anchor = anchorAt(sect.getHallWorld(), sect.getHallChunkX(), sect.getHallChunkZ());
        if (anchor == null) return false;
        String key = "sect:" + sect.getName().toLowerCase(java.util.Locale.ROOT);
        return startTide(new TideTarget(sect.getHallWorld(), false, key, sect.getName(), anchor), forcedByAdmin);
    }

    /** Looks up a player's personal Dwelling and starts a tide against it.
     *  Returns true when the warning was opened. */
    public static synchronized boolean startTideForAbode(@Nonnull UUID playerUuid, boolean forcedByAdmin) {
        Dwelling dw = DwellingManager.getPersonal(playerUuid);
        if (dw == null) return false;
        Vector3d anchor = anchorAt(dw.getWorld(), dw.getChunkX(), dw.getChunkZ());
        if (anchor == null) return false;
        var entry = CultivationLeaderboard.get(playerUuid);
        String displayName = entry != null ? entry.username() : playerUuid.toString();
        String key = "uuid:" + playerUuid.toString().toLowerCase(java.util.Locale.ROOT);
        return startTide(new TideTarget(dw.getWorld(), true, key, displayName, anchor), forcedByAdmin);
    }

    /** Natural-occurrence hook: once the randomly chosen check time has passed,
     *  attempts a tide against a random eligible target and re-arms the next
     *  check, whether or not a tide started. */
    public static synchronized void maybeAutoStart() {
        TideConfig cfg = Cultivation.getTideConfig().get();
        if (!cfg.isTideEnabled()) return;
        if (System.currentTimeMillis() < nextAutoCheckAtMillis) return;
        startTide(null, false);
        armNextAutoCheck();
    }

    private static void armNextAutoCheck() {
        TideConfig cfg = Cultivation.getTideConfig().get();
        float minMin = Math.max(1f, Math.min(cfg.getIntervalMinMinutes(), cfg.getIntervalMaxMinutes()));
        float maxMin = Math.max(minMin, cfg.getIntervalMaxMinutes());
        float minutes = minMin + ThreadLocalRandom.current().nextFloat() * (maxMin - minMin);
        nextAutoCheckAtMillis = System.currentTimeMillis() + (long) (minutes * 60_000f);
    }

    /** Target selection: uniform random pick among Sect halls with an online
     *  member and sustained personal Abodes whose owner meets the realm floor.
     *  Skips targets on cooldown and targets already under assault. */
    @Nullable
    private static TideTarget selectTarget() {
        TideConfig cfg = Cultivation.getTideConfig().get();
        long now = System.currentTimeMillis();
        List<TideTarget> pool = new ArrayList<>();

        // Sects (when sects are enabled).
        if (Cultivation.getSectConfig().get().isSectsEnabled()) {
            for (Sect sect : SectManager.all()) {
                if (!sect.hasHall()) continue;
                if (!hasOnlineMember(sect)) continue;
                String key = "sect:" + sect.getName().toLowerCase(java.util.Locale.ROOT);
                if (isOnCooldown(key, now) || isAlreadyTargeted(key)) continue;
                Vector3d anchor = anchorAt(sect.getHallWorld(), sect.getHallChunkX(), sect.getHallChunkZ());
                if (anchor == null) continue;
                pool.add(new TideTarget(sect.getHallWorld(), false, key, sect.getName(), anchor));
            }
        }

        // Abodes (gated by sustained dwelling + owner realm floor).
        if (DwellingManager.isEnabled()) {
            for (Dwelling dw : DwellingManager.all()) {
                if (dw.isSect()) continue;
                if (!DwellingManager.isSustained(dw, now)) continue;
                UUID owner;
                try {
                    owner = UUID.fromString(dw.getOwnerUuid());
                } catch (IllegalArgumentException e) {
                    continue;
                }
                var entry = CultivationLeaderboard.get(owner);
                if (entry == null || entry.realmOrdinal() < cfg.getAbodeMinRealmOrdinal()) continue;
                String key = "uuid:" + dw.getOwnerUuid().toLowerCase(java.util.Locale.ROOT);
                if (isOnCooldown(key, now) || isAlreadyTargeted(key)) continue;
                Vector3d anchor = anchorAt(dw.getWorld(), dw.getChunkX(), dw.getChunkZ());
                if (anchor == null) continue;
                pool.add(new TideTarget(dw.getWorld(), true, key, entry.username(), anchor));
            }
        }

        if (pool.isEmpty()) return null;
        return pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
    }

    @Nullable
    private static Vector3d anchorAt(@Nonnull String worldName, int chunkX, int chunkZ) {
        World world = Universe.get().getWorld(worldName);
        if (world == null) return null;
        int blockX = ChunkUtil.minBlock(chunkX) + 16;
        int blockZ = ChunkUtil.minBlock(chunkZ) + 16;
        Integer y = ChunkGeometry.groundHeightAt(world, blockX, blockZ);
        if (y == null) return null;
        return new Vector3d(blockX + 0.5, y + 1.0, blockZ + 0.5);
    }

    private static boolean isAlreadyTargeted(@Nonnull String targetKey) {
        for (TideAssault a : ACTIVE.values()) {
            if (a.getTargetKey().equals(targetKey)) return true;
        }
        return false;
    }

    private static boolean isOnCooldown(@Nonnull String targetKey, long now) {
        TidesData.TargetState state = TARGET_STATES.get(targetKey);
        return state != null && state.isOnCooldown(now);
    }

    private static boolean hasOnlineMember(@Nonnull Sect sect) {
        for (String uuid : sect.getMemberUuids()) {
            try {
                var p = Universe.get().getPlayer(UUID.fromString(uuid));
                if (p != null && p.isValid()) return true;
            } catch (IllegalArgumentException ignored) {
            }
        }
        return false;
    }

    private static boolean hasOnlineSectMember(@Nonnull TideAssault assault) {
        Sect sect = SectManager.getByName(assault.getDisplayName());
        return sect != null && hasOnlineMember(sect);
    }

    /** Wave-count scaling: {@code abodeWaveCountScale} multiplies the configured
     *  wave count for abode targets. Sect targets use the raw config value. */
    private static int scaledWaveCount(boolean abode, @Nonnull TideConfig cfg) {
        if (!abode) return Math.max(1, cfg.getWaveCount());
        return Math.max(1, Math.round(cfg.getWaveCount() * cfg.getAbodeWaveCountScale()));
    }

    /** Parses the comma-separated spawn config-ID list; empty entries are dropped.
     *  A blank or entirely empty list falls back to a single empty-string id. */
    @Nonnull
    private static String[] parseSpawnConfigIds(@Nullable String csv) {
        if (csv == null || csv.isBlank()) return new String[]{""};
        List<String> ids = new ArrayList<>();
        for (String part : csv.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) ids.add(trimmed);
        }
        return ids.isEmpty() ? new String[]{""} : ids.toArray(new String[0]);
    }

    /** Parses {@code waveScaleMultipliers}; unparsable entries become 1.0, and
     *  a blank or wholly unparsable value falls back to {@code [1.0]}. */
    @Nonnull
    private static float[] parseWaveScales(@Nullable String csv) {
        if (csv == null || csv.isBlank()) return new float[]{1.0f};
        String[] parts = csv.split(",");
        float[] scales = new float[parts.length];
        boolean anyValid = false;
        for (int i = 0; i < parts.length; i++) {
            try {
                scales[i] = Float.parseFloat(parts[i].trim());
                anyValid = true;
            } catch (NumberFormatException e) {
                // per-entry fallback to natural scale rather than wholesale
                scales[i] = 1.0f;
            }
        }
        return anyValid ? scales : new float[]{1.0f};
    }

    /** Species-to-element mapping for tide beasts. */
    private static final Map<String, DaoElement> SPECIES_ELEMENTS = Map.ofEntries(
            Map.entry("Wolf_Black", DaoElement.VOID),
            Map.entry("Hyena", DaoElement.POISON),
            Map.entry("Raptor_Cave", DaoElement.WIND),
            Map.entry("Bear_Grizzly", DaoElement.EARTH),
            Map.entry("Fen_Stalker", DaoElement.WATER),
            Map.entry("Tiger_Sabertooth", DaoElement.METAL),
            Map.entry("Emberwulf", DaoElement.FIRE),
            Map.entry("Yeti", DaoElement.ICE),
            Map.entry("Rex_Cave", DaoElement.METAL),
            Map.entry("Lord_RexCave", DaoElement.METAL));

    /** Returns the {@link DaoElement} matching a species key, or null when
     *  the key is not recognized. */
    @Nullable
    public static DaoElement getSpeciesElement(@Nonnull String configId) {
        return SPECIES_ELEMENTS.get(configId);
    }

    /** Returns all active assaults whose target lives in the given world. */
    @Nonnull
    public static List<TideAssault> activeAssaultsForWorld(@Nonnull String worldName) {
        List<TideAssault> out = new ArrayList<>();
        for (TideAssault a : ACTIVE.values()) {
            if (a.getWorldName().equals(worldName)) out.add(a);
        }
        return out;
    }

    /** Snapshot of all active assaults. */
    @Nonnull
    public static List<TideAssault> activeAssaults() {
        return new ArrayList<>(ACTIVE.values());
    }

    @Nullable
    public static TideAssault getAssault(@Nonnull String assaultId) {
        return ACTIVE.get(assaultId);
    }

    /** Looks up the assault whose beacon owns the given entity ref in the given
     *  world. Returns null when no assault in that world has a matching beacon. */
    @Nullable
    public static TideAssault findAssaultByBeaconRef(@Nonnull String worldName, @Nonnull Ref<EntityStore> ref) {
        for (TideAssault a : activeAssaultsForWorld(worldName)) {
            TideBeacon beacon = a.getBeacon();
            if (beacon != null && beacon.getRef().getIndex() == ref.getIndex()) return a;
        }
        return null;
    }

    private static boolean isAnyAssaultInWarning() {
        for (TideAssault a : ACTIVE.values()) {
            if (a.getPhase() == TideAssault.Phase.WARNING) return true;
        }
        return false;
    }

    private static long activeNonWarningCount() {
        long count = 0;
        for (TideAssault a : ACTIVE.values()) {
            if (a.getPhase() != TideAssault.Phase.WARNING) count++;
        }
        return count;
    }

    /**
     * Registers a wave-beast breach against the assault's integrity. Each beast
     * ref is charged at most once; the cost scales with the beast's scale
     * multiplier raised to the configured exponent.
     *
     * Returns true when this breach dropped the assault to LOST, or when the
     * assault is already resolving as LOST.
     */
    public static synchronized boolean recordBreach(@Nonnull TideAssault assault, @Nonnull Ref<EntityStore> beastRef, float speciesScaleMultiplier) {
        if (assault.getPhase() != TideAssault.Phase.WAVES) {
            return assault.getPhase() == TideAssault.Phase.RESOLUTION
                    && assault.getResult() == TideAssault.Result.LOST;
        }
        if (!assault.markBreachedIfNew(beastRef.getIndex())) {
            // A beast that already breached (this exact ref) - no double charge.
            return false;
        }
        TideConfig cfg = Cultivation.getTideConfig().get();
        float safeScale = Math.max(1f, speciesScaleMultiplier);
        float loss = cfg.getBreachIntegrityCostBase()
                * (float) Math.pow(safeScale, cfg.getBreachIntegrityCostScaleExponent());
        boolean flipped = assault.applyIntegrityDamage(loss);
        if (flipped) {
            assault.enterResolution(TideAssault.Result.LOST);
        } else {
            announceBreach(assault);
        }
        return flipped;
    }

    /** Broadcasts a per-breach status update with the current integrity
     *  percentage to the defenders. */
    private static void announceBreach(@Nonnull TideAssault assault) {
        float maxIntegrity = assault.getMaxIntegrity();
        float pct = maxIntegrity > 0 ? (assault.getIntegrity() / maxIntegrity) * 100f : 0f;
        Message msg = Text.of("server.cultivation.tide.playerMsg.breach")
                .param("target", assault.getDisplayName())
                .param("percent", String.valueOf(Math.round(Math.max(0f, pct))));
        forEachDefender(assault, p -> p.sendMessage(msg));
    }

    /** Applies the assault's result: for Sect targets, WON grants the contribution
     *  reward to all members and LOST removes the configured penalty; LOST also
     *  applies the tier suppression. Reward, penalty and suppression are skipped
     *  when {@link TideEvents.PreTideResolveEvent} is cancelled; the retarget
     *  cooldown is always recorded. */
    public static synchronized void applyResolution(@Nonnull TideAssault assault) {
        TideAssault.Result result = assault.getResult();
        if (result == null) {
            // No result committed - just remove from active map.
            ACTIVE.remove(assault.getId());
            return;
        }
        TideConfig cfg = Cultivation.getTideConfig().get();
        TideEvents.PreTideResolveEvent preEvent = new TideEvents.PreTideResolveEvent(
                assault.getId(), result,
                cfg.getSuppressionTierSteps(),
                cfg.getSuppressionDurationMinutes(),
                cfg.getWinContributionReward());
        boolean granted = TideEvents.firePreTideResolve(preEvent);
        long now = System.currentTimeMillis();
        long regenerationAt = now + (long) (Math.max(0f, cfg.getRetargetCooldownMinutes()) * 60_000f);
        long suppressionUntil = 0L;
        int steps = 0;

        if (granted && !assault.isAbode()) {
            Sect sect = SectManager.getByName(assault.getDisplayName());
            if (sect != null) {
                if (result == TideAssault.Result.WON) {
                    if (preEvent.contributionReward() > 0) {
                        SectManager.addContributionToAllMembers(sect, preEvent.contributionReward());
                    }
                } else {
                    if (cfg.getLossContributionPenalty() > 0) {
                        SectManager.removeContributionFromAllMembers(sect, cfg.getLossContributionPenalty());
                    }
                }
            }
        }

        if (granted && result == TideAssault.Result.LOST) {
            steps = Math.max(0, preEvent.suppressionSteps());
            suppressionUntil = now + (long) (Math.max(0f, preEvent.suppressionDurationMinutes()) * 60_000f);
        }

        TARGET_STATES.put(assault.getTargetKey(),
                new TidesData.TargetState(assault.getTargetKey(), assault.getWorldName(),
                        suppressionUntil, steps, regenerationAt));
        persist();

        announce(assault,
                result == TideAssault.Result.WON
                        ? "server.cultivation.tide.playerMsg.resolvedWon"
                        : "server.cultivation.tide.playerMsg.resolvedLost", 0);
        TideEvents.fireTideResolve(new TideEvents.TideResolveEvent(
                assault.getId(), assault.getWorldName(), assault.isAbode(),
                assault.getDisplayName(), result));
        ACTIVE.remove(assault.getId());
    }

    /** Force-stops every active assault. Returns true when at least one assault
     *  was in flight. */
    public static synchronized boolean stopAll() {
        boolean any = false;
        for (TideAssault a : ACTIVE.values()) {
            a.forceStop();
            any = true;
        }
        return any;
    }

    /** Removes the assault from the active map. */
    public static synchronized void completeAssault(@Nonnull String assaultId) {
        ACTIVE.remove(assaultId);
    }

    /** @return the {@code tideLethal} config setting. */
    public static boolean isLethal() {
        return Cultivation.getTideConfig().get().isTideLethal();
    }

    /**
     * Clamps non-lethal damage so a single hit can never bring the health stat
     * below {@code min + 1}. Returns the amount that should apply to the
     * health stat; negative requests yield 0.
     */
    public static float capNonLethalDamage(@Nullable EntityStatMap statMap, float requestedDmg) {
        if (statMap == null) return Math.max(0f, requestedDmg);
        if (requestedDmg <= 0f) return Math.max(0f, requestedDmg);
        EntityStatValue health = statMap.get(DefaultEntityStatTypes.getHealth());
        if (health == null) return requestedDmg;
        float floorAvoidingDeath = health.get() - health.getMin() - 1f;
        return Math.min(requestedDmg, Math.max(0f, floorAvoidingDeath));
    }

    /**
     * Returns the suppressed hall vein tier when the Sect target is currently
     * suppressed, else {@code rawTier} unchanged.
     */
    public static int getEffectiveHallVeinTier(@Nonnull String sectName, int rawTier) {
        TidesData.TargetState state = TARGET_STATES.get("sect:" + sectName.toLowerCase(java.util.Locale.ROOT));
        if (state == null || !state.isSuppressed(System.currentTimeMillis())) return rawTier;
        return Math.max(0, rawTier - state.getSuppressionSteps());
    }

    /**
     * Returns the persisted {@link TidesData.TargetState} for this regional
     * target, or null if none.
     */
    @Nullable
    public static TidesData.TargetState getTargetState(@Nonnull String targetKey) {
        return TARGET_STATES.get(targetKey);
    }

    // ---------- helpers ----------

    private static void announce(@Nonnull TideAssault assault, @Nonnull String msgId, int minutes) {
        Message msg = Text.of(msgId)
                .param("target", assault.getDisplayName())
                .param("minutes", String.valueOf(Math.max(0, minutes)));
        forEachDefender(assault, p -> p.sendMessage(msg));
    }

    private static void forEachDefender(@Nonnull TideAssault assault, @Nonnull java.util.function.Consumer<PlayerRef> action) {
        if (assault.isAbode()) {
            String key = assault.getTargetKey().startsWith("uuid:") ? assault.getTargetKey().substring(5) : "";
            try {
                var owner = Universe.get().getPlayer(UUID.fromString(key));
                if (owner != null && owner.isValid()) action.accept(owner);
            } catch (IllegalArgumentException ignored) {
            }
            return;
        }
        Sect sect = SectManager.getByName(assault.getDisplayName());
        if (sect == null) return;
        for (String memberUuid : sect.getMemberUuids()) {
            try {
                var p = Universe.get().getPlayer(UUID.fromString(memberUuid));
                if (p != null && p.isValid()) action.accept(p);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    private static void persist() {
        if (dataFile == null) return;
        TidesData data = dataFile.get();
        data.setTargets(TARGET_STATES.values().toArray(new TidesData.TargetState[0]));
        dataFile.save();
    }

    /** Clears in-memory assault state and re-arms the auto-start check. */
    public static synchronized void clearAll() {
        ACTIVE.clear();
        pendingWarningAssault = null;
        expectingCelestialStart = false;
        armNextAutoCheck();
    }
}
