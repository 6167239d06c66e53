package plugin.siren.Utils.Rival;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import it.unimi.dsi.fastutil.Pair;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3dc;

import plugin.siren.API.RivalEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.RivalCultivatorComponent;
import plugin.siren.Utils.Boss.WorldBossManager;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.RivalConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Manual.ManualManager;
import plugin.siren.Utils.Market.MarketCurrency;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.Text;

/**
 * Spawns rogue-cultivator world events and resolves their outcomes.
 *
 * <p>Behavior:
 * <ul>
 *   <li>Roll an anchor player (random among players currently in this world);
 *       place the rival on the ground within the configured chunk-radius ring
 *       around that player.</li>
 *   <li>The rival NPC uses the {@code Cultivation_RivalCultivator} role.</li>
 *   <li>When a player challenges the rival, the encounter transitions
 *       to {@link RivalEncounter.Phase#CHALLENGED}.</li>
 *   <li>Roaming rivals older than the configured lifetime are removed
 *       without reward.</li>
 * </ul>
 *
 * <p>Live encounters are kept in {@link #ENCOUNTERS}, keyed by the encounter UUID
 * string stored in the rival's {@code RivalCultivatorComponent}.
 */
public final class RivalManager {
    private RivalManager() {}

    /** Live encounters keyed by encounter UUID string. */
    private static final Map<String, RivalEncounter> ENCOUNTERS = new ConcurrentHashMap<>();

    /** Per-world, absolute "next spawn due" wall-clock time in millis. */
    private static final Map<String, Long> NEXT_SPAWN_DUE_MILLIS = new ConcurrentHashMap<>();

    /** Maximum number of attempts to find a valid ground position before giving up for the tick. */
    private static final int MAX_PLACEMENT_ATTEMPTS = 6;

    // ----------------------------------------------------------------------
    // Tick — drives spawn cadence per world.
    // ----------------------------------------------------------------------

    /**
     * Drives expiry sweeps and spawn cadence for one world.
     *
     * @param store      the entity store for {@code world}
     * @param world      active world this tick is running for
     * @param nowMillis  current wall-clock time, sourced by the caller
     */
    public static void tick(@Nonnull Store<EntityStore> store,
                            @Nonnull World world,
                            long nowMillis) {
        if (!isEnabled()) return;
        RivalConfig config = Cultivation.getRivalConfig().get();

        String worldName = world.getName();
        if (HeavenlyRealmManager.isHeavenlyWorld(worldName)) return;
        if (SeaOfConsciousnessManager.isSeaWorld(worldName)) return;

        sweepExpired(store, worldName, nowMillis, config);

        // The first spawn in a world is due at a random point between now and one full interval
        // later. Later spawns wait a full interval, set by scheduleNextSpawn.
        long dueAt = NEXT_SPAWN_DUE_MILLIS.computeIfAbsent(worldName,
                k -> nowMillis + ThreadLocalRandom.current().nextLong(0L, intervalMillis(config) + 1L));
        if (nowMillis < dueAt) return;

        // RESOLVED encounters are removed from ENCOUNTERS, so this counts ROAMING and CHALLENGED
        // ones. A negative cap is clamped to 0, and a cap of 0 blocks every spawn.
        if (concurrentRoamingCount(worldName) >= Math.max(0, config.getRivalMaxConcurrentPerWorld())) {
            // At cap — check again next interval rather than busy-spinning.
            scheduleNextSpawn(worldName, nowMillis, config);
            return;
        }

        Collection<PlayerRef> online = world.getPlayerRefs();
        // The due time is left in place, so spawning is retried every tick until a player is
        // present.
        if (online.isEmpty()) return; // no candidates — try again next tick.

        trySpawn(store, world, worldName, online, nowMillis, config);
        // The next spawn is scheduled whether or not trySpawn placed a rival. A failed placement
        // waits a full interval.
        scheduleNextSpawn(worldName, nowMillis, config);
    }

    private static void scheduleNextSpawn(@Nonnull String worldName, long nowMillis, @Nonnull RivalConfig config) {
        NEXT_SPAWN_DUE_MILLIS.put(worldName, nowMillis + intervalMillis(config));
    }

