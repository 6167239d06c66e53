/*
 * Runs the auction-house screen for one player. It lays out a sell card for the held item, a shelf
 * of active listings, and a parcels list of items waiting to be claimed. `build` appends the page
 * document and its fixed button bindings, then calls `refresh` to fill every region from
 * `AuctionManager`, the market config and the player's hotbar plus storage. Each click reaches
 * `handleDataEvent`, which updates page state (price, scope, sort, status), runs the matching
 * auction call, and re-renders through `sendRefresh`. Price-only input events just store the value
 * and skip the re-render.
 */
package plugin.siren.Utils.UI;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.entities.player.pages.InteractiveCustomUIPage;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationPalette;
import plugin.siren.Commands.Cultivation.Market.MarketCmd;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.MarketConfig;
import plugin.siren.Utils.CultivationLeaderboard;
import plugin.siren.Utils.LenientDoubleCodec;
import plugin.siren.Utils.LifeBound.LifeBoundManager;
import plugin.siren.Utils.Market.AuctionData;
import plugin.siren.Utils.Market.AuctionListing;
import plugin.siren.Utils.Market.AuctionManager;
import plugin.siren.Utils.Market.MarketCurrency;
import plugin.siren.Utils.Text;

/**
 * Market GUI — the in-game page for the auction house.
 *
 * <p>One page with three regions: the SELL card (hold an item, set a price,
 * click Sell — lists the item and removes it from the inventory), the SHELF
 * (active listings, filterable by scope and sortable by age or price, with
 * Buy/Withdraw per row), and the PARCELS panel (claimable items with a
 * Claim All button).</p>
 *
 * <p>Item grants and spirit stone charges pool hotbar + storage through
 * {@link MarketCurrency}. Every handled action re-renders the page through
 * {@code sendUpdate}, carrying the latest status/scope/sort/price.</p>
 */
public class MarketUIPage extends InteractiveCustomUIPage<MarketUIPage.MarketEventData> {

    /**
     * Both row documents are appended once per listing or parcel into their list containers, and
     * each row is addressed by index.
     */
    private static final String DOCUMENT_PATH = "Pages/Cultivation/MarketPage.ui";
    private static final String LISTING_ROW_PATH = "Pages/Cultivation/MarketListingRow.ui";
    private static final String PARCEL_ROW_PATH = "Pages/Cultivation/MarketParcelRow.ui";

    /**
     * These strings go out as the Target of the scope and sort buttons and come back through
     * `handleDataEvent`. `buildShelf` compares them with equals, so any other scope shows all
     * listings and any other sort orders newest first.
     */
    private static final String SCOPE_ALL = "all";
    private static final String SCOPE_MINE = "mine";
    private static final String SORT_NEW = "new";
    private static final String SORT_PRICE = "price";

    /**
     * Hex fallbacks passed to `CultivationPalette.hex` for the status line, chosen per tone by
     * `fallbackFor`.
     */
    private static final String POSITIVE_COLOR = "#5FBFA0";
    private static final String NEGATIVE_COLOR = "#D65C5C";
    private static final String MUTED_COLOR = "#B9A97E";

    /** The price input's live value, pushed by the {@code @MarketPrice} binding. */
    private double pendingPrice = 1D;
    /** Shelf scope filter — all listings or only the viewer's own. */
    private String scope = SCOPE_ALL;
    /** Shelf sort — newest first or cheapest first. */
    private String sort = SORT_NEW;
    /** The last action's outcome, shown in the status line. */
    @Nullable
    private Message statusMessage;
    /**
     * Kept together with `statusMessage` by `setStatus`. The pair survives later refreshes, so a
     * scope or sort click re-renders the last action's status unchanged.
     */
    private CultivationPalette.Semantic statusTone = CultivationPalette.Semantic.MUTED;

    /**
     * `MarketEventData.CODEC` decodes each client event before `handleDataEvent` receives it, and
     * the page can be dismissed by the player.
     */
    public MarketUIPage(@Nonnull PlayerRef playerRef) {
        super(playerRef, CustomPageLifetime.CanDismiss, MarketEventData.CODEC);
    }

