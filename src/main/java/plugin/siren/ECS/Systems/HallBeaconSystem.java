package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.SectBanner;
import plugin.siren.Cultivation;
import plugin.siren.Utils.ChunkGeometry;
import plugin.siren.Utils.Config.SectConfig;
import plugin.siren.Utils.Sect.SectHallSnapshot;

/**
 * Renders a particle beacon above each sect hall in this store's world. Halls with a claimed
 * {@link SectBanner} emit the banner's particle; others fall back to a beacon chosen by the hall's
 * effective vein tier. Writes no state.
 */
public class HallBeaconSystem extends DelayedSystem<EntityStore> {

    /** Fallback beacon for halls below tier 2. */
    private static final String BEACON_RICH_PARTICLE_ID = "Cultivation_HallBeaconRich";
    /** Fallback beacon for halls of tier 2 and above. */
    private static final String BEACON_DRAGON_PARTICLE_ID = "Cultivation_HallBeaconDragon";
    /** Height above the hall ground at which the beacon is emitted. */
    private static final double BEACON_Y_OFFSET = 1.0;

    public HallBeaconSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        SectConfig sc = Cultivation.getSectConfig().get();
        if (!sc.isSectsEnabled() || !sc.isSectHallBeaconEnabled()) return;

        World world = store.getExternalData().getWorld();
        if (world == null) return;
        String worldName = world.getName();

        for (SectHallSnapshot.Reading hall : SectHallSnapshot.all()) {
            if (!hall.world().equals(worldName)) continue;

            int blockX = ChunkUtil.minBlock(hall.chunkX()) + 16;
            int blockZ = ChunkUtil.minBlock(hall.chunkZ()) + 16;
            Integer groundY = ChunkGeometry.groundHeightAt(world, blockX, blockZ);
            if (groundY == null) continue;

            SectBanner banner = CultivationAPI.getSectBanner(hall.bannerId());
            String particleId = banner != null
                    ? banner.getParticleId()
                    : (hall.effectiveVeinTier() >= 2 ? BEACON_DRAGON_PARTICLE_ID : BEACON_RICH_PARTICLE_ID);
            Vector3d position = new Vector3d(blockX + 0.5, groundY + BEACON_Y_OFFSET, blockZ + 0.5);
            ParticleUtil.spawnParticleEffect(particleId, position, store);
        }
    }
}
