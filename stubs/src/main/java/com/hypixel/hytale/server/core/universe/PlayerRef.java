/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.player.HiddenPlayersManager;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nullable;

/** A connected player: who they are, where their entity is, and their connection. */
public class PlayerRef implements Component<EntityStore> {
    private static final ComponentType<EntityStore, PlayerRef> TYPE =
            EntityStore.REGISTRY.registerComponent(PlayerRef.class, () -> {
                throw new IllegalStateException("A PlayerRef is made by the server when a player joins");
            });

    private final UUID uuid;
    private final String username;
    private final boolean operator;
    private final PacketHandler packetHandler;
    private final HiddenPlayersManager hiddenPlayersManager;
    @Nullable
    private volatile World world;
    @Nullable
    private volatile Ref<EntityStore> reference;

    public PlayerRef(UUID uuid, String username, boolean operator) {
        this.uuid = uuid;
        this.username = username;
        this.operator = operator;
        this.packetHandler = new PacketHandler(username);
        this.hiddenPlayersManager = new HiddenPlayersManager(username);
    }

    public static ComponentType<EntityStore, PlayerRef> getComponentType() {
        return TYPE;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getUsername() {
        return username;
    }

    public boolean isOperator() {
        return operator;
    }

    /** The player's entity, while they are in a world. */
    @Nullable
    public Ref<EntityStore> getReference() {
        Ref<EntityStore> ref = reference;
        return ref != null && ref.isValid() ? ref : null;
    }

    public boolean isValid() {
        return getReference() != null;
    }

    @Nullable
    public World getWorld() {
        return world;
    }

    public void setLocation(@Nullable World world, @Nullable Ref<EntityStore> reference) {
        this.world = world;
        this.reference = reference;
    }

    @Nullable
    public UUID getWorldUuid() {
        World current = world;
        return current == null ? null : current.getWorldConfig().getUuid();
    }

    /** Where the player stands now. */
    @Nullable
    public Transform getTransform() {
        Ref<EntityStore> ref = getReference();
        TransformComponent transform = ref == null ? null : ref.getStore().getComponent(ref, TransformComponent.getComponentType());
        return transform == null ? null : transform.getTransform();
    }

    public boolean hasPermission(String node) {
        return PermissionsModule.get().hasPermission(this, node);
    }

    public void sendMessage(Message message) {
        // Only prints the message, tagged with the player's name; the real PlayerRef sends it over
        // the player's connection so that it shows in their chat.
        HytaleServer.print("[to " + username + "] " + message.toPlainString());
    }

    public PacketHandler getPacketHandler() {
        return packetHandler;
    }

    public HiddenPlayersManager getHiddenPlayersManager() {
        return hiddenPlayersManager;
    }

    @Override
    public Component<EntityStore> clone() {
        return this;
    }
}
