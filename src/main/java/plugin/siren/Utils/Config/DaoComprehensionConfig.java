/*
 * Holds the tuning values for three linked progression tracks: a single capped Heavenly Dao value,
 * seven deed-driven Personal Daos (Sword, Slaughter, Space, Beast Taming, Devil, Body Refinement
 * and Elemental), and the Dao Enlightenment roll. CODEC maps each value to a named key. The
 * codec's supplier builds an instance whose field initializers hold every default, and each key's
 * setter lambda writes a loaded value over it. After loading, ifConfigUpdate puts the name,
 * version and three description strings back to their built-in text and reports whether any were
 * replaced. The rest are plain accessors that other code reads when it needs a value.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Tuning for the Dao-comprehension track - Heavenly Dao (天道), the Personal Daos, and
 * Dao Enlightenment (悟道).
 */
public class DaoComprehensionConfig {
    /**
     * Each append pairs a key with a setter lambda for decoding and a getter lambda for encoding.
     * Adding a tunable therefore means a field, an append line here and usually a getter and
     * setter; a field with no append line is never read from or written to the file by this codec.
     * The three keys made of one, two and three spaces are distinct keys that act as gaps between
     * sections. All three write into the same Space field and always encode a single space,
     * whatever was read.
     */
    public static final BuilderCodec<DaoComprehensionConfig> CODEC = BuilderCodec.<DaoComprehensionConfig>builder(DaoComprehensionConfig.class,
                    DaoComprehensionConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (def, s) -> def.ConfigName = s, def -> def.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (def, i) -> def.ConfigVersion = i, def -> def.ConfigVersion).add()

            .append(new KeyedCodec<>(" ", Codec.STRING), (def, s) -> def.Space = s, def -> " ").add()
            .append(new KeyedCodec<>("Heavenly-Dao-Enabled", Codec.BOOLEAN), (def, b) -> def.HeavenlyDaoEnabled = b, def -> def.HeavenlyDaoEnabled).add()
            .append(new KeyedCodec<>("Heavenly-Dao-Max", Codec.FLOAT), (def, f) -> def.HeavenlyDaoMax = f, def -> def.HeavenlyDaoMax).add()
            .append(new KeyedCodec<>("Heavenly-Dao-Per-Meditation-Second", Codec.FLOAT), (def, f) -> def.HeavenlyDaoPerMeditationSecond = f, def -> def.HeavenlyDaoPerMeditationSecond).add()
            .append(new KeyedCodec<>("Heavenly-Dao-Per-Tribulation-Survived", Codec.FLOAT), (def, f) -> def.HeavenlyDaoPerTribulationSurvived = f, def -> def.HeavenlyDaoPerTribulationSurvived).add()
            .append(new KeyedCodec<>("Heavenly-Dao-Per-Advancement", Codec.FLOAT), (def, f) -> def.HeavenlyDaoPerAdvancement = f, def -> def.HeavenlyDaoPerAdvancement).add()
            .append(new KeyedCodec<>("Heavenly-Dao-Per-Breakthrough", Codec.FLOAT), (def, f) -> def.HeavenlyDaoPerBreakthrough = f, def -> def.HeavenlyDaoPerBreakthrough).add()
            .append(new KeyedCodec<>("Heavenly-Dao-Tribulation-Damage-Percent-At-Max", Codec.FLOAT), (def, f) -> def.HeavenlyDaoTribulationDamagePercentAtMax = f, def -> def.HeavenlyDaoTribulationDamagePercentAtMax).add()
            .append(new KeyedCodec<>("Heavenly-Dao-Tribulation-Extra-Strikes-At-Max", Codec.FLOAT), (def, f) -> def.HeavenlyDaoTribulationExtraStrikesAtMax = f, def -> def.HeavenlyDaoTribulationExtraStrikesAtMax).add()
            .append(new KeyedCodec<>("Heavenly-Dao-Qi-Gain-Percent-At-Max", Codec.FLOAT), (def, f) -> def.HeavenlyDaoQiGainPercentAtMax = f, def -> def.HeavenlyDaoQiGainPercentAtMax).add()
            .append(new KeyedCodec<>("Heavenly-Dao-Enlightenment-Chance-Multiplier-At-Max", Codec.FLOAT), (def, f) -> def.HeavenlyDaoEnlightenmentChanceMultiplierAtMax = f, def -> def.HeavenlyDaoEnlightenmentChanceMultiplierAtMax).add()
            .append(new KeyedCodec<>("Description-Heavenly-Dao", Codec.STRING), (def, s) -> def.HeavenlyDaoDesc = s, def -> def.HeavenlyDaoDesc).add()

