/* Stand-in for PlaceholderAPI (another plugin that can't be had here): written from the Cultivation plugin's calls. */
package at.helpch.placeholderapi;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.plugin.PluginManifest;

import java.nio.file.Path;

/** PlaceholderAPI as the server lists it; its expansions live in {@link PlaceholderAPI}. */
public class PlaceholderAPIPlugin extends JavaPlugin {
    public PlaceholderAPIPlugin() {
        super(new JavaPluginInit(new PluginManifest("HelpChat", "PlaceholderAPI", "1.0.0", PlaceholderAPIPlugin.class.getName()),
                Path.of("mods", "HelpChat_PlaceholderAPI")));
    }
}
