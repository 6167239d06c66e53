/*
 * Runs once per second to keep each spawned beast entity tied to its owner. Every entity carrying
 * the injected BeastOwnerComponent type is checked, and it is removed if its owner ref is gone. It
 * is also removed if the owner's SpiritBeastComponent no longer names this same entity as its
 * bound beast. A surviving beast has its owner exempted from its hostility. It is teleported onto
 * the owner whenever it strays beyond the configured leash distance. The owner's
 * SpiritBeastComponent is the authority, so stale or extra beast entities are deleted instead of
 * being repaired.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BeastOwnerComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Config.BeastConfig;

public class SpiritBeastSystem extends DelayedEntitySystem<EntityStore> {
    private static final float TICK_INTERVAL_SECONDS = 1.0F;

    /**
     * This type is supplied by the caller and alone defines which entities the query visits.
     */
    private final ComponentType<EntityStore, BeastOwnerComponent> beastOwnerComponentType;

    public SpiritBeastSystem(
            ComponentType<EntityStore, BeastOwnerComponent> beastOwnerComponentType
    ) {
        // A one-second interval for DelayedEntitySystem means leash and ownership checks run about
        // once a second.
        super(TICK_INTERVAL_SECONDS);
        this.beastOwnerComponentType = beastOwnerComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(this.beastOwnerComponentType);
    }

    @Override
    public void tick(
            float dt,
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        Ref<EntityStore> beastRef = archetypeChunk.getReferenceTo(index);
        if (beastRef == null || !beastRef.isValid()) return;

        BeastOwnerComponent owner = archetypeChunk.getComponent(index, this.beastOwnerComponentType);
        Ref<EntityStore> ownerRef = owner == null ? null : owner.getOwnerRef();
        // A beast whose owner component or owner ref is missing or invalid is orphaned and gets
        // removed.
        if (ownerRef == null || !ownerRef.isValid()) {
            commandBuffer.removeEntity(beastRef, RemoveReason.REMOVE);
            return;
        }

        SpiritBeastComponent beast = commandBuffer.getComponent(ownerRef, SpiritBeastComponent.getComponentType());
        Ref<EntityStore> boundRef = beast == null ? null : beast.getBeastRef();
        // Matching is by entity index: if the owner now has a different bound beast, or none, this
        // entity fails the check and is removed.
        if (beast == null || !beast.hasBeast() || boundRef == null || !boundRef.isValid() || boundRef.getIndex() != beastRef.getIndex()) {
            commandBuffer.removeEntity(beastRef, RemoveReason.REMOVE);
            return;
        }

        // Runs on every surviving tick, before the transform checks, so the exemption is reapplied
        // even when positions are unavailable.
        BeastManager.exemptOwnerFromHostility(commandBuffer, beastRef, ownerRef);

        TransformComponent ownerTransform = commandBuffer.getComponent(ownerRef, TransformComponent.getComponentType());
        TransformComponent beastTransform = commandBuffer.getComponent(beastRef, TransformComponent.getComponentType());
        if (ownerTransform == null || beastTransform == null) return;

        Vector3d ownerPosition = ownerTransform.getPosition();
        double leashDistance = Cultivation.getBeastConfig().get().getLeashDistance();
        // Squared comparison: with a leash of 10, a beast 12 blocks away gives 144 > 100 and is
        // teleported, while one 9 away gives 81 and stays.
        if (beastTransform.getPosition().distanceSquared(ownerPosition) <= leashDistance * leashDistance) return;

        // A fresh Vector3d is built from the owner's coordinates instead of passing ownerPosition
        // itself.
        beastTransform.teleportPosition(new Vector3d(ownerPosition.x, ownerPosition.y, ownerPosition.z));
    }
}
