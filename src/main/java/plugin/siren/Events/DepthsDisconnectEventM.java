/*
 * Settles a player's Depths run when they disconnect. The run tied to the player comes from
 * DepthsManager.onPlayerLogout. The handler then either completes it at once or, if the entity and
 * its world are still reachable, queues work on the world thread that may pay out escrow before
 * completing. Once a run is found, every path ends in completeRun.
 */
package plugin.siren.Events;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import plugin.siren.Utils.Depths.DepthsManager;
import plugin.siren.Utils.Depths.DepthsRun;

/**
 * Handles a player leaving mid-run. Runs that ended as extracted or abandoned
 * pay out their escrow; every run is completed afterwards.
 */
public class DepthsDisconnectEventM {

    public static void onPlayerDisconnectEvent(PlayerDisconnectEvent event) {
        PlayerRef playerRef = event.getPlayerRef();
        if (playerRef == null) return;

        DepthsRun run = DepthsManager.onPlayerLogout(playerRef);
        // With no run returned, there is nothing to settle or complete.
        if (run == null) return;

        Ref<EntityStore> ref = playerRef.getReference();
        // Without a live entity reference the escrow cannot be granted, so the run is completed
        // with no payout.
        if (ref == null || !ref.isValid()) {
            DepthsManager.completeRun(run.getId());
            return;
        }
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        if (world == null) {
            DepthsManager.completeRun(run.getId());
            return;
        }

        // grantEscrow works on the entity's store, so it is queued on the world thread. The
        // reference is checked again inside because it can become invalid before the task runs.
        world.execute(() -> {
            if (!ref.isValid()) {
                DepthsManager.completeRun(run.getId());
                return;
            }
            // Only these two end reasons pay out. Any other reason still reaches completeRun below
            // without a grant.
            if (run.getEndReason() == DepthsRun.EndReason.EXTRACTED
                    || run.getEndReason() == DepthsRun.EndReason.ABANDONED) {
                DepthsManager.grantEscrow(store, ref, playerRef, run);
            }
            DepthsManager.completeRun(run.getId());
        });
    }
}
