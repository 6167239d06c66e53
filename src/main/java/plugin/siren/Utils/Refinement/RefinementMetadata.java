package plugin.siren.Utils.Refinement;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nullable;

import plugin.siren.ECS.Dao.DaoElement;

/**
 * The refinement stamped onto a weapon as stack metadata under {@link #KEY}: the Dao element it
 * was refined toward and the tier reached.
 */
public class RefinementMetadata {

    /** Metadata key under which {@code RefinementMetadata} is stored on a refined item. */
    public static final String KEY = "Refinement";

    public static final BuilderCodec<RefinementMetadata> CODEC = BuilderCodec
            .builder(RefinementMetadata.class, RefinementMetadata::new)
            .append(new KeyedCodec<>("Element", Codec.STRING), (m, v) -> m.element = v, m -> m.element).add()
            .append(new KeyedCodec<>("Tier", Codec.INTEGER), (m, v) -> m.tier = v, m -> m.tier).add()
            .build();

    public static final KeyedCodec<RefinementMetadata> KEYED_CODEC = new KeyedCodec<>(KEY, CODEC);

    private String element = "";
    private int tier;

    /** No-arg constructor required by the codec builder. */
    public RefinementMetadata() {
    }

    public RefinementMetadata(DaoElement element, int tier) {
        this.element = element.name();
        this.tier = tier;
    }

    /** @return the refined element, or {@code null} if it is unknown. */
    @Nullable
    public DaoElement getElement() {
        return DaoElement.fromName(element);
    }

    public int getTier() {
        return Math.max(0, tier);
    }
}
