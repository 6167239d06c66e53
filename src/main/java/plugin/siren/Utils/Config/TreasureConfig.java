/*
 * Holds the tunable settings for the treasure feature (detection and claim range, the site-rolling
 * schedule, and the per-tier limits and rewards for caches and vaults), each starting at a
 * built-in default. CODEC maps every field to a named key so an instance can be read from and
 * written to a config document. After loading, ifConfigUpdate puts the name, version and
 * description texts back to their defaults. It returns whether anything changed, so the caller can
 * tell that the stored copy differs from what this class would write. The getters and setters give
 * the rest of the plugin typed access to the tunables; ifConfigUpdate never touches them.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Mutable settings holder; the codec builds each instance through TreasureConfig::new, so every
 * field starts at the default written here before any decoded value is assigned through the
 * codec's setters.
 */
public class TreasureConfig {

    /**
     * Reference value for ConfigName; ifConfigUpdate copies it back into ConfigName whenever the
     * loaded name differs from it, ignoring case.
     */
    private String ConfigNameDefault = "Treasure Config";
    private String ConfigName = ConfigNameDefault;

    /**
     * Final, so a loaded file can never change the target version; ifConfigUpdate only raises
     * ConfigVersion up to this value and never lowers it.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * Backs the entry whose key is a single space; that entry's getter always returns the literal
     * " ", so whatever is stored here has no effect on encoded output.
     */
    private String Space = " ";

    private boolean TreasureEnabled = true;
    /**
     * Measured in chunks, not blocks, unlike ClaimRadiusBlocks below.
     */
    private int SenseDetectionRangeChunks = 16;
    /**
     * A float, so fractional radii such as 4.5 are kept as given.
     */
    private float ClaimRadiusBlocks = 5.0f;
    /**
     * Text shown under the Description-General key; it is paired with GeneralDesc, and
     * ifConfigUpdate restores GeneralDesc to this text if a loaded copy was edited.
     */
    private String GeneralDescDefault = "Treasure-Enabled is the master switch for both Treasure tiers (Buried Caches and Ruin Vaults). Sense-Detection-Range-Chunks is how far a PRECISE-stage Spirit Sense can pick up the nearest unclaimed site's direction and distance - both tiers are undiscoverable below that sense stage. Claim-Radius-Blocks is how close a player must stand to a site before /cultivation treasure claim or enter will act on it.";
    private String GeneralDesc = GeneralDescDefault;

    /**
     * Lower end of the delay band in minutes, with ScheduleIntervalMaxMinutes as the upper end;
     * the defaults give a band of 20 to 45. The two ends are stored independently, and this class
     * enforces no ordering between them.
     */
    private float ScheduleIntervalMinMinutes = 20.0f;
    private float ScheduleIntervalMaxMinutes = 45.0f;
    /**
     * Inner bound of the anchor ring, in chunks; paired with ScheduleAnchorMaxRadiusChunks, which
     * gives 6 to 24 chunks by default.
     */
    private int ScheduleAnchorMinRadiusChunks = 6;
    private int ScheduleAnchorMaxRadiusChunks = 24;
    /**
     * Minimum spacing in chunks between a newly rolled site and an existing one; stored here as a
     * plain int with no range check.
     */
    private int MinSeparationChunks = 12;
    /**
     * Reference text for ScheduleDesc, which is restored to it on each ifConfigUpdate if they
     * differ.
     */
    private String ScheduleDescDefault = "Roughly every Schedule-Interval-Min..Max-Minutes (a random point in that band) each world with at least one online player rolls a NEW site - a Buried Cache far more often than a Ruin Vault (see each tier's own Max-Concurrent-Per-World below), anchored Schedule-Anchor-Min..Max-Radius-Chunks from a random online player, the same 'no reliable world centre' reasoning Secret Realms' own scheduler uses. Min-Separation-Chunks keeps a new roll from landing too close to an already-unclaimed site of either tier.";
    private String ScheduleDesc = ScheduleDescDefault;

