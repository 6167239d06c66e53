package plugin.siren.Utils.Tournament;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Single shared ticker that drives every tournament's match-retry + auto-start sweep.
 * Throttled to one firing per second.
 */
public class TournamentPumpSystem extends DelayedSystem<EntityStore> {

    private static volatile long lastPumpMillis = 0L;

    public TournamentPumpSystem(float deltaTimeSeconds) {
        super(deltaTimeSeconds);
    }

    @Override
    public void delayedTick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
        long now = System.currentTimeMillis();
        if (now - lastPumpMillis < 1000L) return;
        lastPumpMillis = now;
        TournamentManager.pump();
    }
}
