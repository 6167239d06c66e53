package plugin.siren.Utils.Beast;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.BreedingConfig;

/**
 * Owns the loaded set of beast pens — there is at most ONE per cultivator. A pen is world+position
 * based.
 */
public final class BeastPenManager {

    /**
     * Outcome of {@link #place}.
     */
    public enum Result {
        /**
         * Breeding disabled — no pen was touched.
         */
        DISABLED,
        /**
         * Placed: the cultivator now has a new pen.
         */
        PLACED,
        /**
         * The cultivator's existing pen was moved.
         */
        MOVED
    }

    /**
     * The persisted pen file.
     */
    private static Config<BeastPensData> dataFile;
    private static final List<BeastPen> PENS = new CopyOnWriteArrayList<>();

    private BeastPenManager() {
    }

    /**
     * Binds the pen file and seeds the in-memory list from it.
     */
    public static void init(@Nonnull Config<BeastPensData> file) {
        dataFile = file;
        PENS.clear();
        PENS.addAll(Arrays.asList(file.get().getPens()));
        Cultivation.LOGGER.atInfo().log("Loaded %d beast pen(s).", PENS.size());
    }

    /**
     * Whether the breeding system that gates pens is on.
     */
    public static boolean isEnabled() {
        return Cultivation.getBreedingConfig().get().isBreedingEnabled();
    }

    /**
     * Places (or moves) the cultivator's personal pen at {@code (world,x,y,z)}. If they already own
     * one it is moved to the new position. Persists the change. Returns {@link Result#DISABLED} when
     * breeding is off.
     */
    public static synchronized Result place(@Nonnull UUID owner, @Nonnull String world, double x, double y, double z) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        long now = System.currentTimeMillis();
        BeastPen existing = getPersonal(owner);
        if (existing != null) {
            existing.moveTo(world, x, y, z);
            persist();
            return Result.MOVED;
        }
        PENS.add(new BeastPen(owner.toString(), world, x, y, z, now));
        persist();
        return Result.PLACED;
    }

    /**
     * Returns the cultivator's own pen, or null when they haven't placed one.
     */
    @Nullable
    public static BeastPen getPersonal(@Nonnull UUID owner) {
        String ownerStr = owner.toString();
        for (BeastPen pen : PENS) {
            if (pen.getOwnerUuid().equalsIgnoreCase(ownerStr)) {
                return pen;
            }
        }
        return null;
    }

    /**
     * Finds a pen that both cultivators are within radius of, or null when there is no shared pen.
     * Preference falls to the offerer's own pen when they are both near it, then the accepter's.
     */
    @Nullable
    public static BeastPen findSharedPen(@Nonnull UUID offerer, @Nonnull UUID accepter, @Nonnull String world, double offererX, double offererY, double offererZ, double accepterX, double accepterY, double accepterZ, double radiusBlocks) {
        BeastPen offererPen = getPersonal(offerer);
        if (offererPen != null && offererPen.isWithin(world, offererX, offererY, offererZ, radiusBlocks) && offererPen.isWithin(world, accepterX, accepterY, accepterZ, radiusBlocks)) {
            return offererPen;
        }
        BeastPen accepterPen = getPersonal(accepter);
        if (accepterPen != null && accepterPen.isWithin(world, offererX, offererY, offererZ, radiusBlocks) && accepterPen.isWithin(world, accepterX, accepterY, accepterZ, radiusBlocks)) {
            return accepterPen;
        }
        return null;
    }

    /** Snapshot copy of every pen. */
    public static List<BeastPen> all() {
        return new ArrayList<>(PENS);
    }

    private static void persist() {
        if (dataFile == null) {
            return;
        }
        dataFile.get().setPens(PENS.toArray(BeastPen[]::new));
        dataFile.save();
    }
}
