/*
 * Registers a lifebound command collection holding a single bind subcommand, both gated on the
 * cultivation permission. Bind finds the stack the player holds and refuses when nothing is held
 * or the stack already carries life-bound metadata. Otherwise it puts the copy returned by
 * LifeBoundManager.bind into the same slot and confirms.
 */
package plugin.siren.Commands.Cultivation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation lifebound bind} — binds the item in hand to the player's life.
 */
public class LifeBoundCmd extends AbstractCommandCollection {

    public LifeBoundCmd() {
        super("lifebound", "server.commands.cultivation.lifebound.desc");
        addSubCommand(new BindCmd());
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    /**
     * Extends AbstractPlayerCommand, so execute receives the sender's store, entity ref and world
     * rather than a raw context only.
     */
    private static final class BindCmd extends AbstractPlayerCommand {

        BindCmd() {
            super("bind", "server.commands.cultivation.lifebound.bind.desc");
            requirePermission("cultivation");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
            if (held == null) {
                playerRef.sendMessage(Text.of("server.cultivation.lifebound.playerMsg.nothingHeld"));
                return;
            }
            // Any existing metadata counts as already bound, whoever it names, so a bound item is
            // never rebound to a second player.
            if (LifeBoundManager.readMetadata(held.stack()) != null) {
                playerRef.sendMessage(Text.of("server.cultivation.lifebound.playerMsg.alreadyBound"));
                return;
            }
            // The stack read at 516 is passed as the one being replaced, with bind's result taking
            // its slot in the located container.
            held.container().replaceItemStackInSlot(held.slot(), held.stack(), LifeBoundManager.bind(held.stack(), playerRef));
            playerRef.sendMessage(Text.of("server.cultivation.lifebound.playerMsg.bound"));
        }
    }
}
