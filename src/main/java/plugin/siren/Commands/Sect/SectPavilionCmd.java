/*
 * Implements the sect pavilion command tree, where sect members spend contribution points on
 * offers and offers are added or removed. The bare command and list both go through the shared
 * list() renderer. buy asks SectManager to purchase an offer first. For item offers it then places
 * the stack in the hotbar and then storage, and refunds the cost if the stack does not fit.
 * additem, addright and remove forward their arguments to SectManager and turn any non-success
 * Result into a message through SectMessages.
 */
package plugin.siren.Commands.Sect;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Sect.PavilionOffer;
import plugin.siren.Utils.Sect.Sect;
import plugin.siren.Utils.Sect.SectManager;
import plugin.siren.Utils.Text;

/** {@code /sect pavilion} — spend sect contribution in the sect pavilion. */
public class SectPavilionCmd extends AbstractPlayerCommand {


    // ---- Root ------------------------------------------------------------------------------

    public SectPavilionCmd() {
        // Every command in this tree sets the same permission node and permission group, so a
        // change to access rules here has to be repeated in each subcommand constructor.
        super("pavilion", "server.commands.sect.pavilion.desc");
        this.addSubCommand(new ListCmd());
        this.addSubCommand(new BuyCmd());
        this.addSubCommand(new AddItemCmd());
        this.addSubCommand(new AddRightCmd());
        this.addSubCommand(new RemoveCmd());
        this.requirePermission("cultivation.sect");
        this.setPermissionGroups("hytale:None");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // With no subcommand, the listing is shown, exactly as with list.
        list(playerRef);
    }

    // ---- /sect pavilion list ---------------------------------------------------------------

    private static final class ListCmd extends AbstractPlayerCommand {

        private ListCmd() {
            super("list", "server.commands.sect.pavilion.list.desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            SectPavilionCmd.list(playerRef);
        }
    }

    // ---- /sect pavilion buy <id> -----------------------------------------------------------

    private static final class BuyCmd extends AbstractPlayerCommand {

        /**
         * The raw id is trimmed in execute before it reaches the purchase call, so surrounding
         * spaces do not cause a lookup miss.
         */
        private final RequiredArg<String> idArg = this.withRequiredArg(
                "id", "server.commands.sect.pavilion.arg.id.desc", ArgTypes.STRING);

        private BuyCmd() {
            super("buy", "server.commands.sect.pavilion.buy.desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // Only the pavilion toggle is checked here; membership, rank, offer existence and
            // balance outcomes come back as the purchase Result below.
            if (!Cultivation.getSectConfig().get().isSectPavilionEnabled()) {
                playerRef.sendMessage(Text.of("server.commands.sect.pavilion.playerMsg.disabled"));
                return;
            }
            String id = this.idArg.get(ctx).trim();
            // The purchase runs before any inventory change, so the charge has already been
            // applied when the item grant is attempted.
            SectManager.PavilionPurchase purchase = SectManager.purchasePavilionOffer(playerRef.getUuid(), id);
            if (purchase.result() != SectManager.Result.SUCCESS) {
                SectMessages.sendError(playerRef, purchase.result());
                return;
            }
            PavilionOffer offer = purchase.offer();
            // Inscription-right offers carry no item, so the inventory step and its refund path do
            // not apply to them.
            if (offer.getKind() == PavilionOffer.Kind.RIGHT_INSCRIBE) {
                playerRef.sendMessage(Text.of("server.commands.sect.pavilion.playerMsg.boughtRight"));
                return;
            }
            // Items are granted only after a SUCCESS purchase; a false return here is the one path
            // that calls refundContribution.
            if (!grantItem(store, ref, offer.getItemId(), offer.getQuantity())) {
                // No room: undo the contribution charge and tell them.
                SectManager.refundContribution(playerRef.getUuid(), offer.getCost());
                playerRef.sendMessage(Text.of("server.commands.sect.pavilion.playerMsg.inventoryFull"));
                return;
            }
            // The balance is read after the purchase, so it already has the offer cost subtracted.
            playerRef.sendMessage(Text.of("server.commands.sect.pavilion.playerMsg.bought")
                    .param("quantity", String.valueOf(offer.getQuantity()))
                    .param("cp", String.valueOf(offer.getCost()))
                    .param("balance", String.valueOf(SectManager.getContribution(playerRef.getUuid()))));
        }

        /** Grant the item to the hotbar, spilling into storage. True only if everything fit. */
        private static boolean grantItem(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                         @Nonnull String itemId, int quantity) {
            // Without a hotbar component, grantItem returns false and the caller refunds the cost.
            InventoryComponent.Hotbar hotbar = store.getComponent(ref, InventoryComponent.Hotbar.getComponentType());
            if (hotbar == null) {
                return false;
            }
            ItemStack stack = new ItemStack(itemId, quantity);
            // A combined hotbar-plus-storage view is checked first, so a stack that cannot fit
            // anywhere is rejected before any slot changes.
            if (!InventoryComponent.getCombined(store, ref, InventoryComponent.Hotbar.getComponentType(),
                    InventoryComponent.Storage.getComponentType()).canAddItemStack(stack)) {
                return false;
            }
            // The hotbar is filled first; a null remainder means the whole quantity fit there and
            // storage is never touched.
            ItemStackTransaction tx = hotbar.getInventory().addItemStack(stack);
            if (tx.getRemainder() == null) {
                return true;
            }
            InventoryComponent.Storage storage = store.getComponent(ref, InventoryComponent.Storage.getComponentType());
            if (storage == null) {
                return false;
            }
            // Only the hotbar's leftover goes to storage; for example, if the hotbar takes 40 of
            // 64, the remaining 24 are added here, and success requires storage to take all of
            // them.
            ItemStackTransaction overflow = storage.getInventory().addItemStack(tx.getRemainder());
            return overflow.getRemainder() == null;
        }
    }

