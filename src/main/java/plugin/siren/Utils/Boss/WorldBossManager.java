/*
 * Runs the single world-boss encounter through static state shared by scheduler ticks,
 * celestial-event listeners, system passes and admin commands. init sets the data file and
 * registers the listeners. maybeAutoStart or startBoss creates the encounter and starts the omen
 * event, and the end of that event makes the encounter active. tickEncounter then drives timeout
 * and relocation, while addContribution and markKilled feed it from combat. resolveVictory queues
 * rewards in the data file and delivers them on each player's world thread. completeEncounter
 * clears the current slot, and until then no new encounter can start.
 */
package plugin.siren.Utils.Boss;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.API.CelestialEvents;
import plugin.siren.API.WorldBossEvents;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Celestial.CelestialEventType;
import plugin.siren.Utils.Celestial.CelestialManager;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.WorldBossConfig;
import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Market.MarketCurrency;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.Text;

/**
 * The Calamity Beast: one encounter at a time. Its own scheduler ({@link #maybeAutoStart})
 * opens an omen (the {@code beast_omen} celestial event) near a random online player; when the
 * omen ends the beast becomes active and {@code WorldBossSystem} spawns it. While active it
 * relocates when nobody engages it, times out after Boss-Timeout-Minutes, and on its fall pays
 * Spirit Stones by each player's damage contribution (Boss-Reward-Contribution-Tiers), held in
 * {@link WorldBossData} for whoever cannot take them now.
 */
public final class WorldBossManager {

    /** CelestialManager id of the omen that precedes a beast. */
    public static final String OMEN_EVENT_ID = "beast_omen";

    /**
     * Fixed modifier key: applying the override again removes and replaces the earlier modifier
     * rather than stacking a second one.
     */
    private static final String HEALTH_OVERRIDE_KEY = "Cultivation_MaxHealthOverride";

    /** What one pass of an active encounter asks the system to do. */
    public enum TickResult { NONE, RELOCATED, TIMED_OUT }

    /**
     * The only live encounter. startBoss sets it, and it is cleared by completeEncounter, by init,
     * or by a failed omen start.
     */
    @Nullable
    private static volatile WorldBossEncounter current;
    /**
     * Wall-clock millis of the next scheduled attempt; zero means not armed yet.
     */
    private static volatile long nextAutoStartMillis;
    /**
     * True only while startBoss is inside its startEventIfIdle call. The pre-start listener
     * cancels any omen start made while it is false.
     */
    private static volatile boolean expectingOmenStart;
    /**
     * Keeps repeated init calls from registering the two celestial listeners more than once.
     */
    private static volatile boolean listenersRegistered;
    /**
     * Null until init; while null, no rewards are queued or delivered.
     */
    private static Config<WorldBossData> dataFile;

    private WorldBossManager() {}

    /**
     * Drops any encounter held from before and arms a fresh auto-start time, then registers the
     * omen type with the current config.
     */
    public static synchronized void init(@Nonnull Config<WorldBossData> file) {
        dataFile = file;
        current = null;
        armNextAutoStart();
        refreshOmenType();
        if (!listenersRegistered) {
            listenersRegistered = true;
            CelestialEvents.onPreCelestialEventStart(WorldBossManager::onPreCelestialEventStart);
            CelestialEvents.onCelestialEventEnd(WorldBossManager::onCelestialEventEnd);
        }
    }

    public static boolean isEnabled() {
        return config().isBossEnabled();
    }

    @Nullable
    public static WorldBossEncounter getCurrent() {
        return current;
    }

    /** Registers the omen celestial type from the current config (never in the random rotation). */
    public static void refreshOmenType() {
        WorldBossConfig cfg = config();
        // A null omen weather becomes an empty string; any other value is trimmed.
        String weather = cfg.getOmenWeather() == null ? "" : cfg.getOmenWeather().trim();
        CelestialManager.registerEventType(new CelestialEventType(OMEN_EVENT_ID,
                "server.cultivation.worldBoss.omen.name", weather, cfg.getOmenDurationMinutes(), 0f, false));
    }

    // ------------------------------------------------------------------ start / stop

