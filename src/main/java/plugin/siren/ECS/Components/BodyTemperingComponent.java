/*
 * Holds a player's body-tempering level, current xp and lifetime xp as an entity-store component
 * persisted through CODEC, plus a runtime timestamp of the last attrition xp award. The fields
 * store raw values, and the getters clamp them: the level between MIN_LEVEL and the manager's
 * maximum, and both xp totals to at least zero. addXp raises the current and lifetime totals
 * together, and setXp or setLifetimeXp can reset each one on its own.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import plugin.siren.Cultivation;
import plugin.siren.Utils.BodyTemperingManager;

public class BodyTemperingComponent implements Component<EntityStore> {
    public static final int MIN_LEVEL = 1;

    /**
     * Decoded values are assigned as-is; clamping happens only in the getters.
     */
    public static final BuilderCodec<BodyTemperingComponent> CODEC = BuilderCodec.builder(BodyTemperingComponent.class, BodyTemperingComponent::new)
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
    // Time of the last attrition XP award; not persisted and not copied in clone.
    private transient long lastAttritionXpMillis;

    public static ComponentType<EntityStore, BodyTemperingComponent> getComponentType() {
        return Cultivation.get().getBodyTemperingComponentType();
    }

    public BodyTemperingComponent() {
    }

    /**
     * The attrition timestamp in the copy keeps its default of zero.
     */
    private BodyTemperingComponent(BodyTemperingComponent other) {
        this.level = other.level;
        this.xp = other.xp;
        this.lifetimeXp = other.lifetimeXp;
    }

    @Override
    public Component<EntityStore> clone() {
        return new BodyTemperingComponent(this);
    }

    public int getLevel() {
        // With a maximum of 10, stored levels 0 and 12 read as 1 and 10.
        return Math.max(MIN_LEVEL, Math.min(BodyTemperingManager.getMaxLevel(), level));
    }

    /**
     * Stores the value unbounded; getLevel applies the range on read.
     */
    public void setLevel(int value) {
        this.level = value;
    }

    public float getXp() {
        return Math.max(0f, xp);
    }

    public void setXp(float value) {
        // A negative input is stored as 0, so a reset cannot push xp below zero.
        this.xp = Math.max(0f, value);
    }

    /**
     * Non-positive amounts return early, so both totals only grow through this method.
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

    public long getLastAttritionXpMillis() {
        return lastAttritionXpMillis;
    }

    public void setLastAttritionXpMillis(long value) {
        this.lastAttritionXpMillis = value;
    }

    /**
     * Uses the clamped level, so a stored level above the maximum also reports true.
     */
    public boolean isMaxLevel() {
        return getLevel() >= BodyTemperingManager.getMaxLevel();
    }
}
