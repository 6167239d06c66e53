/*
 * Holds one bounty board contract as a value that the builder codec reads and writes under eight
 * keys. There are no setters, so after construction the fields change only while the codec decodes
 * into a new instance. The reward fields say what completing the contract pays, and the target
 * count gives how many of the target are needed.
 */
package plugin.siren.Utils.Bounty;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * One contract posted on the bounty board. Its type is one of the {@link BountyType} tags; the
 * target key is the species role id (HUNT), the item id (RETRIEVE) or empty (TEMPER).
 */
public final class Bounty {

    /**
     * Decoding builds an instance with the no-arg constructor and then fills each field through
     * its lambda. Encoding reads the same fields back under the same keys.
     */
    public static final BuilderCodec<Bounty> CODEC = BuilderCodec.builder(Bounty.class, Bounty::new)
        .append(new KeyedCodec<>("Id", Codec.STRING), (d, v) -> d.id = v, d -> d.id).add()
        .append(new KeyedCodec<>("Type", Codec.STRING), (d, v) -> d.typeId = v, d -> d.typeId).add()
        .append(new KeyedCodec<>("TargetKey", Codec.STRING), (d, v) -> d.targetKey = v, d -> d.targetKey).add()
        .append(new KeyedCodec<>("TargetCount", Codec.INTEGER), (d, v) -> d.targetCount = v, d -> d.targetCount).add()
        .append(new KeyedCodec<>("RewardQi", Codec.FLOAT), (d, v) -> d.rewardQi = v, d -> d.rewardQi).add()
        .append(new KeyedCodec<>("RewardPillEffect", Codec.STRING), (d, v) -> d.rewardPillEffect = v, d -> d.rewardPillEffect).add()
        .append(new KeyedCodec<>("RewardManualId", Codec.STRING), (d, v) -> d.rewardManualId = v, d -> d.rewardManualId).add()
        // Epoch millis.
        .append(new KeyedCodec<>("PostedMillis", Codec.LONG), (d, v) -> d.postedMillis = v, d -> d.postedMillis).add()
        .build();

    /**
     * String fields default to empty rather than null, so an instance made by the no-arg
     * constructor has no null strings.
     */
    private String id = "";
    private String typeId = "";
    private String targetKey = "";
    /**
     * How many of the target the contract asks for; 0 until set.
     */
    private int targetCount;
    private float rewardQi;
    private String rewardPillEffect = "";
    private String rewardManualId = "";
    private long postedMillis;

    /**
     * Used by the codec as its factory before it fills the fields.
     */
    public Bounty() {}

    /**
     * Builds a complete contract in one call; the values are stored as given, with no checks.
     */
    public Bounty(String id, String typeId, String targetKey, int targetCount, float rewardQi,
                  String rewardPillEffect, String rewardManualId, long postedMillis) {
        this.id = id;
        this.typeId = typeId;
        this.targetKey = targetKey;
        this.targetCount = targetCount;
        this.rewardQi = rewardQi;
        this.rewardPillEffect = rewardPillEffect;
        this.rewardManualId = rewardManualId;
        this.postedMillis = postedMillis;
    }

    public String getId() { return id; }
    public String getTypeId() { return typeId; }
    public String getTargetKey() { return targetKey; }
    public int getTargetCount() { return targetCount; }
    public float getRewardQi() { return rewardQi; }
    public String getRewardPillEffect() { return rewardPillEffect; }
    public String getRewardManualId() { return rewardManualId; }
}
