/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;

/** A player pressed a key while holding a modifier: names as the client sends them, e.g. "ALT" and "6" (or "NONE", "Q"). */
public class PlayerKeyPressEvent {
    private final PlayerRef playerRef;
    private final String modifier;
    private final String key;

    public PlayerKeyPressEvent(PlayerRef playerRef, String modifier, String key) {
        this.playerRef = playerRef;
        this.modifier = modifier;
        this.key = key;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    public String getModifier() {
        return modifier;
    }

    public String getKey() {
        return key;
    }
}
