/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.universe.world;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.worldgen.provider.IWorldGenProvider;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/** A world's settings, kept in {@code config.json} in its save folder. */
public class WorldConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /** What is written to disk; the providers live in memory and are set again by their owners. */
    private static final class Saved {
        String uuid = UUID.randomUUID().toString();
        long seed = 1L; // one fixed seed, so runs of the stand-in repeat
        String displayName;
        String forcedWeather;
        String gameplayConfig = "Default";
        Set<String> disabledFluidTickers = new HashSet<>();
        boolean pvpEnabled = true;
        boolean spawningNPC = true;
        boolean deleteOnRemove;
        boolean deleteOnUniverseStart;
        boolean canSaveChunks = true;
        boolean saveNewChunks = true;
        boolean savingPlayers = true;
    }

    private Saved saved = new Saved();
    @Nullable
    private transient Path file;
    @Nullable
    private ISpawnProvider spawnProvider;
    @Nullable
    private IWorldGenProvider worldGenProvider;
    private final Map<Class<?>, Object> extras = new IdentityHashMap<>();

    /** Reads the config in a save folder, or makes a fresh one that will be saved there. */
    public static CompletableFuture<WorldConfig> load(Path saveFolder) {
        return CompletableFuture.supplyAsync(() -> {
            WorldConfig config = new WorldConfig();
            config.file = saveFolder.resolve("config.json");
            try {
                if (Files.isRegularFile(config.file)) config.saved = GSON.fromJson(Files.readString(config.file), Saved.class);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return config;
        });
    }

    /** Writes the config to its save folder, if it has one. */
    public void markChanged() {
        if (file == null) return;
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(saved));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Settings of other modules kept with this config (one object per class). */
    @SuppressWarnings("unchecked")
    public <T> T ensureExtra(Class<T> type, Supplier<T> factory) {
        return (T) extras.computeIfAbsent(type, t -> factory.get());
    }

    public UUID getUuid() {
        return UUID.fromString(saved.uuid);
    }

    public long getSeed() {
        return saved.seed;
    }

    @Nullable
    public ISpawnProvider getSpawnProvider() {
        return spawnProvider;
    }

    public void setSpawnProvider(ISpawnProvider spawnProvider) {
        this.spawnProvider = spawnProvider;
    }

    @Nullable
    public IWorldGenProvider getWorldGenProvider() {
        return worldGenProvider;
    }

    public void setWorldGenProvider(IWorldGenProvider worldGenProvider) {
        this.worldGenProvider = worldGenProvider;
    }

    @Nullable
    public String getDisplayName() {
        return saved.displayName;
    }

    public void setDisplayName(String displayName) {
        saved.displayName = displayName;
    }

    @Nullable
    public String getForcedWeather() {
        return saved.forcedWeather;
    }

    public void setForcedWeather(String forcedWeather) {
        saved.forcedWeather = forcedWeather;
    }

    public String getGameplayConfig() {
        return saved.gameplayConfig;
    }

    public void setGameplayConfig(String gameplayConfig) {
        saved.gameplayConfig = gameplayConfig;
    }

    public Set<String> getDisabledFluidTickers() {
        return saved.disabledFluidTickers;
    }

    public void setDisabledFluidTickers(Set<String> tickers) {
        saved.disabledFluidTickers = new HashSet<>(tickers);
    }

    public boolean isPvpEnabled() {
        return saved.pvpEnabled;
    }

    public void setPvpEnabled(boolean pvpEnabled) {
        saved.pvpEnabled = pvpEnabled;
    }

    public boolean isSpawningNPC() {
        return saved.spawningNPC;
    }

    public void setSpawningNPC(boolean spawningNPC) {
        saved.spawningNPC = spawningNPC;
    }

    public boolean isDeleteOnRemove() {
        return saved.deleteOnRemove;
    }

    public void setDeleteOnRemove(boolean deleteOnRemove) {
        saved.deleteOnRemove = deleteOnRemove;
    }

    public boolean isDeleteOnUniverseStart() {
        return saved.deleteOnUniverseStart;
    }

    public void setDeleteOnUniverseStart(boolean deleteOnUniverseStart) {
        saved.deleteOnUniverseStart = deleteOnUniverseStart;
    }

    public boolean canSaveChunks() {
        return saved.canSaveChunks;
    }

    public void setCanSaveChunks(boolean canSaveChunks) {
        saved.canSaveChunks = canSaveChunks;
    }

    public boolean shouldSaveNewChunks() {
        return saved.saveNewChunks;
    }

    public void setSaveNewChunks(boolean saveNewChunks) {
        saved.saveNewChunks = saveNewChunks;
    }

    public boolean isSavingPlayers() {
        return saved.savingPlayers;
    }

    public void setSavingPlayers(boolean savingPlayers) {
        saved.savingPlayers = savingPlayers;
    }
}
