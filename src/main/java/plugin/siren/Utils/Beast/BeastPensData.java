/*
 * Holds the list of beast pens and serializes it under a single "Pens" key through a codec.
 */
package plugin.siren.Utils.Beast;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Persisted wrapper for the set of beast pens.
 */
public class BeastPensData {

    /**
     * Each array element is encoded and decoded with BeastPen.CODEC, and decoding writes the
     * result back through the field lambda.
     */
    public static final BuilderCodec<BeastPensData> CODEC = BuilderCodec.builder(BeastPensData.class, BeastPensData::new)
            .append(new KeyedCodec<>("Pens", ArrayCodec.ofBuilderCodec(BeastPen.CODEC, BeastPen[]::new)), (d, v) -> d.Pens = v, d -> d.Pens)
            .add()
            .build();

    /**
     * A new instance starts with an empty array rather than null.
     */
    private BeastPen[] Pens = new BeastPen[0];

    /**
     * Returns the stored array itself, so callers share and can change it.
     */
    public BeastPen[] getPens() {
        return Pens;
    }

    public void setPens(BeastPen[] pens) {
        this.Pens = pens;
    }
}
