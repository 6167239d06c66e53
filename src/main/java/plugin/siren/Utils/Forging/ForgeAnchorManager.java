package plugin.siren.Utils.Forging;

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
import plugin.siren.Utils.Config.ForgingConfig;

/**
 * In-memory registry of forge anchor positions, persisted through the configured data file.
 *
 * <p>An anchor is a player's personal forge in the world. A player has at most one anchor — placing
 * again moves it.
 */
public final class ForgeAnchorManager {

    /** Outcomes of {@link #place(UUID, String, double, double, double)}. */
    public enum Result {
        /** Forging mechanics are globally disabled. */
        DISABLED,
        /** A fresh anchor was placed (first one for this player). */
        PLACED,
        /** The player already had an anchor; it was recentred at the new location. */
        MOVED
    }

    private static Config<ForgeAnchorsData> dataFile;

    private static final List<ForgeAnchor> FORGE_ANCHORS = new CopyOnWriteArrayList<>();

    private ForgeAnchorManager() {
    }

    /** Wires persistence and loads all anchors. */
    public static void init(@Nonnull Config<ForgeAnchorsData> file) {
        dataFile = file;
        FORGE_ANCHORS.clear();
        FORGE_ANCHORS.addAll(Arrays.asList(file.get().getForgeAnchors()));
        Cultivation.LOGGER.atInfo().log("Loaded %d forge anchor(s).", FORGE_ANCHORS.size());
    }

    /** @return {@code true} iff forging mechanics are globally enabled. */
    public static boolean isEnabled() {
        return Cultivation.getForgingConfig().get().isForgingEnabled();
    }

    /**
     * Places (or recentres) the owner's single personal anchor at the given location, so a second
     * anchor just moves the first. Persisted.
     *
     * @return {@link Result#PLACED} for a fresh anchor, {@link Result#MOVED} if one already existed,
     *         or {@link Result#DISABLED} if forging is off.
     */
    public static synchronized Result place(@Nonnull UUID owner, @Nonnull String world, double x, double y, double z) {
        if (!isEnabled()) {
            return Result.DISABLED;
        }
        long now = System.currentTimeMillis();
        ForgeAnchor existing = getPersonal(owner);
        if (existing != null) {
            existing.moveTo(world, x, y, z);
            persist();
            return Result.MOVED;
        }
        FORGE_ANCHORS.add(new ForgeAnchor(owner.toString(), world, x, y, z, now));
        persist();
        return Result.PLACED;
    }

    /** @return the owner's anchor, or {@code null} if they have none. */
    @Nullable
    public static ForgeAnchor getPersonal(@Nonnull UUID owner) {
        String ownerKey = owner.toString();
        for (ForgeAnchor anchor : FORGE_ANCHORS) {
            if (anchor.getOwnerUuid().equalsIgnoreCase(ownerKey)) {
                return anchor;
            }
        }
        return null;
    }

    /** @return a snapshot of all anchors. */
    public static List<ForgeAnchor> all() {
        return new ArrayList<>(FORGE_ANCHORS);
    }

    private static void persist() {
        if (dataFile == null) {
            return;
        }
        dataFile.get().setForgeAnchors(FORGE_ANCHORS.toArray(ForgeAnchor[]::new));
        dataFile.save();
    }
}
