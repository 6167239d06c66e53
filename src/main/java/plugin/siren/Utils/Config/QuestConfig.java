/*
 * Holds the tunable settings for a wandering-NPC quest system and three quest chains (Hermit,
 * Ferry, Warden), and maps each one to a named key in a config file through a BuilderCodec. On
 * load, the codec creates an instance with the no-arg constructor, so every field starts at its
 * initializer, and then passes each decoded value to the matching setter lambda. ifConfigUpdate
 * resets the metadata and the four description texts to their built-in values and reports whether
 * anything changed. The rest of the plugin reads the settings through the plain getters and
 * setters.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import plugin.siren.ECS.Realms.CultivationRealm;

public class QuestConfig {
    /**
     * Each append pairs a file key with a setter lambda for decoding and a getter lambda for
     * encoding, so keys are written in the order appended here. The " " entry's getter ignores the
     * field and always writes a single space, so the file gets a blank-named spacer line between
     * the metadata and the quest settings. To add a setting, declare the field with its default,
     * append a KeyedCodec whose Codec type matches the field's Java type, and add accessors.
     */
    public static final BuilderCodec<QuestConfig> CODEC = BuilderCodec.builder(QuestConfig.class, QuestConfig::new)
            // META Stuff
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (o, v) -> o.ConfigName = v, o -> o.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (o, v) -> o.ConfigVersion = v, o -> o.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (o, v) -> o.Space = v, o -> " ").add()

            // Wandering-NPC quest system
            .append(new KeyedCodec<>("Quests-Enabled", Codec.BOOLEAN), (o, v) -> o.QuestsEnabled = v, o -> o.QuestsEnabled).add()
            .append(new KeyedCodec<>("Quest-Giver-Visit-Interval-Hours", Codec.FLOAT), (o, v) -> o.GiverVisitIntervalHours = v, o -> o.GiverVisitIntervalHours).add()
            .append(new KeyedCodec<>("Quest-Giver-Visit-Duration-Minutes", Codec.FLOAT), (o, v) -> o.GiverVisitDurationMinutes = v, o -> o.GiverVisitDurationMinutes).add()
            .append(new KeyedCodec<>("Quest-Giver-Anchor-Min-Radius-Chunks", Codec.INTEGER), (o, v) -> o.GiverAnchorMinRadiusChunks = v, o -> o.GiverAnchorMinRadiusChunks).add()
            .append(new KeyedCodec<>("Quest-Giver-Anchor-Max-Radius-Chunks", Codec.INTEGER), (o, v) -> o.GiverAnchorMaxRadiusChunks = v, o -> o.GiverAnchorMaxRadiusChunks).add()
            .append(new KeyedCodec<>("Quest-Giver-Max-Concurrent-Per-World", Codec.INTEGER), (o, v) -> o.GiverMaxConcurrentPerWorld = v, o -> o.GiverMaxConcurrentPerWorld).add()
            .append(new KeyedCodec<>("Quest-Giver-Interact-Radius-Blocks", Codec.INTEGER), (o, v) -> o.GiverInteractRadiusBlocks = v, o -> o.GiverInteractRadiusBlocks).add()
            .append(new KeyedCodec<>("Description-General", Codec.STRING), (o, v) -> o.GeneralDesc = v, o -> o.GeneralDesc).add()

            // Ash-Robed Hermit chain
            .append(new KeyedCodec<>("Quest-Hermit-Enabled", Codec.BOOLEAN), (o, v) -> o.HermitEnabled = v, o -> o.HermitEnabled).add()
            .append(new KeyedCodec<>("Quest-Hermit-Min-Realm-Ordinal", Codec.INTEGER), (o, v) -> o.HermitMinRealmOrdinal = v, o -> o.HermitMinRealmOrdinal).add()
            .append(new KeyedCodec<>("Quest-Hermit-Herb-Count", Codec.INTEGER), (o, v) -> o.HermitHerbCount = v, o -> o.HermitHerbCount).add()
            .append(new KeyedCodec<>("Quest-Hermit-Sunpetal-Count", Codec.INTEGER), (o, v) -> o.HermitSunpetalCount = v, o -> o.HermitSunpetalCount).add()
            .append(new KeyedCodec<>("Quest-Hermit-Vigil-Seconds", Codec.FLOAT), (o, v) -> o.HermitVigilSeconds = v, o -> o.HermitVigilSeconds).add()
            .append(new KeyedCodec<>("Quest-Hermit-Reward-Qi", Codec.FLOAT), (o, v) -> o.HermitRewardQi = v, o -> o.HermitRewardQi).add()
            .append(new KeyedCodec<>("Quest-Hermit-Reward-Technique-Id", Codec.STRING), (o, v) -> o.HermitRewardTechniqueId = v, o -> o.HermitRewardTechniqueId).add()
            .append(new KeyedCodec<>("Quest-Hermit-Fallback-Manual-Id", Codec.STRING), (o, v) -> o.HermitFallbackManualId = v, o -> o.HermitFallbackManualId).add()
            .append(new KeyedCodec<>("Quest-Hermit-Fallback-Qi", Codec.FLOAT), (o, v) -> o.HermitFallbackQi = v, o -> o.HermitFallbackQi).add()
            .append(new KeyedCodec<>("Description-Hermit", Codec.STRING), (o, v) -> o.HermitDesc = v, o -> o.HermitDesc).add()

            // Ferry Warden chain
            .append(new KeyedCodec<>("Quest-Ferry-Enabled", Codec.BOOLEAN), (o, v) -> o.FerryEnabled = v, o -> o.FerryEnabled).add()
            .append(new KeyedCodec<>("Quest-Ferry-Min-Realm-Ordinal", Codec.INTEGER), (o, v) -> o.FerryMinRealmOrdinal = v, o -> o.FerryMinRealmOrdinal).add()
            .append(new KeyedCodec<>("Quest-Ferry-Cooldown-Hours", Codec.FLOAT), (o, v) -> o.FerryCooldownHours = v, o -> o.FerryCooldownHours).add()
            .append(new KeyedCodec<>("Quest-Ferry-Fare-Stones", Codec.INTEGER), (o, v) -> o.FerryFareStones = v, o -> o.FerryFareStones).add()
            .append(new KeyedCodec<>("Quest-Ferry-Kill-Count", Codec.INTEGER), (o, v) -> o.FerryKillCount = v, o -> o.FerryKillCount).add()
            .append(new KeyedCodec<>("Quest-Ferry-Kill-Role-Prefix", Codec.STRING), (o, v) -> o.FerryKillRolePrefix = v, o -> o.FerryKillRolePrefix).add()
            .append(new KeyedCodec<>("Quest-Ferry-Reward-Stones", Codec.INTEGER), (o, v) -> o.FerryRewardStones = v, o -> o.FerryRewardStones).add()
            .append(new KeyedCodec<>("Quest-Ferry-Reward-Qi", Codec.FLOAT), (o, v) -> o.FerryRewardQi = v, o -> o.FerryRewardQi).add()
            .append(new KeyedCodec<>("Quest-Ferry-Reward-Manual-Chance", Codec.FLOAT), (o, v) -> o.FerryRewardManualChance = v, o -> o.FerryRewardManualChance).add()
            .append(new KeyedCodec<>("Description-Ferry", Codec.STRING), (o, v) -> o.FerryDesc = v, o -> o.FerryDesc).add()

            // Warden chain
            .append(new KeyedCodec<>("Quest-Warden-Enabled", Codec.BOOLEAN), (o, v) -> o.WardenEnabled = v, o -> o.WardenEnabled).add()
            .append(new KeyedCodec<>("Quest-Warden-Min-Realm-Ordinal", Codec.INTEGER), (o, v) -> o.WardenMinRealmOrdinal = v, o -> o.WardenMinRealmOrdinal).add()
            .append(new KeyedCodec<>("Quest-Warden-Paper-Count", Codec.INTEGER), (o, v) -> o.WardenPaperCount = v, o -> o.WardenPaperCount).add()
            .append(new KeyedCodec<>("Quest-Warden-Ink-Count", Codec.INTEGER), (o, v) -> o.WardenInkCount = v, o -> o.WardenInkCount).add()
            .append(new KeyedCodec<>("Quest-Warden-Site-Min-Distance-Blocks", Codec.INTEGER), (o, v) -> o.WardenSiteMinDistanceBlocks = v, o -> o.WardenSiteMinDistanceBlocks).add()
            .append(new KeyedCodec<>("Quest-Warden-Site-Max-Distance-Blocks", Codec.INTEGER), (o, v) -> o.WardenSiteMaxDistanceBlocks = v, o -> o.WardenSiteMaxDistanceBlocks).add()
            .append(new KeyedCodec<>("Quest-Warden-Site-Arrive-Radius-Blocks", Codec.INTEGER), (o, v) -> o.WardenSiteArriveRadiusBlocks = v, o -> o.WardenSiteArriveRadiusBlocks).add()
            .append(new KeyedCodec<>("Quest-Warden-Vigil-Seconds", Codec.FLOAT), (o, v) -> o.WardenVigilSeconds = v, o -> o.WardenVigilSeconds).add()
            .append(new KeyedCodec<>("Quest-Warden-Reward-Qi", Codec.FLOAT), (o, v) -> o.WardenRewardQi = v, o -> o.WardenRewardQi).add()
            .append(new KeyedCodec<>("Description-Warden", Codec.STRING), (o, v) -> o.WardenDesc = v, o -> o.WardenDesc).add()
            .build();

    // META Stuff
    private String ConfigNameDefault = "Quest Config";
    /**
     * This initializer can read ConfigNameDefault only because that field is declared above it;
     * Java rejects forward references in field initializers.
     */
    private String ConfigName = ConfigNameDefault;

    /**
     * This is the version the current code expects. ifConfigUpdate raises any lower stored
     * ConfigVersion to it.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * Decoding stores whatever the " " key holds here, but encoding never reads this field.
     */
    private String Space = " ";

    /**
     * This is the master flag for the quest system. The per-chain flags below are separate fields,
     * and this class does not combine them.
     */
    private boolean QuestsEnabled = true;
    /**
     * Interval and duration use different units, hours and minutes. With the defaults, a visit
     * window recurs every 6 hours and lasts 30 minutes.
     */
    private float GiverVisitIntervalHours = 6.0f;
    private float GiverVisitDurationMinutes = 30.0f;
    /**
     * The min and max radii are in chunks, and the setters do not check that min stays at or below
     * max. The defaults give a band of 3 to 10 chunks.
     */
    private int GiverAnchorMinRadiusChunks = 3;
    private int GiverAnchorMaxRadiusChunks = 10;
    /**
     * The default of 1 allows one live giver per world at a time, according to the name and the
     * general description.
     */
    private int GiverMaxConcurrentPerWorld = 1;
    private int GiverInteractRadiusBlocks = 8;
    /**
     * These description strings have no getters or setters. They exist only to be written into the
     * config file as documentation, and ifConfigUpdate restores them whenever the stored text
     * differs.
     */
    private String GeneralDescDefault = "Quests-Enabled is the master switch for the whole wandering-NPC quest system. "
            + "Quest-Giver-Visit-Interval-Hours/Visit-Duration-Minutes control how often a giver's visit window recurs "
            + "and how long it stays open once it does. Quest-Giver-Anchor-Min/Max-Radius-Chunks bound how far from its "
            + "anchor point a giver may roam. Quest-Giver-Max-Concurrent-Per-World caps how many giver NPCs may be live "
            + "in a world at once, and Quest-Giver-Interact-Radius-Blocks is how close a player must stand to interact with one.";
    /**
     * This starts equal to the default. A differing value can come only from the codec's setter
     * during decode.
     */
    private String GeneralDesc = GeneralDescDefault;

    private boolean HermitEnabled = true;
    /**
     * Realm floors are stored as int ordinals, not enum names. The default therefore depends on
     * CultivationRealm's declaration order, and reordering that enum shifts what a stored number
     * means.
     */
    private int HermitMinRealmOrdinal = CultivationRealm.QI_CONDENSATION.ordinal();
    private int HermitHerbCount = 12;
    private int HermitSunpetalCount = 6;
    private float HermitVigilSeconds = 90.0f;
    private float HermitRewardQi = 400.0f;
    /**
     * This technique id and the fallback manual id are plain strings. This class does not check
     * them against any registry.
     */
    private String HermitRewardTechniqueId = "qi_barrier";
    /**
     * The fallback item id and the fallback Qi amount form the alternative payout that the Hermit
     * description pairs with the technique reward.
     */
    private String HermitFallbackManualId = "Cultivation_Manual_Tattered";
    private float HermitFallbackQi = 250.0f;
    private String HermitDescDefault = "Quest-Hermit-Enabled toggles the Ash-Robed Hermit chain on its own, independent "
            + "of Quests-Enabled. Quest-Hermit-Min-Realm-Ordinal is the CultivationRealm floor a player must have reached "
            + "to be offered it. Quest-Hermit-Herb-Count/Sunpetal-Count are how many of each material the hermit asks for; "
            + "Quest-Hermit-Vigil-Seconds is how long the final sit-and-wait step takes. Quest-Hermit-Reward-Qi and "
            + "Quest-Hermit-Reward-Technique-Id are the normal payout; if the player already knows that technique, "
            + "Quest-Hermit-Fallback-Manual-Id and Quest-Hermit-Fallback-Qi are paid instead.";
    private String HermitDesc = HermitDescDefault;

    private boolean FerryEnabled = true;
    /**
     * This uses the same ordinal encoding as HermitMinRealmOrdinal, with the same QI_CONDENSATION
     * default, so both chains share one realm floor unless the file changes it.
     */
    private int FerryMinRealmOrdinal = CultivationRealm.QI_CONDENSATION.ordinal();
    /**
     * This value is in hours. With the default of 48, a finished Ferry run waits two days of the
     * clock that the quest code measures against.
     */
    private float FerryCooldownHours = 48.0f;
    private int FerryFareStones = 30;
    private int FerryKillCount = 8;
    /**
     * This is matched as a role-name prefix according to its key and description. Any role whose
     * id starts with this text counts toward FerryKillCount.
     */
    private String FerryKillRolePrefix = "Cultivation_Corrupted_";
    private int FerryRewardStones = 60;
    private float FerryRewardQi = 300.0f;
    /**
     * The Ferry description gives this a 0-1 range. The default of 1.0 sits at the top of that
     * range, and the setter accepts any float without clamping.
     */
    private float FerryRewardManualChance = 1.0f;
    private String FerryDescDefault = "Quest-Ferry-Enabled toggles the Ferry Warden chain on its own. "
            + "Quest-Ferry-Min-Realm-Ordinal is the CultivationRealm floor to be offered it, and Quest-Ferry-Cooldown-Hours is "
            + "how long an account must wait before it may be offered again after finishing a run (this chain is repeatable, "
            + "unlike the Hermit's). Quest-Ferry-Fare-Stones is what the player pays up front; Quest-Ferry-Kill-Count "
            + "corrupted beasts matching Quest-Ferry-Kill-Role-Prefix must then be landed. Quest-Ferry-Reward-Stones/Reward-Qi "
            + "is the payout, and Quest-Ferry-Reward-Manual-Chance (0-1) is the odds a manual is also included.";
    private String FerryDesc = FerryDescDefault;

    private boolean WardenEnabled = true;
    /**
     * The Warden floor defaults to BODY_REFINEMENT, while the other two chains default to
     * QI_CONDENSATION.
     */
    private int WardenMinRealmOrdinal = CultivationRealm.BODY_REFINEMENT.ordinal();
    private int WardenPaperCount = 3;
    private int WardenInkCount = 1;
    /**
     * Site distance is in blocks, not chunks like the giver anchor radius. The defaults give a 200
     * to 400 block band, and nothing here checks that min stays at or below max.
     */
    private int WardenSiteMinDistanceBlocks = 200;
    private int WardenSiteMaxDistanceBlocks = 400;
    /**
     * This arrival radius is in blocks. With the default of 12, a player must come within 12
     * blocks of the rolled site, measured the way the Warden description states.
     */
    private int WardenSiteArriveRadiusBlocks = 12;
    private float WardenVigilSeconds = 60.0f;
    private float WardenRewardQi = 500.0f;
    /**
     * Like the other description defaults, this text is written to the file and restored by
     * ifConfigUpdate, so edits to it in the file do not persist.
     */
    private String WardenDescDefault = "Quest-Warden-Enabled toggles the Warden chain on its own. Quest-Warden-Min-Realm-Ordinal "
            + "is deliberately Body Refinement - this chain carries no meaningful realm floor of its own. Quest-Warden-Paper-Count/"
            + "Ink-Count are the materials handed over up front. Quest-Warden-Site-Min/Max-Distance-Blocks bound how far from the "
            + "giver the chain's site is rolled, and Quest-Warden-Site-Arrive-Radius-Blocks is how close the player must get to it "
            + "(a horizontal-only check - see QuestProgress's SiteZ javadoc). Quest-Warden-Vigil-Seconds is the final sit-and-wait "
            + "step at the site, and Quest-Warden-Reward-Qi is the payout.";
    private String WardenDesc = WardenDescDefault;

    /**
     * Reconciles a freshly decoded config with the built-in metadata and descriptions. It leaves
     * the quest settings untouched, so values a user tuned in the file survive. It returns true if
     * at least one field was overwritten, which tells the caller the in-memory copy now differs
     * from what was read.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        // The comparison ignores case. A stored "quest config" is treated as matching and kept as
        // written, while any other name is replaced with the default.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) { configUpdated = true; ConfigName = ConfigNameDefault; }
        // The version only moves upward. For example, a stored 0 becomes 1 and the method returns
        // true, while a stored 2 stays 2 and this check changes nothing.
        if (ConfigVersionDefault > ConfigVersion) { configUpdated = true; ConfigVersion = ConfigVersionDefault; }
        // The four description checks also ignore case. Text that differs only in letter case is
        // left alone, and any other difference restores the default.
        if (!GeneralDesc.equalsIgnoreCase(GeneralDescDefault)) { configUpdated = true; GeneralDesc = GeneralDescDefault; }
        if (!HermitDesc.equalsIgnoreCase(HermitDescDefault)) { configUpdated = true; HermitDesc = HermitDescDefault; }
        if (!FerryDesc.equalsIgnoreCase(FerryDescDefault)) { configUpdated = true; FerryDesc = FerryDescDefault; }
        if (!WardenDesc.equalsIgnoreCase(WardenDescDefault)) { configUpdated = true; WardenDesc = WardenDescDefault; }
        // The result is true if any of the six checks fired, whichever one it was.
        return configUpdated;
    }

    // General
    public boolean isQuestsEnabled() { return QuestsEnabled; }
    /**
     * The accessors below read and write the fields directly. They do no validation, clamping or
     * change signalling, so callers must keep ranges such as min at or below max themselves.
     */
    public void setQuestsEnabled(boolean value) { QuestsEnabled = value; }
    public float getGiverVisitIntervalHours() { return GiverVisitIntervalHours; }
    public void setGiverVisitIntervalHours(float value) { GiverVisitIntervalHours = value; }
    public float getGiverVisitDurationMinutes() { return GiverVisitDurationMinutes; }
    public void setGiverVisitDurationMinutes(float value) { GiverVisitDurationMinutes = value; }
    public int getGiverAnchorMinRadiusChunks() { return GiverAnchorMinRadiusChunks; }
    /**
     * Setting the max below GiverAnchorMinRadiusChunks is accepted as is.
     */
    public void setGiverAnchorMinRadiusChunks(int value) { GiverAnchorMinRadiusChunks = value; }
    public int getGiverAnchorMaxRadiusChunks() { return GiverAnchorMaxRadiusChunks; }
    public void setGiverAnchorMaxRadiusChunks(int value) { GiverAnchorMaxRadiusChunks = value; }
    public int getGiverMaxConcurrentPerWorld() { return GiverMaxConcurrentPerWorld; }
    public void setGiverMaxConcurrentPerWorld(int value) { GiverMaxConcurrentPerWorld = value; }
    public int getGiverInteractRadiusBlocks() { return GiverInteractRadiusBlocks; }
    public void setGiverInteractRadiusBlocks(int value) { GiverInteractRadiusBlocks = value; }

    // Hermit
    public boolean isHermitEnabled() { return HermitEnabled; }
    public void setHermitEnabled(boolean value) { HermitEnabled = value; }
    public int getHermitMinRealmOrdinal() { return HermitMinRealmOrdinal; }
    /**
     * The setter takes a raw ordinal. To set it from an enum constant, pass that constant's
     * ordinal(), as the field default does.
     */
    public void setHermitMinRealmOrdinal(int value) { HermitMinRealmOrdinal = value; }
    public int getHermitHerbCount() { return HermitHerbCount; }
    public void setHermitHerbCount(int value) { HermitHerbCount = value; }
    public int getHermitSunpetalCount() { return HermitSunpetalCount; }
    public void setHermitSunpetalCount(int value) { HermitSunpetalCount = value; }
    public float getHermitVigilSeconds() { return HermitVigilSeconds; }
    public void setHermitVigilSeconds(float value) { HermitVigilSeconds = value; }
    public float getHermitRewardQi() { return HermitRewardQi; }
    public void setHermitRewardQi(float value) { HermitRewardQi = value; }
    public String getHermitRewardTechniqueId() { return HermitRewardTechniqueId; }
    /**
     * A null or blank id is stored as given. This class does not check ids.
     */
    public void setHermitRewardTechniqueId(String value) { HermitRewardTechniqueId = value; }
    public String getHermitFallbackManualId() { return HermitFallbackManualId; }
    public void setHermitFallbackManualId(String value) { HermitFallbackManualId = value; }
    public float getHermitFallbackQi() { return HermitFallbackQi; }
    public void setHermitFallbackQi(float value) { HermitFallbackQi = value; }

    // Ferry
    public boolean isFerryEnabled() { return FerryEnabled; }
    public void setFerryEnabled(boolean value) { FerryEnabled = value; }
    public int getFerryMinRealmOrdinal() { return FerryMinRealmOrdinal; }
    /**
     * This shares the ordinal encoding described for the Hermit floor.
     */
    public void setFerryMinRealmOrdinal(int value) { FerryMinRealmOrdinal = value; }
    public float getFerryCooldownHours() { return FerryCooldownHours; }
    public void setFerryCooldownHours(float value) { FerryCooldownHours = value; }
    public int getFerryFareStones() { return FerryFareStones; }
    public void setFerryFareStones(int value) { FerryFareStones = value; }
    public int getFerryKillCount() { return FerryKillCount; }
    public void setFerryKillCount(int value) { FerryKillCount = value; }
    public String getFerryKillRolePrefix() { return FerryKillRolePrefix; }
    /**
     * Changing this prefix changes which roles count toward FerryKillCount in the code that
     * matches against it.
     */
    public void setFerryKillRolePrefix(String value) { FerryKillRolePrefix = value; }
    public int getFerryRewardStones() { return FerryRewardStones; }
    public void setFerryRewardStones(int value) { FerryRewardStones = value; }
    public float getFerryRewardQi() { return FerryRewardQi; }
    public void setFerryRewardQi(float value) { FerryRewardQi = value; }
    public float getFerryRewardManualChance() { return FerryRewardManualChance; }
    /**
     * This stores the chance as given. Values outside 0-1 are not clamped here.
     */
    public void setFerryRewardManualChance(float value) { FerryRewardManualChance = value; }

    // Warden
    public boolean isWardenEnabled() { return WardenEnabled; }
    public void setWardenEnabled(boolean value) { WardenEnabled = value; }
    public int getWardenMinRealmOrdinal() { return WardenMinRealmOrdinal; }
    /**
     * This uses the same raw-ordinal convention as the other realm floors.
     */
    public void setWardenMinRealmOrdinal(int value) { WardenMinRealmOrdinal = value; }
    public int getWardenPaperCount() { return WardenPaperCount; }
    public void setWardenPaperCount(int value) { WardenPaperCount = value; }
    public int getWardenInkCount() { return WardenInkCount; }
    public void setWardenInkCount(int value) { WardenInkCount = value; }
    public int getWardenSiteMinDistanceBlocks() { return WardenSiteMinDistanceBlocks; }
    public void setWardenSiteMinDistanceBlocks(int value) { WardenSiteMinDistanceBlocks = value; }
    public int getWardenSiteMaxDistanceBlocks() { return WardenSiteMaxDistanceBlocks; }
    /**
     * Nothing here checks this against WardenSiteMinDistanceBlocks. A max below the min is stored
     * as given.
     */
    public void setWardenSiteMaxDistanceBlocks(int value) { WardenSiteMaxDistanceBlocks = value; }
    public int getWardenSiteArriveRadiusBlocks() { return WardenSiteArriveRadiusBlocks; }
    public void setWardenSiteArriveRadiusBlocks(int value) { WardenSiteArriveRadiusBlocks = value; }
    public float getWardenVigilSeconds() { return WardenVigilSeconds; }
    public void setWardenVigilSeconds(float value) { WardenVigilSeconds = value; }
    public float getWardenRewardQi() { return WardenRewardQi; }
    /**
     * This is the last accessor pair. No accessor exists for the metadata or description fields,
     * which change only through decoding and ifConfigUpdate.
     */
    public void setWardenRewardQi(float value) { WardenRewardQi = value; }
}