            .append(new KeyedCodec<>("  ", Codec.STRING), (def, s) -> def.Space = s, def -> " ").add()
            .append(new KeyedCodec<>("Personal-Dao-Enabled", Codec.BOOLEAN), (def, b) -> def.PersonalDaoEnabled = b, def -> def.PersonalDaoEnabled).add()
            .append(new KeyedCodec<>("Personal-Dao-Max-Manifested", Codec.INTEGER), (def, i) -> def.PersonalDaoMaxManifested = i, def -> def.PersonalDaoMaxManifested).add()
            .append(new KeyedCodec<>("Personal-Dao-Set-Aside-Cooldown-Hours", Codec.FLOAT), (def, f) -> def.PersonalDaoSetAsideCooldownHours = f, def -> def.PersonalDaoSetAsideCooldownHours).add()
            .append(new KeyedCodec<>("Sword-Dao-Manifest-Threshold", Codec.FLOAT), (def, f) -> def.SwordDaoManifestThreshold = f, def -> def.SwordDaoManifestThreshold).add()
            .append(new KeyedCodec<>("Sword-Dao-Max-Comprehension", Codec.FLOAT), (def, f) -> def.SwordDaoMaxComprehension = f, def -> def.SwordDaoMaxComprehension).add()
            .append(new KeyedCodec<>("Sword-Dao-Per-Sword-Kill", Codec.FLOAT), (def, f) -> def.SwordDaoPerSwordKill = f, def -> def.SwordDaoPerSwordKill).add()
            .append(new KeyedCodec<>("Sword-Dao-Per-Sword-Technique", Codec.FLOAT), (def, f) -> def.SwordDaoPerSwordTechnique = f, def -> def.SwordDaoPerSwordTechnique).add()
            .append(new KeyedCodec<>("Sword-Dao-Technique-Ids", Codec.STRING), (def, s) -> def.SwordDaoTechniqueIds = s, def -> def.SwordDaoTechniqueIds).add()
            .append(new KeyedCodec<>("Sword-Dao-Item-Keywords", Codec.STRING), (def, s) -> def.SwordDaoItemKeywords = s, def -> def.SwordDaoItemKeywords).add()
            .append(new KeyedCodec<>("Sword-Dao-Damage-Percent-At-Max", Codec.FLOAT), (def, f) -> def.SwordDaoDamagePercentAtMax = f, def -> def.SwordDaoDamagePercentAtMax).add()
            .append(new KeyedCodec<>("Sword-Dao-Technique-Cooldown-Percent-At-Max", Codec.FLOAT), (def, f) -> def.SwordDaoTechniqueCooldownPercentAtMax = f, def -> def.SwordDaoTechniqueCooldownPercentAtMax).add()
            .append(new KeyedCodec<>("Slaughter-Dao-Manifest-Threshold", Codec.FLOAT), (def, f) -> def.SlaughterDaoManifestThreshold = f, def -> def.SlaughterDaoManifestThreshold).add()
            .append(new KeyedCodec<>("Slaughter-Dao-Max-Comprehension", Codec.FLOAT), (def, f) -> def.SlaughterDaoMaxComprehension = f, def -> def.SlaughterDaoMaxComprehension).add()
            .append(new KeyedCodec<>("Slaughter-Dao-Per-Kill", Codec.FLOAT), (def, f) -> def.SlaughterDaoPerKill = f, def -> def.SlaughterDaoPerKill).add()
            .append(new KeyedCodec<>("Slaughter-Dao-Player-Kill-Multiplier", Codec.FLOAT), (def, f) -> def.SlaughterDaoPlayerKillMultiplier = f, def -> def.SlaughterDaoPlayerKillMultiplier).add()
            .append(new KeyedCodec<>("Slaughter-Dao-Damage-Percent-Per-Stack", Codec.FLOAT), (def, f) -> def.SlaughterDaoDamagePercentPerStack = f, def -> def.SlaughterDaoDamagePercentPerStack).add()
            .append(new KeyedCodec<>("Slaughter-Dao-Max-Stacks", Codec.INTEGER), (def, i) -> def.SlaughterDaoMaxStacks = i, def -> def.SlaughterDaoMaxStacks).add()
            .append(new KeyedCodec<>("Slaughter-Dao-Stack-Seconds", Codec.FLOAT), (def, f) -> def.SlaughterDaoStackSeconds = f, def -> def.SlaughterDaoStackSeconds).add()
            .append(new KeyedCodec<>("Space-Dao-Manifest-Threshold", Codec.FLOAT), (def, f) -> def.SpaceDaoManifestThreshold = f, def -> def.SpaceDaoManifestThreshold).add()
            .append(new KeyedCodec<>("Space-Dao-Max-Comprehension", Codec.FLOAT), (def, f) -> def.SpaceDaoMaxComprehension = f, def -> def.SpaceDaoMaxComprehension).add()
            .append(new KeyedCodec<>("Space-Dao-Per-Teleport", Codec.FLOAT), (def, f) -> def.SpaceDaoPerTeleport = f, def -> def.SpaceDaoPerTeleport).add()
            .append(new KeyedCodec<>("Space-Dao-Per-Secret-Realm-Entry", Codec.FLOAT), (def, f) -> def.SpaceDaoPerSecretRealmEntry = f, def -> def.SpaceDaoPerSecretRealmEntry).add()
            .append(new KeyedCodec<>("Space-Dao-Technique-Ids", Codec.STRING), (def, s) -> def.SpaceDaoTechniqueIds = s, def -> def.SpaceDaoTechniqueIds).add()
            .append(new KeyedCodec<>("Space-Dao-One-Step-Qi-Percent-At-Max", Codec.FLOAT), (def, f) -> def.SpaceDaoOneStepQiPercentAtMax = f, def -> def.SpaceDaoOneStepQiPercentAtMax).add()
            .append(new KeyedCodec<>("Space-Dao-One-Step-Cooldown-Percent-At-Max", Codec.FLOAT), (def, f) -> def.SpaceDaoOneStepCooldownPercentAtMax = f, def -> def.SpaceDaoOneStepCooldownPercentAtMax).add()
            .append(new KeyedCodec<>("BeastTaming-Dao-Manifest-Threshold", Codec.FLOAT), (def, f) -> def.BeastTamingDaoManifestThreshold = f, def -> def.BeastTamingDaoManifestThreshold).add()
            .append(new KeyedCodec<>("BeastTaming-Dao-Max-Comprehension", Codec.FLOAT), (def, f) -> def.BeastTamingDaoMaxComprehension = f, def -> def.BeastTamingDaoMaxComprehension).add()
            .append(new KeyedCodec<>("BeastTaming-Dao-Per-Successful-Tame", Codec.FLOAT), (def, f) -> def.BeastTamingDaoPerSuccessfulTame = f, def -> def.BeastTamingDaoPerSuccessfulTame).add()
            .append(new KeyedCodec<>("BeastTaming-Dao-Damage-Percent-At-Max", Codec.FLOAT), (def, f) -> def.BeastTamingDaoDamagePercentAtMax = f, def -> def.BeastTamingDaoDamagePercentAtMax).add()
            .append(new KeyedCodec<>("Devil-Dao-Manifest-Threshold", Codec.FLOAT), (def, f) -> def.DevilDaoManifestThreshold = f, def -> def.DevilDaoManifestThreshold).add()
            .append(new KeyedCodec<>("Devil-Dao-Max-Comprehension", Codec.FLOAT), (def, f) -> def.DevilDaoMaxComprehension = f, def -> def.DevilDaoMaxComprehension).add()
            .append(new KeyedCodec<>("Devil-Dao-Per-Pvp-Kill", Codec.FLOAT), (def, f) -> def.DevilDaoPerPvpKill = f, def -> def.DevilDaoPerPvpKill).add()
            .append(new KeyedCodec<>("Devil-Dao-Decay-Per-Hour", Codec.FLOAT), (def, f) -> def.DevilDaoDecayPerHour = f, def -> def.DevilDaoDecayPerHour).add()
            .append(new KeyedCodec<>("Devil-Dao-Damage-Percent-Min-At-Max", Codec.FLOAT), (def, f) -> def.DevilDaoDamagePercentMinAtMax = f, def -> def.DevilDaoDamagePercentMinAtMax).add()
            .append(new KeyedCodec<>("Devil-Dao-Damage-Percent-Max-At-Max", Codec.FLOAT), (def, f) -> def.DevilDaoDamagePercentMaxAtMax = f, def -> def.DevilDaoDamagePercentMaxAtMax).add()
            .append(new KeyedCodec<>("BodyRefinement-Dao-Manifest-Threshold", Codec.FLOAT), (def, f) -> def.BodyRefinementDaoManifestThreshold = f, def -> def.BodyRefinementDaoManifestThreshold).add()
            .append(new KeyedCodec<>("BodyRefinement-Dao-Max-Comprehension", Codec.FLOAT), (def, f) -> def.BodyRefinementDaoMaxComprehension = f, def -> def.BodyRefinementDaoMaxComprehension).add()
            .append(new KeyedCodec<>("BodyRefinement-Dao-Per-Xp-Granted", Codec.FLOAT), (def, f) -> def.BodyRefinementDaoPerXpGranted = f, def -> def.BodyRefinementDaoPerXpGranted).add()
            .append(new KeyedCodec<>("BodyRefinement-Dao-Damage-Percent-At-Max", Codec.FLOAT), (def, f) -> def.BodyRefinementDaoDamagePercentAtMax = f, def -> def.BodyRefinementDaoDamagePercentAtMax).add()
            .append(new KeyedCodec<>("Elemental-Dao-Manifest-Threshold", Codec.FLOAT), (def, f) -> def.ElementalDaoManifestThreshold = f, def -> def.ElementalDaoManifestThreshold).add()
            .append(new KeyedCodec<>("Elemental-Dao-Max-Comprehension", Codec.FLOAT), (def, f) -> def.ElementalDaoMaxComprehension = f, def -> def.ElementalDaoMaxComprehension).add()
            .append(new KeyedCodec<>("Elemental-Dao-Per-New-Element", Codec.FLOAT), (def, f) -> def.ElementalDaoPerNewElement = f, def -> def.ElementalDaoPerNewElement).add()
            .append(new KeyedCodec<>("Elemental-Dao-Damage-Percent-At-Max", Codec.FLOAT), (def, f) -> def.ElementalDaoDamagePercentAtMax = f, def -> def.ElementalDaoDamagePercentAtMax).add()
            .append(new KeyedCodec<>("Description-Personal-Daos", Codec.STRING), (def, s) -> def.PersonalDaosDesc = s, def -> def.PersonalDaosDesc).add()

