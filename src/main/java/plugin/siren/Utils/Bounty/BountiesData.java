/*
 * Stores the bounty board's saved state, encoded and decoded through the builder codec under three
 * keys. The arrays start empty and are swapped as a whole through the setters, and the getters
 * hand out the stored arrays themselves.
 */
package plugin.siren.Utils.Bounty;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Persistent bounty board: the posted contracts, every player's acceptances, and when the
 * board next rotates (epoch millis).
 */
public class BountiesData {

    /**
     * Each key is read into or written from its field through the paired lambdas. The arrays are
     * decoded through the element types' own codecs.
     */
    public static final BuilderCodec<BountiesData> CODEC = BuilderCodec.builder(BountiesData.class, BountiesData::new)
        .append(new KeyedCodec<>("Board", ArrayCodec.ofBuilderCodec(Bounty.CODEC, Bounty[]::new)),
            (d, v) -> d.Board = v, d -> d.Board).add()
        .append(new KeyedCodec<>("Acceptances", ArrayCodec.ofBuilderCodec(BountyAcceptance.CODEC, BountyAcceptance[]::new)),
            (d, v) -> d.Acceptances = v, d -> d.Acceptances).add()
        .append(new KeyedCodec<>("RotationDueMillis", Codec.LONG),
            (d, v) -> d.RotationDueMillis = v, d -> d.RotationDueMillis).add()
        .build();

    /**
     * Empty defaults keep both arrays non-null for new data, before anything is decoded.
     */
    private Bounty[] Board = new Bounty[0];
    private BountyAcceptance[] Acceptances = new BountyAcceptance[0];
    /**
     * Defaults to 0 until set.
     */
    private long RotationDueMillis;

    public Bounty[] getBoard() { return Board; }
    public void setBoard(Bounty[] v) { this.Board = v; }
    public BountyAcceptance[] getAcceptances() { return Acceptances; }
    public void setAcceptances(BountyAcceptance[] v) { this.Acceptances = v; }
    public long getRotationDueMillis() { return RotationDueMillis; }
    public void setRotationDueMillis(long v) { this.RotationDueMillis = v; }
}
