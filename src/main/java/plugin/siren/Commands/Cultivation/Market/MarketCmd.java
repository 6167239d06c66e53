/*
 * Registers the /market command and its five subcommands in front of an auction house kept by
 * AuctionManager. Each handler first checks AuctionManager.isEnabled, then calls one manager
 * operation and turns a non-success Result into a localized message through errorMessage. Buy and
 * claim pass lambdas that work on the player's combined hotbar and storage container, so the
 * manager decides when to charge and deliver while this class owns inventory access. Sell reads
 * the held stack through LifeBoundManager, lists it, and only then removes it from its slot,
 * cancelling the listing if that removal fails.
 */
package plugin.siren.Commands.Cultivation.Market;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.Market.AuctionListing;
import plugin.siren.Utils.Market.AuctionManager;
import plugin.siren.Utils.Market.MarketCurrency;
import plugin.siren.Utils.Text;
import plugin.siren.Utils.UI.MarketUIPage;

/**
 * {@code /market} – the player auction house.
 *
 * <ul>
 *   <li>{@code /market} – open the Market UI page.</li>
 *   <li>{@code /market list} – print the active listings.</li>
 *   <li>{@code /market sell <price>} – list the stack currently in the hand for {@code
 *       price}.</li>
 *   <li>{@code /market buy <id>} – buy a listing.</li>
 *   <li>{@code /market cancel <id>} – cancel an unsold listing.</li>
 *   <li>{@code /market claim} – deliver pending items that could not be given
 *       earlier.</li>
 * </ul>
 */
public class MarketCmd extends AbstractPlayerCommand {

    /**
     * The root and every subcommand set the same permission node and permission group on
     * themselves, so a new subcommand needs the same two calls to match the others.
     */
    public MarketCmd() {
        super("market", "server.commands.market.desc");
        addSubCommand(new ListCmd());
        addSubCommand(new SellCmd());
        addSubCommand(new BuyCmd());
        addSubCommand(new CancelCmd());
        addSubCommand(new ClaimCmd());
        requirePermission("cultivation.market");
        setPermissionGroups("hytale:None");
    }

    // No args -> open the Market UI page.
    @Override
    protected void execute(
            @Nonnull CommandContext commandContext,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world
    ) {
        // With no subcommand the root opens the UI page rather than printing listings, but only
        // while the market is enabled.
        if (!AuctionManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.market.playerMsg.disabled"));
            return;
        }
        Player player = store.getComponent(ref, Player.getComponentType());
        // If the ref carries no Player component, the command ends without sending the player any
        // message.
        if (player == null) return;
        player.getPageManager().openCustomPage(ref, store, new MarketUIPage(playerRef));
    }

    // -- /market list --------------------------------------------------------------

    private static final class ListCmd extends AbstractPlayerCommand {
        private ListCmd() {
            super("list", "server.commands.market.list.desc");
            requirePermission("cultivation.market");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(
                @Nonnull CommandContext commandContext,
                @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref,
                @Nonnull PlayerRef playerRef,
                @Nonnull World world
        ) {
            // No enabled check here because list performs its own check before touching
            // AuctionManager.
            list(playerRef);
        }
    }

    // -- /market sell <price> ----------------------------------------------------

    private static final class SellCmd extends AbstractPlayerCommand {
        /**
         * Parsed as an integer; range rules such as PRICE_INVALID or PRICE_TOO_HIGH are decided by
         * AuctionManager.list and come back as its Result, not checked in this class.
         */
        private final RequiredArg<Integer> priceArg =
                withRequiredArg("price", "server.commands.market.sell.arg.price.desc", ArgTypes.INTEGER);