            .append(new KeyedCodec<>("   ", Codec.STRING), (def, s) -> def.Space = s, def -> " ").add()
            .append(new KeyedCodec<>("Dao-Enlightenment-Enabled", Codec.BOOLEAN), (def, b) -> def.DaoEnlightenmentEnabled = b, def -> def.DaoEnlightenmentEnabled).add()
            .append(new KeyedCodec<>("Dao-Enlightenment-Unlock-Realm", Codec.STRING), (def, s) -> def.DaoEnlightenmentUnlockRealm = s, def -> def.DaoEnlightenmentUnlockRealm).add()
            .append(new KeyedCodec<>("Dao-Enlightenment-Chance-Per-Comprehension", Codec.FLOAT), (def, f) -> def.DaoEnlightenmentChancePerComprehension = f, def -> def.DaoEnlightenmentChancePerComprehension).add()
            .append(new KeyedCodec<>("Dao-Enlightenment-Cooldown-Hours", Codec.FLOAT), (def, f) -> def.DaoEnlightenmentCooldownHours = f, def -> def.DaoEnlightenmentCooldownHours).add()
            .append(new KeyedCodec<>("Dao-Enlightenment-Comprehension-Percent-Of-Max", Codec.FLOAT), (def, f) -> def.DaoEnlightenmentComprehensionPercentOfMax = f, def -> def.DaoEnlightenmentComprehensionPercentOfMax).add()
            .append(new KeyedCodec<>("Dao-Enlightenment-Qi-Percent-Of-Requirement", Codec.FLOAT), (def, f) -> def.DaoEnlightenmentQiPercentOfRequirement = f, def -> def.DaoEnlightenmentQiPercentOfRequirement).add()
            .append(new KeyedCodec<>("Dao-Enlightenment-Qi-Cap-Fraction-Of-Requirement", Codec.FLOAT), (def, f) -> def.DaoEnlightenmentQiCapFractionOfRequirement = f, def -> def.DaoEnlightenmentQiCapFractionOfRequirement).add()
            .append(new KeyedCodec<>("Dao-Enlightenment-Broadcast-Manifestations", Codec.BOOLEAN), (def, b) -> def.DaoEnlightenmentBroadcastManifestations = b, def -> def.DaoEnlightenmentBroadcastManifestations).add()
            .append(new KeyedCodec<>("Description-Dao-Enlightenment", Codec.STRING), (def, s) -> def.DaoEnlightenmentDesc = s, def -> def.DaoEnlightenmentDesc).add()

            .build();

    /**
     * Expected config name. ifConfigUpdate writes it back whenever the loaded name differs other
     * than by letter case.
     */
    private String ConfigNameDefault = "Dao Comprehension Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * Version this build expects. ifConfigUpdate only raises a lower loaded version to it: a file
     * saved with version 0 becomes 1, while a file claiming 2 keeps 2.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    /* Heavenly Dao (天道): a per-player understanding of the cosmic principle itself, grown from
       meditation, tribulations, advancements and breakthroughs, and never worked off. */
    private boolean HeavenlyDaoEnabled = true;
    /**
     * Cap on heavenly dao understanding and the divisor for every heavenly at-max bonus below; at
     * the defaults, half understanding is 500 of 1000.
     */
    private float HeavenlyDaoMax = 1000f;
    /**
     * At 0.02 per second, meditation alone fills the default 1000 cap after 1000 / 0.02 = 50,000
     * seconds, a little under 14 hours of meditation that banks Qi.
     */
    private float HeavenlyDaoPerMeditationSecond = 0.02f;
    /**
     * Counted per tribulation bolt endured, as the description text states, so a tribulation of
     * four bolts yields 4 × 1.5 = 6.
     */
    private float HeavenlyDaoPerTribulationSurvived = 1.5f;
    /**
     * Sub-stage gain; twenty advancements give 20 × 5 = 100, a tenth of the default cap.
     */
    private float HeavenlyDaoPerAdvancement = 5.0f;
    /**
     * Realm gain, five times the sub-stage value; forty breakthroughs alone would reach the 1000
     * cap (40 × 25).
     */
    private float HeavenlyDaoPerBreakthrough = 25.0f;
    /** Percent added to tribulation bolt damage at full understanding, scaled linearly by dao/max
       below that. Multiplies with karma's own contribution to the same bolt. */
    private float HeavenlyDaoTribulationDamagePercentAtMax = 120.0f;
    /** Extra bolts added to a single tribulation at full heavenly dao understanding, scaled
       linearly like the damage bonus above, and added to karma's own extra bolts. */
    private float HeavenlyDaoTribulationExtraStrikesAtMax = 3.0f;
    /** Percent bonus to all Qi gained at full dao understanding. */
    private float HeavenlyDaoQiGainPercentAtMax = 15.0f;
    /** Multiplier on the Dao Enlightenment (悟道) roll at full dao understanding. */
    private float HeavenlyDaoEnlightenmentChanceMultiplierAtMax = 3.0f;

    /**
     * Help text saved beside the heavenly dao keys. ifConfigUpdate overwrites any edited copy from
     * the file with this text, so a change to the wording belongs here and not in the saved file.
     * Its key names must be kept in step with the KeyedCodec names in CODEC by hand; nothing in
     * the code links them.
     */
    private String HeavenlyDaoDescDefault = "Heavenly-Dao-Enabled is the master toggle for the Heavenly Dao (天道) track - a per-player understanding of the cosmic principle itself, separate from the Elemental Dao you can choose or the Personal Daos you comprehend through deeds. It grows from Heavenly-Dao-Per-Meditation-Second of meditation that actually banked Qi, Heavenly-Dao-Per-Tribulation-Survived per tribulation bolt endured, Heavenly-Dao-Per-Advancement per sub-stage and Heavenly-Dao-Per-Breakthrough per realm, capped at Heavenly-Dao-Max. Unlike karma, it is never worked off - the heavens test hardest those who understand them best, so it composes MULTIPLICATIVELY with karma on tribulation bolt damage (+Heavenly-Dao-Tribulation-Damage-Percent-At-Max percent at max understanding) and ADDITIVELY with karma on extra bolts (+Heavenly-Dao-Tribulation-Extra-Strikes-At-Max at max), and pays that cost back with Heavenly-Dao-Qi-Gain-Percent-At-Max percent bonus to all Qi gain and a Heavenly-Dao-Enlightenment-Chance-Multiplier-At-Max multiplier on the Dao Enlightenment (悟道) roll, both scaled linearly by how far toward Heavenly-Dao-Max a cultivator has come.";
    private String HeavenlyDaoDesc = HeavenlyDaoDescDefault;

