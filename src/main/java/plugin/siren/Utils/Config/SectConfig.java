/*
 * Holds every tunable setting of the sect system with its default value, plus a BuilderCodec that
 * maps each named config key to one field so a whole instance can be decoded from, and encoded to,
 * the config file. Decoding builds a fresh instance through the no-argument constructor, so field
 * initializers put the defaults in place before the codec's setter lambdas write what was read.
 * ifConfigUpdate then works on that loaded instance: it pulls the config name, the version and
 * most description texts back to their current defaults and leaves every tuning value alone. The
 * remaining methods are plain accessors; only the chunk setters and the two array getters add
 * rules of their own.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Configuration for the sect system: founding and membership, the hall claim and its
 * beacon, the server-wide Qi bonus a held hall gives its members, the sect Dao, sect
 * levels and buildings, contribution, missions and the invite timing.
 */
public class SectConfig {

    /**
     * Each append pairs a key with a value codec, a setter lambda used when decoding and a getter
     * lambda used when encoding, and add() closes that entry. The setter lambdas assign fields
     * directly, so decoded values skip the clamping done by setSectChunksBase,
     * setSectChunksPerMember and setSectChunksMax. The entry keyed by a single space stores what
     * it reads into Space, but its getter always yields a single space. The two array entries wrap
     * SectBuildingType.CODEC and SectMissionType.CODEC in ArrayCodec, and the array constructor
     * reference builds the result array.
     */
    public static final BuilderCodec<SectConfig> CODEC = BuilderCodec.builder(SectConfig.class, SectConfig::new)
        .append(new KeyedCodec<String>("ConfigName", Codec.STRING), (config, value) -> config.ConfigName = value, (config) -> config.ConfigName).add()
        .append(new KeyedCodec<Integer>("ConfigVersion", Codec.INTEGER), (config, value) -> config.ConfigVersion = value, (config) -> config.ConfigVersion).add()
        .append(new KeyedCodec<String>(" ", Codec.STRING), (config, value) -> config.Space = value, (config) -> " ").add()

        .append(new KeyedCodec<Boolean>("Sects-Enabled", Codec.BOOLEAN), (config, value) -> config.SectsEnabled = value, (config) -> config.SectsEnabled).add()
        .append(new KeyedCodec<String>("Description-Sects-Enabled", Codec.STRING), (config, value) -> config.SectsEnabledDesc = value, (config) -> config.SectsEnabledDesc).add()

        .append(new KeyedCodec<Integer>("Sect-Max-Members", Codec.INTEGER), (config, value) -> config.SectMaxMembers = value, (config) -> config.SectMaxMembers).add()
        // 1 = rich veins and above, 2 = dragon veins only.
        .append(new KeyedCodec<Integer>("Sect-Hall-Min-Vein-Tier", Codec.INTEGER), (config, value) -> config.SectHallMinVeinTier = value, (config) -> config.SectHallMinVeinTier).add()
        .append(new KeyedCodec<String>("Description-Sect-Hall", Codec.STRING), (config, value) -> config.SectHallDesc = value, (config) -> config.SectHallDesc).add()

        // Toggles the hall's pillar of light only; the hall's map marker stays regardless.
        .append(new KeyedCodec<Boolean>("Sect-Hall-Beacon-Enabled", Codec.BOOLEAN), (config, value) -> config.SectHallBeaconEnabled = value, (config) -> config.SectHallBeaconEnabled).add()
        .append(new KeyedCodec<Float>("Sect-Hall-Beacon-Interval-Seconds", Codec.FLOAT), (config, value) -> config.SectHallBeaconIntervalSeconds = value, (config) -> config.SectHallBeaconIntervalSeconds).add()
        .append(new KeyedCodec<String>("Description-Sect-Hall-Beacon", Codec.STRING), (config, value) -> config.SectHallBeaconDesc = value, (config) -> config.SectHallBeaconDesc).add()

        .append(new KeyedCodec<Float>("Sect-Qi-Bonus-Percent-Rich-Hall", Codec.FLOAT), (config, value) -> config.SectQiBonusPercentRichHall = value, (config) -> config.SectQiBonusPercentRichHall).add()
        .append(new KeyedCodec<Float>("Sect-Qi-Bonus-Percent-Dragon-Hall", Codec.FLOAT), (config, value) -> config.SectQiBonusPercentDragonHall = value, (config) -> config.SectQiBonusPercentDragonHall).add()

