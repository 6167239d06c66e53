/*
 * Holds every tunable value for the Dao rules: elemental daos, the Yin-Yang balance, weather and
 * terrain Qi multipliers, and the Devil/Righteous path with its karma ledger. CODEC maps each
 * value to a named file entry. Decoding runs the setter lambdas to overwrite the field defaults
 * with what the file holds, and encoding reads the fields back through the getter lambdas.
 * ifConfigUpdate then works on the decoded fields: it restores the name, raises an outdated
 * version, resets every description text, and reports whether anything changed. The remaining
 * getters and setters only read or replace single fields.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * The Dao System knobs - Elemental Daos + Yin-Yang, weather and terrain Qi,
 * and the Devil/Righteous path with its karma ledger.
 *
 * Defaults are baked into the fields; description entries are rewritten to
 * their defaults by ifConfigUpdate.
 */
public class DaoConfig {
    /**
     * Each append pairs a file key and its value codec with two lambdas: a setter used when
     * decoding and a getter used when encoding. Renaming a key string changes which file entry
     * feeds that field. The four whitespace keys differ only in how many spaces they hold. Each of
     * them writes into the shared Space field and always encodes a single space, so they act only
     * as separators between groups. Each group of settings ends with a Description- key that holds
     * prose rather than a value.
     */
    public static final BuilderCodec<DaoConfig> CODEC = BuilderCodec.builder(DaoConfig.class, DaoConfig::new)

