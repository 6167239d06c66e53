/*
 * Holds a beast egg's saved state and serialises it through a builder codec stored under the
 * "BeastEgg" key. Decoding starts from the no-argument constructor, and each named key is then
 * written back through its setter lambda. Traits are kept as one comma-separated string.
 * getTraitIds splits that string on demand, and getTraitsRaw returns it unsplit. isDue compares a
 * caller-supplied clock against the stored hatch time.
 */
package plugin.siren.Utils.Beast;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Persisted state of a beast egg: species, parent roles, comma-separated
 * trait ids, hatch time and quality.
 */
public class BeastEggMetadata {
    public static final String KEY = "BeastEgg";

    /**
     * Instances are created through the no-argument constructor before stored keys are applied, so
     * the field initialisers below are the starting values: empty strings and zero.
     */
    public static final BuilderCodec<BeastEggMetadata> CODEC = BuilderCodec.builder(BeastEggMetadata.class, BeastEggMetadata::new)
    .append(new KeyedCodec<>("SpeciesRoleId", Codec.STRING), (m, v) -> m.speciesRoleId = v, m -> m.speciesRoleId).add()
    .append(new KeyedCodec<>("ParentARoleId", Codec.STRING), (m, v) -> m.parentARoleId = v, m -> m.parentARoleId).add()
    .append(new KeyedCodec<>("ParentBRoleId", Codec.STRING), (m, v) -> m.parentBRoleId = v, m -> m.parentBRoleId).add()
    .append(new KeyedCodec<>("Traits", Codec.STRING), (m, v) -> m.traits = v, m -> m.traits).add()
    .append(new KeyedCodec<>("HatchAtMillis", Codec.LONG), (m, v) -> m.hatchAtMillis = v, m -> m.hatchAtMillis).add()
    .append(new KeyedCodec<>("Quality", Codec.FLOAT), (m, v) -> m.quality = v, m -> m.quality).add()
    .build();

    public static final KeyedCodec<BeastEggMetadata> KEYED_CODEC = new KeyedCodec<>(KEY, CODEC);

    private String speciesRoleId = "";
    private String parentARoleId = "";
    private String parentBRoleId = "";
    private String traits = "";
    private long hatchAtMillis;
    private float quality;

    public BeastEggMetadata() {
    }

    public BeastEggMetadata(String speciesRoleId, String parentARoleId, String parentBRoleId,
                            String traits, long hatchAtMillis, float quality) {
        this.speciesRoleId = speciesRoleId;
        this.parentARoleId = parentARoleId;
        this.parentBRoleId = parentBRoleId;
        // Only traits is normalised from null; the role ids keep whatever is passed, including
        // null.
        this.traits = traits == null ? "" : traits;
        this.hatchAtMillis = hatchAtMillis;
        this.quality = quality;
    }

    public String getSpeciesRoleId() { return speciesRoleId; }
    public String getParentARoleId() { return parentARoleId; }
    public String getParentBRoleId() { return parentBRoleId; }
    public long getHatchAtMillis() { return hatchAtMillis; }
    public float getQuality() { return quality; }

    public boolean isDue(long nowMillis) {
        // The check is inclusive, so an egg with hatchAtMillis 1000 is due at nowMillis 1000. A
        // hatch time left at zero is due at any non-negative time.
        return nowMillis >= hatchAtMillis;
    }

    @Nonnull
    public List<String> getTraitIds() {
        // traits can be null here because the codec setter assigns decoded values without a null
        // guard. The blank case returns an immutable empty list, while other inputs return a fresh
        // mutable list.
        if (traits == null || traits.isBlank()) {
            return List.of();
        }
        List<String> out = new ArrayList<>();
        // Empty segments are dropped after trimming, so " a, ,b " yields [a, b].
        for (String part : traits.split(",")) {
            String t = part.trim();
            if (!t.isEmpty()) {
                out.add(t);
            }
        }
        return out;
    }

    @Nullable
    public String getTraitsRaw() {
        // hatchXpBonus reads this unsplit text for its substring check.
        return traits;
    }
}