    /* Personal Daos: comprehended through a cultivator's own deeds rather than chosen once like a
       Spiritual Root. Seven are built in, and any a mod registers join them. */
    private boolean PersonalDaoEnabled = true;
    /** How many Daos can be manifested at once before comprehending another asks the player to
       set one aside. */
    private int PersonalDaoMaxManifested = 2;
    /** Hours before a Dao set aside can be taken back up - comprehension itself is never lost. */
    private float PersonalDaoSetAsideCooldownHours = 24f;

    /**
     * Sword Dao manifests once comprehension passes this value. At the defaults that is 150
     * qualifying kills at 1.0 each, or 300 listed techniques at 0.5 each, 30 percent of the way to
     * the 500 maximum.
     */
    private float SwordDaoManifestThreshold = 150f;
    /**
     * Maximum and divisor for the sword damage and cooldown bonuses: at 250 of 500, linear scaling
     * gives half of the 25 percent damage bonus, 12.5 percent, and half of the 20 percent cooldown
     * cut, 10 percent.
     */
    private float SwordDaoMaxComprehension = 500f;
    /** Comprehension per killing blow where the killer is holding a weapon whose item id contains
       one of SwordDaoItemKeywords below. */
    private float SwordDaoPerSwordKill = 1.0f;
    /** Comprehension for using any technique listed in SwordDaoTechniqueIds (comma-separated). */
    private float SwordDaoPerSwordTechnique = 0.5f;
    /**
     * Technique ids held as one comma-separated string with no spaces, so adding an id means
     * appending a comma and the id to this text.
     */
    private String SwordDaoTechniqueIdsDefault = "sword_qi_slash,myriad_swords,sword_flying,golden_edge";
    private String SwordDaoTechniqueIds = SwordDaoTechniqueIdsDefault;
    /**
     * Matched as substrings of the held item's id, as the description states, so one short keyword
     * such as "Blade" covers every id that contains it. Entries are separated by commas with no
     * spaces.
     */
    private String SwordDaoItemKeywordsDefault = "Sword,Longsword,Katana,Blade,Sabre,Saber,Rapier,Scimitar,Cutlass,Jian";
    private String SwordDaoItemKeywords = SwordDaoItemKeywordsDefault;
    /** Percent bonus damage with a sword in hand at full Sword Dao comprehension, scaled
       linearly below that by how far toward SwordDaoMaxComprehension your dao has come. */
    private float SwordDaoDamagePercentAtMax = 25.0f;
    /** Percent reduction to the listed sword techniques' own cooldown at full comprehension. */
    private float SwordDaoTechniqueCooldownPercentAtMax = 20.0f;

    /**
     * Same 150 of 500 shape as Sword Dao, 30 percent of the maximum.
     */
    private float SlaughterDaoManifestThreshold = 150f;
    private float SlaughterDaoMaxComprehension = 500f;
    /**
     * A mob kill gives 0.35, so about 429 mob kills reach the 150 threshold (150 / 0.35 ≈ 428.6).
     * A player kill gives 0.35 × 4 = 1.4, so 108 player kills do the same.
     */
    private float SlaughterDaoPerKill = 0.35f;
    /** Multiplier applied to SlaughterDaoPerKill when the kill is a player. */
    private float SlaughterDaoPlayerKillMultiplier = 4.0f;
    /** Percent bonus per carried stack at full Slaughter Dao comprehension. Stacks decay after
       SlaughterDaoStackSeconds with no fresh kill, capped at SlaughterDaoMaxStacks. */
    private float SlaughterDaoDamagePercentPerStack = 3.0f;
    /**
     * Stack cap: at full comprehension 5 stacks × 3 percent = 15 percent bonus damage at most.
     */
    private int SlaughterDaoMaxStacks = 5;
    /**
     * Seconds a stack lasts with no fresh kill; a kill every 20 seconds or less keeps the stacks
     * alive.
     */
    private float SlaughterDaoStackSeconds = 20f;

    /**
     * Lower than the 150 used by most Personal Daos, yet still 30 percent of its own 200 maximum.
     */
    private float SpaceDaoManifestThreshold = 60f;
    private float SpaceDaoMaxComprehension = 200f;
    /**
     * At 2 per teleport, 30 teleports reach the 60 threshold; each distinct secret realm entered
     * counts as much as 4 teleports (8 / 2).
     */
    private float SpaceDaoPerTeleport = 2.0f;
    /** Granted once per distinct secret realm entered. */
    private float SpaceDaoPerSecretRealmEntry = 8.0f;
    /**
     * One id by default. More ids go in comma-separated, and the Qi and cooldown discounts below
     * then cover each technique listed.
     */
    private String SpaceDaoTechniqueIdsDefault = "one_step_thousand_li";
    private String SpaceDaoTechniqueIds = SpaceDaoTechniqueIdsDefault;
    /** Percent discount to Qi cost for the listed technique(s) at full Space Dao comprehension. */
    private float SpaceDaoOneStepQiPercentAtMax = 40.0f;
    /** Percent discount to that same technique's cooldown at full comprehension. */
    private float SpaceDaoOneStepCooldownPercentAtMax = 40.0f;

    /**
     * Only 40 of 150. At 20 per successful tame, two tames give 40, the threshold, and eight give
     * 160, past the 150 maximum.
     */
    private float BeastTamingDaoManifestThreshold = 40f;
    private float BeastTamingDaoMaxComprehension = 150f;
    private float BeastTamingDaoPerSuccessfulTame = 20.0f;
    /** Bonus damage at max comprehension, paid only while a companion is summoned. */
    private float BeastTamingDaoDamagePercentAtMax = 20.0f;

    /**
     * Same 150 of 500 shape; at 8 per PvP kill, 19 kills reach the threshold (19 × 8 = 152).
     */
    private float DevilDaoManifestThreshold = 150f;
    /**
     * With 15 lost per hour, holding steady takes about 15 / 8 ≈ 1.9 PvP kills per hour, and a
     * full 500 with no kills drains to zero in about 33 hours (500 / 15).
     */
    private float DevilDaoMaxComprehension = 500f;
    /** Comprehension per PvP kill - mob kills grant none. */
    private float DevilDaoPerPvpKill = 8.0f;
    /** Comprehension decays at this rate per real hour with no fresh PvP kill. */
    private float DevilDaoDecayPerHour = 15.0f;
    /** Bottom of the RANDOM per-hit bonus-damage roll (never the same number twice), and top, at max
       comprehension - scaled linearly below by comprehension. */
    private float DevilDaoDamagePercentMinAtMax = 10.0f;
    /**
     * Top of the random roll at full comprehension. Keep it at or above
     * DevilDaoDamagePercentMinAtMax, since the two bound one range; at half comprehension, linear
     * scaling gives a range of 5 to 17.5 percent.
     */
    private float DevilDaoDamagePercentMaxAtMax = 35.0f;

    /**
     * Same 150 of 500 shape as most Personal Daos.
     */
    private float BodyRefinementDaoManifestThreshold = 150f;
    /**
     * At 0.3 per Body Tempering XP point, the 150 threshold takes 500 XP and the 500 maximum about
     * 1,667 XP.
     */
    private float BodyRefinementDaoMaxComprehension = 500f;
    /** Comprehension per point of Body Tempering XP banked. */
    private float BodyRefinementDaoPerXpGranted = 0.3f;
    /**
     * Paid unconditionally per the description, unlike the beast taming bonus, which needs a
     * summoned companion.
     */
    private float BodyRefinementDaoDamagePercentAtMax = 20.0f;

