/*
 * Wraps an array of bonds and stores it under the key Bonds, encoding each element with the bond
 * codec and rebuilding the array through MasterDiscipleBond[]::new.
 */
package plugin.siren.Utils.MasterDisciple;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Persistent list of master-disciple bonds.
 */
public class MasterDiscipleData {

    public static final BuilderCodec<MasterDiscipleData> CODEC =
            BuilderCodec.builder(MasterDiscipleData.class, MasterDiscipleData::new)
                    .append(new KeyedCodec<>("Bonds", ArrayCodec.ofBuilderCodec(MasterDiscipleBond.CODEC, MasterDiscipleBond[]::new)),
                            (d, v) -> d.Bonds = v, d -> d.Bonds).add()
                    .build();

    /**
     * Starts empty so getBonds gives an empty array rather than null before any load; getBonds
     * returns this same array, and setBonds stores the given reference as is.
     */
    private MasterDiscipleBond[] Bonds = new MasterDiscipleBond[0];

    public MasterDiscipleBond[] getBonds() { return Bonds; }
    public void setBonds(MasterDiscipleBond[] bonds) { this.Bonds = bonds; }
}
