package plugin.siren.Commands.Cultivation.Heaven;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Ascension.AscensionRewards;
import plugin.siren.Utils.Config.HeavenlyRealmConfig;
import plugin.siren.Utils.Heaven.HeavenlyRealmManager;
import plugin.siren.Utils.Heaven.HeavenlyRealmNotices;

/**
 * {@code /heaven ascend} — requests entry into the Heavenly Realm.
 *
 * <p>{@code extends AbstractPlayerCommand} because the caller's live
 * {@code store + ref} are needed for the ascension check and the entry request.
 */
public class HeavenAscendCmd extends AbstractPlayerCommand {

    public HeavenAscendCmd() {
        super("ascend", "server.commands.cultivation.heaven.ascend.desc");
        requirePermission("cultivation.heaven");
        setPermissionGroups(new String[]{"hytale:None"});
    }

    @Override
    protected void execute(
        @Nonnull CommandContext commandContext,
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull PlayerRef playerRef,
        @Nonnull World world
    ) {
        if (HeavenlyRealmManager.isHeavenlyWorld(world.getName())) {
            HeavenlyRealmNotices.alreadyThere(playerRef);
            return;
        }
        // Ascended players with the realm enabled get told whether the realm
        // world already exists or is being opened; eligibility itself is
        // handled by HeavenlyRealmManager.
        HeavenlyRealmConfig cfg = Cultivation.getHeavenlyRealmConfig().get();
        boolean alreadyCleared = AscensionRewards.hasAscended(store, ref);
        if (alreadyCleared && cfg.isEnabled()) {
            boolean realmOpen =
                Universe.get().getWorld(HeavenlyRealmManager.WORLD_KEY) != null;
            if (realmOpen) {
                HeavenlyRealmNotices.entering(playerRef);
            } else {
                HeavenlyRealmNotices.opening(playerRef);
            }
        }
        HeavenlyRealmManager.requestEntry(ref, store);
    }
}
