/*
 * Root object for the saved desk data: CODEC stores the desk array under the "Desks" key and
 * encodes each element with TalismanDesk.CODEC. TalismanDeskManager reads it through getDesks at
 * init and replaces it whole through setDesks before each save.
 */
package plugin.siren.Utils.Talisman;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/** Wrapper around the persisted desk list, used as the root of the saved desk data. */
public class TalismanDesksData {

    public static final BuilderCodec<TalismanDesksData> CODEC = BuilderCodec.builder(TalismanDesksData.class, TalismanDesksData::new)
            .append(new KeyedCodec<>("Desks", ArrayCodec.ofBuilderCodec(TalismanDesk.CODEC, TalismanDesk[]::new)),
                    (d, v) -> d.Desks = v, d -> d.Desks)
            .add()
            .build();

    /**
     * Starts as an empty array, so getDesks on a new instance returns no desks rather than null.
     */
    private TalismanDesk[] Desks = new TalismanDesk[0];

    public TalismanDesk[] getDesks() { return Desks; }
    public void setDesks(TalismanDesk[] desks) { this.Desks = desks; }
}
