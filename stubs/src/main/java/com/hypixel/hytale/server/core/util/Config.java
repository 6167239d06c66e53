/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.util;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.logger.HytaleLogger;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** A JSON file in a plugin's data folder, decoded into its value through a codec. */
public class Config<T> {
    private final Path path;
    private final BuilderCodec<T> codec;
    private T value;

    public Config(Path path, BuilderCodec<T> codec) {
        this.path = path;
        this.codec = codec;
    }

    public Path getPath() {
        return path;
    }

    /** Reads the file (a missing file gives the codec's defaults). */
    public T load() {
        T loaded = codec.newInstance();
        if (Files.isRegularFile(path)) {
            try {
                codec.decodeInto(JsonParser.parseString(Files.readString(path)), loaded);
            } catch (IOException | RuntimeException e) {
                HytaleLogger.getLogger().atWarning().withCause(e).log("Could not read %s; using defaults", path);
            }
        }
        value = loaded;
        return loaded;
    }

    public T get() {
        return value == null ? load() : value;
    }

    public synchronized void save() {
        try {
            Files.createDirectories(path.toAbsolutePath().getParent());
            JsonElement json = codec.encode(get());
            Files.writeString(path, new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create().toJson(json));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
