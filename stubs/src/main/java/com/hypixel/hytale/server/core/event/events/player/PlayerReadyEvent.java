/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A player's entity is in its world and ready. */
public class PlayerReadyEvent {
    private final Player player;
    private final Ref<EntityStore> playerRef;

    public PlayerReadyEvent(Player player, Ref<EntityStore> playerRef) {
        this.player = player;
        this.playerRef = playerRef;
    }

    public Player getPlayer() {
        return player;
    }

    public Ref<EntityStore> getPlayerRef() {
        return playerRef;
    }
}
