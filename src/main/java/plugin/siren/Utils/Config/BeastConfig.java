/*
 * Holds the spirit-beast settings as a mutable object that the Hytale codec library reads from and
 * writes to a keyed config document. CODEC builds each instance through the no-arg constructor, so
 * every field starts at the default written beside it. Each appended entry pairs a key with a
 * setter lambda used when decoding and a getter lambda used when encoding. Long description
 * strings and two spacer keys are stored alongside the tunables so the saved file explains itself
 * to whoever edits it. After decoding, ifConfigUpdate restores the name, version and most
 * descriptions to their current defaults and reports whether anything changed, and gameplay code
 * reads the values through the plain getters.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import plugin.siren.ECS.Beast.BeastKind;
import plugin.siren.ECS.Beast.BuiltInBeastArts;
import plugin.siren.ECS.Dao.DaoElement;

/**
 * Each private field below backs one key in CODEC, and CODEC's lambdas read and write these fields
 * directly rather than going through the public accessors. Renaming a field therefore means
 * updating both of its lambdas. Changing a key string changes the name written into the document.
 * The description fields and the two spacer fields have no public accessors at all; only CODEC
 * and, for most descriptions, ifConfigUpdate touch them.
 */
public class BeastConfig {

    /*
     * Builder codec for the BeastConfig. Each entry maps a config key
     * to its field; the entries are written in the order appended here.
     */
    public static final BuilderCodec<BeastConfig> CODEC = BuilderCodec
        .builder(BeastConfig.class, BeastConfig::new)
        .append(
            new KeyedCodec<>("ConfigName", Codec.STRING),
            (config, name) -> config.ConfigName = name,
            config -> config.ConfigName
        )
        .add()
        .append(
            new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
            (config, value) -> config.ConfigVersion = value,
            config -> config.ConfigVersion
        )
        .add()
        .append(
            new KeyedCodec<>(" ", Codec.STRING),
            (config, description) -> config.Space = description,
            config -> " " //Spacer entry
        )
        .add()
        .append(
            new KeyedCodec<>("Beasts-Enabled", Codec.BOOLEAN),
            (config, value) -> config.BeastsEnabled = value,
            config -> config.BeastsEnabled
        )
        .add()
        .append(
            new KeyedCodec<>("Leash-Distance", Codec.FLOAT),
            (config, value) -> config.LeashDistance = value,
            config -> config.LeashDistance
        )
        .add()
        .append(
            new KeyedCodec<>("Description-Beasts", Codec.STRING),
            (config, description) -> config.BeastsDesc = description,
            config -> config.BeastsDesc
        )
        .add()
        .append(
            new KeyedCodec<>("Tame-Max-Health-Percent", Codec.FLOAT),
            (config, value) -> config.TameMaxHealthPercent = value,
            config -> config.TameMaxHealthPercent
        )
        .add()
        .append(
            new KeyedCodec<>("Tame-Chance-Bonus-Per-Realm", Codec.FLOAT),
            (config, value) -> config.TameChanceBonusPerRealm = value,
            config -> config.TameChanceBonusPerRealm
        )
        .add()
        .append(
            new KeyedCodec<>("Tame-Chance-Element-Match-Bonus", Codec.FLOAT),
            (config, value) -> config.TameChanceElementMatchBonus = value,
            config -> config.TameChanceElementMatchBonus
        )
        .add()
        .append(
            new KeyedCodec<>("Tame-Chance-Max", Codec.FLOAT),
            (config, value) -> config.TameChanceMax = value,
            config -> config.TameChanceMax
        )
        .add()
        .append(
            new KeyedCodec<>("Tame-Consume-Talisman-On-Failure", Codec.BOOLEAN),
            (config, value) -> config.TameConsumeTalismanOnFailure = value,
            config -> config.TameConsumeTalismanOnFailure
        )
        .add()
        .append(
            new KeyedCodec<>("Description-Taming", Codec.STRING),
            (config, description) -> config.TamingDesc = description,
            config -> config.TamingDesc
        )
        .add()
        .append(
            new KeyedCodec<>("Beast-Base-Xp-Requirement", Codec.FLOAT),
            (config, value) -> config.BeastBaseXpRequirement = value,
            config -> config.BeastBaseXpRequirement
        )
        .add()
        .append(
            new KeyedCodec<>("Beast-Xp-Growth-Rate", Codec.FLOAT),
            (config, value) -> config.BeastXpGrowthRate = value,
            config -> config.BeastXpGrowthRate
        )
        .add()
        .append(
            new KeyedCodec<>("Beast-Xp-Per-Kill", Codec.FLOAT),
            (config, value) -> config.BeastXpPerKill = value,
            config -> config.BeastXpPerKill
        )
        .add()
        .append(
            new KeyedCodec<>("Beast-Xp-Own-Kill-Multiplier", Codec.FLOAT),
            (config, value) -> config.BeastXpOwnKillMultiplier = value,
            config -> config.BeastXpOwnKillMultiplier
        )
        .add()
        .append(
            new KeyedCodec<>("Beast-Xp-Per-Qi-Item-Point", Codec.FLOAT),
            (config, value) -> config.BeastXpPerQiItemPoint = value,
            config -> config.BeastXpPerQiItemPoint
        )
        .add()
        .append(
            new KeyedCodec<>("Meditation-Qi-Share-Percent", Codec.FLOAT),
            (config, value) -> config.MeditationQiSharePercent = value,
            config -> config.MeditationQiSharePercent
        )
        .add()
        .append(
            new KeyedCodec<>("Meditation-Share-Taken-From-Owner", Codec.BOOLEAN),
            (config, value) -> config.MeditationShareTakenFromOwner = value,
            config -> config.MeditationShareTakenFromOwner
        )
        .add()
        .append(
            new KeyedCodec<>("Beast-Realm-Capped-By-Owner", Codec.BOOLEAN),
            (config, value) -> config.BeastRealmCappedByOwner = value,
            config -> config.BeastRealmCappedByOwner
        )
        .add()
        .append(
            new KeyedCodec<>("Description-Progression", Codec.STRING),
            (config, description) -> config.ProgressionDesc = description,
            config -> config.ProgressionDesc
        )
        .add()
        .append(
            new KeyedCodec<>("Guardian-Damage-Percent-Base", Codec.FLOAT),
            (config, value) -> config.GuardianDamagePercentBase = value,
            config -> config.GuardianDamagePercentBase
        )
        .add()
        .append(
            new KeyedCodec<>("Guardian-Damage-Percent-Per-Level", Codec.FLOAT),
            (config, value) -> config.GuardianDamagePercentPerLevel = value,
            config -> config.GuardianDamagePercentPerLevel
        )
        .add()
        .append(
            new KeyedCodec<>("Warden-Reduction-Percent-Base", Codec.FLOAT),
            (config, value) -> config.WardenReductionPercentBase = value,
            config -> config.WardenReductionPercentBase
        )
        .add()
        .append(
            new KeyedCodec<>("Warden-Reduction-Percent-Per-Level", Codec.FLOAT),
            (config, value) -> config.WardenReductionPercentPerLevel = value,
            config -> config.WardenReductionPercentPerLevel
        )
        .add()
        .append(
            new KeyedCodec<>("Warden-Reduction-Percent-Max", Codec.FLOAT),
            (config, value) -> config.WardenReductionPercentMax = value,
            config -> config.WardenReductionPercentMax
        )
        .add()
        .append(
            new KeyedCodec<>("Gatherer-Qi-Multiplier-Base", Codec.FLOAT),
            (config, value) -> config.GathererQiMultiplierBase = value,
            config -> config.GathererQiMultiplierBase
        )
        .add()
        .append(
            new KeyedCodec<>("Gatherer-Qi-Multiplier-Per-Level", Codec.FLOAT),
            (config, value) -> config.GathererQiMultiplierPerLevel = value,
            config -> config.GathererQiMultiplierPerLevel
        )
        .add()
        .append(
            new KeyedCodec<>("Element-Resonance-Multiplier", Codec.FLOAT),
            (config, value) -> config.ElementResonanceMultiplier = value,
            config -> config.ElementResonanceMultiplier
        )
        .add()
        .append(
            new KeyedCodec<>("Description-Bonuses", Codec.STRING),
            (config, description) -> config.BonusesDesc = description,
            config -> config.BonusesDesc
        )
        .add()
        .append(
            new KeyedCodec<>("Egg-Kill-Drop-Chance", Codec.FLOAT),
            (config, value) -> config.EggKillDropChance = value,
            config -> config.EggKillDropChance
        )
        .add()
        .append(
            new KeyedCodec<>("Description-Eggs", Codec.STRING),
            (config, description) -> config.EggsDesc = description,
            config -> config.EggsDesc
        )
        .add()
        .append(
            new KeyedCodec<>("Beast-Evolution-Enabled", Codec.BOOLEAN),
            (config, value) -> config.BeastEvolutionEnabled = value,
            config -> config.BeastEvolutionEnabled
        )
        .add()
        .append(
            new KeyedCodec<>("Evolution-Qi-Cost", Codec.FLOAT),
            (config, value) -> config.EvolutionQiCost = value,
            config -> config.EvolutionQiCost
        )
        .add()
        .append(
            new KeyedCodec<>("Evolution-Qi-Cost-Per-Evolution", Codec.FLOAT),
            (config, value) -> config.EvolutionQiCostPerEvolution = value,
            config -> config.EvolutionQiCostPerEvolution
        )
        .add()
        .append(
            new KeyedCodec<>("Evolution-Duration-Seconds", Codec.FLOAT),
            (config, value) -> config.EvolutionDurationSeconds = value,
            config -> config.EvolutionDurationSeconds
        )
        .add()
        .append(
            new KeyedCodec<>("Evolution-Min-Chunk-Qi", Codec.FLOAT),
            (config, value) -> config.EvolutionMinChunkQi = value,
            config -> config.EvolutionMinChunkQi
        )
        .add()
        .append(
            new KeyedCodec<>("Evolution-Base-Success-Chance", Codec.FLOAT),
            (config, value) -> config.EvolutionBaseSuccessChance = value,
            config -> config.EvolutionBaseSuccessChance
        )
        .add()
        .append(
            new KeyedCodec<>("Evolution-Success-Chance-Loss-Per-Evolution", Codec.FLOAT),
            (config, value) -> config.EvolutionSuccessChanceLossPerEvolution = value,
            config -> config.EvolutionSuccessChanceLossPerEvolution
        )
        .add()
        .append(
            new KeyedCodec<>("Evolution-Min-Success-Chance", Codec.FLOAT),
            (config, value) -> config.EvolutionMinSuccessChance = value,
            config -> config.EvolutionMinSuccessChance
        )
        .add()
        .append(
            new KeyedCodec<>("Evolution-Demote-On-Fail", Codec.BOOLEAN),
            (config, value) -> config.EvolutionDemoteOnFail = value,
            config -> config.EvolutionDemoteOnFail
        )
        .add()
        .append(
            new KeyedCodec<>("Description-Evolution", Codec.STRING),
            (config, description) -> config.EvolutionDesc = description,
            config -> config.EvolutionDesc
        )
        .add()
        .append(
            new KeyedCodec<>("Beast-Arts-Enabled", Codec.BOOLEAN),
            (config, value) -> config.BeastArtsEnabled = value,
            config -> config.BeastArtsEnabled
        )
        .add()
        .append(
            new KeyedCodec<>("Beast-Arts-Owner-Commanded", Codec.BOOLEAN),
            (config, value) -> config.BeastArtsOwnerCommanded = value,
            config -> config.BeastArtsOwnerCommanded
        )
        .add()
        .append(
            new KeyedCodec<>("Beast-Arts-Autonomous", Codec.BOOLEAN),
            (config, value) -> config.BeastArtsAutonomous = value,
            config -> config.BeastArtsAutonomous
        )
        .add()
        .append(
            new KeyedCodec<>("Beast-Arts-Autonomous-Range", Codec.FLOAT),
            (config, value) -> config.BeastArtsAutonomousRange = value,
            config -> config.BeastArtsAutonomousRange
        )
        .add()
        .append(
            new KeyedCodec<>("Description-Arts", Codec.STRING),
            (config, description) -> config.ArtsDesc = description,
            config -> config.ArtsDesc
        )
        .add()
        .append(
            new KeyedCodec<>("Beast-Defend-Owner-Enabled", Codec.BOOLEAN),
            (config, value) -> config.BeastDefendOwnerEnabled = value,
            config -> config.BeastDefendOwnerEnabled
        )
        .add()
        .append(
            new KeyedCodec<>("Description-Defend-Owner", Codec.STRING),
            (config, description) -> config.DefendOwnerDesc = description,
            config -> config.DefendOwnerDesc
        )
        .add()
        .append(
            new KeyedCodec<>("Beast-Mounts-Enabled", Codec.BOOLEAN),
            (config, value) -> config.BeastMountsEnabled = value,
            config -> config.BeastMountsEnabled
        )
        .add()
        .append(
            new KeyedCodec<>("Beast-Mount-Flying-Enabled", Codec.BOOLEAN),
            (config, value) -> config.BeastMountFlyingEnabled = value,
            config -> config.BeastMountFlyingEnabled
        )
        .add()
        .append(
            new KeyedCodec<>("Description-Mounts", Codec.STRING),
            (config, description) -> config.MountsDesc = description,
            config -> config.MountsDesc
        )
        .add()
        .append(
            new KeyedCodec<>("Expeditions-Enabled", Codec.BOOLEAN),
            (config, value) -> config.ExpeditionsEnabled = value,
            config -> config.ExpeditionsEnabled
        )
        .add()
        .append(
            new KeyedCodec<>("Expedition-Reward-Level-Scale", Codec.FLOAT),
            (config, value) -> config.ExpeditionRewardLevelScale = value,
            config -> config.ExpeditionRewardLevelScale
        )
        .add()
        .append(
            new KeyedCodec<>("Expedition-Hunt-Profound-Core-Level", Codec.INTEGER),
            (config, value) -> config.ExpeditionHuntProfoundCoreLevel = value,
            config -> config.ExpeditionHuntProfoundCoreLevel
        )
        .add()
        .append(
            new KeyedCodec<>("Expedition-Hunt-Divine-Core-Level", Codec.INTEGER),
            (config, value) -> config.ExpeditionHuntDivineCoreLevel = value,
            config -> config.ExpeditionHuntDivineCoreLevel
        )
        .add()
        .append(
            new KeyedCodec<>("Expedition-Delve-Manual-Drop-Chance", Codec.FLOAT),
            (config, value) -> config.ExpeditionDelveManualDropChance = value,
            config -> config.ExpeditionDelveManualDropChance
        )
        .add()
        .append(
            new KeyedCodec<>("Description-Expeditions", Codec.STRING),
            (config, description) -> config.ExpeditionsDesc = description,
            config -> config.ExpeditionsDesc
        )
        .add()
        .append(
            new KeyedCodec<>("  ", Codec.STRING),
            (config, description) -> config.Space2 = description,
            config -> " " //Spacer entry
        )
        .add()
        .append(
            new KeyedCodec<>("Beast-Arts", ArrayCodec.ofBuilderCodec(BeastArtRule.CODEC, BeastArtRule[]::new)),
            (config, rules) -> config.BeastArts = rules,
            config -> config.BeastArts
        )
        .add()
        .append(
            new KeyedCodec<>("Beast-Species", ArrayCodec.ofBuilderCodec(BeastSpecies.CODEC, BeastSpecies[]::new)),
            (config, species) -> config.BeastSpeciesList = species,
            config -> config.BeastSpeciesList
        )
        .add()
        .append(
            new KeyedCodec<>("Description-Species", Codec.STRING),
            (config, description) -> config.SpeciesDesc = description,
            config -> config.SpeciesDesc
        )
        .add()
        .build();

