/*
 * Holds the tunable settings of the party dungeon, together with the codec that reads them from a
 * keyed config document and writes them back. Decoding builds a fresh DungeonConfig through the
 * no-argument constructor, so every field starts at its initializer value. Each key found in the
 * document then overwrites one field through its setter lambda, and keys missing from the document
 * leave that initial value in place. Encoding reads each field back out through the matching
 * getter lambda. After loading, ifConfigUpdate brings the name, the version and the description
 * texts up to the compiled-in defaults and reports whether it changed anything, while the getters
 * and setters expose the gameplay values to callers.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Instances are plain mutable holders. Each setter stores its argument as given, and no value is
 * range-checked or cross-checked here, so a Dungeon-Party-Min-Size larger than
 * Dungeon-Party-Max-Size is kept and saved exactly as written.
 */
public class DungeonConfig {

    /**
     * Each append pairs a document key and its value codec with a setter lambda, used on decode,
     * and a getter lambda, used on encode; add() closes the entry and build() produces the
     * finished codec. The key strings are the names stored in the file. Renaming a key makes
     * existing files load that setting at its initializer default and write it under the new name.
     * Integer and float values arrive as boxed Integer or Float and are unboxed into the primitive
     * fields.
     */
    public static final BuilderCodec<DungeonConfig> CODEC = BuilderCodec.builder(DungeonConfig.class, DungeonConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (DungeonConfig config, String value) -> config.ConfigName = value, (DungeonConfig config) -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (DungeonConfig config, Integer value) -> config.ConfigVersion = value, (DungeonConfig config) -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (DungeonConfig config, String value) -> config.Space = value, (DungeonConfig config) -> " ").add()

            .append(new KeyedCodec<>("Dungeon-Enabled", Codec.BOOLEAN), (DungeonConfig config, Boolean value) -> config.DungeonEnabled = value, (DungeonConfig config) -> config.DungeonEnabled).add()
            .append(new KeyedCodec<>("Description-General", Codec.STRING), (DungeonConfig config, String value) -> config.GeneralDesc = value, (DungeonConfig config) -> config.GeneralDesc).add()

            .append(new KeyedCodec<>("Dungeon-Instance-Name", Codec.STRING), (DungeonConfig config, String value) -> config.InstanceName = value, (DungeonConfig config) -> config.InstanceName).add()
            .append(new KeyedCodec<>("Dungeon-Entrance-World", Codec.STRING), (DungeonConfig config, String value) -> config.EntranceWorld = value, (DungeonConfig config) -> config.EntranceWorld).add()
            .append(new KeyedCodec<>("Dungeon-Entrance-X", Codec.FLOAT), (DungeonConfig config, Float value) -> config.EntranceX = value, (DungeonConfig config) -> config.EntranceX).add()
            .append(new KeyedCodec<>("Dungeon-Entrance-Y", Codec.FLOAT), (DungeonConfig config, Float value) -> config.EntranceY = value, (DungeonConfig config) -> config.EntranceY).add()
            .append(new KeyedCodec<>("Dungeon-Entrance-Z", Codec.FLOAT), (DungeonConfig config, Float value) -> config.EntranceZ = value, (DungeonConfig config) -> config.EntranceZ).add()
            .append(new KeyedCodec<>("Dungeon-Entrance-Radius-Blocks", Codec.FLOAT), (DungeonConfig config, Float value) -> config.EntranceRadiusBlocks = value, (DungeonConfig config) -> config.EntranceRadiusBlocks).add()
            .append(new KeyedCodec<>("Description-Entry", Codec.STRING), (DungeonConfig config, String value) -> config.EntryDesc = value, (DungeonConfig config) -> config.EntryDesc).add()

            .append(new KeyedCodec<>("Dungeon-Party-Min-Size", Codec.INTEGER), (DungeonConfig config, Integer value) -> config.PartyMinSize = value, (DungeonConfig config) -> config.PartyMinSize).add()
            .append(new KeyedCodec<>("Dungeon-Party-Max-Size", Codec.INTEGER), (DungeonConfig config, Integer value) -> config.PartyMaxSize = value, (DungeonConfig config) -> config.PartyMaxSize).add()