        .append(new KeyedCodec<Boolean>("Sect-Dao-Enabled", Codec.BOOLEAN), (config, value) -> config.SectDaoEnabled = value, (config) -> config.SectDaoEnabled).add()
        .append(new KeyedCodec<Float>("Sect-Dao-Matched-Multiplier", Codec.FLOAT), (config, value) -> config.SectDaoMatchedMultiplier = value, (config) -> config.SectDaoMatchedMultiplier).add()
        .append(new KeyedCodec<Float>("Sect-Dao-Ambient-Multiplier", Codec.FLOAT), (config, value) -> config.SectDaoAmbientMultiplier = value, (config) -> config.SectDaoAmbientMultiplier).add()
        .append(new KeyedCodec<Float>("Sect-Dao-Affinity-Interval-Seconds", Codec.FLOAT), (config, value) -> config.SectDaoAffinityIntervalSeconds = value, (config) -> config.SectDaoAffinityIntervalSeconds).add()
        .append(new KeyedCodec<Float>("Sect-Dao-Affinity-Per-Interval", Codec.FLOAT), (config, value) -> config.SectDaoAffinityPerInterval = value, (config) -> config.SectDaoAffinityPerInterval).add()
        .append(new KeyedCodec<String>("Description-Sect-Dao", Codec.STRING), (config, value) -> config.SectDaoDesc = value, (config) -> config.SectDaoDesc).add()

        .append(new KeyedCodec<Boolean>("Sect-Buildings-Enabled", Codec.BOOLEAN), (config, value) -> config.SectBuildingsEnabled = value, (config) -> config.SectBuildingsEnabled).add()
        .append(new KeyedCodec<Float>("Sect-Xp-Per-Member-Advancement", Codec.FLOAT), (config, value) -> config.SectXpPerMemberAdvancement = value, (config) -> config.SectXpPerMemberAdvancement).add()
        .append(new KeyedCodec<Float>("Sect-Xp-Per-Member-Breakthrough", Codec.FLOAT), (config, value) -> config.SectXpPerMemberBreakthrough = value, (config) -> config.SectXpPerMemberBreakthrough).add()
        .append(new KeyedCodec<Float>("Sect-Level-Base-Xp", Codec.FLOAT), (config, value) -> config.SectLevelBaseXp = value, (config) -> config.SectLevelBaseXp).add()
        .append(new KeyedCodec<Float>("Sect-Level-Growth-Rate", Codec.FLOAT), (config, value) -> config.SectLevelGrowthRate = value, (config) -> config.SectLevelGrowthRate).add()
        .append(new KeyedCodec<Integer>("Sect-Buildings-Per-Level", Codec.INTEGER), (config, value) -> config.SectBuildingsPerLevel = value, (config) -> config.SectBuildingsPerLevel).add()
        .append(new KeyedCodec<Integer>("Sect-Buildings-Max", Codec.INTEGER), (config, value) -> config.SectBuildingsMax = value, (config) -> config.SectBuildingsMax).add()
        .append(new KeyedCodec<Integer>("Sect-Chunks-Base", Codec.INTEGER), (config, value) -> config.SectChunksBase = value, (config) -> config.SectChunksBase).add()
        .append(new KeyedCodec<Integer>("Sect-Chunks-Per-Member", Codec.INTEGER), (config, value) -> config.SectChunksPerMember = value, (config) -> config.SectChunksPerMember).add()
        .append(new KeyedCodec<Integer>("Sect-Chunks-Max", Codec.INTEGER), (config, value) -> config.SectChunksMax = value, (config) -> config.SectChunksMax).add()
        .append(new KeyedCodec<String>("Description-Sect-Buildings", Codec.STRING), (config, value) -> config.SectBuildingsDesc = value, (config) -> config.SectBuildingsDesc).add()
        .append(new KeyedCodec<SectBuildingType[]>("Sect-Building-Types", ArrayCodec.ofBuilderCodec(SectBuildingType.CODEC, SectBuildingType[]::new)), (config, value) -> config.SectBuildingTypes = value, (config) -> config.SectBuildingTypes).add()

