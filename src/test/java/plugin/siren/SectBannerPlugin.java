package plugin.siren;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.SectBanner;

/** A plugin of the tests' own, loaded beside Cultivation from mods/SectBanner/manifest.json: it offers one sect banner. */
public class SectBannerPlugin extends JavaPlugin {

    public SectBannerPlugin(JavaPluginInit init) {
        super(init);
    }

    /**
     * Registers during setup, so the jade banner can be chosen from the hall page. The beacon test
     * then expects its Test_JadeBeacon particle.
     */
    @Override
    protected void setup() {
        CultivationAPI.registerSectBanner(new SectBanner("jade", null, 0x00A86B, "Test_JadeBeacon", null));
    }
}
