/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.entity.entities.player.windows.WindowManager;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

/** The player side of a player's entity: game mode, mount, and the managers of their screens. */
public class Player implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Player> TYPE =
            EntityStore.REGISTRY.registerComponent(Player.class, () -> {
                throw new IllegalStateException("A Player is made by the server when a player joins");
            });

    private final PlayerRef playerRef;
    private final PageManager pageManager;
    private final HudManager hudManager;
    private final WindowManager windowManager;
    @Nullable
    private GameMode gameMode;
    private int mountEntityId = -1;

    public Player(PlayerRef playerRef) {
        this.playerRef = playerRef;
        this.pageManager = new PageManager(playerRef);
        this.hudManager = new HudManager(playerRef);
        this.windowManager = new WindowManager(playerRef);
    }

    public static ComponentType<EntityStore, Player> getComponentType() {
        return TYPE;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    @Nullable
    public World getWorld() {
        return playerRef.getWorld();
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public HudManager getHudManager() {
        return hudManager;
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public PacketHandler getPlayerConnection() {
        return playerRef.getPacketHandler();
    }

    @Nullable
    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(@Nullable GameMode gameMode) {
        this.gameMode = gameMode;
    }

    /** The network id of the entity the player rides, or -1. */
    public int getMountEntityId() {
        return mountEntityId;
    }

    public void setMountEntityId(int mountEntityId) {
        this.mountEntityId = mountEntityId;
    }

    @Override
    public Component<EntityStore> clone() {
        return this;
    }
}