    /** The scheduler: once the jittered wait has passed, tries to open an omen and re-arms. */
    public static synchronized void maybeAutoStart() {
        // Leaves the armed time alone while an encounter runs. If that time has passed by the end
        // of the encounter, the next pass starts another at once.
        if (!isEnabled() || current != null) return;
        if (nextAutoStartMillis == 0L) armNextAutoStart();
        if (System.currentTimeMillis() < nextAutoStartMillis) return;
        // Re-armed whether or not the start succeeded, so a failed attempt (e.g. nobody online)
        // waits a whole new interval.
        startBoss(false);
        armNextAutoStart();
    }

    /**
     * Starts a Calamity Beast near a random online player. {@code immediate} skips the omen and
     * makes the beast active at once (the admin trigger). False when disabled, one is already
     * running, nobody is online in a world that allows it, or the omen could not start.
     */
    public static synchronized boolean startBoss(boolean immediate) {
        if (!isEnabled() || current != null) return false;
        WorldBossConfig cfg = config();
        // Role ids are parsed from config on every start, so edits take effect without a restart.
        List<String> roles = roleIds(cfg);
        if (roles.isEmpty()) return false;
        PlayerRef anchor = pickAnchor();
        if (anchor == null) return false;
        World world = Universe.get().getWorld(anchor.getWorldUuid());
        if (world == null) return false;
        // Position is chosen around the anchor player's current location, in the anchor's world.
        Vector3d position = pickPosition(world, anchor.getTransform().getPosition(), cfg);
        String roleId = roles.get(ThreadLocalRandom.current().nextInt(roles.size()));
        WorldBossEncounter encounter = new WorldBossEncounter(UUID.randomUUID().toString(), world.getName(), roleId, position);

        // The admin path skips the celestial event entirely and becomes ACTIVE straight away.
        if (immediate) {
            encounter.enterActive();
            current = encounter;
            announce("server.cultivation.worldBoss.playerMsg.appeared", encounter);
            return true;
        }
        // Re-registered before the lookup so the omen uses the current weather and duration.
        refreshOmenType();
        CelestialEventType omen = CelestialManager.getType(OMEN_EVENT_ID);
        if (omen == null) return false;
        // current and the permission flag are set before the start call. The finally block clears
        // the flag even if the call throws.
        current = encounter;
        expectingOmenStart = true;
        boolean started;
        try {
            started = CelestialManager.startEventIfIdle(omen, false);
        } finally {
            expectingOmenStart = false;
        }
        // The omen did not start (for instance another celestial event is active), so the slot is
        // freed for a later attempt.
        if (!started) {
            current = null;
            return false;
        }
        announce("server.cultivation.worldBoss.playerMsg.omen", encounter);
        return true;
    }

    /** Admin stop: marks the current encounter force-stopped; WorldBossSystem tears it down. */
    public static synchronized boolean stopCurrent() {
        WorldBossEncounter encounter = current;
        // Returns false when there is nothing to stop, the encounter is already resolving, or it
        // was already stopped.
        if (encounter == null || encounter.getPhase() == WorldBossEncounter.Phase.RESOLUTION
                || encounter.isForceStopped()) return false;
        // Force-stop is set before ending the omen, so the event-end listener sees the flag and
        // does not turn the encounter active.
        encounter.forceStop();
        if (!encounter.isBossSpawned()) {
            // Nothing in the world yet: end the omen and the encounter now.
            CelestialEventType active = CelestialManager.active();
            // Ends the active celestial event only when it is the omen, leaving any other event
            // running.
            if (active != null && OMEN_EVENT_ID.equals(active.id())) CelestialManager.endActiveEvent(true);
            encounter.enterResolution();
            completeEncounter(encounter.getId());
        } else {
            // With a body spawned, current is not cleared here; the encounter stays held until
            // completeEncounter runs for its id.
            encounter.enterResolution();
        }
        announce("server.cultivation.worldBoss.playerMsg.stopped", encounter);
        return true;
    }

    private static void onPreCelestialEventStart(@Nonnull CelestialEvents.PreCelestialEventStartEvent event) {
        // Cancels every omen start except the one made inside startBoss.
        if (OMEN_EVENT_ID.equals(event.type().id()) && !expectingOmenStart) event.setCancelled(true);
    }

