/*
 * Keeps pending rewards in one array that the codec saves under the key "PendingRewards", with
 * each entry holding a player UUID, reward type, amount, grant time and claimed flag.
 * addPendingReward appends an entry by building a new array. drainRewardsFor removes a player's
 * unclaimed entries and returns them. Only these two methods are synchronized on the instance; the
 * plain getter and setter are not.
 */
package plugin.siren.Utils.Dungeon;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import java.util.ArrayList;
import java.util.List;

/**
 * Persisted pending dungeon rewards, so a reward survives its contributor
 * being offline when the run ends. Stored as flat
 * "player UUID + reward type + amount" records.
 */
public class DungeonRewardData {
    public static final BuilderCodec<DungeonRewardData> CODEC = BuilderCodec.builder(DungeonRewardData.class, DungeonRewardData::new)
            .append(new KeyedCodec<>("PendingRewards",
                            ArrayCodec.ofBuilderCodec(PendingReward.CODEC, PendingReward[]::new)),
                    (o, v) -> o.PendingRewards = v,
                    o -> o.PendingRewards).add()
            .build();

    /**
     * Starts as an empty array, so a new instance can be added to or drained before anything is
     * decoded.
     */
    private PendingReward[] PendingRewards = new PendingReward[0];

    /**
     * Returns the stored array itself, so changes to its elements change the saved state.
     */
    public PendingReward[] getPendingRewards() {
        return PendingRewards;
    }

    public void setPendingRewards(PendingReward[] rewards) {
        this.PendingRewards = rewards;
    }

    public synchronized void addPendingReward(PendingReward reward) {
        // The array is copied into a growable list because arrays have fixed length; the field
        // then points to a new array, so an array obtained earlier from the getter does not show
        // the added entry.
        List<PendingReward> list = new ArrayList<>(List.of(PendingRewards));
        list.add(reward);
        this.PendingRewards = list.toArray(new PendingReward[0]);
    }

    /** Returns and removes every still-unclaimed reward belonging to
     *  {@code playerUuid}, marking each as claimed. */
    public synchronized List<PendingReward> drainRewardsFor(String playerUuid) {
        List<PendingReward> drained = new ArrayList<>();
        List<PendingReward> remaining = new ArrayList<>();
        for (PendingReward reward : PendingRewards) {
            // The UUID match ignores case, and claimed entries are kept. Example: with A ("ab",
            // unclaimed), B ("AB", claimed) and C ("cd"), draining "AB" returns [A] and keeps [B,
            // C].
            if (!reward.isClaimed() && reward.getPlayerUuid().equalsIgnoreCase(playerUuid)) {
                // Removed entries are still flagged as claimed, so the returned objects show that
                // they were taken.
                reward.setClaimed(true);
                drained.add(reward);
            } else {
                remaining.add(reward);
            }
        }
        this.PendingRewards = remaining.toArray(new PendingReward[0]);
        return drained;
    }

    public static final class PendingReward {
        /**
         * Every field is written under its own key, including the claimed flag, so claimed entries
         * that stay in the array are saved with that state.
         */
        public static final BuilderCodec<PendingReward> CODEC = BuilderCodec.builder(PendingReward.class, PendingReward::new)
                .append(new KeyedCodec<>("PlayerUuid", Codec.STRING),
                        (o, v) -> o.playerUuid = v,
                        o -> o.playerUuid).add()
                .append(new KeyedCodec<>("RewardType", Codec.STRING),
                        (o, v) -> o.rewardType = v,
                        o -> o.rewardType).add()
                .append(new KeyedCodec<>("Amount", Codec.INTEGER),
                        (o, v) -> o.amount = v,
                        o -> o.amount).add()
                .append(new KeyedCodec<>("GrantedAtMillis", Codec.LONG),
                        (o, v) -> o.grantedAtMillis = v,
                        o -> o.grantedAtMillis).add()
                .append(new KeyedCodec<>("Claimed", Codec.BOOLEAN),
                        (o, v) -> o.claimed = v,
                        o -> o.claimed).add()
                .build();

        private String playerUuid = "";
        // See DungeonManager#REWARD_TYPE_SPIRIT_STONE - the only value granted.
        private String rewardType = "";
        private int amount;
        private long grantedAtMillis;
        private boolean claimed;

        public PendingReward() {
        }

        /**
         * New rewards always start unclaimed, which makes them eligible for drainRewardsFor.
         */
        public PendingReward(String playerUuid, String rewardType, int amount, long grantedAtMillis) {
            this.playerUuid = playerUuid;
            this.rewardType = rewardType;
            this.amount = amount;
            this.grantedAtMillis = grantedAtMillis;
            this.claimed = false;
        }

        public String getPlayerUuid() { return playerUuid; }
        public String getRewardType() { return rewardType; }
        public int getAmount() { return amount; }
        public long getGrantedAtMillis() { return grantedAtMillis; }
        public boolean isClaimed() { return claimed; }
        public void setClaimed(boolean claimed) { this.claimed = claimed; }
    }
}
