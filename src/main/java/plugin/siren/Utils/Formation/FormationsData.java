/*
 * Holds the formation data file's contents as one array of placed formations, which the codec
 * reads and writes under the "Formations" key.
 */
package plugin.siren.Utils.Formation;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Root data structure for the formation data file: every placed {@link Formation}.
 */
public class FormationsData {

    public static final BuilderCodec<FormationsData> CODEC = BuilderCodec.builder(FormationsData.class, FormationsData::new)
        .append(new KeyedCodec<>("Formations", ArrayCodec.ofBuilderCodec(Formation.CODEC, Formation[]::new)),
            (d, v) -> d.Formations = v, d -> d.Formations).add()
        .build();

    /**
     * Starts empty, so a file without the key decodes to no formations.
     */
    private Formation[] Formations = new Formation[0];

    /**
     * A null array, for example one passed to the setter, reads as a fresh empty array, so callers
     * can iterate without a null check.
     */
    public Formation[] getFormations() { return Formations == null ? new Formation[0] : Formations; }
    public void setFormations(Formation[] v) { this.Formations = v; }
}
