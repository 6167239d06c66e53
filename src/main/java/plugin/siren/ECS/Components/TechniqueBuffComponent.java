package plugin.siren.ECS.Components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The timed technique buffs an entity carries: Iron Body (damage reduction), Qi Barrier (a shield
 * that absorbs damage), Qi Infusion (damage bonus) and Cloud Step (movement speed). Each runs until
 * its end time (epoch millis). Runtime state only: buffs are not saved with the player.
 */
public class TechniqueBuffComponent implements Component<EntityStore> {

    @Nullable
    private static volatile ComponentType<EntityStore, TechniqueBuffComponent> TYPE;

    private long ironBodyUntil;
    private float ironBodyReductionPercent;
    private long barrierUntil;
    private float barrierShield;
    private long infusionUntil;
    private float infusionBonusPercent;
    private long cloudStepUntil;
    /** The base speed the entity had before Cloud Step raised it; restored when it ends. */
    private float speedBeforeCloudStep;

    public TechniqueBuffComponent() {}

    public static void init(@Nullable ComponentType<EntityStore, TechniqueBuffComponent> type) {
        TYPE = type;
    }

    @Nullable
    public static ComponentType<EntityStore, TechniqueBuffComponent> getComponentType() {
        return TYPE;
    }

    // ── Iron Body ───────────────────────────────────────────────

    public void setIronBody(long until, float reductionPercent) {
        this.ironBodyUntil = until;
        this.ironBodyReductionPercent = reductionPercent;
    }

    /** The damage reduction in percent while Iron Body lasts, else 0. */
    public float getIronBodyReductionPercent(long now) {
        return now < ironBodyUntil ? ironBodyReductionPercent : 0f;
    }

    // ── Qi Barrier ──────────────────────────────────────────────

    public void setBarrier(long until, float shield) {
        this.barrierUntil = until;
        this.barrierShield = shield;
    }

    /** The shield left while the barrier lasts, else 0. */
    public float getBarrierShield(long now) {
        return now < barrierUntil ? barrierShield : 0f;
    }

    /** Lowers the shield by what it absorbed; an emptied shield ends the barrier. */
    public void drainBarrier(float absorbed) {
        barrierShield = Math.max(0f, barrierShield - absorbed);
        if (barrierShield <= 0f) barrierUntil = 0L;
    }

    // ── Qi Infusion ─────────────────────────────────────────────

    public void setInfusion(long until, float bonusPercent) {
        this.infusionUntil = until;
        this.infusionBonusPercent = bonusPercent;
    }

    /** The damage bonus in percent while Qi Infusion lasts, else 0. */
    public float getInfusionBonusPercent(long now) {
        return now < infusionUntil ? infusionBonusPercent : 0f;
    }

    // ── Cloud Step ──────────────────────────────────────────────

    public void setCloudStep(long until, float speedBefore) {
        this.cloudStepUntil = until;
        this.speedBeforeCloudStep = speedBefore;
    }

    /** Whether a Cloud Step has raised the speed and not yet been undone. */
    public boolean hasCloudStep() {
        return cloudStepUntil > 0L;
    }

    public boolean isCloudStepOver(long now) {
        return cloudStepUntil > 0L && now >= cloudStepUntil;
    }

    public float getSpeedBeforeCloudStep() {
        return speedBeforeCloudStep;
    }

    public void clearCloudStep() {
        this.cloudStepUntil = 0L;
    }

    /** True once every buff has run out (a raised speed still waiting to be undone counts as running). */
    public boolean isEmpty(long now) {
        return now >= ironBodyUntil && now >= barrierUntil && now >= infusionUntil && cloudStepUntil <= 0L;
    }

    @Nonnull
    @Override
    public Component<EntityStore> clone() {
        TechniqueBuffComponent copy = new TechniqueBuffComponent();
        copy.ironBodyUntil = ironBodyUntil;
        copy.ironBodyReductionPercent = ironBodyReductionPercent;
        copy.barrierUntil = barrierUntil;
        copy.barrierShield = barrierShield;
        copy.infusionUntil = infusionUntil;
        copy.infusionBonusPercent = infusionBonusPercent;
        copy.cloudStepUntil = cloudStepUntil;
        copy.speedBeforeCloudStep = speedBeforeCloudStep;
        return copy;
    }
}