        .append(new KeyedCodec<String>("Description-Sect-Qi-Bonus", Codec.STRING), (config, value) -> config.SectQiBonusDesc = value, (config) -> config.SectQiBonusDesc).add()

        .append(new KeyedCodec<Integer>("Sect-Invite-Expiry-Seconds", Codec.INTEGER), (config, value) -> config.SectInviteExpirySeconds = value, (config) -> config.SectInviteExpirySeconds).add()

        .append(new KeyedCodec<Boolean>("Sect-Inscription-Enabled", Codec.BOOLEAN), (config, value) -> config.SectInscriptionEnabled = value, (config) -> config.SectInscriptionEnabled).add()
        .append(new KeyedCodec<String>("Description-Sect-Inscription", Codec.STRING), (config, value) -> config.SectInscriptionDesc = value, (config) -> config.SectInscriptionDesc).add()

        .append(new KeyedCodec<Float>("Sect-Contribution-Per-Spirit-Stone", Codec.FLOAT), (config, value) -> config.SectContributionPerSpiritStone = value, (config) -> config.SectContributionPerSpiritStone).add()
        .append(new KeyedCodec<Boolean>("Sect-Pavilion-Enabled", Codec.BOOLEAN), (config, value) -> config.SectPavilionEnabled = value, (config) -> config.SectPavilionEnabled).add()
        .append(new KeyedCodec<String>("Description-Sect-Contribution", Codec.STRING), (config, value) -> config.SectContributionDesc = value, (config) -> config.SectContributionDesc).add()

        .append(new KeyedCodec<Boolean>("Sect-Missions-Enabled", Codec.BOOLEAN), (config, value) -> config.SectMissionsEnabled = value, (config) -> config.SectMissionsEnabled).add()
        .append(new KeyedCodec<SectMissionType[]>("Sect-Mission-Types", ArrayCodec.ofBuilderCodec(SectMissionType.CODEC, SectMissionType[]::new)), (config, value) -> config.SectMissionTypes = value, (config) -> config.SectMissionTypes).add()
        .append(new KeyedCodec<String>("Description-Sect-Missions", Codec.STRING), (config, value) -> config.SectMissionsDesc = value, (config) -> config.SectMissionsDesc).add()

        .append(new KeyedCodec<Float>("Sect-Hermit-Xp-Multiplier", Codec.FLOAT), (config, value) -> config.SectHermitXpMultiplier = value, (config) -> config.SectHermitXpMultiplier).add()
        .append(new KeyedCodec<String>("Description-Sect-Hermit-Xp-Multiplier", Codec.STRING), (config, value) -> config.SectHermitXpMultiplierDesc = value, (config) -> config.SectHermitXpMultiplierDesc).add()
        .build();

    private String ConfigNameDefault = "Sect Config";
    /**
     * Instance initializers run top to bottom, so ConfigNameDefault must stay declared above this
     * copy. The same holds for every Desc field and its DescDefault; if the order were reversed,
     * the Desc field would start as null.
     */
    private String ConfigName = this.ConfigNameDefault;

    /**
     * ifConfigUpdate raises a file's lower ConfigVersion to this value and keeps a higher one, so
     * raising this constant makes every older file report an update.
     */
    private final int ConfigVersionDefault = 5;
    private int ConfigVersion = this.ConfigVersionDefault;

    /**
     * Master switch read through isSectsEnabled; ifConfigUpdate never compares it, so the value
     * read from the file survives.
     */
    private boolean SectsEnabled = true;
    private String SectsEnabledDescDefault = "Master toggle for the whole sect system. When false, every /sect command refuses politely, the sect Qi bonus stops applying, and the sect section disappears from the rankings - existing sect data is kept on disk untouched for if you re-enable.";
    /**
     * Each feature keeps this pair: the DescDefault field holds the current wording, and the Desc
     * field, which the codec reads and writes under a Description- key, starts as a copy of it
     * and, for most texts, is reset to it by ifConfigUpdate when the two differ.
     */
    private String SectsEnabledDesc = this.SectsEnabledDescDefault;

