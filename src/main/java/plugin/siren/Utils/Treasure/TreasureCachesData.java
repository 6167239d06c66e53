/*
 * Holds every saved treasure site as a single array that the codec reads and writes under the
 * "Sites" key; the manager replaces the whole array on each save.
 */
package plugin.siren.Utils.Treasure;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Persistent treasure sites of every world, claimed or not.
 */
public class TreasureCachesData {

    public static final BuilderCodec<TreasureCachesData> CODEC = BuilderCodec.builder(TreasureCachesData.class, TreasureCachesData::new)
        .append(new KeyedCodec<>("Sites", ArrayCodec.ofBuilderCodec(TreasureCacheSite.CODEC, TreasureCacheSite[]::new)),
            (d, v) -> d.Sites = v, d -> d.Sites).add()
        .build();

    /**
     * Starts as an empty array, so a new instance reports no sites rather than null.
     */
    private TreasureCacheSite[] Sites = new TreasureCacheSite[0];

    public TreasureCacheSite[] getSites() { return Sites; }
    public void setSites(TreasureCacheSite[] v) { this.Sites = v; }
}
