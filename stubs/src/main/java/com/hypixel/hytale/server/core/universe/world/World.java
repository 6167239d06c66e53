/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapManager;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;

/** A world: its entity and chunk stores, ticked with its queued tasks on the world's own thread. */
public class World implements Executor {
    public static final int TICKS_PER_SECOND = 30;

    private final String name;
    private final Path savePath;
    private final WorldConfig config;
    private final EntityStore entityStore;
    private final ChunkStore chunkStore;
    private final WorldMapManager worldMapManager = new WorldMapManager(this);
    private final List<PlayerRef> players = new CopyOnWriteArrayList<>();
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread;
    private volatile boolean running = true;

    public World(String name, Path savePath, WorldConfig config) {
        this.name = name;
        this.savePath = savePath;
        this.config = config;
        this.entityStore = new EntityStore(this);
        this.chunkStore = new ChunkStore(this);
        this.thread = new Thread(this::run, "WorldThread - " + name);
        this.thread.setDaemon(true);
    }

    public void start() {
        thread.start();
    }

    private void run() {
        long last = System.nanoTime();
        while (running) {
            Runnable task;
            while ((task = tasks.poll()) != null) runSafely(task);
            long now = System.nanoTime();
            float dt = (now - last) / 1_000_000_000f;
            last = now;
            runSafely(() -> {
                entityStore.getStore().tick(dt);
                chunkStore.getStore().tick(dt);
            });
            try {
                task = tasks.poll(1000 / TICKS_PER_SECOND, java.util.concurrent.TimeUnit.MILLISECONDS);
                if (task != null) runSafely(task);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private void runSafely(Runnable task) {
        try {
            task.run();
        } catch (Throwable t) {
            HytaleLogger.getLogger().atSevere().withCause(t).log("Error on the world thread of %s", name);
        }
    }

    /** Stops the world thread once the tasks queued so far have run. */
    public void stop() {
        CompletableFuture<Void> drained = new CompletableFuture<>();
        execute(() -> {
            running = false;
            drained.complete(null);
        });
        if (Thread.currentThread() != thread) {
            drained.join();
            try {
                thread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Queues the task to run on the world thread. */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public boolean isInThread() {
        return Thread.currentThread() == thread;
    }

    public String getName() {
        return name;
    }

    public Path getSavePath() {
        return savePath;
    }

    public WorldConfig getWorldConfig() {
        return config;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    public ChunkStore getChunkStore() {
        return chunkStore;
    }

    public WorldMapManager getWorldMapManager() {
        return worldMapManager;
    }

    public CompletableFuture<WorldChunk> getChunkAsync(long index) {
        return chunkStore.getChunkAsync(index);
    }

    public Collection<PlayerRef> getPlayerRefs() {
        return List.copyOf(players);
    }

    public int getPlayerCount() {
        return players.size();
    }

    /** Puts a player's entity into this world (on its thread). */
    public CompletableFuture<Ref<EntityStore>> addPlayer(PlayerRef playerRef, Holder<EntityStore> holder) {
        return CompletableFuture.supplyAsync(() -> {
            Ref<EntityStore> ref = entityStore.getStore().addEntity(holder, AddReason.LOAD);
            playerRef.setLocation(this, ref);
            players.add(playerRef);
            return ref;
        }, this);
    }

    /** Takes a player's entity out of this world (on its thread), handing back its components. */
    public CompletableFuture<Holder<EntityStore>> removePlayer(PlayerRef playerRef) {
        return CompletableFuture.supplyAsync(() -> {
            players.remove(playerRef);
            Ref<EntityStore> ref = playerRef.getReference();
            return ref == null ? new Holder<EntityStore>() : entityStore.getStore().takeEntity(ref, RemoveReason.UNLOAD);
        }, this);
    }

    @Override
    public String toString() {
        return "World(" + name + ")";
    }
}
