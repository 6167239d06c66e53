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
 * {@code /heaven} — the Heavenly Realm command (see {@link
 * plugin.siren.Utils.Heaven.HeavenlyRealmManager}).
 *
 * <p>The root verb reports whether the caller has ascended, whether the
 * realm world is open, and whether the caller is already there; the
 * {@code ascend} / {@code descend} sub-commands do the travelling.
 *
 * <p>{@code extends AbstractPlayerCommand} so the root has a live {@code
 * store + ref} for {@link plugin.siren.Utils.Ascension.AscensionRewards#hasAscended}
 * and a {@code world} for the where-am-I check.
 */
public class HeavenCmd extends AbstractPlayerCommand {

    public HeavenCmd() {
        super("heaven", "server.commands.cultivation.heaven.desc");
        addSubCommand(new HeavenAscendCmd());
        addSubCommand(new HeavenDescendCmd());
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
        // No status report while the realm is disabled.
        HeavenlyRealmConfig cfg = Cultivation.getHeavenlyRealmConfig().get();
        if (!cfg.isEnabled()) {
            HeavenlyRealmNotices.realmDisabled(playerRef);
            return;
        }

        HeavenlyRealmNotices.statusHeader(playerRef);

        boolean ascended = AscensionRewards.hasAscended(store, ref);
        if (ascended) {
            HeavenlyRealmNotices.statusAscendedYes(playerRef);
        } else {
            HeavenlyRealmNotices.notAscended(playerRef);
        }

        boolean realmOpen =
            Universe.get().getWorld(HeavenlyRealmManager.WORLD_KEY) != null;
        if (realmOpen) {
            HeavenlyRealmNotices.statusOpenedYes(playerRef);
        } else {
            HeavenlyRealmNotices.statusOpenedNo(playerRef);
        }

        if (HeavenlyRealmManager.isHeavenlyWorld(world.getName())) {
            HeavenlyRealmNotices.alreadyThere(playerRef);
        } else if (ascended) {
            HeavenlyRealmNotices.statusHint(playerRef);
        }
    }
}
