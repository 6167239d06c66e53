/*
 * Stores talisman mastery as a level, current xp and lifetime xp, persisted through CODEC under
 * the keys Level, Xp and LifetimeXp. The raw fields can hold out-of-range values because setLevel
 * and the codec store exactly what they are given. The getters clamp on read: the level is kept
 * between MIN_LEVEL and TalismanMasteryManager.getMaxLevel(), and both xp values are kept at zero
 * or above. addXp raises both counters but never changes the level.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Talisman.TalismanMasteryManager;

/**
 * Persisted talisman mastery: level (clamped between {@link #MIN_LEVEL} and
 * {@code TalismanMasteryManager.getMaxLevel()}), current xp and lifetime xp.
 */
public class TalismanMasteryComponent implements Component<EntityStore> {

    /**
     * Each key is decoded straight into its field, which bypasses the clamping in setXp and
     * setLifetimeXp. Encoding writes the raw field values.
     */
    public static final BuilderCodec<TalismanMasteryComponent> CODEC = BuilderCodec.builder(TalismanMasteryComponent.class, TalismanMasteryComponent::new)
            .append(new KeyedCodec<Integer>("Level", Codec.INTEGER), (c, v) -> c.level = v, c -> c.level).add()
            .append(new KeyedCodec<Float>("Xp", Codec.FLOAT), (c, v) -> c.xp = v, c -> c.xp).add()
            .append(new KeyedCodec<Float>("LifetimeXp", Codec.FLOAT), (c, v) -> c.lifetimeXp = v, c -> c.lifetimeXp).add()
            .build();

    /** Lowest mastery level. */
    public static final int MIN_LEVEL = 1;

    private int level = MIN_LEVEL;
    private float xp;
    private float lifetimeXp;

    public TalismanMasteryComponent() {}

    private TalismanMasteryComponent(TalismanMasteryComponent other) {
        this.level = other.level;
        this.xp = other.xp;
        this.lifetimeXp = other.lifetimeXp;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new TalismanMasteryComponent(this);
    }

    public static ComponentType<EntityStore, TalismanMasteryComponent> getComponentType() {
        return Cultivation.get().getTalismanMasteryComponentType();
    }

    /**
     * If getMaxLevel returned 10, a stored 15 would read as 10 and a stored 0 would read as 1.
     */
    public int getLevel() { return Math.max(MIN_LEVEL, Math.min(TalismanMasteryManager.getMaxLevel(), level)); }
    /**
     * Stores the value unclamped; any out-of-range value is kept and is only clamped when read
     * through getLevel.
     */
    public void setLevel(int level) { this.level = level; }

    /** Progress toward the next level. */
    public float getXp() { return Math.max(0f, xp); }
    public void setXp(float xp) { this.xp = Math.max(0f, xp); }
    public void addXp(float amount) {
        // Zero and negative amounts are ignored, so lifetime xp can never decrease through this
        // method.
        if (amount <= 0f) return;
        this.xp += amount;
        this.lifetimeXp += amount;
    }

    public float getLifetimeXp() { return Math.max(0f, lifetimeXp); }
    public void setLifetimeXp(float lifetimeXp) { this.lifetimeXp = Math.max(0f, lifetimeXp); }

    /**
     * Compares the clamped level, so a stored level above the maximum also counts as max.
     */
    public boolean isMaxLevel() { return getLevel() >= TalismanMasteryManager.getMaxLevel(); }
}
