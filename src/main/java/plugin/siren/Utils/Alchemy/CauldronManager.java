package plugin.siren.Utils.Alchemy;

import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.AlchemyConfig;

/**
 * In-memory source of truth for placed alchemy cauldrons, backed by a
 * {@link CauldronsData} config file that is read once on init and
 * rewritten on every place/move.
 *
 * <p>Mutations go through synchronized methods; the backing list is a
 * copy-on-write list and readers take a snapshot copy.
 */
public final class CauldronManager {

    private CauldronManager() {}

    private static Config<CauldronsData> dataFile;
    private static final List<Cauldron> CAULDRONS = new CopyOnWriteArrayList<>();

    /**
     * Initializes the manager with its loaded data file and seeds the
     * in-memory list from it.
     */
    public static void init(@javax.annotation.Nonnull Config<CauldronsData> file) {
        dataFile = file;
        CAULDRONS.clear();
        CAULDRONS.addAll(Arrays.asList(file.get().getCauldrons()));
        Cultivation.LOGGER.atInfo().log("Loaded %d cauldron(s).", CAULDRONS.size());
    }

    /**
     * Whether alchemy machinery is active at all.
     * Re-reads {@code AlchemyConfig} live on every call.
     */
    public static boolean isEnabled() {
        return Cultivation.getAlchemyConfig().get().isAlchemyEnabled();
    }

    public enum Result {
        /** Alchemy is toggled off in the live {@code AlchemyConfig}. */
        DISABLED,
        /** First cauldron for this player; a new record was created. */
        PLACED,
        /** This player already owned one; the existing record was moved. */
        MOVED
    }

    /**
     * Places (or moves) the caller's personal cauldron to the given location.
     * A player may have at most one cauldron: if one already exists it is
     * relocated rather than duplicated.
     */
    public static synchronized Result place(@Nonnull UUID owner, @Nonnull String world,
                                            double x, double y, double z) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        long now = System.currentTimeMillis();
        Cauldron existing = getPersonal(owner);
        if (existing != null) {
            existing.moveTo(world, x, y, z);
            persist();
            return Result.MOVED;
        }
        CAULDRONS.add(new Cauldron(owner.toString(), world, x, y, z, now));
        persist();
        return Result.PLACED;
    }

    /**
     * The caller's personal cauldron, or {@code null} if they have not placed
     * one yet.
     */
    @Nullable
    public static Cauldron getPersonal(@Nonnull UUID owner) {
        String uuid = owner.toString();
        for (Cauldron c : CAULDRONS) {
            if (c.getOwnerUuid().equalsIgnoreCase(uuid)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Every placed cauldron across all worlds.
     */
    public static List<Cauldron> all() {
        return new ArrayList<>(CAULDRONS);
    }

    /** Writes the in-memory list back to the data file and saves it. */
    private static void persist() {
        if (dataFile == null) {
            return; // not initialized yet
        }
        CauldronsData data = dataFile.get();
        data.setCauldrons(CAULDRONS.toArray(Cauldron[]::new));
        dataFile.save();
    }
}
