package plugin.siren.Utils.LifeBound;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * The Life-Bound state stamped onto an item as stack metadata under {@link #KEY}: its owner,
 * level, banked XP toward the next level and the trait it rolled when bound.
 */
public class LifeBoundMetadata {

    /** Metadata key under which {@code LifeBoundMetadata} is stored on a bound item. */
    public static final String KEY = "LifeBound";

    public static final BuilderCodec<LifeBoundMetadata> CODEC = BuilderCodec
            .builder(LifeBoundMetadata.class, LifeBoundMetadata::new)
            .append(new KeyedCodec<>("Owner", Codec.STRING), (m, v) -> m.owner = v, m -> m.owner).add()
            .append(new KeyedCodec<>("Xp", Codec.FLOAT), (m, v) -> m.xp = v, m -> m.xp).add()
            .append(new KeyedCodec<>("Level", Codec.INTEGER), (m, v) -> m.level = v, m -> m.level).add()
            .append(new KeyedCodec<>("Trait", Codec.STRING), (m, v) -> m.trait = v, m -> m.trait).add()
            .build();

    public static final KeyedCodec<LifeBoundMetadata> KEYED_CODEC = new KeyedCodec<>(KEY, CODEC);

    private String owner = "";
    private float xp;
    private int level = 1;
    /** Trait id; empty on items bound before traits existed. */
    private String trait = "";

    /** No-arg constructor required by the codec builder. */
    public LifeBoundMetadata() {
    }

    public LifeBoundMetadata(UUID owner, float xp, int level) {
        this.owner = owner.toString();
        this.xp = xp;
        this.level = level;
    }

    /** @return the owner, or {@code null} if none is recorded or it is malformed. */
    @Nullable
    public UUID getOwner() {
        if (owner == null || owner.isBlank()) return null;
        try {
            return UUID.fromString(owner);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public int getLevel() {
        return Math.max(1, level);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public float getXp() {
        return Math.max(0f, xp);
    }

    public void setXp(float xp) {
        this.xp = xp;
    }

    public void addXp(float amount) {
        if (amount > 0f) this.xp += amount;
    }

    public String getTrait() {
        return trait == null ? "" : trait;
    }

    public void setTrait(String trait) {
        this.trait = trait == null ? "" : trait;
    }
}
