package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.ECS.Components.TechniqueBuffComponent;

/**
 * Timed technique buffs, kept in the entity's {@link TechniqueBuffComponent}: Iron Body (damage
 * taken reduced by a percent), Qi Barrier (a shield that absorbs damage), Qi Infusion (damage dealt
 * raised by a percent) and Cloud Step (movement speed multiplied). Casting a buff again replaces the
 * running one. TechniqueCombatSystem applies the combat buffs to each hit; TechniqueBuffSystem ends
 * Cloud Step and drops the component once everything has run out.
 */
public final class TechniqueBuffManager {

    private TechniqueBuffManager() {}

    /** Iron Body: damage taken is reduced by {@code reductionPercent} (capped at 90) for the duration. */
    public static void activateIronBody(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                        float durationSeconds, float reductionPercent) {
        if (!ref.isValid() || durationSeconds <= 0f) return;
        getOrCreate(accessor, ref).setIronBody(until(durationSeconds), Math.max(0f, Math.min(90f, reductionPercent)));
    }

    /** Qi Barrier: a shield of {@code amount} that absorbs damage until it is spent or the duration ends. */
    public static void activateQiBarrier(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                         float durationSeconds, float amount) {
        if (!ref.isValid() || durationSeconds <= 0f || amount <= 0f) return;
        getOrCreate(accessor, ref).setBarrier(until(durationSeconds), amount);
    }

    /** Qi Infusion: damage dealt is raised by {@code bonusPercent} for the duration. */
    public static void activateQiInfusion(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                          float durationSeconds, float bonusPercent) {
        if (!ref.isValid() || durationSeconds <= 0f) return;
        getOrCreate(accessor, ref).setInfusion(until(durationSeconds), Math.max(0f, bonusPercent));
    }

    /**
     * Cloud Step: the player's base movement speed is multiplied by {@code multiplier} for the
     * duration. A second Cloud Step multiplies the speed from before the first, not on top of it.
     */
    public static void activateCloudStep(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                         @Nonnull PlayerRef playerRef, float durationSeconds, float multiplier) {
        if (!ref.isValid() || durationSeconds <= 0f || multiplier <= 0f) return;
        MovementManager movement = accessor.getComponent(ref, MovementManager.getComponentType());
        MovementSettings settings = movement == null ? null : movement.getSettings();
        if (settings == null) return;
        TechniqueBuffComponent buffs = getOrCreate(accessor, ref);
        float before = buffs.hasCloudStep() ? buffs.getSpeedBeforeCloudStep() : settings.baseSpeed;
        settings.baseSpeed = before * multiplier;
        buffs.setCloudStep(until(durationSeconds), before);
        if (playerRef.isValid()) movement.update(playerRef.getPacketHandler());
    }

    /** Puts back the speed a finished Cloud Step raised. */
    public static void endCloudStep(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                    @Nonnull TechniqueBuffComponent buffs) {
        if (!buffs.hasCloudStep()) return;
        MovementManager movement = accessor.getComponent(ref, MovementManager.getComponentType());
        MovementSettings settings = movement == null ? null : movement.getSettings();
        if (settings != null) {
            settings.baseSpeed = buffs.getSpeedBeforeCloudStep();
            PlayerRef playerRef = accessor.getComponent(ref, PlayerRef.getComponentType());
            if (playerRef != null && playerRef.isValid()) movement.update(playerRef.getPacketHandler());
        }
        buffs.clearCloudStep();
    }

    /** The entity's buffs, or null when it has none. */
    @Nullable
    public static TechniqueBuffComponent get(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        if (TechniqueBuffComponent.getComponentType() == null || !ref.isValid()) return null;
        return accessor.getComponent(ref, TechniqueBuffComponent.getComponentType());
    }

    @Nonnull
    private static TechniqueBuffComponent getOrCreate(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                      @Nonnull Ref<EntityStore> ref) {
        return accessor.ensureAndGetComponent(ref, TechniqueBuffComponent.getComponentType());
    }

    private static long until(float durationSeconds) {
        return System.currentTimeMillis() + (long) (durationSeconds * 1000f);
    }
}
