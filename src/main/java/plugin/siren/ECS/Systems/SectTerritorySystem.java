package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.War.Siege;
import plugin.siren.Utils.War.WarManager;

/**
 * Watches where each player of this world stands among the sects' land. Crossing into or out of
 * a sect's territory is announced to the player; standing on a besieged hall counts as presence
 * for the siege (attackers accrue hold time, defenders contest it). Lapsed sieges are swept first.
 */
public class SectTerritorySystem extends DelayedSystem<EntityStore> {

    /** Player → the sect (lower-cased name) whose land they stood on at the last pass; absent in the wild. */
    private static final Map<UUID, String> CURRENT = new ConcurrentHashMap<>();

    public SectTerritorySystem(float intervalSec) {
        super(intervalSec);
    }

    /** Drops what is remembered about a player (on disconnect). */
    public static void forget(@Nonnull UUID player) {
        CURRENT.remove(player);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        if (!SectManager.isEnabled()) return;
        World world = store.getExternalData().getWorld();
        if (world == null) return;
        boolean wars = WarManager.isEnabled();
        if (wars) WarManager.sweepLapsed();
        // Defenders are marked during the pass; attackers press afterwards, so contact this pass counts.
        Set<Siege> pressed = new LinkedHashSet<>();

        for (PlayerRef playerRef : world.getPlayerRefs()) {
            if (playerRef == null || !playerRef.isValid()) continue;
            Ref<EntityStore> ref = playerRef.getReference();
            if (ref == null || !ref.isValid()) continue;
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (transform == null) continue;
            Vector3d pos = transform.getPosition();
            int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
            int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));

            Sect holder = SectManager.getSectHolding(world.getName(), chunkX, chunkZ);
            announceCrossing(playerRef, holder);
            if (wars && holder != null) {
                siegePresence(playerRef.getUuid(), world.getName(), chunkX, chunkZ, pressed);
            }
        }
        for (Siege siege : pressed) {
            WarManager.onAttackerPresent(siege);
        }
    }

    private static void announceCrossing(@Nonnull PlayerRef playerRef, Sect holder) {
        UUID uuid = playerRef.getUuid();
        String now = holder == null ? null : holder.getName().toLowerCase(Locale.ROOT);
        String before = now == null ? CURRENT.remove(uuid) : CURRENT.put(uuid, now);
        if (now == null ? before == null : now.equals(before)) return;
        if (holder != null) {
            playerRef.sendMessage(Text.of("server.cultivation.sect.territory.playerMsg.entered")
                    .param("sect", holder.getName()));
        } else {
            Sect left = SectManager.getByName(before);
            playerRef.sendMessage(Text.of("server.cultivation.sect.territory.playerMsg.left")
                    .param("sect", left == null ? before : left.getName()));
        }
    }

    /** A player on a besieged hall: attackers press the siege, defenders contest it. */
    private static void siegePresence(@Nonnull UUID player, @Nonnull String world, int chunkX, int chunkZ,
                                      @Nonnull Set<Siege> pressed) {
        Siege siege = WarManager.getSiegeAtHall(world, chunkX, chunkZ);
        if (siege == null) return;
        Sect own = SectManager.getSectOf(player);
        if (own == null) return;
        if (own.getName().equalsIgnoreCase(siege.getDefenderSect())) {
            WarManager.onDefenderPresent(siege);
        } else if (own.getName().equalsIgnoreCase(siege.getAttackerSect())) {
            pressed.add(siege);
        }
    }
}
