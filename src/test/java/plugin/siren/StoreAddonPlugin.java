package plugin.siren;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import plugin.siren.API.StoreBenefit;
import plugin.siren.Utils.Update.WebStoreBenefits;

/** A plugin of the tests' own, loaded beside Cultivation from mods/StoreAddon/manifest.json: it sells one perk. */
public class StoreAddonPlugin extends JavaPlugin {

    public StoreAddonPlugin(JavaPluginInit init) {
        super(init);
    }

    @Override
    protected void setup() {
        // Its key test-perk names the file StoreTest serves as /store/test-perk.json.
        WebStoreBenefits.register(new StoreBenefit("test_perk", "test-perk", "server.commands.cultivation.store.desc", null));
    }
}
