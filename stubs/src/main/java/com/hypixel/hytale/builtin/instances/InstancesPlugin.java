/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.builtin.instances;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.builtin.instances.config.InstanceWorldConfig;
import com.hypixel.hytale.builtin.instances.removal.RemovalCondition;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.DelayedSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.spawn.GlobalSpawnProvider;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Instance worlds: spawned from the classpath asset {@code Server/Instances/<name>/instance.json}
 * ({@code {"SpawnPoint": [x, y, z], "RemovalConditions": ["WorldEmpty"], "DeleteOnRemove": true}}, all
 * optional), players sent in with a return point and sent back by {@link #exitInstance}. A world with
 * removal conditions is removed once it has had players and all its conditions have held for 5 s.
 */
public class InstancesPlugin {
    private static final InstancesPlugin INSTANCE = new InstancesPlugin();
    private static final Map<UUID, ReturnPoint> RETURNS = new ConcurrentHashMap<>();
    private static final Set<String> OCCUPIED = ConcurrentHashMap.newKeySet();
    private static final Map<String, Long> HELD_SINCE = new ConcurrentHashMap<>();
    private static final long REMOVAL_DELAY_MILLIS = 5000;

    private record ReturnPoint(UUID world, Transform transform) {
    }

    static {
        EntityStore.REGISTRY.registerSystem(new DelayedSystem<EntityStore>(1f) {
            @Override
            public void delayedTick(float dt, int systemIndex, Store<EntityStore> store) {
                checkRemoval(store.getExternalData().getWorld());
            }
        });
    }

    public static InstancesPlugin get() {
        return INSTANCE;
    }

    /** The name with every character other than letters, digits, '_', '-' and '/' made '_'. */
    public static String safeName(String name) {
        return name.replaceAll("[^A-Za-z0-9_/-]", "_");
    }

    public static boolean doesInstanceAssetExist(String name) {
        return readAsset(name) != null;
    }

    /** Makes the world {@code worldName} from the instance asset; its players return to forWorld at returnPoint. */
    public CompletableFuture<World> spawnInstance(String name, String worldName, World forWorld, @Nullable Transform returnPoint) {
        JsonObject asset = readAsset(name);
        if (asset == null) return CompletableFuture.failedFuture(new IllegalArgumentException("No instance asset " + name));
        Path savePath = Universe.worldsFolder().resolve(worldName);
        return WorldConfig.load(savePath).thenCompose(config -> {
            InstanceWorldConfig instance = InstanceWorldConfig.ensureAndGet(config);
            instance.setReturnPoint(forWorld.getWorldConfig().getUuid(), returnPoint);
            List<RemovalCondition> conditions = new ArrayList<>();
            if (asset.get("RemovalConditions") instanceof JsonArray names) {
                for (JsonElement condition : names) {
                    if ("WorldEmpty".equals(condition.getAsString())) conditions.add(RemovalCondition.WORLD_EMPTY);
                    else HytaleLogger.getLogger().atWarning().log("Instance %s: unknown removal condition %s", name, condition);
                }
            }
            instance.setRemovalConditions(conditions.toArray(RemovalCondition[]::new));
            if (asset.has("DeleteOnRemove")) config.setDeleteOnRemove(asset.get("DeleteOnRemove").getAsBoolean());
            if (asset.get("SpawnPoint") instanceof JsonArray at) {
                config.setSpawnProvider(new GlobalSpawnProvider(
                        new Transform(at.get(0).getAsDouble(), at.get(1).getAsDouble(), at.get(2).getAsDouble())));
            }
            return Universe.get().makeWorld(worldName, savePath, config, true);
        });
    }

    public static void teleportPlayerToInstance(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor,
                                                World world, @Nullable Transform returnPoint) {
        UUID uuid = rememberReturn(ref, accessor, returnPoint);
        OCCUPIED.add(world.getName());
        accessor.putComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(world, spawnPoint(world, uuid)));
    }

    /** Sends the player in once the world is ready (from the world they are in now). */
    public static void teleportPlayerToLoadingInstance(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor,
                                                       CompletableFuture<World> worldFuture, @Nullable Transform returnPoint) {
        UUID uuid = rememberReturn(ref, accessor, returnPoint);
        World from = accessor.getExternalData().getWorld();
        worldFuture.thenAccept(world -> from.execute(() -> {
            if (ref.isValid()) {
                OCCUPIED.add(world.getName());
                ref.getStore().putComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(world, spawnPoint(world, uuid)));
            }
        }));
    }

    /** Sends the player back to their return point, else the world's; throws if there is none to go to. */
    public static void exitInstance(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor) {
        PlayerRef player = accessor.getComponent(ref, PlayerRef.getComponentType());
        ReturnPoint back = player == null ? null : RETURNS.get(player.getUuid());
        if (back == null) {
            InstanceWorldConfig config = InstanceWorldConfig.ensureAndGet(accessor.getExternalData().getWorld().getWorldConfig());
            if (config.getReturnWorld() != null && config.getReturnPoint() != null) {
                back = new ReturnPoint(config.getReturnWorld(), config.getReturnPoint());
            }
        }
        World target = back == null ? null : Universe.get().getWorld(back.world());
        if (target == null) throw new IllegalArgumentException("No world to return to for " + ref);
        accessor.putComponent(ref, Teleport.getComponentType(), Teleport.createForPlayer(target, back.transform()));
        if (player != null) RETURNS.remove(player.getUuid());
    }

    @Nullable
    private static UUID rememberReturn(Ref<EntityStore> ref, ComponentAccessor<EntityStore> accessor, @Nullable Transform returnPoint) {
        PlayerRef player = accessor.getComponent(ref, PlayerRef.getComponentType());
        if (player == null) return null;
        if (returnPoint != null) {
            RETURNS.put(player.getUuid(), new ReturnPoint(accessor.getExternalData().getWorld().getWorldConfig().getUuid(), returnPoint));
        }
        return player.getUuid();
    }

    private static Transform spawnPoint(World world, @Nullable UUID player) {
        ISpawnProvider provider = world.getWorldConfig().getSpawnProvider();
        if (provider != null) return provider.getSpawnPoint(world, player);
        IWorldGen generator = world.getChunkStore().getGenerator();
        Transform[] points = generator == null ? new Transform[0] : generator.getSpawnPoints((int) world.getWorldConfig().getSeed());
        return points.length > 0 ? points[0] : new Transform();
    }

    private static void checkRemoval(World world) {
        RemovalCondition[] conditions = InstanceWorldConfig.ensureAndGet(world.getWorldConfig()).getRemovalConditions();
        if (conditions.length == 0) return;
        String name = world.getName();
        if (world.getPlayerCount() > 0) OCCUPIED.add(name);
        boolean held = OCCUPIED.contains(name);
        for (RemovalCondition condition : conditions) held &= condition.shouldRemoveWorld(world);
        if (!held) {
            HELD_SINCE.remove(name);
        } else if (System.currentTimeMillis() - HELD_SINCE.computeIfAbsent(name, n -> System.currentTimeMillis()) >= REMOVAL_DELAY_MILLIS) {
            OCCUPIED.remove(name);
            HELD_SINCE.remove(name);
            CompletableFuture.runAsync(() -> Universe.get().removeWorld(name));
        }
    }

    @Nullable
    private static JsonObject readAsset(String name) {
        String path = "Server/Instances/" + name + "/instance.json";
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        for (ClassLoader loader : new ClassLoader[]{InstancesPlugin.class.getClassLoader(), context}) {
            if (loader == null) continue;
            try (InputStream in = loader.getResourceAsStream(path)) {
                if (in == null) continue;
                JsonElement json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
            } catch (Exception e) {
                HytaleLogger.getLogger().atWarning().withCause(e).log("Bad instance asset %s", path);
                return new JsonObject();
            }
        }
        return null;
    }
}
