package plugin.siren.Utils.Tribulation;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Shared in-memory map of active tribulation storm zones, one per ritualist,
 * plus the set of players currently marked as wearing. Backed by concurrent
 * collections so it can be read and written from different threads.
 */
public final class TribulationStormManager {

    private record Storm(@Nonnull String world,
                  double x,
                  double z,
                  double radiusSquared,
                  long expiresAt,
                  @Nonnull TribulationTier tier) {
    }

    private static final Map<UUID, Storm> STORMS = new ConcurrentHashMap<>();

    /** Players currently marked as wearing. */
    private static final Set<UUID> WEARING = ConcurrentHashMap.newKeySet();

    private TribulationStormManager() {
    }

    public static void pulse(@Nonnull UUID ritualist,
                             @Nonnull String world,
                             @Nonnull Vector3d center,
                             float radius,
                             long ttlMillis,
                             @Nonnull TribulationTier tier) {
        double r = Math.max(1.0D, radius);
        STORMS.put(ritualist, new Storm(world, center.x, center.z, r * r,
                System.currentTimeMillis() + ttlMillis, tier));
    }

    public static void end(@Nonnull UUID ritualist) {
        STORMS.remove(ritualist);
    }

    /**
     * Returns the tier of the first non-expired storm zone covering the given
     * world XZ coordinate, or null if none. Expired storms are pruned while
     * scanning.
     */
    @Nullable
    public static TribulationTier covers(@Nonnull String world, double x, double z) {
        if (STORMS.isEmpty()) return null;
        long now = System.currentTimeMillis();
        TribulationTier hit = null;
        for (var entry : STORMS.entrySet()) {
            Storm s = entry.getValue();
            if (now >= s.expiresAt()) {
                STORMS.remove(entry.getKey(), s);
                continue;
            }
            if (hit != null || !s.world().equals(world)) continue;
            double dx = x - s.x();
            double dz = z - s.z();
            if (dx * dx + dz * dz <= s.radiusSquared()) hit = s.tier();
        }
        return hit;
    }

    public static boolean isWearing(@Nonnull UUID player) {
        return WEARING.contains(player);
    }

    public static void markWearing(@Nonnull UUID player) {
        WEARING.add(player);
    }

    public static void clearWearing(@Nonnull UUID player) {
        WEARING.remove(player);
    }

    /** Clears all storms and wearing marks. */
    public static void clearAll() {
        STORMS.clear();
        WEARING.clear();
    }
}
