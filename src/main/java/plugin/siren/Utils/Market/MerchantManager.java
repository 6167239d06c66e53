package plugin.siren.Utils.Market;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.npc.INonPlayerCharacter;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;

import it.unimi.dsi.fastutil.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3dc;

import plugin.siren.API.MarketEvents;
import plugin.siren.Cultivation;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.MarketConfig;
import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;

/**
 * Periodically spawns a Traveling Merchant NPC a random number of chunks away from
 * a random online player and removes it after {@code MarketMerchantVisitDurationMinutes}.
 *
 * <p>Each world keeps one active-or-pending visit state: the first tick schedules a
 * random due time within one interval; once it elapses the next tick that finds an
 * online player picks a random one, drops the NPC near them, and starts the visit
 * timer. When the visit ends the NPC is removed and the next visit is scheduled one
 * interval later.</p>
 */
public final class MerchantManager {

    /** Role id of the merchant NPC */
    public static final String NPC_ROLE_ID = "Cultivation_TravelingMerchant";

    /**
     * Keyed by world name, and entries are never removed.
     */
    private static final Map<String, WorldVisit> WORLD_VISITS = new ConcurrentHashMap<>();

    /** Per-world merchant visit state. */
    private static final class WorldVisit {
        /** Earliest time at which the next visit may fire. -1 = not yet scheduled. */
        long nextDueAtMillis = -1L;
        /** Live NPC ref while a visit is open. Null between visits. */
        @Nullable Ref<EntityStore> npcRef;
        /** When the open visit must close. Only meaningful while {@link #npcRef} is non-null. */
        long closesAtMillis;
        /** Spawn position of the open visit. */
        double x;
        double y;
        double z;
    }

    private MerchantManager() {
    }

    // ── Config ────────────────────────────────────────────────────────────────

    public static boolean isEnabled() {
        return Cultivation.getMarketConfig().get().isMarketMerchantEnabled();
    }

    // ── Tick dispatch ─────────────────────────────────────────────────────────

    /**
     * No-ops when the feature is disabled or the world is a heavenly realm or a
     * sea of consciousness world.
     */
    public static void tick(@Nonnull Store<EntityStore> store, @Nonnull World world, long nowMillis) {
        if (!isEnabled()) return;
        String worldName = world.getName();
        if (HeavenlyRealmManager.isHeavenlyWorld(worldName)) return;
        if (SeaOfConsciousnessManager.isSeaWorld(worldName)) return;

        MarketConfig config = Cultivation.getMarketConfig().get();
        WorldVisit visit = WORLD_VISITS.computeIfAbsent(worldName, k -> new WorldVisit());

        if (visit.npcRef != null) {
            // The NPC vanished early, so it is not removed here, but the next visit is still
            // scheduled and the closed event still fires.
            if (!visit.npcRef.isValid()) {
                // NPC is gone before the visit closed
                closeVisit(worldName, visit, nowMillis, config);
                return;
            }
            if (nowMillis >= visit.closesAtMillis) {
                // The entity is removed before closeVisit clears npcRef, since that ref is the
                // only handle to it.
                store.removeEntity(visit.npcRef, RemoveReason.REMOVE);
                closeVisit(worldName, visit, nowMillis, config);
            }
            return;
        }

        // A value of -1 means this world has never been scheduled, so the first tick only picks a
        // due time and spawns nothing.
        if (visit.nextDueAtMillis < 0L) {
            visit.nextDueAtMillis = nowMillis
                    + ThreadLocalRandom.current().nextLong(0L, intervalMillis(config) + 1L);
            return;
        }
        // Every early return in openVisit leaves nextDueAtMillis in the past, so the spawn is
        // retried on each later tick.
        if (nowMillis < visit.nextDueAtMillis) return;

        openVisit(store, world, visit, nowMillis, config);
    }

    // ── Visit lifecycle ───────────────────────────────────────────────────────