    // ---- /sect pavilion additem <id> <itemId> <quantity> <cost> <rank> ---------------------

    private static final class AddItemCmd extends AbstractPlayerCommand {

        private final RequiredArg<String> idArg = this.withRequiredArg(
                "id", "server.commands.sect.pavilion.arg.id.desc", ArgTypes.STRING);
        private final RequiredArg<String> itemIdArg = this.withRequiredArg(
                "itemId", "server.commands.sect.pavilion.arg.itemId.desc", ArgTypes.STRING);
        private final RequiredArg<Integer> quantityArg = this.withRequiredArg(
                "quantity", "server.commands.sect.pavilion.arg.quantity.desc", ArgTypes.INTEGER);
        private final RequiredArg<Integer> costArg = this.withRequiredArg(
                "cost", "server.commands.sect.pavilion.arg.cost.desc", ArgTypes.INTEGER);
        private final RequiredArg<String> rankArg = this.withRequiredArg(
                "rank", "server.commands.sect.pavilion.arg.rank.desc", ArgTypes.STRING);

        private AddItemCmd() {
            super("additem", "server.commands.sect.pavilion.additem.desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // This method checks no ranges itself, so quantity, cost and the parsed rank reach
            // SectManager unchanged, and only the returned Result decides between the error and
            // the saved message.
            SectManager.Result result = SectManager.configurePavilionItemOffer(
                    playerRef.getUuid(), this.idArg.get(ctx), this.itemIdArg.get(ctx),
                    this.quantityArg.get(ctx), this.costArg.get(ctx),
                    Sect.Rank.fromName(this.rankArg.get(ctx)));
            if (result != SectManager.Result.SUCCESS) {
                SectMessages.sendError(playerRef, result);
                return;
            }
            // The confirmation echoes the id trimmed of surrounding spaces.
            playerRef.sendMessage(Text.of("server.commands.sect.pavilion.playerMsg.offerSaved")
                    .param("id", this.idArg.get(ctx).trim()));
        }
    }

    // ---- /sect pavilion addright <id> <cost> <rank> ----------------------------------------

    private static final class AddRightCmd extends AbstractPlayerCommand {

        private final RequiredArg<String> idArg = this.withRequiredArg(
                "id", "server.commands.sect.pavilion.arg.id.desc", ArgTypes.STRING);
        private final RequiredArg<Integer> costArg = this.withRequiredArg(
                "cost", "server.commands.sect.pavilion.arg.cost.desc", ArgTypes.INTEGER);
        private final RequiredArg<String> rankArg = this.withRequiredArg(
                "rank", "server.commands.sect.pavilion.arg.rank.desc", ArgTypes.STRING);