    /**
     * setSectMaxMembers stores any int unchanged, zero or negative included.
     */
    private int SectMaxMembers = 12;
    private int SectHallMinVeinTier = 1;
    private String SectHallDescDefault = "Sect-Max-Members caps each sect's roster (leader included). Sect-Hall-Min-Vein-Tier is the minimum Spirit Vein quality the chunk must roll for /sect claim to succeed there: 1 = rich veins and above, 2 = dragon veins only. One hall per sect; claiming again moves the hall.";
    private String SectHallDesc = this.SectHallDescDefault;

    private boolean SectHallBeaconEnabled = true;
    /**
     * A float number of seconds between pulses; at 2.5, one minute holds 24 pulses.
     */
    private float SectHallBeaconIntervalSeconds = 2.5F;
    private String SectHallBeaconDescDefault = "Sect-Hall-Beacon-Enabled toggles the pillar of light every claimed sect hall radiates, visible to any nearby player (not just sect members) so a sect's territory can be seen - and contested - without opening a menu. Sect-Hall-Beacon-Interval-Seconds sets how often it re-pulses; 2.5 keeps it lit almost continuously, matching the beacon particle's own ~2.4 second lifespan. This never places, removes, or replaces a single block - only particles and a world-map marker. The hall's world-map marker (see the sect hall entries on the map) is unaffected by this toggle.";
    private String SectHallBeaconDesc = this.SectHallBeaconDescDefault;

    /**
     * Stored as a percentage, not a fraction: 5.0 means five percent, so 100 Qi earned by a member
     * becomes 105 while the hall sits on a rich vein.
     */
    private float SectQiBonusPercentRichHall = 5.0F;
    /**
     * The dragon-vein counterpart; at 8.0 the same 100 Qi becomes 108.
     */
    private float SectQiBonusPercentDragonHall = 8.0F;
    private String SectQiBonusDescDefault = "While a sect holds a claimed hall, every member gains this percent extra Qi from all sources, server-wide - the rich-hall value for a hall on a rich vein, the dragon-hall value for one on a dragon vein. A sect with no hall gets no bonus.";
    private String SectQiBonusDesc = this.SectQiBonusDescDefault;

    /**
     * Whole seconds; the default of 300 is five minutes.
     */
    private int SectInviteExpirySeconds = 300;

    /**
     * Toggle read through isSectInscriptionEnabled; ifConfigUpdate resets only its description,
     * never this flag.
     */
    private boolean SectInscriptionEnabled = true;
    private String SectInscriptionDescDefault = "When enabled, a sect leader standing in their hall can consume a technique manual with /sect inscribe to carve that art into the hall. Every member then knows the technique - without spending their own manual - for exactly as long as the sect HOLDS that hall: lose it to a siege, unclaim it, or disband, and the art is gone from every member at once. Only one technique can be inscribed at a time (inscribing again replaces it), and only manuals that teach a TECHNIQUE work - skill-tree manuals grant permanent stat nodes and cannot be lent out this way.";
    private String SectInscriptionDesc = this.SectInscriptionDescDefault;

    /**
     * A float rate per stone; at 5.0, donating a held stack of 20 Spirit Stones banks 100
     * contribution points.
     */
    private float SectContributionPerSpiritStone = 5.0F;

    private boolean SectPavilionEnabled = true;
    private String SectContributionDescDefault = "Sect-Contribution-Per-Spirit-Stone is how many contribution points /sect donate banks per Spirit Stone handed over (the whole held stack goes at once, like /cultivation abode deposit). Sect-Pavilion-Enabled is the master toggle for /sect pavilion, where a Patriarch decides what contribution buys - each sect configures its OWN shelf (items, or a one-time hall-inscription right) at whatever rank and price they choose; there is nothing to tune here beyond turning the feature on.";
    private String SectContributionDesc = this.SectContributionDescDefault;

