/*
 * Holds one item quality value kept between 0 and 1. CODEC stores it as the "Quality" float, and
 * KEYED_CODEC attaches it under the "HerbQuality" key.
 */
package plugin.siren.Utils.Alchemy;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class AlchemyHerbMetadata {

    public static final String KEY = "HerbQuality";
    public static final BuilderCodec<AlchemyHerbMetadata> CODEC = BuilderCodec.builder(AlchemyHerbMetadata.class, AlchemyHerbMetadata::new)
        .append(new KeyedCodec<>("Quality", Codec.FLOAT),
            (meta, value) -> meta.quality = value,
            meta -> meta.quality)
        .add()
        .build();
    public static final KeyedCodec<AlchemyHerbMetadata> KEYED_CODEC = new KeyedCodec<>(KEY, CODEC);

    /**
     * Default for the no-argument constructor, which CODEC also uses to create instances before it
     * applies decoded fields.
     */
    private float quality = 0.35F;

    public AlchemyHerbMetadata() {
    }

    public AlchemyHerbMetadata(float quality) {
        // Clamps to the 0 to 1 range, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
        this.quality = Math.max(0.0F, Math.min(1.0F, quality));
    }

    public float getQuality() {
        // Clamps again on read because CODEC's setter stores decoded values unclamped; a stored
        // 1.4 reads as 1.0.
        return Math.max(0.0F, Math.min(1.0F, this.quality));
    }

    public void setQuality(float quality) {
        this.quality = Math.max(0.0F, Math.min(1.0F, quality));
    }
}
