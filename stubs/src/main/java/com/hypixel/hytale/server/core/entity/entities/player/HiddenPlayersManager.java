/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.entity.entities.player;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The players one player cannot see: the stand-in prints each change of sight. */
public class HiddenPlayersManager {
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();
    private final String viewer;

    public HiddenPlayersManager(String viewer) {
        this.viewer = viewer;
    }

    public void hidePlayer(UUID uuid) {
        if (hidden.add(uuid)) HytaleServer.print("[sight " + viewer + "] " + nameOf(uuid) + " is hidden");
    }

    public void showPlayer(UUID uuid) {
        if (hidden.remove(uuid)) HytaleServer.print("[sight " + viewer + "] " + nameOf(uuid) + " is seen");
    }

    private static String nameOf(UUID uuid) {
        PlayerRef player = Universe.get().getPlayer(uuid);
        return player == null ? uuid.toString() : player.getUsername();
    }

    public boolean isPlayerHidden(UUID uuid) {
        return hidden.contains(uuid);
    }
}
