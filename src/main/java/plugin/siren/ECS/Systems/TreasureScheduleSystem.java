package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collection;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3dc;

import plugin.siren.Cultivation;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.TreasureConfig;
import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;
import plugin.siren.Utils.Treasure.TreasureCacheManager;
import plugin.siren.Utils.Treasure.TreasureTier;

/**
 * Spawns wild treasure caches (and rare vaults) on a per-world schedule.
 *
 * <p>Each tick handles the store's world. If the world is past its next-roll deadline AND below a
 * concurrent ceiling, a candidate chunk is sampled {@code scheduleAnchorMinRadiusChunks} to
 * {@code scheduleAnchorMaxRadiusChunks} chunks out from a randomly-chosen player. Anchoring near a
 * player avoids sampling raw world coordinates throughout the world.
 *
 * <p>Once a candidate chunk passes {@link TreasureCacheManager#canPlaceAt}, the ground height is
 * looked up via {@link ChunkGeometry} and the treasure is placed one block above it.
 *
 * <p>Vault roll: when both tiers have room, each scheduled spawn rolls {@link #VAULT_ROLL_CHANCE}
 * to spawn a vault instead of a regular cache. Vaults count against the
 * {@code vaultMaxConcurrentPerWorld} ceiling separately.
 */
public class TreasureScheduleSystem extends DelayedSystem<EntityStore> {

    /** Max placement attempts per tick when the chosen chunk is unavailable or has no ground. */
    private static final int MAX_PLACEMENT_ATTEMPTS = 6;

    /** Probability that a scheduled spawn rolls VAULT instead of CACHE. */
    private static final float VAULT_ROLL_CHANCE = 0.15f;

    public TreasureScheduleSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        // Config-driven enable.
        if (!TreasureCacheManager.isEnabled()) return;

        World world = store.getExternalData().getWorld();
        if (world == null) return;

        long now = System.currentTimeMillis();
        String worldName = world.getName();

        // No treasure spawns in the heavenly realm world.
        if (HeavenlyRealmManager.isHeavenlyWorld(worldName)) return;

        // No treasure spawns in the sea-of-consciousness world.
        if (SeaOfConsciousnessManager.isSeaWorld(worldName)) return;

        if (!TreasureCacheManager.isScheduleDue(worldName, now)) return;

        TreasureConfig config = Cultivation.getTreasureConfig().get();
        TreasureTier rollTier = pickTier(worldName, config);
        if (rollTier == null) {
            // Both tiers are at their ceilings: reset the timer so we don't re-roll every tick.
            TreasureCacheManager.scheduleNextRoll(worldName, now);
            return;
        }

        Collection<PlayerRef> players = world.getPlayerRefs();
        if (players.isEmpty()) return;

        PlayerRef anchor = pickRandom(players);
        Ref<EntityStore> anchorRef = anchor.getReference();
        TransformComponent anchorTransform = anchorRef != null && anchorRef.isValid()
                ? store.getComponent(anchorRef, TransformComponent.getComponentType())
                : null;
        if (anchorTransform == null) {
            TreasureCacheManager.scheduleNextRoll(worldName, now);
            return;
        }
        Vector3dc anchorPos = anchorTransform.getPosition();
        int anchorChunkX = ChunkUtil.chunkCoordinate((int) Math.floor(anchorPos.x()));
        int anchorChunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(anchorPos.z()));

        int minR = Math.min(config.getScheduleAnchorMinRadiusChunks(), config.getScheduleAnchorMaxRadiusChunks());
        int maxR = Math.max(config.getScheduleAnchorMinRadiusChunks(), config.getScheduleAnchorMaxRadiusChunks());

        for (int attempt = 0; attempt < MAX_PLACEMENT_ATTEMPTS; attempt++) {
            int radius = minR + ThreadLocalRandom.current().nextInt(Math.max(1, maxR - minR + 1));
            double angle = ThreadLocalRandom.current().nextDouble(0, Math.PI * 2);
            int candChunkX = anchorChunkX + (int) Math.round(Math.cos(angle) * radius);
            int candChunkZ = anchorChunkZ + (int) Math.round(Math.sin(angle) * radius);

            if (!TreasureCacheManager.canPlaceAt(worldName, candChunkX, candChunkZ)) continue;

            int worldX = ChunkUtil.minBlock(candChunkX) + 16;
            int worldZ = ChunkUtil.minBlock(candChunkZ) + 16;
            Integer groundY = ChunkGeometry.groundHeightAt(world, worldX, worldZ);
            if (groundY == null) continue;

            TreasureCacheManager.place(worldName, worldX, groundY + 1, worldZ, rollTier);
            break;
        }

        // Always reschedule, even on a miss. Without this, a world where every candidate fails
        // stays "due" and is re-rolled each tick.
        TreasureCacheManager.scheduleNextRoll(worldName, now);
    }

    /**
     * Picks a tier for the next spawn, respecting per-tier ceilings. Returns {@code null} when both
     * tiers are at cap (so callers can skip without rolling).
     */
    @Nullable
    private static TreasureTier pickTier(@Nonnull String worldName, @Nonnull TreasureConfig config) {
        int caches = TreasureCacheManager.countUnclaimedInWorld(worldName, TreasureTier.CACHE);
        int vaults = TreasureCacheManager.countUnclaimedInWorld(worldName, TreasureTier.VAULT);
        boolean cacheRoom = caches < Math.max(0, config.getCacheMaxConcurrentPerWorld());
        boolean vaultRoom = vaults < Math.max(0, config.getVaultMaxConcurrentPerWorld());
        if (!cacheRoom && !vaultRoom) return null;
        if (!cacheRoom) return TreasureTier.VAULT;
        if (!vaultRoom) return TreasureTier.CACHE;
        return ThreadLocalRandom.current().nextFloat() < VAULT_ROLL_CHANCE ? TreasureTier.VAULT : TreasureTier.CACHE;
    }

    @Nonnull
    private static PlayerRef pickRandom(@Nonnull Collection<PlayerRef> players) {
        int target = ThreadLocalRandom.current().nextInt(players.size());
        int i = 0;
        for (PlayerRef p : players) {
            if (i++ == target) return p;
        }
        return players.iterator().next();
    }

}
