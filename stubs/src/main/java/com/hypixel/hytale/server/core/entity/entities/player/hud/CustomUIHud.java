/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIState;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nullable;

/** A custom HUD layer shown to one player under a key: build() lays it out, update() changes it. */
public abstract class CustomUIHud {
    private final PlayerRef playerRef;
    private final String key;
    @Nullable
    private UIState state;

    protected CustomUIHud(PlayerRef playerRef, String key) {
        this.playerRef = playerRef;
        this.key = key;
    }

    protected abstract void build(UICommandBuilder commandBuilder);

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    public String getKey() {
        return key;
    }

    /** Sends changes to the shown HUD (ignored while it is not shown); clear starts it over from these commands. */
    public synchronized void update(boolean clear, UICommandBuilder commandBuilder) {
        if (state != null) state.apply(commandBuilder, null, clear);
    }

    synchronized void show() {
        UIState shown = new UIState("hud", playerRef.getUsername());
        UICommandBuilder commands = new UICommandBuilder();
        build(commands);
        shown.apply(commands, null, true);
        state = shown;
    }

    synchronized void hide() {
        state = null;
    }
}