    /**
     * Master switch for the mission board, read through isSectMissionsEnabled and left untouched
     * by ifConfigUpdate.
     */
    private boolean SectMissionsEnabled = true;
    /**
     * Four default missions. Only the gather entry names an item id; the other three pass an empty
     * string, and only the duel entry uses the inner rank string.
     */
    private SectMissionType[] SectMissionTypes = new SectMissionType[] {
        new SectMissionType("gather_spirit_stones", "gather_item", "Cultivation_SpiritStone", 20, 30, "outer", 12f),
        new SectMissionType("slay_spirit_beasts", "slay_beast", "", 10, 40, "outer", 12f),
        new SectMissionType("meditate_on_sect_ground", "meditate_seconds", "", 1800, 25, "outer", 12f),
        new SectMissionType("win_duels", "win_duel", "", 3, 35, "inner", 24f)
    };
    private String SectMissionsDescDefault = "Sect-Missions-Enabled is the master toggle for the sect mission board (/sect mission). Sect-Mission-Types lists the repeatable tasks on it - Metric names which of this mod's own trackers feeds it (gather_item, slay_beast, meditate_seconds, win_duel; TargetItemId only matters for gather_item), TargetCount is how much of it completes the mission, RewardContribution is what it pays, MinRank gates who may work it (outer/inner/elder), and CooldownHours is how long a member must wait after completing one before it can progress again for them - the anti-farm limit. Progress accrues automatically as a member does the thing (meditating on their sect's own ground, slaying a tameable Spirit Beast species, winning any duel) except gather_item, which is a manual turn-in with /sect mission deposit since there is no passive 'picked up an item' hook to accrue it from.";
    private String SectMissionsDesc = this.SectMissionsDescDefault;

    // Multiplies sect XP gains for a sect with exactly one member.
    private float SectHermitXpMultiplier = 4.0F;
    private String SectHermitXpMultiplierDescDefault = "Sect-Hermit-Xp-Multiplier multiplies sect XP gains (from Sect-Xp-Per-Member-Advancement/Breakthrough) for a sect with EXACTLY ONE member. Sects have no minimum-member requirement and no upkeep cost, so a lone cultivator can run a fully functional one-person sect - without this, it would simply level far slower than a full roster, since sect XP only comes from members' own progress. Sects with two or more members are unaffected.";
    private String SectHermitXpMultiplierDesc = this.SectHermitXpMultiplierDescDefault;

    /**
     * Receives whatever the codec decodes under the single-space key; encoding never reads this
     * field.
     */
    private String Space = " ";

    /**
     * Returns true when at least one value was reset and false when the instance already matched.
     * Only the name, the version and eight description texts are compared. Numeric and boolean
     * settings, the two arrays and the Dao and Buildings descriptions stay exactly as read.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;

        // The comparison ignores case, so a name that differs only in letter case is kept and does
        // not count as a change; any other name goes back to Sect Config.
        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            configUpdated = true;
            this.ConfigName = this.ConfigNameDefault;
        }

        // One-way: version 3 becomes 5 and sets the flag, while version 5 or 7 is left alone.
        if (this.ConfigVersionDefault > this.ConfigVersion) {
            configUpdated = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }

        // Each block below follows the same rule: a text that differs from its default in more
        // than letter case is overwritten with the default and sets the flag, so edits to these
        // description fields do not last past this call.
        if (!this.SectsEnabledDesc.equalsIgnoreCase(this.SectsEnabledDescDefault)) {
            configUpdated = true;
            this.SectsEnabledDesc = this.SectsEnabledDescDefault;
        }

        if (!this.SectHallDesc.equalsIgnoreCase(this.SectHallDescDefault)) {
            configUpdated = true;
            this.SectHallDesc = this.SectHallDescDefault;
        }

        if (!this.SectHallBeaconDesc.equalsIgnoreCase(this.SectHallBeaconDescDefault)) {
            configUpdated = true;
            this.SectHallBeaconDesc = this.SectHallBeaconDescDefault;
        }

        if (!this.SectQiBonusDesc.equalsIgnoreCase(this.SectQiBonusDescDefault)) {
            configUpdated = true;
            this.SectQiBonusDesc = this.SectQiBonusDescDefault;
        }

        if (!this.SectInscriptionDesc.equalsIgnoreCase(this.SectInscriptionDescDefault)) {
            configUpdated = true;
            this.SectInscriptionDesc = this.SectInscriptionDescDefault;
        }

        if (!this.SectContributionDesc.equalsIgnoreCase(this.SectContributionDescDefault)) {
            configUpdated = true;
            this.SectContributionDesc = this.SectContributionDescDefault;
        }

        if (!this.SectMissionsDesc.equalsIgnoreCase(this.SectMissionsDescDefault)) {
            configUpdated = true;
            this.SectMissionsDesc = this.SectMissionsDescDefault;
        }

        if (!this.SectHermitXpMultiplierDesc.equalsIgnoreCase(this.SectHermitXpMultiplierDescDefault)) {
            configUpdated = true;
            this.SectHermitXpMultiplierDesc = this.SectHermitXpMultiplierDescDefault;
        }

        // One true result covers any number of resets; the caller cannot tell which field changed.
        return configUpdated;
    }

    public boolean isSectsEnabled() {
        return this.SectsEnabled;
    }

    /**
     * Only assigns the field; nothing in this class writes the change back to the file.
     */
    public void setSectsEnabled(boolean value) {
        this.SectsEnabled = value;
    }

