/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.entity.entities.player.windows;

import com.hypixel.hytale.protocol.packets.window.WindowType;

/** A window (inventory, crafting...) a player has open. */
public class Window {
    private final WindowType type;

    public Window(WindowType type) {
        this.type = type;
    }

    public WindowType getType() {
        return type;
    }
}
