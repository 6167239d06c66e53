/*
 * Keeps an active sword flight going on a one-second tick for each entity with a
 * SwordFlightComponent and a PlayerRef that is flying. Each tick it charges Qi for the elapsed
 * time, or stops the flight with OUT_OF_QI when the pool cannot cover the charge. While the flight
 * continues, it reapplies flight and moves the mount to the rider. The nested MountCleanup removes
 * the mount entity when an entity holding the flight component is removed.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.TechniqueEvents;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.SwordFlightComponent;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Config.TechniqueRule;
import plugin.siren.Utils.CultivationManager;
import plugin.siren.Utils.SwordFlightManager;
import plugin.siren.Utils.SwordMountManager;
import plugin.siren.Utils.TechniqueManager;
import plugin.siren.Utils.Text;

/**
 * Keeps a Sword Flight going once a second: drains the Sword Flight rule's QiDrainPerSecond
 * (less QiDrainReductionPercentPerRealm for each realm) and lands the flier when the Qi runs dry,
 * gives flight back if something took it, and keeps the sword under its rider.
 */
public class SwordFlightSystem extends DelayedEntitySystem<EntityStore> {

    /**
     * The rule is found through this id; if no technique matches it, the drain comes out as zero
     * and flight costs nothing.
     */
    private static final String TECHNIQUE_ID = "sword_flying";
    private static final float INTERVAL_SECONDS = 1.0f;

    public SwordFlightSystem() {
        super(INTERVAL_SECONDS);
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        return Query.and(SwordFlightComponent.getComponentType(), PlayerRef.getComponentType());
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> chunk, @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ref = chunk.getReferenceTo(index);
        SwordFlightComponent flight = chunk.getComponent(index, SwordFlightComponent.getComponentType());
        PlayerRef playerRef = chunk.getComponent(index, PlayerRef.getComponentType());
        // An entity stays matched for as long as it holds the component, so the flying flag is
        // what gates every step below.
        if (ref == null || !ref.isValid() || flight == null || !flight.isFlying() || playerRef == null) return;

        CultivationComponent cultivation = commandBuffer.getComponent(ref, CultivationComponent.getComponentType());
        // Entities without a cultivation component, and players with admin bypass active, fly at
        // no cost but still have their flight reasserted.
        if (cultivation != null && !AdminBypass.isActive(playerRef)) {
            // The cost is scaled by dt, so a tick that arrives late charges for the time that
            // actually passed; for example, 5.1 per second over a dt of 1.2 costs 6.12.
            float drain = drainPerSecond(commandBuffer, ref, cultivation) * dt;
            if (drain > 0f) {
                // When the pool cannot cover the charge it is emptied instead of going negative,
                // and the return skips the reassert and follow below so the stopped flight is not
                // given back.
                if (cultivation.getQi() < drain) {
                    cultivation.setQi(0f);
                    CultivationManager.refreshHud(commandBuffer, ref, cultivation);
                    SwordFlightManager.stopFlight(commandBuffer, ref, playerRef, TechniqueEvents.FlightStopReason.OUT_OF_QI);
                    playerRef.sendMessage(Text.of("server.cultivation.technique.sword_flying.playerMsg.outOfQi"));
                    return;
                }
                cultivation.setQi(cultivation.getQi() - drain);
                CultivationManager.refreshHud(commandBuffer, ref, cultivation);
            }
        }

        // This runs on every flying tick, so flight taken away by something else is restored
        // within a second.
        SwordFlightManager.reassertFlight(commandBuffer, ref, playerRef, flight);
        SwordMountManager.follow(commandBuffer, ref, flight.getMountRef());
    }

    /** Qi per second the flight costs at the flier's realm. */
    private static float drainPerSecond(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                                        @Nonnull CultivationComponent cultivation) {
        Technique technique = Technique.fromId(TECHNIQUE_ID);
        if (technique == null) return 0f;
        TechniqueRule rule = TechniqueManager.getRule(technique);
        // The effective realm's ordinal is used, so the realm with ordinal 0 gets no reduction.
        int realm = CultivationManager.getEffectiveRealm(commandBuffer, ref, cultivation).ordinal();
        // With the defaults, 5 percent per realm at ordinal 3 gives 0.15; 6 times 0.85 then costs
        // 5.1 Qi per second.
        float reduction = rule.getParam("QiDrainReductionPercentPerRealm", 5.0f) * realm / 100f;
        // The clamp stops the cost from going negative; with 5 percent per realm, ordinal 20 and
        // above fly for free.
        return rule.getParam("QiDrainPerSecond", 6.0f) * Math.max(0f, 1f - reduction);
    }

    /** Sends the sword away when its rider's entity leaves the world mid-flight. */
    public static class MountCleanup extends RefSystem<EntityStore> {

        @Nonnull
        @Override
        public Query<EntityStore> getQuery() {
            return Query.and(SwordFlightComponent.getComponentType());
        }

        /**
         * Nothing to do when an entity gains the component; only removal matters.
         */
        @Override
        public void onEntityAdded(@Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason,
                                  @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        }

        @Override
        public void onEntityRemove(@Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason,
                                   @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
            // The component is read from the store while its entity is being removed, and the
            // mount is removed through the command buffer only if its ref is still valid.
            SwordFlightComponent flight = store.getComponent(ref, SwordFlightComponent.getComponentType());
            Ref<EntityStore> mountRef = flight == null ? null : flight.getMountRef();
            if (mountRef != null && mountRef.isValid()) commandBuffer.removeEntity(mountRef, RemoveReason.REMOVE);
        }
    }
}
