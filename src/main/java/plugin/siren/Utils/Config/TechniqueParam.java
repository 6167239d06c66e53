/*
 * A key and number pair that CODEC reads and writes under the keys Key and Value, through setter
 * and getter lambdas. The codec builds it with the no-argument constructor and then fills it,
 * while the two-argument constructor builds it directly in code.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/** One named number of a technique's (or beast art's) tuning, e.g. {@code Radius = 6}. */
public class TechniqueParam {

    public static final BuilderCodec<TechniqueParam> CODEC = BuilderCodec.builder(TechniqueParam.class, TechniqueParam::new)
            .append(new KeyedCodec<>("Key", Codec.STRING), (p, v) -> p.Key = v, p -> p.Key).add()
            .append(new KeyedCodec<>("Value", Codec.FLOAT), (p, v) -> p.Value = v, p -> p.Value).add()
            .build();

    /**
     * An instance made by the codec holds an empty key and 0 until the setters run.
     */
    private String Key = "";
    private float Value = 0f;

    /** Codec-only constructor. */
    public TechniqueParam() {
    }

    public TechniqueParam(String key, float value) {
        this.Key = key;
        this.Value = value;
    }

    public String getKey() {
        return Key;
    }

    public float getValue() {
        return Value;
    }
}