            .append(new KeyedCodec<>("Dungeon-Boss-Role-Id", Codec.STRING), (DungeonConfig config, String value) -> config.BossRoleId = value, (DungeonConfig config) -> config.BossRoleId).add()
            .append(new KeyedCodec<>("Dungeon-Boss-Max-Health", Codec.FLOAT), (DungeonConfig config, Float value) -> config.BossMaxHealth = value, (DungeonConfig config) -> config.BossMaxHealth).add()
            .append(new KeyedCodec<>("Dungeon-Boss-Spawn-X", Codec.FLOAT), (DungeonConfig config, Float value) -> config.BossSpawnX = value, (DungeonConfig config) -> config.BossSpawnX).add()
            .append(new KeyedCodec<>("Dungeon-Boss-Spawn-Y", Codec.FLOAT), (DungeonConfig config, Float value) -> config.BossSpawnY = value, (DungeonConfig config) -> config.BossSpawnY).add()
            .append(new KeyedCodec<>("Dungeon-Boss-Spawn-Z", Codec.FLOAT), (DungeonConfig config, Float value) -> config.BossSpawnZ = value, (DungeonConfig config) -> config.BossSpawnZ).add()
            .append(new KeyedCodec<>("Description-Boss", Codec.STRING), (DungeonConfig config, String value) -> config.BossDesc = value, (DungeonConfig config) -> config.BossDesc).add()

            .append(new KeyedCodec<>("Dungeon-Boss-Phase2-Threshold", Codec.FLOAT), (DungeonConfig config, Float value) -> config.Phase2Threshold = value, (DungeonConfig config) -> config.Phase2Threshold).add()
            .append(new KeyedCodec<>("Dungeon-Boss-Phase3-Threshold", Codec.FLOAT), (DungeonConfig config, Float value) -> config.Phase3Threshold = value, (DungeonConfig config) -> config.Phase3Threshold).add()
            .append(new KeyedCodec<>("Description-Phases", Codec.STRING), (DungeonConfig config, String value) -> config.PhasesDesc = value, (DungeonConfig config) -> config.PhasesDesc).add()

            .append(new KeyedCodec<>("Dungeon-Hazard-Damage", Codec.FLOAT), (DungeonConfig config, Float value) -> config.HazardDamage = value, (DungeonConfig config) -> config.HazardDamage).add()
            .append(new KeyedCodec<>("Dungeon-Hazard-Radius-Blocks", Codec.FLOAT), (DungeonConfig config, Float value) -> config.HazardRadiusBlocks = value, (DungeonConfig config) -> config.HazardRadiusBlocks).add()
            .append(new KeyedCodec<>("Dungeon-Hazard-Interval-Seconds", Codec.FLOAT), (DungeonConfig config, Float value) -> config.HazardIntervalSeconds = value, (DungeonConfig config) -> config.HazardIntervalSeconds).add()
            .append(new KeyedCodec<>("Dungeon-Hazard-Warning-Seconds", Codec.FLOAT), (DungeonConfig config, Float value) -> config.HazardWarningSeconds = value, (DungeonConfig config) -> config.HazardWarningSeconds).add()
            .append(new KeyedCodec<>("Description-Hazard", Codec.STRING), (DungeonConfig config, String value) -> config.HazardDesc = value, (DungeonConfig config) -> config.HazardDesc).add()

            .append(new KeyedCodec<>("Dungeon-Enrage-Brace-Damage", Codec.FLOAT), (DungeonConfig config, Float value) -> config.EnrageBraceDamage = value, (DungeonConfig config) -> config.EnrageBraceDamage).add()
            .append(new KeyedCodec<>("Dungeon-Enrage-Brace-Radius-Blocks", Codec.FLOAT), (DungeonConfig config, Float value) -> config.EnrageBraceRadiusBlocks = value, (DungeonConfig config) -> config.EnrageBraceRadiusBlocks).add()
            .append(new KeyedCodec<>("Dungeon-Enrage-Brace-Interval-Seconds", Codec.FLOAT), (DungeonConfig config, Float value) -> config.EnrageBraceIntervalSeconds = value, (DungeonConfig config) -> config.EnrageBraceIntervalSeconds).add()
            .append(new KeyedCodec<>("Dungeon-Enrage-Brace-Warning-Seconds", Codec.FLOAT), (DungeonConfig config, Float value) -> config.EnrageBraceWarningSeconds = value, (DungeonConfig config) -> config.EnrageBraceWarningSeconds).add()
            .append(new KeyedCodec<>("Dungeon-Enrage-Speed-Effect-Id", Codec.STRING), (DungeonConfig config, String value) -> config.EnrageSpeedEffectId = value, (DungeonConfig config) -> config.EnrageSpeedEffectId).add()
            .append(new KeyedCodec<>("Description-Enrage", Codec.STRING), (DungeonConfig config, String value) -> config.EnrageDesc = value, (DungeonConfig config) -> config.EnrageDesc).add()

