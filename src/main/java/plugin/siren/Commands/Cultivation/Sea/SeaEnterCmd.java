package plugin.siren.Commands.Cultivation.Sea;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.SeaComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.SeaOfConsciousnessConfig;
import plugin.siren.Utils.Sea.SeaNotices;
import plugin.siren.Utils.Sea.SeaOfConsciousnessManager;

/**
 * Enter the player's Sea of Consciousness from any non-sea position.
 * <p>
 * When the Sea is enabled and the unlock realm is met, the player gets an
 * entering notice (or a first-opening notice if their Sea was never
 * entered); the entry request itself is always passed to the manager.
 */
public class SeaEnterCmd extends AbstractPlayerCommand {

    public SeaEnterCmd() {
        super("enter", "server.commands.cultivation.sea.enter.desc");
        requirePermission("cultivation.sea");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef player, @Nonnull World world) {
        // Already in a Sea world: notice and stop, before any gate check.
        if (SeaOfConsciousnessManager.isSeaWorld(world.getName())) {
            SeaNotices.alreadyThere(player);
            return;
        }

        SeaOfConsciousnessConfig cfg = Cultivation.getSeaOfConsciousnessConfig().get();
        CultivationRealm required = CultivationRealm.fromName(cfg.getSeaUnlockRealm());
        CultivationRealm current = CultivationAPI.getRealm(store, ref);
        // This is the same gate rule as the status command. Keep the two in step, or status and
        // enter will disagree.
        boolean gateMet = current != null && (required == null || current.ordinal() >= required.ordinal());

        // This check only picks a notice and doesn't stop the entry request below. A disabled Sea
        // or an unmet gate just sends no notice.
        if (cfg.isEnabled() && gateMet) {
            SeaComponent sea = store.getComponent(ref, SeaComponent.getComponentType());
            // A missing component or a non-positive timestamp both count as never entered, the
            // opposite of the status command's exists check.
            boolean firstEver = sea == null || sea.getLastEnteredMillis() <= 0L;
            if (firstEver) {
                SeaNotices.firstEverOpening(player);
            } else {
                SeaNotices.entering(player);
            }
        }

        SeaOfConsciousnessManager.requestEntry(ref, store);
    }
}