    /** The omen ran out: the beast comes. */
    private static synchronized void onCelestialEventEnd(@Nonnull CelestialEvents.CelestialEventEndEvent event) {
        if (!OMEN_EVENT_ID.equals(event.type().id())) return;
        WorldBossEncounter encounter = current;
        // Ignored when nothing is waiting in OMEN (already active through the immediate path, or
        // resolved) or when it was force-stopped.
        if (encounter == null || encounter.getPhase() != WorldBossEncounter.Phase.OMEN || encounter.isForceStopped()) return;
        encounter.enterActive();
        announce("server.cultivation.worldBoss.playerMsg.appeared", encounter);
    }

    // ------------------------------------------------------------------ active encounter

    /**
     * One pass of an active, spawned encounter: counts its time, resolves a fallen beast, asks
     * for a relocation when nobody engaged it since the last check, and times it out.
     */
    @Nonnull
    public static synchronized TickResult tickEncounter(@Nonnull WorldBossEncounter encounter, float dt) {
        // Omen and resolved encounters neither count time nor time out.
        if (encounter.getPhase() != WorldBossEncounter.Phase.ACTIVE) return TickResult.NONE;
        // A kill is checked before time is added, so a beast killed in the same pass as its
        // deadline still counts as a victory.
        if (encounter.isKilled()) {
            resolveVictory(encounter);
            return TickResult.NONE;
        }
        WorldBossConfig cfg = config();
        encounter.advance(dt);
        // Timeout minutes are floored at 1, e.g. 30 minutes gives 1800 seconds. This method only
        // reports the timeout and leaves resolving it to the caller.
        if (encounter.activeElapsedSeconds() >= Math.max(1f, cfg.getTimeoutMinutes()) * 60f) {
            return TickResult.TIMED_OUT;
        }
        // The check interval is floored at 1 second. The counter is reset on every check, whether
        // or not a relocation follows.
        if (encounter.sinceRelocationCheck() >= Math.max(1f, cfg.getRelocationCheckSeconds())) {
            encounter.resetRelocationCheck();
            // Contributions are never cleared, so once anyone has damaged the beast it never
            // relocates again.
            if (encounter.getContributions().isEmpty()) {
                // With a maximum of 3, the fourth idle check ends the encounter. A negative
                // maximum counts as 0, so the first idle check times out.
                if (encounter.getRelocations() >= Math.max(0, cfg.getMaxRelocations())) return TickResult.TIMED_OUT;
                World world = Universe.get().getWorld(encounter.getWorldName());
                // A missing world or an empty world means no move this check; the pass returns
                // NONE.
                PlayerRef anchor = world == null ? null : pickAnchorIn(world);
                if (anchor != null) {
                    encounter.setPosition(pickPosition(world, anchor.getTransform().getPosition(), cfg));
                    encounter.countRelocation();
                    announce("server.cultivation.worldBoss.playerMsg.relocated", encounter);
                    return TickResult.RELOCATED;
                }
            }
        }
        return TickResult.NONE;
    }

    /** Credits {@code amount} damage on the current beast to {@code player}. */
    public static void addContribution(@Nonnull String encounterId, @Nonnull UUID player, float amount) {
        // Not synchronized: it reads the volatile current once. Damage credited against an older
        // encounter id, or outside ACTIVE, is dropped.
        WorldBossEncounter encounter = current;
        if (encounter == null || !encounter.getId().equals(encounterId)
                || encounter.getPhase() != WorldBossEncounter.Phase.ACTIVE) return;
        encounter.addContribution(player, amount);
    }

    /** The beast's body died; the next pass resolves the win. */
    public static void markKilled(@Nonnull String encounterId) {
        WorldBossEncounter encounter = current;
        // Only sets the flag; the next tickEncounter pass runs resolveVictory.
        if (encounter != null && encounter.getId().equals(encounterId)) encounter.markKilled();
    }

