package plugin.siren.Utils.Treasure;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.PlayerRef;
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

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Config.TreasureConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Manual.ManualManager;
import plugin.siren.Utils.Market.MarketCurrency;
import plugin.siren.Utils.Text;

/**
 * The wild treasure sites (Buried Caches and Ruin Vaults) of every world: where they lie, which are
 * still unclaimed, and when each world rolls its next one. Sites persist in the treasure data file;
 * the per-world roll deadlines live in memory and are re-armed after a restart.
 */
public final class TreasureCacheManager {

    private static Config<TreasureCachesData> dataFile;
    private static final List<TreasureCacheSite> SITES = new ArrayList<>();
    /** World name to epoch millis of its next scheduled roll. */
    private static final Map<String, Long> NEXT_ROLL = new ConcurrentHashMap<>();

    private TreasureCacheManager() {
    }

    public static synchronized void init(@Nonnull Config<TreasureCachesData> file) {
        dataFile = file;
        SITES.clear();
        NEXT_ROLL.clear();
        for (TreasureCacheSite site : file.get().getSites()) {
            if (site != null && site.getId() != null && !site.getId().isEmpty()) SITES.add(site);
        }
    }

    /** The config's master switch for both treasure tiers. */
    public static boolean isEnabled() {
        Config<TreasureConfig> config = Cultivation.getTreasureConfig();
        return config != null && config.get().isTreasureEnabled();
    }

    /**
     * True once the world's roll deadline has passed. A world seen for the first time is armed
     * with a fresh deadline instead, so its first site comes one interval after it is first ticked.
     */
    public static boolean isScheduleDue(@Nonnull String worldName, long nowMillis) {
        Long next = NEXT_ROLL.get(worldName);
        if (next == null) {
            scheduleNextRoll(worldName, nowMillis);
            return false;
        }
        return nowMillis >= next;
    }

    /** Sets the world's next roll a random point within the configured interval band from now. */
    public static void scheduleNextRoll(@Nonnull String worldName, long nowMillis) {
        TreasureConfig config = Cultivation.getTreasureConfig().get();
        float min = Math.max(0f, Math.min(config.getScheduleIntervalMinMinutes(), config.getScheduleIntervalMaxMinutes()));
        float max = Math.max(min, Math.max(config.getScheduleIntervalMinMinutes(), config.getScheduleIntervalMaxMinutes()));
        float minutes = max > min ? min + ThreadLocalRandom.current().nextFloat() * (max - min) : min;
        NEXT_ROLL.put(worldName, nowMillis + Math.round(minutes * 60_000.0));
    }

    /** True when no unclaimed site of either tier lies within the minimum separation of that chunk. */
    public static synchronized boolean canPlaceAt(@Nonnull String worldName, int chunkX, int chunkZ) {
        int separation = Math.max(0, Cultivation.getTreasureConfig().get().getMinSeparationChunks());
        for (TreasureCacheSite site : SITES) {
            if (site.isClaimed() || !worldName.equals(site.getWorld())) continue;
            if (chebyshev(site, chunkX, chunkZ) < separation) return false;
        }
        return true;
    }

    /** Records a new unclaimed site at a block position and saves it. */
    @Nonnull
    public static synchronized TreasureCacheSite place(@Nonnull String worldName, int blockX, int blockY, int blockZ,
                                                       @Nonnull TreasureTier tier) {
        TreasureCacheSite site = new TreasureCacheSite(UUID.randomUUID().toString(), worldName,
                blockX, blockY, blockZ, tier, System.currentTimeMillis());
        SITES.add(site);
        persist();
        return site;
    }

    /** How many unclaimed sites of a tier the world holds. */
    public static synchronized int countUnclaimedInWorld(@Nonnull String worldName, @Nonnull TreasureTier tier) {
        int count = 0;
        for (TreasureCacheSite site : SITES) {
            if (!site.isClaimed() && worldName.equals(site.getWorld()) && site.getTier() == tier) count++;
        }
        return count;
    }

    /**
     * The unclaimed site of the world nearest to a chunk (in chunks, the larger of the two axis
     * distances) within {@code rangeChunks}, or null when none is that close.
     */
    @Nullable
    public static synchronized TreasureCacheSite findNearestUnclaimed(@Nonnull String worldName, int chunkX, int chunkZ,
                                                                     int rangeChunks) {
        TreasureCacheSite nearest = null;
        int best = Integer.MAX_VALUE;
        for (TreasureCacheSite site : SITES) {
            if (site.isClaimed() || !worldName.equals(site.getWorld())) continue;
            int distance = chebyshev(site, chunkX, chunkZ);
            if (distance <= rangeChunks && distance < best) {
                best = distance;
                nearest = site;
            }
        }
        return nearest;
    }

    /** Claims (and saves) the nearest unclaimed site of a tier within the claim radius of a position; null when none is that close. */
    @Nullable
    public static synchronized TreasureCacheSite claim(@Nonnull String worldName, @Nonnull Vector3d pos, @Nonnull TreasureTier tier) {
        TreasureCacheSite nearest = null;
        double best = Math.pow(Cultivation.getTreasureConfig().get().getClaimRadiusBlocks(), 2);
        for (TreasureCacheSite site : SITES) {
            if (site.isClaimed() || site.getTier() != tier || !worldName.equals(site.getWorld())) continue;
            double distance = pos.distanceSquared(site.getBlockX() + 0.5, site.getBlockY(), site.getBlockZ() + 0.5);
            if (distance <= best) {
                best = distance;
                nearest = site;
            }
        }
        if (nearest == null) return null;
        nearest.markClaimed();
        persist();
        return nearest;
    }

    /** Pays a claimed site: the Qi (told with messageKey), a roll on the ordinary manual drop table, and the material when its roll succeeds. */
    public static void reward(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                              @Nonnull String messageKey, float qi, float manualChance, float materialChance, @Nonnull String materialItemId) {
        CultivationComponent cultivation = store.getComponent(ref, CultivationComponent.getComponentType());
        float paid = cultivation == null ? 0f : CultivationManager.addQi(store, ref, cultivation, qi, playerRef);
        playerRef.sendMessage(Text.of(messageKey).param("qi", String.valueOf(Math.round(paid))));
        ManualManager.rollAndAward(store, ref, playerRef, manualChance, "server.cultivation.treasure.playerMsg.manual");
        if (materialChance > 0f && ThreadLocalRandom.current().nextFloat() < materialChance
                && MarketCurrency.grantItem(InventoryComponent.getCombined(store, ref, InventoryComponent.Hotbar.getComponentType(),
                        InventoryComponent.Storage.getComponentType()), new ItemStack(materialItemId, 1))) {
            playerRef.sendMessage(Text.of("server.cultivation.treasure.playerMsg.material"));
        }
    }

    private static int chebyshev(@Nonnull TreasureCacheSite site, int chunkX, int chunkZ) {
        return Math.max(Math.abs(site.getChunkX() - chunkX), Math.abs(site.getChunkZ() - chunkZ));
    }

    private static void persist() {
        if (dataFile == null) return;
        dataFile.get().setSites(SITES.toArray(new TreasureCacheSite[0]));
        dataFile.save();
    }
}
