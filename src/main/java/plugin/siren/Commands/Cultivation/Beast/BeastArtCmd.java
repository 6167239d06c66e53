/*
 * Lets the owner trigger one of the summoned beast's arts by name. The arts system and owner
 * commanding must both be enabled, the player must have a beast, and it must be summoned. The
 * named art must resolve to an art the beast's species knows, and the art must be ready. Each
 * failed check sends its own message and stops. Only then is the art performed, and a false result
 * is reported as blocked.
 */
package plugin.siren.Commands.Cultivation.Beast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Beast.BeastArt;
import plugin.siren.ECS.Components.SpiritBeastComponent;
import plugin.siren.Utils.Beast.BeastArtManager;
import plugin.siren.Utils.Beast.BeastManager;
import plugin.siren.Utils.Config.BeastSpecies;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation beast art <art>}: the owner orders the summoned beast to perform one of its
 * known arts by name (Beast-Arts-Owner-Commanded).
 */
public class BeastArtCmd extends AbstractPlayerCommand {

    private final RequiredArg<String> artArg =
            withRequiredArg("art", "server.commands.cultivation.beast.art.arg.art.desc", ArgTypes.STRING);

    public BeastArtCmd() {
        super("art", "server.commands.cultivation.beast.art.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        if (!BeastArtManager.isEnabled() || !Cultivation.getBeastConfig().get().isBeastArtsOwnerCommanded()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.artsNotCommanded"));
            return;
        }
        // The result is used without a null check; whether a beast is bound is read from hasBeast.
        SpiritBeastComponent beast = BeastManager.getOrCreate(store, ref);
        if (!beast.hasBeast()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.none"));
            return;
        }
        if (!beast.isSummoned()) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.notSummoned"));
            return;
        }
        // An unknown name, a beast with no species found and an art this beast does not know all
        // share the art-unknown message, which echoes the raw text as typed.
        BeastArt art = BeastArt.fromId(artArg.get(commandContext));
        BeastSpecies species = BeastManager.getSpecies(beast);
        if (art == null || species == null || !BeastArtManager.getKnownArts(beast, species).contains(art)) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.artUnknown").param("art", artArg.get(commandContext)));
            return;
        }
        // Readiness is checked separately, and this message names the art by its display name, not
        // the typed text.
        if (!BeastArtManager.isReady(beast, art)) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.artNotReady").param("art", art.getDisplayName()));
            return;
        }
        // A false return from perform means the art was not carried out and is reported as
        // blocked.
        if (!BeastArtManager.perform(store, ref, beast, art, playerRef, true)) {
            playerRef.sendMessage(Text.of("server.cultivation.beast.playerMsg.blocked"));
        }
    }
}
