/*
 * Runs the bounty manager's sweep once per configured interval, passing the current wall-clock
 * time in milliseconds; the store and dt are not used.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.Bounty.BountyManager;

/** Periodic bounty sweep. */
public class BountyRotationSystem extends DelayedSystem<EntityStore> {
    public BountyRotationSystem(float intervalSec) {
        super(intervalSec);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        BountyManager.sweep(System.currentTimeMillis());
    }
}
