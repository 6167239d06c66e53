package plugin.siren.Utils.Market;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.util.Config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.function.LongPredicate;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.AdminBypass;
import plugin.siren.Utils.Config.MarketConfig;

/**
 * The player auction house: listings bought for Spirit Stones, with every item that changes hands
 * while its owner may be away (proceeds, withdrawn or expired stacks, refunds) held as a claimable
 * parcel. Listings and parcels are persisted to the auction data file after every change.
 */
public final class AuctionManager {

    /** Outcome of an auction action. */
    public enum Result {
        SUCCESS, DISABLED, TOO_MANY_LISTINGS, PRICE_INVALID, PRICE_TOO_HIGH, NO_SUCH_LISTING, NOT_SELLER,
        CANNOT_BUY_OWN_LISTING, INSUFFICIENT_FUNDS, BUYER_INVENTORY_FULL, BLOCKED
    }

    /** {@link #list} result and the listing made, on success. */
    public record ListOutcome(@Nonnull Result result, @Nullable AuctionListing listing) {}

    /** {@link #buy} result and the listing bought, on success. */
    public record BuyOutcome(@Nonnull Result result, @Nullable AuctionListing listing) {}

    /** How many parcels {@link #claim} delivered, and how many did not fit. */
    public record ClaimOutcome(int claimed, int stillPending) {}

    private static Config<AuctionData> dataFile;
    private static final List<AuctionListing> LISTINGS = new ArrayList<>();
    private static final List<AuctionData.ClaimableParcel> PARCELS = new ArrayList<>();
    private static long nextListingId = 1L;

    private AuctionManager() {
    }

    /** Loads the listings and parcels saved in the data file. */
    public static synchronized void init(@Nonnull Config<AuctionData> file) {
        dataFile = file;
        LISTINGS.clear();
        PARCELS.clear();
        for (AuctionListing listing : file.get().getListings()) {
            if (listing != null && listing.isValid()) LISTINGS.add(listing);
        }
        for (AuctionData.ClaimableParcel parcel : file.get().getParcels()) {
            if (parcel != null && parcel.getItem() != null && !parcel.getItem().isEmpty()) PARCELS.add(parcel);
        }
        nextListingId = file.get().getNextListingId();
        Cultivation.LOGGER.atInfo().log("Loaded %d auction listing(s) and %d parcel(s).",
                LISTINGS.size(), PARCELS.size());
    }

    public static boolean isEnabled() {
        return Cultivation.getMarketConfig().get().isMarketAuctionEnabled();
    }

    /** Puts the whole stack up for sale. The caller takes the stack from the seller once this succeeds. */
    @Nonnull
    public static synchronized ListOutcome list(@Nonnull UUID seller, @Nonnull ItemStack stack, long price) {
        MarketConfig config = Cultivation.getMarketConfig().get();
        if (!config.isMarketAuctionEnabled()) return new ListOutcome(Result.DISABLED, null);
        if (stack.isEmpty()) return new ListOutcome(Result.BLOCKED, null);
        if (price <= 0L) return new ListOutcome(Result.PRICE_INVALID, null);
        if (price > config.getMarketAuctionMaxPrice()) return new ListOutcome(Result.PRICE_TOO_HIGH, null);
        if (countActiveListingsBy(seller) >= config.getMarketAuctionMaxListingsPerPlayer()) {
            return new ListOutcome(Result.TOO_MANY_LISTINGS, null);
        }
        long now = nowSeconds();
        int hours = config.getMarketAuctionListingDurationHours();
        AuctionListing listing = new AuctionListing(String.valueOf(nextListingId++), seller, stack, price, now,
                hours > 0 ? now + hours * 3600L : 0L);
        LISTINGS.add(listing);
        persist();
        return new ListOutcome(Result.SUCCESS, listing);
    }

    /** Takes an unsold listing down; its stack goes back to the seller as a parcel. */
    @Nonnull
    public static synchronized Result cancel(@Nonnull UUID actor, @Nonnull String listingId) {
        AuctionListing listing = find(listingId);
        if (listing == null) return Result.NO_SUCH_LISTING;
        if (!listing.getSellerUuid().equals(actor) && !AdminBypass.isActive(actor)) return Result.NOT_SELLER;
        LISTINGS.remove(listing);
        PARCELS.add(new AuctionData.ClaimableParcel(listing.getSellerUuid(), listing.getItem(), nowSeconds()));
        persist();
        return Result.SUCCESS;
    }