        private SellCmd() {
            super("sell", "server.commands.market.sell.desc");
            requirePermission("cultivation.market");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(
                @Nonnull CommandContext commandContext,
                @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref,
                @Nonnull PlayerRef playerRef,
                @Nonnull World world
        ) {
            if (!AuctionManager.isEnabled()) {
                playerRef.sendMessage(Text.of("server.commands.market.playerMsg.disabled"));
                return;
            }
            // A null location means the hand is empty; otherwise it supplies the stack to list
            // plus the container and slot used later to remove it.
            LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
            if (held == null) {
                playerRef.sendMessage(Text.of("server.commands.market.sell.playerMsg.nothingHeld"));
                return;
            }
            // The price is read only after a held item is confirmed, so an empty hand reports
            // nothingHeld whatever price was typed.
            int price = priceArg.get(commandContext);

            // Place the listing first; only on success is the item removed from the
            // inventory. A failed listing leaves the player's stack untouched.
            AuctionManager.ListOutcome outcome =
                    AuctionManager.list(playerRef.getUuid(), held.stack(), price);
            if (outcome.result() != AuctionManager.Result.SUCCESS) {
                sendError(playerRef, outcome.result());
                return;
            }
            // Removal targets the recorded slot; on failure the just-created listing is cancelled
            // under the seller's own UUID and the cancel Result is not checked before the blocked
            // message is sent.
            if (!held.container().removeItemStackFromSlot(held.slot()).succeeded()) {
                // The house holds an item the player no longer has; back it out.
                AuctionManager.cancel(playerRef.getUuid(), outcome.listing().getListingId());
                playerRef.sendMessage(Text.of("server.commands.market.playerMsg.blocked"));
                return;
            }
            // The confirmation reads id, item, quantity and price from the stored listing rather
            // than from the held stack, so it shows what the auction house recorded.
            playerRef.sendMessage(Text
                    .of("server.commands.market.sell.playerMsg.listed")
                    .param("id", outcome.listing().getListingId())
                    .param("item", outcome.listing().getItem().getItemId())
                    .param("quantity", String.valueOf(outcome.listing().getItem().getQuantity()))
                    .param("price", String.valueOf(outcome.listing().getPrice())));
        }
    }

    // -- /market buy <id> --------------------------------------------------------

    private static final class BuyCmd extends AbstractPlayerCommand {
        /**
         * Listing ids are free-form strings; the same argument key is shared with the cancel
         * subcommand.
         */
        private final RequiredArg<String> idArg =
                withRequiredArg("id", "server.commands.market.arg.id.desc", ArgTypes.STRING);

        private BuyCmd() {
            super("buy", "server.commands.market.buy.desc");
            requirePermission("cultivation.market");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(
                @Nonnull CommandContext commandContext,
                @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref,
                @Nonnull PlayerRef playerRef,
                @Nonnull World world
        ) {
            if (!AuctionManager.isEnabled()) {
                playerRef.sendMessage(Text.of("server.commands.market.playerMsg.disabled"));
                return;
            }
            // Trimming lets an id pasted with surrounding spaces still match a listing instead of
            // returning NO_SUCH_LISTING.
            String id = idArg.get(commandContext).trim();

            // The manager charges the buyer and grants the item through these callbacks.
            AuctionManager.BuyOutcome outcome = AuctionManager.buy(
                    playerRef.getUuid(),
                    id,
                    price -> chargeHotbarThenStorage(store, ref, price),
                    stack -> grantItemHotbarThenStorage(store, ref, stack)
            );
            // Any non-success Result goes through sendError, which picks a message key from the
            // Result and falls back to the blocked text for values it does not name.
            if (outcome.result() != AuctionManager.Result.SUCCESS) {
                sendError(playerRef, outcome.result());
                return;
            }
            // The buy confirmation carries item, quantity and price but not the listing id.
            playerRef.sendMessage(Text
                    .of("server.commands.market.buy.playerMsg.bought")
                    .param("item", outcome.listing().getItem().getItemId())
                    .param("quantity", String.valueOf(outcome.listing().getItem().getQuantity()))
                    .param("price", String.valueOf(outcome.listing().getPrice())));
        }
    }

    // -- /market cancel <id> ------------------------------------------------------