    private static long intervalMillis(@Nonnull RivalConfig config) {
        // Min and max may be given in either order. Equal bounds give a fixed interval.
        float lo = Math.min(config.getRivalSpawnIntervalMinMinutes(), config.getRivalSpawnIntervalMaxMinutes());
        float hi = Math.max(config.getRivalSpawnIntervalMinMinutes(), config.getRivalSpawnIntervalMaxMinutes());
        float minutes = lo >= hi ? hi : lo + ThreadLocalRandom.current().nextFloat() * (hi - lo);
        // Example: min 2 and max 5 gives 120000 to 300000 ms. Anything under half a minute,
        // including 0, is raised to 30000 ms.
        return (long) (Math.max(0.5f, minutes) * 60_000.0);
    }

    private static int concurrentRoamingCount(@Nonnull String worldName) {
        int n = 0;
        for (RivalEncounter enc : ENCOUNTERS.values()) {
            if (enc.getWorldName().equals(worldName) && enc.getPhase() != RivalEncounter.Phase.RESOLVED) n++;
        }
        return n;
    }

    // ----------------------------------------------------------------------
    // Lifecycle ticks
    // ----------------------------------------------------------------------

    private static void sweepExpired(@Nonnull Store<EntityStore> store,
                                     @Nonnull String worldName,
                                     long nowMillis,
                                     @Nonnull RivalConfig config) {
        long lifetimeMillis = (long) (Math.max(0f, config.getRivalLifetimeMinutes()) * 60_000.0);
        // A lifetime of zero or less turns expiry off, so roaming rivals stay until challenged or
        // cleared.
        if (lifetimeMillis <= 0L) return;
        // resolveNoContest removes entries while this loop runs. ConcurrentHashMap's iterator
        // allows that and does not throw.
        for (RivalEncounter enc : ENCOUNTERS.values()) {
            if (!enc.getWorldName().equals(worldName)) continue;
            // Only ROAMING rivals expire here. A CHALLENGED encounter stays tracked until
            // resolveWin or resolveNoContest is called.
            if (enc.getPhase() != RivalEncounter.Phase.ROAMING) continue;
            if (nowMillis - enc.getSpawnedAtMillis() < lifetimeMillis) continue;
            Ref<EntityStore> npcRef = enc.getNpcRef();
            // The encounter is resolved even when the entity is already gone, so a stale entry
            // does not keep counting toward the per-world cap.
            if (npcRef.isValid()) {
                // Despawn the rival (remove entity from world, no reward or anything else given for it).
                store.removeEntity(npcRef, RemoveReason.REMOVE);
            }
            resolveNoContest(enc, RivalEncounter.Result.DESPAWNED);
        }
    }

    private static void trySpawn(@Nonnull Store<EntityStore> store,
                                 @Nonnull World world,
                                 @Nonnull String worldName,
                                 @Nonnull Collection<PlayerRef> online,
                                 long nowMillis,
                                 @Nonnull RivalConfig config) {
        // Pick one anchor player at random — the rival spawns near them.
        PlayerRef anchor = pickRandom(online);
        Ref<EntityStore> anchorEntity = anchor.getReference();
        if (anchorEntity == null || !anchorEntity.isValid()) return;

        TransformComponent anchorTransform = store.getComponent(anchorEntity, TransformComponent.getComponentType());
        if (anchorTransform == null) return;
        Vector3dc anchorPos = anchorTransform.getPosition();

        int minRadius = Math.min(config.getRivalSpawnAnchorMinRadiusChunks(),
                config.getRivalSpawnAnchorMaxRadiusChunks());
        int maxRadius = Math.max(config.getRivalSpawnAnchorMinRadiusChunks(),
                config.getRivalSpawnAnchorMaxRadiusChunks());
        for (int attempt = 0; attempt < MAX_PLACEMENT_ATTEMPTS; attempt++) {
            // Uniform sample across the [minRadius, maxRadius] chunk ring.
            int radiusChunks = minRadius >= maxRadius
                    ? maxRadius
                    : minRadius + ThreadLocalRandom.current().nextInt((maxRadius - minRadius) + 1);
            int radiusBlocks = radiusChunks * ChunkUtil.SIZE;
            double angle = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
            // Math.floor keeps negative coordinates on the correct block. A plain int cast would
            // round toward zero.
            int blockX = (int) Math.floor(anchorPos.x() + Math.cos(angle) * radiusBlocks);
            int blockZ = (int) Math.floor(anchorPos.z() + Math.sin(angle) * radiusBlocks);
            Integer groundY = ChunkGeometry.groundHeightAt(world, blockX, blockZ);
            // No ground here, so another angle and radius are tried. After MAX_PLACEMENT_ATTEMPTS
            // misses, nothing spawns until the next due time.
            if (groundY == null) continue;
            // Adding 0.5 centres the NPC on the block. Adding 1 puts its feet on top of the ground
            // block rather than inside it.
            spawnAt(store, worldName, new Vector3d(blockX + 0.5, groundY + 1.0, blockZ + 0.5), config);
            return;
        }
    }

