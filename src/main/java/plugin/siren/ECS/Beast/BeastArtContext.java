package plugin.siren.ECS.Beast;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.ParticleUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Config.BeastArtRule;

/**
 * Everything a beast art needs for one cast: the owner, the summoned beast entity and its component,
 * the rule of the art in force, whether the owner ordered it, and helpers to act on the world.
 */
public class BeastArtContext {

    private final ComponentAccessor<EntityStore> accessor;
    private final Ref<EntityStore> ownerRef;
    @Nullable
    private final PlayerRef playerRef;
    private final SpiritBeastComponent beast;
    private final Ref<EntityStore> beastRef;
    private final BeastArtRule rule;
    private final boolean commanded;

    public BeastArtContext(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ownerRef,
                           @Nullable PlayerRef playerRef, @Nonnull SpiritBeastComponent beast,
                           @Nonnull Ref<EntityStore> beastRef, @Nonnull BeastArtRule rule,
                           boolean commanded) {
        this.accessor = accessor;
        this.ownerRef = ownerRef;
        this.playerRef = playerRef;
        this.beast = beast;
        this.beastRef = beastRef;
        this.rule = rule;
        this.commanded = commanded;
    }

    @Nonnull
    public ComponentAccessor<EntityStore> getAccessor() {
        return accessor;
    }

    @Nonnull
    public Ref<EntityStore> getOwnerRef() {
        return ownerRef;
    }

    @Nullable
    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    @Nonnull
    public SpiritBeastComponent getBeast() {
        return beast;
    }

    @Nonnull
    public Ref<EntityStore> getBeastRef() {
        return beastRef;
    }

    @Nonnull
    public BeastArtRule getRule() {
        return rule;
    }

    /** True when the owner ordered the art, false when the beast acted on its own. */
    public boolean isCommanded() {
        return commanded;
    }

    /** The beast's realm and stage as one level. */
    public int getBeastLevel() {
        return beast.getGlobalLevel();
    }

    /** A named param of the rule in force, or {@code fallback}. */
    public float getParam(@Nonnull String key, float fallback) {
        return rule.getParam(key, fallback);
    }

    /** A copy of the owner's position, or null when it has no transform. */
    @Nullable
    public Vector3d getOwnerPosition() {
        return positionOf(ownerRef);
    }

    /** A copy of the beast's position, or null when it has no transform. */
    @Nullable
    public Vector3d getBeastPosition() {
        return positionOf(beastRef);
    }

    @Nullable
    private Vector3d positionOf(@Nonnull Ref<EntityStore> ref) {
        if (!ref.isValid()) return null;
        TransformComponent transform = accessor.getComponent(ref, TransformComponent.getComponentType());
        return transform == null ? null : new Vector3d(transform.getPosition());
    }

    public void spawnParticle(@Nonnull String particleId, @Nonnull Vector3d position) {
        ParticleUtil.spawnParticleEffect(particleId, position, accessor);
    }

    /** Tells the owner, when they are online. */
    public void sendMessage(@Nonnull Message message) {
        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(message);
        }
    }
}