    /**
     * Highest threshold of the seven. At 50 per new element, four distinct elements give 200 and
     * ten give exactly the 500 maximum.
     */
    private float ElementalDaoManifestThreshold = 200f;
    private float ElementalDaoMaxComprehension = 500f;
    /** Granted the first time you land a hit with each distinct element. */
    private float ElementalDaoPerNewElement = 50.0f;
    /**
     * Flat bonus at the maximum, with no weapon or companion condition in the description.
     */
    private float ElementalDaoDamagePercentAtMax = 20.0f;

    /**
     * Help text for every Personal Dao key, reset by ifConfigUpdate like the other descriptions.
     * It names keys such as Sword-Dao-Item-Keywords, so renaming a key in CODEC means editing this
     * text too.
     */
    private String PersonalDaosDescDefault = "Personal-Dao-Enabled is the master toggle for the seven built-in Personal Daos - Sword, Slaughter, Space, Beast Taming, Devil, Body Refinement and Elemental - and any a mod registers alongside them. Comprehending one past its Manifest-Threshold manifests it (default Personal-Dao-Max-Manifested 2 held at once; comprehending a third asks the player to set one aside on the Dao page, which can be taken back up after Personal-Dao-Set-Aside-Cooldown-Hours - comprehension itself is never lost). Sword Dao (剑道) grows from Sword-Dao-Per-Sword-Kill (a killing blow struck holding an item whose id substring-matches Sword-Dao-Item-Keywords) and Sword-Dao-Per-Sword-Technique (performing one of Sword-Dao-Technique-Ids), and at Sword-Dao-Max-Comprehension pays Sword-Dao-Damage-Percent-At-Max bonus damage with a sword in hand and Sword-Dao-Technique-Cooldown-Percent-At-Max off those arts' cooldowns. Slaughter Dao (杀道) grows Slaughter-Dao-Per-Kill per kill (Slaughter-Dao-Player-Kill-Multiplier as much for a player), stacking up to Slaughter-Dao-Max-Stacks (each decaying after Slaughter-Dao-Stack-Seconds without a fresh kill) for Slaughter-Dao-Damage-Percent-Per-Stack bonus damage per stack at max comprehension. Space Dao (空间道) - rarer, Space-Dao-Manifest-Threshold/-Max-Comprehension deliberately lower - grows Space-Dao-Per-Teleport per One Step, a Thousand Li performance (or any art listed in Space-Dao-Technique-Ids) and Space-Dao-Per-Secret-Realm-Entry per distinct secret realm entered, and at max discounts that art's Qi cost by Space-Dao-One-Step-Qi-Percent-At-Max and its cooldown by Space-Dao-One-Step-Cooldown-Percent-At-Max. Beast Taming Dao (灵兽道) grows BeastTaming-Dao-Per-Successful-Tame per creature actually bound (a failed attempt earns nothing), and at BeastTaming-Dao-Max-Comprehension pays BeastTaming-Dao-Damage-Percent-At-Max bonus damage, but ONLY while a companion is currently summoned at your side - the reward of a bond, not a possession. Devil Dao (魔道) is the volatile one: PvP-only, growing Devil-Dao-Per-Pvp-Kill per player kill (never a mob), and unlike every other Personal Dao it also DECAYS at Devil-Dao-Decay-Per-Hour per real hour with no fresh kill to feed it - fall out of practice and the path slips. Its payoff is a RANDOM roll each hit, between Devil-Dao-Damage-Percent-Min-At-Max and Devil-Dao-Damage-Percent-Max-At-Max scaled by comprehension, never the same number twice. Body Refinement Dao (炼体道) simply tracks how tempered your body has become, growing BodyRefinement-Dao-Per-Xp-Granted for every point of Body Tempering XP you bank (see BodyTemperingConfig), and pays a flat BodyRefinement-Dao-Damage-Percent-At-Max bonus at max, unconditionally. Elemental Dao (元素道) rewards VERSATILITY rather than commitment - unlike your chosen Spiritual Root, it grows Elemental-Dao-Per-New-Element the first time (and only the first time) you land a hit with each distinct element, up to all ten, and pays a flat Elemental-Dao-Damage-Percent-At-Max bonus at Elemental-Dao-Max-Comprehension, unconditionally.";
    private String PersonalDaosDesc = PersonalDaosDescDefault;

    /* Dao Enlightenment (悟道): a rare moment of sudden comprehension that grants a Qi burst and a
       chunk of comprehension outright, weighted by how much comprehension was just gained. */
    private boolean DaoEnlightenmentEnabled = true;
    /** Realm a cultivator must reach before Dao Enlightenment can fire. */
    private String DaoEnlightenmentUnlockRealm = "FOUNDATION_ESTABLISHMENT";
    /** Chance rolled per point of comprehension just gained. */
    private float DaoEnlightenmentChancePerComprehension = 0.0025f;
    /** Minimum hours between two Dao Enlightenments. */
    private float DaoEnlightenmentCooldownHours = 6f;
    /** Percent of the affected dao's maximum comprehension the enlightenment grants outright. */
    private float DaoEnlightenmentComprehensionPercentOfMax = 20.0f;
    /** What percent of the cultivator's next advancement/breakthrough Qi requirement the burst
       grants - see DaoEnlightenmentQiCapFractionOfRequirement below for its ceiling. */
    private float DaoEnlightenmentQiPercentOfRequirement = 60.0f;
    /** Ceiling on the Qi burst, as a fraction (not a percent) of the next advancement/breakthrough
       requirement. */
    private float DaoEnlightenmentQiCapFractionOfRequirement = 0.95f;
    /** Whether a Dao Enlightenment that also manifests a Personal Dao is broadcast to the whole
       server - ordinary enlightenments stay a private moment. */
    private boolean DaoEnlightenmentBroadcastManifestations = true;

    /**
     * Help text for the Dao Enlightenment keys, reset by ifConfigUpdate on every load. It
     * separates this roll from the Enlightenment in TechniqueConfig and describes how the Qi cap
     * behaves with and without a ProgressionProvider.
     */
    private String DaoEnlightenmentDescDefault = "Dao Enlightenment (悟道) is a rare moment of sudden comprehension, weighted by however much comprehension a cultivator just gained - not to be confused with the existing Enlightenment (顿悟) in TechniqueConfig, which is a completely different system for randomly learning a technique early while meditating. Dao-Enlightenment-Enabled is the master toggle; it can only fire once a cultivator reaches Dao-Enlightenment-Unlock-Realm, and never more often than once per Dao-Enlightenment-Cooldown-Hours. Every point of comprehension just gained (from any Heavenly or Personal Dao source) rolls Dao-Enlightenment-Chance-Per-Comprehension odds, boosted for Heavenly Dao by its own Heavenly-Dao-Enlightenment-Chance-Multiplier-At-Max. A successful roll grants Dao-Enlightenment-Comprehension-Percent-Of-Max percent of that dao's maximum comprehension outright, plus a Qi burst worth Dao-Enlightenment-Qi-Percent-Of-Requirement percent of the Qi needed for the player's next advancement or breakthrough, capped at Dao-Enlightenment-Qi-Cap-Fraction-Of-Requirement of that requirement - with no replacement progression installed this cap is actually enforced (the real banked total is re-read and clamped back down after every other Qi-gain multiplier the mod applies), while with one installed (e.g. an addon's ProgressionProvider) the burst is sized against its effective progress but the ceiling itself is trusted to that provider, since the actual ritual is always the player's own to complete. Dao-Enlightenment-Broadcast-Manifestations controls whether the whole server is told when the enlightenment also manifests a Personal Dao (an ordinary enlightenment stays a private moment).";
    private String DaoEnlightenmentDesc = DaoEnlightenmentDescDefault;

