/*
 * Holds a player's fist-art level, banked XP and lifetime XP, all saved through its codec. Reads
 * clamp the level into the range from MIN_LEVEL to FistManager's max level; writes store it as
 * given. XP grows through addXp, which raises banked and lifetime totals together, while setXp
 * changes only the banked amount.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import plugin.siren.Cultivation;
import plugin.siren.Utils.FistManager;

/** A player's place on the fist-art ladder: level and XP banked toward the next level. */
public class FistComponent implements Component<EntityStore> {
    /**
     * Floor for getLevel: a stored level of 0 or below reads as 1.
     */
    public static final int MIN_LEVEL = 1;

    public static final BuilderCodec<FistComponent> CODEC = BuilderCodec.builder(FistComponent.class, FistComponent::new)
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

    public static ComponentType<EntityStore, FistComponent> getComponentType() {
        return Cultivation.get().getFistComponentType();
    }

    public FistComponent() {
    }

    /**
     * Used by clone so the copy carries all three saved values.
     */
    private FistComponent(FistComponent other) {
        this.level = other.level;
        this.xp = other.xp;
        this.lifetimeXp = other.lifetimeXp;
    }

    @Override
    public Component<EntityStore> clone() {
        return new FistComponent(this);
    }

    public int getLevel() {
        // Example: with a max level of 10, a stored 12 reads as 10 and a stored 0 reads as 1.
        return Math.max(MIN_LEVEL, Math.min(FistManager.getMaxLevel(), level));
    }

    public void setLevel(int value) {
        // Not clamped here; getLevel applies the bounds on every read.
        this.level = value;
    }

    public float getXp() {
        return Math.max(0f, xp);
    }

    public void setXp(float value) {
        this.xp = Math.max(0f, value);
    }

    public void addXp(float amount) {
        // Zero or negative amounts are ignored, so addXp never lowers either total.
        if (amount <= 0f) {
            return;
        }
        this.xp += amount;
        this.lifetimeXp += amount;
    }

    public boolean isMaxLevel() {
        // Uses the clamped level, so a stored level above the max still counts as max.
        return getLevel() >= FistManager.getMaxLevel();
    }
}
