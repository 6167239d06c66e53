/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.entity.entities.player.windows;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.List;

/** The windows a player has open. */
public class WindowManager {
    private final PlayerRef owner;
    private final List<Window> windows = new ArrayList<>();

    public WindowManager(PlayerRef owner) {
        this.owner = owner;
    }

    public synchronized List<Window> getWindows() {
        return new ArrayList<>(windows);
    }

    public synchronized void openWindow(Window window) {
        windows.add(window);
        HytaleServer.print("[window " + owner.getUsername() + "] opened " + window.getType());
    }

    public synchronized void closeWindow(Window window) {
        if (windows.remove(window)) HytaleServer.print("[window " + owner.getUsername() + "] closed " + window.getType());
    }
}