    public boolean isSectInscriptionEnabled() {
        return this.SectInscriptionEnabled;
    }

    public void setSectInscriptionEnabled(boolean value) {
        this.SectInscriptionEnabled = value;
    }

    public int getSectMaxMembers() {
        return this.SectMaxMembers;
    }

    /**
     * Stores any int unchanged, zero or negative included, unlike the clamped chunk setters.
     */
    public void setSectMaxMembers(int value) {
        this.SectMaxMembers = value;
    }

    public int getSectHallMinVeinTier() {
        return this.SectHallMinVeinTier;
    }

    /**
     * Unchecked: values outside the tiers named in the codec comment are stored as given.
     */
    public void setSectHallMinVeinTier(int value) {
        this.SectHallMinVeinTier = value;
    }

    public boolean isSectHallBeaconEnabled() {
        return this.SectHallBeaconEnabled;
    }

    public void setSectHallBeaconEnabled(boolean value) {
        this.SectHallBeaconEnabled = value;
    }

    public float getSectHallBeaconIntervalSeconds() {
        return this.SectHallBeaconIntervalSeconds;
    }

    /**
     * Accepts any float, zero or negative intervals included.
     */
    public void setSectHallBeaconIntervalSeconds(float value) {
        this.SectHallBeaconIntervalSeconds = value;
    }

    /**
     * These fields sit after the methods, but Java runs all field initializers before the
     * constructor body, so their defaults are in place before decoding writes anything.
     */
    private boolean SectDaoEnabled = true;
    /**
     * A factor on Qi, not a percentage: 1.3 gives a cultivator whose dao matches 30 percent more,
     * turning 100 Qi into 130.
     */
    private float SectDaoMatchedMultiplier = 1.3F;
    /**
     * Used when the cultivator's dao does not match; 1.1 turns the same 100 Qi into 110.
     */
    private float SectDaoAmbientMultiplier = 1.1F;
    /**
     * With an 8-second interval and 2.5 affinity per interval, 80 seconds of meditation on sect
     * ground covers ten intervals and adds 25 affinity.
     */
    private float SectDaoAffinityIntervalSeconds = 8.0F;
    private float SectDaoAffinityPerInterval = 2.5F;
    private String SectDaoDescDefault = "A sect may name one of the ten Daos as its own with /sect dao. Cultivating on ground the sect holds - its hall, and any building whose Dao switch is on - then turns Qi toward that element: Sect-Dao-Matched-Multiplier when the cultivator's own dao already matches, Sect-Dao-Ambient-Multiplier otherwise, and every Sect-Dao-Affinity-Interval-Seconds of meditation adds Sect-Dao-Affinity-Per-Interval affinity toward it, feeding the ordinary drift rules in DaoConfig. This is stronger than terrain on purpose: a sect's grounds are cultivated deliberately, and a disciple who sits in them for a season is meant to come out sharing its element. A member who does NOT want that has somewhere to go - see Sect-Buildings.";
    private String SectDaoDesc = this.SectDaoDescDefault;