    /**
     * The name the config is expected to carry. ifConfigUpdate compares ConfigName to it with
     * equalsIgnoreCase, so a file whose name differs only in letter case, such as "spirit beast
     * config", keeps its own spelling and does not count as a change.
     */
    private String ConfigNameDefault = "Spirit Beast Config";
    /**
     * Starts at the default and is then overwritten by whatever the ConfigName key decodes to.
     * ifConfigUpdate writes the default back over any name that differs in more than case.
     */
    private String ConfigName = ConfigNameDefault;
    /**
     * The layout version this class belongs to. It is final, so it stays fixed at 3 for every
     * instance. ifConfigUpdate only raises ConfigVersion up to it: a file carrying 1 or 2 becomes
     * 3, while a file carrying 5 is left at 5.
     */
    private final int ConfigVersionDefault = 3;
    /**
     * Holds the decoded ConfigVersion key. It has no public getter, so only ifConfigUpdate
     * inspects it.
     */
    private int ConfigVersion = ConfigVersionDefault;
    private boolean BeastsEnabled = true;
    /**
     * Stored exactly as decoded or set. Nothing in this class puts a lower bound on it, so 0 or a
     * negative value is accepted without complaint.
     */
    private float LeashDistance = 24.0f;
    /**
     * This is a text block. The backslash at the end of each line is an escape that joins the next
     * line without a newline, and the shared leading indentation is stripped. The result is a
     * single long line in which each "word \" break turns into one space.
     */
    private String BeastsDescDefault = """
            Beasts-Enabled is the master toggle for Spirit Beast companions. A cultivator may \
            keep ONE bound beast at a time (release it with /cultivation beast release before \
            binding another), summoned and dismissed with /cultivation beast summon|dismiss. A \
            summoned beast keeps its own vanilla AI, and is pulled back to its owner whenever it \
            strays further than Leash-Distance. It despawns on its own the moment its owner logs out.""";
    /**
     * Overwritten by the Description-Beasts key on decode. ifConfigUpdate then resets it to
     * BeastsDescDefault unless the two texts match ignoring case.
     */
    private String BeastsDesc = BeastsDescDefault;
    /**
     * Uses a 0 to 100 scale, so 30.0 reads as thirty percent. The Chance fields just below hold
     * fractions such as 0.95 instead. Entering 0.3 here, or 30 in a Chance field, would put the
     * value off by a factor of 100.
     */
    private float TameMaxHealthPercent = 30.0f;
    /**
     * This is the per-realm term in the sum that the taming description spells out. For example, a
     * species base of 0.35, a tamer three realms in and a dao match would give 0.35 + 3 × 0.05 +
     * 0.25 = 0.75, which stays under the 0.95 cap.
     */
    private float TameChanceBonusPerRealm = 0.05f;
    private float TameChanceElementMatchBonus = 0.25f;
    /**
     * Upper bound on that sum, as the taming description states. With the defaults, a base of 0.50
     * plus five realms (0.25) plus a match (0.25) adds up to 1.00, which would be held at 0.95.
     */
    private float TameChanceMax = 0.95f;
    /**
     * Default true. The value is stored as given, and its public getter is
     * isTameConsumeTalismanOnFailure.
     */
    private boolean TameConsumeTalismanOnFailure = true;
    /**
     * Built with + concatenation. Every piece after the first begins with a space, so the words
     * stay separated once the pieces are joined. Any new piece added here needs that leading space
     * too.
     */
    private String TamingDescDefault = "Aim a Beast Taming Talisman at a wild creature listed in"
            + " Beast-Species whose health has fallen to Tame-Max-Health-Percent or less. The"
            + " chance to bind it is the species' own TameChance, plus Tame-Chance-Bonus-Per-Realm"
            + " per realm the tamer has reached, plus Tame-Chance-Element-Match-Bonus if the beast's"
            + " element matches the tamer's chosen dao - a cultivator's dao calls to beasts of like"
            + " nature, and they yield far more readily to it. The result is capped at"
            + " Tame-Chance-Max. If Tame-Consume-Talisman-On-Failure is true, a failed attempt still"
            + " costs the talisman (and the beast is left where it stands).";
    /**
     * Overwritten by the Description-Taming key on decode, then reset to TamingDescDefault by
     * ifConfigUpdate on any difference beyond case.
     */
    private String TamingDesc = TamingDescDefault;
    /**
     * The base of the stage cost. Under the progression description's formula, Base × Growth ^
     * level, the values 120 and 1.35 give 120 at level 0, 162 at level 1 and about 218.7 at level
     * 2.
     */
    private float BeastBaseXpRequirement = 120.0f;
    /**
     * The growth factor in that power. Under the same formula, 1.0 would make every stage cost
     * exactly the base, and a value below 1.0 would make later stages cheaper than earlier ones.
     */
    private float BeastXpGrowthRate = 1.35f;
    /**
     * Per the progression description, the beast earns this amount whenever its owner kills. With
     * the defaults that is 12 XP for a kill the owner makes alone.
     */
    private float BeastXpPerKill = 12.0f;
    /**
     * Applied when the beast lands the killing blow itself, per the progression description, so
     * the default kill is worth 12 × 2.0 = 24 XP.
     */
    private float BeastXpOwnKillMultiplier = 2.0f;
    /**
     * XP per point of Qi in items fed to the beast. Following the description, feeding items worth
     * 40 Qi would give 40 × 0.75 = 30 XP.
     */
    private float BeastXpPerQiItemPoint = 0.75f;
    /**
     * Uses the 0 to 100 scale, so 12.0 is twelve percent. Per the description, a meditation that
     * draws 50 Qi would give the beast a share of 50 × 0.12 = 6.
     */
    private float MeditationQiSharePercent = 12.0f;
    /**
     * When false, the share described above is a bonus added on top of the owner's draw. When
     * true, it is taken out of the draw, so in the same example the owner would keep 44 of the 50.
     */
    private boolean MeditationShareTakenFromOwner = false;
    /**
     * Default true, meaning the progression description's realm ceiling is on. Its public getter
     * is isBeastRealmCappedByOwner.
     */
    private boolean BeastRealmCappedByOwner = true;
    /**
     * The formula in this text quotes the key names literally. Renaming a key in CODEC leaves this
     * default still pointing at the old name until the text is edited to match.
     */
    private String ProgressionDescDefault = "A beast advances through the same realms and stages"
            + " its owner does, on its own XP pool: Beast-Xp-Per-Kill whenever its owner kills (multiplied"
            + " by Beast-Xp-Own-Kill-Multiplier when the beast landed the blow itself),"
            + " Beast-Xp-Per-Qi-Item-Point per point of Qi in items fed to it with /cultivation beast feed, and a"
            + " share of its owner's meditation worth Meditation-Qi-Share-Percent of the Qi they"
            + " draw. That share is a bonus rather than a tax unless Meditation-Share-Taken-From-Owner"
            + " is true. Each stage costs Beast-Base-Xp-Requirement x Beast-Xp-Growth-Rate ^"
            + " level. With Beast-Realm-Capped-By-Owner, a beast can never out-rank its master: it"
            + " stalls at its owner's realm until they advance.";
    /**
     * Overwritten by the Description-Progression key on decode, then reset by ifConfigUpdate on
     * any difference beyond case.
     */
    private String ProgressionDesc = ProgressionDescDefault;
    /**
     * Uses the percent scale. Following the bonuses description, a level 10 guardian would add 4 +
     * 0.6 × 10 = 10 percent to its owner's damage, before species Power and any element resonance
     * multiply that figure.
     */
    private float GuardianDamagePercentBase = 4.0f;
    private float GuardianDamagePercentPerLevel = 0.6f;
    /**
     * The warden reduction grows the same way as the guardian bonus. With these defaults, level 10
     * gives 5 + 0.7 × 10 = 12 percent.
     */
    private float WardenReductionPercentBase = 5.0f;
    private float WardenReductionPercentPerLevel = 0.7f;
    /**
     * Cap on the warden reduction. Level 50 gives 5 + 0.7 × 50 = 40, exactly the cap, and every
     * higher level stays at 40 per the bonuses description.
     */
    private float WardenReductionPercentMax = 40.0f;
    /**
     * Unlike the percent fields above, this is a multiplier. Level 10 gives 1.15 + 0.02 × 10 =
     * 1.35 times the owner's meditation Qi, per the bonuses description.
     */
    private float GathererQiMultiplierBase = 1.15f;
    private float GathererQiMultiplierPerLevel = 0.02f;
    /**
     * Per the bonuses description, this multiplies a beast's contribution when its element matches
     * the owner's dao. For example, a 10 percent guardian bonus becomes 10 × 1.25 = 12.5 percent.
     */
    private float ElementResonanceMultiplier = 1.25f;
    /**
     * Like the other concatenated defaults, each piece after the first begins with a space. The
     * result is encoded under Description-Bonuses.
     */
    private String BonusesDescDefault = "A summoned beast serves its owner according to its"
            + " species' Kind: a GUARDIAN adds Guardian-Damage-Percent-Base (+Per-Level per level) to"
            + " their outgoing damage and fights at their side with its own AI, a WARDEN cuts"
            + " incoming damage by Warden-Reduction-Percent-Base (+Per-Level, capped at -Max), and a"
            + " GATHERER multiplies their meditation Qi by Gatherer-Qi-Multiplier-Base (+Per-Level)."
            + " Every figure is further multiplied by the species' own Power, and by"
            + " Element-Resonance-Multiplier when the beast's element matches its owner's chosen"
            + " dao. A dismissed beast does nothing at all - the bonus is for keeping it at your"
            + " side.";
    /**
     * Overwritten by the Description-Bonuses key on decode, then reset to BonusesDescDefault by
     * ifConfigUpdate on any difference beyond case.
     */
    private String BonusesDesc = BonusesDescDefault;
    /**
     * A fraction like the other Chance fields rather than a percent. Read as a probability, 0.015
     * is one and a half in a hundred kills.
     */
    private float EggKillDropChance = 0.015f;
    /**
     * Toggle for the evolution feature. Its public getter is isBeastEvolutionEnabled.
     */
    private boolean BeastEvolutionEnabled = true;
    /**
     * Per the evolution description, the owner's cost grows by the next value for each evolution
     * the beast has already made. A beast with two evolutions behind it would therefore pay 800 +
     * 2 × 600 = 2000 Qi.
     */
    private float EvolutionQiCost = 800.0f;
    private float EvolutionQiCostPerEvolution = 600.0f;
    /**
     * Stored as a float, so a fractional duration such as 7.5 decodes as written.
     */
    private float EvolutionDurationSeconds = 12.0f;
    /**
     * Per the evolution description, this is the minimum Qi needed in the chunk beneath the
     * ritual. The value is stored as given.
     */
    private float EvolutionMinChunkQi = 300.0f;
    /**
     * The odds fall linearly and are then floored. With 0.70 and a loss of 0.15, one prior
     * evolution leaves 0.55, two leave 0.40 and three reach exactly 0.25. Four would compute 0.10
     * but stay at the 0.25 floor, per the evolution description.
     */
    private float EvolutionBaseSuccessChance = 0.70f;
    private float EvolutionSuccessChanceLossPerEvolution = 0.15f;
    private float EvolutionMinSuccessChance = 0.25f;
    /**
     * Per the evolution description, when this is true a failed ritual costs the beast one stage.
     * Its public getter is isEvolutionDemoteOnFail.
     */
    private boolean EvolutionDemoteOnFail = true;
    private String EvolutionDescDefault = "Beast evolution. A bound beast that has reached its species'"
            + " Evolve-Realm can be put through a ritual with /cultivation beast evolve,"
            + " becoming the species named in that entry's EvolvesTo. The chain lives entirely in"
            + " Beast-Species - write A->B->C as two entries and it simply works."
            + " Evolution-Qi-Cost is taken from the OWNER up front and is not refunded on failure,"
            + " rising by Evolution-Qi-Cost-Per-Evolution for each link the beast has already"
            + " walked; the ritual needs Evolution-Min-Chunk-Qi in the vein beneath it exactly as a"
            + " breakthrough does. Odds start at Evolution-Base-Success-Chance and fall by"
            + " Evolution-Success-Chance-Loss-Per-Evolution per link, never below"
            + " Evolution-Min-Success-Chance. With Evolution-Demote-On-Fail a failure costs the"
            + " beast one stage - it never costs the beast itself, and a successful evolution KEEPS"
            + " its realm, stage and XP, because an evolution is the same animal grown greater"
            + " rather than a new one.";
    /**
     * Holds the decoded Description-Evolution text, which is encoded back under the same key.
     */
    private String EvolutionDesc = EvolutionDescDefault;
    /**
     * The outer toggle for beast arts. The two flags that follow choose how arts get triggered,
     * and both default to true.
     */
    private boolean BeastArtsEnabled = true;
    private boolean BeastArtsOwnerCommanded = true;
    private boolean BeastArtsAutonomous = true;
    /**
     * Per the descriptions, this one distance is used twice: as the enemy radius for autonomous
     * arts, and as the beast-to-owner radius for defending the owner. Changing it affects both
     * behaviours.
     */
    private float BeastArtsAutonomousRange = 12.0f;
    /**
     * A single string literal rather than a concatenation, so no leading-space rule applies here.
     * It is encoded under Description-Arts.
     */
    private String ArtsDescDefault = "Beast arts. A beast knows the arts its species lists in Arts, and may perform each once it has grown into that art's own Unlock-Realm in Beast-Arts below - there is nothing to teach and nothing to spend, a raised beast simply becomes capable of more. Beast-Arts-Autonomous lets a summoned beast use them itself while an enemy is within Beast-Arts-Autonomous-Range; Beast-Arts-Owner-Commanded lets the player also order one by name with /cultivation beast art. Both may be on at once (the default) - they are the same arts either way. Switch Beast-Arts-Enabled off and beasts fall back to being the pure stat companions they were before.";
    private String ArtsDesc = ArtsDescDefault;
    /**
     * Per its description, this works independently of the two art trigger flags above. Its public
     * getter is isBeastDefendOwnerEnabled.
     */
    private boolean BeastDefendOwnerEnabled = true;
    /**
     * Default text for Description-Defend-Owner. ifConfigUpdate compares against it when deciding
     * whether to reset DefendOwnerDesc.
     */
    private String DefendOwnerDescDefault = "Beast-Defend-Owner-Enabled lets a summoned GUARDIAN or WARDEN react the instant its owner takes damage from another entity, rather than waiting for its own Beast-Arts-Autonomous sweep to notice: if the beast is within Beast-Arts-Autonomous-Range of its owner and has a known art off cooldown, it performs that art immediately, exactly as BeastArtManager.perform already gates and stamps it. Independent of Beast-Arts-Autonomous and Beast-Arts-Owner-Commanded - a server can run any combination of the three.";
    private String DefendOwnerDesc = DefendOwnerDescDefault;
    /**
     * Mount toggles. Per the mounts description, the flying flag matters only for species that opt
     * into flight, which in the default roster is just Vulture.
     */
    private boolean BeastMountsEnabled = true;
    private boolean BeastMountFlyingEnabled = true;
    /**
     * Another concatenated default in which each piece after the first starts with a space. It is
     * encoded under Description-Mounts.
     */
    private String MountsDescDefault = "Beast mounts. A species with Mountable true can be summoned"
            + " as a rideable body with /cultivation beast mount once the beast reaches its"
            + " MountRealm. Riding uses the ordinary vanilla interact-to-mount flow, so the rideable"
            + " body is a SEPARATE NPC role (MountRoleId, defaulting to Cultivation_Mount_<RoleId>)"
            + " carrying that interaction - a plain creature role has none to borrow, which is why"
            + " marking an arbitrary species Mountable also needs a matching role to exist. The mod"
            + " ships roles for the large creatures it marks mountable by default. A species that"
            + " also sets Flying true (with FlySpeedHorizontal/FlySpeedVertical) grants its rider"
            + " real, player-controlled flight the moment they climb on - unlike Sword Flying this"
            + " costs no Qi (the beast carries you, not your own cultivation) and is not scaled by"
            + " the rider's realm, but only works while mounted on that specific beast and needs"
            + " Beast-Mount-Flying-Enabled left on.";
    /**
     * Holds the decoded Description-Mounts text, which is encoded back under the same key.
     */
    private String MountsDesc = MountsDescDefault;
    /**
     * The master toggle for expeditions, exposed by isExpeditionsEnabled.
     */
    private boolean ExpeditionsEnabled = true;
    /**
     * Per the expeditions description, this is the fraction each reward grows by per level. A
     * beast sent at level 10 would bring back 1 + 10 × 0.05 = 1.5 times the base reward.
     */
    private float ExpeditionRewardLevelScale = 0.05f;
    /**
     * These two fields are ints and are matched by Codec.INTEGER in CODEC. With the defaults,
     * levels 0 to 5 pass neither threshold, 6 to 11 pass the first, and 12 and above pass both,
     * per the expeditions description.
     */
    private int ExpeditionHuntProfoundCoreLevel = 6;
    private int ExpeditionHuntDivineCoreLevel = 12;
    /**
     * A fraction like the other Chance fields, so 0.08 is eight in a hundred.
     */
    private float ExpeditionDelveManualDropChance = 0.08f;
    /**
     * Default text for Description-Expeditions. ifConfigUpdate compares against it when deciding
     * whether to reset ExpeditionsDesc.
     */
    private String ExpeditionsDescDefault = "Beast Expeditions. Send the bound companion off on a"
            + " timed offline task with /cultivation beast expedition send <type> - Forage the Misty Vale (2h, Spirit Herbs),"
            + " Hunt the Ridge (4h, Spirit Cores tiered up at Expedition-Hunt-Profound-Core-Level and"
            + " again at -Divine-Core-Level, plus beast XP), or Delve the Old Cavern (8h, Spirit"
            + " Stones, an Expedition-Delve-Manual-Drop-Chance chance of a manual, and its own"
            + " largest beast XP). Expeditions-Enabled is the master toggle. While away the beast"
            + " cannot summon, mount, feed, fight, evolve, breed or perform arts - use"
            + " /cultivation beast expedition status to see how long is left, and /cultivation beast expedition claim once it"
            + " reads ready. A claim that doesn't fit the inventory holds back exactly what didn't"
            + " fit rather than losing it. Expedition-Reward-Level-Scale is the fraction every reward"
            + " (and beast XP) grows by per level the beast had reached when it was sent.";
    /**
     * Overwritten by the Description-Expeditions key on decode, then reset by ifConfigUpdate on
     * any difference beyond case.
     */
    private String ExpeditionsDesc = ExpeditionsDescDefault;
    /**
     * The default art rules, built from five BuiltInBeastArts factory calls with one rule per
     * call. CODEC encodes this array under Beast-Arts. A decoded Beast-Arts list is assigned in
     * place of the whole array, so after loading, the rules come entirely from the document and
     * not from these factories.
     */
    private BeastArtRule[] BeastArts = new BeastArtRule[]{
        BuiltInBeastArts.rendingClawRule(),
        BuiltInBeastArts.emberMawRule(),
        BuiltInBeastArts.stoneHideRule(),
        BuiltInBeastArts.spiritSiphonRule(),
        BuiltInBeastArts.beastSoulHowlRule()
    };
    /**
     * Default text for Description-Eggs, built with the same leading-space concatenation as the
     * others.
     */
    private String EggsDescDefault = "Spirit Beast Eggs drop from creature kills at Egg-Kill-Drop-Chance"
            + " and hatch into a random species weighted by each one's EggWeight"
            + " (species with EggWeight 0 never hatch and must be tamed in the wild). An egg"
            + " respects MinRealm the same way taming does, and hatching while you already keep a"
            + " beast is refused.";
    /**
     * Overwritten by the Description-Eggs key on decode, then reset to EggsDescDefault by
     * ifConfigUpdate on any difference beyond case.
     */
    private String EggsDesc = EggsDescDefault;
    /**
     * Twenty-six default entries: ten under Guardians, eight under Wardens and eight under
     * Gatherers, and each entry's BeastKind matches its group comment. Every evolvesTo string
     * equals another entry's first constructor argument, forming chains such as Wolf_Black to
     * Emberwulf to Golem_Firesteel, or Cactee to Snapdragon to Trillodon. The art names used are
     * rending_claw, ember_maw, stone_hide, spirit_siphon and beast_soul_howl, which mirror the
     * five factories above. Eight entries call mountable, only Vulture calls flying, and a decoded
     * Beast-Species list replaces this whole array.
     */
    private BeastSpecies[] BeastSpeciesList = new BeastSpecies[]{
        //Guardians
        new BeastSpecies("Wolf_Black", "",             BeastKind.GUARDIAN, DaoElement.VOID,      0.35f, 1, 1.0f, 1.0f)
            .withArts("rending_claw")
            .evolvesTo("Emberwulf", 3),
        new BeastSpecies("Wolf_White", "",             BeastKind.GUARDIAN, DaoElement.ICE,       0.35f, 1, 1.0f, 1.0f)
            .withArts("rending_claw")
            .evolvesTo("Leopard_Snow", 3),
        new BeastSpecies("Emberwulf", "",              BeastKind.GUARDIAN, DaoElement.FIRE,      0.20f, 3, 1.4f, 0.4f)
            .withArts("rending_claw", "ember_maw")
            .evolvesTo("Golem_Firesteel", 5),
        new BeastSpecies("Golem_Firesteel", "",        BeastKind.GUARDIAN, DaoElement.FIRE,      0.15f, 5, 1.7f, 0.15f)
            .withArts("rending_claw", "ember_maw"),
        new BeastSpecies("Leopard_Snow", "",           BeastKind.GUARDIAN, DaoElement.ICE,       0.28f, 2, 1.2f, 0.7f)
            .withArts("rending_claw")
            .evolvesTo("Tiger_Sabertooth", 4),

        new BeastSpecies("Tiger_Sabertooth", "",       BeastKind.GUARDIAN, DaoElement.METAL,     0.22f, 3, 1.4f, 0.5f)
            .withArts("rending_claw", "beast_soul_howl")
            .mountable(3),
        new BeastSpecies("Fen_Stalker", "",            BeastKind.GUARDIAN, DaoElement.WATER,     0.25f, 2, 1.2f, 0.6f)
            .withArts("rending_claw"),
        new BeastSpecies("Raptor_Cave", "",            BeastKind.GUARDIAN, DaoElement.WIND,      0.30f, 2, 1.1f, 0.8f)
            .withArts("rending_claw")
            .evolvesTo("Rex_Cave", 4),
        new BeastSpecies("Rex_Cave", "",               BeastKind.GUARDIAN, DaoElement.METAL,     0.15f, 4, 1.6f, 0.2f)
            .withArts("rending_claw", "ember_maw", "beast_soul_howl")
            .mountable(4),
        new BeastSpecies("Hyena", "",                  BeastKind.GUARDIAN, DaoElement.POISON,    0.35f, 1, 0.9f, 1.0f)
            .withArts("rending_claw")
            .evolvesTo("Fen_Stalker", 3),

        //Wardens
        new BeastSpecies("Bear_Grizzly", "",           BeastKind.WARDEN,   DaoElement.EARTH,     0.28f, 2, 1.2f, 0.8f)
            .withArts("rending_claw", "stone_hide")
            .evolvesTo("Bear_Polar", 3)
            .mountable(3),
        new BeastSpecies("Bear_Polar", "",             BeastKind.WARDEN,   DaoElement.ICE,       0.26f, 2, 1.25f, 0.7f)
            .withArts("rending_claw", "stone_hide")
            .evolvesTo("Yeti", 4)
            .mountable(3),
        new BeastSpecies("Yeti", "",                   BeastKind.WARDEN,   DaoElement.ICE,       0.18f, 4, 1.5f, 0.3f)
            .withArts("stone_hide", "rending_claw", "beast_soul_howl")
            .mountable(4),
        new BeastSpecies("Tortoise", "",               BeastKind.WARDEN,   DaoElement.EARTH,     0.50f, 0, 0.9f, 1.2f)
            .withArts("stone_hide"),
        new BeastSpecies("Toad_Rhino", "",             BeastKind.WARDEN,   DaoElement.POISON,    0.40f, 1, 1.0f, 1.0f)
            .withArts("stone_hide")
            .evolvesTo("Toad_Rhino_Magma", 3),
        new BeastSpecies("Toad_Rhino_Magma", "",       BeastKind.WARDEN,   DaoElement.FIRE,      0.25f, 3, 1.3f, 0.5f)
            .withArts("stone_hide", "ember_maw"),
        new BeastSpecies("Armadillo", "",              BeastKind.WARDEN,   DaoElement.METAL,     0.50f, 0, 0.85f, 1.2f)
            .withArts("stone_hide")
            .evolvesTo("Tortoise", 2),
        new BeastSpecies("Moose_Bull", "",             BeastKind.WARDEN,   DaoElement.EARTH,     0.32f, 1, 1.1f, 0.9f)
            .withArts("rending_claw", "stone_hide")
            .mountable(2),

        //Gatherers
        new BeastSpecies("Spark_Living", "",           BeastKind.GATHERER, DaoElement.LIGHTNING, 0.20f, 3, 1.5f, 0.4f)
            .withArts("spirit_siphon", "beast_soul_howl"),
        new BeastSpecies("Snapdragon", "",             BeastKind.GATHERER, DaoElement.WOOD,      0.30f, 2, 1.2f, 0.7f)
            .withArts("spirit_siphon")
            .evolvesTo("Trillodon", 4),
        new BeastSpecies("Cactee", "",                 BeastKind.GATHERER, DaoElement.WOOD,      0.40f, 1, 1.0f, 1.0f)
            .withArts("spirit_siphon")
            .evolvesTo("Snapdragon", 2),
        new BeastSpecies("Trillodon", "",              BeastKind.GATHERER, DaoElement.WOOD,      0.22f, 3, 1.35f, 0.5f)
            .withArts("spirit_siphon", "beast_soul_howl")
            .mountable(3),
        new BeastSpecies("Fox", "",                    BeastKind.GATHERER, DaoElement.WIND,      0.45f, 0, 0.9f, 1.2f)
            .withArts("spirit_siphon")
            .evolvesTo("Spark_Living", 4),
        new BeastSpecies("Deer_Stag", "",              BeastKind.GATHERER, DaoElement.WOOD,      0.45f, 0, 0.9f, 1.2f)
            .withArts("spirit_siphon"),
        new BeastSpecies("Antelope", "",               BeastKind.GATHERER, DaoElement.WIND,      0.45f, 0, 0.85f, 1.2f)
            .withArts("spirit_siphon"),
        new BeastSpecies("Vulture", "",                BeastKind.GATHERER, DaoElement.WIND,      0.22f, 2, 1.15f, 0.35f)
            .withArts("spirit_siphon")
            .mountable(4)
            .flying(8.0f, 6.0f)
    };

