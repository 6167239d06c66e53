/* Stand-in for the Hytale server API: written from the Cultivation plugin's calls, not the real jar. */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.common.plugin.PluginIdentifier;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/** The loaded plugins by identifier. */
public class PluginManager {
    private final Map<PluginIdentifier, PluginBase> plugins = new ConcurrentHashMap<>();

    @Nullable
    public PluginBase getPlugin(PluginIdentifier identifier) {
        return plugins.get(identifier);
    }

    public void add(PluginBase plugin) {
        plugins.put(plugin.getManifest().getIdentifier(), plugin);
    }
}
