package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.SeaOfConsciousnessConfig;
import plugin.siren.Utils.Sea.SeaNotices;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;

/**
 * Keeps explorers of a Sea of Consciousness inside the part their cultivation has opened: a
 * circle around the home islet whose radius grows with the realm (see
 * {@link #explorableRadiusBlocks}). Nearing the edge warns once; crossing it turns the player
 * back to just inside the edge, along the way they came.
 */
public class SeaBoundarySystem extends DelayedEntitySystem<EntityStore> {

    /** Centre of the home islet, the middle of every Sea. */
    private static final double ORIGIN_X = 16.0;
    private static final double ORIGIN_Z = 16.0;
    /** Distance inside the edge at which the warning is given. */
    private static final double WARNING_MARGIN_BLOCKS = 16.0;
    /** How far inside the edge a turned-back player is put. */
    private static final double TURN_BACK_INSET_BLOCKS = 2.0;

    /** Players already warned on this approach to the edge. */
    private static final Set<UUID> WARNED = ConcurrentHashMap.newKeySet();

    public SeaBoundarySystem(float intervalSec) {
        super(intervalSec);
    }

    /** Drops a player's warning state (on leaving the Sea or the server). */
    public static void forget(@Nonnull UUID player) {
        WARNED.remove(player);
    }

    /**
     * The explorable radius around the home islet: Sea-Radius-Base-Blocks at Qi Condensation (or
     * below), plus Sea-Radius-Per-Realm-Blocks for each realm past it.
     */
    public static double explorableRadiusBlocks(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                @Nonnull Ref<EntityStore> ref,
                                                @Nonnull SeaOfConsciousnessConfig config) {
        CultivationComponent cultivation = accessor.getComponent(ref, CultivationComponent.getComponentType());
        int realmsPast = cultivation == null ? 0
                : Math.max(0, cultivation.getRealm().ordinal() - CultivationRealm.QI_CONDENSATION.ordinal());
        return Math.max(0, config.getRadiusBaseBlocks()) + (double) Math.max(0, config.getRadiusPerRealmBlocks()) * realmsPast;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(PlayerRef.getComponentType(), TransformComponent.getComponentType());
    }

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        World world = store.getExternalData().getWorld();
        if (world == null || !SeaOfConsciousnessManager.isSeaWorld(world.getName())) return;

        SeaOfConsciousnessConfig config = Cultivation.getSeaOfConsciousnessConfig().get();
        if (!config.isEnabled()) return;

        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        TransformComponent transform = archetypeChunk.getComponent(index, TransformComponent.getComponentType());
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (playerRef == null || !playerRef.isValid() || transform == null || ref == null || !ref.isValid()) return;

        Vector3d pos = transform.getPosition();
        double dx = pos.x - ORIGIN_X;
        double dz = pos.z - ORIGIN_Z;
        double distance = Math.sqrt(dx * dx + dz * dz);
        double radius = explorableRadiusBlocks(commandBuffer, ref, config);

        if (distance > radius) {
            double target = Math.max(0.0, radius - TURN_BACK_INSET_BLOCKS);
            double scale = distance <= 0.0 ? 0.0 : target / distance;
            transform.teleportPosition(new Vector3d(ORIGIN_X + dx * scale, pos.y, ORIGIN_Z + dz * scale));
            WARNED.add(playerRef.getUuid());
            SeaNotices.boundaryTurnedBack(playerRef);
            return;
        }
        if (distance > radius - WARNING_MARGIN_BLOCKS) {
            if (WARNED.add(playerRef.getUuid())) {
                SeaNotices.boundaryWarning(playerRef);
            }
        } else if (distance < radius - 2 * WARNING_MARGIN_BLOCKS) {
            WARNED.remove(playerRef.getUuid());
        }
    }
}
