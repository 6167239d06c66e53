/* Stand-in for the Marriage plugin (another plugin that can't be had here): written from the Cultivation plugin's calls. */
package com.marriage;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginManifest;

import java.nio.file.Path;

/** The Marriage plugin as the server lists it; its couples live in {@link com.marriage.api.MarriageAPI}. */
public class MarriagePlugin extends JavaPlugin {
    public MarriagePlugin() {
        super(new JavaPluginInit(new PluginManifest("Marriage", "Marriage", "1.0.0", MarriagePlugin.class.getName()),
                Path.of("mods", "Marriage_Marriage")));
    }
}
