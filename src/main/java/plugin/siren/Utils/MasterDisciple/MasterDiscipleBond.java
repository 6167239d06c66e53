/*
 * Holds one master-disciple pairing as two UUID strings plus a formation time and a last-teach
 * time in milliseconds, and defines the codec that stores these four fields by key. A bond is made
 * either by the codec through the no-argument constructor or directly with the three-argument one;
 * after that, only the last-teach time can change.
 */
package plugin.siren.Utils.MasterDisciple;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/** One master-disciple relationship. */
public class MasterDiscipleBond {

    /**
     * Each append pairs a key with a setter lambda used when decoding and a getter lambda used
     * when encoding, so the key strings define the stored format.
     */
    public static final BuilderCodec<MasterDiscipleBond> CODEC =
            BuilderCodec.builder(MasterDiscipleBond.class, MasterDiscipleBond::new)
                    .append(new KeyedCodec<>("MasterUuid", Codec.STRING),
                            (b, v) -> b.masterUuid = v, b -> b.masterUuid).add()
                    .append(new KeyedCodec<>("DiscipleUuid", Codec.STRING),
                            (b, v) -> b.discipleUuid = v, b -> b.discipleUuid).add()
                    .append(new KeyedCodec<>("FormedMillis", Codec.LONG),
                            (b, v) -> b.formedMillis = v, b -> b.formedMillis).add()
                    .append(new KeyedCodec<>("LastTeachMillis", Codec.LONG),
                            (b, v) -> b.lastTeachMillis = v, b -> b.lastTeachMillis).add()
                    .build();

    private String masterUuid = "";
    private String discipleUuid = "";
    private long formedMillis;
    private long lastTeachMillis;

    public MasterDiscipleBond() {}

    /**
     * A new bond starts with lastTeachMillis at 0, the same value the no-argument constructor
     * leaves.
     */
    public MasterDiscipleBond(String masterUuid, String discipleUuid, long formedMillis) {
        this.masterUuid = masterUuid;
        this.discipleUuid = discipleUuid;
        this.formedMillis = formedMillis;
        this.lastTeachMillis = 0L;
    }

    public String getMasterUuid() { return masterUuid; }
    public String getDiscipleUuid() { return discipleUuid; }
    public long getFormedMillis() { return formedMillis; }
    public long getLastTeachMillis() { return lastTeachMillis; }
    public void setLastTeachMillis(long lastTeachMillis) { this.lastTeachMillis = lastTeachMillis; }
}
