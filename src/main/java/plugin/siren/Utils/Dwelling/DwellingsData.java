package plugin.siren.Utils.Dwelling;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Root data structure for the dwelling data file: every {@link Dwelling} anchor, across all
 * players, sects and worlds.
 */
public class DwellingsData {

    /**
     * Dwellings are read from and written to the "Dwellings" key. A file that names them under
     * another key leaves them unread.
     */
    public static final BuilderCodec<DwellingsData> CODEC = BuilderCodec.builder(DwellingsData.class, DwellingsData::new)
        .append(new KeyedCodec<>("Dwellings", ArrayCodec.ofBuilderCodec(Dwelling.CODEC, Dwelling[]::new)),
            (d, v) -> d.Dwellings = v, d -> d.Dwellings).add()
        .build();

    private Dwelling[] Dwellings = new Dwelling[0];

    /**
     * The field can be null through the setter or the codec, so callers always get an array. It is
     * the live one, not a copy.
     */
    public Dwelling[] getDwellings() { return Dwellings == null ? new Dwelling[0] : Dwellings; }
    public void setDwellings(Dwelling[] v) { this.Dwellings = v; }
}
