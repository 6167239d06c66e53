/*
 * Switches a player's mounted flight on and off by editing the live MovementSettings held by the
 * MovementManager component. When the player reference is valid, the change is pushed to the
 * client. The state is also recorded in a BeastMountFlightComponent. startFlight enables flying at
 * the given speeds. reassertFlight calls startFlight only when the settings show flight disabled.
 * stopFlight restores creative-only flying and the default speeds, then clears the flag. isFlying
 * reads only the component, so it reports what these methods last recorded, not the movement
 * settings themselves.
 */
package plugin.siren.Utils.Beast;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.protocol.MovementSettings;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.movement.MovementManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.ECS.Components.BeastMountFlightComponent;

/**
 * Toggles mounted flight through the player's movement settings and tracks it
 * in {@link BeastMountFlightComponent}.
 */
public final class BeastFlightManager {
    private BeastFlightManager() {
    }

    public static boolean isFlying(@Nonnull ComponentAccessor<EntityStore> store, @Nonnull Ref<EntityStore> playerRef) {
        BeastMountFlightComponent comp = store.getComponent(playerRef, BeastMountFlightComponent.getComponentType());
        return comp != null && comp.isFlying();
    }

    public static void startFlight(@Nonnull ComponentAccessor<EntityStore> store,
                                   @Nonnull Ref<EntityStore> playerRef,
                                   @Nonnull PlayerRef playerRefComp,
                                   float horizontalFlySpeed,
                                   float verticalFlySpeed) {
        MovementManager movementManager = store.getComponent(playerRef, MovementManager.getComponentType());
        // With no manager or settings, the method returns before touching the component, so any
        // existing flight flag is left as it was.
        if (movementManager == null) {
            return;
        }
        MovementSettings settings = movementManager.getSettings();
        if (settings == null) {
            return;
        }
        settings.canFly = true;
        settings.horizontalFlySpeed = horizontalFlySpeed;
        settings.verticalFlySpeed = verticalFlySpeed;
        // The server-side settings change either way; only the client update is skipped when the
        // reference is invalid.
        if (playerRefComp.isValid()) {
            movementManager.update(playerRefComp.getPacketHandler());
        }
        // The flag is set after the settings are applied. The component is created on first use,
        // so callers need not attach it beforehand.
        getOrCreate(store, playerRef).setFlying(true);
    }

    public static void reassertFlight(@Nonnull ComponentAccessor<EntityStore> store,
                                      @Nonnull Ref<EntityStore> playerRef,
                                      @Nonnull PlayerRef playerRefComp,
                                      float horizontalFlySpeed,
                                      float verticalFlySpeed) {
        MovementManager movementManager = store.getComponent(playerRef, MovementManager.getComponentType());
        if (movementManager == null) {
            return;
        }
        MovementSettings settings = movementManager.getSettings();
        // Returns whenever flight is already enabled, even if the speeds differ from the
        // arguments, so new speeds are not applied through this method while canFly is true.
        if (settings == null || settings.canFly) {
            return;
        }
        startFlight(store, playerRef, playerRefComp, horizontalFlySpeed, verticalFlySpeed);
    }

    public static void stopFlight(@Nonnull ComponentAccessor<EntityStore> store,
                                  @Nonnull Ref<EntityStore> playerRef,
                                  @Nonnull PlayerRef playerRefComp) {
        MovementManager movementManager = store.getComponent(playerRef, MovementManager.getComponentType());
        Player player = store.getComponent(playerRef, Player.getComponentType());
        if (movementManager != null && player != null) {
            MovementSettings settings = movementManager.getSettings();
            MovementSettings defaults = movementManager.getDefaultSettings();
            if (settings != null) {
                // Creative players keep the ability to fly after flight stops, and every other
                // game mode loses it.
                settings.canFly = player.getGameMode() == GameMode.Creative;
                // Without default settings, the speeds stay at whatever startFlight last set.
                if (defaults != null) {
                    settings.horizontalFlySpeed = defaults.horizontalFlySpeed;
                    settings.verticalFlySpeed = defaults.verticalFlySpeed;
                }
                if (playerRefComp.isValid()) {
                    movementManager.update(playerRefComp.getPacketHandler());
                }
            }
        }
        // The flag is cleared even when the manager or player component is missing. A player
        // without the component gets none created here.
        BeastMountFlightComponent comp = store.getComponent(playerRef, BeastMountFlightComponent.getComponentType());
        if (comp != null) {
            comp.setFlying(false);
        }
    }

    @Nonnull
    public static BeastMountFlightComponent getOrCreate(@Nonnull ComponentAccessor<EntityStore> store,
                                                        @Nonnull Ref<EntityStore> playerRef) {
        BeastMountFlightComponent comp = store.getComponent(playerRef, BeastMountFlightComponent.getComponentType());
        if (comp == null) {
            comp = new BeastMountFlightComponent();
            // The new component is stored on the player, so later lookups find this same instance.
            store.putComponent(playerRef, BeastMountFlightComponent.getComponentType(), comp);
        }
        return comp;
    }
}