            .append(new KeyedCodec<>("Dungeon-Timeout-Minutes", Codec.FLOAT), (DungeonConfig config, Float value) -> config.TimeoutMinutes = value, (DungeonConfig config) -> config.TimeoutMinutes).add()
            .append(new KeyedCodec<>("Dungeon-Reward-Contribution-Tiers", Codec.STRING), (DungeonConfig config, String value) -> config.RewardContributionTiers = value, (DungeonConfig config) -> config.RewardContributionTiers).add()
            .append(new KeyedCodec<>("Description-Rewards", Codec.STRING), (DungeonConfig config, String value) -> config.RewardsDesc = value, (DungeonConfig config) -> config.RewardsDesc).add()

            .build();

    /**
     * ConfigNameDefault and the other *Default fields have no codec entries, so decoding never
     * touches them and they keep the values written here; ifConfigUpdate compares the decoded
     * fields against them.
     */
    private String ConfigNameDefault = "Dungeon Config";
    /**
     * This initializer reads ConfigNameDefault, so that field must stay declared above it. Java
     * runs field initializers in textual order and rejects a simple-name read of a field declared
     * further down.
     */
    private String ConfigName = ConfigNameDefault;
    /**
     * The version current for this class. ifConfigUpdate only raises a stored version to this
     * value and never lowers one: a file carrying ConfigVersion 1 is moved to 2, while a file
     * carrying 3 keeps 3.
     */
    private final int ConfigVersionDefault = 2;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * Filled from the " " key on decode. The codec's getter for that key returns the literal " "
     * rather than this field, so encoding always writes a single space whatever was read.
     */
    private String Space = " ";

    /**
     * A document without the Dungeon-Enabled key leaves this true, because decoding starts from
     * these initializers.
     */
    private boolean DungeonEnabled = true;
    /**
     * The description strings are written to the document next to the settings they describe, but
     * ifConfigUpdate resets them whenever the decoded text differs from these defaults. Edits made
     * to them in the file therefore do not last, and rewording a default here replaces the old
     * text in existing files once ifConfigUpdate runs and the result is saved.
     */
    private String GeneralDescDefault = "Dungeon-Enabled is the master switch for the whole party Dungeon/Raid system (The Sunken Foundry).";
    private String GeneralDesc = GeneralDescDefault;

    // Dungeon-Instance-Name is the asset under Server/Instances the party is copied into. Dungeon-Entrance-World/-X/-Y/-Z/-Radius-Blocks is the physical gate every party member must stand within before the leader can start a run.
    private String InstanceName = "Cultivation/SunkenFoundry";
    private String EntranceWorld = "";
    /**
     * Entrance coordinates are stored as unrounded floats, so a fractional value such as 12.5
     * survives a load and save unchanged.
     */
    private float EntranceX = 0.0f;
    private float EntranceY = 64.0f;
    private float EntranceZ = 0.0f;
    private float EntranceRadiusBlocks = 6.0f;
    private String EntryDescDefault = "Dungeon-Instance-Name is the asset under Server/Instances the party is copied into. Dungeon-Entrance-World/-X/-Y/-Z/-Radius-Blocks is the physical gate every party member must stand within before the leader can start a run.";
    private String EntryDesc = EntryDescDefault;

    /**
     * Defaults allow parties from 1 up to 4 members. Neither bound is compared with the other in
     * this class.
     */
    private int PartyMinSize = 1;
    private int PartyMaxSize = 4;

