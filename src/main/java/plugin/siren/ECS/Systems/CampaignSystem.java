/*
 * Runs on a fixed interval over every player entity that has a campaign component and a transform.
 * For each one it hands the entity's ref, its world's name and its current position to
 * CampaignManager.visit, which makes all campaign decisions. The interval and the campaign
 * component type are both supplied through the constructor, and the query is built from that
 * injected type.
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
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.CultivationCampaignComponent;
import plugin.siren.Utils.Campaign.CampaignManager;

/**
 * Each interval, checks every player with campaigns against where they stand: chapters whose gate
 * opened begin, and a player by the current chapter's figure hands over a turn-in, reports, or is
 * told of the choice awaiting them (see {@link CampaignManager#visit}).
 */
public class CampaignSystem extends DelayedEntitySystem<EntityStore> {

    /**
     * Held so that getQuery can build its query from the campaign type this system was registered
     * with.
     */
    private final ComponentType<EntityStore, CultivationCampaignComponent> campaignComponentType;

    public CampaignSystem(float intervalSec,
                          @Nonnull ComponentType<EntityStore, CultivationCampaignComponent> campaignComponentType) {
        // Passes the interval to DelayedEntitySystem, which spaces the ticks by it rather than
        // running them every frame.
        super(intervalSec);
        this.campaignComponentType = campaignComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // A new query is built on each call. Requiring PlayerRef limits the visits to players.
        return Query.and(campaignComponentType, TransformComponent.getComponentType(), PlayerRef.getComponentType());
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        // Refs can be invalid by the time the tick runs, and such entities are skipped.
        if (ref == null || !ref.isValid()) return;
        TransformComponent transform = archetypeChunk.getComponent(index, TransformComponent.getComponentType());
        World world = store.getExternalData().getWorld();
        // A missing transform or world skips this player for the tick, because visit needs both a
        // position and a world name.
        if (transform == null || world == null) return;
        CampaignManager.visit(commandBuffer, ref, world.getName(), transform.getPosition());
    }
}
