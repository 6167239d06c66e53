/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core;

import at.helpch.placeholderapi.PlaceholderAPIPlugin;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.plugin.PluginManifest;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.spawn.GlobalSpawnProvider;
import com.hypixel.hytale.server.worldgen.chunk.ChunkGenerator;
import com.marriage.MarriagePlugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Stream;

/**
 * The stand-in server: started in its server folder (the working directory), it makes the default
 * world, loads the plugin named by {@code manifest.json} on the classpath and those named by a
 * {@code mods/<folder>/manifest.json} (their classes on the classpath), runs their setup and start,
 * then reads console lines from standard input (see {@link ServerConsole}) until {@code :quit}.
 */
public class HytaleServer {
    public static final ScheduledExecutorService SCHEDULED_EXECUTOR = Executors.newScheduledThreadPool(2, task -> {
        Thread thread = new Thread(task, "Scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private static final HytaleServer INSTANCE = new HytaleServer();

    private final PluginManager pluginManager = new PluginManager();
    private final List<JavaPlugin> plugins = new ArrayList<>();

    public static HytaleServer get() {
        return INSTANCE;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** Every line the console shows goes through here. */
    public static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }

    public static void main(String[] args) throws Exception {
        HytaleServer server = get();
        server.start();
        new ServerConsole().run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        server.stop();
        System.exit(0);
    }

    public void start() throws Exception {
        PermissionsModule.get().load();
        EntityModule.init();
        Teleport.worldChangeHandler = ServerConsole::moveToWorld;
        Universe universe = Universe.get();
        World world = universe.isWorldLoadable(Universe.DEFAULT_WORLD)
                ? universe.loadWorld(Universe.DEFAULT_WORLD).join()
                : WorldConfig.load(Universe.worldsFolder().resolve(Universe.DEFAULT_WORLD))
                        .thenCompose(config -> universe.makeWorld(Universe.DEFAULT_WORLD, Universe.worldsFolder().resolve(Universe.DEFAULT_WORLD), config, true))
                        .join();
        // The default world is plain flat grassland, ground up to y 63, everybody spawning on it.
        world.getWorldConfig().setWorldGenProvider(() -> new ChunkGenerator(
                BlockType.getAssetMap().getIndex("Soil_Grass"), 64, 256, List.of("Grassland")));
        world.getWorldConfig().setSpawnProvider(new GlobalSpawnProvider(new Transform(0, 64, 0, 0f, 0f, 0f)));

        // The other plugins this server runs beside the one being tried (their stand-ins).
        pluginManager.add(new MarriagePlugin());
        pluginManager.add(new PlaceholderAPIPlugin());

        // The plugin on the classpath, then any other plugin whose manifest.json is in a folder of mods/.
        try (InputStream in = HytaleServer.class.getClassLoader().getResourceAsStream("manifest.json")) {
            if (in == null) throw new IOException("No manifest.json on the classpath");
            load(new String(in.readAllBytes(), StandardCharsets.UTF_8), world);
        }
        if (Files.isDirectory(Path.of("mods"))) {
            try (Stream<Path> folders = Files.list(Path.of("mods"))) {
                for (Path manifest : folders.map(folder -> folder.resolve("manifest.json")).filter(Files::isRegularFile).sorted().toList()) {
                    load(Files.readString(manifest), world);
                }
            }
        }
    }

    private void load(String manifestJson, World world) throws ReflectiveOperationException {
        JsonObject json = JsonParser.parseString(manifestJson).getAsJsonObject();
        PluginManifest manifest = PluginManifest.fromJson(json);
        Path dataDirectory = Path.of("mods", manifest.group() + "_" + manifest.name());
        JavaPlugin plugin = (JavaPlugin) Class.forName(manifest.main())
                .getConstructor(JavaPluginInit.class)
                .newInstance(new JavaPluginInit(manifest, dataDirectory));
        pluginManager.add(plugin);
        plugins.add(plugin);
        print("[server] Loading " + manifest.getIdentifier() + " " + manifest.version());
        plugin.runSetup();
        plugin.runStart();
        print("[server] Started " + manifest.getIdentifier() + " in world " + world.getName());
    }

    public void stop() {
        ServerConsole.disconnectAll();
        plugins.reversed().forEach(JavaPlugin::runShutdown);
        Universe.get().stopAll();
        print("[server] Stopped");
    }
}