    // Dungeon-Boss-Role-Id is the NPCRole spawned as the Foundry Warden - a PLACEHOLDER name that must match whatever the asset slice ships exactly. Dungeon-Boss-Max-Health is its health pool. Dungeon-Boss-Spawn-X/-Y/-Z are LOCAL coordinates within the instance world (not the overworld entrance).
    private String BossRoleId = "Cultivation_Dungeon_FoundryWarden";
    /**
     * Taken with the default thresholds below, 0.75 × 6000 puts the phase 2 point at 4500 HP and
     * 0.40 × 6000 puts the phase 3 point at 2400 HP. Changing this value moves both points,
     * because the thresholds are stored as fractions rather than as absolute health.
     */
    private float BossMaxHealth = 6000.0f;
    /**
     * The spawn defaults carry .5 fractions, so X 0.5 and Z 48.5 lie halfway between whole-number
     * coordinates, unlike the whole-number entrance defaults above.
     */
    private float BossSpawnX = 0.5f;
    private float BossSpawnY = 64.5f;
    private float BossSpawnZ = 48.5f;
    private String BossDescDefault = "Dungeon-Boss-Role-Id is the NPCRole spawned as the Foundry Warden - a PLACEHOLDER name that must match whatever the asset slice ships exactly. Dungeon-Boss-Max-Health is its health pool. Dungeon-Boss-Spawn-X/-Y/-Z are LOCAL coordinates within the instance world (not the overworld entrance).";
    private String BossDesc = BossDescDefault;

    // Dungeon-Boss-Phase2/3-Threshold are FALLING HP fractions (of max health) at which the Foundry Warden advances a phase - Phase 1 is melee/slam only (native NPC combat AI), Phase 2 adds the molten-floor hazard, Phase 3 adds the enrage brace attack. Each phase is entered exactly once, in order, and never reverts even if the boss is somehow healed.
    private float Phase2Threshold = 0.75f;
    /**
     * With the defaults the two fractions fall in order, 0.75 before 0.40. Nothing here enforces
     * that order if either value is edited in the file or set through a setter.
     */
    private float Phase3Threshold = 0.40f;
    private String PhasesDescDefault = "Dungeon-Boss-Phase2/3-Threshold are FALLING HP fractions (of max health) at which the Foundry Warden advances a phase - Phase 1 is melee/slam only (native NPC combat AI), Phase 2 adds the molten-floor hazard, Phase 3 adds the enrage brace attack. Each phase is entered exactly once, in order, and never reverts even if the boss is somehow healed.";
    private String PhasesDesc = PhasesDescDefault;

    /**
     * The hazard group and the enrage-brace group below share the same four-part shape: damage,
     * radius in blocks, interval in seconds and warning in seconds. Each group has its own fields
     * and keys. Compared with the hazard defaults, the brace defaults hit harder and wider (55
     * over 6 blocks against 14 over 4). They also repeat less often (9 s against 6 s) and give a
     * shorter warning (1.5 s against 2 s).
     */
    private float HazardDamage = 14.0f;
    private float HazardRadiusBlocks = 4.0f;
    private float HazardIntervalSeconds = 6.0f;
    private float HazardWarningSeconds = 2.0f;
    private String HazardDescDefault = "From Phase 2 onward, every Dungeon-Hazard-Interval-Seconds a molten-floor zone is telegraphed near the Foundry Warden and, Dungeon-Hazard-Warning-Seconds later, deals Dungeon-Hazard-Damage to every party member within Dungeon-Hazard-Radius-Blocks of it.";
    private String HazardDesc = HazardDescDefault;

    private float EnrageBraceDamage = 55.0f;
    private float EnrageBraceRadiusBlocks = 6.0f;
    private float EnrageBraceIntervalSeconds = 9.0f;
    private float EnrageBraceWarningSeconds = 1.5f;
    // Dungeon-Enrage-Speed-Effect-Id is the EntityEffect applied once on Phase 3 entry that gives the Foundry Warden a real movement-speed boost.
    private String EnrageSpeedEffectId = "Cultivation_DungeonBoss_FoundryWarden_Enrage";
    private String EnrageDescDefault = "From Phase 3 onward, every Dungeon-Enrage-Brace-Interval-Seconds the Foundry Warden telegraphs a heavy brace hit (title + particle warning), then Dungeon-Enrage-Brace-Warning-Seconds later deals Dungeon-Enrage-Brace-Damage to every party member within Dungeon-Enrage-Brace-Radius-Blocks of it. Its native melee/slam attacks continue unchanged throughout every phase. Dungeon-Enrage-Speed-Effect-Id is the EntityEffect applied once on Phase 3 entry that gives the Foundry Warden a real movement-speed boost.";
    private String EnrageDesc = EnrageDescDefault;

