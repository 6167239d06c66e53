/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.entity.entities.player;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The players one player cannot see. */
public class HiddenPlayersManager {
    private final Set<UUID> hidden = ConcurrentHashMap.newKeySet();

    public void hidePlayer(UUID uuid) {
        hidden.add(uuid);
    }

    public void showPlayer(UUID uuid) {
        hidden.remove(uuid);
    }

    public boolean isPlayerHidden(UUID uuid) {
        return hidden.contains(uuid);
    }
}