    /** Backing field for the blank spacer keys in the saved file. */
    private String Space = " ";

    /**
     * Puts loaded values that the file must not own back to the built-in ones and returns true if
     * any were replaced. Tunable numbers, flags and id lists are left alone. Comparisons ignore
     * case, so a description edited only in capitalization is kept and does not count as a change.
     * ConfigName and the three descriptions must be non-null when this runs, since
     * equalsIgnoreCase is called on each.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // Strictly greater: an equal version is no change, and a higher version from a newer file
        // is kept rather than lowered.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        // Each description check runs on its own, so several can be reset in one call, and the
        // flag stays true once any check sets it.
        if (!HeavenlyDaoDesc.equalsIgnoreCase(HeavenlyDaoDescDefault)) {
            configUpdated = true;
            HeavenlyDaoDesc = HeavenlyDaoDescDefault;
        }
        if (!PersonalDaosDesc.equalsIgnoreCase(PersonalDaosDescDefault)) {
            configUpdated = true;
            PersonalDaosDesc = PersonalDaosDescDefault;
        }
        if (!DaoEnlightenmentDesc.equalsIgnoreCase(DaoEnlightenmentDescDefault)) {
            configUpdated = true;
            DaoEnlightenmentDesc = DaoEnlightenmentDescDefault;
        }
        // False only when the name, version and all three descriptions already matched.
        return configUpdated;
    }

    /* Heavenly Dao */
    public boolean isHeavenlyDaoEnabled() {
        // Master switch for the whole heavenly track; the per-event gains and at-max bonuses keep
        // their values while it is off.
        return HeavenlyDaoEnabled;
    }

    public void setHeavenlyDaoEnabled(boolean value) {
        this.HeavenlyDaoEnabled = value;
    }

    public float getHeavenlyDaoMax() {
        // Cap and divisor for the heavenly at-max bonuses, 1000 by default.
        return HeavenlyDaoMax;
    }

    public void setHeavenlyDaoMax(float value) {
        // Stores the value as given, with no range check, so a cap below a player's current
        // understanding, or zero, is accepted here.
        this.HeavenlyDaoMax = value;
    }

    public float getHeavenlyDaoPerMeditationSecond() {
        // Gain per meditation second, 0.02 by default.
        return HeavenlyDaoPerMeditationSecond;
    }

    public void setHeavenlyDaoPerMeditationSecond(float value) {
        this.HeavenlyDaoPerMeditationSecond = value;
    }

    public float getHeavenlyDaoPerTribulationSurvived() {
        return HeavenlyDaoPerTribulationSurvived;
    }

    public void setHeavenlyDaoPerTribulationSurvived(float value) {
        this.HeavenlyDaoPerTribulationSurvived = value;
    }

    public float getHeavenlyDaoPerAdvancement() {
        return HeavenlyDaoPerAdvancement;
    }

    public void setHeavenlyDaoPerAdvancement(float value) {
        this.HeavenlyDaoPerAdvancement = value;
    }

    public float getHeavenlyDaoPerBreakthrough() {
        return HeavenlyDaoPerBreakthrough;
    }

    public void setHeavenlyDaoPerBreakthrough(float value) {
        this.HeavenlyDaoPerBreakthrough = value;
    }

    public float getHeavenlyDaoTribulationDamagePercentAtMax() {
        // Percent at full understanding, 120.0 by default. Because it multiplies with karma's bolt
        // bonus, a karma +50 percent together with full heavenly +120 percent yields 1.5 × 2.2 =
        // 3.3 times base bolt damage.
        return HeavenlyDaoTribulationDamagePercentAtMax;
    }

    public void setHeavenlyDaoTribulationDamagePercentAtMax(float value) {
        this.HeavenlyDaoTribulationDamagePercentAtMax = value;
    }

    public float getHeavenlyDaoTribulationExtraStrikesAtMax() {
        // A float, so at partial understanding the scaled count can be fractional, for example 1.5
        // at 500 of the 1000 cap.
        return HeavenlyDaoTribulationExtraStrikesAtMax;
    }

    public void setHeavenlyDaoTribulationExtraStrikesAtMax(float value) {
        this.HeavenlyDaoTribulationExtraStrikesAtMax = value;
    }

    public float getHeavenlyDaoQiGainPercentAtMax() {
        // Percent at full understanding; at 250 of 1000, linear scaling gives 15 × 0.25 = 3.75
        // percent extra Qi.
        return HeavenlyDaoQiGainPercentAtMax;
    }

    public void setHeavenlyDaoQiGainPercentAtMax(float value) {
        this.HeavenlyDaoQiGainPercentAtMax = value;
    }

    public float getHeavenlyDaoEnlightenmentChanceMultiplierAtMax() {
        // Multiplier at full understanding: the default 0.0025 per-point enlightenment chance
        // becomes 0.0075 with 3.0 applied.
        return HeavenlyDaoEnlightenmentChanceMultiplierAtMax;
    }

    public void setHeavenlyDaoEnlightenmentChanceMultiplierAtMax(float value) {
        this.HeavenlyDaoEnlightenmentChanceMultiplierAtMax = value;
    }

    /* Personal Daos - master toggle and manifestation rules */
    public boolean isPersonalDaoEnabled() {
        // Master switch for all Personal Daos, including any a mod registers.
        return PersonalDaoEnabled;
    }

    public void setPersonalDaoEnabled(boolean value) {
        this.PersonalDaoEnabled = value;
    }

    public int getPersonalDaoMaxManifested() {
        // Whole number of Daos held at once; at the default 2, comprehending a third prompts a
        // set-aside.
        return PersonalDaoMaxManifested;
    }

    public void setPersonalDaoMaxManifested(int value) {
        // Accepts any int, including zero or a negative count.
        this.PersonalDaoMaxManifested = value;
    }

    public float getPersonalDaoSetAsideCooldownHours() {
        // Hours, not seconds; 24 by default before a set-aside Dao can be taken back up.
        return PersonalDaoSetAsideCooldownHours;
    }

    public void setPersonalDaoSetAsideCooldownHours(float value) {
        this.PersonalDaoSetAsideCooldownHours = value;
    }

    /* Sword Dao */
    public float getSwordDaoManifestThreshold() {
        // Comprehension needed to manifest Sword Dao, 150 by default.
        return SwordDaoManifestThreshold;
    }

    public void setSwordDaoManifestThreshold(float value) {
        this.SwordDaoManifestThreshold = value;
    }

    public float getSwordDaoMaxComprehension() {
        return SwordDaoMaxComprehension;
    }

    public void setSwordDaoMaxComprehension(float value) {
        this.SwordDaoMaxComprehension = value;
    }

