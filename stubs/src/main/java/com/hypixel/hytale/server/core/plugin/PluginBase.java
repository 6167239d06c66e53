/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.logger.HytaleLogger;

import java.nio.file.Path;

/** A loaded plugin: its manifest, data folder and logger. */
public abstract class PluginBase {
    private final JavaPluginInit init;
    private final HytaleLogger logger;

    protected PluginBase(JavaPluginInit init) {
        this.init = init;
        this.logger = HytaleLogger.get(init.manifest().name());
    }

    public PluginManifest getManifest() {
        return init.manifest();
    }

    public Path getDataDirectory() {
        return init.dataDirectory();
    }

    public HytaleLogger getLogger() {
        return logger;
    }

    protected void setup() {}

    protected void start() {}

    protected void shutdown() {}
}