    private static void spawnAt(@Nonnull Store<EntityStore> store,
                                @Nonnull String worldName,
                                @Nonnull Vector3d position,
                                @Nonnull RivalConfig config) {
        Pair<Ref<EntityStore>, INonPlayerCharacter> pair = NPCPlugin.get().spawnNPC(
                store,
                "Cultivation_RivalCultivator",
                null,
                position,
                new Rotation3f()
        );
        if (pair == null) return;
        Ref<EntityStore> npcRef = pair.first();
        // If the spawn fails, no encounter is recorded, so the world's count is unchanged.
        if (npcRef == null || !npcRef.isValid()) return;
        store.ensureComponent(npcRef, EntityStore.REGISTRY.getNonSerializedComponentType());
        // Tag the NPC with a fresh encounter id so the encounter can be looked up from the entity later.
        String encounterId = UUID.randomUUID().toString();
        ComponentType<EntityStore, RivalCultivatorComponent> tagType =
                RivalCultivatorComponent.getComponentType();
        // The tag is written before the ENCOUNTERS entry exists. Until then, getEncounterForNpc on
        // this entity returns null.
        store.putComponent(npcRef, tagType, new RivalCultivatorComponent(encounterId));

        // Apply the configured max-health override directly.
        EntityStatMap statMap = store.getComponent(npcRef, EntityStatMap.getComponentType());
        // Without an EntityStatMap the NPC keeps its role's default health.
        if (statMap != null) {
            WorldBossManager.applyMaxHealthOverride(statMap, config.getRivalMaxHealth());
        }

        // Track for sweeps and lookups.
        ENCOUNTERS.put(encounterId, new RivalEncounter(encounterId, worldName, npcRef));
    }

    @Nonnull
    private static PlayerRef pickRandom(@Nonnull Collection<PlayerRef> players) {
        // nextInt throws on a size of 0. tick only calls trySpawn after checking the collection is
        // non-empty.
        int target = ThreadLocalRandom.current().nextInt(players.size());
        int i = 0;
        for (PlayerRef p : players) {
            if (i++ == target) return p;
        }
        // This is reached only if the collection shrank during iteration.
        return players.iterator().next();
    }

    // ----------------------------------------------------------------------
    // Challenge / resolution
    // ----------------------------------------------------------------------

    /**
     * Transitions {@code ROAMING → CHALLENGED} for the matching encounter after firing
     * {@code PreRivalChallengeEvent}, which can decline the challenge.
     *
     * @return {@code true} if the challenge was accepted; {@code false} otherwise.
     */
    public static boolean challenge(@Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> npcRef,
                                    @Nonnull PlayerRef challengerPlayerRef) {
        if (!isEnabled()) return false;
        RivalEncounter enc = getEncounterForNpc(store, npcRef);
        if (enc == null) return false;
        // A rival that is already challenged or resolved cannot be challenged again. A second
        // challenger gets false.
        if (enc.getPhase() != RivalEncounter.Phase.ROAMING) return false;

        UUID challengerUuid = challengerPlayerRef.getUuid();
        RivalEvents.PreRivalChallengeEvent evt =
                new RivalEvents.PreRivalChallengeEvent(enc.getId(), challengerUuid, npcRef);
        // The event is fired before any state change. A veto leaves the encounter ROAMING and
        // still open to challenge.
        if (!RivalEvents.firePreRivalChallenge(evt)) return false;

        // enterChallenged can still refuse the change after the event has allowed it. In that case
        // no message is sent.
        if (!enc.enterChallenged(challengerUuid)) return false;

        challengerPlayerRef.sendMessage(Text.of("server.cultivation.rival.playerMsg.challenged"));
        return true;
    }

