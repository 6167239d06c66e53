/*
 * Reads the reclusive-mode settings from the plugin's shared reclusive config and exposes them to
 * other code as a flag and five multipliers. Each multiplier getter reads the current config value
 * on every call and passes it through one guard, so a value that is not positive reads as 1.0.
 * registerBuiltins builds an admin config section over the same config object and registers it, so
 * values an admin edits there are the ones the getters read.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.util.Config;

import java.util.List;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.ReclusiveConfig;

/**
 * Static-only holder with no state of its own; every value comes from
 * Cultivation.getReclusiveConfig().
 */
public final class ReclusiveManager {

    /**
     * Private constructor so the class cannot be instantiated.
     */
    private ReclusiveManager() {}

    /**
     * Entry point that adds this manager's admin section to CultivationAPI; it currently does
     * nothing else.
     */
    public static void registerBuiltins() {
        registerAdminConfigSection();
    }

    /**
     * Returns the raw flag with no fallback; unlike the multipliers, this value is not clamped.
     */
    public static boolean isEnabled() {
        return Cultivation.getReclusiveConfig().get().isReclusiveModeEnabled();
    }

    /**
     * Calls config.get() each time instead of caching, so a value changed after startup is seen on
     * the next call.
     */
    public static float getTribulationDamageMultiplier() {
        return clamp(Cultivation.getReclusiveConfig().get().getReclusiveTribulationDamageMultiplier());
    }

    public static float getTribulationIntervalMultiplier() {
        return clamp(Cultivation.getReclusiveConfig().get().getReclusiveTribulationIntervalMultiplier());
    }

    public static float getVeinDrainMultiplier() {
        return clamp(Cultivation.getReclusiveConfig().get().getReclusiveSpiritVeinDrainMultiplier());
    }

    public static float getDaoEnlightenmentChanceMultiplier() {
        return clamp(Cultivation.getReclusiveConfig().get().getReclusiveDaoEnlightenmentChanceMultiplier());
    }

    public static float getTechniqueEnlightenmentChanceMultiplier() {
        return clamp(Cultivation.getReclusiveConfig().get().getReclusiveTechniqueEnlightenmentChanceMultiplier());
    }

    // Non-positive multipliers fall back to 1.0 (no effect).
    private static float clamp(float value) {
        // A stored 0.5 passes through unchanged, while 0 or -3 read as 1.0; NaN also fails the > 0
        // test, so it reads as 1.0.
        return value > 0 ? value : 1.0f;
    }

    /**
     * Setters store whatever the admin enters; clamping happens only when values are read, so a
     * stored -2 stays in the config but every getter above reports it as 1.0.
     */
    private static void registerAdminConfigSection() {
        Config<ReclusiveConfig> config = Cultivation.getReclusiveConfig();
        // config::save is handed over as the section's save callback; the field lambdas only
        // change the in-memory config. Each numeric getter widens the float to double for the UI,
        // and each setter unboxes the incoming value and narrows it back to float, so 0.1 is
        // stored as the nearest float.
        var section = CultivationAPI.newAdminConfigSection(
                "Cultivation:Reclusive",
                "server.customUI.cultivation.admin.section.reclusive",
                "server.customUI.cultivation.admin.section.reclusiveHint",
                100000, config::save,
                List.of(
                        CultivationAPI.newAdminBooleanField(
                                "Cultivation:ReclusiveModeEnabled",
                                Message.translation("server.customUI.cultivation.admin.field.reclusiveModeEnabled"),
                                () -> config.get().isReclusiveModeEnabled(),
                                config.get()::setReclusiveModeEnabled
                        ),
                        CultivationAPI.newAdminConfigField(
                                "Cultivation:ReclusiveTribulationDamageMultiplier",
                                Message.translation("server.customUI.cultivation.admin.field.reclusiveTribulationDamageMultiplier"),
                                () -> (double)config.get().getReclusiveTribulationDamageMultiplier(),
                                v -> config.get().setReclusiveTribulationDamageMultiplier((float)(double)v)
                        ),
                        CultivationAPI.newAdminConfigField(
                                "Cultivation:ReclusiveTribulationIntervalMultiplier",
                                Message.translation("server.customUI.cultivation.admin.field.reclusiveTribulationIntervalMultiplier"),
                                () -> (double)config.get().getReclusiveTribulationIntervalMultiplier(),
                                v -> config.get().setReclusiveTribulationIntervalMultiplier((float)(double)v)
                        ),
                        CultivationAPI.newAdminConfigField(
                                "Cultivation:ReclusiveSpiritVeinDrainMultiplier",
                                Message.translation("server.customUI.cultivation.admin.field.reclusiveSpiritVeinDrainMultiplier"),
                                () -> (double)config.get().getReclusiveSpiritVeinDrainMultiplier(),
                                v -> config.get().setReclusiveSpiritVeinDrainMultiplier((float)(double)v)
                        ),
                        CultivationAPI.newAdminConfigField(
                                "Cultivation:ReclusiveDaoEnlightenmentChanceMultiplier",
                                Message.translation("server.customUI.cultivation.admin.field.reclusiveDaoEnlightenmentChanceMultiplier"),
                                () -> (double)config.get().getReclusiveDaoEnlightenmentChanceMultiplier(),
                                v -> config.get().setReclusiveDaoEnlightenmentChanceMultiplier((float)(double)v)
                        ),
                        CultivationAPI.newAdminConfigField(
                                "Cultivation:ReclusiveTechniqueEnlightenmentChanceMultiplier",
                                Message.translation("server.customUI.cultivation.admin.field.reclusiveTechniqueEnlightenmentChanceMultiplier"),
                                () -> (double)config.get().getReclusiveTechniqueEnlightenmentChanceMultiplier(),
                                v -> config.get().setReclusiveTechniqueEnlightenmentChanceMultiplier((float)(double)v)
                        )
                )
        );
        // Until this call runs, the built section is only a local object and is not registered
        // with CultivationAPI.
        CultivationAPI.registerAdminConfigSection(section);
    }
}
