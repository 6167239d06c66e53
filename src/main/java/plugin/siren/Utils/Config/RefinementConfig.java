/*
 * Holds the weapon refinement settings: unlock realm, tier cap, the chunk Qi and Qi cost needed,
 * ritual length, success odds, tribulation damage, failure penalty and damage bonuses. CODEC maps
 * each field to a hyphenated key, and most getters clamp what was read, so callers never see a
 * negative amount or a chance outside 0–100. ifConfigUpdate restores the name and description,
 * raises an old version, and reports whether anything changed.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class RefinementConfig {

    /**
     * The three spacer keys hold one, two and three spaces so that each stays a distinct key. All
     * of them load into the same Space field and always save as a single space.
     */
    public static final BuilderCodec<RefinementConfig> CODEC = BuilderCodec.builder(RefinementConfig.class, RefinementConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value,
                    config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value,
                    config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ").add()

            .append(new KeyedCodec<>("Refinement-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.RefinementEnabled = value,
                    config -> config.RefinementEnabled).add()
            .append(new KeyedCodec<>("Refinement-Unlock-Realm", Codec.STRING),
                    (config, value) -> config.RefinementUnlockRealm = value,
                    config -> config.RefinementUnlockRealm).add()
            .append(new KeyedCodec<>("Refinement-Max-Tier", Codec.INTEGER),
                    (config, value) -> config.RefinementMaxTier = value,
                    config -> config.RefinementMaxTier).add()
            .append(new KeyedCodec<>("Refinement-Min-Chunk-Qi", Codec.FLOAT),
                    (config, value) -> config.RefinementMinChunkQi = value,
                    config -> config.RefinementMinChunkQi).add()
            .append(new KeyedCodec<>("Refinement-Base-Duration-Seconds", Codec.FLOAT),
                    (config, value) -> config.RefinementBaseDurationSeconds = value,
                    config -> config.RefinementBaseDurationSeconds).add()
            .append(new KeyedCodec<>("Refinement-Base-Qi-Cost", Codec.FLOAT),
                    (config, value) -> config.RefinementBaseQiCost = value,
                    config -> config.RefinementBaseQiCost).add()
            .append(new KeyedCodec<>("  ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ").add()

            .append(new KeyedCodec<>("Refinement-Base-Success-Chance", Codec.FLOAT),
                    (config, value) -> config.RefinementBaseSuccessChance = value,
                    config -> config.RefinementBaseSuccessChance).add()
            .append(new KeyedCodec<>("Refinement-Success-Chance-Loss-Per-Tier", Codec.FLOAT),
                    (config, value) -> config.RefinementSuccessChanceLossPerTier = value,
                    config -> config.RefinementSuccessChanceLossPerTier).add()
            .append(new KeyedCodec<>("Refinement-Min-Success-Chance", Codec.FLOAT),
                    (config, value) -> config.RefinementMinSuccessChance = value,
                    config -> config.RefinementMinSuccessChance).add()
            .append(new KeyedCodec<>("Refinement-Tribulation-Damage-Percent-Of-Max-Health", Codec.FLOAT),
                    (config, value) -> config.RefinementTribulationDamagePercentOfMaxHealth = value,
                    config -> config.RefinementTribulationDamagePercentOfMaxHealth).add()
            .append(new KeyedCodec<>("Refinement-Destroy-On-Fail", Codec.BOOLEAN),
                    (config, value) -> config.RefinementDestroyOnFail = value,
                    config -> config.RefinementDestroyOnFail).add()
            .append(new KeyedCodec<>("   ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ").add()

            .append(new KeyedCodec<>("Refinement-Damage-Bonus-Percent-Per-Tier", Codec.FLOAT),
                    (config, value) -> config.RefinementDamageBonusPercentPerTier = value,
                    config -> config.RefinementDamageBonusPercentPerTier).add()
            .append(new KeyedCodec<>("Refinement-Resonance-Bonus-Percent", Codec.FLOAT),
                    (config, value) -> config.RefinementResonanceBonusPercent = value,
                    config -> config.RefinementResonanceBonusPercent).add()
            .append(new KeyedCodec<>("Description-Refinement", Codec.STRING),
                    (config, value) -> config.RefinementDesc = value,
                    config -> config.RefinementDesc).add()
            .build();

    /**
     * Not part of the file; ifConfigUpdate compares ConfigName against it and writes it back when
     * they differ.
     */
    private String ConfigNameDefault = "Refinement Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean RefinementEnabled = true;
    private String RefinementUnlockRealm = "Foundation Establishment";
    private int RefinementMaxTier = 9;
    private float RefinementMinChunkQi = 500f;
    /**
     * Per the description text, duration and cost both scale with the target tier. With the
     * defaults, refining to tier 3 lasts 30 × 3 = 90 seconds and costs 200 × 3 = 600 Qi.
     */
    private float RefinementBaseDurationSeconds = 30f;
    private float RefinementBaseQiCost = 200f;

    /**
     * Per the description text, the chance at target tier t is this base minus the per-tier loss
     * times (t − 1), floored at RefinementMinSuccessChance. With the defaults, tier 1 gives 90%,
     * tier 5 gives 90 − 32 = 58% and tier 9 gives 90 − 64 = 26%. The 15% floor only matters once
     * Refinement-Max-Tier is raised to 11 or more, since tier 11 would give 10%.
     */
    private float RefinementBaseSuccessChance = 90f;
    private float RefinementSuccessChanceLossPerTier = 8f;
    private float RefinementMinSuccessChance = 15f;
    private float RefinementTribulationDamagePercentOfMaxHealth = 5f;
    /**
     * Per the description text, when this is false a failed ritual drops the weapon one tier
     * instead of destroying it.
     */
    private boolean RefinementDestroyOnFail = false;

    private float RefinementDamageBonusPercentPerTier = 4f;
    private float RefinementResonanceBonusPercent = 10f;

    /**
     * Default for the Description-Refinement key. ifConfigUpdate writes it back whenever the
     * loaded text differs other than by letter case, so edits made to it in the file do not
     * survive a load.
     */
    private String RefinementDescDefault = "Weapon refinement (炼器) tempers a held weapon toward one Dao element under a tribulation storm, tier by tier up to Refinement-Max-Tier, once the cultivator has reached Refinement-Unlock-Realm. The ritual holds until the chunk's Spirit Vein has Refinement-Min-Chunk-Qi, costs Refinement-Base-Qi-Cost x target tier Qi, and lasts Refinement-Base-Duration-Seconds x target tier, with thunder striking for Refinement-Tribulation-Damage-Percent-Of-Max-Health of max health on the tribulation interval. It succeeds with Refinement-Base-Success-Chance %, less Refinement-Success-Chance-Loss-Per-Tier % for every tier past the first, never below Refinement-Min-Success-Chance %. A failure drops the weapon one tier (to plain at zero), or destroys it outright with Refinement-Destroy-On-Fail. Refining toward a different element starts again from tier 1. A refined weapon deals Refinement-Damage-Bonus-Percent-Per-Tier % more damage per tier, and Refinement-Resonance-Bonus-Percent % more again when its element is its wielder's own.";
    private String RefinementDesc = RefinementDescDefault;

    private String Space = " ";

    public boolean ifConfigUpdate() {
        // Any of the three checks below can set this. They all run, so one call repairs every
        // field that differs, not just the first.
        boolean configUpdated = false;

        // Letter case is ignored here, so a name saved as "refinement config" is kept as it is and
        // does not count as a change.
        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            configUpdated = true;
            this.ConfigName = this.ConfigNameDefault;
        }

        // Only an older version is raised. A file with a higher version than the default keeps it
        // and reports no update.
        if (this.ConfigVersionDefault > this.ConfigVersion) {
            configUpdated = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }

        // The null check lets a file with no description get the default text instead of throwing
        // on the comparison.
        if (this.RefinementDesc == null || !this.RefinementDesc.equalsIgnoreCase(this.RefinementDescDefault)) {
            configUpdated = true;
            this.RefinementDesc = this.RefinementDescDefault;
        }

        return configUpdated;
    }

    public boolean isRefinementEnabled() {
        return RefinementEnabled;
    }


    public String getRefinementUnlockRealm() {
        return RefinementUnlockRealm;
    }


    public int getRefinementMaxTier() {
        // A 0 or negative value in the file reads as 1, so at least one tier can be refined.
        return Math.max(1, RefinementMaxTier);
    }


    public float getRefinementMinChunkQi() {
        return Math.max(0f, RefinementMinChunkQi);
    }


    public float getRefinementBaseDurationSeconds() {
        // Floored at one second, so a 0 or negative base cannot give the ritual no length once it
        // is multiplied by the tier.
        return Math.max(1f, RefinementBaseDurationSeconds);
    }


    public float getRefinementBaseQiCost() {
        return Math.max(0f, RefinementBaseQiCost);
    }


    public float getRefinementBaseSuccessChance() {
        // Clamped to 0–100: a file value of 120 reads as 100 and −5 reads as 0. The minimum chance
        // below gets the same clamp.
        return Math.max(0f, Math.min(100f, RefinementBaseSuccessChance));
    }


    public float getRefinementSuccessChanceLossPerTier() {
        return Math.max(0f, RefinementSuccessChanceLossPerTier);
    }


    public float getRefinementMinSuccessChance() {
        return Math.max(0f, Math.min(100f, RefinementMinSuccessChance));
    }


    public float getRefinementTribulationDamagePercentOfMaxHealth() {
        // Negative values read as 0. Per the description text each thunder strike takes this
        // percent of max health, so with 5% a cultivator with 200 max health loses 10 per strike.
        return Math.max(0f, RefinementTribulationDamagePercentOfMaxHealth);
    }


    public boolean isRefinementDestroyOnFail() {
        return RefinementDestroyOnFail;
    }


    public float getRefinementDamageBonusPercentPerTier() {
        // Negative values read as 0. Per the description text a tier-5 weapon with the default 4%
        // gets 5 × 4 = 20% more damage, before the resonance bonus below is added for a matching
        // element.
        return Math.max(0f, RefinementDamageBonusPercentPerTier);
    }


    public float getRefinementResonanceBonusPercent() {
        return Math.max(0f, RefinementResonanceBonusPercent);
    }

}
