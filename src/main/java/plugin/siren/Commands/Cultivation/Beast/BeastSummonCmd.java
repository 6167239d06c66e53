/*
 * Handles the `summon` beast command, also reachable as `call`. It runs the same gate order as the
 * status readout: beast system enabled, has a beast, not away, and species resolvable. It also
 * refuses a beast that is already summoned. The actual spawn goes through `BeastManager.summon`
 * with a callback, and only that callback reacts to the outcome: a null entity reports failure,
 * while a real entity is stored on the component, announced to the player and published as a
 * summon event.
 */
package plugin.siren.Commands.Cultivation.Beast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.BeastEvents;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Expedition.ExpeditionManager;
import plugin.siren.Utils.Text;

public class BeastSummonCmd extends AbstractPlayerCommand {

    public BeastSummonCmd() {
        // The first argument is the command name and the second is the translation key for its
        // description.
        super("summon", "server.commands.cultivation.beast.summon.desc");
        addAliases("call");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {

        if (!BeastManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.disabled"));
            return;
        }

        SpiritBeastComponent beast = BeastManager.getOrCreate(store, ref);
        if (!beast.hasBeast()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.none"));
            return;
        }

        // Unlike the status readout, an away beast gets only the expedition description here, with
        // no header line.
        if (ExpeditionManager.isAway(playerRef.getUuid())) {
            playerRef.sendMessage(ExpeditionManager.describeAway(playerRef.getUuid()));
            return;
        }

        BeastSpecies species = BeastManager.getSpecies(beast);
        if (species == null) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.speciesGone"));
            return;
        }

        // This stops a second summon while the component already counts the beast as summoned.
        if (beast.isSummoned()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.alreadySummoned").param("beast", BeastManager.nameOf(beast)));
            return;
        }

        // The result arrives through the callback, so nothing after this call can rely on the
        // spawn having happened.
        BeastManager.summon(store, ref, species, beastEntity -> {
            if (beastEntity == null) {
                playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.summonFailed"));
                return;
            }
            // The new entity ref is stored on the component before the success message and the
            // event are sent.
            beast.setBeastRef(beastEntity);
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.summoned").param("beast", BeastManager.nameOf(beast)));
            // The event fires only on the success path; a null entity returns early, before this
            // line.
            BeastEvents.fireBeastSummon(new BeastEvents.BeastSummonEvent(ref, playerRef, beastEntity, species));
        });
    }

}
