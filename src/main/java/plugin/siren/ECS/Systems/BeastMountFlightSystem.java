/*
 * Once per tick interval, for each entity carrying a spirit beast component and a valid PlayerRef,
 * decides whether that player is riding their own summoned, mountable, flying beast. It then
 * starts, reasserts or stops flight through BeastFlightManager using the species' horizontal and
 * vertical fly speeds. Whether the player is already flying is read each tick from
 * BeastMountFlightComponent, and the system holds no per-player state of its own. The player gets
 * a message only when flight starts or ends.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.BeastMountFlightComponent;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Beast.BeastFlightManager;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Beast.BeastMountManager;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Text;

/**
 * Spirit Beast flight system.
 *
 * Enables flight while the player is actually riding their own summoned flying beast
 * and ends it once they no longer are.
 */
public class BeastMountFlightSystem extends DelayedEntitySystem<EntityStore> {

    /**
     * Passed to the delayed system as its interval, so the riding check runs at this cadence
     * rather than every frame.
     */
    private static final float TICK_INTERVAL_SECONDS = 1.0f;

    private final ComponentType<EntityStore, SpiritBeastComponent> spiritBeastComponentType;

    public BeastMountFlightSystem(ComponentType<EntityStore, SpiritBeastComponent> spiritBeastComponentType) {
        super(TICK_INTERVAL_SECONDS);
        this.spiritBeastComponentType = spiritBeastComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Matches every entity with a spirit beast component, so entities without a PlayerRef are
        // filtered out in tick instead.
        return Query.and(spiritBeastComponentType);
    }

    @Override
    public void tick(
            float dt,
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer) {

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) return;

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        // Entities that match the query but have no live player reference are skipped.
        if (playerRef == null || !playerRef.isValid()) return;

        SpiritBeastComponent beast = archetypeChunk.getComponent(index, spiritBeastComponentType);
        BeastSpecies species = BeastManager.getSpecies(beast);
        boolean wantsFlight = isRidingOwnFlyingMount(commandBuffer, ref, beast, species);

        BeastMountFlightComponent state = commandBuffer.getComponent(ref, BeastMountFlightComponent.getComponentType());
        // A missing flight component counts as not flying.
        boolean isFlying = state != null && state.isFlying();

        // Flight is stopped and announced only on the transition from flying to not wanting
        // flight, so the end message is sent once rather than every tick.
        if (!wantsFlight) {
            if (isFlying) {
                BeastFlightManager.stopFlight(commandBuffer, ref, playerRef);
                playerRef.sendMessage(Text.of("server.cultivation.beast.mount.playerMsg.flightEnd")
                        .param("beast", BeastManager.nameOf(beast)));
            }
            return;
        }

        float hSpeed = species.getFlySpeedHorizontal();
        float vSpeed = species.getFlySpeedVertical();

        if (isFlying) {
            // Already flying: flight is reapplied with the current species speeds each tick while
            // the player keeps riding.
            BeastFlightManager.reassertFlight(commandBuffer, ref, playerRef, hSpeed, vSpeed);
        } else {
            BeastFlightManager.startFlight(commandBuffer, ref, playerRef, hSpeed, vSpeed);
            playerRef.sendMessage(Text.of("server.cultivation.beast.mount.playerMsg.flightStart")
                    .param("beast", BeastManager.nameOf(beast)));
        }
    }

    /**
     * Checks run cheapest first: beast owned and summoned, species mountable and flying, realm
     * high enough, feature toggles on, then the actual mount identity. For example, a beast whose
     * realm ordinal is 2 with a species mount realm of 3 fails at the realm check.
     */
    private boolean isRidingOwnFlyingMount(
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull Ref<EntityStore> ref,
            @Nullable SpiritBeastComponent beast,
            @Nullable BeastSpecies species) {
        if (beast == null || !beast.hasBeast() || !beast.isSummoned()) return false;
        if (species == null || !species.isMountable() || !species.isFlying()) return false;
        if (beast.getRealm().ordinal() < species.getMountRealm()) return false;
        if (!BeastMountManager.isEnabled() || !Cultivation.getBeastConfig().get().isBeastMountFlyingEnabled()) {
            return false;
        }

        Player playerComp = commandBuffer.getComponent(ref, Player.getComponentType());
        if (playerComp == null) return false;

        int mountEntityId = playerComp.getMountEntityId();
        // A mount entity id of 0 means the player is not riding anything.
        if (mountEntityId == 0) return false;

        // The player's mount is known only by network id, so it is resolved to a ref. Comparing
        // its index with the summoned beast's ref confirms the player is riding this beast and not
        // some other mount.
        Ref<EntityStore> mountRef = commandBuffer.getExternalData().getRefFromNetworkId(mountEntityId);
        Ref<EntityStore> beastRef = beast.getBeastRef();
        return mountRef != null && mountRef.isValid()
                && beastRef != null && beastRef.isValid()
                && mountRef.getIndex() == beastRef.getIndex();
    }
}
