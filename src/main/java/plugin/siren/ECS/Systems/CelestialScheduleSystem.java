/*
 * Calls the celestial manager's tick once per configured interval. It passes no time, store or
 * world, so the manager keeps its own schedule state across all stores that run this system.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Celestial.CelestialManager;

/**
 * Scheduler for Celestial Events. It calls {@link CelestialManager#tick()}
 * once per configured interval.
 */
public class CelestialScheduleSystem extends DelayedSystem<EntityStore> {
    public CelestialScheduleSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        CelestialManager.tick();
    }
}
