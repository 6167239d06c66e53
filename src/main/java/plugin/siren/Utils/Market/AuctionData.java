/*
 * Holds the persisted auction state that AuctionManager reads in init and overwrites before each
 * save: the listing and parcel arrays plus the counter for the next listing id. The codec maps
 * each field to its own key, and the getters turn a null array into an empty one and clamp the
 * counter, so a loader can iterate without null checks.
 */
package plugin.siren.Utils.Market;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Root of the auction data file: the listings on the shelf, the parcels waiting to be claimed
 * (sale proceeds, withdrawn or expired items, refunds) and the next listing number.
 */
public class AuctionData {

    /**
     * Each array is encoded element by element with AuctionListing.CODEC or ClaimableParcel.CODEC,
     * so both element classes need their no-arg constructors.
     */
    public static final BuilderCodec<AuctionData> CODEC = BuilderCodec.builder(AuctionData.class, AuctionData::new)
        .append(new KeyedCodec<>("Listings", ArrayCodec.ofBuilderCodec(AuctionListing.CODEC, AuctionListing[]::new)),
            (d, v) -> d.Listings = v, d -> d.Listings).add()
        .append(new KeyedCodec<>("Parcels", ArrayCodec.ofBuilderCodec(ClaimableParcel.CODEC, ClaimableParcel[]::new)),
            (d, v) -> d.Parcels = v, d -> d.Parcels).add()
        .append(new KeyedCodec<>("NextListingId", Codec.LONG),
            (d, v) -> d.NextListingId = v, d -> d.NextListingId).add()
        .build();

    private AuctionListing[] Listings = new AuctionListing[0];
    private ClaimableParcel[] Parcels = new ClaimableParcel[0];
    /**
     * AuctionManager stores the value after its last increment, so ids keep counting up across
     * reloads instead of reusing old ones.
     */
    private long NextListingId = 1L;

    public AuctionListing[] getListings() { return Listings == null ? new AuctionListing[0] : Listings; }
    public void setListings(AuctionListing[] v) { this.Listings = v; }

    public ClaimableParcel[] getParcels() { return Parcels == null ? new ClaimableParcel[0] : Parcels; }
    public void setParcels(ClaimableParcel[] v) { this.Parcels = v; }

    /**
     * Clamps a stored 0 or -5 to 1, so the first id handed out is "1" and the counter never starts
     * at zero or below.
     */
    public long getNextListingId() { return Math.max(1L, NextListingId); }
    public void setNextListingId(long v) { this.NextListingId = v; }

    /** An item stack held for a player until they claim it. */
    public static final class ClaimableParcel {

        public static final BuilderCodec<ClaimableParcel> CODEC = BuilderCodec.builder(ClaimableParcel.class, ClaimableParcel::new)
            .append(new KeyedCodec<>("OwnerUuid", Codec.STRING),
                (p, v) -> p.ownerUuid = v, p -> p.ownerUuid).add()
            .append(new KeyedCodec<>("Item", ItemStack.CODEC),
                (p, v) -> p.item = v, p -> p.item).add()
            .append(new KeyedCodec<>("CreatedAtEpochSeconds", Codec.LONG),
                (p, v) -> p.createdAtEpochSeconds = v, p -> p.createdAtEpochSeconds).add()
            .build();

        private String ownerUuid = "";
        private ItemStack item;
        private long createdAtEpochSeconds;

        /** Codec-only constructor. */
        public ClaimableParcel() {
        }

        /**
         * AuctionManager builds parcels here when a listing is cancelled or expires, when a sale
         * pays the seller, and when a buyer's refund does not fit; the time is in epoch seconds.
         */
        ClaimableParcel(@Nonnull UUID owner, @Nonnull ItemStack item, long createdAtEpochSeconds) {
            this.ownerUuid = owner.toString();
            this.item = item;
            this.createdAtEpochSeconds = createdAtEpochSeconds;
        }

        /**
         * UUID.toString() is lowercase, so equalsIgnoreCase still matches an owner id stored in
         * upper case; a blank or malformed ownerUuid matches no player.
         */
        boolean isFor(@Nonnull UUID player) {
            return player.toString().equalsIgnoreCase(ownerUuid);
        }

        public ItemStack getItem() { return item; }

        public long getCreatedAtEpochSeconds() { return createdAtEpochSeconds; }
    }
}
