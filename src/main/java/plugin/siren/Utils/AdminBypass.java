package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * Server-global, in-memory "admin bypass" toggle. A player counts as active while their UUID is
 * in the set and they still hold {@link #PERMISSION}.
 *
 * <p>The set is a concurrent key set, so it can be read and changed without locks.
 *
 * <p>{@code isActive(accessor, ref)} short-circuits on {@code ACTIVE.isEmpty()}, so the
 * {@link PlayerRef} lookup and permission check only happen when someone is in bypass.
 */
public final class AdminBypass {

    /** Permission a player must hold for the bypass to stay active. */
    public static final String PERMISSION = "cultivation.admin";

    private static final Set<UUID> ACTIVE = ConcurrentHashMap.newKeySet();

    private AdminBypass() {}

    /** Flips the toggle and returns the new active state. */
    public static boolean toggle(@Nonnull UUID uuid) {
        if (ACTIVE.contains(uuid)) {
            ACTIVE.remove(uuid);
            return false;
        }
        ACTIVE.add(uuid);
        return true;
    }

    /** Sets the toggle to an explicit value. */
    public static void set(@Nonnull UUID uuid, boolean active) {
        if (active) ACTIVE.add(uuid);
        else ACTIVE.remove(uuid);
    }

    /**
     * Returns true if the player is currently in active bypass mode. Two checks:
     * permission still held + UUID still in the set. If the permission was revoked
     * while the set kept the entry, the entry is pruned and the bypass ends.
     */
    public static boolean isActive(@Nullable PlayerRef playerRef) {
        if (playerRef == null || !playerRef.isValid()) return false;
        UUID uuid = playerRef.getUuid();
        if (uuid == null || !ACTIVE.contains(uuid)) return false;
        if (!playerRef.hasPermission(PERMISSION)) {
            ACTIVE.remove(uuid);
            return false;
        }
        return true;
    }

    /**
     * Convenience overload that takes the ECS accessor and resolves the {@link PlayerRef}
     * component itself.
     */
    public static boolean isActive(@Nullable ComponentAccessor<EntityStore> accessor,
                                   @Nullable Ref<EntityStore> ref) {
        if (accessor == null || ref == null || !ref.isValid()) return false;
        // Fast path: nobody is in bypass mode → skip the component hop entirely.
        if (ACTIVE.isEmpty()) return false;
        PlayerRef player = accessor.getComponent(ref, PlayerRef.getComponentType());
        return isActive(player);
    }

    /** Convenience overload — looks up the {@link PlayerRef} via {@code Universe.get()}. */
    public static boolean isActive(@Nullable UUID uuid) {
        if (uuid == null || !ACTIVE.contains(uuid)) return false;
        Universe universe = Universe.get();
        return universe != null && isActive(universe.getPlayer(uuid));
    }

    /** Drops the entry on disconnect so the set doesn't grow forever. */
    public static void forget(@Nullable UUID uuid) {
        if (uuid != null && ACTIVE.remove(uuid)) {
            Cultivation.LOGGER.atInfo().log("Admin bypass cleared for %s (disconnected).", uuid);
        }
    }

    /** Number of UUIDs currently in the bypass set. */
    public static int activeCount() {
        return ACTIVE.size();
    }
}