    private static final class CancelCmd extends AbstractPlayerCommand {
        /**
         * Same id argument as buy; it is also trimmed before use.
         */
        private final RequiredArg<String> idArg =
                withRequiredArg("id", "server.commands.market.arg.id.desc", ArgTypes.STRING);

        private CancelCmd() {
            super("cancel", "server.commands.market.cancel.desc");
            requirePermission("cultivation.market");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(
                @Nonnull CommandContext commandContext,
                @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref,
                @Nonnull PlayerRef playerRef,
                @Nonnull World world
        ) {
            if (!AuctionManager.isEnabled()) {
                playerRef.sendMessage(Text.of("server.commands.market.playerMsg.disabled"));
                return;
            }
            String id = idArg.get(commandContext).trim();
            // Ownership is checked by AuctionManager from the caller's UUID; a mismatch comes back
            // as a Result such as NOT_SELLER and is reported by sendError.
            AuctionManager.Result result = AuctionManager.cancel(playerRef.getUuid(), id);
            if (result != AuctionManager.Result.SUCCESS) {
                sendError(playerRef, result);
                return;
            }
            // The cancel confirmation carries no item details, and nothing in this handler returns
            // an item to the player.
            playerRef.sendMessage(Text.of("server.commands.market.cancel.playerMsg.cancelled"));
        }
    }

    // -- /market claim -------------------------------------------------------------

    private static final class ClaimCmd extends AbstractPlayerCommand {
        private ClaimCmd() {
            super("claim", "server.commands.market.claim.desc");
            requirePermission("cultivation.market");
            setPermissionGroups("hytale:None");
        }

        @Override
        protected void execute(
                @Nonnull CommandContext commandContext,
                @Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> ref,
                @Nonnull PlayerRef playerRef,
                @Nonnull World world
        ) {
            if (!AuctionManager.isEnabled()) {
                playerRef.sendMessage(Text.of("server.commands.market.playerMsg.disabled"));
                return;
            }
            // Grants pending items into hotbar, then storage; whatever doesn't fit
            // stays pending.
            AuctionManager.ClaimOutcome outcome = AuctionManager.claim(
                    playerRef.getUuid(),
                    stack -> grantItemHotbarThenStorage(store, ref, stack)
            );
            // Three outcomes are told apart: claimed 0 and pending 0 gives nothing; claimed 0 and
            // pending 3 gives stillFull with count 3; claimed 2 and pending 1 gives claimed with
            // count 2 and pending 1.
            if (outcome.claimed() == 0 && outcome.stillPending() == 0) {
                playerRef.sendMessage(Text.of("server.commands.market.claim.playerMsg.nothing"));
                return;
            }
            // Reached only when something is still pending, so the stillFull count here is at
            // least one.
            if (outcome.claimed() == 0) {
                playerRef.sendMessage(Text
                        .of("server.commands.market.claim.playerMsg.stillFull")
                        .param("count", String.valueOf(outcome.stillPending())));
                return;
            }
            playerRef.sendMessage(Text
                    .of("server.commands.market.claim.playerMsg.claimed")
                    .param("count", String.valueOf(outcome.claimed()))
                    .param("pending", String.valueOf(outcome.stillPending())));
        }
    }

    // -- list helper ----------------------------------------------------------------

