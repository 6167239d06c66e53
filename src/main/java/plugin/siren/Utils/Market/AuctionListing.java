/*
 * Holds one sale on the auction house as codec-backed fields: its id, seller, stack, price in
 * Spirit Stones, and listing and expiry times in epoch seconds. AuctionManager creates listings
 * through the package constructor, keeps only loaded ones that pass isValid, and uses isExpired to
 * hide, sweep and refuse lapsed listings.
 */
package plugin.siren.Utils.Market;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * One item stack on the auction house: who sells it, for how many Spirit Stones, and when it was
 * listed and expires (epoch seconds; an expiry of {@code 0} never lapses).
 */
public class AuctionListing {

    public static final BuilderCodec<AuctionListing> CODEC = BuilderCodec.builder(AuctionListing.class, AuctionListing::new)
            .append(new KeyedCodec<>("ListingId", Codec.STRING),
                    (l, v) -> l.listingId = v, l -> l.listingId).add()
            .append(new KeyedCodec<>("SellerUuid", Codec.STRING),
                    (l, v) -> l.sellerUuid = v, l -> l.sellerUuid).add()
            .append(new KeyedCodec<>("Item", ItemStack.CODEC),
                    (l, v) -> l.item = v, l -> l.item).add()
            .append(new KeyedCodec<>("Price", Codec.LONG),
                    (l, v) -> l.price = v, l -> l.price).add()
            .append(new KeyedCodec<>("ListedAtEpochSeconds", Codec.LONG),
                    (l, v) -> l.listedAtEpochSeconds = v, l -> l.listedAtEpochSeconds).add()
            .append(new KeyedCodec<>("ExpiresAtEpochSeconds", Codec.LONG),
                    (l, v) -> l.expiresAtEpochSeconds = v, l -> l.expiresAtEpochSeconds).add()
            .build();

    /**
     * Decimal string of AuctionManager's counter, such as "7"; lookups trim the query and compare
     * case-insensitively.
     */
    private String listingId = "";
    private String sellerUuid = "";
    private ItemStack item;
    private long price;
    private long listedAtEpochSeconds;
    private long expiresAtEpochSeconds;

    /** Codec-only constructor. */
    public AuctionListing() {
    }

    /**
     * AuctionManager passes now + hours * 3600 as the expiry, so 24 hours listed at 1,000,000
     * gives 1,086,400, or 0 when the configured duration is not positive.
     */
    AuctionListing(@Nonnull String listingId, @Nonnull UUID seller, @Nonnull ItemStack item, long price,
                   long listedAtEpochSeconds, long expiresAtEpochSeconds) {
        this.listingId = listingId;
        this.sellerUuid = seller.toString();
        this.item = item;
        this.price = price;
        this.listedAtEpochSeconds = listedAtEpochSeconds;
        this.expiresAtEpochSeconds = expiresAtEpochSeconds;
    }

    public String getListingId() { return listingId; }

    /**
     * Parses on every call and throws IllegalArgumentException for a malformed id, which is why
     * isValid rejects such entries at load.
     */
    public UUID getSellerUuid() { return UUID.fromString(sellerUuid); }

    public ItemStack getItem() { return item; }

    public long getPrice() { return price; }

    public long getListedAtEpochSeconds() { return listedAtEpochSeconds; }

    /** Whether the listing has run out its time at {@code nowEpochSeconds}. */
    boolean isExpired(long nowEpochSeconds) {
        // Expiry is inclusive: with an expiry of 1,086,400 the listing has lapsed at exactly that
        // second, and an expiry of 0 turns the check off.
        return expiresAtEpochSeconds > 0L && nowEpochSeconds >= expiresAtEpochSeconds;
    }

    /** Loaded entries that cannot be traded (no item, bad seller id) are dropped. */
    boolean isValid() {
        // A null or empty item or id fails here, before the seller id is parsed.
        if (item == null || item.isEmpty() || listingId == null || listingId.isEmpty()) return false;
        try {
            UUID.fromString(sellerUuid);
            return true;
        } catch (IllegalArgumentException | NullPointerException bad) {
            return false;
        }
    }
}