    /** The beast fell: queue each contributor's reward, pay those online, announce. */
    public static synchronized void resolveVictory(@Nonnull WorldBossEncounter encounter) {
        // The phase guard makes a second call a no-op, so rewards are queued once per encounter.
        if (encounter.getPhase() == WorldBossEncounter.Phase.RESOLUTION) return;
        encounter.enterResolution();
        List<int[]> tiers = parseTiers(config().getRewardContributionTiers());
        long now = System.currentTimeMillis();
        List<UUID> rewarded = new ArrayList<>();
        // With no data file, nothing is queued or delivered, but the defeat event and announcement
        // still happen.
        if (dataFile != null) {
            for (Map.Entry<UUID, Float> entry : encounter.getContributions().entrySet()) {
                int reward = rewardFor(tiers, entry.getValue());
                // Contributors below the lowest tier threshold get nothing and are not sent a
                // delivery.
                if (reward <= 0) continue;
                dataFile.get().addPendingReward(new WorldBossData.PendingReward(
                        entry.getKey().toString(), encounter.getId(), reward, now));
                rewarded.add(entry.getKey());
            }
            // Saved once after every reward is queued, so a failed delivery later still leaves the
            // reward stored.
            dataFile.save();
        }
        Cultivation.LOGGER.atInfo().log("Calamity Beast %s fell (contributors=%d).",
                encounter.getId(), encounter.getContributions().size());
        WorldBossEvents.fireWorldBossDefeated(new WorldBossEvents.WorldBossDefeatedEvent(
                encounter.getId(), encounter.getWorldName(), encounter.getRoleId(), Map.copyOf(encounter.getContributions())));
        announce("server.cultivation.worldBoss.playerMsg.defeated", encounter);
        // Players not found online or in a loaded world are skipped; their rewards stay queued in
        // the data file.
        for (UUID uuid : rewarded) {
            PlayerRef player = Universe.get().getPlayer(uuid);
            World world = player == null || !player.isValid() ? null : Universe.get().getWorld(player.getWorldUuid());
            if (world == null) continue;
            world.execute(() -> {
                // The player is looked up again inside the world task because they may have left
                // or moved before it runs.
                PlayerRef live = Universe.get().getPlayer(uuid);
                Ref<EntityStore> ref = live == null ? null : live.getReference();
                if (ref != null && ref.isValid()) deliverPendingRewards(ref.getStore(), ref, uuid);
            });
        }
        // Clears current only after queueing, the defeat event and the announcement.
        completeEncounter(encounter.getId());
    }

    public static synchronized void resolveTimeout(@Nonnull WorldBossEncounter encounter) {
        resolveDeparted(encounter);
    }

    public static synchronized void resolveVanished(@Nonnull WorldBossEncounter encounter) {
        resolveDeparted(encounter);
    }

    /**
     * Announces only when not already resolving, e.g. not after a force stop, but always frees the
     * slot.
     */
    private static void resolveDeparted(@Nonnull WorldBossEncounter encounter) {
        if (encounter.getPhase() != WorldBossEncounter.Phase.RESOLUTION) {
            encounter.enterResolution();
            announce("server.cultivation.worldBoss.playerMsg.departed", encounter);
        }
        completeEncounter(encounter.getId());
    }

    /** Forgets the encounter once it is over. */
    public static synchronized void completeEncounter(@Nonnull String encounterId) {
        WorldBossEncounter encounter = current;
        // Clears only on a matching id, so a late call for an older encounter cannot drop a newer
        // one.
        if (encounter != null && encounter.getId().equals(encounterId)) current = null;
    }

    /** Sets the stat map's maximum health to {@code maxHealth} (a keyed bound modifier) and fills it. */
    public static void applyMaxHealthOverride(@Nonnull EntityStatMap statMap, float maxHealth) {
        int health = DefaultEntityStatTypes.getHealth();
        // Removed first so getMax reflects the base maximum; a maxHealth of zero or less leaves
        // the override simply removed.
        statMap.removeModifier(health, HEALTH_OVERRIDE_KEY);
        EntityStatValue value = statMap.get(health);
        if (value == null || maxHealth <= 0f) return;
        // The additive delta lifts the base to the target, e.g. a base of 100 and a target of 5000
        // gives +4900.
        statMap.putModifier(health, HEALTH_OVERRIDE_KEY, new StaticModifier(Modifier.ModifierTarget.MAX,
                StaticModifier.CalculationType.ADDITIVE, maxHealth - value.getMax()));
        // Fills current health to the new maximum.
        statMap.maximizeStatValue(health);
    }

