/*
 * Holds an array of ForgeAnchor entries plus a codec that reads and writes it under the
 * "ForgeAnchors" key, encoding each element with ForgeAnchor.CODEC.
 */
package plugin.siren.Utils.Forging;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

public class ForgeAnchorsData {
    public static final BuilderCodec<ForgeAnchorsData> CODEC = BuilderCodec
            .builder(ForgeAnchorsData.class, ForgeAnchorsData::new)
            .append(new KeyedCodec<>("ForgeAnchors", ArrayCodec.ofBuilderCodec(ForgeAnchor.CODEC, ForgeAnchor[]::new)),
                    (d, v) -> d.ForgeAnchors = v, d -> d.ForgeAnchors)
            .add()
            .build();

    /**
     * Starts empty, so a newly constructed object returns a zero-length array rather than null.
     */
    private ForgeAnchor[] ForgeAnchors = new ForgeAnchor[0];

    public ForgeAnchor[] getForgeAnchors() {
        return ForgeAnchors;
    }

    public void setForgeAnchors(ForgeAnchor[] forgeAnchors) {
        // Stores the caller's array reference without copying, so later edits to that array show
        // through the getter.
        this.ForgeAnchors = forgeAnchors;
    }
}
