/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Resource;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.LocalDateTime;

/**
 * A world's game clock. It starts at sunrise of day one and runs {@link #GAME_SECONDS_PER_SECOND}
 * times faster than real time as the world ticks ({@link TickSystem}).
 */
public class WorldTimeResource implements Resource<EntityStore> {
    public static final int SUNRISE_SECONDS = 6 * 3600;
    public static final int DAYTIME_SECONDS = 12 * 3600;
    public static final float GAME_SECONDS_PER_SECOND = 30f;
    private static final ResourceType<EntityStore, WorldTimeResource> TYPE =
            EntityStore.REGISTRY.registerResource(WorldTimeResource.class, WorldTimeResource::new);

    private LocalDateTime gameDateTime = LocalDateTime.of(1, 1, 1, 0, 0).plusSeconds(SUNRISE_SECONDS);
    private double pendingSeconds;

    public static ResourceType<EntityStore, WorldTimeResource> getResourceType() {
        return TYPE;
    }

    public synchronized LocalDateTime getGameDateTime() {
        return gameDateTime;
    }

    public synchronized void setGameDateTime(LocalDateTime gameDateTime) {
        this.gameDateTime = gameDateTime;
    }

    synchronized void advance(float realSeconds) {
        pendingSeconds += realSeconds * GAME_SECONDS_PER_SECOND;
        long whole = (long) pendingSeconds;
        pendingSeconds -= whole;
        gameDateTime = gameDateTime.plusSeconds(whole);
    }

    /** Moves every world's clock on with its ticks. */
    public static class TickSystem extends DelayedSystem<EntityStore> {
        public TickSystem() {
            super(0f);
        }

        @Override
        public void delayedTick(float dt, int systemIndex, Store<EntityStore> store) {
            store.getResource(TYPE).advance(dt);
        }
    }
}