    /** Pays every reward held for the player (Spirit Stones, hotbar then storage); what does not fit stays held. */
    public static synchronized int deliverPendingRewards(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                         @Nonnull Ref<EntityStore> ref, @Nonnull UUID uuid) {
        if (dataFile == null) return 0;
        // All held rewards are taken out at once; those that cannot be granted are put back one by
        // one.
        List<WorldBossData.PendingReward> rewards = dataFile.get().drainRewardsFor(uuid.toString());
        if (rewards.isEmpty()) return 0;
        int granted = 0;
        int total = 0;
        boolean failed = false;
        for (WorldBossData.PendingReward reward : rewards) {
            // A non-positive amount is dropped for good: it was drained and is not re-added.
            if (reward.getAmount() <= 0) continue;
            if (grantSpiritStones(accessor, ref, reward.getAmount())) {
                granted++;
                total += reward.getAmount();
            } else {
                failed = true;
                dataFile.get().addPendingReward(reward);
            }
        }
        // Saved whenever anything was drained, so both grants and re-queued failures reach the
        // data file.
        dataFile.save();
        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef != null && playerRef.isValid()) {
            if (total > 0) {
                playerRef.sendMessage(Text.of("server.cultivation.worldBoss.playerMsg.rewardDelivered")
                        .param("amount", String.valueOf(total)));
            }
            if (failed) playerRef.sendMessage(Text.of("server.cultivation.worldBoss.playerMsg.rewardFailed"));
        }
        // Returns how many rewards were granted, not the number of stones.
        return granted;
    }

    // ------------------------------------------------------------------ helpers

    private static boolean grantSpiritStones(@Nonnull ComponentAccessor<EntityStore> accessor,
                                             @Nonnull Ref<EntityStore> ref, int amount) {
        // The whole amount goes into one stack. It is offered to the hotbar first and then the
        // same stack to storage; false if neither takes it.
        ItemStack stack = new ItemStack(MarketCurrency.SPIRIT_STONE_ITEM_ID, amount);
        InventoryComponent.Hotbar hotbar = accessor.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
        if (hotbar != null && MarketCurrency.grantItem(hotbar.getInventory(), stack)) return true;
        InventoryComponent.Storage storage = accessor.getComponent(ref, InventoryComponent.Storage.getComponentType());
        return storage != null && MarketCurrency.grantItem(storage.getInventory(), stack);
    }

    /** A random online player in a world that allows a beast, or null. */
    @Nullable
    private static PlayerRef pickAnchor() {
        // Players are skipped when their world is unknown or is a heavenly or sea world.
        List<PlayerRef> candidates = new ArrayList<>();
        for (PlayerRef player : Universe.get().getPlayers()) {
            if (player == null || !player.isValid()) continue;
            World world = Universe.get().getWorld(player.getWorldUuid());
            if (world == null || HeavenlyRealmManager.isHeavenlyWorld(world.getName())
                    || SeaOfConsciousnessManager.isSeaWorld(world.getName())) continue;
            candidates.add(player);
        }
        return candidates.isEmpty() ? null : candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
    }

    @Nullable
    private static PlayerRef pickAnchorIn(@Nonnull World world) {
        // The world's list is copied before filtering so the world's own collection is not
        // modified.
        List<PlayerRef> players = new ArrayList<>(world.getPlayerRefs());
        players.removeIf(p -> p == null || !p.isValid());
        return players.isEmpty() ? null : players.get(ThreadLocalRandom.current().nextInt(players.size()));
    }

    /** A point between the spawn radii of {@code around}, on the ground when its chunk is loaded. */
    @Nonnull
    private static Vector3d pickPosition(@Nonnull World world, @Nonnull Vector3d around, @Nonnull WorldBossConfig cfg) {
        // Radii are put in order and clamped at zero, e.g. a minimum of 40 and maximum of 20 give
        // lo 20 and hi 40; -5 and 10 give 0 and 10.
        int lo = Math.max(0, Math.min(cfg.getSpawnMinRadiusBlocks(), cfg.getSpawnMaxRadiusBlocks()));
        int hi = Math.max(lo, Math.max(cfg.getSpawnMinRadiusBlocks(), cfg.getSpawnMaxRadiusBlocks()));
        // The radius is uniform between lo and hi, and the angle covers the full circle.
        double radius = lo + ThreadLocalRandom.current().nextDouble() * (hi - lo);
        double angle = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
        // Floored to block coordinates; the result is centered in the block with +0.5.
        int x = (int) Math.floor(around.x + Math.cos(angle) * radius);
        int z = (int) Math.floor(around.z + Math.sin(angle) * radius);
        Integer ground = ChunkGeometry.groundHeightAt(world, x, z);
        // When the ground height is unknown (null), the anchor's own y is kept; otherwise one
        // above the ground.
        double y = ground == null ? around.y : ground + 1.0;
        return new Vector3d(x + 0.5, y, z + 0.5);
    }

    @Nonnull
    private static List<String> roleIds(@Nonnull WorldBossConfig cfg) {
        List<String> ids = new ArrayList<>();
        String raw = cfg.getRoleIds();
        if (raw == null) return ids;
        // Blank entries are skipped and the others trimmed, e.g. "a, ,b" gives [a, b].
        for (String id : raw.split(",")) {
            if (!id.isBlank()) ids.add(id.trim());
        }
        return ids;
    }

    /** {@code "threshold:reward,..."} sorted by threshold; malformed parts are skipped. */
    @Nonnull
    private static List<int[]> parseTiers(@Nullable String csv) {
        List<int[]> tiers = new ArrayList<>();
        if (csv == null) return tiers;
        for (String part : csv.split(",")) {
            // Each part must be exactly one threshold and one reward, e.g. "100:5, 500:20" gives
            // [[100,5],[500,20]]; parts with a non-number are skipped.
            String[] halves = part.trim().split(":");
            if (halves.length != 2) continue;
            try {
                tiers.add(new int[]{Integer.parseInt(halves[0].trim()), Integer.parseInt(halves[1].trim())});
            } catch (NumberFormatException ignored) {
            }
        }
        // Sorted ascending because rewardFor stops at the first threshold it does not reach.
        tiers.sort((a, b) -> Integer.compare(a[0], b[0]));
        return tiers;
    }

    private static int rewardFor(@Nonnull List<int[]> ascendingTiers, float contribution) {
        int reward = 0;
        for (int[] tier : ascendingTiers) {
            // Gives the reward of the highest threshold met, e.g. with tiers 100:5 and 500:20 a
            // contribution of 320 gives 5, and 50 gives 0.
            if (contribution >= tier[0]) reward = tier[1];
            else break;
        }
        return reward;
    }

    private static void armNextAutoStart() {
        WorldBossConfig cfg = config();
        // The lower bound is floored at 1 minute. If the maximum is below the minimum, both bounds
        // become the maximum, e.g. 60 and 30 always give 30 minutes.
        float lo = Math.max(1f, Math.min(cfg.getIntervalMinMinutes(), cfg.getIntervalMaxMinutes()));
        float hi = Math.max(lo, cfg.getIntervalMaxMinutes());
        float minutes = lo + ThreadLocalRandom.current().nextFloat() * (hi - lo);
        // The wait is uniform between the bounds, e.g. 30 and 60 give 30 to 60 minutes, then
        // converted to millis.
        nextAutoStartMillis = System.currentTimeMillis() + (long) (minutes * 60_000f);
    }

    private static void announce(@Nonnull String key, @Nonnull WorldBossEncounter encounter) {
        Vector3d pos = encounter.getPosition();
        // Sent to every valid online player in every world, with x and z rounded to whole blocks.
        for (PlayerRef player : Universe.get().getPlayers()) {
            if (player == null || !player.isValid()) continue;
            player.sendMessage(Text.of(key)
                    .param("world", encounter.getWorldName())
                    .param("x", String.valueOf(Math.round(pos.x)))
                    .param("z", String.valueOf(Math.round(pos.z))));
        }
    }

    @Nonnull
    private static WorldBossConfig config() {
        // Read fresh on each call, so config reloads apply the next time it is used.
        return Cultivation.getWorldBossConfig().get();
    }
}
