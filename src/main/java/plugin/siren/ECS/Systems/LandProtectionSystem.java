package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.event.events.ecs.BreakBlockEvent;
import com.hypixel.hytale.server.core.event.events.ecs.PlaceBlockEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

import plugin.siren.Utils.Land.LandAction;
import plugin.siren.Utils.Land.LandProtectionManager;

/**
 * Enforces land claims on the blocks players break and place: each event is checked against
 * {@link LandProtectionManager}; a refused one is cancelled (the block stays as it was) and the
 * player is told, within the manager's message cooldown.
 */
public final class LandProtectionSystem {

    private LandProtectionSystem() {
    }

    /** Refuses block breaks on land the player may not break. */
    public static final class Break extends EntityEventSystem<EntityStore, BreakBlockEvent> {

        public Break() {
            super(BreakBlockEvent.class);
        }

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return PlayerRef.getComponentType();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull BreakBlockEvent event) {
            if (!event.isCancelled() && refuse(index, archetypeChunk, store, event.getTargetBlock(),
                    LandAction.BREAK_BLOCKS)) {
                event.setCancelled(true);
            }
        }
    }

    /** Refuses block placements on land the player may not build on. */
    public static final class Place extends EntityEventSystem<EntityStore, PlaceBlockEvent> {

        public Place() {
            super(PlaceBlockEvent.class);
        }

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return PlayerRef.getComponentType();
        }

        @Override
        public void handle(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                           @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                           @Nonnull PlaceBlockEvent event) {
            if (!event.isCancelled() && refuse(index, archetypeChunk, store, event.getTargetBlock(),
                    LandAction.PLACE_BLOCKS)) {
                event.setCancelled(true);
            }
        }
    }

    /** True when a claim forbids the action at that block; the player is notified. */
    private static boolean refuse(int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                                  @Nonnull Store<EntityStore> store, Vector3i block, @Nonnull LandAction action) {
        if (block == null) return false;
        PlayerRef playerRef = archetypeChunk.getComponent(index, PlayerRef.getComponentType());
        World world = store.getExternalData().getWorld();
        if (playerRef == null || world == null) return false;
        LandProtectionManager.Denial denial = LandProtectionManager.check(world.getName(), block.x, block.z,
                playerRef, action);
        if (denial == null) return false;
        LandProtectionManager.notifyDenied(playerRef, denial, action);
        return true;
    }
}