    // Dungeon-Timeout-Minutes force-ends an abandoned/stuck run with no reward paid. Dungeon-Reward-Contribution-Tiers is a comma-separated list of threshold:reward pairs, ascending by threshold, paid in Spirit Stones per party member based on their own damage-contribution share once the Foundry Warden falls - see DungeonRewardData for the persisted pending-reward ledger a contributor who is offline at the moment of victory is paid from on next login.
    private float TimeoutMinutes = 25.0f;
    /**
     * Kept as raw text; this class does no parsing. The default is three comma-separated
     * threshold:reward pairs, and a malformed value is stored and written back exactly as read.
     */
    private String RewardContributionTiers = "50:15,200:40,500:80";
    private String RewardsDescDefault = "Dungeon-Timeout-Minutes force-ends an abandoned/stuck run with no reward paid. Dungeon-Reward-Contribution-Tiers is a comma-separated list of threshold:reward pairs, ascending by threshold, paid in Spirit Stones per party member based on their own damage-contribution share once the Foundry Warden falls - see DungeonRewardData for the persisted pending-reward ledger a contributor who is offline at the moment of victory is paid from on next login.";
    private String RewardsDesc = RewardsDescDefault;

    /**
     * Compares each maintained field with its default and replaces it when they differ. The
     * gameplay values are never examined or changed. Every check runs independently, so a single
     * call resets all stale fields at once rather than stopping at the first one. The result tells
     * the caller whether the in-memory object now differs from what was decoded.
     */
    public boolean ifConfigUpdate() {

        // Set by any branch that replaces a field and never cleared again, so it ends true if at
        // least one replacement happened.
        boolean configUpdated = false;

        // The comparison ignores case, so a stored name such as "dungeon config" counts as
        // matching and is kept as written.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // A strict greater-than, so equal and newer versions are left alone. Only the version
        // compare is one-directional; the name and description checks reset on any difference.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        // The seven description checks follow the same pattern. Like the name check, they use
        // equalsIgnoreCase, so text that differs only in letter case is not replaced and does not
        // set the flag.
        if (!GeneralDesc.equalsIgnoreCase(GeneralDescDefault)) {
            configUpdated = true;
            GeneralDesc = GeneralDescDefault;
        }
        if (!EntryDesc.equalsIgnoreCase(EntryDescDefault)) {
            configUpdated = true;
            EntryDesc = EntryDescDefault;
        }
        if (!BossDesc.equalsIgnoreCase(BossDescDefault)) {
            configUpdated = true;
            BossDesc = BossDescDefault;
        }
        if (!PhasesDesc.equalsIgnoreCase(PhasesDescDefault)) {
            configUpdated = true;
            PhasesDesc = PhasesDescDefault;
        }
        if (!HazardDesc.equalsIgnoreCase(HazardDescDefault)) {
            configUpdated = true;
            HazardDesc = HazardDescDefault;
        }
        if (!EnrageDesc.equalsIgnoreCase(EnrageDescDefault)) {
            configUpdated = true;
            EnrageDesc = EnrageDescDefault;
        }
        if (!RewardsDesc.equalsIgnoreCase(RewardsDescDefault)) {
            configUpdated = true;
            RewardsDesc = RewardsDescDefault;
        }

        // True means the name, the version or at least one of the seven descriptions was replaced.
        // Unchanged gameplay values alone always yield false.
        return configUpdated;
    }

    /**
     * Returns the value decoded from Dungeon-Enabled, or true when that key was absent.
     */
    public boolean isDungeonEnabled() {
        return DungeonEnabled;
    }

    /**
     * Changes only this in-memory instance. The document keeps its old value until the object is
     * encoded through CODEC again, and a later decode overwrites whatever was set here.
     */
    public void setDungeonEnabled(boolean value) {
        this.DungeonEnabled = value;
    }

    public String getInstanceName() {
        return InstanceName;
    }

    public void setInstanceName(String value) {
        this.InstanceName = value;
    }

    public String getEntranceWorld() {
        return EntranceWorld;
    }

    public void setEntranceWorld(String value) {
        this.EntranceWorld = value;
    }

    public float getEntranceX() {
        return EntranceX;
    }

    public void setEntranceX(float value) {
        this.EntranceX = value;
    }

    public float getEntranceY() {
        return EntranceY;
    }

    public void setEntranceY(float value) {
        this.EntranceY = value;
    }

    public float getEntranceZ() {
        return EntranceZ;
    }

    public void setEntranceZ(float value) {
        this.EntranceZ = value;
    }

    public float getEntranceRadiusBlocks() {
        return EntranceRadiusBlocks;
    }

    public void setEntranceRadiusBlocks(float value) {
        this.EntranceRadiusBlocks = value;
    }