    /**
     * Buys a listing: {@code charge} takes the price from the buyer, {@code grant} hands them the
     * stack. When the stack does not fit, the price is handed back (as a parcel if that does not fit
     * either) and the listing stays up. The seller's proceeds, less the house cut, become a parcel.
     */
    @Nonnull
    public static synchronized BuyOutcome buy(@Nonnull UUID buyer, @Nonnull String listingId,
                                              @Nonnull LongPredicate charge, @Nonnull Predicate<ItemStack> grant) {
        MarketConfig config = Cultivation.getMarketConfig().get();
        if (!config.isMarketAuctionEnabled()) return new BuyOutcome(Result.DISABLED, null);
        AuctionListing listing = find(listingId);
        if (listing == null) return new BuyOutcome(Result.NO_SUCH_LISTING, null);
        if (listing.getSellerUuid().equals(buyer)) return new BuyOutcome(Result.CANNOT_BUY_OWN_LISTING, null);
        if (!charge.test(listing.getPrice())) return new BuyOutcome(Result.INSUFFICIENT_FUNDS, null);
        if (!grant.test(listing.getItem())) {
            ItemStack refund = stones(listing.getPrice());
            if (!grant.test(refund)) {
                PARCELS.add(new AuctionData.ClaimableParcel(buyer, refund, nowSeconds()));
                persist();
            }
            return new BuyOutcome(Result.BUYER_INVENTORY_FULL, null);
        }
        LISTINGS.remove(listing);
        long cut = (long) Math.floor(listing.getPrice()
                * Math.max(0f, Math.min(100f, config.getMarketAuctionHouseCutPercent())) / 100.0);
        long proceeds = listing.getPrice() - cut;
        if (proceeds > 0L) {
            PARCELS.add(new AuctionData.ClaimableParcel(listing.getSellerUuid(), stones(proceeds), nowSeconds()));
        }
        persist();
        return new BuyOutcome(Result.SUCCESS, listing);
    }

    /** Delivers the player's parcels, oldest first; those that do not fit stay pending. */
    @Nonnull
    public static synchronized ClaimOutcome claim(@Nonnull UUID player, @Nonnull Predicate<ItemStack> grant) {
        int claimed = 0;
        int pending = 0;
        Iterator<AuctionData.ClaimableParcel> it = PARCELS.iterator();
        while (it.hasNext()) {
            AuctionData.ClaimableParcel parcel = it.next();
            if (!parcel.isFor(player)) continue;
            if (grant.test(parcel.getItem())) {
                it.remove();
                claimed++;
            } else {
                pending++;
            }
        }
        if (claimed > 0) persist();
        return new ClaimOutcome(claimed, pending);
    }

    /** The listings still up for sale, as a fresh list. */
    @Nonnull
    public static synchronized List<AuctionListing> activeListings() {
        long now = nowSeconds();
        List<AuctionListing> active = new ArrayList<>();
        for (AuctionListing listing : LISTINGS) {
            if (!listing.isExpired(now)) active.add(listing);
        }
        return active;
    }

    public static synchronized int countActiveListingsBy(@Nonnull UUID seller) {
        long now = nowSeconds();
        int count = 0;
        for (AuctionListing listing : LISTINGS) {
            if (!listing.isExpired(now) && listing.getSellerUuid().equals(seller)) count++;
        }
        return count;
    }

    /** The player's unclaimed parcels, as a fresh list. */
    @Nonnull
    public static synchronized List<AuctionData.ClaimableParcel> claimablesFor(@Nonnull UUID player) {
        List<AuctionData.ClaimableParcel> mine = new ArrayList<>();
        for (AuctionData.ClaimableParcel parcel : PARCELS) {
            if (parcel.isFor(player)) mine.add(parcel);
        }
        return mine;
    }

    /** Pulls every listing whose time ran out and returns its stack to the seller as a parcel. */
    public static synchronized void sweepExpiredListings(long nowEpochSeconds) {
        boolean changed = false;
        Iterator<AuctionListing> it = LISTINGS.iterator();
        while (it.hasNext()) {
            AuctionListing listing = it.next();
            if (!listing.isExpired(nowEpochSeconds)) continue;
            it.remove();
            PARCELS.add(new AuctionData.ClaimableParcel(listing.getSellerUuid(), listing.getItem(), nowEpochSeconds));
            changed = true;
        }
        if (changed) persist();
    }

    @Nullable
    private static AuctionListing find(@Nonnull String listingId) {
        long now = nowSeconds();
        for (AuctionListing listing : LISTINGS) {
            if (listing.getListingId().equalsIgnoreCase(listingId.trim()) && !listing.isExpired(now)) return listing;
        }
        return null;
    }

    @Nonnull
    private static ItemStack stones(long amount) {
        return new ItemStack(MarketCurrency.SPIRIT_STONE_ITEM_ID, (int) Math.min(Integer.MAX_VALUE, amount));
    }

    private static long nowSeconds() {
        return System.currentTimeMillis() / 1000L;
    }

    private static void persist() {
        if (dataFile == null) return;
        AuctionData data = dataFile.get();
        data.setListings(LISTINGS.toArray(AuctionListing[]::new));
        data.setParcels(PARCELS.toArray(AuctionData.ClaimableParcel[]::new));
        data.setNextListingId(nextListingId);
        dataFile.save();
    }
}
