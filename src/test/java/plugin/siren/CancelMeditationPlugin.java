package plugin.siren;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import plugin.siren.API.CultivationEvents;

/** A plugin of the tests' own, loaded beside Cultivation from mods/CancelMeditation/manifest.json: it cancels every meditation start. */
public class CancelMeditationPlugin extends JavaPlugin {

    /**
     * The plugin loader calls this constructor with the init it prepares from the manifest.
     */
    public CancelMeditationPlugin(JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        // Registered during setup, so no meditation can start while this plugin is loaded.
        CultivationEvents.onPreMeditationStart(event -> event.setCancelled(true));
    }
}