    public float getSwordDaoPerSwordKill() {
        return SwordDaoPerSwordKill;
    }

    public void setSwordDaoPerSwordKill(float value) {
        this.SwordDaoPerSwordKill = value;
    }

    public float getSwordDaoPerSwordTechnique() {
        return SwordDaoPerSwordTechnique;
    }

    public void setSwordDaoPerSwordTechnique(float value) {
        this.SwordDaoPerSwordTechnique = value;
    }

    public String getSwordDaoTechniqueIds() {
        return SwordDaoTechniqueIds;
    }

    public void setSwordDaoTechniqueIds(String value) {
        // Replaces the whole comma-separated list. To add one id, read the current string, append
        // a comma and the id, and set the result.
        this.SwordDaoTechniqueIds = value;
    }

    public String getSwordDaoItemKeywords() {
        return SwordDaoItemKeywords;
    }

    public void setSwordDaoItemKeywords(String value) {
        // Replaces the whole keyword list in the same comma-separated form as the technique ids.
        this.SwordDaoItemKeywords = value;
    }

    public float getSwordDaoDamagePercentAtMax() {
        // Percent at full comprehension, 25.0 by default, applied only with a sword in hand.
        return SwordDaoDamagePercentAtMax;
    }

    public void setSwordDaoDamagePercentAtMax(float value) {
        this.SwordDaoDamagePercentAtMax = value;
    }

    public float getSwordDaoTechniqueCooldownPercentAtMax() {
        return SwordDaoTechniqueCooldownPercentAtMax;
    }

    public void setSwordDaoTechniqueCooldownPercentAtMax(float value) {
        this.SwordDaoTechniqueCooldownPercentAtMax = value;
    }

    /* Slaughter Dao */
    public float getSlaughterDaoManifestThreshold() {
        return SlaughterDaoManifestThreshold;
    }

    public void setSlaughterDaoManifestThreshold(float value) {
        this.SlaughterDaoManifestThreshold = value;
    }

    public float getSlaughterDaoMaxComprehension() {
        return SlaughterDaoMaxComprehension;
    }

    public void setSlaughterDaoMaxComprehension(float value) {
        this.SlaughterDaoMaxComprehension = value;
    }

    public float getSlaughterDaoPerKill() {
        // Base gain per kill before the player multiplier.
        return SlaughterDaoPerKill;
    }

    public void setSlaughterDaoPerKill(float value) {
        this.SlaughterDaoPerKill = value;
    }

    public float getSlaughterDaoPlayerKillMultiplier() {
        // Scales the per-kill gain only for player kills: 0.35 × 4.0 = 1.4.
        return SlaughterDaoPlayerKillMultiplier;
    }

    public void setSlaughterDaoPlayerKillMultiplier(float value) {
        this.SlaughterDaoPlayerKillMultiplier = value;
    }

    public float getSlaughterDaoDamagePercentPerStack() {
        // Percent per stack at full comprehension; the total bonus is this times the stacks
        // carried.
        return SlaughterDaoDamagePercentPerStack;
    }

    public void setSlaughterDaoDamagePercentPerStack(float value) {
        this.SlaughterDaoDamagePercentPerStack = value;
    }

    public int getSlaughterDaoMaxStacks() {
        // Whole number of stacks; with 3 percent each, the default 5 caps the bonus at 15 percent.
        return SlaughterDaoMaxStacks;
    }

    public void setSlaughterDaoMaxStacks(int value) {
        // Accepts any int; zero leaves no room for a stack.
        this.SlaughterDaoMaxStacks = value;
    }

    public float getSlaughterDaoStackSeconds() {
        // Seconds, not hours, unlike the set-aside and enlightenment cooldowns.
        return SlaughterDaoStackSeconds;
    }

    public void setSlaughterDaoStackSeconds(float value) {
        this.SlaughterDaoStackSeconds = value;
    }

    /* Space Dao */
    public float getSpaceDaoManifestThreshold() {
        // Space Dao threshold, 60 by default, lower than most Personal Daos.
        return SpaceDaoManifestThreshold;
    }

    public void setSpaceDaoManifestThreshold(float value) {
        this.SpaceDaoManifestThreshold = value;
    }

    public float getSpaceDaoMaxComprehension() {
        return SpaceDaoMaxComprehension;
    }

    public void setSpaceDaoMaxComprehension(float value) {
        this.SpaceDaoMaxComprehension = value;
    }

    public float getSpaceDaoPerTeleport() {
        return SpaceDaoPerTeleport;
    }

    public void setSpaceDaoPerTeleport(float value) {
        this.SpaceDaoPerTeleport = value;
    }

    public float getSpaceDaoPerSecretRealmEntry() {
        // Gain paid once per distinct secret realm, 8 by default.
        return SpaceDaoPerSecretRealmEntry;
    }

    public void setSpaceDaoPerSecretRealmEntry(float value) {
        this.SpaceDaoPerSecretRealmEntry = value;
    }

    public String getSpaceDaoTechniqueIds() {
        // Comma-separated ids that the Space Dao discounts apply to.
        return SpaceDaoTechniqueIds;
    }

    public void setSpaceDaoTechniqueIds(String value) {
        this.SpaceDaoTechniqueIds = value;
    }

    public float getSpaceDaoOneStepQiPercentAtMax() {
        // Percent off the Qi cost at full comprehension, 40.0 by default; at 100 of 200, linear
        // scaling gives 20 percent.
        return SpaceDaoOneStepQiPercentAtMax;
    }

    public void setSpaceDaoOneStepQiPercentAtMax(float value) {
        this.SpaceDaoOneStepQiPercentAtMax = value;
    }

    public float getSpaceDaoOneStepCooldownPercentAtMax() {
        return SpaceDaoOneStepCooldownPercentAtMax;
    }

    public void setSpaceDaoOneStepCooldownPercentAtMax(float value) {
        this.SpaceDaoOneStepCooldownPercentAtMax = value;
    }

    /* Beast Taming Dao */
    public float getBeastTamingDaoManifestThreshold() {
        // Beast Taming threshold, 40 by default, reached by two successful tames.
        return BeastTamingDaoManifestThreshold;
    }

    public void setBeastTamingDaoManifestThreshold(float value) {
        this.BeastTamingDaoManifestThreshold = value;
    }

    public float getBeastTamingDaoMaxComprehension() {
        return BeastTamingDaoMaxComprehension;
    }

    public void setBeastTamingDaoMaxComprehension(float value) {
        this.BeastTamingDaoMaxComprehension = value;
    }

    public float getBeastTamingDaoPerSuccessfulTame() {
        // Paid only for a creature actually bound; a failed attempt earns nothing.
        return BeastTamingDaoPerSuccessfulTame;
    }

    public void setBeastTamingDaoPerSuccessfulTame(float value) {
        this.BeastTamingDaoPerSuccessfulTame = value;
    }

    public float getBeastTamingDaoDamagePercentAtMax() {
        // Percent at full comprehension, paid only while a companion is summoned.
        return BeastTamingDaoDamagePercentAtMax;
    }

    public void setBeastTamingDaoDamagePercentAtMax(float value) {
        this.BeastTamingDaoDamagePercentAtMax = value;
    }

    /* Devil Dao */
    public float getDevilDaoManifestThreshold() {
        // Devil Dao threshold, 150 by default.
        return DevilDaoManifestThreshold;
    }

