/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.asset;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.logger.HytaleLogger;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * The assets of one kind by id and by index. Indexes start at 1 (0 means "none"); an unknown id has
 * index {@link Integer#MIN_VALUE}. Assets are read from the classpath folder given (every
 * {@code <folder>/**}{@code /*.json}, one asset a file, its id the "Id" key or else the file name),
 * from the stand-in's own class loader, the thread's context loader, and any loader the host adds.
 */
public final class AssetMap<T> {
    private static final List<ClassLoader> LOADERS = new CopyOnWriteArrayList<>();
    private static final List<AssetMap<?>> MAPS = new CopyOnWriteArrayList<>();

    private final String folder;
    private final BiFunction<String, JsonObject, T> parser;
    private final Map<String, Integer> indexes = new LinkedHashMap<>();
    private final List<T> assets = new ArrayList<>(java.util.Collections.singletonList(null));

    @SafeVarargs
    public AssetMap(String folder, BiFunction<String, JsonObject, T> parser, Map.Entry<String, T>... builtIns) {
        this.folder = folder;
        this.parser = parser;
        for (Map.Entry<String, T> builtIn : builtIns) put(builtIn.getKey(), builtIn.getValue());
        Set<ClassLoader> loaders = new LinkedHashSet<>();
        loaders.add(AssetMap.class.getClassLoader());
        if (Thread.currentThread().getContextClassLoader() != null) loaders.add(Thread.currentThread().getContextClassLoader());
        loaders.addAll(LOADERS);
        loaders.forEach(this::load);
        MAPS.add(this);
    }

    /** Makes the assets under a further class loader (the plugin's) known to every asset map, now and later. */
    public static void addClassLoader(ClassLoader loader) {
        if (LOADERS.contains(loader)) return;
        LOADERS.add(loader);
        for (AssetMap<?> map : MAPS) map.load(loader);
    }

    public synchronized int put(String id, T asset) {
        Integer index = indexes.get(id);
        if (index != null) {
            assets.set(index, asset);
            return index;
        }
        assets.add(asset);
        indexes.put(id, assets.size() - 1);
        return assets.size() - 1;
    }

    @Nullable
    public synchronized T getAsset(@Nullable String id) {
        Integer index = id == null ? null : indexes.get(id);
        return index == null ? null : assets.get(index);
    }

    @Nullable
    public synchronized T getAsset(int index) {
        return index > 0 && index < assets.size() ? assets.get(index) : null;
    }

    public synchronized int getIndex(@Nullable String id) {
        Integer index = id == null ? null : indexes.get(id);
        return index == null ? Integer.MIN_VALUE : index;
    }

    public synchronized Set<String> getAssetIds() {
        return Set.copyOf(indexes.keySet());
    }

    private void load(ClassLoader loader) {
        Map<String, JsonObject> found = new HashMap<>();
        try {
            Enumeration<URL> roots = loader.getResources(folder);
            while (roots.hasMoreElements()) readRoot(roots.nextElement(), found);
        } catch (Exception e) {
            HytaleLogger.getLogger().atWarning().withCause(e).log("Could not list assets in %s", folder);
        }
        found.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            String id = entry.getValue().has("Id") ? entry.getValue().get("Id").getAsString() : entry.getKey();
            try {
                put(id, parser.apply(id, entry.getValue()));
            } catch (RuntimeException e) {
                HytaleLogger.getLogger().atWarning().withCause(e).log("Bad asset %s in %s", id, folder);
            }
        });
    }

    private void readRoot(URL root, Map<String, JsonObject> found) throws Exception {
        if ("file".equals(root.getProtocol())) {
            try (Stream<Path> files = Files.walk(Path.of(root.toURI()))) {
                for (Path file : files.filter(p -> p.toString().endsWith(".json")).toList()) {
                    try (InputStream in = Files.newInputStream(file)) {
                        read(file.getFileName().toString(), in, found);
                    }
                }
            }
        } else if (root.openConnection() instanceof JarURLConnection connection) {
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                for (JarEntry entry : java.util.Collections.list(jar.entries())) {
                    String name = entry.getName();
                    if (!name.startsWith(folder + "/") || !name.endsWith(".json")) continue;
                    try (InputStream in = jar.getInputStream(entry)) {
                        read(name.substring(name.lastIndexOf('/') + 1), in, found);
                    }
                }
            }
        }
    }

    private void read(String fileName, InputStream in, Map<String, JsonObject> found) {
        try {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            found.put(fileName.substring(0, fileName.length() - ".json".length()), json);
        } catch (RuntimeException e) {
            HytaleLogger.getLogger().atWarning().log("Bad JSON in %s/%s: %s", folder, fileName, e.getMessage());
        }
    }
}
