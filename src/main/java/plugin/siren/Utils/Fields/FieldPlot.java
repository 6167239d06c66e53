/*
 * Holds a plot's state as mutable fields that FieldsManager reads and updates, while CODEC maps
 * each field to a stored key. The no-arg constructor is the one the codec builds from. The
 * three-arg constructor starts a new plot with its accrual clock set to the planting time, zero
 * banked progress and no weather sample.
 */
package plugin.siren.Utils.Fields;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * One player's Spirit Field plot in their abode: the variety it grows, the herb progress banked
 * so far, when it last accrued, and the last weather reading sampled for it.
 */
public final class FieldPlot {

    /**
     * Each entry pairs a stored key with a setter for decoding and a getter for encoding. The key
     * strings are what the data file holds, so they must stay stable for saved plots to load.
     */
    public static final BuilderCodec<FieldPlot> CODEC = BuilderCodec.builder(FieldPlot.class, FieldPlot::new)
        .append(new KeyedCodec<>("Owner", Codec.STRING), (d, v) -> d.ownerUuid = v, d -> d.ownerUuid).add()
        .append(new KeyedCodec<>("Variety", Codec.STRING), (d, v) -> d.variety = v, d -> d.variety).add()
        .append(new KeyedCodec<>("BankedProgress", Codec.FLOAT), (d, v) -> d.bankedProgress = v, d -> d.bankedProgress).add()
        // Epoch millis.
        .append(new KeyedCodec<>("LastAccrualMillis", Codec.LONG), (d, v) -> d.lastAccrualMillis = v, d -> d.lastAccrualMillis).add()
        // DaoElement name of the last weather sample; empty = clear or unmapped weather.
        .append(new KeyedCodec<>("SampledElement", Codec.STRING), (d, v) -> d.sampledElement = v, d -> d.sampledElement).add()
        .append(new KeyedCodec<>("SampledMillis", Codec.LONG), (d, v) -> d.sampledMillis = v, d -> d.sampledMillis).add()
        .build();

    private String ownerUuid = "";
    private String variety = "";
    private float bankedProgress;
    private long lastAccrualMillis;
    /**
     * Empty is the "no sample" value: resonanceStateOf reads it as STILL without looking at the
     * timestamp.
     */
    private String sampledElement = "";
    /**
     * Zero until the first sample. It only matters once an element is stored, when its age is
     * compared against the sample TTL.
     */
    private long sampledMillis;

    public FieldPlot() {}

    /**
     * Setting lastAccrualMillis to now means the first sweep grows herbs only for time since
     * planting, not since the epoch.
     */
    public FieldPlot(String ownerUuid, String variety, long nowMillis) {
        this.ownerUuid = ownerUuid;
        this.variety = variety;
        this.lastAccrualMillis = nowMillis;
    }

    public String getOwnerUuid() { return ownerUuid; }
    public String getVariety() { return variety; }
    public float getBankedProgress() { return bankedProgress; }
    public void setBankedProgress(float v) { this.bankedProgress = v; }
    public long getLastAccrualMillis() { return lastAccrualMillis; }
    public void setLastAccrualMillis(long v) { this.lastAccrualMillis = v; }
    public String getSampledElement() { return sampledElement; }
    public long getSampledMillis() { return sampledMillis; }

    /**
     * A null element is stored as empty, so this setter never leaves a null that the empty check
     * in resonanceStateOf would have to guard against.
     */
    public void setSample(String element, long millis) {
        this.sampledElement = element == null ? "" : element;
        this.sampledMillis = millis;
    }
}
