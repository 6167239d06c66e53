/*
 * Wraps the whole set of stored oaths so the codec can read and write them as one array under the
 * Oaths key, each element encoded with Oath.CODEC.
 */
package plugin.siren.Utils.Oath;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Container object holding the stored array of oaths under the "Oaths" key.
 */
public class OathsData {

    public static final BuilderCodec<OathsData> CODEC =
            BuilderCodec.builder(OathsData.class, OathsData::new)
                    .append(
                            new KeyedCodec<Oath[]>("Oaths", ArrayCodec.ofBuilderCodec(Oath.CODEC, Oath[]::new)),
                            (data, value) -> data.Oaths = value,
                            data -> data.Oaths
                    ).add()
                    .build();

    /**
     * Starts as an empty array, so getOaths returns an empty array and not null before anything is
     * set; setOaths keeps the given array itself.
     */
    private Oath[] Oaths = new Oath[0];

    public Oath[] getOaths() {
        return Oaths;
    }

    public void setOaths(Oath[] oaths) {
        this.Oaths = oaths;
    }
}
