/*
 * Holds the settings for roaming rival cultivators: spawn timing and placement, lifetime and
 * health, and win rewards, plus a codec that binds each key to a field. Decoding runs the setter
 * lambdas over fields already filled with the defaults declared here, and encoding runs the getter
 * lambdas. ifConfigUpdate then restores the name, raises the version to its default if it is
 * lower, and replaces the three description texts with their shipped wording. It returns whether
 * any of those steps changed a field. The getters expose the tuned values to the rest of the
 * plugin.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/* ─── Rival Cultivator Config  （散修挑戰配置設置） ─── */
public class RivalConfig {

    /**
     * Each Description entry is appended right after the group of keys it explains. The blank " "
     * key's getter returns a literal space and ignores the Space field, so whatever was decoded
     * into Space is never written back out.
     */
    public static final BuilderCodec<RivalConfig> CODEC = BuilderCodec.builder(RivalConfig.class, RivalConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, s) -> config.ConfigName = s, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, s) -> config.ConfigVersion = s, config -> config.ConfigVersion).add()

            .append(new KeyedCodec<>(" ", Codec.STRING), (config, s) -> config.Space = s, config -> " ").add()

            .append(new KeyedCodec<>("Rival-Enabled", Codec.BOOLEAN), (config, b) -> config.RivalEnabled = b, config -> config.RivalEnabled).add()

            .append(new KeyedCodec<>("Rival-Spawn-Interval-Min-Minutes", Codec.FLOAT), (config, f) -> config.RivalSpawnIntervalMinMinutes = f, config -> config.RivalSpawnIntervalMinMinutes).add()
            .append(new KeyedCodec<>("Rival-Spawn-Interval-Max-Minutes", Codec.FLOAT), (config, f) -> config.RivalSpawnIntervalMaxMinutes = f, config -> config.RivalSpawnIntervalMaxMinutes).add()
            .append(new KeyedCodec<>("Rival-Spawn-Anchor-Min-Radius-Chunks", Codec.INTEGER), (config, i) -> config.RivalSpawnAnchorMinRadiusChunks = i, config -> config.RivalSpawnAnchorMinRadiusChunks).add()
            .append(new KeyedCodec<>("Rival-Spawn-Anchor-Max-Radius-Chunks", Codec.INTEGER), (config, i) -> config.RivalSpawnAnchorMaxRadiusChunks = i, config -> config.RivalSpawnAnchorMaxRadiusChunks).add()
            .append(new KeyedCodec<>("Rival-Max-Concurrent-Per-World", Codec.INTEGER), (config, i) -> config.RivalMaxConcurrentPerWorld = i, config -> config.RivalMaxConcurrentPerWorld).add()

            .append(new KeyedCodec<>("Description-Spawn", Codec.STRING), (config, s) -> config.SpawnDesc = s, config -> config.SpawnDesc).add()

            .append(new KeyedCodec<>("Rival-Lifetime-Minutes", Codec.FLOAT), (config, f) -> config.RivalLifetimeMinutes = f, config -> config.RivalLifetimeMinutes).add()
            .append(new KeyedCodec<>("Rival-Max-Health", Codec.FLOAT), (config, f) -> config.RivalMaxHealth = f, config -> config.RivalMaxHealth).add()

            .append(new KeyedCodec<>("Description-Combat", Codec.STRING), (config, s) -> config.CombatDesc = s, config -> config.CombatDesc).add()

            .append(new KeyedCodec<>("Rival-Reward-Qi", Codec.FLOAT), (config, f) -> config.RivalRewardQi = f, config -> config.RivalRewardQi).add()
            .append(new KeyedCodec<>("Rival-Reward-Manual-Chance", Codec.FLOAT), (config, f) -> config.RivalRewardManualChance = f, config -> config.RivalRewardManualChance).add()
            .append(new KeyedCodec<>("Rival-Reward-Material-Chance", Codec.FLOAT), (config, f) -> config.RivalRewardMaterialChance = f, config -> config.RivalRewardMaterialChance).add()
            .append(new KeyedCodec<>("Rival-Reward-Material-Item-Id", Codec.STRING), (config, s) -> config.RivalRewardMaterialItemId = s, config -> config.RivalRewardMaterialItemId).add()

            .append(new KeyedCodec<>("Description-Reward", Codec.STRING), (config, s) -> config.RewardDesc = s, config -> config.RewardDesc).add()
            .build();

    /**
     * Has no codec entry, so it keeps this literal and serves as the value that ifConfigUpdate
     * compares ConfigName against and restores it to.
     */
    private String ConfigNameDefault = "Rival Cultivator Config";
    private String ConfigName = ConfigNameDefault;

    /**
     * This field is final, so raising the schema version means editing this literal. Stored
     * versions below it are lifted to it, and stored versions above it are left alone.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean RivalEnabled = true;

    /**
     * Both bounds are in minutes. Per the spawn description, each wait lands at a random point
     * between them, so with 10 and 25 every gap falls within a 15-minute band. Nothing in this
     * class checks that the minimum stays below the maximum.
     */
    private float RivalSpawnIntervalMinMinutes = 10.0F;
    private float RivalSpawnIntervalMaxMinutes = 25.0F;
    /**
     * These are chunk radii around a random online player in the world. With the defaults, a rival
     * is anchored between 6 and 20 chunks from that player.
     */
    private int RivalSpawnAnchorMinRadiusChunks = 6;
    private int RivalSpawnAnchorMaxRadiusChunks = 20;
    /**
     * This cap applies per world, not server-wide. With the default of 2, a world already holding
     * two rivals skips its spawn roll while another world can still add one.
     */
    private int RivalMaxConcurrentPerWorld = 2;

    private String SpawnDescDefault = "Rival-Enabled is the master toggle for Wandering Rival Cultivators. Roughly every Rival-Spawn-Interval-Min..Max-Minutes (a random point in that band) each world with at least one online player and fewer than Rival-Max-Concurrent-Per-World rivals already roaming rolls a new one into existence, anchored Rival-Spawn-Anchor-Min..Max-Radius-Chunks from a random online player in that world - the same 'no reliable world centre' reasoning Secret Realms' own scheduler uses.";
    private String SpawnDesc = SpawnDescDefault;

    /**
     * Per the combat description, an unchallenged rival despawns on its own after this many
     * minutes.
     */
    private float RivalLifetimeMinutes = 30.0F;
    /**
     * Per the combat description, this replaces the role's base health at spawn time. Melee damage
     * has no entry in this class.
     */
    private float RivalMaxHealth = 250.0F;

    private String CombatDescDefault = "Rival-Lifetime-Minutes is how long an unchallenged rival roams before despawning on its own. Rival-Max-Health overrides the role's own base health the same way a Calamity Beast's or a Dungeon boss's max health is overridden at spawn time - the rival's melee damage itself is not a live config value, the same as a Dungeon boss's own native Phase-1 melee; it is tuned by editing the Cultivation_RivalCultivator role JSON's own InteractionVars.Melee_Damage directly.";
    private String CombatDesc = CombatDescDefault;

    /**
     * Qi is paid on every win, and the two chances below are rolled independently. With 0.08 and
     * 0.35, a win yields both extras 0.08 * 0.35 = 2.8% of the time and neither extra 0.92 * 0.65
     * = 59.8% of the time.
     */
    private float RivalRewardQi = 150.0F;
    private float RivalRewardManualChance = 0.08F;
    private float RivalRewardMaterialChance = 0.35F;
    /**
     * This is a plain string that nothing in this class checks. RewardDescDefault names this same
     * default item, so changing it here leaves that text stale until the description literal is
     * edited too.
     */
    private String RivalRewardMaterialItemId = "Cultivation_ForgingMaterial_Common";

    private String RewardDescDefault = "Winning a rival challenge always pays Rival-Reward-Qi banked Qi, plus an independent Rival-Reward-Manual-Chance roll on the ordinary manual drop table and an independent Rival-Reward-Material-Chance roll on Rival-Reward-Material-Item-Id (a forging material - Cultivation_ForgingMaterial_Common by default). Losing costs nothing: no Qi, no item, no cooldown penalty - the fight itself is the only stake.";
    private String RewardDesc = RewardDescDefault;

    /**
     * Receives the decoded value of the " " key; nothing else in this class reads it.
     */
    private String Space = " ";

    /**
     * Each description is compared case-insensitively and reset on its own. Editing only
     * Description-Combat therefore triggers one reset and a true result. Gameplay fields such as
     * the reward chances are never checked, so user tuning is kept.
     */
    public boolean ifConfigUpdate() {

        boolean configUpdated = false;

        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;

        }

        // The version only moves up: a stored 0 is raised to 1 and flagged, while a stored 2 is
        // kept and not flagged.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        if (!SpawnDesc.equalsIgnoreCase(SpawnDescDefault)) {
            configUpdated = true;
            SpawnDesc = SpawnDescDefault;
        }

        if (!CombatDesc.equalsIgnoreCase(CombatDescDefault)) {
            configUpdated = true;
            CombatDesc = CombatDescDefault;
        }

        if (!RewardDesc.equalsIgnoreCase(RewardDescDefault)) {
            configUpdated = true;
            RewardDesc = RewardDescDefault;
        }

        return configUpdated;
    }

    /**
     * Setters assign values without validation, so swapped interval bounds, a negative radius or a
     * chance above 1 are all stored as given.
     */
    public boolean isRivalEnabled() { return RivalEnabled; }
    public void setRivalEnabled(boolean rivalEnabled) { RivalEnabled = rivalEnabled; }

    public float getRivalSpawnIntervalMinMinutes() { return RivalSpawnIntervalMinMinutes; }
    public void setRivalSpawnIntervalMinMinutes(float m) { RivalSpawnIntervalMinMinutes = m; }

    public float getRivalSpawnIntervalMaxMinutes() { return RivalSpawnIntervalMaxMinutes; }
    public void setRivalSpawnIntervalMaxMinutes(float m) { RivalSpawnIntervalMaxMinutes = m; }

    public int getRivalSpawnAnchorMinRadiusChunks() { return RivalSpawnAnchorMinRadiusChunks; }
    public void setRivalSpawnAnchorMinRadiusChunks(int i) { RivalSpawnAnchorMinRadiusChunks = i; }

    public int getRivalSpawnAnchorMaxRadiusChunks() { return RivalSpawnAnchorMaxRadiusChunks; }
    public void setRivalSpawnAnchorMaxRadiusChunks(int i) { RivalSpawnAnchorMaxRadiusChunks = i; }

    public int getRivalMaxConcurrentPerWorld() { return RivalMaxConcurrentPerWorld; }
    public void setRivalMaxConcurrentPerWorld(int i) { RivalMaxConcurrentPerWorld = i; }

    public float getRivalLifetimeMinutes() { return RivalLifetimeMinutes; }
    public void setRivalLifetimeMinutes(float m) { RivalLifetimeMinutes = m; }

    public float getRivalMaxHealth() { return RivalMaxHealth; }
    public void setRivalMaxHealth(float f) { RivalMaxHealth = f; }

    public float getRivalRewardQi() { return RivalRewardQi; }
    public void setRivalRewardQi(float f) { RivalRewardQi = f; }

    public float getRivalRewardManualChance() { return RivalRewardManualChance; }
    public void setRivalRewardManualChance(float f) { RivalRewardManualChance = f; }

    public float getRivalRewardMaterialChance() { return RivalRewardMaterialChance; }
    public void setRivalRewardMaterialChance(float f) { RivalRewardMaterialChance = f; }

    public String getRivalRewardMaterialItemId() { return RivalRewardMaterialItemId; }
    public void setRivalRewardMaterialItemId(String s) { RivalRewardMaterialItemId = s; }
}