        private AddRightCmd() {
            super("addright", "server.commands.sect.pavilion.addright.desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // As with additem, cost and rank are forwarded without local checks, and the returned
            // Result alone picks the reply.
            SectManager.Result result = SectManager.configurePavilionInscriptionOffer(
                    playerRef.getUuid(), this.idArg.get(ctx), this.costArg.get(ctx),
                    Sect.Rank.fromName(this.rankArg.get(ctx)));
            if (result != SectManager.Result.SUCCESS) {
                SectMessages.sendError(playerRef, result);
                return;
            }
            playerRef.sendMessage(Text.of("server.commands.sect.pavilion.playerMsg.offerSaved")
                    .param("id", this.idArg.get(ctx).trim()));
        }
    }

    // ---- /sect pavilion remove <id> --------------------------------------------------------

    private static final class RemoveCmd extends AbstractPlayerCommand {

        private final RequiredArg<String> idArg = this.withRequiredArg(
                "id", "server.commands.sect.pavilion.arg.id.desc", ArgTypes.STRING);

        private RemoveCmd() {
            super("remove", "server.commands.sect.pavilion.remove.desc");
            this.requirePermission("cultivation.sect");
            this.setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
            // The id is trimmed before lookup, and the outcome of the removal is reported only
            // through the returned Result.
            SectManager.Result result = SectManager.removePavilionOffer(playerRef.getUuid(), this.idArg.get(ctx).trim());
            if (result != SectManager.Result.SUCCESS) {
                SectMessages.sendError(playerRef, result);
                return;
            }
            playerRef.sendMessage(Text.of("server.commands.sect.pavilion.playerMsg.offerRemoved"));
        }
    }

    /** Shared renderer for {@code /sect pavilion} and {@code pavilion list}. */
    private static void list(@Nonnull PlayerRef playerRef) {
        // The checks run from broadest to narrowest: sect system, then pavilion toggle, then
        // membership, and each one stops the listing with its own message.
        if (!SectManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.sect.playerMsg.disabled"));
            return;
        }
        if (!Cultivation.getSectConfig().get().isSectPavilionEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.sect.pavilion.playerMsg.disabled"));
            return;
        }
        Sect sect = SectManager.getSectOf(playerRef.getUuid());
        if (sect == null) {
            SectMessages.sendError(playerRef, SectManager.Result.NOT_IN_SECT);
            return;
        }
        // The balance is sent before the offers are checked, so a member of a sect with an empty
        // pavilion still sees their points.
        playerRef.sendMessage(Text.of("server.commands.sect.pavilion.playerMsg.balance")
                .param("cp", String.valueOf(SectManager.getContribution(playerRef.getUuid()))));

        if (sect.getPavilionOffers().isEmpty()) {
            playerRef.sendMessage(Text.of("server.commands.sect.pavilion.playerMsg.empty"));
            return;
        }
        // The viewer's rank is read once and compared against each offer's minimum rank below.
        Sect.Rank rank = sect.rankOf(playerRef.getUuid());
        for (PavilionOffer offer : sect.getPavilionOffers()) {
            // The reward text depends on the offer kind: a fixed label for inscription rights, and
            // quantity plus item id for item offers.
            Message reward = offer.getKind() == PavilionOffer.Kind.RIGHT_INSCRIBE
                    ? Text.of("server.commands.sect.pavilion.playerMsg.rewardRight")
                    : Text.of("server.commands.sect.pavilion.playerMsg.rewardItem")
                            .param("quantity", String.valueOf(offer.getQuantity()))
                            .param("item", offer.getItemId());
            // Offers are never hidden, only marked. An entry is locked if it is disabled or the
            // viewer's rank is declared earlier in the Rank enum than the offer's minimum. For
            // example, a viewer at ordinal 1 facing a minimum at ordinal 2 sees the locked form,
            // so reordering Rank constants changes who can see which offers unlocked.
            boolean locked = !offer.isEnabled() || rank.ordinal() < offer.getMinRank().ordinal();
            String key = locked
                    ? "server.commands.sect.pavilion.playerMsg.entryLocked"
                    : "server.commands.sect.pavilion.playerMsg.entry";
            playerRef.sendMessage(Text.of(key)
                    .param("id", offer.getId())
                    .param("reward", reward)
                    .param("cp", String.valueOf(offer.getCost()))
                    .param("rank", Text.of(offer.getMinRank().getTranslationKey())));
        }
    }
}
