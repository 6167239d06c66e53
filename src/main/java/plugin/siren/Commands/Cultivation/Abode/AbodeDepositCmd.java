/*
 * Runs a fixed chain of checks before paying anything in: a target abode must be found, upkeep
 * must be enabled, and the held item must be worth upkeep hours. The first failing check sends its
 * message and stops the command. The held slot is emptied only when the deposit call reports a
 * positive amount. Once all checks pass, the abode's status is sent whether or not anything was
 * taken.
 */
package plugin.siren.Commands.Cultivation.Abode;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Dwelling.Dwelling;
import plugin.siren.Utils.Dwelling.DwellingManager;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.Text;

/**
 * {@code /cultivation abode deposit} — feeds the held stack into the upkeep of the abode the player
 * stands in (their own, or their sect's hall), else of their own abode.
 */
public class AbodeDepositCmd extends AbstractPlayerCommand {

    public AbodeDepositCmd() {
        super("deposit", "server.commands.cultivation.abode.deposit.desc");
        requirePermission("cultivation");
        setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext commandContext, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        // Without a transform there is no position to look up an abode from, so the command stops
        // without a message.
        if (transform == null) return;
        Vector3d pos = transform.getPosition();
        // Positions are floored before conversion to chunk coordinates so that negative positions
        // land in the right chunk; e.g. x = -0.5 floors to -1, while a plain int cast would give
        // 0.
        Dwelling dwelling = DwellingManager.getOwnDwellingAt(world.getName(),
                ChunkUtil.chunkCoordinate((int) Math.floor(pos.x)), ChunkUtil.chunkCoordinate((int) Math.floor(pos.z)),
                playerRef.getUuid());
        // Falls back to the player's personal abode when the chunk they stand in holds none of
        // theirs, so the command also works away from home.
        if (dwelling == null) dwelling = DwellingManager.getPersonal(playerRef.getUuid());
        if (dwelling == null) {
            AbodeMessages.sendError(playerRef, DwellingManager.Result.NOT_CLAIMED);
            return;
        }
        // Checked after the abode lookup, so a player with no abode is told that first even when
        // upkeep is off.
        if (!Cultivation.getDwellingConfig().get().isUpkeepEnabled()) {
            playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.upkeepDisabled"));
            return;
        }
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
        // A missing held item and an item with zero or negative upkeep hours both get the same
        // not-tribute message.
        if (held == null || DwellingManager.getUpkeepHours(held.stack().getItemId()) <= 0.0F) {
            playerRef.sendMessage(Text.of("server.cultivation.dwelling.playerMsg.notTribute"));
            return;
        }
        // The whole stack's quantity is offered. On a positive return the entire slot is removed,
        // and on a zero or negative return the stack stays where it was.
        if (DwellingManager.deposit(dwelling, held.stack().getItemId(), held.stack().getQuantity()) > 0.0F) {
            held.container().removeItemStackFromSlot(held.slot());
        }
        // Status is stamped with the current wall-clock time in milliseconds.
        AbodeMessages.sendStatus(playerRef, dwelling, System.currentTimeMillis());
    }
}
