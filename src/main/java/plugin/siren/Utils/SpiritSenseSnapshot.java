package plugin.siren.Utils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * The latest published spirit-sense reading per player, read by the map markers.
 */
public final class SpiritSenseSnapshot {

    private static final Map<UUID, Reading> READS = new ConcurrentHashMap<>();

    /**
     * One published reading: the sensed radius and centre chunk in a world, and the
     * revealed treasure chunk when {@code treasurePresent} is set.
     */
    public record Reading(int radiusChunks, boolean precise,
                          String world, int chunkX, int chunkZ,
                          boolean treasurePresent, int treasureChunkX, int treasureChunkZ,
                          boolean treasureIsVault) {}

    private SpiritSenseSnapshot() {
    }

    public static void publish(UUID playerId, int radiusChunks, boolean precise,
                               String world, int chunkX, int chunkZ,
                               boolean treasurePresent, int treasureChunkX, int treasureChunkZ,
                               boolean treasureIsVault) {
        READS.put(playerId, new Reading(radiusChunks, precise, world, chunkX, chunkZ,
                treasurePresent, treasureChunkX, treasureChunkZ, treasureIsVault));
    }

    @Nullable
    public static Reading get(UUID playerId) {
        return READS.get(playerId);
    }

    public static void forget(UUID playerId) {
        READS.remove(playerId);
    }
}
