package plugin.siren.Utils.Sect;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A thread-safe, read-only view of every chunk held by some sect (halls and building plots),
 * republished by {@link SectManager} whenever sects change, so off-thread readers (map markers)
 * can ask whether a chunk is claimed without touching the sects themselves.
 */
public final class SectTerritorySnapshot {

    private static volatile Set<String> claimed = Set.of();

    private SectTerritorySnapshot() {
    }

    /** Rebuilds the snapshot from the given sects. */
    public static void republish(@Nonnull Collection<Sect> sects) {
        Set<String> next = new HashSet<>();
        for (Sect sect : sects) {
            if (sect.hasHall()) {
                next.add(key(sect.getHallWorld(), sect.getHallChunkX(), sect.getHallChunkZ()));
            }
            for (SectBuilding building : sect.getBuildings()) {
                next.add(key(building.getWorld(), building.getChunkX(), building.getChunkZ()));
            }
        }
        claimed = Set.copyOf(next);
    }

    /** Whether any sect held the chunk at the last publish. */
    public static boolean isClaimed(@Nullable String world, int chunkX, int chunkZ) {
        return world != null && claimed.contains(key(world, chunkX, chunkZ));
    }

    private static String key(String world, int chunkX, int chunkZ) {
        return world.toLowerCase(Locale.ROOT) + '|' + chunkX + '|' + chunkZ;
    }
}
