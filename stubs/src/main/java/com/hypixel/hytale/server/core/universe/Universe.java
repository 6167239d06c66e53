/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.server.core.NameMatching;
import com.hypixel.hytale.server.core.event.EventRegistry;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.events.AddWorldEvent;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/** The server's worlds and online players. Worlds save under {@code universe/worlds/<name>}. */
public class Universe {
    public static final String DEFAULT_WORLD = "default";
    private static final Universe INSTANCE = new Universe();

    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<UUID, PlayerRef> players = new ConcurrentHashMap<>();

    public static Universe get() {
        return INSTANCE;
    }

    public static Path worldsFolder() {
        return Path.of("universe", "worlds");
    }

    @Nullable
    public synchronized World getWorld(String name) {
        return worlds.get(name);
    }

    @Nullable
    public synchronized World getWorld(UUID uuid) {
        for (World world : worlds.values()) {
            if (world.getWorldConfig().getUuid().equals(uuid)) return world;
        }
        return null;
    }

    @Nullable
    public World getDefaultWorld() {
        return getWorld(DEFAULT_WORLD);
    }

    public synchronized Map<String, World> getWorlds() {
        return new LinkedHashMap<>(worlds);
    }

    /** Makes a world with the given config, saved in the given folder, and starts its thread. */
    public CompletableFuture<World> makeWorld(String name, Path savePath, WorldConfig config, boolean start) {
        World world;
        synchronized (this) {
            if (worlds.containsKey(name)) return CompletableFuture.failedFuture(new IllegalStateException("World " + name + " exists"));
            world = newWorld(name, savePath, config);
            worlds.put(name, world);
        }
        config.markChanged();
        EventRegistry.dispatch(new AddWorldEvent(world));
        if (start) startWorld(world);
        return CompletableFuture.completedFuture(world);
    }

    /** Loads a saved world by name (or hands back the loaded one). */
    public CompletableFuture<World> loadWorld(String name) {
        World loaded = getWorld(name);
        if (loaded != null) return CompletableFuture.completedFuture(loaded);
        Path folder = worldsFolder().resolve(name);
        return WorldConfig.load(folder).thenCompose(config -> makeWorld(name, folder, config, true));
    }

    public boolean isWorldLoadable(String name) {
        return Files.isRegularFile(worldsFolder().resolve(name).resolve("config.json"));
    }

    /** Stops and forgets a world (deleting its folder when its config says so). */
    public boolean removeWorld(String name) {
        World world;
        synchronized (this) {
            world = worlds.remove(name);
        }
        if (world == null) return false;
        stopWorld(world);
        if (world.getWorldConfig().isDeleteOnRemove()) deleteFolder(world.getSavePath());
        return true;
    }

    public synchronized List<World> stopAll() {
        List<World> stopped = new ArrayList<>(worlds.values());
        worlds.clear();
        stopped.forEach(Universe::stopWorld);
        return stopped;
    }

    @Nullable
    public PlayerRef getPlayer(UUID uuid) {
        return players.get(uuid);
    }

    public List<PlayerRef> getPlayers() {
        return new ArrayList<>(players.values());
    }

    public int getPlayerCount() {
        return players.size();
    }

    @Nullable
    public PlayerRef getPlayerByUsername(String username, NameMatching matching) {
        for (PlayerRef player : players.values()) {
            // The NameMatching argument is ignored here, so only a whole name, compared without
            // case, is found; the real lookup matches names in the way the given NameMatching mode
            // selects.
            if (player.getUsername().equalsIgnoreCase(username)) return player;
        }
        return null;
    }

    public void addPlayer(PlayerRef player) {
        players.put(player.getUuid(), player);
    }

    public void removePlayer(PlayerRef player) {
        players.remove(player.getUuid());
    }

    private static World newWorld(String name, Path savePath, WorldConfig config) {
        return new World(name, savePath, config);
    }

    private static void startWorld(World world) {
        world.start();
    }

    private static void stopWorld(World world) {
        world.stop();
    }

    private static void deleteFolder(Path folder) {
        if (!Files.exists(folder)) return;
        try (Stream<Path> paths = Files.walk(folder)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList()) Files.delete(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