    /**
     * The last description in the document. It is encoded under Description-Species, after the
     * Beast-Species list.
     */
    private String SpeciesDescDefault = "The tameable roster. RoleId is the wild NPC role a talisman"
            + " may be used on; SummonRoleId is what the bound beast is spawned as (leave blank to"
            + " summon the wild role itself - set it to a vanilla Tamed_* variant where one exists"
            + " so the companion isn't hostile to its own master). Kind is GUARDIAN, WARDEN, or"
            + " GATHERER; Element is one of the ten daos and is the beast's OWN nature, unrelated"
            + " to its owner's. TameChance is the base bind chance, MinRealm the realm ordinal"
            + " required (0 = Body Refinement), Power multiplies everything the species contributes,"
            + " and EggWeight is its relative odds of hatching from an egg (0 = wild-tame only)."
            + " Add your own creatures - or your own mod's - by adding entries here; nothing"
            + " about a species is hardcoded.";
    /**
     * Overwritten by the Description-Species key on decode, then reset to SpeciesDescDefault by
     * ifConfigUpdate on any difference beyond case.
     */
    private String SpeciesDesc = SpeciesDescDefault;
    /**
     * These two fields receive whatever the spacer keys decode to, but nothing reads them
     * afterwards. CODEC's getters for the " " and "  " keys return a literal single space instead.
     * The two keys differ in length, one space versus two, so the document holds two distinct
     * spacer entries.
     */
    private String Space = " ";
    private String Space2 = " ";

