/*
 * Carries the tuning for life-bound items in three groups. Growth covers the level cap, the XP
 * requirement inputs, the XP earned per point of damage dealt or taken, and reset on transfer.
 * Bonuses cover the weapon damage and armor reduction percents, the awakened bonus and its proc
 * chance, and the third group is the list of traits an item can roll. ifConfigUpdate forces both
 * descriptions back to their defaults, restores the name and raises an older version number. The
 * numeric getters clamp whatever the file holds into usable ranges instead of rejecting it, and
 * the trait getter turns a missing list into an empty one.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

public class LifeBoundConfig {

    /**
     * Three spacer keys of one, two and three spaces separate the groups. Each is a different
     * string, so it stays its own key; decoding stores its value in Space, and encoding always
     * writes a single space.
     */
    public static final BuilderCodec<LifeBoundConfig> CODEC = BuilderCodec.builder(LifeBoundConfig.class, LifeBoundConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value,
                    config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value,
                    config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ").add()

            // --- Growth ---
            .append(new KeyedCodec<>("LifeBound-Max-Level", Codec.INTEGER),
                    (config, value) -> config.LifeBoundMaxLevel = value,
                    config -> config.LifeBoundMaxLevel).add()
            .append(new KeyedCodec<>("LifeBound-Base-Xp-Requirement", Codec.FLOAT),
                    (config, value) -> config.LifeBoundBaseXpRequirement = value,
                    config -> config.LifeBoundBaseXpRequirement).add()
            .append(new KeyedCodec<>("LifeBound-Xp-Growth-Rate", Codec.FLOAT),
                    (config, value) -> config.LifeBoundXpGrowthRate = value,
                    config -> config.LifeBoundXpGrowthRate).add()
            .append(new KeyedCodec<>("LifeBound-Weapon-Xp-Per-Damage-Dealt", Codec.FLOAT),
                    (config, value) -> config.LifeBoundWeaponXpPerDamageDealt = value,
                    config -> config.LifeBoundWeaponXpPerDamageDealt).add()
            .append(new KeyedCodec<>("LifeBound-Armor-Xp-Per-Damage-Taken", Codec.FLOAT),
                    (config, value) -> config.LifeBoundArmorXpPerDamageTaken = value,
                    config -> config.LifeBoundArmorXpPerDamageTaken).add()
            .append(new KeyedCodec<>("LifeBound-Reset-On-Transfer", Codec.BOOLEAN),
                    (config, value) -> config.LifeBoundResetOnTransfer = value,
                    config -> config.LifeBoundResetOnTransfer).add()
            .append(new KeyedCodec<>("Description-LifeBound", Codec.STRING),
                    (config, value) -> config.LifeBoundDesc = value,
                    config -> config.LifeBoundDesc).add()
            .append(new KeyedCodec<>("  ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ").add()

            // --- Bonuses ---
            .append(new KeyedCodec<>("LifeBound-Weapon-Damage-Percent-Per-Level", Codec.FLOAT),
                    (config, value) -> config.LifeBoundWeaponDamagePercentPerLevel = value,
                    config -> config.LifeBoundWeaponDamagePercentPerLevel).add()
            .append(new KeyedCodec<>("LifeBound-Weapon-Max-Damage-Percent", Codec.FLOAT),
                    (config, value) -> config.LifeBoundWeaponMaxDamagePercent = value,
                    config -> config.LifeBoundWeaponMaxDamagePercent).add()
            .append(new KeyedCodec<>("LifeBound-Armor-Reduction-Percent-At-Max-Level", Codec.FLOAT),
                    (config, value) -> config.LifeBoundArmorReductionPercentAtMaxLevel = value,
                    config -> config.LifeBoundArmorReductionPercentAtMaxLevel).add()
            .append(new KeyedCodec<>("LifeBound-Armor-Max-Damage-Reduction-Percent", Codec.FLOAT),
                    (config, value) -> config.LifeBoundArmorMaxDamageReductionPercent = value,
                    config -> config.LifeBoundArmorMaxDamageReductionPercent).add()
            .append(new KeyedCodec<>("Awakened-Bonus-Percent", Codec.FLOAT),
                    (config, value) -> config.AwakenedBonusPercent = value,
                    config -> config.AwakenedBonusPercent).add()
            .append(new KeyedCodec<>("Awakened-Proc-Chance", Codec.FLOAT),
                    (config, value) -> config.AwakenedProcChance = value,
                    config -> config.AwakenedProcChance).add()
            .append(new KeyedCodec<>("   ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ").add()

            // --- Traits ---
            .append(new KeyedCodec<>("LifeBound-Traits", ArrayCodec.ofBuilderCodec(LifeBoundTrait.CODEC, LifeBoundTrait[]::new)),
                    (config, value) -> config.LifeBoundTraits = value,
                    config -> config.LifeBoundTraits).add()
            .append(new KeyedCodec<>("Description-LifeBound-Traits", Codec.STRING),
                    (config, value) -> config.LifeBoundTraitsDesc = value,
                    config -> config.LifeBoundTraitsDesc).add()
            .build();

    private String ConfigNameDefault = "Life Bound Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * The getters floor the level cap, base requirement and growth rate at 1 and the two
     * XP-per-damage rates at 0. A file value of 0 for the cap therefore still yields a cap of 1.
     */
    private int LifeBoundMaxLevel = 10;
    private float LifeBoundBaseXpRequirement = 100f;
    private float LifeBoundXpGrowthRate = 1.5f;
    private float LifeBoundWeaponXpPerDamageDealt = 0.5f;
    private float LifeBoundArmorXpPerDamageTaken = 0.5f;
    /**
     * Returned unchanged by isLifeBoundResetOnTransfer.
     */
    private boolean LifeBoundResetOnTransfer = true;

    private String LifeBoundDescDefault = "A Life-Bound Treasure (本命法宝) is an item bound to one cultivator's life. It grows by use: a weapon banks LifeBound-Weapon-Xp-Per-Damage-Dealt per point of damage its owner deals with it, armor banks LifeBound-Armor-Xp-Per-Damage-Taken per point its owner takes in it. A level costs LifeBound-Base-Xp-Requirement x LifeBound-Xp-Growth-Rate^(level-1), up to LifeBound-Max-Level, where the treasure awakens. Only its owner gains anything from it. With LifeBound-Reset-On-Transfer, another cultivator who takes it up rebinds it to themselves from level 1; without it, the original owner's progress is kept and the new holder gets nothing.";
    private String LifeBoundDesc = LifeBoundDescDefault;

    /**
     * All of these are percents except AwakenedProcChance, which is a fraction that
     * getAwakenedProcChance pins to the range 0 to 1.
     */
    private float LifeBoundWeaponDamagePercentPerLevel = 3f;
    private float LifeBoundWeaponMaxDamagePercent = 30f;
    private float LifeBoundArmorReductionPercentAtMaxLevel = 10f;
    private float LifeBoundArmorMaxDamageReductionPercent = 30f;
    private float AwakenedBonusPercent = 10f;
    private float AwakenedProcChance = 0.15f;

    /**
     * The default traits, built through LifeBoundTrait's full constructor. Of the two non-armor
     * entries, weaponDamage has three times the weight of qiGain; armorReduction is the only armor
     * entry. weaponDamage and armorReduction have 0 for both amount and cap, so getAmount gives 0
     * for them. qiGain gives 2 per level, capped at 20: level 5 gives 10, and level 15 would give
     * 30 but returns 20. None of the three names an unlock technique, so hasUnlockedTechnique is
     * false for all of them.
     */
    private LifeBoundTrait[] LifeBoundTraits = new LifeBoundTrait[] {
            new LifeBoundTrait("weaponDamage", false, 3f, "server.cultivation.lifebound.benefit.weaponDamage", 0f, 0f, "", 0),
            new LifeBoundTrait("qiGain", false, 1f, "server.cultivation.lifebound.benefit.qiGain", 2f, 20f, "", 0),
            new LifeBoundTrait("armorReduction", true, 1f, "server.cultivation.lifebound.benefit.armorReduction", 0f, 0f, "", 0)
    };

    /**
     * ifConfigUpdate restores this text as well, so edits to it belong in this default string.
     */
    private String LifeBoundTraitsDescDefault = "Each bound item rolls ONE trait from LifeBound-Traits, weighted by Weight, among the entries whose Armor flag matches the item (armor pieces roll Armor traits, everything else the rest). weaponDamage pays LifeBound-Weapon-Damage-Percent-Per-Level per level up to LifeBound-Weapon-Max-Damage-Percent; armorReduction pays up to LifeBound-Armor-Reduction-Percent-At-Max-Level per piece, all pieces together capped at LifeBound-Armor-Max-Damage-Reduction-Percent; an awakened item adds Awakened-Bonus-Percent, with Awakened-Proc-Chance as its proc chance. Any other trait grants Amount-Per-Level per level up to Max-Amount (qiGain: percent more Qi flow while meditating with the item in hand), and names an optional Unlock-Technique that wakes at Unlock-Level. An item whose trait id is no longer listed falls back to weaponDamage / armorReduction.";
    private String LifeBoundTraitsDesc = LifeBoundTraitsDescDefault;

    private String Space = " ";

    /**
     * Each check runs regardless of the others, so one call can reset several fields and still
     * return a single true.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;

        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            configUpdated = true;
            this.ConfigName = this.ConfigNameDefault;
        }

        // Only a lower stored version is raised; a higher one is kept. So 0 becomes 1, while 3
        // survives.
        if (this.ConfigVersionDefault > this.ConfigVersion) {
            configUpdated = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }

        // A null description counts as differing and is replaced, so equalsIgnoreCase is only
        // called on a non-null string.
        if (this.LifeBoundDesc == null || !this.LifeBoundDesc.equalsIgnoreCase(this.LifeBoundDescDefault)) {
            configUpdated = true;
            this.LifeBoundDesc = this.LifeBoundDescDefault;
        }

        if (this.LifeBoundTraitsDesc == null || !this.LifeBoundTraitsDesc.equalsIgnoreCase(this.LifeBoundTraitsDescDefault)) {
            configUpdated = true;
            this.LifeBoundTraitsDesc = this.LifeBoundTraitsDescDefault;
        }

        return configUpdated;
    }

    public int getLifeBoundMaxLevel() {
        // Floored at 1, so a file value of 0 or below never yields a zero or negative cap.
        return Math.max(1, LifeBoundMaxLevel);
    }


    public float getLifeBoundBaseXpRequirement() {
        // Floored at 1, so 0 or a negative value from the file reads as 1.
        return Math.max(1f, LifeBoundBaseXpRequirement);
    }


    public float getLifeBoundXpGrowthRate() {
        // Floored at 1, so a rate such as 0.8 reads as 1.
        return Math.max(1f, LifeBoundXpGrowthRate);
    }


    public float getLifeBoundWeaponXpPerDamageDealt() {
        // Floored at 0, so a negative rate yields 0 rather than a negative amount.
        return Math.max(0f, LifeBoundWeaponXpPerDamageDealt);
    }


    public float getLifeBoundArmorXpPerDamageTaken() {
        return Math.max(0f, LifeBoundArmorXpPerDamageTaken);
    }


    public boolean isLifeBoundResetOnTransfer() {
        return LifeBoundResetOnTransfer;
    }


    public float getLifeBoundWeaponDamagePercentPerLevel() {
        return Math.max(0f, LifeBoundWeaponDamagePercentPerLevel);
    }


    public float getLifeBoundWeaponMaxDamagePercent() {
        return Math.max(0f, LifeBoundWeaponMaxDamagePercent);
    }


    public float getLifeBoundArmorReductionPercentAtMaxLevel() {
        return Math.max(0f, LifeBoundArmorReductionPercentAtMaxLevel);
    }


    public float getLifeBoundArmorMaxDamageReductionPercent() {
        return Math.max(0f, LifeBoundArmorMaxDamageReductionPercent);
    }


    public float getAwakenedBonusPercent() {
        return Math.max(0f, AwakenedBonusPercent);
    }


    public float getAwakenedProcChance() {
        // Clamped to the range 0 to 1 in two steps: min brings 1.5 down to 1, then max lifts -0.2
        // up to 0.
        return Math.max(0f, Math.min(1f, AwakenedProcChance));
    }


    public LifeBoundTrait[] getLifeBoundTraits() {
        // A null list reads as an empty array, so callers can iterate without a null check.
        // Otherwise the stored array itself is returned, so writing to it changes this config.
        return LifeBoundTraits == null ? new LifeBoundTrait[0] : LifeBoundTraits;
    }
}