    private static void list(@Nonnull PlayerRef playerRef) {
        // Shared by the list subcommand, so it repeats the enabled check that the other handlers
        // do inline.
        if (!AuctionManager.isEnabled()) {
            playerRef.sendMessage(Text.of("server.commands.market.playerMsg.disabled"));
            return;
        }
        List<AuctionListing> listings = AuctionManager.activeListings();
        // An empty market still falls through to the claimables hint below.
        if (listings.isEmpty()) {
            playerRef.sendMessage(Text.of("server.commands.market.list.playerMsg.empty"));
        } else {
            for (AuctionListing listing : listings) {
                // The seller's name is looked up each time; when the lookup returns null or a ref
                // that is not valid, the raw seller UUID string is shown instead.
                PlayerRef sellerRef = Universe.get().getPlayer(listing.getSellerUuid());
                String sellerName = sellerRef != null && sellerRef.isValid()
                        ? sellerRef.getUsername() : listing.getSellerUuid().toString();
                playerRef.sendMessage(
                        Text.of("server.commands.market.list.playerMsg.entry")
                        .param("id", listing.getListingId())
                        .param("item", listing.getItem().getItemId())
                        .param("quantity", String.valueOf(listing.getItem().getQuantity()))
                        .param("price", String.valueOf(listing.getPrice()))
                        .param("seller", sellerName));
            }
        }
        // The hint is added after every listing print, empty or not, so a player learns about
        // pending deliveries from /market list; nothing is shown when the count is zero.
        int pending = AuctionManager.claimablesFor(playerRef.getUuid()).size();
        if (pending > 0) {
            playerRef.sendMessage(Text
                    .of("server.commands.market.list.playerMsg.claimableHint")
                    .param("count", String.valueOf(pending)));
        }
    }

    // -- shared inventory helpers --------------------------------------------------

    /**
     * Grants the stack into the combined hotbar and storage container. Returns
     * whether the grant succeeded; the caller decides what to do otherwise.
     */
    private static boolean grantItemHotbarThenStorage(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull ItemStack stack
    ) {
        // The hotbar and storage components are combined into one container, and
        // MarketCurrency.grantItem decides where in it the stack goes; the boolean it returns is
        // passed straight back to the caller.
        ItemContainer pooled = InventoryComponent.getCombined(store, ref,
                InventoryComponent.Hotbar.getComponentType(),
                InventoryComponent.Storage.getComponentType());
        return MarketCurrency.grantItem(pooled, stack);
    }

    /**
     * Charges the price from the combined hotbar and storage container. Returns
     * whether the charge succeeded.
     */
    private static boolean chargeHotbarThenStorage(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            long price
    ) {
        // Same combined hotbar and storage view as the grant helper, so payment may be taken from
        // either area.
        ItemContainer pooled = InventoryComponent.getCombined(store, ref,
                InventoryComponent.Hotbar.getComponentType(),
                InventoryComponent.Storage.getComponentType());
        // Whether the charge succeeded is left to MarketCurrency.charge; this helper only builds
        // the container and forwards the price.
        return MarketCurrency.charge(pooled, price);
    }

    // -- error text ---------------------------------------------------------------

    @Nonnull
    public static Message errorMessage(@Nonnull AuctionManager.Result result) {
        // Each named Result maps to its own key; BLOCKED and the default branch share the blocked
        // key, so a Result value added later shows the blocked text until it gets a case. Public
        // so callers outside this command can reuse the same wording.
        String key = switch (result) {
            case DISABLED -> "server.commands.market.playerMsg.disabled";
            case TOO_MANY_LISTINGS -> "server.commands.market.playerMsg.tooManyListings";
            case PRICE_INVALID -> "server.commands.market.playerMsg.priceInvalid";
            case PRICE_TOO_HIGH -> "server.commands.market.playerMsg.priceTooHigh";
            case NO_SUCH_LISTING -> "server.commands.market.playerMsg.noSuchListing";
            case NOT_SELLER -> "server.commands.market.playerMsg.notSeller";
            case CANNOT_BUY_OWN_LISTING -> "server.commands.market.playerMsg.cannotBuyOwnListing";
            case INSUFFICIENT_FUNDS -> "server.commands.market.playerMsg.insufficientFunds";
            case BUYER_INVENTORY_FULL -> "server.commands.market.playerMsg.buyerInventoryFull";
            case BLOCKED -> "server.commands.market.playerMsg.blocked";
            default -> "server.commands.market.playerMsg.blocked";
        };
        return Text.of(key);
    }

    /**
     * Every failure path in the subcommands reports through here, so changing errorMessage changes
     * the text all of them send.
     */
    private static void sendError(@Nonnull PlayerRef playerRef, @Nonnull AuctionManager.Result result) {
        playerRef.sendMessage(errorMessage(result));
    }
}
