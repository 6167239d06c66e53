package plugin.siren.Utils;

import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Bridge to the Endless Leveling plugin. When it is loaded, Cultivation hands it the health,
 * damage and protection bonuses it computes (Endless Leveling applies them in its own stat
 * model) and stops applying its own health modifiers; when it is absent nothing is handed off
 * and Cultivation applies everything itself.
 */
public final class EndlessLevelingBridge {

    /** The plugin id Endless Leveling is loaded under. */
    public static final PluginIdentifier ENDLESS_LEVELING = PluginIdentifier.fromString("EndlessLeveling:EndlessLeveling");

    /** What Cultivation last handed off for one player; read by Endless Leveling. */
    public record Published(float health, float damageMultiplier, float protectionPercent) {}

    private static final Map<UUID, Published> PUBLISHED = new ConcurrentHashMap<>();

    private EndlessLevelingBridge() {
    }

    /** Whether Endless Leveling is loaded in this server. */
    public static boolean isPresent() {
        try {
            return HytaleServer.get().getPluginManager().getPlugin(ENDLESS_LEVELING) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Endless Leveling owns max health: Cultivation must not add its own health modifiers. */
    public static boolean handsOffHealth() {
        return isPresent();
    }

    /** Endless Leveling owns damage protection: the tempering reduction is handed to it. */
    public static boolean handsOffProtection() {
        return isPresent();
    }

    /** Hands off the flat health bonus Cultivation computed for the player. */
    public static void publishHealth(@Nonnull ComponentAccessor<EntityStore> accessor,
                                     @Nonnull Ref<EntityStore> ref, float health) {
        UUID uuid = handOffTarget(accessor, ref);
        if (uuid == null) return;
        PUBLISHED.compute(uuid, (k, p) -> p == null ? new Published(health, 1f, 0f)
                : new Published(health, p.damageMultiplier(), p.protectionPercent()));
    }

    /** Hands off the damage multiplier Cultivation computed for the player. */
    public static void publishDamage(@Nonnull ComponentAccessor<EntityStore> accessor,
                                     @Nonnull Ref<EntityStore> ref, float damageMultiplier) {
        UUID uuid = handOffTarget(accessor, ref);
        if (uuid == null) return;
        PUBLISHED.compute(uuid, (k, p) -> p == null ? new Published(0f, damageMultiplier, 0f)
                : new Published(p.health(), damageMultiplier, p.protectionPercent()));
    }

    /** Hands off the damage reduction percent body tempering gives the player. */
    public static void publishProtection(@Nonnull ComponentAccessor<EntityStore> accessor,
                                         @Nonnull Ref<EntityStore> ref, float protectionPercent) {
        UUID uuid = handOffTarget(accessor, ref);
        if (uuid == null) return;
        PUBLISHED.compute(uuid, (k, p) -> p == null ? new Published(0f, 1f, protectionPercent)
                : new Published(p.health(), p.damageMultiplier(), protectionPercent));
    }

    /** What was last handed off for {@code player}, or {@code null} if nothing was. */
    @Nullable
    public static Published published(@Nonnull UUID player) {
        return PUBLISHED.get(player);
    }

    /** Drops what was handed off for a player who left. */
    public static void clear(@Nonnull UUID player) {
        PUBLISHED.remove(player);
    }

    @Nullable
    private static UUID handOffTarget(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        if (!isPresent()) return null;
        PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
        return playerRef == null ? null : playerRef.getUuid();
    }
}
