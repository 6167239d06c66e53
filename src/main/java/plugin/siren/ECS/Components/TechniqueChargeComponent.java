package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * A soul's active technique charge: which technique is charging, when it began,
 * the qi channelled so far, the caster's anchor position and the last announced
 * progression step.
 */
public class TechniqueChargeComponent implements Component<EntityStore> {

    /** Active charge's technique id, or null when not charging. */
    @Nullable
    private String techniqueId;
    /** Time the charge began; {@code 0} when idle. */
    private long startedAtMillis;
    /** Total qi channelled into this charge so far. */
    private float qiSpent;
    /** Caster position captured when the charge began. */
    private double anchorX;
    private double anchorY;
    private double anchorZ;
    /** Last announced progression step; -1 when none yet this charge. */
    private int announcedStep = -1;

    public TechniqueChargeComponent() {}

    @Nullable
    public String getTechniqueId() { return techniqueId; }

    public boolean isCharging() { return techniqueId != null; }

    public boolean isCharging(String techniqueId) {
        return this.techniqueId != null && this.techniqueId.equals(techniqueId);
    }

    public void begin(String techniqueId, long nowMillis, double anchorX, double anchorY, double anchorZ) {
        this.techniqueId = techniqueId;
        this.startedAtMillis = nowMillis;
        this.qiSpent = 0f;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.anchorZ = anchorZ;
        this.announcedStep = -1;
    }

    public void clear() {
        this.techniqueId = null;
        this.startedAtMillis = 0L;
        this.qiSpent = 0f;
        this.announcedStep = -1;
    }

    public long getStartedAtMillis() { return startedAtMillis; }

    /** Seconds of charge channelled at {@code nowMillis}; 0 when idle. */
    public float getChargeSeconds(long nowMillis) {
        if (techniqueId == null) return 0f;
        return Math.max(0f, (nowMillis - startedAtMillis) / 1000f);
    }

    public float getQiSpent() { return qiSpent; }
    public void addQiSpent(float qi) { this.qiSpent += qi; }

    public double getAnchorX() { return anchorX; }
    public double getAnchorY() { return anchorY; }
    public double getAnchorZ() { return anchorZ; }

    public int getAnnouncedStep() { return announcedStep; }
    public void setAnnouncedStep(int announcedStep) { this.announcedStep = announcedStep; }

    @Override
    public @Nullable Component<EntityStore> clone() {
        TechniqueChargeComponent copy = new TechniqueChargeComponent();
        copy.techniqueId = this.techniqueId;
        copy.startedAtMillis = this.startedAtMillis;
        copy.qiSpent = this.qiSpent;
        copy.anchorX = this.anchorX;
        copy.anchorY = this.anchorY;
        copy.anchorZ = this.anchorZ;
        copy.announcedStep = this.announcedStep;
        return copy;
    }

    public static ComponentType<EntityStore, TechniqueChargeComponent> getComponentType() {
        return Cultivation.get().getTechniqueChargeComponentType();
    }
}
