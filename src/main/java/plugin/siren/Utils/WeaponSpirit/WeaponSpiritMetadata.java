/*
 * Holds a weapon spirit's saved state: awakening, level, experience, kills, total nurture, two
 * millisecond timestamps and a bonded art name. It round-trips that state through a Hytale
 * BuilderCodec. KEYED_CODEC stores the whole object as one named entry. Callers change it through
 * plain setters and accumulators, and none of them check ranges or drive level changes.
 */
package plugin.siren.Utils.WeaponSpirit;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Persisted weapon-spirit state.
 */
public class WeaponSpiritMetadata {

    public static final String KEY = "WeaponSpirit";

    /**
     * Each append pairs a stored field name with a setter used when decoding and a getter used
     * when encoding. The quoted names are the persisted format, so renaming one changes which key
     * is read and written.
     */
    public static final BuilderCodec<WeaponSpiritMetadata> CODEC =
        BuilderCodec.builder(WeaponSpiritMetadata.class, WeaponSpiritMetadata::new)
            .append(
                new KeyedCodec<>("Awakened", Codec.BOOLEAN),
                (meta, value) -> meta.awakened = value,
                meta -> meta.awakened
            ).add()
            .append(
                new KeyedCodec<>("Level", Codec.INTEGER),
                (meta, value) -> meta.level = value,
                meta -> meta.level
            ).add()
            .append(
                new KeyedCodec<>("Xp", Codec.FLOAT),
                (meta, value) -> meta.xp = value,
                meta -> meta.xp
            ).add()
            .append(
                new KeyedCodec<>("Kills", Codec.INTEGER),
                (meta, value) -> meta.kills = value,
                meta -> meta.kills
            ).add()
            .append(
                new KeyedCodec<>("NurtureTotal", Codec.FLOAT),
                (meta, value) -> meta.nurtureTotal = value,
                meta -> meta.nurtureTotal
            ).add()
            .append(
                new KeyedCodec<>("LastNurtureMillis", Codec.LONG),
                (meta, value) -> meta.lastNurtureMillis = value,
                meta -> meta.lastNurtureMillis
            ).add()
            .append(
                new KeyedCodec<>("BondedArt", Codec.STRING),
                (meta, value) -> meta.bondedArt = value,
                meta -> meta.bondedArt
            ).add()
            .append(
                new KeyedCodec<>("LastNearDeathMillis", Codec.LONG),
                (meta, value) -> meta.lastNearDeathMillis = value,
                meta -> meta.lastNearDeathMillis
            ).add()
            .build();

    /**
     * Binds CODEC to KEY so the object reads and writes as a single entry named "WeaponSpirit".
     */
    public static final KeyedCodec<WeaponSpiritMetadata> KEYED_CODEC =
        new KeyedCodec<>(KEY, CODEC);

    private boolean awakened;
    private int level;
    private float xp;
    private int kills;
    private float nurtureTotal;
    /**
     * Both timestamps hold epoch-style milliseconds and start at 0 until a setter or the codec
     * assigns them.
     */
    private long lastNurtureMillis;
    /**
     * Starts as an empty string rather than null. The codec setter assigns decoded values directly
     * without a null check, so the getter normalizes again.
     */
    private String bondedArt = "";
    private long lastNearDeathMillis;

    public boolean isAwakened() {
        return awakened;
    }

    public void setAwakened(boolean awakened) {
        this.awakened = awakened;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getXp() {
        return xp;
    }

    public void setXp(float xp) {
        this.xp = xp;
    }

    /**
     * Adds to the total without clamping or rolling over into a level. A negative amount lowers
     * xp.
     */
    public void addXp(float amount) {
        this.xp += amount;
    }

    public int getKills() {
        return kills;
    }

    public void setKills(int kills) {
        this.kills = kills;
    }

    /**
     * Plain int increment, so it wraps to a negative value past Integer.MAX_VALUE.
     */
    public void addKill() {
        this.kills += 1;
    }

    public float getNurtureTotal() {
        return nurtureTotal;
    }

    /**
     * Apart from decoding, this is the only way the total changes in this class, so it grows only
     * by the amounts passed here.
     */
    public void addNurtureTotal(float amount) {
        this.nurtureTotal += amount;
    }

    public long getLastNurtureMillis() {
        return lastNurtureMillis;
    }

    public void setLastNurtureMillis(long millis) {
        this.lastNurtureMillis = millis;
    }

    public String getBondedArt() {
        // Returns "" when the field is null, for example after the codec decoded a null value.
        return bondedArt == null ? "" : bondedArt;
    }

    public void setBondedArt(String bondedArt) {
        // Stores "" for null so later reads and encodes never see null.
        this.bondedArt = bondedArt == null ? "" : bondedArt;
    }

    public long getLastNearDeathMillis() {
        return lastNearDeathMillis;
    }

    public void setLastNearDeathMillis(long millis) {
        this.lastNearDeathMillis = millis;
    }
}
