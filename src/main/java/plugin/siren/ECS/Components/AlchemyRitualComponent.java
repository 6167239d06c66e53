/*
 * Holds one player's cauldron ritual in memory; the class has no codec, so nothing here is saved.
 * start records the cauldron world and position, the pill effect, herb statistics, a target
 * duration and a qi drain rate, and zeroes progress. addProgress then accumulates elapsed seconds,
 * and clear ends the ritual. The component type is looked up through Cultivation.get() on every
 * getComponentType call.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * Per-player cauldron ritual state.
 */
public class AlchemyRitualComponent implements Component<EntityStore> {
    /**
     * clear resets only this flag, the world, the effect and progress. Coordinates, herb values,
     * duration and drain keep their last values, so read them only while isActive is true.
     */
    private boolean active;
    private String cauldronWorld = "";
    private double cauldronX;
    private double cauldronY;
    private double cauldronZ;
    private String pillEffect = "";
    private float herbQualityAvg;
    private int herbCount;
    /**
     * Elapsed seconds, zeroed by start and clear and raised only by addProgress. Nothing here caps
     * it at targetDurationSeconds, so it can run past the target.
     */
    private float progressSeconds;
    private float targetDurationSeconds;
    private float qiDrainPerSecond;

    public static ComponentType<EntityStore, AlchemyRitualComponent> getComponentType() {
        return Cultivation.get().getAlchemyRitualComponentType();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Every field is overwritten and nothing checks isActive, so calling this during a ritual
     * restarts it from zero with the new parameters.
     */
    public void start(String world, double x, double y, double z, String effect, float avgQuality, int herbs, float duration, float drain) {
        this.active = true;
        this.cauldronWorld = world;
        this.cauldronX = x;
        this.cauldronY = y;
        this.cauldronZ = z;
        this.pillEffect = effect;
        this.herbQualityAvg = avgQuality;
        this.herbCount = herbs;
        this.progressSeconds = 0f;
        this.targetDurationSeconds = duration;
        this.qiDrainPerSecond = drain;
    }

    public void clear() {
        this.active = false;
        this.cauldronWorld = "";
        this.pillEffect = "";
        this.progressSeconds = 0f;
    }

    public String getCauldronWorld() { return cauldronWorld; }
    public double getCauldronX() { return cauldronX; }
    public double getCauldronY() { return cauldronY; }
    public double getCauldronZ() { return cauldronZ; }
    public String getPillEffect() { return pillEffect; }
    public float getHerbQualityAvg() { return herbQualityAvg; }
    public int getHerbCount() { return herbCount; }
    public float getProgressSeconds() { return progressSeconds; }
    /**
     * dt is added unchecked, for example 0.5 then 0.25 gives 0.75; a negative dt would lower
     * progress.
     */
    public void addProgress(float dt) { this.progressSeconds += dt; }
    public float getTargetDurationSeconds() { return targetDurationSeconds; }
    public float getQiDrainPerSecond() { return qiDrainPerSecond; }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        // Copies all eleven fields one to one; the two Strings are immutable, so sharing them
        // between copy and original is harmless.
        AlchemyRitualComponent copy = new AlchemyRitualComponent();
        copy.active = this.active;
        copy.cauldronWorld = this.cauldronWorld;
        copy.cauldronX = this.cauldronX;
        copy.cauldronY = this.cauldronY;
        copy.cauldronZ = this.cauldronZ;
        copy.pillEffect = this.pillEffect;
        copy.herbQualityAvg = this.herbQualityAvg;
        copy.herbCount = this.herbCount;
        copy.progressSeconds = this.progressSeconds;
        copy.targetDurationSeconds = this.targetDurationSeconds;
        copy.qiDrainPerSecond = this.qiDrainPerSecond;
        return copy;
    }
}