    /**
     * Per-world cap on how many caches can exist at once; the default of 4 is larger than the
     * vault cap of 1 further down.
     */
    private int CacheMaxConcurrentPerWorld = 4;
    private float CacheRewardQi = 80.0f;
    /**
     * Chances are stored as fractions in the same form as the defaults, where 1.0 is the top of
     * the scale; at 0.04 this roll is far rarer than the 0.5 material roll on the next line.
     */
    private float CacheRewardManualChance = 0.04f;
    private float CacheRewardMaterialChance = 0.5f;
    /**
     * Item id string passed on as is; this class does not check it against any item registry.
     */
    private String CacheRewardMaterialItemId = "Cultivation_ForgingMaterial_Common";
    /**
     * Reference text for CacheDesc; ifConfigUpdate restores CacheDesc to it when they differ.
     */
    private String CacheDescDefault = "Cache-Max-Concurrent-Per-World bounds how many unclaimed Buried Caches can exist at once in one world - kept generous, since a Cache is the common tier. Claiming one always pays Cache-Reward-Qi, plus an independent Cache-Reward-Manual-Chance roll on the ordinary manual drop table and an independent Cache-Reward-Material-Chance roll on Cache-Reward-Material-Item-Id.";
    private String CacheDesc = CacheDescDefault;

    private int VaultMaxConcurrentPerWorld = 1;
    /**
     * Instance asset name; the slash-separated form is kept exactly as written.
     */
    private String VaultInstanceName = "Cultivation/RuinVault";
    private String VaultGuardianRoleId = "Cultivation_RuinGuardian";
    /**
     * A minimum of 0 is allowed, so the count range defaults to 0..2 inclusive of a roll with no
     * guardians.
     */
    private int VaultGuardianCountMin = 0;
    private int VaultGuardianCountMax = 2;
    /**
     * Health value for each spawned guardian, stored as a float.
     */
    private float VaultGuardianMaxHealth = 220.0f;
    private float VaultRewardQi = 260.0f;
    private float VaultRewardManualChance = 0.18f;
    /**
     * Kept alongside VaultRewardMaterialChance; the codec reads and writes the two as separate
     * keys, so either can be changed without affecting the other.
     */
    private boolean VaultRewardMaterialGuaranteed = true;
    /**
     * Defaults to 1.0, the same as the top of the chance scale, so with the defaults the
     * guaranteed flag and this chance agree.
     */
    private float VaultRewardMaterialChance = 1.0f;
    private String VaultRewardMaterialItemId = "Cultivation_ForgingMaterial_Refined";
    /**
     * Reference text for VaultDesc, restored by ifConfigUpdate when the loaded copy differs.
     */
    private String VaultDescDefault = "Vault-Max-Concurrent-Per-World bounds how many unclaimed Ruin Vault sites can exist at once in one world - kept scarce, since a Vault is the rare tier. Vault-Instance-Name is the asset under Server/Instances the player is copied into; Vault-Guardian-Role-Id is the NPCRole spawned Vault-Guardian-Count-Min..Max times (0 is a valid roll - not every vault is guarded) in the loot chamber, each with Vault-Guardian-Max-Health. Entering always pays Vault-Reward-Qi, plus an independent Vault-Reward-Manual-Chance roll and a material roll on Vault-Reward-Material-Item-Id - Vault-Reward-Material-Guaranteed (true by default) skips the Vault-Reward-Material-Chance roll entirely and always pays it.";
    private String VaultDesc = VaultDescDefault;

