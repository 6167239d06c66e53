/*
 * Holds the whole sect save as one record whose "Sects" key carries an array, each element read
 * and written with Sect's own codec.
 */
package plugin.siren.Utils.Sect;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Root data structure for the sect data file: every {@link Sect}.
 */
public class SectsData {

    public static final BuilderCodec<SectsData> CODEC = BuilderCodec.builder(SectsData.class, SectsData::new)
        .append(new KeyedCodec<>("Sects", ArrayCodec.ofBuilderCodec(Sect.CODEC, Sect[]::new)),
            (d, v) -> d.Sects = v, d -> d.Sects).add()
        .build();

    private Sect[] Sects = new Sect[0];

    /**
     * A null array, as setSects(null) leaves, reads as a new empty array, so callers can loop
     * without a null check.
     */
    public Sect[] getSects() { return Sects == null ? new Sect[0] : Sects; }
    public void setSects(Sect[] v) { this.Sects = v; }
}
