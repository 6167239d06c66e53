package plugin.siren.Utils.Forging;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * The forging stats stamped onto a forged weapon/armor item as stack metadata under {@link #KEY}.
 * Records what tier and grade the item was forged to.
 */
public class ForgeMetadata {

    /** Metadata key under which {@code ForgeMetadata} is stored on a forged item. */
    public static final String KEY = "Forging";

    public static final BuilderCodec<ForgeMetadata> CODEC = BuilderCodec
            .builder(ForgeMetadata.class, ForgeMetadata::new)
            .append(new KeyedCodec<>("Tier", Codec.INTEGER), (m, v) -> m.tier = v, m -> m.tier).add()
            .append(new KeyedCodec<>("Grade", Codec.STRING), (m, v) -> m.grade = v, m -> m.grade).add()
            .build();

    public static final KeyedCodec<ForgeMetadata> KEYED_CODEC = new KeyedCodec<>(KEY, CODEC);

    private int tier;
    private String grade = ForgeGrade.LOW.name();

    /** No-arg constructor required by the codec builder. */
    public ForgeMetadata() {
    }

    public ForgeMetadata(int tier, ForgeGrade grade) {
        this.tier = tier;
        this.grade = grade.name();
    }

    public int getTier() {
        return tier;
    }

    public void setTier(int tier) {
        this.tier = tier;
    }

    /** @return the stored grade, defaulting to {@link ForgeGrade#LOW} if it is unknown. */
    public ForgeGrade getGrade() {
        ForgeGrade parsed = ForgeGrade.fromName(grade);
        return parsed != null ? parsed : ForgeGrade.LOW;
    }

    public void setGrade(ForgeGrade grade) {
        this.grade = grade.name();
    }
}
