package plugin.siren.Utils.Alchemy;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Root data structure for the cauldron data file: the
 * flat list of every placed {@link Cauldron}, across all players and worlds.
 */
public class CauldronsData
{
    public static final BuilderCodec<CauldronsData> CODEC = BuilderCodec.<CauldronsData>builder(
            CauldronsData.class, CauldronsData::new
    ).append(new KeyedCodec<>("Cauldrons", ArrayCodec.ofBuilderCodec(Cauldron.CODEC, Cauldron[]::new)),
            (cauldronsData, value) -> cauldronsData.Cauldrons = value,
            data -> data.Cauldrons
    ).add().build();

    /**
     * Starts as an empty array, so a fresh instance returns an empty array from the getter rather
     * than null.
     */
    private Cauldron[] Cauldrons = new Cauldron[0];

    public Cauldron[] getCauldrons()
    {
        // Returns the stored array itself, so element changes by callers affect this data.
        return Cauldrons;
    }

    public void setCauldrons(Cauldron[] Cauldrons)
    {
        this.Cauldrons = Cauldrons;
    }
}
