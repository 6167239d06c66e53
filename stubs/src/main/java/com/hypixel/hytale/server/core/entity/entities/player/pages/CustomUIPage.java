/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.google.gson.JsonObject;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

/** A custom page shown to one player: build() lays it out; it can later be updated, rebuilt or closed. */
public abstract class CustomUIPage {
    protected final PlayerRef playerRef;
    protected CustomPageLifetime lifetime;
    @Nullable
    PageManager manager;

    protected CustomUIPage(PlayerRef playerRef, CustomPageLifetime lifetime) {
        this.playerRef = playerRef;
        this.lifetime = lifetime;
    }

    public abstract void build(Ref<EntityStore> ref, UICommandBuilder commandBuilder, UIEventBuilder eventBuilder,
                               Store<EntityStore> store);

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    public CustomPageLifetime getLifetime() {
        return lifetime;
    }

    /** Sends changes to the open page; clear starts the page over from these commands. */
    protected void sendUpdate(@Nullable UICommandBuilder commandBuilder, @Nullable UIEventBuilder eventBuilder, boolean clear) {
        PageManager current = manager;
        if (current != null) current.update(this, commandBuilder, eventBuilder, clear);
    }

    protected void rebuild() {
        PageManager current = manager;
        if (current != null) current.rebuild(this);
    }

    protected void close() {
        PageManager current = manager;
        if (current != null) current.close(this);
    }

    /** An event from the client; only interactive pages take events. */
    void dispatch(Ref<EntityStore> ref, Store<EntityStore> store, JsonObject data) {
        throw new IllegalStateException(getClass().getSimpleName() + " takes no events");
    }
}
