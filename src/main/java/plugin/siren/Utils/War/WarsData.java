/*
 * Holds the whole wars data as two arrays, the open sieges and the defenders' cooldowns. CODEC
 * reads and writes them under "Sieges" and "Cooldowns", encoding each element with Siege.CODEC or
 * WarCooldown.CODEC. The getters turn a null array into a new empty one, so callers can loop over
 * the result without checking for null.
 */
package plugin.siren.Utils.War;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Root of the wars data file: the open sieges and the defenders' cooldowns.
 */
public class WarsData {

    public static final BuilderCodec<WarsData> CODEC = BuilderCodec.builder(WarsData.class, WarsData::new)
        .append(new KeyedCodec<>("Sieges", ArrayCodec.ofBuilderCodec(Siege.CODEC, Siege[]::new)),
            (d, v) -> d.Sieges = v, d -> d.Sieges).add()
        .append(new KeyedCodec<>("Cooldowns", ArrayCodec.ofBuilderCodec(WarCooldown.CODEC, WarCooldown[]::new)),
            (d, v) -> d.Cooldowns = v, d -> d.Cooldowns).add()
        .build();

    /**
     * Both arrays start empty, so a new instance reports no sieges and no cooldowns.
     */
    private Siege[] Sieges = new Siege[0];
    private WarCooldown[] Cooldowns = new WarCooldown[0];

    /**
     * Returns the stored array itself, not a copy, so assigning into its slots changes this
     * object; to add or remove a siege, build a new array and pass it to setSieges.
     */
    public Siege[] getSieges() { return Sieges == null ? new Siege[0] : Sieges; }
    public void setSieges(Siege[] v) { this.Sieges = v; }

    public WarCooldown[] getCooldowns() { return Cooldowns == null ? new WarCooldown[0] : Cooldowns; }
    public void setCooldowns(WarCooldown[] v) { this.Cooldowns = v; }
}
