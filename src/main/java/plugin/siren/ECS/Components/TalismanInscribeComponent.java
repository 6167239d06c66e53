/*
 * Records one in-progress inscription per entity: the desk's world name and coordinates, the
 * talisman id, its element, the material count, elapsed progress, the target duration and the qi
 * drain rate. start fills every field and resets progress to zero, and addProgress accumulates
 * elapsed time. clear marks the inscription inactive and resets the strings and progress. The
 * component never compares progress with the target or applies the drain itself; it only exposes
 * these values through getters.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * Per-player active-inscription state: the desk position, the talisman being
 * inscribed, its element and material count, and the progress toward
 * {@code targetDurationSeconds} with its qi drain per second.
 */
public class TalismanInscribeComponent implements Component<EntityStore> {

    /**
     * False from construction until start is called, and false again after clear.
     */
    private boolean active;
    private String deskWorld = "";
    private double deskX;
    private double deskY;
    private double deskZ;
    private String talismanId = "";
    private String element = "";
    private int materialCount;
    private float progressSeconds;
    private float targetDurationSeconds;
    private float qiDrainPerSecond;

    public boolean isActive() {
        return active;
    }

    public void start(String deskWorld, double deskX, double deskY, double deskZ, String talismanId, String element, int materialCount, float targetDurationSeconds, float qiDrainPerSecond) {
        this.active = true;
        this.deskWorld = deskWorld;
        this.deskX = deskX;
        this.deskY = deskY;
        this.deskZ = deskZ;
        this.talismanId = talismanId;
        this.element = element;
        this.materialCount = materialCount;
        // A new start always begins from zero, whatever progress an earlier inscription left
        // behind.
        this.progressSeconds = 0f;
        this.targetDurationSeconds = targetDurationSeconds;
        this.qiDrainPerSecond = qiDrainPerSecond;
    }

    public void clear() {
        // Only the flag, the three strings and the progress are reset here. The desk coordinates,
        // material count, target duration and drain rate keep their last values.
        this.active = false;
        this.deskWorld = "";
        this.talismanId = "";
        this.element = "";
        this.progressSeconds = 0f;
    }

    public String getDeskWorld() { return deskWorld; }
    public double getDeskX() { return deskX; }
    public double getDeskY() { return deskY; }
    public double getDeskZ() { return deskZ; }
    public String getTalismanId() { return talismanId; }
    public String getElement() { return element; }
    public int getMaterialCount() { return materialCount; }
    public float getProgressSeconds() { return progressSeconds; }
    /**
     * Adds dt with no clamping, so progress can run past the target. For example, 2.5 plus 0.5
     * gives 3.0, and a negative dt lowers it.
     */
    public void addProgress(float dt) { this.progressSeconds += dt; }
    public float getTargetDurationSeconds() { return targetDurationSeconds; }
    public float getQiDrainPerSecond() { return qiDrainPerSecond; }

    public static ComponentType<EntityStore, TalismanInscribeComponent> getComponentType() {
        return Cultivation.get().getTalismanInscribeComponentType();
    }

    @Override
    @Nullable
    public Component<EntityStore> clone() {
        // Copies every field, including progress. The String fields share references with the
        // original.
        TalismanInscribeComponent copy = new TalismanInscribeComponent();
        copy.active = this.active;
        copy.deskWorld = this.deskWorld;
        copy.deskX = this.deskX;
        copy.deskY = this.deskY;
        copy.deskZ = this.deskZ;
        copy.talismanId = this.talismanId;
        copy.element = this.element;
        copy.materialCount = this.materialCount;
        copy.progressSeconds = this.progressSeconds;
        copy.targetDurationSeconds = this.targetDurationSeconds;
        copy.qiDrainPerSecond = this.qiDrainPerSecond;
        return copy;
    }
}
