package plugin.siren.Utils.Talisman;

import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * Owns the Talisman Desks — single-player markers in the world. Every player gets exactly one of their own, so
 * placing again just moves your desk.
 * <p>
 * Placement costs nothing and does no overlap check. An in-memory {@link CopyOnWriteArrayList} holds the desk list
 * and a {@link Config} wrapper persists it.
 */
public final class TalismanDeskManager {

    /** Outcome of {@link #place}. */
    public enum Result {
        /** The talisman-desk system is disabled. */
        DISABLED,
        /** A new personal desk was placed. */
        PLACED,
        /** An existing personal desk moved to a new spot. */
        MOVED
    }

    private static final List<TalismanDesk> DESKS = new CopyOnWriteArrayList<>();
    private static Config<TalismanDesksData> dataFile;

    private TalismanDeskManager() {}

    /** Seed the in-memory list from the persisted config. */
    public static void init(@Nonnull Config<TalismanDesksData> file) {
        dataFile = file;
        DESKS.clear();
        DESKS.addAll(Arrays.asList(file.get().getDesks()));
        Cultivation.LOGGER.atInfo().log("Loaded %d talisman desk(s).", DESKS.size());
    }

    /** True when the talisman system is enabled in the talisman config. */
    public static boolean isEnabled() {
        return Cultivation.getTalismanConfig().get().isTalismanEnabled();
    }

    /**
     * Place — or re-anchor — the given player's single personal desk at the given point. No cost and no overlap
     * check. Re-placing moves the one desk the player has.
     */
    public static synchronized Result place(@Nonnull UUID owner, @Nonnull String world, double x, double y, double z) {
        if (!isEnabled()) return Result.DISABLED;

        long now = System.currentTimeMillis();

        TalismanDesk prof = getPersonal(owner);
        if (prof != null) {
            prof.moveTo(world, x, y, z);
            persist();
            return Result.MOVED;
        }

        DESKS.add(new TalismanDesk(owner.toString(), world, x, y, z, now));
        persist();
        return Result.PLACED;
    }

    /** The given player's personal desk, or null if they haven't placed one. */
    @Nullable
    public static TalismanDesk getPersonal(@Nonnull UUID owner) {
        String key = owner.toString();
        for (TalismanDesk t : DESKS) {
            if (t.getOwnerUuid().equalsIgnoreCase(key)) return t;
        }
        return null;
    }

    /** Snapshot of all currently-placed desks. */
    public static List<TalismanDesk> all() {
        return new ArrayList<>(DESKS);
    }

    private static void persist() {
        if (dataFile == null) return;
        dataFile.get().setDesks(DESKS.toArray(TalismanDesk[]::new));
        dataFile.save();
    }
}