    /**
     * Normalises the fields that describe the config rather than tune it: the name, the version
     * and the four description texts. Each one that is out of line is reset to its default. The
     * method returns true if at least one was reset and false if none were. Gameplay values such
     * as rewards, radii and counts are never altered here, so user edits to them survive.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        // The comparison ignores case, so a loaded name of "treasure config" counts as matching
        // and is left exactly as loaded rather than reset to the capitalised default.
        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            configUpdated = true;
            this.ConfigName = this.ConfigNameDefault;
        }
        // Only an older version triggers a change: a loaded version of 0 becomes 1 and sets the
        // flag. A loaded 1 is left alone, and so is a loaded 3, which is kept as 3 without setting
        // the flag.
        if (this.ConfigVersionDefault > this.ConfigVersion) {
            configUpdated = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }
        // Like the name check, this ignores case, so a description that differs only in letter
        // case is kept and does not count as an update.
        if (!this.GeneralDesc.equalsIgnoreCase(this.GeneralDescDefault)) {
            configUpdated = true;
            this.GeneralDesc = this.GeneralDescDefault;
        }
        // Same case-insensitive reset for the schedule description.
        if (!this.ScheduleDesc.equalsIgnoreCase(this.ScheduleDescDefault)) {
            configUpdated = true;
            this.ScheduleDesc = this.ScheduleDescDefault;
        }
        // Same case-insensitive reset for the cache description.
        if (!this.CacheDesc.equalsIgnoreCase(this.CacheDescDefault)) {
            configUpdated = true;
            this.CacheDesc = this.CacheDescDefault;
        }
        // Same case-insensitive reset for the vault description, the last of the checked fields.
        if (!this.VaultDesc.equalsIgnoreCase(this.VaultDescDefault)) {
            configUpdated = true;
            this.VaultDesc = this.VaultDescDefault;
        }
        // True means at least one field above was replaced with its default during this call.
        return configUpdated;
    }

    /**
     * Each append pairs a key, a setter used when decoding and a getter used when encoding. The
     * lambda parameter names differ between entries, but every one receives a TreasureConfig. Keys
     * are hyphenated, apart from ConfigName and ConfigVersion. The four Description- keys
     * round-trip their text fields, and ifConfigUpdate can then reset those fields. Floats, ints,
     * booleans and strings each use the matching Codec constant, so a key's value type must match
     * its field type.
     */
    public static final BuilderCodec<TreasureConfig> CODEC = BuilderCodec.builder(TreasureConfig.class, TreasureConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (tuningConfig, s) -> tuningConfig.ConfigName = s,
                    treasureConfig -> treasureConfig.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (tuningConfig, i) -> tuningConfig.ConfigVersion = i,
                    treasureConfig -> treasureConfig.ConfigVersion).add()

            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (soulConfig, aString) -> soulConfig.Space = aString,
                    playerConfig -> " ").add()
            .append(new KeyedCodec<>("Treasure-Enabled", Codec.BOOLEAN),
                    (tuningConfig, aBool) -> tuningConfig.TreasureEnabled = aBool,
                    treasureConfig -> treasureConfig.TreasureEnabled).add()
            .append(new KeyedCodec<>("Sense-Detection-Range-Chunks", Codec.INTEGER),
                    (tuningConfig, i) -> tuningConfig.SenseDetectionRangeChunks = i,
                    treasureConfig -> treasureConfig.SenseDetectionRangeChunks).add()
            .append(new KeyedCodec<>("Claim-Radius-Blocks", Codec.FLOAT),
                    (tuningConfig, i) -> tuningConfig.ClaimRadiusBlocks = i,
                    treasureConfig -> treasureConfig.ClaimRadiusBlocks).add()
            .append(new KeyedCodec<>("Description-General", Codec.STRING),
                    (treasureConfig, s) -> treasureConfig.GeneralDesc = s,
                    treasureConfig -> treasureConfig.GeneralDesc).add()

            .append(new KeyedCodec<>("Schedule-Interval-Min-Minutes", Codec.FLOAT),
                    (tuningConfig, i) -> tuningConfig.ScheduleIntervalMinMinutes = i,
                    treasureConfig -> treasureConfig.ScheduleIntervalMinMinutes).add()
            .append(new KeyedCodec<>("Schedule-Interval-Max-Minutes", Codec.FLOAT),
                    (tuningConfig, i) -> tuningConfig.ScheduleIntervalMaxMinutes = i,
                    treasureConfig -> treasureConfig.ScheduleIntervalMaxMinutes).add()
            .append(new KeyedCodec<>("Schedule-Anchor-Min-Radius-Chunks", Codec.INTEGER),
                    (tuningConfig, i) -> tuningConfig.ScheduleAnchorMinRadiusChunks = i,
                    treasureConfig -> treasureConfig.ScheduleAnchorMinRadiusChunks).add()
            .append(new KeyedCodec<>("Schedule-Anchor-Max-Radius-Chunks", Codec.INTEGER),
                    (tuningConfig, i) -> tuningConfig.ScheduleAnchorMaxRadiusChunks = i,
                    treasureConfig -> treasureConfig.ScheduleAnchorMaxRadiusChunks).add()
            .append(new KeyedCodec<>("Min-Separation-Chunks", Codec.INTEGER),
                    (tuningConfig, i) -> tuningConfig.MinSeparationChunks = i,
                    treasureConfig -> treasureConfig.MinSeparationChunks).add()
            .append(new KeyedCodec<>("Description-Schedule", Codec.STRING),
                    (treasureConfig, s) -> treasureConfig.ScheduleDesc = s,
                    treasureConfig -> treasureConfig.ScheduleDesc).add()

            .append(new KeyedCodec<>("Cache-Max-Concurrent-Per-World", Codec.INTEGER),
                    (tuningConfig, i) -> tuningConfig.CacheMaxConcurrentPerWorld = i,
                    treasureConfig -> treasureConfig.CacheMaxConcurrentPerWorld).add()
            .append(new KeyedCodec<>("Cache-Reward-Qi", Codec.FLOAT),
                    (tuningConfig, i) -> tuningConfig.CacheRewardQi = i,
                    treasureConfig -> treasureConfig.CacheRewardQi).add()
            .append(new KeyedCodec<>("Cache-Reward-Manual-Chance", Codec.FLOAT),
                    (tuningConfig, i) -> tuningConfig.CacheRewardManualChance = i,
                    treasureConfig -> treasureConfig.CacheRewardManualChance).add()
            .append(new KeyedCodec<>("Cache-Reward-Material-Chance", Codec.FLOAT),
                    (tuningConfig, i) -> tuningConfig.CacheRewardMaterialChance = i,
                    treasureConfig -> treasureConfig.CacheRewardMaterialChance).add()
            .append(new KeyedCodec<>("Cache-Reward-Material-Item-Id", Codec.STRING),
                    (tuningConfig, s) -> tuningConfig.CacheRewardMaterialItemId = s,
                    treasureConfig -> treasureConfig.CacheRewardMaterialItemId).add()
            .append(new KeyedCodec<>("Description-Cache", Codec.STRING),
                    (treasureConfig, s) -> treasureConfig.CacheDesc = s,
                    treasureConfig -> treasureConfig.CacheDesc).add()

            .append(new KeyedCodec<>("Vault-Max-Concurrent-Per-World", Codec.INTEGER),
                    (tuningConfig, i) -> tuningConfig.VaultMaxConcurrentPerWorld = i,
                    treasureConfig -> treasureConfig.VaultMaxConcurrentPerWorld).add()
            .append(new KeyedCodec<>("Vault-Instance-Name", Codec.STRING),
                    (tuningConfig, s) -> tuningConfig.VaultInstanceName = s,
                    treasureConfig -> treasureConfig.VaultInstanceName).add()
            .append(new KeyedCodec<>("Vault-Guardian-Role-Id", Codec.STRING),
                    (tuningConfig, s) -> tuningConfig.VaultGuardianRoleId = s,
                    treasureConfig -> treasureConfig.VaultGuardianRoleId).add()
            .append(new KeyedCodec<>("Vault-Guardian-Count-Min", Codec.INTEGER),
                    (tuningConfig, i) -> tuningConfig.VaultGuardianCountMin = i,
                    treasureConfig -> treasureConfig.VaultGuardianCountMin).add()
            .append(new KeyedCodec<>("Vault-Guardian-Count-Max", Codec.INTEGER),
                    (tuningConfig, i) -> tuningConfig.VaultGuardianCountMax = i,
                    treasureConfig -> treasureConfig.VaultGuardianCountMax).add()
            .append(new KeyedCodec<>("Vault-Guardian-Max-Health", Codec.FLOAT),
                    (tuningConfig, i) -> tuningConfig.VaultGuardianMaxHealth = i,
                    treasureConfig -> treasureConfig.VaultGuardianMaxHealth).add()
            .append(new KeyedCodec<>("Vault-Reward-Qi", Codec.FLOAT),
                    (tuningConfig, i) -> tuningConfig.VaultRewardQi = i,
                    treasureConfig -> treasureConfig.VaultRewardQi).add()
            .append(new KeyedCodec<>("Vault-Reward-Manual-Chance", Codec.FLOAT),
                    (tuningConfig, i) -> tuningConfig.VaultRewardManualChance = i,
                    treasureConfig -> treasureConfig.VaultRewardManualChance).add()
            .append(new KeyedCodec<>("Vault-Reward-Material-Guaranteed", Codec.BOOLEAN),
                    (tuningConfig, aBool) -> tuningConfig.VaultRewardMaterialGuaranteed = aBool,
                    treasureConfig -> treasureConfig.VaultRewardMaterialGuaranteed).add()
            .append(new KeyedCodec<>("Vault-Reward-Material-Chance", Codec.FLOAT),
                    (tuningConfig, i) -> tuningConfig.VaultRewardMaterialChance = i,
                    treasureConfig -> treasureConfig.VaultRewardMaterialChance).add()
            .append(new KeyedCodec<>("Vault-Reward-Material-Item-Id", Codec.STRING),
                    (tuningConfig, s) -> tuningConfig.VaultRewardMaterialItemId = s,
                    treasureConfig -> treasureConfig.VaultRewardMaterialItemId).add()
            .append(new KeyedCodec<>("Description-Vault", Codec.STRING),
                    (treasureConfig, s) -> treasureConfig.VaultDesc = s,
                    treasureConfig -> treasureConfig.VaultDesc).add()
            .build();

    /**
     * Master switch read from Treasure-Enabled; it defaults to true when no value has been
     * assigned.
     */
    public boolean isTreasureEnabled() {
        return TreasureEnabled;
    }

    /**
     * Changes only the value held in memory; a stored document reflects it only once this instance
     * is encoded through CODEC again.
     */
    public void setTreasureEnabled(boolean TreasureEnabled) {
        this.TreasureEnabled = TreasureEnabled;
    }

    /**
     * Returns the detection range in chunks exactly as loaded; no clamping is done.
     */
    public int getSenseDetectionRangeChunks() {
        return SenseDetectionRangeChunks;
    }

    public void setSenseDetectionRangeChunks(int SenseDetectionRangeChunks) {
        this.SenseDetectionRangeChunks = SenseDetectionRangeChunks;
    }

    /**
     * Returns the claim radius in blocks, which defaults to 5.0.
     */
    public float getClaimRadiusBlocks() {
        return ClaimRadiusBlocks;
    }

    public void setClaimRadiusBlocks(float ClaimRadiusBlocks) {
        this.ClaimRadiusBlocks = ClaimRadiusBlocks;
    }

    /**
     * Returns the lower end of the schedule band; callers pairing it with
     * getScheduleIntervalMaxMinutes get the two values exactly as loaded.
     */
    public float getScheduleIntervalMinMinutes() {
        return ScheduleIntervalMinMinutes;
    }

    public void setScheduleIntervalMinMinutes(float ScheduleIntervalMinMinutes) {
        this.ScheduleIntervalMinMinutes = ScheduleIntervalMinMinutes;
    }

    public float getScheduleIntervalMaxMinutes() {
        return ScheduleIntervalMaxMinutes;
    }

    public void setScheduleIntervalMaxMinutes(float ScheduleIntervalMaxMinutes) {
        this.ScheduleIntervalMaxMinutes = ScheduleIntervalMaxMinutes;
    }

    /**
     * Returns the inner anchor bound in chunks; it defaults to 6.
     */
    public int getScheduleAnchorMinRadiusChunks() {
        return ScheduleAnchorMinRadiusChunks;
    }

    public void setScheduleAnchorMinRadiusChunks(int ScheduleAnchorMinRadiusChunks) {
        this.ScheduleAnchorMinRadiusChunks = ScheduleAnchorMinRadiusChunks;
    }

    public int getScheduleAnchorMaxRadiusChunks() {
        return ScheduleAnchorMaxRadiusChunks;
    }

    public void setScheduleAnchorMaxRadiusChunks(int ScheduleAnchorMaxRadiusChunks) {
        this.ScheduleAnchorMaxRadiusChunks = ScheduleAnchorMaxRadiusChunks;
    }

    /**
     * Returns the separation in chunks; it defaults to 12.
     */
    public int getMinSeparationChunks() {
        return MinSeparationChunks;
    }

    public void setMinSeparationChunks(int MinSeparationChunks) {
        this.MinSeparationChunks = MinSeparationChunks;
    }

    /**
     * Returns the cache cap per world; it defaults to 4.
     */
    public int getCacheMaxConcurrentPerWorld() {
        return CacheMaxConcurrentPerWorld;
    }

    public void setCacheMaxConcurrentPerWorld(int CacheMaxConcurrentPerWorld) {
        this.CacheMaxConcurrentPerWorld = CacheMaxConcurrentPerWorld;
    }

    public float getCacheRewardQi() {
        return CacheRewardQi;
    }

    public void setCacheRewardQi(float CacheRewardQi) {
        this.CacheRewardQi = CacheRewardQi;
    }

    /**
     * Returns the manual-roll fraction for caches; it defaults to 0.04.
     */
    public float getCacheRewardManualChance() {
        return CacheRewardManualChance;
    }

    public void setCacheRewardManualChance(float CacheRewardManualChance) {
        this.CacheRewardManualChance = CacheRewardManualChance;
    }

    public float getCacheRewardMaterialChance() {
        return CacheRewardMaterialChance;
    }

    public void setCacheRewardMaterialChance(float CacheRewardMaterialChance) {
        this.CacheRewardMaterialChance = CacheRewardMaterialChance;
    }

    /**
     * Returns the item id exactly as held, with no lookup or validation.
     */
    public String getCacheRewardMaterialItemId() {
        return CacheRewardMaterialItemId;
    }

    public void setCacheRewardMaterialItemId(String CacheRewardMaterialItemId) {
        this.CacheRewardMaterialItemId = CacheRewardMaterialItemId;
    }

    /**
     * Returns the vault cap per world; it defaults to 1, a quarter of the cache default.
     */
    public int getVaultMaxConcurrentPerWorld() {
        return VaultMaxConcurrentPerWorld;
    }

    public void setVaultMaxConcurrentPerWorld(int VaultMaxConcurrentPerWorld) {
        this.VaultMaxConcurrentPerWorld = VaultMaxConcurrentPerWorld;
    }

    /**
     * Returns the instance asset name, with a default of Cultivation/RuinVault.
     */
    public String getVaultInstanceName() {
        return VaultInstanceName;
    }

    public void setVaultInstanceName(String VaultInstanceName) {
        this.VaultInstanceName = VaultInstanceName;
    }

    public String getVaultGuardianRoleId() {
        return VaultGuardianRoleId;
    }

    public void setVaultGuardianRoleId(String VaultGuardianRoleId) {
        this.VaultGuardianRoleId = VaultGuardianRoleId;
    }

    /**
     * Returns the lower guardian count, which may be 0.
     */
    public int getVaultGuardianCountMin() {
        return VaultGuardianCountMin;
    }

    public void setVaultGuardianCountMin(int VaultGuardianCountMin) {
        this.VaultGuardianCountMin = VaultGuardianCountMin;
    }

    /**
     * Returns the upper guardian count; it defaults to 2, and this class does not compare it with
     * the lower count.
     */
    public int getVaultGuardianCountMax() {
        return VaultGuardianCountMax;
    }

    public void setVaultGuardianCountMax(int VaultGuardianCountMax) {
        this.VaultGuardianCountMax = VaultGuardianCountMax;
    }

    public float getVaultGuardianMaxHealth() {
        return VaultGuardianMaxHealth;
    }

    public void setVaultGuardianMaxHealth(float VaultGuardianMaxHealth) {
        this.VaultGuardianMaxHealth = VaultGuardianMaxHealth;
    }

    /**
     * Returns the vault qi reward; the default of 260.0 is above the cache default of 80.0.
     */
    public float getVaultRewardQi() {
        return VaultRewardQi;
    }

    public void setVaultRewardQi(float VaultRewardQi) {
        this.VaultRewardQi = VaultRewardQi;
    }

    public float getVaultRewardManualChance() {
        return VaultRewardManualChance;
    }

    public void setVaultRewardManualChance(float VaultRewardManualChance) {
        this.VaultRewardManualChance = VaultRewardManualChance;
    }

    /**
     * Returns the guaranteed flag independently of getVaultRewardMaterialChance; callers read both
     * to settle the material roll.
     */
    public boolean isVaultRewardMaterialGuaranteed() {
        return VaultRewardMaterialGuaranteed;
    }

    public void setVaultRewardMaterialGuaranteed(boolean VaultRewardMaterialGuaranteed) {
        this.VaultRewardMaterialGuaranteed = VaultRewardMaterialGuaranteed;
    }

    /**
     * Returns the vault material chance; it defaults to 1.0 whether or not the guaranteed flag is
     * set.
     */
    public float getVaultRewardMaterialChance() {
        return VaultRewardMaterialChance;
    }

    public void setVaultRewardMaterialChance(float VaultRewardMaterialChance) {
        this.VaultRewardMaterialChance = VaultRewardMaterialChance;
    }

    /**
     * Returns the vault material item id; it is a separate field from the cache item id, so the
     * two tiers can pay different items.
     */
    public String getVaultRewardMaterialItemId() {
        return VaultRewardMaterialItemId;
    }

    /**
     * Replaces the vault material id in memory only, leaving the cache material id unchanged.
     */
    public void setVaultRewardMaterialItemId(String VaultRewardMaterialItemId) {
        this.VaultRewardMaterialItemId = VaultRewardMaterialItemId;
    }
}
