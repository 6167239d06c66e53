/*
 * Holds the tunable settings for the Depths run mode and maps them to and from a keyed config file
 * through CODEC. Decoding builds an instance with the no-argument constructor, so every field
 * starts at its declared default before the setter lambdas overwrite it with decoded values. After
 * loading, ifConfigUpdate puts the name, a lower version number and the four description texts
 * back to their defaults and reports whether anything changed. The numeric and boolean settings
 * are reached only through plain getters and setters, which store whatever value they are given.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class DepthsConfig {

    /**
     * CODEC creates instances through DepthsConfig::new and then applies decoded values to them.
     */
    public DepthsConfig() {
    }

    /**
     * Each append pairs a file key and value codec with a setter lambda used when decoding and a
     * getter lambda used when encoding. The key strings, not the field names, are what appear in
     * the file, so renaming a key changes which entries an existing file fills in. Integer keys
     * use Codec.INTEGER and fractional ones Codec.FLOAT, matching the int and float fields they
     * feed.
     */
    public static final BuilderCodec<DepthsConfig> CODEC = BuilderCodec.builder(DepthsConfig.class, DepthsConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()

            .append(new KeyedCodec<>(" ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()
            .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN), (config, value) -> config.Enabled = value, config -> config.Enabled).add()
            .append(new KeyedCodec<>("Min-Entry-Realm", Codec.INTEGER), (config, value) -> config.MinEntryRealm = value, config -> config.MinEntryRealm).add()
            .append(new KeyedCodec<>("Restart-Cooldown-Seconds", Codec.FLOAT), (config, value) -> config.RestartCooldownSeconds = value, config -> config.RestartCooldownSeconds).add()
            .append(new KeyedCodec<>("Description-Access", Codec.STRING), (config, value) -> config.AccessDesc = value, config -> config.AccessDesc).add()

            .append(new KeyedCodec<>("Beast-Count-Base-Per-Floor", Codec.INTEGER), (config, value) -> config.BeastCountBasePerFloor = value, config -> config.BeastCountBasePerFloor).add()
            .append(new KeyedCodec<>("Beast-Count-Growth-Per-Floor", Codec.FLOAT), (config, value) -> config.BeastCountGrowthPerFloor = value, config -> config.BeastCountGrowthPerFloor).add()
            .append(new KeyedCodec<>("Min-Species-Realm-Gate-Every-N-Floors", Codec.INTEGER), (config, value) -> config.MinSpeciesRealmGateEveryNFloors = value, config -> config.MinSpeciesRealmGateEveryNFloors).add()
            .append(new KeyedCodec<>("Elite-Scale-Start-Floor", Codec.INTEGER), (config, value) -> config.EliteScaleStartFloor = value, config -> config.EliteScaleStartFloor).add()
            .append(new KeyedCodec<>("Elite-Scale-Per-Floor", Codec.FLOAT), (config, value) -> config.EliteScalePerFloor = value, config -> config.EliteScalePerFloor).add()
            .append(new KeyedCodec<>("Max-Scaling-Floor", Codec.INTEGER), (config, value) -> config.MaxScalingFloor = value, config -> config.MaxScalingFloor).add()
            .append(new KeyedCodec<>("Description-Scaling", Codec.STRING), (config, value) -> config.ScalingDesc = value, config -> config.ScalingDesc).add()

            .append(new KeyedCodec<>("Escrow-Base-Chance", Codec.FLOAT), (config, value) -> config.EscrowBaseChance = value, config -> config.EscrowBaseChance).add()
            .append(new KeyedCodec<>("Escrow-Chance-Per-Floor", Codec.FLOAT), (config, value) -> config.EscrowChancePerFloor = value, config -> config.EscrowChancePerFloor).add()
            .append(new KeyedCodec<>("Description-Escrow", Codec.STRING), (config, value) -> config.EscrowDesc = value, config -> config.EscrowDesc).add()

            .append(new KeyedCodec<>("Floor-Time-Limit-Seconds", Codec.FLOAT), (config, value) -> config.FloorTimeLimitSeconds = value, config -> config.FloorTimeLimitSeconds).add()
            .append(new KeyedCodec<>("Description-FloorTimeLimit", Codec.STRING), (config, value) -> config.FloorTimeLimitDesc = value, config -> config.FloorTimeLimitDesc).add()
            .build();

    /**
     * These are the reference values for ifConfigUpdate: the name and descriptions are forced back
     * to their defaults whenever a loaded file differs from them.
     */
    private String ConfigNameDefault = "Depths Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * A file with a smaller ConfigVersion is raised to this value by ifConfigUpdate, while a
     * larger one is left as it stands.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean Enabled = true;
    // Minimum realm floor needed to start a run, checked once at entry, never re-checked mid-run.
    private int MinEntryRealm = 3;
    // 0 = off. The restart cooldown window, in seconds - measured from ANY run of the
    // player's ending, for any reason.
    private float RestartCooldownSeconds = 30f;
    /**
     * CODEC writes the descriptions out, but ifConfigUpdate restores each one to its default text,
     * so edits made to them in the file do not last.
     */
    private String AccessDescDefault = "Enabled is the master toggle for Secret Realm Depths - a solo, escalating floor-by-floor run started from inside a player's own already-open Secret Realm site (see Society/SecretRealmConfig). Min-Entry-Realm is the realm floor a cultivator must have reached to START a run at all, checked once at the command; it does not change mid-run. Restart-Cooldown-Seconds is how long a player must wait after any run of theirs ends, for any reason, before starting another - 0 turns it off.";
    private String AccessDesc = AccessDescDefault;

    // Per-floor beast count, species realm gate and elite scaling; all stop growing at MaxScalingFloor.
    private int BeastCountBasePerFloor = 3;
    /**
     * Read as ScalingDesc describes it, floor 4 spawns 3 + 1.0 × 3 = 6 beasts with these defaults.
     * Floor 10 and every deeper floor stay at 3 + 1.0 × 9 = 12.
     */
    private float BeastCountGrowthPerFloor = 1.0f;
    private int MinSpeciesRealmGateEveryNFloors = 3;
    private int EliteScaleStartFloor = 4;
    private float EliteScalePerFloor = 0.15f;
    private int MaxScalingFloor = 10;
    private String ScalingDescDefault = "Beast-Count-Base-Per-Floor plus Beast-Count-Growth-Per-Floor for every floor past the first is how many beasts a floor spawns. Min-Species-Realm-Gate-Every-N-Floors raises the minimum Beast-Species realm allowed to populate a floor by one step every that many floors, on top of Secret-Realm-Config's own Beast-Min-Species-Realm. From Elite-Scale-Start-Floor onward, every beast additionally grows by Elite-Scale-Per-Floor per floor (EntityScaleComponent). Max-Scaling-Floor is the plateau: every one of those three numbers stops growing once the floor reaches it, even though the floor count itself keeps climbing - a deliberate cap against unbounded per-tick entity cost on an ever-deeper run.";
    private String ScalingDesc = ScalingDescDefault;

    // Chance of an escrow reward per cleared floor: base plus a per-floor increment.
    private float EscrowBaseChance = 0.50f;
    /**
     * Per EscrowDesc, with these defaults an effective floor of 3 rolls 0.50 + 0.05 × 3 = 0.65,
     * and the 100% cap is reached at floor 10.
     */
    private float EscrowChancePerFloor = 0.05f;
    private String EscrowDescDefault = "Clearing a floor (every beast it spawned is dead) rolls Escrow-Base-Chance plus Escrow-Chance-Per-Floor per EFFECTIVE floor (capped at 100%) for one reward, added to the run's UNBANKED escrow rather than granted immediately. Push Deeper keeps that escrow at risk for a richer roll on the next floor; Extract turns everything banked so far into real, granted rewards and ends the run; dying forfeits it all. Logging out mid-run, or the realm itself closing under you, auto-extracts whatever is already in escrow rather than losing it - only a death (or a Floor-Time-Limit-Seconds timeout) is a true forfeit.";
    private String EscrowDesc = EscrowDescDefault;

    // 0 = off. The per-floor clock, in seconds; running out forfeits the run like a death.
    private float FloorTimeLimitSeconds = 0f;
    private String FloorTimeLimitDescDefault = "Floor-Time-Limit-Seconds, if above zero, forfeits the run (same as dying - the unbanked escrow is lost) if a floor is not fully cleared within that many seconds of it spawning. 0 turns this off entirely - a floor then has no clock, only the beasts themselves standing between a cultivator and the next choice.";
    private String FloorTimeLimitDesc = FloorTimeLimitDescDefault;

    /**
     * This field is only filled on decode, from the blank " " key. The encoder ignores it and
     * always writes a single space under that key, so every saved file contains that entry.
     */
    private String Space = " ";

    /**
     * Compares case-insensitively, so a stored text that differs from its default only in letter
     * case is kept and not counted as a change. Every check runs even after an earlier one has
     * fired, so a single call resets all stale fields at once. For example, a file with
     * ConfigVersion 0 and an edited ScalingDesc comes back with version 1, the default text and a
     * true result. Numeric and boolean settings are never touched here, so tuned values survive.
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
        if (!AccessDesc.equalsIgnoreCase(AccessDescDefault)) {
            configUpdated = true;
            AccessDesc = AccessDescDefault;
        }
        if (!ScalingDesc.equalsIgnoreCase(ScalingDescDefault)) {
            configUpdated = true;
            ScalingDesc = ScalingDescDefault;
        }
        if (!EscrowDesc.equalsIgnoreCase(EscrowDescDefault)) {
            configUpdated = true;
            EscrowDesc = EscrowDescDefault;
        }
        if (!FloorTimeLimitDesc.equalsIgnoreCase(FloorTimeLimitDescDefault)) {
            configUpdated = true;
            FloorTimeLimitDesc = FloorTimeLimitDescDefault;
        }
        return configUpdated;
    }

    /**
     * Setters store the value unchecked; for instance, setMaxScalingFloor(0) or a negative chance
     * is kept as given. There are no accessors for the name, version or descriptions, which only
     * CODEC and ifConfigUpdate touch.
     */
    public boolean isEnabled() { return Enabled; }
    public void setEnabled(boolean value) { Enabled = value; }

    public int getMinEntryRealm() { return MinEntryRealm; }
    public void setMinEntryRealm(int value) { MinEntryRealm = value; }

    public float getRestartCooldownSeconds() { return RestartCooldownSeconds; }
    public void setRestartCooldownSeconds(float value) { RestartCooldownSeconds = value; }

    public int getBeastCountBasePerFloor() { return BeastCountBasePerFloor; }
    public void setBeastCountBasePerFloor(int value) { BeastCountBasePerFloor = value; }

    public float getBeastCountGrowthPerFloor() { return BeastCountGrowthPerFloor; }
    public void setBeastCountGrowthPerFloor(float value) { BeastCountGrowthPerFloor = value; }

    public int getMinSpeciesRealmGateEveryNFloors() { return MinSpeciesRealmGateEveryNFloors; }
    public void setMinSpeciesRealmGateEveryNFloors(int value) { MinSpeciesRealmGateEveryNFloors = value; }

    public int getEliteScaleStartFloor() { return EliteScaleStartFloor; }
    public void setEliteScaleStartFloor(int value) { EliteScaleStartFloor = value; }

    public float getEliteScalePerFloor() { return EliteScalePerFloor; }
    public void setEliteScalePerFloor(float value) { EliteScalePerFloor = value; }

    public int getMaxScalingFloor() { return MaxScalingFloor; }
    public void setMaxScalingFloor(int value) { MaxScalingFloor = value; }

    public float getEscrowBaseChance() { return EscrowBaseChance; }
    public void setEscrowBaseChance(float value) { EscrowBaseChance = value; }

    public float getEscrowChancePerFloor() { return EscrowChancePerFloor; }
    public void setEscrowChancePerFloor(float value) { EscrowChancePerFloor = value; }

    public float getFloorTimeLimitSeconds() { return FloorTimeLimitSeconds; }
    public void setFloorTimeLimitSeconds(float value) { FloorTimeLimitSeconds = value; }
}
