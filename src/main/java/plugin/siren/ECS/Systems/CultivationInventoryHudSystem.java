/*
 * Swaps a player's corner cultivation HUD for an inventory cultivation HUD while the pocket
 * crafting window is open, and swaps it back when the window closes. Each delayed tick looks at
 * one entity with a cultivation component and skips it unless it is a valid player. It works out
 * whether the inventory HUD is wanted and compares that with whether one is shown, acting only
 * when the two differ. A global config switch overrides this: when it is off, any inventory HUD is
 * removed and the corner HUD is restored. Restoring the corner HUD respects the player's own HUD
 * setting.
 */
package plugin.siren.ECS.Systems;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.protocol.packets.window.WindowType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.hud.CustomUIHud;
import com.hypixel.hytale.server.core.entity.entities.player.windows.Window;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.CultivationSettingsComponent;
import plugin.siren.ECS.Components.CultivationStateComponent;
import plugin.siren.Utils.UI.CultivationHud;
import plugin.siren.Utils.UI.CultivationInventoryHud;

public class CultivationInventoryHudSystem extends DelayedEntitySystem<EntityStore> {
    /**
     * A tenth of a second; the constructor takes its interval as a parameter, so this value
     * applies only where a caller passes it in.
     */
    public static final float CHECK_INTERVAL_SECONDS = 0.1f;

    private final ComponentType<EntityStore, CultivationComponent> cultivationComponentType;

    public CultivationInventoryHudSystem(float intervalSec, ComponentType<EntityStore, CultivationComponent> cultivationComponentType) {
        super(intervalSec);
        this.cultivationComponentType = cultivationComponentType;
    }

    @Nonnull
    @Override
    public Query<EntityStore> getQuery() {
        // Matches every entity with a cultivation component, so tick must filter out entities that
        // lack a valid PlayerRef or a Player.
        return Query.and(cultivationComponentType);
    }

    @Override
    public void tick(float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (ref == null || !ref.isValid()) return;

        PlayerRef playerRef = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) return;

        Player player = commandBuffer.getComponent(ref, Player.getComponentType());
        if (player == null) return;

        // Whether a HUD is registered under this id is the only record that the inventory view is
        // up; no separate flag is kept.
        CustomUIHud shown = player.getHudManager().getCustomHud("plugin.siren:cultivation_inventory_hud");
        // Read on every tick, so a config change takes effect on the next pass.
        boolean configured = Cultivation.getCultivationConfig().get().isInventoryHudEnabled();
        if (!configured) {
            // When the feature is off, an inventory HUD that is still up is torn down and the
            // corner HUD is brought back, so the player is not left with neither panel.
            if (shown != null) {
                player.getHudManager().removeCustomHud(playerRef, "plugin.siren:cultivation_inventory_hud");
                restoreCornerHud(commandBuffer, ref, player, playerRef);
            }
            return;
        }

        boolean wanted = hasInventoryOpen(player);
        // Returns when nothing changed, for example when the inventory is open and the HUD is
        // already shown, so HUDs are not rebuilt every interval.
        if (wanted == (shown != null)) return;

        if (wanted) {
            // The corner HUD goes first so that both panels are never shown together.
            hideCornerHud(player, playerRef);
            CultivationInventoryHud hud = new CultivationInventoryHud(playerRef);
            player.getHudManager().addCustomHud(playerRef, hud);
            // Filled right after it is added so its first display already has data.
            hud.refresh(commandBuffer, ref);
        } else {
            player.getHudManager().removeCustomHud(playerRef, "plugin.siren:cultivation_inventory_hud");
            restoreCornerHud(commandBuffer, ref, player, playerRef);
        }
    }

    /** Removes the corner HUD while the inventory HUD is shown. */
    private static void hideCornerHud(@Nonnull Player player, @Nonnull PlayerRef playerRef) {
        if (player.getHudManager().getCustomHud("plugin.siren:cultivation_hud") != null) {
            player.getHudManager().removeCustomHud(playerRef, "plugin.siren:cultivation_hud");
        }
    }

    /** Bring the corner panel back for the in-world view (inventory closed). */
    private void restoreCornerHud(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref,
                                  @Nonnull Player player, @Nonnull PlayerRef playerRef) {
        CultivationSettingsComponent settings =
                commandBuffer.getComponent(ref, CultivationSettingsComponent.getComponentType());
        // A missing settings component counts as enabled; only an explicit off stops the restore.
        if (settings != null && !settings.isHudEnabled()) return; // they turned it off
        // Stops a second corner HUD from being stacked on one that is already there.
        if (player.getHudManager().getCustomHud("plugin.siren:cultivation_hud") != null) return; // already showing

        CultivationComponent cultivation = commandBuffer.getComponent(ref, cultivationComponentType);
        if (cultivation == null) return;

        CultivationHud hud = new CultivationHud(playerRef);
        player.getHudManager().addCustomHud(playerRef, hud);
        // The state component is passed as fetched and may be null.
        hud.refresh(commandBuffer, ref, cultivation,
                commandBuffer.getComponent(ref, CultivationStateComponent.getComponentType()));
    }

    /** Whether the player has the pocket crafting (inventory) window open. */
    private static boolean hasInventoryOpen(@Nonnull Player player) {
        List<Window> windows = player.getWindowManager().getWindows();
        for (int i = 0; i < windows.size(); i++) {
            Window window = windows.get(i);
            // Null entries are skipped, and only a PocketCrafting window counts; other open
            // windows leave the inventory HUD hidden.
            if (window != null && window.getType() == WindowType.PocketCrafting) return true;
        }
        return false;
    }
}