    /*
     * Resets the config name and the description entries to their
     * defaults and raises an older config version to the current one.
     * Returns true if anything was changed.
     */
    public boolean ifConfigUpdate() {
        // The flag accumulates across every check instead of returning at the first change. A
        // single call therefore brings all compared fields up to date at once.
        boolean configUpdated = false;
        // Because the comparison uses equalsIgnoreCase, only a spelling change triggers a reset; a
        // change of letter case alone does not.
        if(!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // The comparison is strictly greater. An equal version is left alone, and a version higher
        // than 3 keeps its own value.
        if(ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        // Each description is compared with its default and overwritten on any difference beyond
        // case. Edits a user makes to these texts in the file are therefore replaced each time
        // this method runs.
        if(!BeastsDesc.equalsIgnoreCase(BeastsDescDefault)) {
            configUpdated = true;
            BeastsDesc = BeastsDescDefault;
        }
        if(!TamingDesc.equalsIgnoreCase(TamingDescDefault)) {
            configUpdated = true;
            TamingDesc = TamingDescDefault;
        }
        if(!ProgressionDesc.equalsIgnoreCase(ProgressionDescDefault)) {
            configUpdated = true;
            ProgressionDesc = ProgressionDescDefault;
        }
        if(!BonusesDesc.equalsIgnoreCase(BonusesDescDefault)) {
            configUpdated = true;
            BonusesDesc = BonusesDescDefault;
        }
        if(!EggsDesc.equalsIgnoreCase(EggsDescDefault)) {
            configUpdated = true;
            EggsDesc = EggsDescDefault;
        }
        if(!SpeciesDesc.equalsIgnoreCase(SpeciesDescDefault)) {
            configUpdated = true;
            SpeciesDesc = SpeciesDescDefault;
        }
        // The same reset pattern applied to the expedition and defend-owner texts. Any new
        // description that should track its default needs its own block here.
        if(!ExpeditionsDesc.equalsIgnoreCase(ExpeditionsDescDefault)) {
            configUpdated = true;
            ExpeditionsDesc = ExpeditionsDescDefault;
        }
        if(!DefendOwnerDesc.equalsIgnoreCase(DefendOwnerDescDefault)) {
            configUpdated = true;
            DefendOwnerDesc = DefendOwnerDescDefault;
        }

        // Returns true when at least one field was reset. False means the decoded values already
        // matched and nothing in memory changed.
        return configUpdated;
    }

    /**
     * Plain accessors over the fields above. Each setter stores the value as given, with no range
     * check. A value set here reaches the document only when the config is next encoded through
     * CODEC, whose getter lambdas read these same fields.
     */
    public boolean isBeastsEnabled() { return BeastsEnabled; }
    public void setBeastsEnabled(boolean v) { this.BeastsEnabled = v; }
    public float getLeashDistance() { return LeashDistance; }
    public void setLeashDistance(float v) { this.LeashDistance = v; }
    /**
     * Returns the 0 to 100 health threshold, not a fraction.
     */
    public float getTameMaxHealthPercent() { return TameMaxHealthPercent; }
    public void setTameMaxHealthPercent(float v) { this.TameMaxHealthPercent = v; }
    public float getTameChanceBonusPerRealm() { return TameChanceBonusPerRealm; }
    public void setTameChanceBonusPerRealm(float v) { this.TameChanceBonusPerRealm = v; }
    public float getTameChanceElementMatchBonus() { return TameChanceElementMatchBonus; }
    public void setTameChanceElementMatchBonus(float v) { this.TameChanceElementMatchBonus = v; }
    public float getTameChanceMax() { return TameChanceMax; }
    public void setTameChanceMax(float v) { this.TameChanceMax = v; }
    public boolean isTameConsumeTalismanOnFailure() { return TameConsumeTalismanOnFailure; }
    public void setTameConsumeTalismanOnFailure(boolean v) { this.TameConsumeTalismanOnFailure = v; }
    /**
     * The two values here feed the stage-cost formula quoted in the progression description.
     */
    public float getBeastBaseXpRequirement() { return BeastBaseXpRequirement; }
    public void setBeastBaseXpRequirement(float v) { this.BeastBaseXpRequirement = v; }
    public float getBeastXpGrowthRate() { return BeastXpGrowthRate; }
    public void setBeastXpGrowthRate(float v) { this.BeastXpGrowthRate = v; }
    public float getBeastXpPerKill() { return BeastXpPerKill; }
    public void setBeastXpPerKill(float v) { this.BeastXpPerKill = v; }
    public float getBeastXpOwnKillMultiplier() { return BeastXpOwnKillMultiplier; }
    public void setBeastXpOwnKillMultiplier(float v) { this.BeastXpOwnKillMultiplier = v; }
    public float getBeastXpPerQiItemPoint() { return BeastXpPerQiItemPoint; }
    public void setBeastXpPerQiItemPoint(float v) { this.BeastXpPerQiItemPoint = v; }
    /**
     * Returns a value on the percent scale, so the default of 12.0 means twelve percent rather
     * than 0.12.
     */
    public float getMeditationQiSharePercent() { return MeditationQiSharePercent; }
    public void setMeditationQiSharePercent(float v) { this.MeditationQiSharePercent = v; }
    public boolean isMeditationShareTakenFromOwner() { return MeditationShareTakenFromOwner; }
    public void setMeditationShareTakenFromOwner(boolean v) { this.MeditationShareTakenFromOwner = v; }
    public boolean isBeastRealmCappedByOwner() { return BeastRealmCappedByOwner; }
    public void setBeastRealmCappedByOwner(boolean v) { this.BeastRealmCappedByOwner = v; }
    public float getGuardianDamagePercentBase() { return GuardianDamagePercentBase; }
    public void setGuardianDamagePercentBase(float v) { this.GuardianDamagePercentBase = v; }
    public float getGuardianDamagePercentPerLevel() { return GuardianDamagePercentPerLevel; }
    public void setGuardianDamagePercentPerLevel(float v) { this.GuardianDamagePercentPerLevel = v; }
    public float getWardenReductionPercentBase() { return WardenReductionPercentBase; }
    public void setWardenReductionPercentBase(float v) { this.WardenReductionPercentBase = v; }
    public float getWardenReductionPercentPerLevel() { return WardenReductionPercentPerLevel; }
    public void setWardenReductionPercentPerLevel(float v) { this.WardenReductionPercentPerLevel = v; }
    /**
     * Returns the cap for the warden reduction, on the same percent scale as its base and
     * per-level values.
     */
    public float getWardenReductionPercentMax() { return WardenReductionPercentMax; }
    public void setWardenReductionPercentMax(float v) { this.WardenReductionPercentMax = v; }
    public float getGathererQiMultiplierBase() { return GathererQiMultiplierBase; }
    public void setGathererQiMultiplierBase(float v) { this.GathererQiMultiplierBase = v; }
    public float getGathererQiMultiplierPerLevel() { return GathererQiMultiplierPerLevel; }
    public void setGathererQiMultiplierPerLevel(float v) { this.GathererQiMultiplierPerLevel = v; }
    public float getElementResonanceMultiplier() { return ElementResonanceMultiplier; }
    public void setElementResonanceMultiplier(float v) { this.ElementResonanceMultiplier = v; }
    public float getEggKillDropChance() { return EggKillDropChance; }
    public void setEggKillDropChance(float v) { this.EggKillDropChance = v; }
    public boolean isBeastEvolutionEnabled() { return BeastEvolutionEnabled; }
    public void setBeastEvolutionEnabled(boolean v) { this.BeastEvolutionEnabled = v; }
    public float getEvolutionQiCost() { return EvolutionQiCost; }
    public void setEvolutionQiCost(float v) { this.EvolutionQiCost = v; }
    public float getEvolutionQiCostPerEvolution() { return EvolutionQiCostPerEvolution; }
    public void setEvolutionQiCostPerEvolution(float v) { this.EvolutionQiCostPerEvolution = v; }
    public float getEvolutionDurationSeconds() { return EvolutionDurationSeconds; }
    public void setEvolutionDurationSeconds(float v) { this.EvolutionDurationSeconds = v; }
    public float getEvolutionMinChunkQi() { return EvolutionMinChunkQi; }
    public void setEvolutionMinChunkQi(float v) { this.EvolutionMinChunkQi = v; }
    /**
     * These three values together give the floored success odds worked through at the field
     * declarations.
     */
    public float getEvolutionBaseSuccessChance() { return EvolutionBaseSuccessChance; }
    public void setEvolutionBaseSuccessChance(float v) { this.EvolutionBaseSuccessChance = v; }
    public float getEvolutionSuccessChanceLossPerEvolution() { return EvolutionSuccessChanceLossPerEvolution; }
    public void setEvolutionSuccessChanceLossPerEvolution(float v) { this.EvolutionSuccessChanceLossPerEvolution = v; }
    public float getEvolutionMinSuccessChance() { return EvolutionMinSuccessChance; }
    public void setEvolutionMinSuccessChance(float v) { this.EvolutionMinSuccessChance = v; }
    public boolean isEvolutionDemoteOnFail() { return EvolutionDemoteOnFail; }
    public void setEvolutionDemoteOnFail(boolean v) { this.EvolutionDemoteOnFail = v; }
    public boolean isBeastArtsEnabled() { return BeastArtsEnabled; }
    public void setBeastArtsEnabled(boolean v) { this.BeastArtsEnabled = v; }
    public boolean isBeastArtsOwnerCommanded() { return BeastArtsOwnerCommanded; }
    public void setBeastArtsOwnerCommanded(boolean v) { this.BeastArtsOwnerCommanded = v; }
    public boolean isBeastArtsAutonomous() { return BeastArtsAutonomous; }
    public void setBeastArtsAutonomous(boolean v) { this.BeastArtsAutonomous = v; }
    /**
     * Returns the single distance used by both autonomous arts and owner defence.
     */
    public float getBeastArtsAutonomousRange() { return BeastArtsAutonomousRange; }
    public void setBeastArtsAutonomousRange(float v) { this.BeastArtsAutonomousRange = v; }
    public boolean isBeastDefendOwnerEnabled() { return BeastDefendOwnerEnabled; }
    public void setBeastDefendOwnerEnabled(boolean v) { this.BeastDefendOwnerEnabled = v; }
    public boolean isBeastMountsEnabled() { return BeastMountsEnabled; }
    public void setBeastMountsEnabled(boolean v) { this.BeastMountsEnabled = v; }
    public boolean isBeastMountFlyingEnabled() { return BeastMountFlyingEnabled; }
    public void setBeastMountFlyingEnabled(boolean v) { this.BeastMountFlyingEnabled = v; }
    public boolean isExpeditionsEnabled() { return ExpeditionsEnabled; }
    public void setExpeditionsEnabled(boolean v) { this.ExpeditionsEnabled = v; }
    public float getExpeditionRewardLevelScale() { return ExpeditionRewardLevelScale; }
    public void setExpeditionRewardLevelScale(float v) { this.ExpeditionRewardLevelScale = v; }
    /**
     * These two accessors return and take int, unlike the float settings around them, matching the
     * Codec.INTEGER entries in CODEC.
     */
    public int getExpeditionHuntProfoundCoreLevel() { return ExpeditionHuntProfoundCoreLevel; }
    public void setExpeditionHuntProfoundCoreLevel(int v) { this.ExpeditionHuntProfoundCoreLevel = v; }
    public int getExpeditionHuntDivineCoreLevel() { return ExpeditionHuntDivineCoreLevel; }
    public void setExpeditionHuntDivineCoreLevel(int v) { this.ExpeditionHuntDivineCoreLevel = v; }
    public float getExpeditionDelveManualDropChance() { return ExpeditionDelveManualDropChance; }
    public void setExpeditionDelveManualDropChance(float v) { this.ExpeditionDelveManualDropChance = v; }
    /**
     * Returns the array held in the field itself, not a copy. Writing to its slots changes this
     * config's rules for every other reader. There is no setter, so only decoding through CODEC
     * replaces the array.
     */
    public BeastArtRule[] getBeastArts() { return BeastArts; }
    /**
     * The getter name differs from both the field BeastSpeciesList and the key Beast-Species. Like
     * getBeastArts, it hands out the live array, which only decoding replaces.
     */
    public BeastSpecies[] getBeastSpecies() { return BeastSpeciesList; }

}
