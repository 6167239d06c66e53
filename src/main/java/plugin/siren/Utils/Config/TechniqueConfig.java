/*
 * Holds all technique settings: the master and hotkey switches, overcharge tuning, mastery XP and
 * stages, fusion recipes, comprehension odds and per-technique rule overrides. CODEC stores the
 * three lists through ArrayCodec.ofBuilderCodec with the MasteryStageRule, TechniqueFusionRule and
 * TechniqueRule codecs, so each list entry is itself a keyed object in the file. The getters
 * return the arrays as stored and the other values as read; only the two overcharge getters clamp.
 * ifConfigUpdate restores the name and six description texts, raises an old version, and reports
 * whether it changed anything.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import plugin.siren.ECS.Technique.Technique;

public class TechniqueConfig {
    /**
     * Six spacer keys, one to six spaces long, divide the groups; each loads into Space and saves
     * as " ". Every group ends with its description key, so the text sits under the values it
     * explains.
     */
    public static final BuilderCodec<TechniqueConfig> CODEC = BuilderCodec.builder(TechniqueConfig.class, TechniqueConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

            .append(new KeyedCodec<>("Techniques-Enabled", Codec.BOOLEAN), (config, value) -> config.TechniquesEnabled = value, config -> config.TechniquesEnabled).add()
            .append(new KeyedCodec<>("Technique-Hotkeys-Enabled", Codec.BOOLEAN), (config, value) -> config.TechniqueHotkeysEnabled = value, config -> config.TechniqueHotkeysEnabled).add()
            .append(new KeyedCodec<>("Technique-Hotkeys-QER-Enabled", Codec.BOOLEAN), (config, value) -> config.TechniqueHotkeysQEREnabled = value, config -> config.TechniqueHotkeysQEREnabled).add()
            .append(new KeyedCodec<>("Description-Techniques", Codec.STRING), (config, value) -> config.TechniquesDesc = value, config -> config.TechniquesDesc).add()
            .append(new KeyedCodec<>("  ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

            .append(new KeyedCodec<>("Overcharge-Enabled", Codec.BOOLEAN), (config, value) -> config.OverchargeEnabled = value, config -> config.OverchargeEnabled).add()
            .append(new KeyedCodec<>("Overcharge-Grace-Seconds", Codec.FLOAT), (config, value) -> config.OverchargeGraceSeconds = value, config -> config.OverchargeGraceSeconds).add()
            .append(new KeyedCodec<>("Overcharge-Qi-Drain-Multiplier-At-Max", Codec.FLOAT), (config, value) -> config.OverchargeQiDrainMultiplierAtMax = value, config -> config.OverchargeQiDrainMultiplierAtMax).add()
            .append(new KeyedCodec<>("Description-Overcharge", Codec.STRING), (config, value) -> config.OverchargeDesc = value, config -> config.OverchargeDesc).add()
            .append(new KeyedCodec<>("   ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

            .append(new KeyedCodec<>("Mastery-Enabled", Codec.BOOLEAN), (config, value) -> config.MasteryEnabled = value, config -> config.MasteryEnabled).add()
            .append(new KeyedCodec<>("Mastery-Xp-Per-Use", Codec.FLOAT), (config, value) -> config.MasteryXpPerUse = value, config -> config.MasteryXpPerUse).add()
            .append(new KeyedCodec<>("Mastery-Xp-Per-Qi-Cost", Codec.FLOAT), (config, value) -> config.MasteryXpPerQiCost = value, config -> config.MasteryXpPerQiCost).add()
            .append(new KeyedCodec<>("Mastery-Stages", ArrayCodec.ofBuilderCodec(MasteryStageRule.CODEC, MasteryStageRule[]::new)), (config, value) -> config.MasteryStages = value, config -> config.MasteryStages).add()
            .append(new KeyedCodec<>("Description-Mastery", Codec.STRING), (config, value) -> config.MasteryDesc = value, config -> config.MasteryDesc).add()
            .append(new KeyedCodec<>("    ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

            .append(new KeyedCodec<>("Fusion-Enabled", Codec.BOOLEAN), (config, value) -> config.FusionEnabled = value, config -> config.FusionEnabled).add()
            .append(new KeyedCodec<>("Fusions", ArrayCodec.ofBuilderCodec(TechniqueFusionRule.CODEC, TechniqueFusionRule[]::new)), (config, value) -> config.Fusions = value, config -> config.Fusions).add()
            .append(new KeyedCodec<>("Description-Fusion", Codec.STRING), (config, value) -> config.FusionDesc = value, config -> config.FusionDesc).add()
            .append(new KeyedCodec<>("     ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

            .append(new KeyedCodec<>("Enlightenment-Enabled", Codec.BOOLEAN), (config, value) -> config.EnlightenmentEnabled = value, config -> config.EnlightenmentEnabled).add()
            .append(new KeyedCodec<>("Enlightenment-Chance-Per-Second", Codec.FLOAT), (config, value) -> config.EnlightenmentChancePerSecond = value, config -> config.EnlightenmentChancePerSecond).add()
            .append(new KeyedCodec<>("Enlightenment-Vein-Bonus-Multiplier", Codec.FLOAT), (config, value) -> config.EnlightenmentVeinBonusMultiplier = value, config -> config.EnlightenmentVeinBonusMultiplier).add()
            .append(new KeyedCodec<>("Breakthrough-Grants-Art", Codec.BOOLEAN), (config, value) -> config.BreakthroughGrantsArt = value, config -> config.BreakthroughGrantsArt).add()
            .append(new KeyedCodec<>("Description-Comprehension", Codec.STRING), (config, value) -> config.ComprehensionDesc = value, config -> config.ComprehensionDesc).add()
            .append(new KeyedCodec<>("      ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

            .append(new KeyedCodec<>("Techniques", ArrayCodec.ofBuilderCodec(TechniqueRule.CODEC, TechniqueRule[]::new)), (config, value) -> config.Techniques = value, config -> config.Techniques).add()
            .append(new KeyedCodec<>("Description-Technique-Rules", Codec.STRING), (config, value) -> config.TechniqueRulesDesc = value, config -> config.TechniqueRulesDesc).add()
            .build();

    private String ConfigNameDefault = "Technique Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean TechniquesEnabled = true;
    private boolean TechniqueHotkeysEnabled = true;
    /**
     * Off by default, so only the 1–9 hotbar keys are offered. Per the description, turning it on
     * adds Q, E and R alongside the hotbar keys rather than replacing them.
     */
    private boolean TechniqueHotkeysQEREnabled = false;
    private String TechniquesDescDefault = "Techniques-Enabled is the master switch for cultivation techniques. Technique-Hotkeys-Enabled lets players bind techniques (and menu pages) to a modifier plus a hotbar key (1-9); Technique-Hotkeys-QER-Enabled also offers the Q, E and R keys.";
    private String TechniquesDesc = TechniquesDescDefault;

    // Overcharge: holding a charged technique past its full charge. The grace window and the drain
    // multiplier are not given by the code; these are plain choices.
    private boolean OverchargeEnabled = true;
    /**
     * Per the description, overcharging starts this many seconds after full charge. With 1.0, a
     * technique fully charged at 2 seconds begins overcharging at 3 seconds.
     */
    private float OverchargeGraceSeconds = 1.0f;
    /**
     * Per the description, the drain climbs toward this multiple. With 2.0, a technique draining
     * 10 Qi a second nears 20 a second at full overcharge.
     */
    private float OverchargeQiDrainMultiplierAtMax = 2.0f;
    private String OverchargeDescDefault = "With Overcharge-Enabled, a charged technique that has an OverchargeMaxSeconds param can be held past its full charge: after Overcharge-Grace-Seconds beyond the full charge it starts overcharging, growing toward its OverchargePowerAtFull over OverchargeMaxSeconds while the Qi drain per second rises toward Overcharge-Qi-Drain-Multiplier-At-Max times the normal drain. Overcharging risks meridian backfire (see the Meridian config).";
    private String OverchargeDesc = OverchargeDescDefault;

    // Mastery: XP per use = Mastery-Xp-Per-Use + Mastery-Xp-Per-Qi-Cost * the rule's Qi cost. The code gives
    // no stage table; this five-stage table (the most the mastery manager allows) is chosen here.
    private boolean MasteryEnabled = true;
    private float MasteryXpPerUse = 1.0f;
    /**
     * Worked example of the formula above: a technique whose rule costs 30 Qi earns 1 + 0.1 × 30 =
     * 4 XP per use, so 100 XP takes 25 uses.
     */
    private float MasteryXpPerQiCost = 0.1f;
    /**
     * Kept at five entries, the most the description allows, and in stage order, because per the
     * description a technique only ever moves on to the next entry.
     */
    private MasteryStageRule[] MasteryStages = new MasteryStageRule[]{
            new MasteryStageRule("initiate", "", 0f, 0, 1.0f, 1.0f, 1.0f),
            new MasteryStageRule("adept", "", 100f, 0, 1.1f, 0.95f, 0.95f),
            new MasteryStageRule("expert", "QI_CONDENSATION", 300f, 1, 1.2f, 0.9f, 0.9f),
            new MasteryStageRule("master", "FOUNDATION_ESTABLISHMENT", 800f, 2, 1.35f, 0.85f, 0.85f),
            new MasteryStageRule("grandmaster", "GOLDEN_CORE_FORMATION", 2000f, 3, 1.5f, 0.8f, 0.8f)
    };
    private String MasteryDescDefault = "Each use of a technique earns Mastery-Xp-Per-Use plus Mastery-Xp-Per-Qi-Cost per point of its Qi cost. Mastery-Stages lists the stages in order (at most five): a technique moves to the next stage once its mastery XP reaches Required-Xp, enough of its manuals have been studied (Required-Manuals) and the cultivator has reached Required-Realm (blank = any). Each stage multiplies the technique's power, Qi cost and cooldown.";
    private String MasteryDesc = MasteryDescDefault;

    // Fusion recipes: two mastered parents fuse into a fusion-only technique. The code names the fused
    // techniques and their elements but not their parents; each recipe pairs the built-in arts of those
    // elements, at the fused technique's own unlock realm, with the rule's own defaults for the rest.
    private boolean FusionEnabled = true;
    /**
     * Each recipe's id matches its result technique's id, so a recipe and the technique it makes
     * share one name. The required realms run from FOUNDATION_ESTABLISHMENT for vital_ascendance
     * up to SOUL_FORMATION for thunderous_blade_requiem.
     */
    private TechniqueFusionRule[] Fusions = new TechniqueFusionRule[]{
            new TechniqueFusionRule("thunderous_blade_requiem", true, "sword_qi_slash", "nine_heavens_thunder_palm",
                    "thunderous_blade_requiem", "SOUL_FORMATION", 0f, 0f, 0f, true, new TechniqueParam[0]),
            new TechniqueFusionRule("diamond_sovereign_ward", true, "iron_body", "qi_barrier",
                    "diamond_sovereign_ward", "GOLDEN_CORE_FORMATION", 0f, 0f, 0f, true, new TechniqueParam[0]),
            new TechniqueFusionRule("vital_ascendance", true, "healing_pulse", "qi_infusion",
                    "vital_ascendance", "FOUNDATION_ESTABLISHMENT", 0f, 0f, 0f, true, new TechniqueParam[0]),
            new TechniqueFusionRule("frost_flame_cataclysm", true, "blazing_lotus", "frozen_domain",
                    "frost_flame_cataclysm", "NASCENT_SOUL", 0f, 0f, 0f, true, new TechniqueParam[0])
    };
    private String FusionDescDefault = "Fusion-Enabled (together with techniques and mastery) lets a cultivator who has mastered both parents of a recipe fuse them into its ResultTechnique. Each entry of Fusions: ParentA and ParentB are technique ids, Required-Realm the realm needed, Qi-Cost the Qi paid, Failure-Chance-Percent the chance the fusion fails (the Qi is still spent), Cooldown-Seconds the wait before that recipe can be tried again, and Consume-Parents whether the parents are forgotten on success.";
    private String FusionDesc = FusionDescDefault;

    // Comprehension: random arts learned while meditating and on breakthroughs.
    private boolean EnlightenmentEnabled = true;
    private float EnlightenmentChancePerSecond = 0.0002f;
    /**
     * Per the description, the per-second chance is multiplied by 1 + this value times the vein
     * richness (0–1). With the defaults, a fully rich vein gives 0.0002 × 2 = 0.0004 a second:
     * about 1.44 expected arts per hour of meditation, against 0.72 with no vein.
     */
    private float EnlightenmentVeinBonusMultiplier = 1.0f;
    /**
     * Per the description, while this is true one art is taught on each realm breakthrough, drawn
     * from the same pool as meditation comprehension.
     */
    private boolean BreakthroughGrantsArt = true;
    private String ComprehensionDescDefault = "With Enlightenment-Enabled, every second of meditation has an Enlightenment-Chance-Per-Second chance of teaching a random technique the cultivator can comprehend, multiplied by 1 + Enlightenment-Vein-Bonus-Multiplier times how rich the Spirit Vein beneath them is (0-1). Breakthrough-Grants-Art teaches one such technique on every realm breakthrough. Fusion-only and pact-only techniques are never taught this way.";
    private String ComprehensionDesc = ComprehensionDescDefault;

    // Per-technique rules; by default the built-in techniques' own rules, for server owners to tune.
    private TechniqueRule[] Techniques = Technique.all().stream().map(Technique::getDefaultRule).toArray(TechniqueRule[]::new);
    private String TechniqueRulesDescDefault = "Techniques lists a rule per technique id, replacing that technique's built-in tuning: Enabled, Unlock-Realm, Qi-Cost, Cooldown-Seconds, Required-Element (with Dao-Specific), RequiredRace, Damage-Type, Requires-Unlock, Charged, Requires-Unarmed, Requires-Gates, Fusion-Only, Pact-Only and its named Params. A technique not listed keeps its built-in rule.";
    private String TechniqueRulesDesc = TechniqueRulesDescDefault;

    private String Space = " ";

    /**
     * All eight checks run, and each ignores letter case. One differing description is enough to
     * return true, and the version is raised only when it is below the default.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        if (!TechniquesDesc.equalsIgnoreCase(TechniquesDescDefault)) {
            configUpdated = true;
            TechniquesDesc = TechniquesDescDefault;
        }
        if (!OverchargeDesc.equalsIgnoreCase(OverchargeDescDefault)) {
            configUpdated = true;
            OverchargeDesc = OverchargeDescDefault;
        }
        if (!MasteryDesc.equalsIgnoreCase(MasteryDescDefault)) {
            configUpdated = true;
            MasteryDesc = MasteryDescDefault;
        }
        if (!FusionDesc.equalsIgnoreCase(FusionDescDefault)) {
            configUpdated = true;
            FusionDesc = FusionDescDefault;
        }
        if (!ComprehensionDesc.equalsIgnoreCase(ComprehensionDescDefault)) {
            configUpdated = true;
            ComprehensionDesc = ComprehensionDescDefault;
        }
        if (!TechniqueRulesDesc.equalsIgnoreCase(TechniqueRulesDescDefault)) {
            configUpdated = true;
            TechniqueRulesDesc = TechniqueRulesDescDefault;
        }
        return configUpdated;
    }

    public boolean isTechniquesEnabled() {
        return TechniquesEnabled;
    }

    public boolean isTechniqueHotkeysEnabled() {
        return TechniqueHotkeysEnabled;
    }

    public boolean isTechniqueHotkeysQEREnabled() {
        return TechniqueHotkeysQEREnabled;
    }

    public boolean isOverchargeEnabled() {
        return OverchargeEnabled;
    }

    public float getOverchargeGraceSeconds() {
        // A negative grace in the file reads as 0.
        return Math.max(0f, OverchargeGraceSeconds);
    }

    public float getOverchargeQiDrainMultiplierAtMax() {
        // Negative values read as 0; values between 0 and 1 are passed through unchanged.
        return Math.max(0f, OverchargeQiDrainMultiplierAtMax);
    }

    public boolean isMasteryEnabled() {
        return MasteryEnabled;
    }

    public float getMasteryXpPerUse() {
        // Unlike the overcharge getters, the mastery and enlightenment values are returned exactly
        // as read, with no clamp.
        return MasteryXpPerUse;
    }

    public float getMasteryXpPerQiCost() {
        return MasteryXpPerQiCost;
    }

    public MasteryStageRule[] getMasteryStages() {
        // Returns the stored array itself, not a copy, so changes a caller makes to it or its
        // elements reach this config.
        return MasteryStages;
    }

    public boolean isFusionEnabled() {
        // Per the fusion description, fusing also needs techniques and mastery switched on. That
        // combined check is not made here; each switch getter reports only its own value.
        return FusionEnabled;
    }

    /** The fusion recipes, for TechniqueFusionManager.loadFromConfig. */
    public TechniqueFusionRule[] getFusions() {
        // The stored array itself is returned, so changes made by a caller reach this config.
        return Fusions;
    }

    public boolean isEnlightenmentEnabled() {
        return EnlightenmentEnabled;
    }

    public float getEnlightenmentChancePerSecond() {
        return EnlightenmentChancePerSecond;
    }

    public float getEnlightenmentVeinBonusMultiplier() {
        return EnlightenmentVeinBonusMultiplier;
    }

    public boolean isBreakthroughGrantsArt() {
        return BreakthroughGrantsArt;
    }

    /** The per-technique rule overrides, for TechniqueManager.loadFromConfig. */
    public TechniqueRule[] getTechniques() {
        // Until the Techniques key is decoded, this is the array built from Technique.all() when
        // the object was made, including the object CODEC creates. Decoding the key replaces the
        // whole array, not single entries, and the stored array itself is what is returned.
        return Techniques;
    }
}
