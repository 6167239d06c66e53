/*
 * Holds the Reclusive mode toggle and its multipliers, and converts them to and from named keys
 * through a static codec. The codec builds each instance with the no-argument constructor, so
 * declared defaults apply before keyed values are assigned, and it encodes from the same fields.
 * ifConfigUpdate runs after loading: it resets the name, version and description to their defaults
 * and reports whether any were reset. The getters and setters pass the toggle and the multipliers
 * straight through.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class ReclusiveConfig {
    /**
     * Each key maps to a lambda that assigns the field directly and a lambda that reads it back.
     * The single-space key always encodes a single space, whatever value was decoded into Space.
     */
    public static final BuilderCodec<ReclusiveConfig> CODEC = BuilderCodec.builder(ReclusiveConfig.class, ReclusiveConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()
            .append(new KeyedCodec<>("Reclusive-Mode-Enabled", Codec.BOOLEAN), (config, value) -> config.ReclusiveModeEnabled = value, config -> config.ReclusiveModeEnabled).add()
            .append(new KeyedCodec<>("Reclusive-Tribulation-Damage-Multiplier", Codec.FLOAT), (config, value) -> config.ReclusiveTribulationDamageMultiplier = value, config -> config.ReclusiveTribulationDamageMultiplier).add()
            .append(new KeyedCodec<>("Reclusive-Tribulation-Interval-Multiplier", Codec.FLOAT), (config, value) -> config.ReclusiveTribulationIntervalMultiplier = value, config -> config.ReclusiveTribulationIntervalMultiplier).add()
            .append(new KeyedCodec<>("Reclusive-Spirit-Vein-Drain-Multiplier", Codec.FLOAT), (config, value) -> config.ReclusiveSpiritVeinDrainMultiplier = value, config -> config.ReclusiveSpiritVeinDrainMultiplier).add()
            .append(new KeyedCodec<>("Reclusive-Dao-Enlightenment-Chance-Multiplier", Codec.FLOAT), (config, value) -> config.ReclusiveDaoEnlightenmentChanceMultiplier = value, config -> config.ReclusiveDaoEnlightenmentChanceMultiplier).add()
            .append(new KeyedCodec<>("Reclusive-Technique-Enlightenment-Chance-Multiplier", Codec.FLOAT), (config, value) -> config.ReclusiveTechniqueEnlightenmentChanceMultiplier = value, config -> config.ReclusiveTechniqueEnlightenmentChanceMultiplier).add()
            .append(new KeyedCodec<>("Description-Reclusive", Codec.STRING), (config, value) -> config.ReclusiveDesc = value, config -> config.ReclusiveDesc).add()
            .build();

    /**
     * These are the reference values for ifConfigUpdate. Only the version default is final, and
     * the name default is an ordinary instance field.
     */
    private String ConfigNameDefault = "Reclusive Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * The mode starts off. The multipliers carry their declared values whether the toggle is on or
     * off, because nothing in this class links them to it.
     */
    private boolean ReclusiveModeEnabled = false;
    private float ReclusiveTribulationDamageMultiplier = 0.6F;
    private float ReclusiveTribulationIntervalMultiplier = 1.6F;
    private float ReclusiveSpiritVeinDrainMultiplier = 0.5F;
    private float ReclusiveDaoEnlightenmentChanceMultiplier = 1.5F;
    private float ReclusiveTechniqueEnlightenmentChanceMultiplier = 1.5F;

    /**
     * ifConfigUpdate restores this text whenever the stored description differs from it, ignoring
     * case, so an edited Description-Reclusive value in a loaded file is replaced.
     */
    private String ReclusiveDescDefault = "Reclusive Cultivator (隐修) is a single admin toggle - Reclusive-Mode-Enabled - that eases this mod's risk/reward tuning for a solo or near-empty server, where the built-in numbers (tuned around sect wars and 20-person vein competition) read as unfairly punishing rather than as intended risk. Every value below is applied as a read-time overlay when the toggle is on - the underlying tuned config values are never mutated, so turning it back off is instant and complete. Reclusive-Tribulation-Damage-Multiplier softens tribulation lightning damage (and, sharing the same 'how hard is the trial' axis, Heart-Devil composure drain). Reclusive-Tribulation-Interval-Multiplier divides into the strike interval, so a value above 1 means less frequent strikes. Reclusive-Spirit-Vein-Drain-Multiplier only slows how fast the PERSISTED vein pool depletes - the cultivator is still credited the full Qi they were due, so a solo player's single vein lasts longer without inflating their Qi gain. Reclusive-Dao-Enlightenment-Chance-Multiplier and Reclusive-Technique-Enlightenment-Chance-Multiplier raise the two enlightenment roll chances. Also grants Ascension prestige access without touching Ascension-Prestige-Enabled itself, so turning Reclusive Mode back off never silently leaves prestige enabled behind the admin's back.";
    private String ReclusiveDesc = ReclusiveDescDefault;

    private String Space = " ";

    /**
     * Compares the name, version and description with their defaults, overwrites any that differ,
     * and returns true if at least one changed. The toggle and the multipliers are never compared
     * or reset here. The string comparisons ignore case, so "RECLUSIVE CONFIG" is treated as
     * matching and kept as stored.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // The version is only raised: a stored 0 becomes 1 and returns true, while a stored 3
        // stays 3 and does not count as an update.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        if (!ReclusiveDesc.equalsIgnoreCase(ReclusiveDescDefault)) {
            configUpdated = true;
            ReclusiveDesc = ReclusiveDescDefault;
        }
        return configUpdated;
    }

    /**
     * The toggle and each multiplier are separate fields, so setting the toggle leaves every
     * multiplier value as it was.
     */
    public boolean isReclusiveModeEnabled() { return ReclusiveModeEnabled; }
    public void setReclusiveModeEnabled(boolean value) { ReclusiveModeEnabled = value; }

    public float getReclusiveTribulationDamageMultiplier() { return ReclusiveTribulationDamageMultiplier; }
    /**
     * This setter and the other multiplier setters below store the value exactly as passed, with
     * no range limit. For example, 0 or -1 is returned unchanged by the matching getter, unlike
     * the clamped setters in the deviation config.
     */
    public void setReclusiveTribulationDamageMultiplier(float value) { ReclusiveTribulationDamageMultiplier = value; }

    public float getReclusiveTribulationIntervalMultiplier() { return ReclusiveTribulationIntervalMultiplier; }
    public void setReclusiveTribulationIntervalMultiplier(float value) { ReclusiveTribulationIntervalMultiplier = value; }

    public float getReclusiveSpiritVeinDrainMultiplier() { return ReclusiveSpiritVeinDrainMultiplier; }
    public void setReclusiveSpiritVeinDrainMultiplier(float value) { ReclusiveSpiritVeinDrainMultiplier = value; }

    public float getReclusiveDaoEnlightenmentChanceMultiplier() { return ReclusiveDaoEnlightenmentChanceMultiplier; }
    public void setReclusiveDaoEnlightenmentChanceMultiplier(float value) { ReclusiveDaoEnlightenmentChanceMultiplier = value; }

    public float getReclusiveTechniqueEnlightenmentChanceMultiplier() { return ReclusiveTechniqueEnlightenmentChanceMultiplier; }
    public void setReclusiveTechniqueEnlightenmentChanceMultiplier(float value) { ReclusiveTechniqueEnlightenmentChanceMultiplier = value; }
}
