/*
 * Awards fist XP when an entity carrying a FistComponent breaks a block with nothing in hand,
 * taking the amount from the fist config's per-block setting. It leaves alone cancelled breaks, a
 * disabled fist feature, a fist already at max level and any hand holding an item. When the award
 * reports a gain, the player is shown a level-up notice with the new level.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.FistComponent;
import plugin.siren.Utils.FistManager;
import plugin.siren.Utils.FistNotices;
import plugin.siren.Utils.LifeBound.LifeBoundManager;

/**
 * Banks the flat Xp-Per-Block-Broken fist XP for a block broken with a completely empty hand.
 */
public class FistBlockXpSystem extends EntityEventSystem<EntityStore, BreakBlockEvent> {

    public FistBlockXpSystem() {
        super(BreakBlockEvent.class);
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return FistComponent.getComponentType();
    }

    @Override
    public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                       @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                       @Nonnull BreakBlockEvent event) {
        // A cancelled break leaves the block in place, so it earns no XP.
        if (event.isCancelled() || !FistManager.isEnabled()) return;
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        FistComponent fist = archetypeChunk.getComponent(index, FistComponent.getComponentType());
        // A non-null held-item location means something is in the hand, so only a completely empty
        // hand gets past this check.
        if (ref == null || fist == null || fist.isMaxLevel() || LifeBoundManager.locateHeldItem(commandBuffer, ref) != null) return;

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        // The PlayerRef may be null here and is passed through as is; the int returned is what
        // decides and fills the level-up notice below.
        int gained = FistManager.addXp(commandBuffer, ref, fist, playerRef,
                Cultivation.getFistConfig().get().getXpPerBlockBroken());
        // A result of zero or less, or a player no longer valid, sends no notice, though the XP
        // has already been added.
        if (gained > 0 && playerRef != null && playerRef.isValid()) {
            FistNotices.announceLevelUp(playerRef, fist.getLevel(), gained);
        }
    }
}