    private static void openVisit(@Nonnull Store<EntityStore> store,
                                  @Nonnull World world,
                                  @Nonnull WorldVisit visit,
                                  long nowMillis,
                                  @Nonnull MarketConfig config) {
        // Skip if nobody's online — nextDueAtMillis is left as-is so the visit
        // fires on a later tick once someone is there
        List<PlayerRef> online = new ArrayList<>();
        for (PlayerRef pr : world.getPlayerRefs()) {
            if (pr != null && pr.isValid()) online.add(pr);
        }
        if (online.isEmpty()) return;

        PlayerRef anchor = online.get(ThreadLocalRandom.current().nextInt(online.size()));
        Ref<EntityStore> anchorRef = anchor.getReference();
        // The chosen player may have no live entity; returning keeps the due time so a later tick
        // retries.
        if (anchorRef == null || !anchorRef.isValid()) return;
        TransformComponent anchorTransform = store.getComponent(anchorRef, TransformComponent.getComponentType());
        if (anchorTransform == null) return;

        int configuredMin = config.getMarketMerchantAnchorMinRadiusChunks();
        int configuredMax = config.getMarketMerchantAnchorMaxRadiusChunks();
        // Sorting the two radii lets a reversed min/max config still work. With min 2 and max 4,
        // nextInt(3) picks 2, 3 or 4 chunks, both ends inclusive.
        int minR = Math.min(configuredMin, configuredMax);
        int maxR = Math.max(configuredMin, configuredMax);
        int radiusChunks = minR >= maxR
                ? maxR
                : minR + ThreadLocalRandom.current().nextInt(maxR - minR + 1);
        int radiusBlocks = radiusChunks * ChunkUtil.SIZE;

        double angle = ThreadLocalRandom.current().nextDouble(0.0, 2.0 * Math.PI);
        Vector3dc anchorPos = anchorTransform.getPosition();
        // Math.floor rather than a plain cast, so negative coordinates round down: -3.2 becomes
        // block -4, not -3.
        int blockX = (int) Math.floor(anchorPos.x() + Math.cos(angle) * radiusBlocks);
        int blockZ = (int) Math.floor(anchorPos.z() + Math.sin(angle) * radiusBlocks);
        Integer groundY = ChunkGeometry.groundHeightAt(world, blockX, blockZ);
        // With no ground height the spawn is skipped and retried on a later tick.
        if (groundY == null) return;

        // The +0.5 centres the NPC in the block column, and +1 puts it on top of the ground block.
        Vector3d pos = new Vector3d(blockX + 0.5, groundY + 1.0, blockZ + 0.5);
        Pair<Ref<EntityStore>, INonPlayerCharacter> spawned =
                NPCPlugin.get().spawnNPC(store, NPC_ROLE_ID, null, pos, new Rotation3f());
        if (spawned == null) return;
        Ref<EntityStore> npcRef = spawned.first();
        if (npcRef == null || !npcRef.isValid()) return;

        // Mark non-serializable so the temp NPC doesn't survive saves/reloads.
        store.ensureComponent(npcRef, EntityStore.REGISTRY.getNonSerializedComponentType());

        visit.npcRef = npcRef;
        visit.x = pos.x();
        visit.y = pos.y();
        visit.z = pos.z();
        // Minutes may be fractional; 1.5 gives 90,000 ms, and the cast truncates.
        visit.closesAtMillis = nowMillis
                + (long) (config.getMarketMerchantVisitDurationMinutes() * 60_000.0);
        MarketEvents.fireMerchantOpened(new MarketEvents.MerchantOpenedEvent(world.getName(), visit.x, visit.y, visit.z));
    }

    private static void closeVisit(@Nonnull String worldName,
                                   @Nonnull WorldVisit visit,
                                   long nowMillis,
                                   @Nonnull MarketConfig config) {
        visit.npcRef = null;
        // After a visit the gap is exactly one interval, unlike the random first delay.
        visit.nextDueAtMillis = nowMillis + intervalMillis(config);
        MarketEvents.fireMerchantClosed(new MarketEvents.MerchantClosedEvent(worldName));
    }

    private static long intervalMillis(@Nonnull MarketConfig config) {
        // Hours may be fractional; 0.5 gives 1,800,000 ms.
        return (long) (config.getMarketMerchantVisitIntervalHours() * 3_600_000.0);
    }
}
