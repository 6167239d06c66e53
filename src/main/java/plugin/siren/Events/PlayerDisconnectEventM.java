/*
 * Tears down a disconnecting player's state in two stages. First, right away, each manager and
 * system is told to drop what it holds for the player's UUID. Then, only if the entity reference
 * and its world are still available, a task queued on the world thread records seclusion,
 * interrupts any retreat and saves the profile. The UUID cleanup does not depend on the entity, so
 * it happens even when the second stage is skipped.
 */
package plugin.siren.Events;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import plugin.siren.ECS.Systems.CultivationDeathSystem;
import plugin.siren.ECS.Systems.SeaBoundarySystem;
import plugin.siren.ECS.Systems.SectTerritorySystem;
import plugin.siren.ECS.Systems.TribulationStormSystem;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Dao.PersonalDaoManager;
import plugin.siren.Utils.Duel.DuelManager;
import plugin.siren.Utils.Dwelling.SeclusionManager;
import plugin.siren.Utils.EndlessLevelingBridge;
import plugin.siren.Utils.Land.LandProtectionManager;
import plugin.siren.Utils.ProfileManager;
import plugin.siren.Utils.Quest.QuestSiteMarkers;
import plugin.siren.Utils.Retreat.RetreatManager;
import plugin.siren.Utils.SpiritSenseSnapshot;
import plugin.siren.Utils.TechniqueHotkeys;

/**
 * Cleans up per-player Cultivation runtime state when a player leaves.
 *
 * Also, on the world thread, enters seclusion for the disconnect, interrupts
 * any active retreat and saves the profile.
 */
public class PlayerDisconnectEventM {

    public static void onPlayerDisconnectEvent(PlayerDisconnectEvent event) {
        PlayerRef playerRef = event.getPlayerRef();
        if (playerRef == null) return;

        // Drop any per-player state held by the managers and systems.
        DuelManager.voidDuel(playerRef.getUuid());
        TechniqueHotkeys.forget(playerRef.getUuid());
        EndlessLevelingBridge.clear(playerRef.getUuid());
        SpiritSenseSnapshot.forget(playerRef.getUuid());
        CultivationDeathSystem.forget(playerRef.getUuid());
        QuestSiteMarkers.untrackPlayer(playerRef.getUuid());
        PersonalDaoManager.forget(playerRef.getUuid());
        SectTerritorySystem.forget(playerRef.getUuid());
        LandProtectionManager.forget(playerRef.getUuid());
        AdminBypass.forget(playerRef.getUuid());
        TribulationStormSystem.forget(playerRef.getUuid());
        SeaBoundarySystem.forget(playerRef.getUuid());

        // From here on the work needs the entity. If the reference is missing or invalid, the UUID
        // cleanup above is all that happens and nothing is saved.
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null || !ref.isValid()) return;
        Store<EntityStore> store = ref.getStore();
        World world = store.getExternalData().getWorld();
        if (world == null) return;

        // Component access happens on the world thread while `ref` is still valid.
        world.execute(() -> {
            // The reference can be invalidated between queueing and running, so it is checked
            // again. If it is invalid, none of the three calls below run.
            if (!ref.isValid()) return;
            // ProfileManager.save comes last, so any change the seclusion and retreat calls make
            // to the entity happens before the save.
            SeclusionManager.enterOnDisconnect(store, ref, playerRef.getUuid(), world.getName());
            RetreatManager.onInterruptedByDisconnect(store, ref);
            ProfileManager.save(store, ref);
        });
    }
}
