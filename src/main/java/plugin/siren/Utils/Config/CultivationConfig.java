/*
 * Holds the cultivation settings the server can tune: the Qi cost curve, per-level health and
 * damage bonuses, the aura pulse, the inventory panel and the breakthrough notices. CODEC maps
 * each field to a hyphenated key, so loading fills the fields through setter lambdas and saving
 * reads them back through getter lambdas. After a load, ifConfigUpdate moves values from older
 * config versions forward and restores the fixed name and description strings. Its true result
 * tells the caller that something changed. Two getters clamp their stored values, so code that
 * reads them sees bounded numbers even when the file holds something else.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class CultivationConfig {
    /**
     * The name the config must carry; ifConfigUpdate puts it back whenever the loaded ConfigName
     * differs from it other than by letter case.
     */
    private String ConfigNameDefault = "Cultivation Config";
    private String ConfigName = ConfigNameDefault;

    /**
     * The current schema version. ifConfigUpdate runs the version-gated changes for any loaded
     * ConfigVersion below 3 or 4, then raises the stored version to this value.
     */
    private final int ConfigVersionDefault = 6;
    /**
     * Starts at the current version, so a freshly built object skips every migration block; only a
     * lower number decoded from a file triggers them.
     */
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * The starting Qi cost. The versions-below-3 migration resets it to this same 175.
     */
    private float BaseQiRequirement = 175f;
    /**
     * ifConfigUpdate rewrites this description on every load, so edits made in the file do not
     * survive unless they differ only by letter case.
     */
    private String BaseQiRequirementDescDefault = "The amount of Qi needed to advance from the very first sub-stage (Body Refinement, Early-Stage). Every other requirement in the curve scales off of this base number.";
    private String BaseQiRequirementDesc = BaseQiRequirementDescDefault;
    /**
     * Only stored and exposed here. Loaded values are kept unless the file's version is below 3,
     * which resets this to 1.55.
     */
    private float SubstageGrowthRate = 1.55f;
    /**
     * Reset to 4.25 by the versions-below-3 migration, like the growth rate above it.
     */
    private float RealmBaseMultiplier = 4.25f;

    // Extra multiplier applied only when paying for a realm breakthrough (Peak -> next
    // realm's Early-Stage), on top of the normal curve above.
    private float RealmBreakthroughMultiplier = 5.5f;
    /**
     * Default help text for the breakthrough multiplier, restored by ifConfigUpdate in the same
     * way as the other descriptions.
     */
    private String RealmBreakthroughMultiplierDescDefault = "An extra multiplier applied only to the Qi cost of a realm breakthrough "
            + "(Peak -> the next realm's Early-Stage), on top of the normal curve - this is what makes realm breakthroughs feel like a much bigger deal than a sub-stage advancement.";
    private String RealmBreakthroughMultiplierDesc = RealmBreakthroughMultiplierDescDefault;

    /**
     * Saved under the key Health-Bonus-Per-Level. No getter clamps it, and no migration touches
     * it, so any float from the file passes straight through.
     */
    private float HealthPerLevel = 4f;
    /**
     * Saved under Damage-Percent-Bonus-Per-Level. Like the health bonus, it is neither clamped nor
     * migrated.
     */
    private float DamagePercentPerLevel = 2f;

    // Cosmetic cultivation aura. AuraPulseIntervalSeconds is how often each aura is
    // re-spawned at its player's position; the pulse particle assets carry a 6-second
    // LifeSpan, so longer gaps leave visible holes between pulses.
    private boolean AuraEnabled = true;
    /**
     * Stored exactly as loaded, and CODEC writes this raw value back. Only
     * getAuraPulseIntervalSeconds applies the 1 to 6 bound.
     */
    private float AuraPulseIntervalSeconds = 4f;
    private String AuraDescDefault = "Aura-Enabled switches the cultivation aura off for the "
        + "whole server; players who would rather only hide their own, or only stop seeing "
        + "everyone else's, have those two toggles on the settings page instead. "
        + "Aura-Pulse-Interval-Seconds is how often each aura is re-spawned at its player's "
        + "position - the engine cannot attach a particle to an entity, so an aura that follows "
        + "someone has to be re-emitted. The particle assets carry a 6-second LifeSpan, so 4 is "
        + "the value they were built for: raising it past 6 makes auras visibly blink out between "
        + "pulses, and lowering it stacks more of them on every player at once. Regenerate the "
        + "assets with tools/gen_realm_auras.py if you change it.";
    /**
     * Holds the aura help text read from the file. It is replaced with AuraDescDefault whenever
     * the two differ other than by case.
     */
    private String AuraDesc = AuraDescDefault;

    // Read-only cultivation stat panel shown while the player's own inventory is open.
    private boolean InventoryHudEnabled = true;
    /**
     * Help text for the inventory panel switch, restored on each ifConfigUpdate call just like the
     * other descriptions.
     */
    private String InventoryHudDescDefault = "Inventory-Hud-Enabled shows a panel with the "
            + "player's full cultivation sheet - realm, Qi, skill points, body tempering, dao, "
            + "sect, techniques and the rest - down one side of the screen for as long as they "
            + "have their inventory open. It sits on the opposite side from whichever corner "
            + "they put the small always-on HUD in, so the two never overlap, and it is "
            + "read-only. Switching this off takes effect on the next tick rather than at "
            + "the next restart, and removes the panel from anyone who has it up right now. "
            + "The panel is built once per open rather than ticked, so a figure that changes "
            + "while the inventory is standing open is not live - the corner HUD is still on "
            + "screen and still live for that.";
    private String InventoryHudDesc = InventoryHudDescDefault;

    // Full-screen titles and corner notifications added on top of the existing chat lines.
    // Qi Deviation and the Heart-Devil Trial are not covered by these flags.
    private boolean NoticeTitlesEnabled = true;
    /**
     * Controls the smaller corner notifications, separately from the full-screen titles flag above
     * it.
     */
    private boolean NoticeNotificationsEnabled = true;

    // How far away (in chunks) another player can be and still be told who broke through.
    // 0 keeps it to the cultivator themselves.
    private int BreakthroughTitleRadiusChunks = 9;

    /**
     * Help text covering both notice switches and the radius, restored by ifConfigUpdate like the
     * others.
     */
    private String NoticeDescDefault = "Notice-Titles-Enabled controls the full-screen "
            + "titles shown for the moments that change who a cultivator is - breaking into "
            + "a new realm, advancing a sub-stage, being demoted out of one. "
            + "Notice-Notifications-Enabled controls the corner notifications for the smaller "
            + "things: a skill node unlocked, a Life-Bound treasure levelling, a respec, a "
            + "ritual starting. Both are additions to the chat lines those events already "
            + "send, never replacements, so switching them off loses nothing you cannot scroll "
            + "back to. Breakthrough-Title-Radius-Chunks is how far a realm breakthrough is "
            + "felt by OTHER players - everyone within that many chunks gets a smaller title "
            + "naming who broke through. 0 switches that off and keeps the breakthrough private "
            + "to the cultivator. Qi Deviation and the Heart-Devil Trial are not covered by "
            + "these switches: they show their own titles, written for those moments.";
    /**
     * The NoticeDesc value from the file, compared against the default when ifConfigUpdate runs.
     */
    private String NoticeDesc = NoticeDescDefault;

    /**
     * Receives the values of the spacer entries. Each spacer key in CODEC is made of one to four
     * spaces and must differ from the others, and the getter always writes a single space,
     * whatever this field holds.
     */
    private String Space = " ";

    /**
     * Each append pairs a file key with a setter used when decoding and a getter used when
     * encoding. Key strings differ from the field names, so renaming a key changes which entry in
     * an existing file fills the field. The spacer entries need distinct keys, which is why they
     * use growing runs of spaces.
     */
    public static final BuilderCodec<CultivationConfig> CODEC = BuilderCodec
            .<CultivationConfig>builder(CultivationConfig.class, CultivationConfig::new)

            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value,
                    config -> config.ConfigName)
            .add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value,
                    config -> config.ConfigVersion)
            .add()
            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ")
            .add()

            .append(new KeyedCodec<>("Base-Qi-Requirement", Codec.FLOAT),
                    (config, value) -> config.BaseQiRequirement = value,
                    config -> config.BaseQiRequirement)
            .add()
            .append(new KeyedCodec<>("Description-Base-Qi-Requirement", Codec.STRING),
                    (config, value) -> config.BaseQiRequirementDesc = value,
                    config -> config.BaseQiRequirementDesc)
            .add()
            .append(new KeyedCodec<>("Substage-Growth-Rate", Codec.FLOAT),
                    (config, value) -> config.SubstageGrowthRate = value,
                    config -> config.SubstageGrowthRate)
            .add()
            .append(new KeyedCodec<>("Realm-Base-Multiplier", Codec.FLOAT),
                    (config, value) -> config.RealmBaseMultiplier = value,
                    config -> config.RealmBaseMultiplier)
            .add()
            .append(new KeyedCodec<>("Realm-Breakthrough-Multiplier", Codec.FLOAT),
                    (config, value) -> config.RealmBreakthroughMultiplier = value,
                    config -> config.RealmBreakthroughMultiplier)
            .add()
            .append(new KeyedCodec<>("Description-Realm-Breakthrough-Multiplier", Codec.STRING),
                    (config, value) -> config.RealmBreakthroughMultiplierDesc = value,
                    config -> config.RealmBreakthroughMultiplierDesc)
            .add()
            .append(new KeyedCodec<>("  ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ")
            .add()

            .append(new KeyedCodec<>("Health-Bonus-Per-Level", Codec.FLOAT),
                    (config, value) -> config.HealthPerLevel = value,
                    config -> config.HealthPerLevel)
            .add()
            .append(new KeyedCodec<>("Damage-Percent-Bonus-Per-Level", Codec.FLOAT),
                    (config, value) -> config.DamagePercentPerLevel = value,
                    config -> config.DamagePercentPerLevel)
            .add()
            .append(new KeyedCodec<>("   ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ")
            .add()

            .append(new KeyedCodec<>("Aura-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.AuraEnabled = value,
                    config -> config.AuraEnabled)
            .add()
            .append(new KeyedCodec<>("Aura-Pulse-Interval-Seconds", Codec.FLOAT),
                    (config, value) -> config.AuraPulseIntervalSeconds = value,
                    config -> config.AuraPulseIntervalSeconds)
            .add()
            .append(new KeyedCodec<>("Aura-Desc", Codec.STRING),
                    (config, value) -> config.AuraDesc = value,
                    config -> config.AuraDesc)
            .add()
            .append(new KeyedCodec<>("Inventory-Hud-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.InventoryHudEnabled = value,
                    config -> config.InventoryHudEnabled)
            .add()
            .append(new KeyedCodec<>("Inventory-Hud-Desc", Codec.STRING),
                    (config, value) -> config.InventoryHudDesc = value,
                    config -> config.InventoryHudDesc)
            .add()
            .append(new KeyedCodec<>("    ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ")
            .add()

            .append(new KeyedCodec<>("Notice-Titles-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.NoticeTitlesEnabled = value,
                    config -> config.NoticeTitlesEnabled)
            .add()
            .append(new KeyedCodec<>("Notice-Notifications-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.NoticeNotificationsEnabled = value,
                    config -> config.NoticeNotificationsEnabled)
            .add()
            .append(new KeyedCodec<>("Breakthrough-Title-Radius-Chunks", Codec.INTEGER),
                    (config, value) -> config.BreakthroughTitleRadiusChunks = value,
                    config -> config.BreakthroughTitleRadiusChunks)
            .add()
            .append(new KeyedCodec<>("Notice-Desc", Codec.STRING),
                    (config, value) -> config.NoticeDesc = value,
                    config -> config.NoticeDesc)
            .add()

            .build();

    /**
     * Brings a just-loaded config up to date and reports whether anything changed. The version
     * blocks must run before the version is raised at the end; raising it first would stop every
     * migration from firing. Traced example: a file at version 3 skips the below-3 block, runs the
     * below-4 block (multiplier becomes 5.5), and then the version becomes 6, so the method
     * returns true.
     */
    public boolean ifConfigUpdate(){
        var ConfigUpdated = false;

        // Because the comparison ignores case, a name that differs from the default only in letter
        // case is kept and does not count as a change.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)){
            ConfigUpdated = true;
            ConfigName = ConfigNameDefault;
        }

        // For versions 0 to 2, this block also runs before the below-4 block, so its 6.5 is
        // overwritten with 5.5 straight away. For example, version 2 ends with a multiplier of 5.5
        // and a version of 6.
        if (ConfigVersion < 3){
            ConfigUpdated = true;
            BaseQiRequirement = 175f;
            SubstageGrowthRate = 1.55f;
            RealmBaseMultiplier = 4.25f;
            RealmBreakthroughMultiplier = 6.5f;
        }

        // Versions 0 to 3 all land here. Any breakthrough multiplier loaded from such a file is
        // replaced with 5.5.
        if (ConfigVersion < 4) {
            ConfigUpdated = true;
            RealmBreakthroughMultiplier = 5.5f;
        }

        // Only raises the version. A file with a version above 6 keeps that number, and none of
        // the blocks above run for it.
        if (ConfigVersionDefault > ConfigVersion){
            ConfigUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        // The description checks also ignore case. A file whose text differs only in capitals
        // keeps that text and does not mark the config as updated.
        if (!BaseQiRequirementDesc.equalsIgnoreCase(BaseQiRequirementDescDefault)){
            ConfigUpdated = true;
            BaseQiRequirementDesc = BaseQiRequirementDescDefault;
        }
        if (!RealmBreakthroughMultiplierDesc.equalsIgnoreCase(RealmBreakthroughMultiplierDescDefault)){
            ConfigUpdated = true;
            RealmBreakthroughMultiplierDesc = RealmBreakthroughMultiplierDescDefault;
        }
        if (!AuraDesc.equalsIgnoreCase(AuraDescDefault)) {
            ConfigUpdated = true;
            AuraDesc = AuraDescDefault;
        }
        if (!InventoryHudDesc.equalsIgnoreCase(InventoryHudDescDefault)) {
            ConfigUpdated = true;
            InventoryHudDesc = InventoryHudDescDefault;
        }
        if (!NoticeDesc.equalsIgnoreCase(NoticeDescDefault)) {
            ConfigUpdated = true;
            NoticeDesc = NoticeDescDefault;
        }

        return ConfigUpdated;
    }

    /**
     * The curve getters return the stored floats with no bounds applied.
     */
    public float getBaseQiRequirement() { return BaseQiRequirement; }
    public void setBaseQiRequirement(float BaseQiRequirement) { this.BaseQiRequirement = BaseQiRequirement; }
    public float getSubstageGrowthRate() { return SubstageGrowthRate; }
    public void setSubstageGrowthRate(float SubstageGrowthRate) { this.SubstageGrowthRate = SubstageGrowthRate; }
    public float getRealmBaseMultiplier() { return RealmBaseMultiplier; }
    public void setRealmBaseMultiplier(float RealmBaseMultiplier) { this.RealmBaseMultiplier = RealmBaseMultiplier; }
    public float getRealmBreakthroughMultiplier() { return RealmBreakthroughMultiplier; }
    public void setRealmBreakthroughMultiplier(float RealmBreakthroughMultiplier) { this.RealmBreakthroughMultiplier = RealmBreakthroughMultiplier; }

    /**
     * Plain switches for the full-screen titles and the corner notifications, read and written
     * without checks.
     */
    public boolean isNoticeTitlesEnabled() { return NoticeTitlesEnabled; }
    public void setNoticeTitlesEnabled(boolean NoticeTitlesEnabled) { this.NoticeTitlesEnabled = NoticeTitlesEnabled; }
    public boolean isNoticeNotificationsEnabled() { return NoticeNotificationsEnabled; }
    public void setNoticeNotificationsEnabled(boolean NoticeNotificationsEnabled) {
        this.NoticeNotificationsEnabled = NoticeNotificationsEnabled;
    }

    /** Clamped to 0..32 chunks; 0 is "off". */
    public int getBreakthroughTitleRadiusChunks() {
        // Bounds the radius at read time: 50 gives 32, -3 gives 0, and 9 stays 9. The stored field
        // and the saved file keep the unclamped number.
        return Math.max(0, Math.min(32, BreakthroughTitleRadiusChunks));
    }
    /**
     * Stores the value unclamped, so a later save writes it as given. Only the getter applies the
     * bound.
     */
    public void setBreakthroughTitleRadiusChunks(int BreakthroughTitleRadiusChunks) {
        this.BreakthroughTitleRadiusChunks = BreakthroughTitleRadiusChunks;
    }

    /**
     * Plain accessors for the inventory panel and aura switches.
     */
    public boolean isInventoryHudEnabled() { return InventoryHudEnabled; }
    public void setInventoryHudEnabled(boolean InventoryHudEnabled) { this.InventoryHudEnabled = InventoryHudEnabled; }
    public boolean isAuraEnabled() { return AuraEnabled; }
    public void setAuraEnabled(boolean AuraEnabled) { this.AuraEnabled = AuraEnabled; }
    /** Clamped to 1..6 seconds: below 1 stacks duplicate auras, and past 6 leaves gaps
     *  between pulses. */
    public float getAuraPulseIntervalSeconds() { return Math.max(1f, Math.min(6f, AuraPulseIntervalSeconds)); }
    /**
     * Unclamped like the radius setter. With the getter above it, a stored 0.5 reads as 1, a
     * stored 10 reads as 6, and the default 4 reads as 4.
     */
    public void setAuraPulseIntervalSeconds(float AuraPulseIntervalSeconds) { this.AuraPulseIntervalSeconds = AuraPulseIntervalSeconds; }
    /**
     * The bonus accessors pass the stored floats through unchanged in both directions.
     */
    public float getHealthPerLevel() { return HealthPerLevel; }
    public void setHealthPerLevel(float HealthPerLevel) { this.HealthPerLevel = HealthPerLevel; }
    public float getDamagePercentPerLevel() { return DamagePercentPerLevel; }
    public void setDamagePercentPerLevel(float DamagePercentPerLevel) { this.DamagePercentPerLevel = DamagePercentPerLevel; }

}
