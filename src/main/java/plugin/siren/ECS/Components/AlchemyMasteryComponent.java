/*
 * Holds a player's alchemy level, current xp and lifetime xp as an entity-store component, saved
 * and loaded through CODEC under the keys Level, Xp and LifetimeXp. The fields store raw values,
 * and the getters clamp them when read: the level to the range from MIN_LEVEL to the manager's
 * maximum, and both xp totals to at least zero. addXp raises both totals together, while setXp
 * changes only the current xp.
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
import plugin.siren.Utils.Alchemy.AlchemyMasteryManager;

/**
 * Per-player alchemy mastery (xp and level).
 */
public class AlchemyMasteryComponent implements Component<EntityStore> {
    public static final int MIN_LEVEL = 1;

    /**
     * Decoding assigns the fields directly without clamping, so out-of-range saved values are only
     * bounded when read through the getters.
     */
    public static final BuilderCodec<AlchemyMasteryComponent> CODEC = BuilderCodec.builder(AlchemyMasteryComponent.class, AlchemyMasteryComponent::new)
            .append(
                    new KeyedCodec<>("Level", Codec.INTEGER),
                    (component, value) -> component.level = value,
                    component -> component.level
            ).add()
            .append(
                    new KeyedCodec<>("Xp", Codec.FLOAT),
                    (component, value) -> component.xp = value,
                    component -> component.xp
            ).add()
            .append(
                    new KeyedCodec<>("LifetimeXp", Codec.FLOAT),
                    (component, value) -> component.lifetimeXp = value,
                    component -> component.lifetimeXp
            ).add()
            .build();

    private int level = MIN_LEVEL;
    private float xp = 0f;
    private float lifetimeXp = 0f;

    public static ComponentType<EntityStore, AlchemyMasteryComponent> getComponentType() {
        return Cultivation.get().getAlchemyMasteryComponentType();
    }

    public AlchemyMasteryComponent() {
    }

    /**
     * Copies all three saved fields, so the clone reads the same level and xp.
     */
    private AlchemyMasteryComponent(AlchemyMasteryComponent other) {
        this.level = other.level;
        this.xp = other.xp;
        this.lifetimeXp = other.lifetimeXp;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        return new AlchemyMasteryComponent(this);
    }

    public int getLevel() {
        // With a maximum of 10, a stored 0 reads as 1 and a stored 15 reads as 10; if the maximum
        // were below 1, the outer max still gives 1.
        return Math.max(MIN_LEVEL, Math.min(AlchemyMasteryManager.getMaxLevel(), level));
    }

    /**
     * No bounds are applied here; getLevel bounds the value when read.
     */
    public void setLevel(int value) {
        this.level = value;
    }

    public float getXp() {
        return Math.max(0f, xp);
    }

    public void setXp(float value) {
        this.xp = Math.max(0f, value);
    }

    /**
     * Zero and negative amounts are ignored, so neither total can drop here.
     */
    public void addXp(float amount) {
        if (amount <= 0f) {
            return;
        }
        this.xp += amount;
        this.lifetimeXp += amount;
    }

    public float getLifetimeXp() {
        return Math.max(0f, lifetimeXp);
    }

    public void setLifetimeXp(float value) {
        this.lifetimeXp = Math.max(0f, value);
    }

    public boolean isMaxLevel() {
        // Compares the clamped level, so a stored level above the maximum also counts as max.
        return getLevel() >= AlchemyMasteryManager.getMaxLevel();
    }
}