    /**
     * Resolve a challenge as a player win. Pays out configured rewards
     * (qi if configured, manual + material rolled per their config) and removes
     * the encounter from tracking. Idempotent — fires the event only once.
     */
    public static void resolveWin(@Nonnull Store<EntityStore> store,
                                  @Nonnull RivalEncounter encounter,
                                  @Nonnull Ref<EntityStore> winnerRef,
                                  @Nonnull PlayerRef winnerPlayerRef) {
        // The phase is set and the entry removed before any payout, so a nested or repeated call
        // returns here and pays nothing twice.
        if (encounter.getPhase() == RivalEncounter.Phase.RESOLVED) return;   // idempotent
        encounter.enterResolution(RivalEncounter.Result.WON);
        ENCOUNTERS.remove(encounter.getId());

        RivalConfig config = Cultivation.getRivalConfig().get();

        // --- Reward qi ---
        float qiAwarded = Math.max(0f, config.getRivalRewardQi());
        // A negative configured reward is clamped to 0 and pays no qi.
        if (qiAwarded > 0f) {
            CultivationComponent cultivation = store.getComponent(winnerRef, CultivationComponent.getComponentType());
            if (cultivation != null) {
                cultivation.setQi(cultivation.getQi() + qiAwarded);
                CultivationManager.refreshHud(store, winnerRef, cultivation);
                // The message shows the amount cut to an int: 12.7 qi displays as "12".
                winnerPlayerRef.sendMessage(Text.of("server.cultivation.rival.playerMsg.wonQi")
                        .param("qi", String.valueOf((int) qiAwarded)));
            }
        }

        // --- Roll manual reward ---
        boolean manualAwarded = ManualManager.rollAndAward(
                store, winnerRef, winnerPlayerRef,
                config.getRivalRewardManualChance(),
                "server.cultivation.rival.playerMsg.wonManual"
        );

        // --- Roll material reward ---
        boolean materialAwarded = rollMaterial(store, winnerRef, winnerPlayerRef, config);

        // --- Fire post-defeat event ---
        RivalEvents.RivalDefeatedEvent postEvt = new RivalEvents.RivalDefeatedEvent(
                encounter.getId(),
                winnerPlayerRef.getUuid(),
                encounter.getWorldName(),
                qiAwarded,
                manualAwarded,
                materialAwarded
        );
        // This fires on every win, even when no reward was granted.
        RivalEvents.fireRivalDefeated(postEvt);
    }

    private static boolean rollMaterial(@Nonnull Store<EntityStore> store,
                                        @Nonnull Ref<EntityStore> winnerRef,
                                        @Nonnull PlayerRef winnerPlayerRef,
                                        @Nonnull RivalConfig config) {
        float chance = config.getRivalRewardMaterialChance();
        String itemId = config.getRivalRewardMaterialItemId();
        if (chance <= 0f || itemId == null || itemId.isBlank()) return false;
        // nextFloat is in [0, 1), so a chance of 1 always passes and 0.25 passes about one time in
        // four.
        if (ThreadLocalRandom.current().nextFloat() >= chance) return false;

        ItemStack stack = new ItemStack(itemId, 1);
        boolean granted = false;
        InventoryComponent.Hotbar hotbar = store.getComponent(winnerRef, InventoryComponent.Hotbar.getComponentType());
        // The hotbar is tried first. Storage is used only if the hotbar is absent or the grant
        // fails there.
        if (hotbar != null) granted = MarketCurrency.grantItem(hotbar.getInventory(), stack);
        if (!granted) {
            InventoryComponent.Storage storage = store.getComponent(winnerRef, InventoryComponent.Storage.getComponentType());
            if (storage != null) granted = MarketCurrency.grantItem(storage.getInventory(), stack);
        }
        if (granted) {
            winnerPlayerRef.sendMessage(Text.of("server.cultivation.rival.playerMsg.wonMaterial"));
        }
        // This returns false when neither inventory accepted the item, and no message is sent.
        return granted;
    }

    /**
     * Resolve an encounter without a player win (e.g. despawn / flee).
     * Idempotent — fires no events and pays no rewards.
     */
    public static void resolveNoContest(@Nonnull RivalEncounter encounter,
                                        @Nonnull RivalEncounter.Result finalResult) {
        if (encounter.getPhase() == RivalEncounter.Phase.RESOLVED) return;
        encounter.enterResolution(finalResult);
        ENCOUNTERS.remove(encounter.getId());
    }

