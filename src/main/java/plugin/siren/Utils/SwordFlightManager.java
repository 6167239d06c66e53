package plugin.siren.Utils;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.TechniqueEvents;
import plugin.siren.ECS.Components.SwordFlightComponent;
import plugin.siren.Utils.Beast.BeastFlightManager;

/**
 * Sword Flight: lets the player fly through their movement settings while they ride a summoned
 * sword ({@link SwordMountManager}), tracked in {@link SwordFlightComponent}. SwordFlightSystem
 * drains Qi while the flight lasts and ends it when the Qi runs dry.
 */
public final class SwordFlightManager {

    private SwordFlightManager() {}

    public static boolean isFlying(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref) {
        if (SwordFlightComponent.getComponentType() == null || !ref.isValid()) return false;
        SwordFlightComponent flight = accessor.getComponent(ref, SwordFlightComponent.getComponentType());
        return flight != null && flight.isFlying();
    }

    /** Grants flight at the given fly speeds and marks the player as flying. */
    public static void startFlight(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                   @Nonnull PlayerRef playerRef, float horizontalSpeed, float verticalSpeed) {
        SwordFlightComponent flight = getOrCreate(accessor, ref);
        flight.setFlying(true);
        flight.setSpeeds(horizontalSpeed, verticalSpeed);
        applyFlight(accessor, ref, playerRef, horizontalSpeed, verticalSpeed);
    }

    /** Grants flight again if something else took it away while the player still flies. */
    public static void reassertFlight(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                      @Nonnull PlayerRef playerRef, @Nonnull SwordFlightComponent flight) {
        MovementManager movement = accessor.getComponent(ref, MovementManager.getComponentType());
        MovementSettings settings = movement == null ? null : movement.getSettings();
        if (settings == null || settings.canFly) return;
        applyFlight(accessor, ref, playerRef, flight.getHorizontalSpeed(), flight.getVerticalSpeed());
    }

    /**
     * Ends the flight: flight is taken away (unless the game mode or a flying beast mount still
     * grants it), the fly speeds go back to their defaults, the sword is dismissed and
     * {@link TechniqueEvents.SwordFlightStopEvent} is fired with the reason.
     */
    public static void stopFlight(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                  @Nonnull PlayerRef playerRef, @Nonnull TechniqueEvents.FlightStopReason reason) {
        SwordFlightComponent flight = SwordFlightComponent.getComponentType() == null ? null
                : accessor.getComponent(ref, SwordFlightComponent.getComponentType());
        if (flight == null || !flight.isFlying()) return;
        flight.setFlying(false);

        MovementManager movement = accessor.getComponent(ref, MovementManager.getComponentType());
        Player player = accessor.getComponent(ref, Player.getComponentType());
        MovementSettings settings = movement == null ? null : movement.getSettings();
        if (settings != null && !BeastFlightManager.isFlying(accessor, ref)) {
            settings.canFly = player != null && player.getGameMode() == GameMode.Creative;
            MovementSettings defaults = movement.getDefaultSettings();
            if (defaults != null) {
                settings.horizontalFlySpeed = defaults.horizontalFlySpeed;
                settings.verticalFlySpeed = defaults.verticalFlySpeed;
            }
            if (playerRef.isValid()) movement.update(playerRef.getPacketHandler());
        }

        Ref<EntityStore> mountRef = flight.getMountRef();
        flight.setMountRef(null);
        SwordMountManager.dismiss(accessor, ref, mountRef);

        TechniqueEvents.fireSwordFlightStop(new TechniqueEvents.SwordFlightStopEvent(ref, playerRef, reason));
    }

    @Nonnull
    public static SwordFlightComponent getOrCreate(@Nonnull ComponentAccessor<EntityStore> accessor,
                                                   @Nonnull Ref<EntityStore> ref) {
        return accessor.ensureAndGetComponent(ref, SwordFlightComponent.getComponentType());
    }

    private static void applyFlight(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref,
                                    @Nonnull PlayerRef playerRef, float horizontalSpeed, float verticalSpeed) {
        MovementManager movement = accessor.getComponent(ref, MovementManager.getComponentType());
        MovementSettings settings = movement == null ? null : movement.getSettings();
        if (settings == null) return;
        settings.canFly = true;
        settings.horizontalFlySpeed = horizontalSpeed;
        settings.verticalFlySpeed = verticalSpeed;
        if (playerRef.isValid()) movement.update(playerRef.getPacketHandler());
    }
}
