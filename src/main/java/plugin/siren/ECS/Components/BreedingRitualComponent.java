/*
 * Holds one player's side of a two-player breeding ritual at a pen, in memory only, since the
 * class has no codec. start records the pen world and position, a Ref to the partner entity and
 * the partner's name, the species role ids of both parents and of the offspring, offspring traits
 * and quality, a target duration and a qi drain rate, and it zeroes progress. addProgress
 * accumulates elapsed seconds and clear ends the ritual. The partner is held as a Ref handle, not
 * as a copy of its data.
 */
package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

import plugin.siren.Cultivation;

/**
 * Per-player breeding ritual state, held while a ritual is in progress so it can be advanced.
 */
public class BreedingRitualComponent implements Component<EntityStore> {
    private boolean active;
    private String penWorld = "";
    private double penX;
    private double penY;
    private double penZ;
    /**
     * Null before the first start and after clear. start stores whatever Ref it receives without a
     * null check.
     */
    @Nullable
    private Ref<EntityStore> partnerRef;
    private String partnerName = "";
    // Whether this player is the primary side of the breeding pair.
    private boolean primary;
    /**
     * The role id and trait strings default to empty and are set only by start.
     */
    private String ownSpeciesRoleId = "";
    private String partnerSpeciesRoleId = "";
    private String offspringSpeciesRoleId = "";
    private String offspringTraits = "";
    private float offspringQuality;
    private float progressSeconds;
    private float targetDurationSeconds;
    private float qiDrainPerSecond;

    public static ComponentType<EntityStore, BreedingRitualComponent> getComponentType() {
        return Cultivation.get().getBreedingRitualComponentType();
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Overwrites every field and does not check isActive, so a second call replaces the pairing
     * and restarts progress at zero.
     */
    public void start(String penWorld, double penX, double penY, double penZ,
                      Ref<EntityStore> partnerRef, String partnerName, boolean primary,
                      String ownSpeciesRoleId, String partnerSpeciesRoleId,
                      String offspringSpeciesRoleId, String offspringTraits, float offspringQuality,
                      float targetDurationSeconds, float qiDrainPerSecond) {
        this.active = true;
        this.penWorld = penWorld;
        this.penX = penX;
        this.penY = penY;
        this.penZ = penZ;
        this.partnerRef = partnerRef;
        this.partnerName = partnerName;
        this.primary = primary;
        this.ownSpeciesRoleId = ownSpeciesRoleId;
        this.partnerSpeciesRoleId = partnerSpeciesRoleId;
        this.offspringSpeciesRoleId = offspringSpeciesRoleId;
        this.offspringTraits = offspringTraits;
        this.offspringQuality = offspringQuality;
        this.progressSeconds = 0f;
        this.targetDurationSeconds = targetDurationSeconds;
        this.qiDrainPerSecond = qiDrainPerSecond;
    }

    /**
     * Resets only active, the pen world, the partner Ref and progress. The partner name, primary
     * flag, species ids, traits, quality, duration and drain keep their last values, so read them
     * only while isActive is true.
     */
    public void clear() {
        this.active = false;
        this.penWorld = "";
        // After this, getPartnerRef returns null, so code that advances the ritual must handle a
        // missing partner once the ritual is cleared.
        this.partnerRef = null;
        this.progressSeconds = 0f;
    }

    public String getPenWorld() {
        return penWorld;
    }

    public double getPenX() {
        return penX;
    }

    public double getPenY() {
        return penY;
    }

    public double getPenZ() {
        return penZ;
    }

    @Nullable
    public Ref<EntityStore> getPartnerRef() {
        return partnerRef;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public boolean isPrimary() {
        return primary;
    }

    public String getOwnSpeciesRoleId() {
        return ownSpeciesRoleId;
    }

    public String getPartnerSpeciesRoleId() {
        return partnerSpeciesRoleId;
    }

    public String getOffspringSpeciesRoleId() {
        return offspringSpeciesRoleId;
    }

    public String getOffspringTraits() {
        return offspringTraits;
    }

    public float getOffspringQuality() {
        return offspringQuality;
    }

    public float getProgressSeconds() {
        return progressSeconds;
    }

    /**
     * dt is added without a check, so progress can pass targetDurationSeconds, or fall if dt is
     * negative.
     */
    public void addProgress(float dt) {
        this.progressSeconds += dt;
    }

    public float getTargetDurationSeconds() {
        return targetDurationSeconds;
    }

    public float getQiDrainPerSecond() {
        return qiDrainPerSecond;
    }

    @Nullable
    @Override
    public Component<EntityStore> clone() {
        BreedingRitualComponent copy = new BreedingRitualComponent();
        copy.active = this.active;
        copy.penWorld = this.penWorld;
        copy.penX = this.penX;
        copy.penY = this.penY;
        copy.penZ = this.penZ;
        // The same Ref object is shared, so the copy and the original point to the same partner
        // entity.
        copy.partnerRef = this.partnerRef;
        copy.partnerName = this.partnerName;
        copy.primary = this.primary;
        copy.ownSpeciesRoleId = this.ownSpeciesRoleId;
        copy.partnerSpeciesRoleId = this.partnerSpeciesRoleId;
        copy.offspringSpeciesRoleId = this.offspringSpeciesRoleId;
        copy.offspringTraits = this.offspringTraits;
        copy.offspringQuality = this.offspringQuality;
        copy.progressSeconds = this.progressSeconds;
        copy.targetDurationSeconds = this.targetDurationSeconds;
        copy.qiDrainPerSecond = this.qiDrainPerSecond;
        return copy;
    }
}
