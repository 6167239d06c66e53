/*
 * Turns the Spirit Stone stack in the caller's held slot into Sect Contribution. The checks run in
 * a fixed order: sects enabled, caller in a sect, held item is a Spirit Stone, and a positive
 * computed contribution. Any failed check sends a message and returns without touching the
 * inventory. Contribution is credited through SectManager before the slot is emptied. The closing
 * message reports the stack size, the points credited and the balance read back afterwards.
 */
package plugin.siren.Commands.Sect;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.SectConfig;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/**
 * {@code sect donate} — hand Spirit Stones to your sect.
 *
 * <p>Takes the Spirit Stone stack in the held slot, removes it, and credits
 * {@code quantity × SectConfig#getSectContributionPerSpiritStone} (rounded)
 * Sect Contribution.
 */
public class SectDonateCmd extends AbstractPlayerCommand {

    /**
     * Only an exact match against the held stack's item id is accepted.
     */
    private static final String SPIRIT_STONE_ITEM_ID = "Cultivation_SpiritStone";

    public SectDonateCmd() {
        super("donate", "server.commands.sect.donate.desc");
        requirePermission("cultivation.sect");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        if (!SectManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.disabled"));
            return;
        }
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        if (sect == null) {
            SectMessages.sendError(playerRef, SectManager.Result.NOT_IN_SECT);
            return;
        }

        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
        // A null location means nothing is held, and it gets the same needSpiritStone message as a
        // wrong item.
        if (held == null || !SPIRIT_STONE_ITEM_ID.equals(held.stack().getItemId())) {
            playerRef.sendMessage(Text.of("server.commands.sect.donate.playerMsg.needSpiritStone"));
            return;
        }

        int quantity = held.stack().getQuantity();
        // The float product is rounded to the nearest int. For example, 5 stones at 0.25 each
        // gives 1.25, which rounds to 1, while 1 stone gives 0.25, which rounds to 0.
        int contribution = Math.round(quantity
                * Cultivation.getSectConfig().get().getSectContributionPerSpiritStone());
        // When a small stack rounds to zero, the command reuses the needSpiritStone message and
        // the stones stay in hand.
        if (contribution <= 0) {
            playerRef.sendMessage(Text.of("server.commands.sect.donate.playerMsg.needSpiritStone"));
            return;
        }

        // Credit comes before removal, so a non-SUCCESS result reports the error and leaves the
        // stack in the slot.
        SectManager.Result result = SectManager.addContribution(playerRef.getUuid(), contribution);
        if (result != SectManager.Result.SUCCESS) {
            SectMessages.sendError(playerRef, result);
            return;
        }
        // Consume the donated stack from the held slot.
        held.container().removeItemStackFromSlot(held.slot());

        // The balance is read after the credit, so it already includes this donation.
        playerRef.sendMessage(Text.of("server.commands.sect.donate.playerMsg.donated")
                .param("count", String.valueOf(quantity))
                .param("cp", String.valueOf(contribution))
                .param("balance", String.valueOf(SectManager.getContribution(playerRef.getUuid()))));
    }
}
