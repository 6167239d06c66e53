/*
 * Advances an ongoing dream trial for each entity that has both cultivation components, running at
 * the delay given to the constructor. Each tick first returns early unless the reference,
 * attempting state, player, world and transform are all present and valid. It then takes one of
 * three paths: it resets progress when the feature is disabled, fails the trial when the player's
 * chunk is not near the site, or adds elapsed time, strikes on pulse boundaries and completes once
 * the configured duration is reached. DreamTrialManager applies the sky, strike, fail and
 * completion effects, and the HUD is refreshed on every path after those checks.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.Config.DreamTrialConfig;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.Realm.DreamTrialManager;

/**
 * Drives active Dream Trial attempts.
 *
 * <p>Each tick the player's position is checked so leaving the site fails the trial, a strike is dealt
 * whenever the progress crosses a {@link Cultivation#getDreamTrialConfig} pulse interval, the trial
 * completes after the configured duration, and the HUD is refreshed.</p>
 */
public class DreamTrialSystem extends DelayedEntitySystem<EntityStore> {

    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;
    private final ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType;

    /**
     * The interval goes to DelayedEntitySystem and sets how often tick runs; the two component
     * types drive both the query and the per-entity lookups.
     */
    public DreamTrialSystem(float intervalSec, ComponentType<EntityStore, CultivationComponent> cultivationComponentType, ComponentType<EntityStore, CultivationStateComponent> cultivationStateComponentType) {
        super(intervalSec);

        this.cultivationComponentType = cultivationComponentType;
        this.cultivationStateComponentType = cultivationStateComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Only entities holding both components reach tick, though tick still null-checks each
        // lookup.
        return Query.and(this.cultivationComponentType, this.cultivationStateComponentType);
    }

    @Override
    public void tick(
            float dt,
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer
    ) {
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) {
            return;
        }

        CultivationStateComponent state = archetypeChunk.getComponent(index, this.cultivationStateComponentType);
        if (state == null || !state.isDreamTrialAttempting()) {
            return;
        }

        CultivationComponent cultivation = archetypeChunk.getComponent(index, this.cultivationComponentType);
        if (cultivation == null) {
            return;
        }

        // Player, PlayerRef and TransformComponent are not part of the query, so any of them may
        // be absent and each is checked before use.
        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (player == null || playerRef == null || !playerRef.isValid()) {
            return;
        }

        World world = player.getWorld();
        if (world == null) {
            return;
        }

        TransformComponent transform = commandBuffer.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) {
            return;
        }

        Vector3d pos = transform.getPosition();
        DreamTrialConfig config = Cultivation.getDreamTrialConfig().get();

        // Turning the feature off during an attempt restores the sky and clears progress without
        // calling failDreamTrial.
        if (!config.isDreamTrialEnabled()) {
            DreamTrialManager.restoreSky(store, commandBuffer, ref, playerRef);
            state.resetDreamTrialProgress();
            CultivationManager.refreshHud(commandBuffer, ref, cultivation);
            return;
        }

        // Flooring before the cast keeps negative coordinates in the right block: x = -0.5 floors
        // to -1, whereas a plain cast would give 0.
        int chunkX = ChunkUtil.chunkCoordinate((int) Math.floor(pos.x));
        int chunkZ = ChunkUtil.chunkCoordinate((int) Math.floor(pos.z));

        if (!DreamTrialManager.isNearSite(world.getName(), chunkX, chunkZ)) {
            DreamTrialManager.failDreamTrial(store, commandBuffer, ref, cultivation, state, playerRef);
            CultivationManager.refreshHud(commandBuffer, ref, cultivation);
            return;
        }

        DreamTrialManager.pushAtmosphere(store, commandBuffer, ref, playerRef);

        // The old total is captured before adding dt so that crossedInterval can compare the pulse
        // buckets before and after this tick.
        float progressBefore = state.getDreamTrialProgressSeconds();
        float progressAfter = state.addDreamTrialProgress(dt);

        // The pulse interval is clamped to at least half a second, so a zero or negative config
        // value becomes 0.5. Example: with an interval of 3, progress going from 5.8 to 6.3
        // crosses a boundary, and pulseIndex is 2.
        float pulseInterval = Math.max(0.5f, config.getDreamTrialPulseIntervalSeconds());

        if (crossedInterval(progressBefore, progressAfter, pulseInterval)) {
            float pressure = DreamTrialManager.dreamTrialPressure(commandBuffer, ref, cultivation);
            int pulseIndex = (int) (progressAfter / pulseInterval);
            boolean broken = DreamTrialManager.strikeDreamTrial(commandBuffer, ref, state, playerRef, pos, pressure, pulseIndex);

            if (broken) {
                DreamTrialManager.failDreamTrial(store, commandBuffer, ref, cultivation, state, playerRef);
                CultivationManager.refreshHud(commandBuffer, ref, cultivation);
                return;
            }
        }

        // Completion is checked only after a strike has failed to break the trial, so a break on
        // the final tick wins. Completion does not return early, so the HUD refresh below still
        // runs.
        if (progressAfter >= config.getDreamTrialDurationSeconds()) {
            DreamTrialManager.completeDreamTrial(store, commandBuffer, ref, cultivation, state, playerRef);
        }

        CultivationManager.refreshHud(commandBuffer, ref, cultivation);
    }

    /**
     * Whether the accumulated trial time crossed into a new pulse bucket this tick.
     */
    private static boolean crossedInterval(float progressBefore, float progressAfter, float intervalSeconds) {
        // A non-positive interval would make the bucket division meaningless, so no crossing is
        // reported.
        if (intervalSeconds <= 0f) {
            return false;
        }

        // Truncating each quotient gives a bucket number. With interval 2, going from 3.9 to 4.1
        // moves from bucket 1 to bucket 2, so this returns true. A tick that jumps several buckets
        // still counts as one crossing.
        return (int) (progressBefore / intervalSeconds) != (int) (progressAfter / intervalSeconds);
    }
}
