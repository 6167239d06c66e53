/*
 * Holds one player's record for one board contract, saved through the builder codec under seven
 * keys. Owner, bounty id and accepted time are fixed at construction, while progress, completion,
 * claim and granted bits have setters. The granted mask lets a claim resume without granting a
 * reward piece twice.
 */
package plugin.siren.Utils.Bounty;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * A player's hold on one board contract: its progress, when it was completed and claimed
 * (epoch millis, 0 = not yet), and which reward pieces were already granted (bit mask).
 */
public final class BountyAcceptance {

    /**
     * Decoding fills a blank instance through the setter lambdas; encoding reads the same fields
     * back.
     */
    public static final BuilderCodec<BountyAcceptance> CODEC = BuilderCodec.builder(BountyAcceptance.class, BountyAcceptance::new)
        .append(new KeyedCodec<>("Owner", Codec.STRING), (d, v) -> d.ownerUuid = v, d -> d.ownerUuid).add()
        .append(new KeyedCodec<>("BountyId", Codec.STRING), (d, v) -> d.bountyId = v, d -> d.bountyId).add()
        .append(new KeyedCodec<>("Progress", Codec.INTEGER), (d, v) -> d.progress = v, d -> d.progress).add()
        .append(new KeyedCodec<>("AcceptedMillis", Codec.LONG), (d, v) -> d.acceptedMillis = v, d -> d.acceptedMillis).add()
        .append(new KeyedCodec<>("CompletedMillis", Codec.LONG), (d, v) -> d.completedMillis = v, d -> d.completedMillis).add()
        .append(new KeyedCodec<>("ClaimedMillis", Codec.LONG), (d, v) -> d.claimedMillis = v, d -> d.claimedMillis).add()
        // 1 = Qi, 2 = pill, 4 = manual.
        .append(new KeyedCodec<>("GrantedMask", Codec.INTEGER), (d, v) -> d.grantedMask = v, d -> d.grantedMask).add()
        .build();

    /**
     * The owner is stored as a UUID string, not as a UUID.
     */
    private String ownerUuid = "";
    private String bountyId = "";
    private int progress;
    private long acceptedMillis;
    /**
     * Zero means not yet completed.
     */
    private long completedMillis;
    /**
     * Zero means not yet claimed.
     */
    private long claimedMillis;
    /**
     * Reward pieces are OR-ed in as bits, e.g. 5 means the Qi and the manual were granted but not
     * the pill.
     */
    private int grantedMask;

    /**
     * Used by the codec as its factory before it fills the fields.
     */
    public BountyAcceptance() {}

    /**
     * Stores every value as given, with no checks on progress or timestamps.
     */
    public BountyAcceptance(String ownerUuid, String bountyId, int progress, long acceptedMillis,
                            long completedMillis, long claimedMillis, int grantedMask) {
        this.ownerUuid = ownerUuid;
        this.bountyId = bountyId;
        this.progress = progress;
        this.acceptedMillis = acceptedMillis;
        this.completedMillis = completedMillis;
        this.claimedMillis = claimedMillis;
        this.grantedMask = grantedMask;
    }

    public String getOwnerUuid() { return ownerUuid; }
    public String getBountyId() { return bountyId; }
    public int getProgress() { return progress; }
    /**
     * Progress is replaced, not added to, so callers pass the new total.
     */
    public void setProgress(int progress) { this.progress = progress; }
    public long getCompletedMillis() { return completedMillis; }
    public void setCompletedMillis(long completedMillis) { this.completedMillis = completedMillis; }
    public long getClaimedMillis() { return claimedMillis; }
    public void setClaimedMillis(long claimedMillis) { this.claimedMillis = claimedMillis; }
    public int getGrantedMask() { return grantedMask; }
    /**
     * Replaces the whole mask, so callers must OR in a new bit themselves to keep the earlier
     * ones.
     */
    public void setGrantedMask(int grantedMask) { this.grantedMask = grantedMask; }
}
