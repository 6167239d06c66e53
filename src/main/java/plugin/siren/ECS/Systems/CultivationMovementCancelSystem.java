/*
 * Ends meditation for entities that move too far from the point stored when meditation began. Each
 * delayed tick checks one entity that has cultivation state and a transform. An entity is skipped
 * unless it is meditating and has no attempt in progress. The squared distance to the anchor is
 * compared against the squared config threshold. A pre-stop event can veto the cancel; otherwise
 * the streak end is recorded, meditation is cleared and the animation is turned off, the player is
 * told, and a stop event is fired.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.API.CultivationEvents;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.AscensionComponent;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.Config.SpiritVeinConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Text;

/**
 * Interrupts a running meditation when the player moves too far from where it started.
 * Breakthrough, advancement, refinement, retreat and ascension attempts are exempt.
 */
public class CultivationMovementCancelSystem extends DelayedEntitySystem<EntityStore> {
    private final ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType;

    public CultivationMovementCancelSystem(
        float intervalSec, ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType
    ) {
        super(intervalSec);
        this.cultivationStateComponentType = cultivationStateComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // The transform is required so that a position is always there to compare with the anchor.
        return Query.and(this.cultivationStateComponentType, TransformComponent.getComponentType());
    }

    @Override
    public void tick(
        float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
        @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        CultivationStateComponent state = archetypeChunk.getComponent(index, this.cultivationStateComponentType);
        // The cheap meditating check runs before any buffer lookups; non-meditating entities cost
        // almost nothing.
        if (state == null || !state.isMeditating()) return;

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) return;

        // Attempts in progress are not interrupted by movement.
        AscensionComponent ascension = commandBuffer.getComponent(ref, AscensionComponent.getComponentType());
        if (state.isBreakthroughAttempting() || state.isAdvancementAttempting() || state.isRefinementAttempting()
            || state.isRetreatAttempting() || (ascension != null && ascension.isAttempting())
        ) {
            return;
        }

        TransformComponent transform = archetypeChunk.getComponent(index, TransformComponent.getComponentType());
        if (transform == null) return;

        Vector3d pos = transform.getPosition();
        double dx = pos.x - state.getAnchorX();
        double dy = pos.y - state.getAnchorY();
        double dz = pos.z - state.getAnchorZ();
        // Squared distance avoids a square root. For example, an offset of (3, 0, 4) gives 25,
        // which cancels only if the threshold is below 5.
        double distanceSq = dx * dx + dy * dy + dz * dz;

        SpiritVeinConfig config = Cultivation.getSpiritVeinConfig().get();
        float threshold = config.getMeditationMovementCancelThreshold();
        // The check uses <=, so moving exactly the threshold distance keeps meditation going; with
        // a threshold of 2, distanceSq must exceed 4.
        if (distanceSq <= threshold * threshold) return;

        // This may be null for an entity that is not a player; the events receive it unchanged.
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());

        // A false result vetoes the cancel and leaves the state untouched. While the entity stays
        // out of range, the event fires again on each later tick.
        if (!CultivationEvents.firePreMeditationStop(new CultivationEvents.PreMeditationStopEvent(ref, playerRef, CultivationEvents.MeditationStopReason.MOVEMENT))) {
            return;
        }

        CultivationComponent cultivation = commandBuffer.getComponent(ref, CultivationComponent.getComponentType());
        if (cultivation != null) {
            // The streak end is recorded while the state still reads as meditating. It is skipped
            // when the entity has no cultivation component, but the stop still goes ahead.
            CultivationManager.recordMeditationStreakEnd(commandBuffer, ref, cultivation, state);
        }

        // Once this flag is cleared, later ticks return at the meditating check, so a cancel
        // happens only once.
        state.setMeditating(false);
        CultivationManager.setMeditationAnimation(commandBuffer, ref, false);

        if (playerRef != null && playerRef.isValid()) {
            playerRef.sendMessage(Text.of("server.commands.cultivation.meditate.playerMsg.disturbed"));
        }

        // Fired after the state and animation have changed, so listeners see meditation already
        // ended.
        CultivationEvents.fireMeditationStop(new CultivationEvents.MeditationStopEvent(ref, playerRef, CultivationEvents.MeditationStopReason.MOVEMENT));
    }
}
