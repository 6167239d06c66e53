/*
 * Holds the array of expedition records and the codec that reads and writes it under one key.
 */
package plugin.siren.Utils.Expedition;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/** Codec root for the persisted list of {@link Expedition} records. */
public class ExpeditionsData {
    /**
     * Each array element goes through Expedition.CODEC, and the decoded array replaces the field
     * as a whole.
     */
    public static final BuilderCodec<ExpeditionsData> CODEC = BuilderCodec.builder(ExpeditionsData.class, ExpeditionsData::new)
            .append(new KeyedCodec<>("Expeditions", ArrayCodec.ofBuilderCodec(Expedition.CODEC, Expedition[]::new)),
                    (o, v) -> o.Expeditions = v, o -> o.Expeditions)
            .add()
            .build();

    /**
     * Starts as an empty array, so the getter returns no null before any decode or set.
     */
    private Expedition[] Expeditions = new Expedition[0];

    public Expedition[] getExpeditions() { return Expeditions; }

    public void setExpeditions(Expedition[] expeditions) { Expeditions = expeditions; }
}