    // Level N costs base * growth^(N-1) sect XP.
    private boolean SectBuildingsEnabled = true;
    /**
     * Flat sect XP per member stage advancement; at the defaults a breakthrough pays six times as
     * much, 60 against 10.
     */
    private float SectXpPerMemberAdvancement = 10F;
    private float SectXpPerMemberBreakthrough = 60F;
    /**
     * With base 200 and growth 1.6, the level-cost formula gives 200 XP for level 1, 320 for level
     * 2, 512 for level 3 and 819.2 for level 4, so costs are fractional floats.
     */
    private float SectLevelBaseXp = 200F;
    private float SectLevelGrowthRate = 1.6F;
    /**
     * By the description's rule, at one slot per level capped at six, a level 4 sect has 4 slots
     * and a level 9 sect stays at 6.
     */
    private int SectBuildingsPerLevel = 1;
    private int SectBuildingsMax = 6;

    /**
     * The setters keep these counts at zero or above; values decoded from the file are not passed
     * through them.
     */
    private int SectChunksBase = 3;
    private int SectChunksPerMember = 1;
    /**
     * The chunk cap is held at 1 or more by its setter, unlike the other two, which floor at 0.
     */
    private int SectChunksMax = 32;
    private String SectBuildingsDescDefault = "Shared sect progression and the buildings it buys. A sect earns XP whenever one of its MEMBERS advances a stage (Sect-Xp-Per-Member-Advancement) or breaks through a realm (Sect-Xp-Per-Member-Breakthrough), so a sect climbs because its disciples do - that is the whole of shared progression, and it means recruiting and actually raising people is what builds the sect. Level N costs Sect-Level-Base-Xp times Sect-Level-Growth-Rate^(N-1). Each level grants Sect-Buildings-Per-Level building slots up to Sect-Buildings-Max. A building is claimed on the chunk its leader stands in with /sect building claim, must be of a type listed in Sect-Building-Types (each with its own meditation multiplier and required sect level), and carries ONE switch that matters more than the rest: whether the sect's Dao presses on cultivators inside it. Toggle it with /sect building dao. A building with it off is neutral ground - which is how a sect takes in a friend who walks a different element without slowly turning them.";
    private String SectBuildingsDesc = this.SectBuildingsDescDefault;

    /**
     * Seven default types: three pass true as the last argument and four pass false.
     */
    private SectBuildingType[] SectBuildingTypes = new SectBuildingType[] {
        new SectBuildingType("scripture_hall", 1.2F, 1, true),
        new SectBuildingType("pavilion", 1.15F, 1, true),
        new SectBuildingType("guest_court", 1.1F, 2, false),
        new SectBuildingType("alchemy_garden", 1.1F, 2, false),
        new SectBuildingType("forge", 1.05F, 3, false),
        new SectBuildingType("trial_ground", 1.08F, 3, false),
        new SectBuildingType("ancestral_shrine", 1.3F, 4, true)
    };

    public boolean isSectDaoEnabled() { return this.SectDaoEnabled; }
    public void setSectDaoEnabled(boolean value) { this.SectDaoEnabled = value; }

    public float getSectDaoMatchedMultiplier() { return this.SectDaoMatchedMultiplier; }
    public void setSectDaoMatchedMultiplier(float value) { this.SectDaoMatchedMultiplier = value; }

    public float getSectDaoAmbientMultiplier() { return this.SectDaoAmbientMultiplier; }
    public void setSectDaoAmbientMultiplier(float value) { this.SectDaoAmbientMultiplier = value; }

    public float getSectDaoAffinityIntervalSeconds() { return this.SectDaoAffinityIntervalSeconds; }
    public void setSectDaoAffinityIntervalSeconds(float value) { this.SectDaoAffinityIntervalSeconds = value; }

    public float getSectDaoAffinityPerInterval() { return this.SectDaoAffinityPerInterval; }
    public void setSectDaoAffinityPerInterval(float value) { this.SectDaoAffinityPerInterval = value; }

    public boolean isSectBuildingsEnabled() { return this.SectBuildingsEnabled; }
    public void setSectBuildingsEnabled(boolean value) { this.SectBuildingsEnabled = value; }

    public float getSectXpPerMemberAdvancement() { return this.SectXpPerMemberAdvancement; }
    public void setSectXpPerMemberAdvancement(float value) { this.SectXpPerMemberAdvancement = value; }

