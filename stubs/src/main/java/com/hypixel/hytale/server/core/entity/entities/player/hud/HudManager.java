/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

/** The custom HUDs shown to a player, by key. */
public class HudManager {
    private final PlayerRef owner;
    private final Map<String, CustomUIHud> huds = new LinkedHashMap<>();

    public HudManager(PlayerRef owner) {
        this.owner = owner;
    }

    /** Shows the HUD (built now), replacing one with the same key. */
    public void addCustomHud(PlayerRef playerRef, CustomUIHud hud) {
        CustomUIHud old;
        synchronized (this) {
            old = huds.put(hud.getKey(), hud);
        }
        if (old != null && old != hud) old.hide();
        hud.show();
    }

    @Nullable
    public synchronized CustomUIHud getCustomHud(String key) {
        return huds.get(key);
    }

    public void removeCustomHud(PlayerRef playerRef, String key) {
        CustomUIHud removed;
        synchronized (this) {
            removed = huds.remove(key);
        }
        if (removed == null) return;
        removed.hide();
        HytaleServer.print("[hud " + owner.getUsername() + "] removed " + key);
    }
}