    /**
     * Returns the stored minimum as is; compare it with getPartyMaxSize yourself if the pair must
     * be consistent.
     */
    public int getPartyMinSize() {
        return PartyMinSize;
    }

    public void setPartyMinSize(int value) {
        this.PartyMinSize = value;
    }

    public int getPartyMaxSize() {
        return PartyMaxSize;
    }

    public void setPartyMaxSize(int value) {
        this.PartyMaxSize = value;
    }

    public String getBossRoleId() {
        return BossRoleId;
    }

    public void setBossRoleId(String value) {
        this.BossRoleId = value;
    }

    /**
     * The phase thresholds are fractions of this value. Doubling it to 12000 moves the default
     * phase 2 point to 9000 HP without any threshold being edited.
     */
    public float getBossMaxHealth() {
        return BossMaxHealth;
    }

    public void setBossMaxHealth(float value) {
        this.BossMaxHealth = value;
    }

    public float getBossSpawnX() {
        return BossSpawnX;
    }

    public void setBossSpawnX(float value) {
        this.BossSpawnX = value;
    }

    public float getBossSpawnY() {
        return BossSpawnY;
    }

    public void setBossSpawnY(float value) {
        this.BossSpawnY = value;
    }

    public float getBossSpawnZ() {
        return BossSpawnZ;
    }

    public void setBossSpawnZ(float value) {
        this.BossSpawnZ = value;
    }

    /**
     * Returns the fraction itself, for example 0.75, not an absolute health figure; multiply by
     * getBossMaxHealth to get HP.
     */
    public float getPhase2Threshold() {
        return Phase2Threshold;
    }

    public void setPhase2Threshold(float value) {
        this.Phase2Threshold = value;
    }

    public float getPhase3Threshold() {
        return Phase3Threshold;
    }

    public void setPhase3Threshold(float value) {
        this.Phase3Threshold = value;
    }

    public float getHazardDamage() {
        return HazardDamage;
    }

    public void setHazardDamage(float value) {
        this.HazardDamage = value;
    }

    public float getHazardRadiusBlocks() {
        return HazardRadiusBlocks;
    }

    public void setHazardRadiusBlocks(float value) {
        this.HazardRadiusBlocks = value;
    }

    /**
     * Returned in seconds as a float, so fractional intervals such as 1.5 are representable. Any
     * conversion to ticks or milliseconds is left to the caller.
     */
    public float getHazardIntervalSeconds() {
        return HazardIntervalSeconds;
    }

    public void setHazardIntervalSeconds(float value) {
        this.HazardIntervalSeconds = value;
    }

    public float getHazardWarningSeconds() {
        return HazardWarningSeconds;
    }

    public void setHazardWarningSeconds(float value) {
        this.HazardWarningSeconds = value;
    }

    public float getEnrageBraceDamage() {
        return EnrageBraceDamage;
    }

    public void setEnrageBraceDamage(float value) {
        this.EnrageBraceDamage = value;
    }

    public float getEnrageBraceRadiusBlocks() {
        return EnrageBraceRadiusBlocks;
    }

    public void setEnrageBraceRadiusBlocks(float value) {
        this.EnrageBraceRadiusBlocks = value;
    }

    public float getEnrageBraceIntervalSeconds() {
        return EnrageBraceIntervalSeconds;
    }

    public void setEnrageBraceIntervalSeconds(float value) {
        this.EnrageBraceIntervalSeconds = value;
    }

    public float getEnrageBraceWarningSeconds() {
        return EnrageBraceWarningSeconds;
    }

    public void setEnrageBraceWarningSeconds(float value) {
        this.EnrageBraceWarningSeconds = value;
    }

    public String getEnrageSpeedEffectId() {
        return EnrageSpeedEffectId;
    }

    public void setEnrageSpeedEffectId(String value) {
        this.EnrageSpeedEffectId = value;
    }

    /**
     * Returned in minutes as a float; the default 25.0 equals 1500 seconds once converted.
     */
    public float getTimeoutMinutes() {
        return TimeoutMinutes;
    }

    public void setTimeoutMinutes(float value) {
        this.TimeoutMinutes = value;
    }

    /**
     * Returns the unparsed tier text, such as the default 50:15,200:40,500:80. Splitting the pairs
     * and reading the numbers is left entirely to the caller.
     */
    public String getRewardContributionTiers() {
        return RewardContributionTiers;
    }

    public void setRewardContributionTiers(String value) {
        this.RewardContributionTiers = value;
    }
}