    /**
     * The document is appended first and the static bindings registered before `refresh` fills
     * values. `refresh` only sets properties on elements the document already defines.
     */
    @Override
    public void build(@Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder,
                      @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store) {
        CultivationPalette palette = CultivationAPI.getPalette(store, ref);
        commandBuilder.append(CultivationAPI.document(palette, DOCUMENT_PATH));

        // Price input value syncs into the event data without an action.
        eventBuilder.addEventBinding(
                CustomUIEventBindingType.ValueChanged,
                "#PriceInput",
                new EventData().append("@MarketPrice", "#PriceInput.Value"),
                false
        );

        // The sell event carries no price. `handleSell` uses `pendingPrice`, the last value pushed
        // by the price input's ValueChanged binding, which arrives with no Action and so takes the
        // price-only branch.
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SellButton",
                new EventData().append(MarketEventData.KEY_ACTION, "sell"));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ScopeAllButton",
                new EventData().append(MarketEventData.KEY_ACTION, "scope").append(MarketEventData.KEY_TARGET, SCOPE_ALL));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ScopeMineButton",
                new EventData().append(MarketEventData.KEY_ACTION, "scope").append(MarketEventData.KEY_TARGET, SCOPE_MINE));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SortNewButton",
                new EventData().append(MarketEventData.KEY_ACTION, "sort").append(MarketEventData.KEY_TARGET, SORT_NEW));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#SortPriceButton",
                new EventData().append(MarketEventData.KEY_ACTION, "sort").append(MarketEventData.KEY_TARGET, SORT_PRICE));
        eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, "#ClaimAllButton",
                new EventData().append(MarketEventData.KEY_ACTION, "claimAll"));

        // The palette looked up here is reused for the row documents, so rows and page share one
        // palette.
        refresh(commandBuilder, eventBuilder, store, ref, palette);
    }

    /**
     * Re-read everything server-side and lay it into the page. Called from
     * {@link #build} on open and from {@link #sendRefresh} after each action.
     */
    private void refresh(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                         @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                         @Nullable CultivationPalette palette) {
        // If the entity has no valid player, nothing beyond the document is set and every region
        // keeps its document defaults.
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        UUID self = playerRef.getUuid();
        MarketConfig config = Cultivation.getMarketConfig().get();

        // --- status line ---------------------------------------------------
        if (statusMessage != null) {
            // The status message is recoloured at each render from the stored tone, falling back
            // to the fixed hex when the palette yields none for that tone.
            commandBuilder.set("#StatusLabel.TextSpans",
                    statusMessage.color(CultivationPalette.hex(palette, statusTone, fallbackFor(statusTone))));
        } else {
            // With no status yet, the label is blanked explicitly, because the status label is
            // rewritten on every render.
            commandBuilder.set("#StatusLabel.Text", "");
        }

        // --- purse ---------------------------------------------------------
        int purse = countSpiritStones(store, ref);
        // The purse counts spirit stones in hotbar and storage together, the same pooled container
        // that `chargeHotbarThenStorage` draws from on a purchase.
        commandBuilder.set("#PurseLabel.TextSpans",
                Text.of("server.customUI.cultivation.market.purse").param("total", purse));

        // --- listings pill (used / max) ---------------------------------
        int used = AuctionManager.countActiveListingsBy(self);
        // `used` and this cap feed both the pill and the sell card's cap check. For example, used
        // 5 and max 5 shows "5/5", shows the cap label and disables Sell.
        int maxListings = config.getMarketAuctionMaxListingsPerPlayer();
        commandBuilder.set("#ListingsLabel.TextSpans",
                Text.of("server.customUI.cultivation.market.listings")
                        .param("used", used).param("max", maxListings));

        // --- sell card ----------------------------------------------------
        buildSellCard(commandBuilder, store, ref, config, used, maxListings);

        // --- shelf + parcels ------------------------------------------------
        buildShelf(commandBuilder, eventBuilder, self, palette);
        buildParcels(commandBuilder, eventBuilder, self, palette);
    }

    /**
     * Fills the sell card from whatever `LifeBoundManager.locateHeldItem` finds now. The stack is
     * not reserved, so `handleSell` locates it again when Sell is clicked.
     */
    private void buildSellCard(@Nonnull UICommandBuilder commandBuilder, @Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref, @Nonnull MarketConfig config,
                               int used, int maxListings) {
        // A null result means nothing is held. The item row hides, the empty label shows, and Sell
        // is disabled below.
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
        boolean hasHeld = held != null;

        commandBuilder.set("#SellItemRow.Visible", hasHeld);
        commandBuilder.set("#SellEmptyLabel.Visible", !hasHeld);
        if (hasHeld) {
            commandBuilder.set("#SellIcon.ItemId", held.stack().getItemId());
            commandBuilder.set("#SellItemLabel.TextSpans", Text.of("server.customUI.cultivation.market.sellHolding")
                    .param("quantity", held.stack().getQuantity())
                    .param("item", itemName(held.stack().getItemId())));
        }

        // The input is written back from `pendingPrice` on every render, so the typed value
        // persists across refreshes. It starts at 1.
        commandBuilder.set("#PriceInput.Value", pendingPrice);

        // Uses >= so a count already over the cap also blocks selling.
        boolean atCap = used >= maxListings;
        commandBuilder.set("#SellCapLabel.Visible", atCap);
        // Disabled when the auction is off, nothing is held, or the listing cap is reached.
        commandBuilder.set("#SellButton.Disabled",
                !AuctionManager.isEnabled() || !hasHeld || atCap);
        commandBuilder.set("#SellHint.TextSpans",
                Text.of("server.customUI.cultivation.market.sellHint").param("max", config.getMarketAuctionMaxPrice()));

        // Expiry terms: one of the two hint labels is shown, depending on
        // whether listings expire.
        int durationHours = config.getMarketAuctionListingDurationHours();
        // A duration of zero or less means listings do not expire. For example, 48 shows the
        // expiry hint with 48 hours, and 0 shows the no-expiry hint instead.
        boolean hasExpiry = durationHours > 0;
        commandBuilder.set("#SellExpiryHint.Visible", hasExpiry);
        commandBuilder.set("#SellNoExpiryHint.Visible", !hasExpiry);
        if (hasExpiry) {
            commandBuilder.set("#SellExpiryHint.TextSpans",
                    Text.of("server.customUI.cultivation.market.sellExpiry").param("hours", durationHours));
        }
    }

    /**
     * Renders the shelf in three steps: it fetches active listings, keeps only the viewer's own
     * when scope is "mine", then orders them by price or by listing time. Each row gets Buy or
     * Withdraw, bound to that listing's id.
     */
    private void buildShelf(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                            @Nonnull UUID self, @Nullable CultivationPalette palette) {
        // The active scope/sort button is disabled; both states are set every build.
        commandBuilder.set("#ScopeAllButton.Disabled", SCOPE_ALL.equals(scope));
        commandBuilder.set("#ScopeMineButton.Disabled", SCOPE_MINE.equals(scope));
        commandBuilder.set("#SortNewButton.Disabled", SORT_NEW.equals(sort));
        commandBuilder.set("#SortPriceButton.Disabled", SORT_PRICE.equals(sort));

        // active first, then scope filter, then sort.
        List<AuctionListing> listings = AuctionManager.activeListings();
        // `removeIf` and `sort` act on the list `activeListings` returns, so that list must be
        // mutable.
        if (SCOPE_MINE.equals(scope)) {
            listings.removeIf(l -> !l.getSellerUuid().equals(self));
        }
        // Cheapest first. Prices 30, 10 and 20 render as 10, 20, 30.
        if (SORT_PRICE.equals(sort)) {
            listings.sort(Comparator.comparingLong(AuctionListing::getPrice));
        } else {
            // Reversed listing time puts the newest first. Timestamps 100 and 200 render as 200,
            // then 100.
            listings.sort(Comparator.comparingLong(AuctionListing::getListedAtEpochSeconds).reversed());
        }

        commandBuilder.set("#ShelfHeader.TextSpans",
                Text.of("server.customUI.cultivation.market.shelfHeader").param("count", listings.size()));

        // The list is cleared before rows are appended, so row indices start again at 0 on every
        // render and match the loop's counter.
        commandBuilder.clear("#ListingList");
        commandBuilder.set("#ListingList.Visible", !listings.isEmpty());
        commandBuilder.set("#ShelfEmptyLabel.Visible", listings.isEmpty());
        // The empty label wording depends on scope, telling an empty personal shelf apart from an
        // empty market.
        if (listings.isEmpty()) {
            commandBuilder.set("#ShelfEmptyLabel.Text",
                    Text.of(SCOPE_MINE.equals(scope) ? "server.customUI.cultivation.market.shelfEmptyMine"
                            : "server.customUI.cultivation.market.shelfEmpty"));
            return;
        }

        // The row document is resolved once and appended per listing.
        String rowDoc = CultivationAPI.document(palette, LISTING_ROW_PATH);
        int index = 0;
        for (AuctionListing listing : listings) {
            commandBuilder.append("#ListingList", rowDoc);
            // Row selectors use the append position. The third listing becomes "#ListingList[2]",
            // and its Icon, Name, Seller and Price children are set through that prefix.
            String row = "#ListingList[" + index + "]";
            commandBuilder.set(row + " #Icon.ItemId", listing.getItem().getItemId());
            commandBuilder.set(row + " #Name.TextSpans",
                    Text.of("server.customUI.cultivation.market.sellHolding")
                            .param("quantity", listing.getItem().getQuantity())
                            .param("item", itemName(listing.getItem().getItemId())));
            // The viewer's own listings show Withdraw instead of Buy, and only the visible button
            // gets a binding. Both visibilities are set because the same row document serves both
            // cases.
            boolean own = listing.getSellerUuid().equals(self);
            commandBuilder.set(row + " #Seller.TextSpans", own
                    ? Text.of("server.customUI.cultivation.market.listingSellerYou")
                    : Text.of("server.customUI.cultivation.market.listingSeller")
                            .param("seller", sellerName(listing.getSellerUuid())));
            commandBuilder.set(row + " #Price.TextSpans",
                    Text.of("server.customUI.cultivation.market.listingPrice").param("price", listing.getPrice()));
            // The binding sends the listing id as Target. `handleWithdraw` then passes it to
            // `AuctionManager.cancel`, and `handleBuy` passes it to `AuctionManager.buy`.
            if (own) {
                commandBuilder.set(row + " #BuyButton.Visible", false);
                commandBuilder.set(row + " #WithdrawButton.Visible", true);
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, row + " #WithdrawButton",
                        new EventData().append(MarketEventData.KEY_ACTION, "withdraw")
                                .append(MarketEventData.KEY_TARGET, listing.getListingId()));
            } else {
                commandBuilder.set(row + " #BuyButton.Visible", true);
                commandBuilder.set(row + " #WithdrawButton.Visible", false);
                eventBuilder.addEventBinding(CustomUIEventBindingType.Activating, row + " #BuyButton",
                        new EventData().append(MarketEventData.KEY_ACTION, "buy")
                                .append(MarketEventData.KEY_TARGET, listing.getListingId()));
            }
            index++;
        }
    }

    /**
     * Renders the viewer's claimable parcels, oldest first, each with an age label. Claiming
     * happens only through the single Claim All binding registered in `build`; rows have no
     * buttons.
     */
    private void buildParcels(@Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder,
                              @Nonnull UUID self, @Nullable CultivationPalette palette) {
        List<AuctionData.ClaimableParcel> parcels = AuctionManager.claimablesFor(self);
        // Ascending creation time puts the oldest parcel at index 0.
        parcels.sort(Comparator.comparingLong(AuctionData.ClaimableParcel::getCreatedAtEpochSeconds));

        commandBuilder.set("#ParcelHeader.TextSpans",
                Text.of("server.customUI.cultivation.market.parcelsHeader").param("count", parcels.size()));

        commandBuilder.clear("#ParcelList");
        // The empty label, the list visibility and the Claim All state are all driven by this one
        // flag.
        boolean any = !parcels.isEmpty();
        commandBuilder.set("#ParcelList.Visible", any);
        commandBuilder.set("#ParcelsEmptyLabel.Visible", !any);
        // Disabled when there is nothing to claim or the auction is off.
        commandBuilder.set("#ClaimAllButton.Disabled", !any || !AuctionManager.isEnabled());
        // Nothing below runs on an empty list, so the cleared list stays empty and hidden.
        if (!any) {
            return;
        }

        // Rows use the same indexed-selector scheme as the shelf.
        String rowDoc = CultivationAPI.document(palette, PARCEL_ROW_PATH);
        int index = 0;
        for (AuctionData.ClaimableParcel parcel : parcels) {
            commandBuilder.append("#ParcelList", rowDoc);
            String row = "#ParcelList[" + index + "]";
            commandBuilder.set(row + " #Icon.ItemId", parcel.getItem().getItemId());
            commandBuilder.set(row + " #Name.TextSpans",
                    Text.of("server.customUI.cultivation.market.sellHolding")
                            .param("quantity", parcel.getItem().getQuantity())
                            .param("item", itemName(parcel.getItem().getItemId())));
            commandBuilder.set(row + " #Age.TextSpans", ageText(parcel.getCreatedAtEpochSeconds()));
            index++;
        }
    }

    /**
     * Decoded events arrive here. A valid player is required, and everything else branches on the
     * Action field.
     */
    @Override
    public void handleDataEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store,
                                @Nonnull MarketEventData data) {
        PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
        if (playerRef == null || !playerRef.isValid()) {
            return;
        }
        UUID self = playerRef.getUuid();

        // No Action means the event came from the price input's ValueChanged binding. The value is
        // stored for the next sell with no re-render, so typing does not rebuild the page.
        if (data.action == null) {
            // Price input changes carry only the @MarketPrice value — store it,
            // no refresh.
            if (data.price != null) {
                this.pendingPrice = data.price;
            }
            return;
        }

        // Scope and sort simply store the Target string. Buy and withdraw need a Target and are
        // skipped without one, but the page still re-renders below.
        switch (data.action) {
            case "sell" -> handleSell(store, ref, playerRef, self);
            case "scope" -> {
                if (data.target != null) this.scope = data.target;
            }
            case "sort" -> {
                if (data.target != null) this.sort = data.target;
            }
            case "buy" -> {
                if (data.target != null) handleBuy(store, ref, playerRef, self, data.target);
            }
            case "withdraw" -> {
                if (data.target != null) handleWithdraw(playerRef, self, data.target);
            }
            case "claimAll" -> handleClaimAll(store, ref, playerRef, self);
            default -> { /* unknown action — only refresh */ }
        }
        // Every handled action, including unknown ones and skipped buy or withdraw, re-renders.
        // The shelf, purse and parcels then reflect the auction state after the action.
        sendRefresh(store, ref);
    }

    /**
     * Validates in order: auction enabled, item held, price positive. It then clamps the price,
     * creates the listing, and only after that removes the held stack from its slot. Each failure
     * records a negative status, messages the player and returns.
     */
    private void handleSell(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                            @Nonnull PlayerRef playerRef, @Nonnull UUID self) {
        if (!AuctionManager.isEnabled()) {
            reportError(playerRef, AuctionManager.Result.DISABLED);
            return;
        }
        LifeBoundManager.HeldItemLocation held = LifeBoundManager.locateHeldItem(store, ref);
        if (held == null) {
            Message msg = Text.of("server.customUI.cultivation.market.sellNothingHeld");
            setStatus(CultivationPalette.Semantic.NEGATIVE, msg);
            playerRef.sendMessage(msg);
            return;
        }

        // The synced value is a double and is rounded to whole stones. For example, 2.4 becomes 2
        // and 0.4 becomes 0, which is rejected as invalid just below.
        long price = Math.round(pendingPrice);
        if (price <= 0L) {
            Message msg = Text.of("server.customUI.cultivation.market.status.priceInvalid");
            setStatus(CultivationPalette.Semantic.NEGATIVE, msg);
            playerRef.sendMessage(msg);
            return;
        }
        long maxPrice = Cultivation.getMarketConfig().get().getMarketAuctionMaxPrice();
        // Prices above the config maximum are lowered, not rejected. For example, 1500 with a
        // maximum of 1000 lists at 1000.
        price = Math.min(price, maxPrice);

        // The listing is created from the held stack before that stack is removed. A non-success
        // result leaves the inventory untouched.
        AuctionManager.ListOutcome listed = AuctionManager.list(self, held.stack(), price);
        if (listed.result() != AuctionManager.Result.SUCCESS) {
            reportError(playerRef, listed.result());
            return;
        }

        // Take the item from the inventory only after the listing succeeded.
        if (!held.container().removeItemStackFromSlot(held.slot()).succeeded()) {
            // The item could not be removed; back out the listing.
            AuctionManager.cancel(self, listed.listing().getListingId());
            // Reached when the slot removal fails after listing. `cancel` above withdraws the
            // just-created listing, so the item stays in the inventory.
            Message msg = Text.of("server.commands.market.playerMsg.blocked");
            setStatus(CultivationPalette.Semantic.NEGATIVE, msg);
            playerRef.sendMessage(msg);
            return;
        }

        // The message reads quantity, item and price from the created listing, so it reports the
        // clamped price actually stored.
        Message msg = Text.of("server.customUI.cultivation.market.status.listed")
                .param("quantity", listed.listing().getItem().getQuantity())
                .param("item", itemName(listed.listing().getItem().getItemId()))
                .param("price", listed.listing().getPrice());
        setStatus(CultivationPalette.Semantic.POSITIVE, msg);
        playerRef.sendMessage(msg);
    }

    /**
     * `AuctionManager.buy` is handed two callbacks and decides when to call them. One charges
     * spirit stones from the pooled hotbar and storage; the other grants the bought stack into the
     * same pool.
     */
    private void handleBuy(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef, @Nonnull UUID self, @Nonnull String listingId) {
        AuctionManager.BuyOutcome bought = AuctionManager.buy(
                self, listingId,
                price -> chargeHotbarThenStorage(store, ref, price),
                stack -> grantItemHotbarThenStorage(store, ref, stack));
        // Any non-success result, such as failed payment or a missing listing, is shown through
        // the shared error mapping.
        if (bought.result() != AuctionManager.Result.SUCCESS) {
            reportError(playerRef, bought.result());
            return;
        }
        Message msg = Text.of("server.customUI.cultivation.market.status.bought")
                .param("quantity", bought.listing().getItem().getQuantity())
                .param("item", itemName(bought.listing().getItem().getItemId()))
                .param("price", bought.listing().getPrice());
        setStatus(CultivationPalette.Semantic.POSITIVE, msg);
        playerRef.sendMessage(msg);
    }

    /**
     * Withdraw sends the viewer's uuid with the listing id to `AuctionManager.cancel`, and the
     * result decides the status.
     */
    private void handleWithdraw(@Nonnull PlayerRef playerRef, @Nonnull UUID self, @Nonnull String listingId) {
        AuctionManager.Result result = AuctionManager.cancel(self, listingId);
        if (result != AuctionManager.Result.SUCCESS) {
            reportError(playerRef, result);
            return;
        }
        Message msg = Text.of("server.customUI.cultivation.market.status.withdrawn");
        setStatus(CultivationPalette.Semantic.POSITIVE, msg);
        playerRef.sendMessage(msg);
    }

    /**
     * Claims parcels through `AuctionManager.claim`, granting each into hotbar plus storage. The
     * status wording and tone are then chosen from how many were claimed and how many still wait.
     */
    private void handleClaimAll(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                @Nonnull PlayerRef playerRef, @Nonnull UUID self) {
        AuctionManager.ClaimOutcome claimed = AuctionManager.claim(
                self, stack -> grantItemHotbarThenStorage(store, ref, stack));
        Message msg;
        CultivationPalette.Semantic tone;
        // The tone is chosen as follows. Claimed 0 with 3 pending is negative (nothing fit).
        // Claimed 0 with 0 pending is muted. Claimed 2 with 1 pending shows the partial message.
        // Claimed 2 with 0 pending shows the full message.
        if (claimed.claimed() == 0) {
            msg = Text.of("server.customUI.cultivation.market.status.nothingClaimed");
            tone = claimed.stillPending() > 0 ? CultivationPalette.Semantic.NEGATIVE : CultivationPalette.Semantic.MUTED;
        } else if (claimed.stillPending() > 0) {
            msg = Text.of("server.customUI.cultivation.market.status.claimedPartial")
                    .param("count", claimed.claimed()).param("pending", claimed.stillPending());
            tone = CultivationPalette.Semantic.POSITIVE;
        } else {
            msg = Text.of("server.customUI.cultivation.market.status.claimed").param("count", claimed.claimed());
            tone = CultivationPalette.Semantic.POSITIVE;
        }
        setStatus(tone, msg);
        playerRef.sendMessage(msg);
    }

    /**
     * Error wording comes from `MarketCmd.errorMessage`, so the page and the market command show
     * the same text for each result.
     */
    private void reportError(@Nonnull PlayerRef playerRef, @Nonnull AuctionManager.Result result) {
        Message msg = MarketCmd.errorMessage(result);
        setStatus(CultivationPalette.Semantic.NEGATIVE, msg);
        playerRef.sendMessage(msg);
    }

    /**
     * Only stores the status. It appears on the next `refresh`, which `handleDataEvent` triggers
     * after every action.
     */
    private void setStatus(@Nonnull CultivationPalette.Semantic tone, @Nonnull Message message) {
        this.statusTone = tone;
        this.statusMessage = message;
    }

    /**
     * Any tone other than positive or negative, including muted, maps to the muted colour.
     */
    @Nonnull
    private static String fallbackFor(@Nonnull CultivationPalette.Semantic tone) {
        return switch (tone) {
            case POSITIVE -> POSITIVE_COLOR;
            case NEGATIVE -> NEGATIVE_COLOR;
            default -> MUTED_COLOR;
        };
    }

    // =========================================================================
    // Re-render
    // =========================================================================

    /**
     * Rebuild the page contents through {@link #refresh} and push them with
     * {@code sendUpdate}, carrying the latest status/scope/sort/price.
     */
    private void sendRefresh(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // Fresh builders hold only what `refresh` sets: values, row contents and per-row bindings.
        // The document and static bindings from `build` are not appended again.
        UICommandBuilder commandBuilder = new UICommandBuilder();
        UIEventBuilder eventBuilder = new UIEventBuilder();
        refresh(commandBuilder, eventBuilder, store, ref, CultivationAPI.getPalette(store, ref));
        sendUpdate(commandBuilder, eventBuilder, false);
    }

    // =========================================================================
    // Item helpers — hotbar + storage pooled
    // =========================================================================

    /**
     * Grant a stack through {@link MarketCurrency#grantItem} into the pooled
     * hotbar + storage. Returns false when the stack could not be granted.
     */
    private static boolean grantItemHotbarThenStorage(@Nonnull Store<EntityStore> store,
                                                      @Nonnull Ref<EntityStore> ref,
                                                      @Nonnull ItemStack stack) {
        // Hotbar and storage are combined into one container, so a stack can land in either
        // section.
        ItemContainer pooled = InventoryComponent.getCombined(store, ref,
                InventoryComponent.Hotbar.getComponentType(),
                InventoryComponent.Storage.getComponentType());
        return MarketCurrency.grantItem(pooled, stack);
    }

    /** Spirit stone charge across hotbar + storage ({@link MarketCurrency#charge}). */
    private static boolean chargeHotbarThenStorage(@Nonnull Store<EntityStore> store,
                                                   @Nonnull Ref<EntityStore> ref,
                                                   long amount) {
        ItemContainer pooled = InventoryComponent.getCombined(store, ref,
                InventoryComponent.Hotbar.getComponentType(),
                InventoryComponent.Storage.getComponentType());
        return MarketCurrency.charge(pooled, amount);
    }

    /** Purse reader — total spirit stones across hotbar + storage. */
    private static int countSpiritStones(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        ItemContainer pooled = InventoryComponent.getCombined(store, ref,
                InventoryComponent.Hotbar.getComponentType(),
                InventoryComponent.Storage.getComponentType());
        // Counts every stack whose item id matches the spirit stone id, summed across hotbar and
        // storage. This is the same pool used for charging.
        return pooled.countItemStacks(stack -> "Cultivation_SpiritStone".equals(stack.getItemId()));
    }

    // =========================================================================
    // Display helpers
    // =========================================================================

    /** Resolve a human item name from the asset map, else the raw item id. */
    @Nonnull
    private static Message itemName(@Nonnull String itemId) {
        // An id missing from the item asset map is shown as the raw id, so rows still render for
        // unknown items.
        Item asset = Item.getAssetMap().getAsset(itemId);
        return asset != null ? asset.getTranslationMessage() : Message.raw(itemId);
    }

    /**
     * A seller's name for display: the username from the leaderboard registry,
     * else a live player lookup, else the first eight characters of the uuid.
     */
    @Nonnull
    private static Message sellerName(@Nonnull UUID sellerUuid) {
        // The leaderboard entry is checked first, so sellers who are offline but recorded there
        // still show a name.
        CultivationLeaderboard.Entry entry = CultivationLeaderboard.get(sellerUuid);
        if (entry != null) {
            return Message.raw(entry.username());
        }
        // Online players not found on the leaderboard are named from the live universe lookup,
        // provided the ref is valid.
        PlayerRef live = Universe.get().getPlayer(sellerUuid);
        if (live != null && live.isValid()) {
            return Message.raw(live.getUsername());
        }
        // Last resort: a localized unknown-seller label carrying the first eight characters of the
        // uuid string.
        String uuid = sellerUuid.toString();
        return Text.of("server.customUI.cultivation.market.sellerUnknown")
                .param("id", uuid.length() > 8 ? uuid.substring(0, 8) : uuid);
    }

    /** How long a parcel has waited, at plain-english granularity. */
    @Nonnull
    private static Message ageText(long createdAtEpochSeconds) {
        // Elapsed whole seconds since creation, clamped at 0. A timestamp in the future therefore
        // reads as "just now".
        long seconds = Math.max(0L, (System.currentTimeMillis() / 1000L) - createdAtEpochSeconds);
        if (seconds < 60L) {
            return Text.of("server.customUI.cultivation.market.ageJustNow");
        }
        // Each unit uses integer division, so values truncate. For example, 3700 seconds gives 61
        // minutes, then 1 hour; 90000 seconds gives 25 hours, then 1 day.
        long minutes = seconds / 60L;
        if (minutes < 60L) {
            return Text.of("server.customUI.cultivation.market.ageMinutes").param("minutes", minutes);
        }
        // Hours show below 24. From 24 hours onward the age is reported in whole days.
        long hours = minutes / 60L;
        if (hours < 24L) {
            return Text.of("server.customUI.cultivation.market.ageHours").param("hours", hours);
        }
        long days = hours / 24L;
        return Text.of("server.customUI.cultivation.market.ageDays").param("days", days);
    }

    // =========================================================================
    // Event data sent by the page's bindings.
    // =========================================================================

    public static class MarketEventData {

        /**
         * Action and Target are the keys the bindings in `build` and `buildShelf` append. Their
         * strings must match those `append` calls for the codec to fill the fields.
         */
        static final String KEY_ACTION = "Action";
        static final String KEY_TARGET = "Target";
        /** The price input's synced value field. */
        static final String KEY_PRICE = "@MarketPrice";

        /**
         * A field absent from an event stays null. `handleDataEvent` relies on that: a null action
         * marks a price-only event, and a null target skips buy and withdraw.
         */
        public static final BuilderCodec<MarketEventData> CODEC = BuilderCodec.builder(MarketEventData.class, MarketEventData::new)
                .addField(new KeyedCodec<>(KEY_ACTION, Codec.STRING), (e, s) -> e.action = s, e -> e.action)
                .addField(new KeyedCodec<>(KEY_TARGET, Codec.STRING), (e, s) -> e.target = s, e -> e.target)
                .addField(new KeyedCodec<>(KEY_PRICE, LenientDoubleCodec.INSTANCE), (e, d) -> e.price = d, e -> e.price)
                .build();

        /**
         * Action and target hold raw client strings. Price is a boxed Double so it can be null
         * when the event carries no price.
         */
        private String action;
        private String target;
        private Double price;
    }
}
