package plugin.siren.API;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import org.joml.Vector3d;

/**
 * Events of world bosses (calamity beasts).
 *
 * <p>Each event type has {@code on…(listener)} to listen and {@code fire…(event)} to raise it;
 * {@link #unregister} removes a listener. A {@code Pre…} event is raised before the action: a
 * listener that cancels it makes {@code firePre…} return {@code false} and the action is skipped.
 */
public final class WorldBossEvents {

    private static final EventBus BUS = new EventBus();

    private WorldBossEvents() {}

    /** Removes {@code listener} from the event types of this class it listens to. */
    public static void unregister(Consumer<?> listener) {
        BUS.unregister(listener);
    }

    /** A world boss spawned. */
    public record WorldBossSpawnEvent(
            String encounterId, String worldName, String roleId, Vector3d position,
            Ref<EntityStore> boss) {}

    public static void onWorldBossSpawn(Consumer<WorldBossSpawnEvent> listener) {
        BUS.register(WorldBossSpawnEvent.class, listener);
    }

    public static void fireWorldBossSpawn(WorldBossSpawnEvent event) {
        BUS.fire(event);
    }

    /** A world boss fell; {@code contributions} is the damage each player dealt it. */
    public record WorldBossDefeatedEvent(
            String encounterId, String worldName, String roleId, Map<UUID, Float> contributions) {}

    public static void onWorldBossDefeated(Consumer<WorldBossDefeatedEvent> listener) {
        BUS.register(WorldBossDefeatedEvent.class, listener);
    }

    public static void fireWorldBossDefeated(WorldBossDefeatedEvent event) {
        BUS.fire(event);
    }
}
