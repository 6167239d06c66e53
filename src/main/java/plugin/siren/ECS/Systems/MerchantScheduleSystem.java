package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Market.AuctionManager;
import plugin.siren.Utils.Market.MerchantManager;

/**
 * Sweeps expired auction listings and drives the wandering merchant schedule on a
 * {@link DelayedSystem} clock. The auction sweep runs even when the store has no world.
 */
public class MerchantScheduleSystem extends DelayedSystem<EntityStore> {

    public MerchantScheduleSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        long nowMillis = System.currentTimeMillis();
        AuctionManager.sweepExpiredListings(nowMillis / 1000L);

        World world = store.getExternalData().getWorld();
        if (world == null) return;

        MerchantManager.tick(store, world, nowMillis);
    }
}