    public void setDevilDaoManifestThreshold(float value) {
        this.DevilDaoManifestThreshold = value;
    }

    public float getDevilDaoMaxComprehension() {
        return DevilDaoMaxComprehension;
    }

    public void setDevilDaoMaxComprehension(float value) {
        this.DevilDaoMaxComprehension = value;
    }

    public float getDevilDaoPerPvpKill() {
        // Gain per PvP kill, 8 by default; mob kills grant none.
        return DevilDaoPerPvpKill;
    }

    public void setDevilDaoPerPvpKill(float value) {
        this.DevilDaoPerPvpKill = value;
    }

    public float getDevilDaoDecayPerHour() {
        // Loss per real hour with no fresh PvP kill; zero would turn the decay off.
        return DevilDaoDecayPerHour;
    }

    public void setDevilDaoDecayPerHour(float value) {
        this.DevilDaoDecayPerHour = value;
    }

    public float getDevilDaoDamagePercentMinAtMax() {
        // Bottom of the per-hit random range at full comprehension, 10.0 by default.
        return DevilDaoDamagePercentMinAtMax;
    }

    public void setDevilDaoDamagePercentMinAtMax(float value) {
        // Set independently of the maximum; when changing both, keep the minimum at or below the
        // maximum.
        this.DevilDaoDamagePercentMinAtMax = value;
    }

    public float getDevilDaoDamagePercentMaxAtMax() {
        return DevilDaoDamagePercentMaxAtMax;
    }

    public void setDevilDaoDamagePercentMaxAtMax(float value) {
        // Top of the range; the same ordering rule with the minimum applies.
        this.DevilDaoDamagePercentMaxAtMax = value;
    }

    /* Body Refinement Dao */
    public float getBodyRefinementDaoManifestThreshold() {
        // Body Refinement threshold, 150 by default, reached after 500 Body Tempering XP at 0.3
        // each.
        return BodyRefinementDaoManifestThreshold;
    }

    public void setBodyRefinementDaoManifestThreshold(float value) {
        this.BodyRefinementDaoManifestThreshold = value;
    }

    public float getBodyRefinementDaoMaxComprehension() {
        return BodyRefinementDaoMaxComprehension;
    }

    public void setBodyRefinementDaoMaxComprehension(float value) {
        this.BodyRefinementDaoMaxComprehension = value;
    }

    public float getBodyRefinementDaoPerXpGranted() {
        // Gain per Body Tempering XP point banked, 0.3 by default.
        return BodyRefinementDaoPerXpGranted;
    }

    public void setBodyRefinementDaoPerXpGranted(float value) {
        this.BodyRefinementDaoPerXpGranted = value;
    }

    public float getBodyRefinementDaoDamagePercentAtMax() {
        return BodyRefinementDaoDamagePercentAtMax;
    }

    public void setBodyRefinementDaoDamagePercentAtMax(float value) {
        this.BodyRefinementDaoDamagePercentAtMax = value;
    }

    /* Elemental Dao */
    public float getElementalDaoManifestThreshold() {
        // Elemental Dao threshold, 200 by default, four distinct elements at 50 each.
        return ElementalDaoManifestThreshold;
    }

    public void setElementalDaoManifestThreshold(float value) {
        this.ElementalDaoManifestThreshold = value;
    }

    public float getElementalDaoMaxComprehension() {
        return ElementalDaoMaxComprehension;
    }

    public void setElementalDaoMaxComprehension(float value) {
        this.ElementalDaoMaxComprehension = value;
    }

    public float getElementalDaoPerNewElement() {
        // Paid only the first time each distinct element lands a hit.
        return ElementalDaoPerNewElement;
    }

    public void setElementalDaoPerNewElement(float value) {
        this.ElementalDaoPerNewElement = value;
    }

    public float getElementalDaoDamagePercentAtMax() {
        return ElementalDaoDamagePercentAtMax;
    }

    public void setElementalDaoDamagePercentAtMax(float value) {
        this.ElementalDaoDamagePercentAtMax = value;
    }

    /* Dao Enlightenment */
    public boolean isDaoEnlightenmentEnabled() {
        // Master switch for the enlightenment roll; the unlock realm and cooldown only matter
        // while it is on.
        return DaoEnlightenmentEnabled;
    }

    public void setDaoEnlightenmentEnabled(boolean value) {
        this.DaoEnlightenmentEnabled = value;
    }

    public String getDaoEnlightenmentUnlockRealm() {
        // Realm name in the upper-case form of the default FOUNDATION_ESTABLISHMENT.
        return DaoEnlightenmentUnlockRealm;
    }

    public void setDaoEnlightenmentUnlockRealm(String value) {
        // Stores the realm name as given; a replacement should use the same upper-case form as the
        // default.
        this.DaoEnlightenmentUnlockRealm = value;
    }

    public float getDaoEnlightenmentChancePerComprehension() {
        // Chance per point of comprehension just gained; the default 0.0025 is 1 in 400 per point.
        return DaoEnlightenmentChancePerComprehension;
    }

    public void setDaoEnlightenmentChancePerComprehension(float value) {
        this.DaoEnlightenmentChancePerComprehension = value;
    }

    public float getDaoEnlightenmentCooldownHours() {
        // Hours between enlightenments; the default 6 allows at most four a day.
        return DaoEnlightenmentCooldownHours;
    }

    public void setDaoEnlightenmentCooldownHours(float value) {
        this.DaoEnlightenmentCooldownHours = value;
    }

    public float getDaoEnlightenmentComprehensionPercentOfMax() {
        // Percent of the target dao's maximum: 20.0 grants 100 to a 500-max Sword Dao and 200 to
        // the 1000-max Heavenly Dao.
        return DaoEnlightenmentComprehensionPercentOfMax;
    }

    public void setDaoEnlightenmentComprehensionPercentOfMax(float value) {
        this.DaoEnlightenmentComprehensionPercentOfMax = value;
    }

    public float getDaoEnlightenmentQiPercentOfRequirement() {
        // A percent, not a fraction: with a requirement of 1,000 Qi, 60.0 gives a 600 burst, under
        // the 950 ceiling set by the 0.95 cap.
        return DaoEnlightenmentQiPercentOfRequirement;
    }

    public void setDaoEnlightenmentQiPercentOfRequirement(float value) {
        this.DaoEnlightenmentQiPercentOfRequirement = value;
    }

    public float getDaoEnlightenmentQiCapFractionOfRequirement() {
        // A fraction of the requirement, not a percent.
        return DaoEnlightenmentQiCapFractionOfRequirement;
    }

    public void setDaoEnlightenmentQiCapFractionOfRequirement(float value) {
        // Takes a fraction: pass 0.95 for 95 percent, unlike
        // setDaoEnlightenmentQiPercentOfRequirement, which takes 60.0 for 60 percent.
        this.DaoEnlightenmentQiCapFractionOfRequirement = value;
    }

    public boolean isDaoEnlightenmentBroadcastManifestations() {
        // Governs only enlightenments that also manifest a Personal Dao; ordinary ones are never
        // broadcast.
        return DaoEnlightenmentBroadcastManifestations;
    }

    public void setDaoEnlightenmentBroadcastManifestations(boolean value) {
        this.DaoEnlightenmentBroadcastManifestations = value;
    }

}
