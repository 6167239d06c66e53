/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.EventRegistry;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * The console's part of the host: each line is a chat command typed by the current player
 * ({@code /command args}) or a console verb ({@code :join NAME [op]}, {@code :as NAME},
 * {@code :leave NAME}, {@code :wait SECONDS}, {@code :quit}). After each line the console waits
 * until the worlds have run what the line queued, so output follows input.
 */
public class ServerConsole {
    private static final Map<String, PlayerRef> ONLINE = new ConcurrentHashMap<>();

    @Nullable
    private PlayerRef current;

    public void run(BufferedReader in) throws IOException {
        String line;
        while ((line = in.readLine()) != null) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) continue;
            HytaleServer.print("> " + line);
            if (line.equals(":quit")) return;
            try {
                handle(line);
            } catch (RuntimeException e) {
                HytaleServer.print("[error] " + e);
            }
            settle();
        }
    }

    private void handle(String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case ":join" -> current = join(words[1], words.length > 2 && words[2].equalsIgnoreCase("op"));
            case ":as" -> current = online(words[1]);
            case ":leave" -> {
                PlayerRef player = online(words[1]);
                leave(player);
                if (player == current) current = null;
            }
            case ":wait" -> sleep((long) (Double.parseDouble(words[1]) * 1000));
            default -> {
                if (!line.startsWith("/")) throw new IllegalArgumentException("Unknown console line: " + line);
                if (current == null) throw new IllegalStateException("No player: :join one first");
                CommandManager.get().handle(current, line.substring(1));
            }
        }
    }

    @Nullable
    public PlayerRef getCurrent() {
        return current;
    }

    private static PlayerRef online(String name) {
        PlayerRef player = ONLINE.get(name.toLowerCase(Locale.ROOT));
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    /** A player joins the default world with the components the server gives every player and their saved ones. */
    public static PlayerRef join(String name, boolean operator) {
        if (ONLINE.containsKey(name.toLowerCase(Locale.ROOT))) throw new IllegalStateException(name + " is online already");
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        PlayerRef playerRef = new PlayerRef(uuid, name, operator);
        World world = Universe.get().getDefaultWorld();
        Player player = new Player(playerRef);
        Transform spawn = world.getWorldConfig().getSpawnProvider().getSpawnPoint(world, uuid);
        Holder<EntityStore> holder = PlayerSetup.newPlayerHolder(playerRef, player, spawn);
        loadSaved(uuid, holder);
        Universe.get().addPlayer(playerRef);
        ONLINE.put(name.toLowerCase(Locale.ROOT), playerRef);
        Ref<EntityStore> ref = world.addPlayer(playerRef, holder).join();
        HytaleServer.print("[server] " + name + " joined " + world.getName());
        EventRegistry.dispatch(new PlayerReadyEvent(player, ref));
        return playerRef;
    }

    /** A player leaves: listeners run, then their entity leaves the world and their data is saved. */
    public static void leave(PlayerRef playerRef) {
        EventRegistry.dispatch(new PlayerDisconnectEvent(playerRef));
        settle();
        World world = playerRef.getWorld();
        Holder<EntityStore> holder = world.removePlayer(playerRef).join();
        save(playerRef.getUuid(), holder);
        playerRef.setLocation(null, null);
        Universe.get().removePlayer(playerRef);
        ONLINE.remove(playerRef.getUsername().toLowerCase(Locale.ROOT));
        HytaleServer.print("[server] " + playerRef.getUsername() + " left");
    }

    /** Moves an entity to the world its teleport names, once the current pass of its world is over. */
    static void moveToWorld(Ref<EntityStore> ref, Teleport teleport) {
        World from = ref.getStore().getExternalData().getWorld();
        World to = teleport.getWorld();
        PlayerRef playerRef = ref.getStore().getComponent(ref, PlayerRef.getComponentType());
        if (playerRef != null) {
            from.removePlayer(playerRef).thenAccept(holder -> to.addPlayer(playerRef, holder));
        } else {
            from.execute(() -> {
                if (!ref.isValid()) return;
                Holder<EntityStore> holder = ref.getStore().takeEntity(ref, RemoveReason.UNLOAD);
                to.execute(() -> to.getEntityStore().getStore().addEntity(holder, AddReason.LOAD));
            });
        }
    }

    static void disconnectAll() {
        for (PlayerRef player : ONLINE.values()) leave(player);
    }

    /** Waits until every world has run the tasks queued so far (and those they queue). */
    public static void settle() {
        for (int round = 0; round < 3; round++) {
            for (World world : Universe.get().getWorlds().values()) {
                CompletableFuture.runAsync(() -> {}, world).join();
            }
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Path playerFile(UUID uuid) {
        return Path.of("universe", "players", uuid + ".json");
    }

    /** Puts back the saved components (those registered with a codec) of a returning player. */
    private static void loadSaved(UUID uuid, Holder<EntityStore> holder) {
        Path file = playerFile(uuid);
        if (!Files.isRegularFile(file)) return;
        try {
            JsonObject saved = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : saved.entrySet()) {
                ComponentType<EntityStore, ?> type = EntityStore.REGISTRY.getComponentType(entry.getKey());
                if (type != null && type.getCodec() != null) putDecoded(holder, type, entry.getValue());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static <T extends Component<EntityStore>> void putDecoded(Holder<EntityStore> holder, ComponentType<EntityStore, T> type, JsonElement json) {
        holder.putComponent(type, type.getCodec().decode(json));
    }

    private static void save(UUID uuid, Holder<EntityStore> holder) {
        JsonObject saved = new JsonObject();
        for (ComponentType<EntityStore, ?> type : EntityStore.REGISTRY.getComponentTypes()) {
            JsonElement json = encode(holder, type);
            if (json != null) saved.add(type.getId(), json);
        }
        try {
            Files.createDirectories(playerFile(uuid).getParent());
            Files.writeString(playerFile(uuid), new GsonBuilder().setPrettyPrinting().create().toJson(saved));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Nullable
    private static <T extends Component<EntityStore>> JsonElement encode(Holder<EntityStore> holder, ComponentType<EntityStore, T> type) {
        BuilderCodec<T> codec = type.getCodec();
        T component = holder.getComponent(type);
        return codec == null || component == null ? null : codec.encode(component);
    }
}
