/*
 * Publishes world-map icons from a player's stored spirit-sense reading. update checks the feature
 * flag, the player ref and that the reading belongs to this world, then scans the square of chunks
 * around the reading's centre. For each unclaimed chunk it predicts the vein from the world seed
 * and adds an icon when the tier meets the minimum. A treasure icon follows when the reading
 * carries one and treasure is enabled.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MapMarkerBuilder;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MarkersCollector;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.Config.TreasureConfig;
import plugin.siren.Utils.Sect.SectTerritorySnapshot;

/**
 * Surfaces the in-sense radius to the world map: one icon per rich or dragon vein
 * within the player's published {@link SpiritSenseSnapshot} reading, plus the
 * revealed treasure, if any.
 */
public final class SpiritSenseMarkers implements WorldMapManager.MarkerProvider {

    /**
     * The constructor is private, so this shared instance is the only one this class creates.
     */
    public static final SpiritSenseMarkers INSTANCE = new SpiritSenseMarkers();

    /** Key under which this marker provider is registered. */
    public static final String PROVIDER_KEY = "cultivation_spirit_veins";

    /** Marker icons. */
    private static final String RICH_MARKER = "UserA.png";
    private static final String DRAGON_MARKER = "UserB.png";
    private static final String CACHE_MARKER = "UserC.png";
    private static final String VAULT_MARKER = "UserD.png";

    /** Cap on vein icons per update. */
    private static final int MAX_MARKERS = 64;

    private SpiritSenseMarkers() {
    }

    @Override
    public void update(@Nonnull World world, @Nonnull Player player, @Nonnull MarkersCollector collector) {
        SpiritVeinConfig config = Cultivation.getSpiritVeinConfig().get();
        if (!config.isSpiritSenseEnabled()) {
            return;
        }
        PlayerRef playerRef = player.getPlayerRef();
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        SpiritSenseSnapshot.Reading reading = SpiritSenseSnapshot.get(playerRef.getUuid());
        // Readings are looked up by player UUID and tagged with a world name; a reading taken in
        // another world produces no markers here.
        if (reading == null || !reading.world().equals(world.getName())) {
            return;
        }

        int radius = reading.radiusChunks();
        // Clamped to at least 1, so a configured 0 or negative minimum still never marks tier 0 or
        // lower.
        int minTier = Math.max(1, config.getSpiritSenseBeaconMinTier());
        long worldSeed = world.getWorldConfig().getSeed();

        int added = 0;
        // The scan covers (2r+1)^2 chunks; radius 4 gives 81, more than the 64 cap, so once 64
        // icons are added both loop conditions fail and the scan stops in dx-then-dz order.
        for (int dx = -radius; dx <= radius && added < MAX_MARKERS; dx++) {
            for (int dz = -radius; dz <= radius && added < MAX_MARKERS; dz++) {
                int chunkX = reading.chunkX() + dx;
                int chunkZ = reading.chunkZ() + dz;
                // Pure seed roll, no chunk is loaded; sect-claimed land is skipped.
                if (SectTerritorySnapshot.isClaimed(world.getName(), chunkX, chunkZ)) {
                    continue;
                }
                SpiritVeinManager.VeinReading vein = SpiritVeinManager.predict(
                        ChunkUtil.indexChunk(chunkX, chunkZ), worldSeed);
                if (vein.tier() < minTier) continue;
                Transform at = CultivationMarkers.centreOf(chunkX, chunkZ);
                // Only markers within the map view are added.
                if (!collector.isInViewDistance(at)) continue;
                // Tier 2 and above gets the dragon icon; tiers from the minimum up to 1 get the
                // rich icon.
                boolean dragon = vein.tier() >= 2;
                // The id embeds the chunk coordinates, so each chunk yields a distinct id, e.g.
                // chunk (3,-2) gives cultivation_spirit_veins_3_-2.
                collector.add(new MapMarkerBuilder(
                        PROVIDER_KEY + "_" + chunkX + "_" + chunkZ,
                        dragon ? DRAGON_MARKER : RICH_MARKER, at)
                    .withName(Text.of(dragon
                        ? "server.cultivation.sense.marker.dragon"
                        : "server.cultivation.sense.marker.rich"))
                    .build());
                // Only markers actually added count toward the cap; claimed, low-tier or
                // out-of-view chunks do not.
                added++;
            }
        }

        // One icon for the single treasure the reading reveals.
        if (reading.treasurePresent()) {
            // The treasure icon is not counted against the cap and is not checked against sect
            // claims or the scan radius.
            TreasureConfig treasureConfig = Cultivation.getTreasureConfig().get();
            if (treasureConfig.isTreasureEnabled()) {
                Transform treasureAt = CultivationMarkers.centreOf(
                    reading.treasureChunkX(), reading.treasureChunkZ());
                if (collector.isInViewDistance(treasureAt)) {
                    // The _treasure_ infix keeps this id distinct from a vein id for the same
                    // chunk.
                    collector.add(new MapMarkerBuilder(
                            PROVIDER_KEY + "_treasure_" + reading.treasureChunkX() + "_" + reading.treasureChunkZ(),
                            reading.treasureIsVault() ? VAULT_MARKER : CACHE_MARKER,
                            treasureAt)
                        .withName(Text.of(reading.treasureIsVault()
                            ? "server.cultivation.sense.marker.ruinVault"
                            : "server.cultivation.sense.marker.buriedCache"))
                        .build());
                }
            }
        }
    }
}