    // ----------------------------------------------------------------------
    // Lookups
    // ----------------------------------------------------------------------

    @Nullable
    public static RivalEncounter getEncounter(@Nullable String encounterId) {
        return encounterId == null ? null : ENCOUNTERS.get(encounterId);
    }

    /**
     * Find a tracked encounter for an NPC ref by inspecting the
     * {@link RivalCultivatorComponent} on the entity.
     *
     * @return the matching {@link RivalEncounter}, or {@code null} if the NPC
     *         is not a tracked rival or the encounter has already resolved.
     */
    @Nullable
    public static RivalEncounter getEncounterForNpc(@Nonnull Store<EntityStore> store,
                                                    @Nonnull Ref<EntityStore> npcRef) {
        RivalCultivatorComponent marker =
                store.getComponent(npcRef, RivalCultivatorComponent.getComponentType());
        if (marker == null) return null;
        // A resolved encounter has been removed from ENCOUNTERS, so its tagged NPC maps to null.
        return getEncounter(marker.getEncounterId());
    }

    /** Returns the challenged encounter the given player is currently in, if any. */
    @Nullable
    public static RivalEncounter getActiveEncounterByChallenger(@Nonnull UUID challengerUuid) {
        // This is a linear scan that returns the first CHALLENGED match.
        for (RivalEncounter enc : ENCOUNTERS.values()) {
            if (enc.getPhase() == RivalEncounter.Phase.CHALLENGED
                    && challengerUuid.equals(enc.getChallengerUuid())) {
                return enc;
            }
        }
        return null;
    }

    /**
     * Best-effort attribution of a rival's death to a player.
     *
     * <p>A killer carrying a {@link BeastOwnerComponent} is attributed to its owner.
     * If no player killer can be determined, falls back to the encounter's challenger,
     * or {@code null} if there is none.
     */
    @Nullable
    public static PlayerRef resolveKiller(@Nonnull Store<EntityStore> store,
                                          @Nullable Ref<EntityStore> killerRef,
                                          @Nonnull RivalEncounter encounter) {
        if (killerRef == null || !killerRef.isValid()) {
            // No usable killer — fall back to the challenger.
            java.util.UUID challengerUuid = encounter.getChallengerUuid();
            if (challengerUuid == null) return null;
            // getPlayer is looked up by UUID, so a challenger who has left may not be found.
            return Universe.get().getPlayer(challengerUuid);
        }

        // If the killer is a player's summoned beast, attribute to that player via owner component.
        BeastOwnerComponent beast = store.getComponent(killerRef, BeastOwnerComponent.getComponentType());
        if (beast != null) {
            Ref<EntityStore> ownerRef = beast.getOwnerRef();
            // A beast whose owner is missing or invalid is not credited to itself. The kill falls
            // back to the challenger.
            killerRef = (ownerRef != null && ownerRef.isValid()) ? ownerRef : null;
        }
        if (killerRef != null) {
            PlayerRef p = store.getComponent(killerRef, PlayerRef.getComponentType());
            // An entity that is not a player, or a player ref that is no longer valid, falls
            // through to the challenger.
            if (p != null && p.isValid()) return p;
        }

        // Killer was not a player — attribute the kill to the challenging player.
        java.util.UUID challengerUuid = encounter.getChallengerUuid();
        return challengerUuid == null ? null : Universe.get().getPlayer(challengerUuid);
    }

    // ----------------------------------------------------------------------
    // Full clear
    // ----------------------------------------------------------------------

    /**
     * Drop every live encounter and spawn schedule from tracking — does NOT
     * despawn the NPCs themselves.
     */
    public static void clearAll() {
        // Any NPCs still tagged stay in their worlds. Their lookups return null, so they cannot be
        // challenged and are never swept for expiry.
        ENCOUNTERS.clear();
        NEXT_SPAWN_DUE_MILLIS.clear();
    }

    public static boolean isEnabled() {
        // The config is read on every call, so a config change takes effect on the next tick or
        // challenge.
        return Cultivation.getRivalConfig().get().isRivalEnabled();
    }
}
