package plugin.siren.ECS.Technique;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.protocol.SoundCategory;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Meridian.MeridianInjuryManager;
import plugin.siren.Utils.TechniqueMasteryManager;

/**
 * Everything a technique effect needs for one cast: the caster, the technique and the rule in force,
 * plus helpers to read the rule's params, scale by mastery, and act on the world.
 */
public class TechniqueContext {

    /** Height of the caster's eyes above their feet; the code gives none, so a player's usual eye height. */
    private static final double EYE_HEIGHT = 1.6;

    private final ComponentAccessor<EntityStore> accessor;
    private final Ref<EntityStore> ref;
    @Nullable
    private final PlayerRef playerRef;
    private final Technique technique;
    private final TechniqueRule rule;

    public TechniqueContext(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                            @Nullable PlayerRef playerRef, @Nonnull Technique technique, @Nonnull TechniqueRule rule) {
        this.accessor = accessor;
        this.ref = ref;
        this.playerRef = playerRef;
        this.technique = technique;
        this.rule = rule;
    }

    @Nonnull
    public ComponentAccessor<EntityStore> getAccessor() {
        return accessor;
    }

    @Nonnull
    public Ref<EntityStore> getRef() {
        return ref;
    }

    @Nullable
    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    @Nonnull
    public Technique getTechnique() {
        return technique;
    }

    @Nonnull
    public TechniqueRule getRule() {
        return rule;
    }

    @Nonnull
    public World getWorld() {
        return accessor.getExternalData().getWorld();
    }

    @Nullable
    public CultivationComponent getCultivation() {
        return accessor.getComponent(ref, CultivationComponent.getComponentType());
    }

    /** The caster's realm index (0 = Body Refinement), as a progression provider reports it when one is set. */
    public int getRealmIndex() {
        CultivationComponent cultivation = getCultivation();
        return cultivation == null ? 0 : CultivationManager.getEffectiveRealm(accessor, ref, cultivation).ordinal();
    }

    /** A named param of the rule in force, or {@code fallback}. */
    public float getParam(@Nonnull String key, float fallback) {
        return rule.getParam(key, fallback);
    }

    /** The caster's mastery power multiplier for this technique (1 while mastery is off). */
    public float getMasteryMultiplier() {
        return TechniqueMasteryManager.getPowerMultiplier(accessor, ref, technique.getId());
    }

    /** Scales a magnitude (damage, heal, shield, bonus) by the caster's mastery of this technique. */
    public float scaled(float value) {
        return value * getMasteryMultiplier();
    }

    /** A copy of the caster's feet position, or null when it has no transform. */
    @Nullable
    public Vector3d getPosition() {
        TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
        return transform == null ? null : new Vector3d(transform.getPosition());
    }

    /** The caster's eye position, or null when it has no transform. */
    @Nullable
    public Vector3d getEyePosition() {
        Vector3d position = getPosition();
        return position == null ? null : position.add(0.0, EYE_HEIGHT, 0.0);
    }

    /**
     * The unit vector the caster looks along, from the pitch and yaw (radians) of its transform
     * (yaw 0 faces -Z, positive pitch looks up); null when it has no transform.
     */
    @Nullable
    public Vector3d getLookDirection() {
        TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) return null;
        Rotation3f rotation = transform.getRotation();
        double cosPitch = Math.cos(rotation.pitch());
        return new Vector3d(-Math.sin(rotation.yaw()) * cosPitch, Math.sin(rotation.pitch()),
                -Math.cos(rotation.yaw()) * cosPitch);
    }

    /** Heals the caster, reduced by a Scarred Sea injury; never above max health. */
    public void healSelf(float amount) {
        if (amount <= 0f) return;
        EntityStatMap stats = accessor.getComponent(ref, EntityStatMap.getComponentType());
        if (stats == null) return;
        stats.addStatValue(DefaultEntityStatTypes.getHealth(),
                amount * MeridianInjuryManager.getHealMultiplier(accessor, ref));
    }

    /** Moves the caster to {@code destination}, keeping its rotation. */
    public void teleport(@Nonnull Vector3d destination) {
        TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
        Rotation3f rotation = transform == null ? Rotation3f.ZERO : transform.getRotation();
        accessor.addComponent(ref, Teleport.getComponentType(),
                Teleport.createForPlayer(getWorld(), new Transform(destination, rotation)));
    }

    public void spawnParticle(@Nonnull String particleId, @Nonnull Vector3d position) {
        ParticleUtil.spawnParticleEffect(particleId, position, accessor);
    }

    public void spawnParticle(@Nonnull String particleId, @Nonnull Vector3d position, float scale) {
        ParticleUtil.spawnParticleEffect(particleId, position, 0f, 0f, 0f, scale, 0f, accessor);
    }

    /** Plays a sound event at a position; an unknown sound id is skipped. */
    public void playSound(@Nonnull String soundEventId, @Nonnull Vector3d position, float volume, float pitch) {
        int index = SoundEvent.getAssetMap().getIndex(soundEventId);
        if (index == Integer.MIN_VALUE) return;
        SoundUtil.playSoundEvent3d(index, SoundCategory.SFX, position.x(), position.y(), position.z(),
                volume, pitch, accessor);
    }

    /** Tells the caster something, when the caster is a connected player. */
    public void sendMessage(@Nonnull Message message) {
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(message);
        }
    }
}