    public float getSectXpPerMemberBreakthrough() { return this.SectXpPerMemberBreakthrough; }
    public void setSectXpPerMemberBreakthrough(float value) { this.SectXpPerMemberBreakthrough = value; }

    public float getSectLevelBaseXp() { return this.SectLevelBaseXp; }
    public void setSectLevelBaseXp(float value) { this.SectLevelBaseXp = value; }

    public float getSectLevelGrowthRate() { return this.SectLevelGrowthRate; }
    public void setSectLevelGrowthRate(float value) { this.SectLevelGrowthRate = value; }

    public int getSectChunksBase() { return this.SectChunksBase; }
    /**
     * Negative input becomes 0, so setSectChunksBase(-2) stores 0.
     */
    public void setSectChunksBase(int value) { this.SectChunksBase = Math.max(0, value); }

    public int getSectChunksPerMember() { return this.SectChunksPerMember; }
    /**
     * Same zero floor for the per-member count: setSectChunksPerMember(-1) stores 0.
     */
    public void setSectChunksPerMember(int value) { this.SectChunksPerMember = Math.max(0, value); }

    public int getSectChunksMax() { return this.SectChunksMax; }
    /**
     * Floor of 1 rather than 0: setSectChunksMax(0) stores 1.
     */
    public void setSectChunksMax(int value) { this.SectChunksMax = Math.max(1, value); }

    public int getSectBuildingsPerLevel() { return this.SectBuildingsPerLevel; }
    /**
     * Unlike the chunk setters, the building setters store any int unchanged.
     */
    public void setSectBuildingsPerLevel(int value) { this.SectBuildingsPerLevel = value; }

    public int getSectBuildingsMax() { return this.SectBuildingsMax; }
    public void setSectBuildingsMax(int value) { this.SectBuildingsMax = value; }

    /**
     * Returns an empty array in place of null so callers can loop without a null check. Otherwise
     * it returns the stored array itself, so writes into it change this config.
     */
    public SectBuildingType[] getSectBuildingTypes() {
        return this.SectBuildingTypes == null ? new SectBuildingType[0] : this.SectBuildingTypes;
    }

    public float getSectQiBonusPercentRichHall() {
        return this.SectQiBonusPercentRichHall;
    }

    public void setSectQiBonusPercentRichHall(float value) {
        this.SectQiBonusPercentRichHall = value;
    }

    public float getSectQiBonusPercentDragonHall() {
        return this.SectQiBonusPercentDragonHall;
    }

    public void setSectQiBonusPercentDragonHall(float value) {
        this.SectQiBonusPercentDragonHall = value;
    }

    public int getSectInviteExpirySeconds() {
        return this.SectInviteExpirySeconds;
    }

    /**
     * Stores any int, zero or negative included.
     */
    public void setSectInviteExpirySeconds(int value) {
        this.SectInviteExpirySeconds = value;
    }

    public float getSectContributionPerSpiritStone() {
        return this.SectContributionPerSpiritStone;
    }

    public void setSectContributionPerSpiritStone(float value) {
        // Stores any float unchanged; a zero rate is kept as given.
        this.SectContributionPerSpiritStone = value;
    }

    public boolean isSectPavilionEnabled() {
        return this.SectPavilionEnabled;
    }

    public void setSectPavilionEnabled(boolean value) {
        this.SectPavilionEnabled = value;
    }

    public boolean isSectMissionsEnabled() {
        return this.SectMissionsEnabled;
    }

    public void setSectMissionsEnabled(boolean value) {
        this.SectMissionsEnabled = value;
    }

    /**
     * Same null handling as getSectBuildingTypes: a fresh empty array for null, the live stored
     * array otherwise.
     */
    public SectMissionType[] getSectMissionTypes() {
        return this.SectMissionTypes == null ? new SectMissionType[0] : this.SectMissionTypes;
    }

    /**
     * At the default 4.0, a one-member sect gains 240 XP from a breakthrough that pays 60 to a
     * larger sect.
     */
    public float getSectHermitXpMultiplier() {
        return this.SectHermitXpMultiplier;
    }

    /**
     * Stores any float; nothing in this class keeps it at or above 1.
     */
    public void setSectHermitXpMultiplier(float value) {
        this.SectHermitXpMultiplier = value;
    }
}
