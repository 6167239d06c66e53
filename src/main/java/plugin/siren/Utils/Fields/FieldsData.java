/*
 * Wraps every plot in one persisted object. Its codec writes them as an array under the "Plots"
 * key and encodes each entry with FieldPlot.CODEC.
 */
package plugin.siren.Utils.Fields;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Persistent Spirit Field plots.
 */
public class FieldsData {

    public static final BuilderCodec<FieldsData> CODEC = BuilderCodec.builder(FieldsData.class, FieldsData::new)
        .append(new KeyedCodec<>("Plots", ArrayCodec.ofBuilderCodec(FieldPlot.CODEC, FieldPlot[]::new)),
            (d, v) -> d.Plots = v, d -> d.Plots).add()
        .build();

    /**
     * Starts as an empty array so a new data file yields no plots. FieldsManager.persist replaces
     * it with a fresh snapshot on each save.
     */
    private FieldPlot[] Plots = new FieldPlot[0];

    public FieldPlot[] getPlots() { return Plots; }
    public void setPlots(FieldPlot[] v) { this.Plots = v; }
}
