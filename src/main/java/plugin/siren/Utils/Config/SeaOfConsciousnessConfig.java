/*
 * Holds the settings for the per-player Sea of Consciousness feature and defines, through CODEC,
 * how they map to keys in a config document. CODEC pairs each key with a setter used on decode and
 * a getter used on encode, starting from an instance built by the no-argument constructor with the
 * field values below. After loading, ifConfigUpdate can be called to put the name, version and
 * three description texts back to their current defaults. Its result tells the caller whether the
 * loaded document differed from those defaults. The other getters and setters pass the gameplay
 * values through unchecked.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class SeaOfConsciousnessConfig {
    /**
     * Entries are listed in the order below, and key spellings such as "Sea-Floor-Y" are the exact
     * names expected in the document. The entry under the single-space key always encodes a
     * literal space, whatever was decoded into Space, so its written value never changes.
     */
    public static final BuilderCodec<SeaOfConsciousnessConfig> CODEC =
            BuilderCodec.builder(SeaOfConsciousnessConfig.class, SeaOfConsciousnessConfig::new)
                    .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                            (c, s) -> c.ConfigName = s, c -> c.ConfigName).add()
                    .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                            (c, i) -> c.ConfigVersion = i, c -> c.ConfigVersion).add()
                    .append(new KeyedCodec<>(" ", Codec.STRING),
                            (c, s) -> c.Space = s, c -> " ").add()
                    .append(new KeyedCodec<>("Sea-Of-Consciousness-Enabled", Codec.BOOLEAN),
                            (c, b) -> c.Enabled = b, c -> c.Enabled).add()
                    .append(new KeyedCodec<>("Sea-Unlock-Realm", Codec.STRING),
                            (c, s) -> c.UnlockRealm = s, c -> c.UnlockRealm).add()
                    .append(new KeyedCodec<>("Description-General", Codec.STRING),
                            (c, s) -> c.GeneralDesc = s, c -> c.GeneralDesc).add()
                    .append(new KeyedCodec<>("Sea-Radius-Base-Blocks", Codec.INTEGER),
                            (c, i) -> c.RadiusBaseBlocks = i, c -> c.RadiusBaseBlocks).add()
                    .append(new KeyedCodec<>("Sea-Radius-Per-Realm-Blocks", Codec.INTEGER),
                            (c, i) -> c.RadiusPerRealmBlocks = i, c -> c.RadiusPerRealmBlocks).add()
                    .append(new KeyedCodec<>("Description-Geometry", Codec.STRING),
                            (c, s) -> c.GeometryDesc = s, c -> c.GeometryDesc).add()
                    .append(new KeyedCodec<>("Sea-Floor-Y", Codec.INTEGER),
                            (c, i) -> c.FloorY = i, c -> c.FloorY).add()
                    .append(new KeyedCodec<>("Sea-Level-Y", Codec.INTEGER),
                            (c, i) -> c.LevelY = i, c -> c.LevelY).add()
                    .append(new KeyedCodec<>("Sea-Boundary-Tick-Seconds", Codec.FLOAT),
                            (c, f) -> c.BoundaryTickSeconds = f, c -> c.BoundaryTickSeconds).add()
                    .append(new KeyedCodec<>("Sea-Idle-Unload-Minutes", Codec.INTEGER),
                            (c, i) -> c.IdleUnloadMinutes = i, c -> c.IdleUnloadMinutes).add()
                    .append(new KeyedCodec<>("Sea-Idle-Check-Seconds", Codec.INTEGER),
                            (c, i) -> c.IdleCheckSeconds = i, c -> c.IdleCheckSeconds).add()
                    .append(new KeyedCodec<>("Sea-Max-Loaded-Worlds", Codec.INTEGER),
                            (c, i) -> c.MaxLoadedWorlds = i, c -> c.MaxLoadedWorlds).add()
                    .append(new KeyedCodec<>("Description-Lifecycle", Codec.STRING),
                            (c, s) -> c.LifecycleDesc = s, c -> c.LifecycleDesc).add()
                    .build();

    /**
     * Not final, unlike ConfigVersionDefault, but nothing here reassigns it; ifConfigUpdate
     * compares ConfigName against it.
     */
    private String ConfigNameDefault = "Sea of Consciousness Config";
    private String ConfigName = ConfigNameDefault;

    /**
     * ifConfigUpdate only raises a stored version up to this value and never lowers one. For
     * example, a stored 0 becomes 1, while a stored 3 stays 3.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * Receives whatever the single-space key decodes to, but CODEC encodes a constant space rather
     * than this field.
     */
    private String Space = " ";

    /**
     * Master switch, exposed through isEnabled and setEnabled.
     */
    private boolean Enabled = true;

    /**
     * Kept as raw text; this class never checks that it names a real realm.
     */
    private String UnlockRealm = "Qi Condensation";

    /**
     * Description texts are reset by ifConfigUpdate whenever they differ from these defaults. As a
     * result, edits to them in the document do not survive a check, except changes in letter case
     * only.
     */
    private String GeneralDescDefault = "Sea-Of-Consciousness-Enabled is the master switch for the whole feature - a permanent, PER-PLAYER world entered through a command, not a physical gate. Sea-Unlock-Realm (by name or 1-based index, see CultivationRealm.fromName) is the realm a cultivator must have reached to enter their own Sea.";
    private String GeneralDesc = GeneralDescDefault;

    /**
     * Both radius values are returned raw by their getters, with no check for zero or negative
     * values.
     */
    private int RadiusBaseBlocks = 256;
    private int RadiusPerRealmBlocks = 256;

    private String GeometryDescDefault = "Sea-Radius-Base-Blocks is the carved radius at Qi Condensation; Sea-Radius-Per-Realm-Blocks is added for every realm past that. Sea-Floor-Y/Sea-Level-Y are the vertical bounds SeaWorldGenProvider fills with floor block / fluid respectively - kept here for admin visibility, but changing them does NOT retroactively resize an already-generated Sea's terrain.";
    private String GeometryDesc = GeometryDescDefault;

    /**
     * The defaults leave 32 blocks between floor and level. Nothing here checks that FloorY stays
     * below LevelY.
     */
    private int FloorY = 64;
    private int LevelY = 96;

    /**
     * A float, so sub-second periods such as the default half second are possible.
     */
    private float BoundaryTickSeconds = 0.5f;

    /**
     * These two use different units. The default unload time of 5 minutes is 300 seconds, checked
     * every 60 seconds.
     */
    private int IdleUnloadMinutes = 5;
    private int IdleCheckSeconds = 60;

    /**
     * Stored and returned as is, so zero or negative values reach callers unchanged.
     */
    private int MaxLoadedWorlds = 12;

    private String LifecycleDescDefault = "Sea-Idle-Check-Seconds is how often the unload sweep runs; a Sea world empty for Sea-Idle-Unload-Minutes is unloaded from memory (never deleted from disk - it reloads fully intact next visit). Sea-Max-Loaded-Worlds caps how many Sea worlds may be loaded at once; a new Sea past the cap is refused until the idle-unload sweep frees room. Setting Sea-Max-Loaded-Worlds to 0 (or a negative number) blocks any NEW Sea from being created at all, though a Sea already loaded keeps working normally.";
    private String LifecycleDesc = LifecycleDescDefault;

    /**
     * Each comparison ignores letter case, so a stored text that differs only in case counts as
     * current and is kept. The checks are independent, so their order does not matter. Returns
     * true if at least one field was reset; gameplay settings are never touched.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        if (!ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            configUpdated = true;
            this.ConfigName = this.ConfigNameDefault;
        }
        // One-way upgrade: a lower version is raised, but a higher one is left in place.
        if (this.ConfigVersionDefault > this.ConfigVersion) {
            configUpdated = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }
        if (!this.GeneralDesc.equalsIgnoreCase(this.GeneralDescDefault)) {
            configUpdated = true;
            this.GeneralDesc = this.GeneralDescDefault;
        }
        if (!this.GeometryDesc.equalsIgnoreCase(this.GeometryDescDefault)) {
            configUpdated = true;
            this.GeometryDesc = this.GeometryDescDefault;
        }
        if (!this.LifecycleDesc.equalsIgnoreCase(this.LifecycleDescDefault)) {
            configUpdated = true;
            this.LifecycleDesc = this.LifecycleDescDefault;
        }
        return configUpdated;
    }

    public boolean isEnabled() {
        return Enabled;
    }

    public void setEnabled(boolean v) {
        Enabled = v;
    }

    public String getSeaUnlockRealm() {
        return UnlockRealm;
    }

    public void setSeaUnlockRealm(String v) {
        UnlockRealm = v;
    }

    public int getRadiusBaseBlocks() {
        return RadiusBaseBlocks;
    }

    public void setRadiusBaseBlocks(int v) {
        RadiusBaseBlocks = v;
    }

    public int getRadiusPerRealmBlocks() {
        return RadiusPerRealmBlocks;
    }

    public void setRadiusPerRealmBlocks(int v) {
        RadiusPerRealmBlocks = v;
    }

    public int getFloorY() {
        return FloorY;
    }

    public void setFloorY(int v) {
        FloorY = v;
    }

    public int getLevelY() {
        return LevelY;
    }

    public void setLevelY(int v) {
        LevelY = v;
    }

    public float getBoundaryTickSeconds() {
        return BoundaryTickSeconds;
    }

    public void setBoundaryTickSeconds(float v) {
        BoundaryTickSeconds = v;
    }

    public int getIdleUnloadMinutes() {
        return IdleUnloadMinutes;
    }

    public void setIdleUnloadMinutes(int v) {
        IdleUnloadMinutes = v;
    }

    public int getIdleCheckSeconds() {
        return IdleCheckSeconds;
    }

    public void setIdleCheckSeconds(int v) {
        IdleCheckSeconds = v;
    }

    /**
     * Unlike the getters in the mission and fusion types, this one does not clamp.
     */
    public int getMaxLoadedWorlds() {
        return MaxLoadedWorlds;
    }

    public void setMaxLoadedWorlds(int v) {
        MaxLoadedWorlds = v;
    }
}
