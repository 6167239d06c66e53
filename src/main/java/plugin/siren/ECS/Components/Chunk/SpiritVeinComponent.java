package plugin.siren.ECS.Components.Chunk;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import plugin.siren.Cultivation;

/**
 * A chunk's Spirit Vein: its tier (0 plain, 1 rich, 2 dragon), the Qi it holds and can hold, when
 * that Qi was last brought up to date, and its supply alignment (1 = evil Qi). While a Meteor
 * Shower has raised it, the vein also remembers its resting tier and capacity to settle back to.
 */
public class SpiritVeinComponent implements Component<ChunkStore> {

    public static final BuilderCodec<SpiritVeinComponent> CODEC = BuilderCodec.builder(SpiritVeinComponent.class, SpiritVeinComponent::new)
            .append(new KeyedCodec<>("Tier", Codec.INTEGER), (c, v) -> c.tier = v, c -> c.tier).add()
            .append(new KeyedCodec<>("Qi", Codec.FLOAT), (c, v) -> c.qi = v, c -> c.qi).add()
            .append(new KeyedCodec<>("MaxQi", Codec.FLOAT), (c, v) -> c.maxQi = v, c -> c.maxQi).add()
            .append(new KeyedCodec<>("LastUpdateMillis", Codec.LONG), (c, v) -> c.lastUpdateMillis = v, c -> c.lastUpdateMillis).add()
            .append(new KeyedCodec<>("Alignment", Codec.INTEGER), (c, v) -> c.alignment = v, c -> c.alignment).add()
            // Epoch millis of the shower that raised the vein; 0 while it rests.
            .append(new KeyedCodec<>("MeteorEventStartMillis", Codec.LONG), (c, v) -> c.meteorEventStartMillis = v, c -> c.meteorEventStartMillis).add()
            .append(new KeyedCodec<>("BaseTier", Codec.INTEGER), (c, v) -> c.baseTier = v, c -> c.baseTier).add()
            .append(new KeyedCodec<>("BaseMaxQi", Codec.FLOAT), (c, v) -> c.baseMaxQi = v, c -> c.baseMaxQi).add()
            .build();

    private int tier;
    private float qi;
    private float maxQi;
    private long lastUpdateMillis;
    private int alignment;
    private long meteorEventStartMillis;
    private int baseTier;
    private float baseMaxQi;

    public static ComponentType<ChunkStore, SpiritVeinComponent> getComponentType() {
        return Cultivation.get().getSpiritVeinComponentType();
    }

    public SpiritVeinComponent() {
    }

    private SpiritVeinComponent(SpiritVeinComponent other) {
        this.tier = other.tier;
        this.qi = other.qi;
        this.maxQi = other.maxQi;
        this.lastUpdateMillis = other.lastUpdateMillis;
        this.alignment = other.alignment;
        this.meteorEventStartMillis = other.meteorEventStartMillis;
        this.baseTier = other.baseTier;
        this.baseMaxQi = other.baseMaxQi;
    }

    @Override
    public Component<ChunkStore> clone() {
        return new SpiritVeinComponent(this);
    }

    /** A vein is seeded once its clock has been set. */
    public boolean isInitialized() {
        return lastUpdateMillis > 0L;
    }

    public int getTier() {
        return tier;
    }

    public void setTier(int tier) {
        this.tier = tier;
    }

    public float getQi() {
        return qi;
    }

    public void setQi(float qi) {
        this.qi = Math.max(0f, qi);
    }

    public float getMaxQi() {
        return maxQi;
    }

    public void setMaxQi(float maxQi) {
        this.maxQi = Math.max(0f, maxQi);
    }

    public long getLastUpdateMillis() {
        return lastUpdateMillis;
    }

    public void setLastUpdateMillis(long lastUpdateMillis) {
        this.lastUpdateMillis = lastUpdateMillis;
    }

    public int getAlignment() {
        return alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public boolean isEvilAligned() {
        return alignment == 1;
    }

    public boolean isMeteorBoosted() {
        return meteorEventStartMillis != 0L;
    }

    /** Start of the shower that raised this vein, 0 while it rests. */
    public long getMeteorEventStartMillis() {
        return meteorEventStartMillis;
    }

    /** Raises the vein to {@code boostedTier} / {@code boostedMaxQi}, full, remembering its resting values. */
    public void applyMeteorBoost(long eventStartMillis, int boostedTier, float boostedMaxQi) {
        if (!isMeteorBoosted()) {
            this.baseTier = tier;
            this.baseMaxQi = maxQi;
        }
        this.meteorEventStartMillis = eventStartMillis;
        this.tier = boostedTier;
        setMaxQi(boostedMaxQi);
        this.qi = this.maxQi;
    }

    /** Settles a raised vein back to its resting tier and capacity, keeping what Qi still fits. */
    public void clearMeteorBoost() {
        if (!isMeteorBoosted()) {
            return;
        }
        this.tier = baseTier;
        setMaxQi(baseMaxQi);
        this.qi = Math.min(qi, maxQi);
        this.meteorEventStartMillis = 0L;
    }
}
