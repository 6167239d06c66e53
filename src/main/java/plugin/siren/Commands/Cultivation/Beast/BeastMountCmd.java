/*
 * Summons the player's bonded beast as a mount. It first refuses when BeastMountManager reports a
 * block reason, when the beast is away on an expedition, or when a pre-mount listener vetoes. The
 * current companion is then dismissed and BeastMountManager.summonMount is asked for a mount, with
 * the rest of the work done in its callback. That callback makes the mount the beast's current
 * entity, tells the player, and fires the mount event.
 */
package plugin.siren.Commands.Cultivation.Beast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.BeastEvents;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Beast.BeastMountManager;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Expedition.ExpeditionManager;
import plugin.siren.Utils.Text;

/**
 * {@code mount} (alias {@code ride}) — summons the bonded beast as a mount (see
 * {@link plugin.siren.Utils.Beast.BeastMountManager}).
 *
 * <p>Refused when {@link BeastMountManager#getBlockReason} reports a reason, while the beast
 * is out on an expedition, or when a listener vetoes the mount.
 */
public class BeastMountCmd extends AbstractPlayerCommand {

    public BeastMountCmd() {
        super("mount", "server.commands.cultivation.beast.mount.desc");
        addAliases("ride");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        SpiritBeastComponent beast = BeastManager.getOrCreate(store, ref);
        BeastSpecies species = BeastManager.getSpecies(beast);
        // A non-null value is a translation key naming why mounting is refused; null means
        // mounting is allowed.
        String blocked = BeastMountManager.getBlockReason(beast, species);
        if (blocked != null) {
            // Without a species there is no mount realm to look up, so the key is sent with no
            // parameters; otherwise it is filled with the beast's name and the realm from the
            // species.
            Message message = species == null
                    ? Text.of(blocked)
                    : Text.of(blocked)
                    .param("beast", BeastManager.nameOf(beast))
                    .param("realm", Text.of(CultivationRealm.get(species.getMountRealm()).getTranslationKey()));
            playerRef.sendMessage(message);
            return;
        }
        if (ExpeditionManager.isAway(playerRef.getUuid())) {
            playerRef.sendMessage(ExpeditionManager.describeAway(playerRef.getUuid()));
            return;
        }
        if (!BeastEvents.firePreBeastMount(new BeastEvents.PreBeastMountEvent(ref, playerRef, beast, species))) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.blocked"));
            return;
        }

        // Dismiss the companion before summoning the mount.
        BeastManager.dismiss(store, beast);

        BeastSpecies mountSpecies = species;
        // The callback receives the summoned mount's reference, or null when summoning failed; the
        // reply and the mount event are sent only from inside it.
        BeastMountManager.summonMount(store, ref, mountSpecies, mount -> {
            // The companion was already dismissed before summoning, so on failure only the error
            // message is sent.
            if (mount == null) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.summonFailed"));
                return;
            }
            // The mount becomes the beast's current entity.
            beast.setBeastRef(mount);
            playerRef.sendMessage(Text.of("server.cultivation.beast.mount.playerMsg.ready")
                    .param("beast", BeastManager.nameOf(beast)));
            BeastEvents.fireBeastMount(new BeastEvents.BeastMountEvent(ref, playerRef, beast, mountSpecies));
        });
    }
}
