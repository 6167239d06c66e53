package plugin.siren.Utils.Sect;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Tide.BeastTideManager;

/**
 * A thread-safe snapshot of every sect's Treasure Hall, keyed by sect, so callers can look Halls up without
 * rescanning chunks.
 *
 * {@link Reading#sectName} is the sect's name at publish time, and {@link Reading#bannerId()} stamps the Banner the
 * reading was taken against (see {@link #republishBanner}).
 */
public final class SectHallSnapshot {

    /** One sect's Treasure Hall reading: where it sits and the raw Vein Tier there. */
    public record Reading(String sectName, String world, int chunkX, int chunkZ, int veinTier, String bannerId) {

        /**
         * The effective feeding tier, as computed by {@link BeastTideManager} from this sect and the raw
         * {@link #veinTier}. Computed on every call; nothing is stored.
         */
        public int effectiveVeinTier() {
            return BeastTideManager.getEffectiveHallVeinTier(sectName(), veinTier());
        }
    }

    /** Sect → its last published Hall reading. Concurrent so it can be written from several threads. */
    private static final Map<Sect, Reading> HALLS = new ConcurrentHashMap<>();

    private SectHallSnapshot() {
    }

    /** Record / refresh a sect's Hall reading (overwrites by sect). Stamps the sect's current Banner id. */
    public static void publish(@Nonnull Sect sect, @Nonnull String world, int chunkX, int chunkZ, int veinTier) {
        HALLS.put(sect, new Reading(sect.getName(), world, chunkX, chunkZ, veinTier, sect.getBannerId()));
    }

    /**
     * Re-stamp a sect's last reading with its current Banner id, keeping everything else. A no-op for an unknown
     * sect. See {@link Reading}.
     */
    public static void republishBanner(@Nonnull Sect sect) {
        HALLS.computeIfPresent(sect, (k, r) -> new Reading(r.sectName(), r.world(), r.chunkX(), r.chunkZ(), r.veinTier(),
                sect.getBannerId()));
    }

    /** Drop a sect's reading. */
    public static void forget(@Nonnull Sect sect) {
        HALLS.remove(sect);
    }

    /** All currently published Halls. Iterate only — order is arbitrary. Empty when none is published. */
    @Nonnull
    public static Collection<Reading> all() {
        return HALLS.values();
    }
}