        // #region Config version
        .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                (config, value) -> config.ConfigName = value, entry -> entry.ConfigName).add()
        .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                (config, value) -> config.ConfigVersion = value, entry -> entry.ConfigVersion).add()
        // #endregion

        // #region Elemental Dao
        .append(new KeyedCodec<>(" ", Codec.STRING), (i, str) -> i.Space = str, i -> " ").add()
        .append(new KeyedCodec<>("Dao-Enabled", Codec.BOOLEAN),
                (config, value) -> config.DaoEnabled = value, entry -> entry.DaoEnabled).add()
        .append(new KeyedCodec<>("Dao-Unlock-Realm", Codec.STRING),
                (config, value) -> config.DaoUnlockRealm = value, entry -> entry.DaoUnlockRealm).add()
        .append(new KeyedCodec<>("Dao-Mutant-Roots-Enabled", Codec.BOOLEAN),
                (config, value) -> config.DaoMutantRootsEnabled = value, entry -> entry.DaoMutantRootsEnabled).add()
        .append(new KeyedCodec<>("Description-Mutant-Roots", Codec.STRING),
                (config, value) -> config.MutantRootsDesc = value, entry -> entry.MutantRootsDesc).add()
        .append(new KeyedCodec<>("Description-Dao-Basics", Codec.STRING),
                (config, value) -> config.DaoBasicsDesc = value, entry -> entry.DaoBasicsDesc).add()

        .append(new KeyedCodec<>("Dao-Switch-Enabled", Codec.BOOLEAN),
                (config, value) -> config.DaoSwitchEnabled = value, entry -> entry.DaoSwitchEnabled).add()
        .append(new KeyedCodec<>("Dao-Switch-Base-Qi-Cost", Codec.FLOAT),
                (config, value) -> config.DaoSwitchBaseQiCost = value, entry -> entry.DaoSwitchBaseQiCost).add()
        .append(new KeyedCodec<>("Dao-Switch-Qi-Cost-Realm-Multiplier", Codec.FLOAT),
                (config, value) -> config.DaoSwitchQiCostRealmMultiplier = value, entry -> entry.DaoSwitchQiCostRealmMultiplier).add()
        .append(new KeyedCodec<>("Dao-Switch-Cooldown-Hours", Codec.FLOAT),
                (config, value) -> config.DaoSwitchCooldownHours = value, entry -> entry.DaoSwitchCooldownHours).add()
        .append(new KeyedCodec<>("Description-Dao-Switch", Codec.STRING),
                (config, value) -> config.DaoSwitchDesc = value, entry -> entry.DaoSwitchDesc).add()

        .append(new KeyedCodec<>("Dao-Damage-Bonus-Percent", Codec.FLOAT),
                (config, value) -> config.DaoDamageBonusPercent = value, entry -> entry.DaoDamageBonusPercent).add()
        .append(new KeyedCodec<>("Dao-Counter-Bonus-Percent", Codec.FLOAT),
                (config, value) -> config.DaoCounterBonusPercent = value, entry -> entry.DaoCounterBonusPercent).add()
        .append(new KeyedCodec<>("Dao-Counter-Penalty-Percent", Codec.FLOAT),
                (config, value) -> config.DaoCounterPenaltyPercent = value, entry -> entry.DaoCounterPenaltyPercent).add()
        .append(new KeyedCodec<>("Dao-Wood-Heal-Percent-Of-Damage", Codec.FLOAT),
                (config, value) -> config.DaoWoodHealPercentOfDamage = value, entry -> entry.DaoWoodHealPercentOfDamage).add()
        .append(new KeyedCodec<>("Description-Dao-Combat", Codec.STRING),
                (config, value) -> config.DaoCombatDesc = value, entry -> entry.DaoCombatDesc).add()

        .append(new KeyedCodec<>("Dao-Drift-Enabled", Codec.BOOLEAN),
                (config, value) -> config.DaoDriftEnabled = value, entry -> entry.DaoDriftEnabled).add()
        .append(new KeyedCodec<>("Dao-Drift-Margin", Codec.FLOAT),
                (config, value) -> config.DaoDriftMargin = value, entry -> entry.DaoDriftMargin).add()
        .append(new KeyedCodec<>("Dao-Affinity-Per-Elemental-Kill", Codec.FLOAT),
                (config, value) -> config.DaoAffinityPerElementalKill = value, entry -> entry.DaoAffinityPerElementalKill).add()
        .append(new KeyedCodec<>("Description-Dao-Drift", Codec.STRING),
                (config, value) -> config.DaoDriftDesc = value, entry -> entry.DaoDriftDesc).add()
        // #endregion

        // #region Yin-Yang
        .append(new KeyedCodec<>("  ", Codec.STRING), (i, str) -> i.Space = str, i -> " ").add()
        .append(new KeyedCodec<>("YinYang-Endgame-Only", Codec.BOOLEAN),
                (config, value) -> config.YinYangEndgameOnly = value, entry -> entry.YinYangEndgameOnly).add()
        .append(new KeyedCodec<>("YinYang-Unlock-Realm", Codec.STRING),
                (config, value) -> config.YinYangUnlockRealm = value, entry -> entry.YinYangUnlockRealm).add()
        .append(new KeyedCodec<>("Description-YinYang-Unlock", Codec.STRING),
                (config, value) -> config.YinYangUnlockDesc = value, entry -> entry.YinYangUnlockDesc).add()

        .append(new KeyedCodec<>("Balance-Bonus-Percent", Codec.FLOAT),
                (config, value) -> config.BalanceBonusPercent = value, entry -> entry.BalanceBonusPercent).add()
        .append(new KeyedCodec<>("Balance-Window-Percent", Codec.FLOAT),
                (config, value) -> config.BalanceWindowPercent = value, entry -> entry.BalanceWindowPercent).add()
        .append(new KeyedCodec<>("Lean-Threshold-Percent", Codec.FLOAT),
                (config, value) -> config.LeanThresholdPercent = value, entry -> entry.LeanThresholdPercent).add()
        .append(new KeyedCodec<>("Yin-Power-Damage-Percent", Codec.FLOAT),
                (config, value) -> config.YinPowerDamagePercent = value, entry -> entry.YinPowerDamagePercent).add()
        .append(new KeyedCodec<>("Yin-Lifedrain-Percent", Codec.FLOAT),
                (config, value) -> config.YinLifedrainPercent = value, entry -> entry.YinLifedrainPercent).add()
        .append(new KeyedCodec<>("Yang-Defense-Percent", Codec.FLOAT),
                (config, value) -> config.YangDefensePercent = value, entry -> entry.YangDefensePercent).add()
        .append(new KeyedCodec<>("Yang-Heal-Bonus-Percent", Codec.FLOAT),
                (config, value) -> config.YangHealBonusPercent = value, entry -> entry.YangHealBonusPercent).add()
        .append(new KeyedCodec<>("Description-YinYang-Powers", Codec.STRING),
                (config, value) -> config.YinYangPowersDesc = value, entry -> entry.YinYangPowersDesc).add()

        .append(new KeyedCodec<>("Meditation-Alignment-Shift-Per-Tick", Codec.FLOAT),
                (config, value) -> config.MeditationAlignmentShiftPerTick = value, entry -> entry.MeditationAlignmentShiftPerTick).add()
        .append(new KeyedCodec<>("Chunk-Evil-Qi-Chance", Codec.FLOAT),
                (config, value) -> config.ChunkEvilQiChance = value, entry -> entry.ChunkEvilQiChance).add()
        .append(new KeyedCodec<>("Description-Chunk-Alignment", Codec.STRING),
                (config, value) -> config.ChunkAlignmentDesc = value, entry -> entry.ChunkAlignmentDesc).add()

        .append(new KeyedCodec<>("Night-Kill-Yin-Enabled", Codec.BOOLEAN),
                (config, value) -> config.NightKillYinEnabled = value, entry -> entry.NightKillYinEnabled).add()
        .append(new KeyedCodec<>("Kill-Yin-Amount", Codec.FLOAT),
                (config, value) -> config.KillYinAmount = value, entry -> entry.KillYinAmount).add()
        .append(new KeyedCodec<>("Night-Kill-Yin-Multiplier", Codec.FLOAT),
                (config, value) -> config.NightKillYinMultiplier = value, entry -> entry.NightKillYinMultiplier).add()
        .append(new KeyedCodec<>("Description-Kill-Yin", Codec.STRING),
                (config, value) -> config.KillYinDesc = value, entry -> entry.KillYinDesc).add()
        // #endregion

        // #region Weather Qi
        .append(new KeyedCodec<>("   ", Codec.STRING), (i, str) -> i.Space = str, i -> " ").add()
        .append(new KeyedCodec<>("Weather-Qi-Enabled", Codec.BOOLEAN),
                (config, value) -> config.WeatherQiEnabled = value, entry -> entry.WeatherQiEnabled).add()
        .append(new KeyedCodec<>("Weather-Matched-Multiplier", Codec.FLOAT),
                (config, value) -> config.WeatherMatchedMultiplier = value, entry -> entry.WeatherMatchedMultiplier).add()
        .append(new KeyedCodec<>("Weather-Ambient-Multiplier", Codec.FLOAT),
                (config, value) -> config.WeatherAmbientMultiplier = value, entry -> entry.WeatherAmbientMultiplier).add()
        .append(new KeyedCodec<>("Weather-Element-Keywords", Codec.STRING),
                (config, value) -> config.WeatherElementKeywords = value, entry -> entry.WeatherElementKeywords).add()
        .append(new KeyedCodec<>("Description-Weather-Qi", Codec.STRING),
                (config, value) -> config.WeatherQiDesc = value, entry -> entry.WeatherQiDesc).add()
        // #endregion

        // #region Terrain Dao
        .append(new KeyedCodec<>("Terrain-Dao-Enabled", Codec.BOOLEAN),
                (config, value) -> config.TerrainDaoEnabled = value, entry -> entry.TerrainDaoEnabled).add()
        .append(new KeyedCodec<>("Terrain-Matched-Multiplier", Codec.FLOAT),
                (config, value) -> config.TerrainMatchedMultiplier = value, entry -> entry.TerrainMatchedMultiplier).add()
        .append(new KeyedCodec<>("Terrain-Ambient-Multiplier", Codec.FLOAT),
                (config, value) -> config.TerrainAmbientMultiplier = value, entry -> entry.TerrainAmbientMultiplier).add()
        .append(new KeyedCodec<>("Terrain-Affinity-Interval-Seconds", Codec.FLOAT),
                (config, value) -> config.TerrainAffinityIntervalSeconds = value, entry -> entry.TerrainAffinityIntervalSeconds).add()
        .append(new KeyedCodec<>("Terrain-Affinity-Per-Interval", Codec.FLOAT),
                (config, value) -> config.TerrainAffinityPerInterval = value, entry -> entry.TerrainAffinityPerInterval).add()
        .append(new KeyedCodec<>("Terrain-Element-Keywords", Codec.STRING),
                (config, value) -> config.TerrainElementKeywords = value, entry -> entry.TerrainElementKeywords).add()
        .append(new KeyedCodec<>("Description-Terrain-Dao", Codec.STRING),
                (config, value) -> config.TerrainDaoDesc = value, entry -> entry.TerrainDaoDesc).add()
        // #endregion

        // #region Path
        .append(new KeyedCodec<>("    ", Codec.STRING), (i, str) -> i.Space = str, i -> " ").add()
        .append(new KeyedCodec<>("Path-Enabled", Codec.BOOLEAN),
                (config, value) -> config.PathEnabled = value, entry -> entry.PathEnabled).add()
        .append(new KeyedCodec<>("Path-Lean-Fraction-Threshold", Codec.FLOAT),
                (config, value) -> config.PathLeanFractionThreshold = value, entry -> entry.PathLeanFractionThreshold).add()
        .append(new KeyedCodec<>("Path-Devil-PK-Qi-Reward", Codec.FLOAT),
                (config, value) -> config.PathDevilPkQiReward = value, entry -> entry.PathDevilPkQiReward).add()
        .append(new KeyedCodec<>("Pk-Same-Victim-Cooldown-Seconds", Codec.FLOAT),
                (config, value) -> config.PkSameVictimCooldownSeconds = value, entry -> entry.PkSameVictimCooldownSeconds).add()
        .append(new KeyedCodec<>("Pk-Min-Victim-Realm", Codec.INTEGER),
                (config, value) -> config.PkMinVictimRealm = value, entry -> entry.PkMinVictimRealm).add()
        .append(new KeyedCodec<>("Description-Pk-Anti-Farm", Codec.STRING),
                (config, value) -> config.PkAntiFarmDesc = value, entry -> entry.PkAntiFarmDesc).add()

        .append(new KeyedCodec<>("Karma-Enabled", Codec.BOOLEAN),
                (config, value) -> config.KarmaEnabled = value, entry -> entry.KarmaEnabled).add()
        .append(new KeyedCodec<>("Karma-Per-Player-Kill", Codec.FLOAT),
                (config, value) -> config.KarmaPerPlayerKill = value, entry -> entry.KarmaPerPlayerKill).add()
        .append(new KeyedCodec<>("Karma-Per-Farmed-Kill", Codec.FLOAT),
                (config, value) -> config.KarmaPerFarmedKill = value, entry -> entry.KarmaPerFarmedKill).add()
        .append(new KeyedCodec<>("Karma-Devil-Multiplier", Codec.FLOAT),
                (config, value) -> config.KarmaDevilMultiplier = value, entry -> entry.KarmaDevilMultiplier).add()
        .append(new KeyedCodec<>("Karma-Decay-Per-Hour", Codec.FLOAT),
                (config, value) -> config.KarmaDecayPerHour = value, entry -> entry.KarmaDecayPerHour).add()
        .append(new KeyedCodec<>("Karma-Max", Codec.FLOAT),
                (config, value) -> config.KarmaMax = value, entry -> entry.KarmaMax).add()
        .append(new KeyedCodec<>("Karma-Tribulation-Damage-Percent-At-Max", Codec.FLOAT),
                (config, value) -> config.KarmaTribulationDamagePercentAtMax = value, entry -> entry.KarmaTribulationDamagePercentAtMax).add()
        .append(new KeyedCodec<>("Karma-Tribulation-Extra-Strikes-At-Max", Codec.FLOAT),
                (config, value) -> config.KarmaTribulationExtraStrikesAtMax = value, entry -> entry.KarmaTribulationExtraStrikesAtMax).add()
        .append(new KeyedCodec<>("Karma-Cleared-Per-Tribulation-Survived", Codec.FLOAT),
                (config, value) -> config.KarmaClearedPerTribulationSurvived = value, entry -> entry.KarmaClearedPerTribulationSurvived).add()
        .append(new KeyedCodec<>("Description-Karma", Codec.STRING),
                (config, value) -> config.KarmaDesc = value, entry -> entry.KarmaDesc).add()

        .append(new KeyedCodec<>("Path-Devil-Damage-Vs-Righteous-Percent", Codec.FLOAT),
                (config, value) -> config.PathDevilDamageVsRighteousPercent = value, entry -> entry.PathDevilDamageVsRighteousPercent).add()
        .append(new KeyedCodec<>("Path-Righteous-Damage-Vs-Devil-Percent", Codec.FLOAT),
                (config, value) -> config.PathRighteousDamageVsDevilPercent = value, entry -> entry.PathRighteousDamageVsDevilPercent).add()
        .append(new KeyedCodec<>("Path-Righteous-Defense-Vs-Devil-Percent", Codec.FLOAT),
                (config, value) -> config.PathRighteousDefenseVsDevilPercent = value, entry -> entry.PathRighteousDefenseVsDevilPercent).add()
        .append(new KeyedCodec<>("Description-Path", Codec.STRING),
                (config, value) -> config.PathDesc = value, entry -> entry.PathDesc).add()
        // #endregion
        .build();

    // #region Bumped defaults
    private String ConfigNameDefault = "Dao Config";
    /**
     * Initialised from ConfigNameDefault, which must stay declared above this line because Java
     * runs instance field initialisers top to bottom. If ConfigNameDefault were moved below, this
     * field would start as null. The same ordering rule holds for every Desc field and its
     * Default.
     */
    private String ConfigName = ConfigNameDefault;
    /**
     * The version that ifConfigUpdate raises older files to. A file already at or above it keeps
     * its own number, so bumping this constant is what marks files from an earlier layout as
     * outdated.
     */
    private final int ConfigVersionDefault = 6;
    /**
     * Holds the version read from the file once decoded. It is compared against
     * ConfigVersionDefault with a strict greater-than, so equal versions report no change.
     */
    private int ConfigVersion = ConfigVersionDefault;
    // #endregion

    // #region Elemental Dao
    private boolean DaoEnabled = true;
    /**
     * A realm enum name stored exactly as read. Nothing in this class checks it against the realm
     * enum. It has a getter but no setter, so it changes only through decoding.
     */
    private String DaoUnlockRealm = "FOUNDATION_ESTABLISHMENT";

    /**
     * Default false keeps mutant roots unavailable. This class only stores the flag; the root
     * mapping and the one-time move are spelled out in the description text, not carried out here.
     */
    private boolean DaoMutantRootsEnabled = false;
    /**
     * Every DescDefault/Desc pair works the same way. The Default string is the source of truth,
     * and the plain field receives whatever the file held. ifConfigUpdate copies the default back
     * unless the two match ignoring case, so to change the text players see, edit the Default
     * string here rather than the file.
     */
    private String MutantRootsDescDefault = "Dao-Mutant-Roots-Enabled controls whether the five mutant Spiritual Roots (Ice, Wind, Poison, Lightning, Void) can be taken at all. The five classic roots (Wood, Earth, Water, Fire, Metal) are always available. With this false - the default - the mutant roots are hidden from the Spiritual Root page, cannot be chosen, and deeds can never drift a cultivator into one. Any cultivator who already walked a mutant root when this setting first took effect is moved ONCE to its classic counterpart and told so: Ice to Water, Wind to Wood, Poison to Earth, Lightning to Fire, Void to Metal. That move is not repeated - turning this back on lets those cultivators choose or drift into a mutant root again, but does not restore the one they had. Mutant-rooted weapons, talismans, sect grounds, spirit beasts and sacred bodies are unaffected: this gates what a PLAYER may take as their own root, nothing else.";
    private String MutantRootsDesc = MutantRootsDescDefault;
    private String DaoBasicsDescDefault = "Dao-Enabled is the master toggle for the whole Dao system (Elemental + Yin-Yang). Dao-Unlock-Realm is the realm at which a player may choose their Elemental Dao (enum name, e.g. FOUNDATION_ESTABLISHMENT). The first choice is free.";
    private String DaoBasicsDesc = DaoBasicsDescDefault;

    // Deliberate-switch rules.
    // Cost = base x multiplier ^ realmIndex, banked Qi.
    private boolean DaoSwitchEnabled = true;
    /**
     * Following the cost formula in the comment above, the defaults give: realmIndex 0 costs 500 ×
     * 1.6^0 = 500 Qi, realmIndex 2 costs 500 × 2.56 = 1280 Qi, and realmIndex 4 costs 500 × 6.5536
     * ≈ 3277 Qi.
     */
    private float DaoSwitchBaseQiCost = 500.0f;
    /**
     * A multiplier of exactly 1.0 makes the switch cost flat across realms. Below 1.0 the cost
     * would shrink as the realm index grows, since the multiplier is raised to that index.
     */
    private float DaoSwitchQiCostRealmMultiplier = 1.6f;
    /**
     * Measured in real-world hours per the description, so the default allows one deliberate
     * switch per day. The value is a float, so 0.5 means thirty minutes.
     */
    private float DaoSwitchCooldownHours = 24.0f;
    private String DaoSwitchDescDefault = "Switching dao on the Dao page costs Dao-Switch-Base-Qi-Cost x Dao-Switch-Qi-Cost-Realm-Multiplier ^ realmIndex banked Qi, and can only happen once per Dao-Switch-Cooldown-Hours (real-world hours). Dao-Switch-Enabled false disables deliberate switching entirely (drift, if enabled, still applies).";
    private String DaoSwitchDesc = DaoSwitchDescDefault;

    // Combat bonuses in PERCENT. Wood gets no flat bonus; it heals instead.
    private float DaoDamageBonusPercent = 10.0f;
    /**
     * The counter bonus and the counter penalty sit on top of the 10 percent dao bonus. With the
     * defaults, an element that overcomes the defender's adds 15 percent, and one overcome by it
     * loses 10 percent. Whether these add or multiply is not decided in this class.
     */
    private float DaoCounterBonusPercent = 15.0f;
    private float DaoCounterPenaltyPercent = 10.0f;
    /**
     * A share of the damage dealt: at 20 percent, a Wood strike dealing 50 damage returns 10
     * health to the attacker.
     */
    private float DaoWoodHealPercentOfDamage = 20.0f;
    private String DaoCombatDescDefault = "A chosen dao converts your outgoing melee damage to that element's damage type with Dao-Damage-Bonus-Percent extra. Against a defender whose element yours overcomes you deal Dao-Counter-Bonus-Percent more; against the element that overcomes yours, Dao-Counter-Penalty-Percent less. WOOD gets no flat damage bonus - it heals you for Dao-Wood-Heal-Percent-Of-Damage of the damage you deal instead.";
    private String DaoCombatDesc = DaoCombatDescDefault;

    // A rival element's affinity must beat your dao's own affinity by this
    // margin; elemental kills add affinity to that element.
    private boolean DaoDriftEnabled = true;
    /**
     * Counted in affinity points, not percent. With the default 1.0 affinity per elemental kill, a
     * rival element that starts level with the chosen dao needs about 25 such kills before the
     * drift warning in the description.
     */
    private float DaoDriftMargin = 25.0f;
    private float DaoAffinityPerElementalKill = 1.0f;
    private String DaoDriftDescDefault = "Deeds build hidden per-element affinity (elemental kills grant Dao-Affinity-Per-Elemental-Kill to the killing damage type's element; your race's alignment bias also feeds it). When another element's affinity exceeds your chosen dao's by Dao-Drift-Margin the player is warned; if it keeps growing the dao converts on its own. Dao-Drift-Enabled false freezes daos to deliberate choices only.";
    private String DaoDriftDesc = DaoDriftDescDefault;
    // #endregion

    // #region Yin-Yang
    private boolean YinYangEndgameOnly = false;
    /**
     * The description ties this realm to YinYangEndgameOnly being true. Like DaoUnlockRealm it is
     * a stored enum name with a getter but no setter.
     */
    private String YinYangUnlockRealm = "NASCENT_SOUL";
    private String YinYangUnlockDescDefault = "By default every cultivator carries the Yin-Yang balance from the start. Set YinYang-Endgame-Only true to hide and suspend it until the player reaches YinYang-Unlock-Realm.";
    private String YinYangUnlockDesc = YinYangUnlockDescDefault;

    // Balance window and lean threshold, as percent of the Yin/Yang split.
    private float BalanceBonusPercent = 10.0f;
    /**
     * These are percent values, not fractions: 15.0 means fifteen percent. That differs from
     * PathLeanFractionThreshold, which is a 0-1 fraction.
     */
    private float BalanceWindowPercent = 15.0f;
    /**
     * At 70 percent, a 70 Yin to 30 Yang split sits exactly on the threshold. The description says
     * past, so whether 70 itself counts is settled by the comparing code, not here.
     */
    private float LeanThresholdPercent = 70.0f;
    // Definitely-Yin powers
    private float YinPowerDamagePercent = 10.0f;
    /**
     * Lifedrain is a share of damage dealt, so at 5 percent a 40-damage hit returns 2 health.
     */
    private float YinLifedrainPercent = 5.0f;
    // Definitely-Yang powers
    private float YangDefensePercent = 10.0f;
    /**
     * At 25 percent stronger received healing, a 20-point heal becomes 25. The description
     * includes Wood strikes, so a 10-point Wood dao heal would become 12.5.
     */
    private float YangHealBonusPercent = 25.0f;
    private String YinYangPowersDescDefault = "Within Balance-Window-Percent of a 50/50 Yin-Yang split, the player gains Balance-Bonus-Percent to ALL Qi gain and damage (fading linearly toward the window's edge). Past Lean-Threshold-Percent Yin share, dark power: Yin-Power-Damage-Percent bonus damage and Yin-Lifedrain-Percent of damage dealt returned as health. Past the same threshold of Yang share, light power: Yang-Defense-Percent incoming-damage reduction and Yang-Heal-Bonus-Percent stronger received healing (Wood strikes included).";
    private String YinYangPowersDesc = YinYangPowersDescDefault;

    // Chunk Spirit Veins may be EVIL. Good veins shift alignment toward Yang
    // while meditating; evil veins toward Yin.
    private float MeditationAlignmentShiftPerTick = 0.2f;
    /**
     * A probability from 0 to 1, not a percent: 0.05 means about one chunk in twenty seeds an evil
     * vein. Per the description the roll happens when a vein is first seeded, so changing this
     * does not re-roll chunks that already have a vein.
     */
    private float ChunkEvilQiChance = 0.05f;
    private String ChunkAlignmentDescDefault = "Every chunk's Spirit Vein rolls an alignment when first seeded: Chunk-Evil-Qi-Chance (0-1) odds of EVIL qi, otherwise good. Meditating adds Meditation-Alignment-Shift-Per-Tick to Yang on good veins or Yin on evil veins per drain tick, further biased by the player's race (see each race file's Qi-Alignment-Yin-Bias-Percent). Veins seeded before this feature count as good.";
    private String ChunkAlignmentDesc = ChunkAlignmentDescDefault;

    // Kills add Yin, multiplied during the world's night phase.
    private boolean NightKillYinEnabled = true;
    /**
     * With the defaults a day kill adds 1.0 Yin and a night kill adds 1.0 × 2.0 = 2.0. The
     * description makes the whole kill-Yin gain depend on NightKillYinEnabled, not only the night
     * bonus.
     */
    private float KillYinAmount = 1.0f;
    private float NightKillYinMultiplier = 2.0f;
    private String KillYinDescDefault = "If Night-Kill-Yin-Enabled, every kill adds Kill-Yin-Amount Yin, multiplied by Night-Kill-Yin-Multiplier when the world is in its night phase.";
    private String KillYinDesc = KillYinDescDefault;
    // #endregion

    // #region Weather Qi
    // Keyword table format: "keyword:ELEMENT,keyword:ELEMENT" - matched
    // case-insensitively as substrings of the active weather id, first hit wins.
    private boolean WeatherQiEnabled = true;
    /**
     * These multiply Qi gathered. With the defaults, 100 Qi becomes 150 under matching weather and
     * 115 under other elemental weather, while unmapped weather leaves it at 100.
     */
    private float WeatherMatchedMultiplier = 1.5f;
    private float WeatherAmbientMultiplier = 1.15f;
    /**
     * Every continuation line ends with a comma, so the joined string keeps its separators.
     * Dropping one would fuse two pairs, for example FIREVolcanic:FIRE. Matching is by substring,
     * so a weather id holding two keywords mapped to different elements, such as Sand and Storm,
     * depends on the first-hit rule. Reordering pairs can therefore change the result.
     */
    private String WeatherElementKeywordsDefault = "Thunder:LIGHTNING,Tribulation:LIGHTNING,Snow:ICE,Sand:EARTH,Ash:FIRE,Lava:FIRE,"
        + "Volcanic:FIRE,Blazing:FIRE,Rain:WATER,Swamp:WATER,Fog:WATER,Poison:POISON,Windy:WIND,Wind:WIND,Storm:LIGHTNING,"
        + "Cursed:VOID,Corrupted:VOID,Void:VOID,Sunny:FIRE,Cloudy:WOOD";
    /**
     * Unlike TerrainElementKeywords, this table also has a setter, so it can be replaced at
     * runtime as well as from the file.
     */
    private String WeatherElementKeywords = WeatherElementKeywordsDefault;
    private String WeatherQiDescDefault = "When Weather-Qi-Enabled, meditating under weather whose element (resolved from Weather-Element-Keywords - 'keyword:ELEMENT' pairs matched as case-insensitive substrings of the active weather id, first hit wins) matches the cultivator's chosen Elemental Dao multiplies Qi gathered by Weather-Matched-Multiplier; other elemental weather uses Weather-Ambient-Multiplier; unmapped/clear weather is neutral. ELEMENT must be a dao enum name (WOOD/EARTH/WATER/FIRE/METAL/ICE/WIND/POISON/LIGHTNING/VOID).";
    private String WeatherQiDesc = WeatherQiDescDefault;
    // #endregion

    // #region Terrain Dao
    // The biome a cultivator meditates in multiplies Qi like weather does, and
    // slowly adds affinity toward the land's element. Keywords use the same
    // "keyword:ELEMENT" format, matched against the biome name.
    private boolean TerrainDaoEnabled = true;
    /**
     * With the defaults, 100 Qi becomes 125 on matching land and 108 on other elemental land.
     * Whether these stack with the weather multipliers is not decided in this class.
     */
    private float TerrainMatchedMultiplier = 1.25f;
    private float TerrainAmbientMultiplier = 1.08f;
    /**
     * Every 10 seconds of meditation adds 1.5 affinity, which is 9 per minute. A rival land
     * element starting level with the chosen dao passes the default 25-point drift margin after 17
     * intervals, about 170 seconds, because 16 intervals give only 24.
     */
    private float TerrainAffinityIntervalSeconds = 10.0f;
    private float TerrainAffinityPerInterval = 1.5f;
    /**
     * Keyword order matters more here because short keywords sit inside longer words. Ore occurs
     * inside Forest when case is ignored. Forest:WOOD is listed before Ore:METAL, which keeps
     * forest biomes on WOOD if the first hit follows list order. As with the weather table, each
     * continuation line must end with a comma.
     */
    private String TerrainElementKeywordsDefault = "Volcan:FIRE,Lava:FIRE,Magma:FIRE,Ember:FIRE,Scorch:FIRE,"
        + "Desert:EARTH,Dune:EARTH,Canyon:EARTH,Badland:EARTH,Mesa:EARTH,Rock:EARTH,Mountain:EARTH,Cave:EARTH,"
        + "Forest:WOOD,Jungle:WOOD,Wood:WOOD,Grove:WOOD,Bamboo:WOOD,Plains:WOOD,Meadow:WOOD,"
        + "Ocean:WATER,Sea:WATER,River:WATER,Lake:WATER,Beach:WATER,Coast:WATER,Swamp:WATER,Marsh:WATER,"
        + "Bog:POISON,Fen:POISON,Blight:POISON,Rot:POISON,Fungal:POISON,Mushroom:POISON,"
        + "Snow:ICE,Frost:ICE,Ice:ICE,Glacier:ICE,Tundra:ICE,Frozen:ICE,Arctic:ICE,"
        + "Peak:WIND,Sky:WIND,Cliff:WIND,Highland:WIND,Steppe:WIND,Savanna:WIND,"
        + "Storm:LIGHTNING,Thunder:LIGHTNING,"
        + "Crystal:METAL,Quarry:METAL,Mine:METAL,Iron:METAL,Ore:METAL,"
        + "Void:VOID,Corrupt:VOID,Cursed:VOID,Shadow:VOID,Dark:VOID,Abyss:VOID";
    /**
     * This field has a getter but no setter, so the terrain table changes only through decoding.
     */
    private String TerrainElementKeywords = TerrainElementKeywordsDefault;
    private String TerrainDaoDescDefault = "When Terrain-Dao-Enabled, the BIOME a cultivator meditates in shapes their Dao, the way weather already does. The element is resolved from Terrain-Element-Keywords - 'keyword:ELEMENT' pairs matched as case-insensitive substrings of the biome's own name, first hit wins - so it works with whatever biomes this world's generator actually has, including a mod's. Two things follow from sitting on aligned ground. Qi gathered is multiplied by Terrain-Matched-Multiplier when the land matches the cultivator's chosen dao and Terrain-Ambient-Multiplier when it is merely elemental; and, more importantly, every Terrain-Affinity-Interval-Seconds of meditation adds Terrain-Affinity-Per-Interval affinity toward the land's element, which feeds the ordinary drift rules in Dao-Drift - meditate long enough in a volcano and your Dao will eventually turn to Fire whether or not you meant it. Deliberately gentler per tick than a kill: terrain is a slow, chosen pressure rather than an event. Set Terrain-Dao-Enabled false to leave the land inert. ELEMENT must be a dao enum name (WOOD/EARTH/WATER/FIRE/METAL/ICE/WIND/POISON/LIGHTNING/VOID).";
    private String TerrainDaoDesc = TerrainDaoDescDefault;
    // #endregion

    // #region Path
    // A cultivator whose stronger Yin/Yang lean fraction reaches the threshold
    // walks the Devil Path (deep Yin) or the Righteous Path (deep Yang).
    private boolean PathEnabled = true;
    /**
     * Unlike the percent-based Yin-Yang settings, this is a 0-1 fraction. Writing 50 in the file
     * instead of 0.5 would set a threshold that no fraction can reach.
     */
    private float PathLeanFractionThreshold = 0.5f;
    // Banked Qi a Devil-path cultivator harvests for slaying a player, gated by
    // the anti-farm limits below.
    private float PathDevilPkQiReward = 100.0f;
    // Anti-farm: killing THE SAME victim again inside this window pays nothing. 0 disables.
    private float PkSameVictimCooldownSeconds = 900.0f;
    // Anti-farm: a victim whose realm index is below this pays nothing. 0 disables.
    private int PkMinVictimRealm = 1;

    // Karma: accrued by killing players, paid at the next tribulation.
    private boolean KarmaEnabled = true;
    /**
     * With the defaults, an ordinary player kill adds 8 karma, or 8 × 1.5 = 12 for a Devil. A
     * farmed repeat kill adds 25, or 37.5 for a Devil, so farming raises the ledger faster than
     * fair kills do.
     */
    private float KarmaPerPlayerKill = 8.0f;
    private float KarmaPerFarmedKill = 25.0f;
    private float KarmaDevilMultiplier = 1.5f;
    /**
     * At 2 per hour, a full ledger of 200 takes 100 hours without killing to drain completely.
     */
    private float KarmaDecayPerHour = 2.0f;
    /**
     * The tribulation values below are stated at full karma and scaled linearly by karma carried.
     * Raising this cap therefore makes each point of karma weigh less.
     */
    private float KarmaMax = 200.0f;
    // At full karma tribulation bolts land this much harder; scaled linearly by karma carried.
    private float KarmaTribulationDamagePercentAtMax = 150.0f;
    // Extra bolts drawn by the ritual at full karma; scaled linearly by karma carried.
    private float KarmaTribulationExtraStrikesAtMax = 4.0f;
    // Karma burned off for each tribulation strike survived.
    private float KarmaClearedPerTribulationSurvived = 15.0f;
    /**
     * Traced with the defaults: carrying 100 of 200 karma means bolts land 75 percent harder and
     * the ritual draws up to 2 extra bolts. Each survived strike clears 15, so seven survived
     * strikes clear 105 and empty that ledger.
     */
    private String KarmaDescDefault = "Karma (\u4e1a\u529b) is the weight of blood on a cultivator's ledger, and the heavens collect it during tribulations. Killing another player adds Karma-Per-Player-Kill; killing the SAME victim again inside the anti-farm window pays no Qi at all and adds Karma-Per-Farmed-Kill instead (deliberately more - farming an alt earns retribution rather than nothing). A Devil-path cultivator accrues Karma-Devil-Multiplier times as much. Karma bleeds away at Karma-Decay-Per-Hour while you go without killing anyone, and caps at Karma-Max. The cost is paid at your next ritual: at full karma every tribulation bolt lands Karma-Tribulation-Damage-Percent-At-Max percent harder and the ritual draws up to Karma-Tribulation-Extra-Strikes-At-Max additional bolts, both scaled linearly by how much karma you carry. Surviving a tribulation strike burns off Karma-Cleared-Per-Tribulation-Survived - enduring the heavens' judgement is how the ledger is settled. Set Karma-Enabled false to switch the whole system off.";
    private String KarmaDesc = KarmaDescDefault;
    private String PkAntiFarmDescDefault = "Anti-farm limits on what killing another PLAYER pays out (the Devil Path's Path-Devil-PK-Qi-Reward, the kill's Dao deeds, and the Manual-Player-Kill-Drop-Chance roll). Killing the same victim again within Pk-Same-Victim-Cooldown-Seconds pays nothing, and killing a victim whose realm index is below Pk-Min-Victim-Realm pays nothing regardless - so repeatedly cutting down a fresh alt account earns a Devil cultivator no Qi and no manuals. Set either to 0 to disable that check. Normal PvP is unaffected; only the cultivation spoils are gated.";
    private String PkAntiFarmDesc = PkAntiFarmDescDefault;
    /**
     * At 15 percent, a 100-damage hit becomes 115 for the side holding the bonus, and the
     * Righteous defence turns an incoming 100 into 85. How the Devil's bonus and the Righteous
     * defence combine when both apply is not decided in this class.
     */
    private float PathDevilDamageVsRighteousPercent = 15.0f;
    private float PathRighteousDamageVsDevilPercent = 15.0f;
    private float PathRighteousDefenseVsDevilPercent = 15.0f;
    private String PathDescDefault = "When Path-Enabled, a cultivator whose stronger Yin/Yang lean fraction reaches Path-Lean-Fraction-Threshold walks the Devil Path (deep Yin) or Righteous Path (deep Yang). A Devil deals Path-Devil-Damage-Vs-Righteous-Percent more to Righteous cultivators and harvests Path-Devil-PK-Qi-Reward banked Qi for slaying any player; a Righteous deals Path-Righteous-Damage-Vs-Devil-Percent more to and takes Path-Righteous-Defense-Vs-Devil-Percent less from Devils. Path follows the balance, so it changes as deeds do.";
    private String PathDesc = PathDescDefault;
    // #endregion

    // #region Spacers
    private String Space = " ";
    // #endregion

    /**
     * @return true when the name, version or any description was reset to its default -> rewrite the file.
     */
    public boolean ifConfigUpdate() {
        // Starts false, flips to true on any reset, and is never set back. A single mismatch is
        // enough to request a rewrite, and no check returns early, so every field is brought back
        // in one call.
        boolean configUpdated = false;

        // equalsIgnoreCase keeps a name that differs only in letter case, such as dao config,
        // without flagging a rewrite. Any other name is replaced.
        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            configUpdated = true;
            this.ConfigName = this.ConfigNameDefault;
        }

        // This only ever raises the version. A file at version 4 moves to 6 and is flagged, while
        // a file claiming 7 keeps 7 and is not flagged, so the version is never lowered here.
        if (this.ConfigVersionDefault > this.ConfigVersion) {
            configUpdated = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }

        // Description checks follow the same case-insensitive rule as the name. A text that
        // someone edited only in capitals survives, while any change of wording is discarded.
        if (!this.DaoBasicsDesc.equalsIgnoreCase(this.DaoBasicsDescDefault)) {
            configUpdated = true;
            this.DaoBasicsDesc = this.DaoBasicsDescDefault;
        }

        if (!this.MutantRootsDesc.equalsIgnoreCase(this.MutantRootsDescDefault)) {
            configUpdated = true;
            this.MutantRootsDesc = this.MutantRootsDescDefault;
        }

        // Each check touches only its own field, so the order of these blocks has no effect on the
        // result.
        if (!this.DaoSwitchDesc.equalsIgnoreCase(this.DaoSwitchDescDefault)) {
            configUpdated = true;
            this.DaoSwitchDesc = this.DaoSwitchDescDefault;
        }

        if (!this.DaoCombatDesc.equalsIgnoreCase(this.DaoCombatDescDefault)) {
            configUpdated = true;
            this.DaoCombatDesc = this.DaoCombatDescDefault;
        }

        if (!this.DaoDriftDesc.equalsIgnoreCase(this.DaoDriftDescDefault)) {
            configUpdated = true;
            this.DaoDriftDesc = this.DaoDriftDescDefault;
        }

        if (!this.YinYangUnlockDesc.equalsIgnoreCase(this.YinYangUnlockDescDefault)) {
            configUpdated = true;
            this.YinYangUnlockDesc = this.YinYangUnlockDescDefault;
        }

        if (!this.YinYangPowersDesc.equalsIgnoreCase(this.YinYangPowersDescDefault)) {
            configUpdated = true;
            this.YinYangPowersDesc = this.YinYangPowersDescDefault;
        }

        if (!this.ChunkAlignmentDesc.equalsIgnoreCase(this.ChunkAlignmentDescDefault)) {
            configUpdated = true;
            this.ChunkAlignmentDesc = this.ChunkAlignmentDescDefault;
        }

        if (!this.KillYinDesc.equalsIgnoreCase(this.KillYinDescDefault)) {
            configUpdated = true;
            this.KillYinDesc = this.KillYinDescDefault;
        }

        if (!this.WeatherQiDesc.equalsIgnoreCase(this.WeatherQiDescDefault)) {
            configUpdated = true;
            this.WeatherQiDesc = this.WeatherQiDescDefault;
        }

        if (!this.TerrainDaoDesc.equalsIgnoreCase(this.TerrainDaoDescDefault)) {
            configUpdated = true;
            this.TerrainDaoDesc = this.TerrainDaoDescDefault;
        }

        if (!this.PkAntiFarmDesc.equalsIgnoreCase(this.PkAntiFarmDescDefault)) {
            configUpdated = true;
            this.PkAntiFarmDesc = this.PkAntiFarmDescDefault;
        }

        // Numeric and toggle settings are never compared or reset here, so edits to them in the
        // file always survive this method.
        if (!this.KarmaDesc.equalsIgnoreCase(this.KarmaDescDefault)) {
            configUpdated = true;
            this.KarmaDesc = this.KarmaDescDefault;
        }

        if (!this.PathDesc.equalsIgnoreCase(this.PathDescDefault)) {
            configUpdated = true;
            this.PathDesc = this.PathDescDefault;
        }

        // Only reports whether a rewrite is due. This method writes nothing itself, so the reset
        // values stay in memory until something encodes the object through CODEC.
        return configUpdated;
    }

    /**
     * Getters return the live field value. Once decoding has run, that is the file's value, and
     * before decoding it is the initialiser default.
     */
    public boolean isDaoEnabled() {
        return this.DaoEnabled;
    }

    /**
     * Flips only this field. The description calls it the master toggle for Elemental and
     * Yin-Yang, but this class does not cascade it to the other toggles such as WeatherQiEnabled
     * or PathEnabled.
     */
    public void setDaoEnabled(boolean value) {
        this.DaoEnabled = value;
    }

    public String getDaoUnlockRealm() {
        return this.DaoUnlockRealm;
    }

    public boolean isMutantRootsEnabled() {
        return this.DaoMutantRootsEnabled;
    }

    /**
     * Flips only the flag. The one-time root migration described in MutantRootsDescDefault is not
     * triggered from this class.
     */
    public void setMutantRootsEnabled(boolean value) {
        this.DaoMutantRootsEnabled = value;
    }

    public boolean isDaoSwitchEnabled() {
        return this.DaoSwitchEnabled;
    }

    public void setDaoSwitchEnabled(boolean value) {
        this.DaoSwitchEnabled = value;
    }

    public float getDaoSwitchBaseQiCost() {
        return this.DaoSwitchBaseQiCost;
    }

    /**
     * Setters accept any float without a range check. A zero base cost makes every deliberate
     * switch free, whatever the realm multiplier.
     */
    public void setDaoSwitchBaseQiCost(float value) {
        this.DaoSwitchBaseQiCost = value;
    }

    public float getDaoSwitchQiCostRealmMultiplier() {
        return this.DaoSwitchQiCostRealmMultiplier;
    }

    public void setDaoSwitchQiCostRealmMultiplier(float value) {
        this.DaoSwitchQiCostRealmMultiplier = value;
    }

    public float getDaoSwitchCooldownHours() {
        return this.DaoSwitchCooldownHours;
    }

    public void setDaoSwitchCooldownHours(float value) {
        this.DaoSwitchCooldownHours = value;
    }

    public float getDaoDamageBonusPercent() {
        return this.DaoDamageBonusPercent;
    }

    public void setDaoDamageBonusPercent(float value) {
        this.DaoDamageBonusPercent = value;
    }

    public float getDaoCounterBonusPercent() {
        return this.DaoCounterBonusPercent;
    }

    public void setDaoCounterBonusPercent(float value) {
        this.DaoCounterBonusPercent = value;
    }

    public float getDaoCounterPenaltyPercent() {
        return this.DaoCounterPenaltyPercent;
    }

    public void setDaoCounterPenaltyPercent(float value) {
        this.DaoCounterPenaltyPercent = value;
    }

    public float getDaoWoodHealPercentOfDamage() {
        return this.DaoWoodHealPercentOfDamage;
    }

    public void setDaoWoodHealPercentOfDamage(float value) {
        this.DaoWoodHealPercentOfDamage = value;
    }

    public boolean isDaoDriftEnabled() {
        return this.DaoDriftEnabled;
    }

    public void setDaoDriftEnabled(boolean value) {
        this.DaoDriftEnabled = value;
    }

    public float getDaoDriftMargin() {
        return this.DaoDriftMargin;
    }

    public void setDaoDriftMargin(float value) {
        this.DaoDriftMargin = value;
    }

    public float getDaoAffinityPerElementalKill() {
        return this.DaoAffinityPerElementalKill;
    }

    public void setDaoAffinityPerElementalKill(float value) {
        this.DaoAffinityPerElementalKill = value;
    }

    public boolean isYinYangEndgameOnly() {
        return this.YinYangEndgameOnly;
    }

    public void setYinYangEndgameOnly(boolean value) {
        this.YinYangEndgameOnly = value;
    }

    /**
     * Returns the raw enum name string. Converting it to a realm is left to the caller, since this
     * class holds no realm type.
     */
    public String getYinYangUnlockRealm() {
        return this.YinYangUnlockRealm;
    }

    public float getBalanceBonusPercent() {
        return this.BalanceBonusPercent;
    }

    public void setBalanceBonusPercent(float value) {
        this.BalanceBonusPercent = value;
    }

    /**
     * Returned in percent. A caller that works with a 0-1 Yin share must divide by 100 before
     * comparing.
     */
    public float getBalanceWindowPercent() {
        return this.BalanceWindowPercent;
    }

    public void setBalanceWindowPercent(float value) {
        this.BalanceWindowPercent = value;
    }

    public float getLeanThresholdPercent() {
        return this.LeanThresholdPercent;
    }

    public void setLeanThresholdPercent(float value) {
        this.LeanThresholdPercent = value;
    }

    public float getYinPowerDamagePercent() {
        return this.YinPowerDamagePercent;
    }

    public void setYinPowerDamagePercent(float value) {
        this.YinPowerDamagePercent = value;
    }

    public float getYinLifedrainPercent() {
        return this.YinLifedrainPercent;
    }

    public void setYinLifedrainPercent(float value) {
        this.YinLifedrainPercent = value;
    }

    public float getYangDefensePercent() {
        return this.YangDefensePercent;
    }

    public void setYangDefensePercent(float value) {
        this.YangDefensePercent = value;
    }

    public float getYangHealBonusPercent() {
        return this.YangHealBonusPercent;
    }

    public void setYangHealBonusPercent(float value) {
        this.YangHealBonusPercent = value;
    }

    public float getMeditationAlignmentShiftPerTick() {
        return this.MeditationAlignmentShiftPerTick;
    }

    public void setMeditationAlignmentShiftPerTick(float value) {
        this.MeditationAlignmentShiftPerTick = value;
    }

    public float getChunkEvilQiChance() {
        return this.ChunkEvilQiChance;
    }

    /**
     * Accepts values outside 0-1 without clamping. Above 1 every roll would come up evil, and at 0
     * or below none would.
     */
    public void setChunkEvilQiChance(float value) {
        this.ChunkEvilQiChance = value;
    }

    public boolean isNightKillYinEnabled() {
        return this.NightKillYinEnabled;
    }

    public void setNightKillYinEnabled(boolean value) {
        this.NightKillYinEnabled = value;
    }

    public float getKillYinAmount() {
        return this.KillYinAmount;
    }

    /**
     * Changes the base Yin per kill. The night multiplier applies to this base, so doubling it
     * also doubles the night amount.
     */
    public void setKillYinAmount(float value) {
        this.KillYinAmount = value;
    }

    public float getNightKillYinMultiplier() {
        return this.NightKillYinMultiplier;
    }

    public void setNightKillYinMultiplier(float value) {
        this.NightKillYinMultiplier = value;
    }

    public boolean isWeatherQiEnabled() {
        return this.WeatherQiEnabled;
    }

    public void setWeatherQiEnabled(boolean value) {
        this.WeatherQiEnabled = value;
    }

    public float getWeatherMatchedMultiplier() {
        return this.WeatherMatchedMultiplier;
    }

    public void setWeatherMatchedMultiplier(float value) {
        this.WeatherMatchedMultiplier = value;
    }

    public float getWeatherAmbientMultiplier() {
        return this.WeatherAmbientMultiplier;
    }

    public void setWeatherAmbientMultiplier(float value) {
        this.WeatherAmbientMultiplier = value;
    }

    public boolean isTerrainDaoEnabled() {
        return this.TerrainDaoEnabled;
    }

    public void setTerrainDaoEnabled(boolean value) {
        this.TerrainDaoEnabled = value;
    }

    public float getTerrainMatchedMultiplier() {
        return this.TerrainMatchedMultiplier;
    }

    public void setTerrainMatchedMultiplier(float value) {
        this.TerrainMatchedMultiplier = value;
    }

    public float getTerrainAmbientMultiplier() {
        return this.TerrainAmbientMultiplier;
    }

    public void setTerrainAmbientMultiplier(float value) {
        this.TerrainAmbientMultiplier = value;
    }

    public float getTerrainAffinityIntervalSeconds() {
        return this.TerrainAffinityIntervalSeconds;
    }

    /**
     * The interval is float seconds of meditation, so fractional values such as 2.5 are accepted.
     * Nothing here rejects zero or negative values.
     */
    public void setTerrainAffinityIntervalSeconds(float value) {
        this.TerrainAffinityIntervalSeconds = value;
    }

    public float getTerrainAffinityPerInterval() {
        return this.TerrainAffinityPerInterval;
    }

    public void setTerrainAffinityPerInterval(float value) {
        this.TerrainAffinityPerInterval = value;
    }

    /**
     * Returns the raw keyword string. Splitting it into keyword and element pairs is not done in
     * this class.
     */
    public String getTerrainElementKeywords() {
        return this.TerrainElementKeywords;
    }

    public String getWeatherElementKeywords() {
        return this.WeatherElementKeywords;
    }

    /**
     * Replaces the whole weather table at once. The new string must follow the keyword:ELEMENT
     * format, since nothing here checks it.
     */
    public void setWeatherElementKeywords(String value) {
        this.WeatherElementKeywords = value;
    }

    /**
     * PathEnabled and KarmaEnabled are separate fields with no link in this class, so either can
     * be switched off without touching the other.
     */
    public boolean isPathEnabled() {
        return this.PathEnabled;
    }

    public void setPathEnabled(boolean value) {
        this.PathEnabled = value;
    }

    public float getPathLeanFractionThreshold() {
        return this.PathLeanFractionThreshold;
    }

    public void setPathLeanFractionThreshold(float value) {
        this.PathLeanFractionThreshold = value;
    }

    public boolean isKarmaEnabled() {
        return this.KarmaEnabled;
    }

    public void setKarmaEnabled(boolean value) {
        this.KarmaEnabled = value;
    }

    /**
     * Of the karma values, only KarmaMax has a setter; the per-kill, decay and tribulation amounts
     * change only through the file.
     */
    public float getKarmaPerPlayerKill() {
        return this.KarmaPerPlayerKill;
    }

    public float getKarmaPerFarmedKill() {
        return this.KarmaPerFarmedKill;
    }

    public float getKarmaDevilMultiplier() {
        return this.KarmaDevilMultiplier;
    }

    public float getKarmaDecayPerHour() {
        return this.KarmaDecayPerHour;
    }

    public float getKarmaMax() {
        return this.KarmaMax;
    }

    /**
     * Only the cap changes. Karma that players already carry is not stored in this class, so
     * nothing here clips it to a lowered cap.
     */
    public void setKarmaMax(float value) {
        this.KarmaMax = value;
    }

    public float getKarmaTribulationDamagePercentAtMax() {
        return this.KarmaTribulationDamagePercentAtMax;
    }

    public float getKarmaTribulationExtraStrikesAtMax() {
        return this.KarmaTribulationExtraStrikesAtMax;
    }

    public float getKarmaClearedPerTribulationSurvived() {
        return this.KarmaClearedPerTribulationSurvived;
    }

    /**
     * In seconds: the default 900 is fifteen minutes before the same victim pays out again. Per
     * the field comment, 0 disables the check.
     */
    public float getPkSameVictimCooldownSeconds() {
        return this.PkSameVictimCooldownSeconds;
    }

    public void setPkSameVictimCooldownSeconds(float value) {
        this.PkSameVictimCooldownSeconds = value;
    }

    /**
     * An int because it is compared with a realm index. The default 1 means victims at realm index
     * 0 pay nothing, and 0 disables the check.
     */
    public int getPkMinVictimRealm() {
        return this.PkMinVictimRealm;
    }

    public void setPkMinVictimRealm(int value) {
        this.PkMinVictimRealm = value;
    }

    /**
     * Banked Qi granted for each paid player kill. The cooldown and minimum realm decide whether a
     * kill is paid at all.
     */
    public float getPathDevilPkQiReward() {
        return this.PathDevilPkQiReward;
    }

    public void setPathDevilPkQiReward(float value) {
        this.PathDevilPkQiReward = value;
    }

    public float getPathDevilDamageVsRighteousPercent() {
        return this.PathDevilDamageVsRighteousPercent;
    }

    public void setPathDevilDamageVsRighteousPercent(float value) {
        this.PathDevilDamageVsRighteousPercent = value;
    }

    public float getPathRighteousDamageVsDevilPercent() {
        return this.PathRighteousDamageVsDevilPercent;
    }

    public void setPathRighteousDamageVsDevilPercent(float value) {
        this.PathRighteousDamageVsDevilPercent = value;
    }

    /**
     * A reduction of damage taken from Devils, not a bonus to Righteous damage. The outgoing side
     * is getPathRighteousDamageVsDevilPercent.
     */
    public float getPathRighteousDefenseVsDevilPercent() {
        return this.PathRighteousDefenseVsDevilPercent;
    }

    public void setPathRighteousDefenseVsDevilPercent(float value) {
        this.PathRighteousDefenseVsDevilPercent = value;
    }
}
