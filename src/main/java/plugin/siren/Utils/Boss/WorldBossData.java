/*
 * Holds Calamity Beast Spirit Stone rewards that could not be paid yet, in a form the codec saves
 * and loads under the PendingRewards key. addPendingReward appends one owed reward.
 * drainRewardsFor later takes out every entry for a player UUID and keeps the rest. Both methods
 * are synchronized on the instance and replace the array as a whole instead of editing it in
 * place.
 */
package plugin.siren.Utils.Boss;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import java.util.ArrayList;
import java.util.List;

/**
 * Persisted Calamity Beast rewards not yet handed out: a contributor who is offline (or whose
 * bags are full) when the beast falls is paid from here on a later login.
 */
public class WorldBossData {

    /**
     * Serializes the single pending array, each element going through PendingReward.CODEC.
     */
    public static final BuilderCodec<WorldBossData> CODEC = BuilderCodec.builder(WorldBossData.class, WorldBossData::new)
        .append(new KeyedCodec<>("PendingRewards", ArrayCodec.ofBuilderCodec(PendingReward.CODEC, PendingReward[]::new)),
            (d, v) -> d.PendingRewards = v, d -> d.PendingRewards).add()
        .build();

    /**
     * Starts as an empty array, so a fresh instance can be appended to or drained at once.
     */
    private PendingReward[] PendingRewards = new PendingReward[0];

    public synchronized void addPendingReward(PendingReward reward) {
        // Copies into a growable list because arrays have a fixed size; each add rebuilds the
        // whole array.
        List<PendingReward> list = new ArrayList<>(List.of(PendingRewards));
        list.add(reward);
        PendingRewards = list.toArray(PendingReward[]::new);
    }

    /** Removes and returns every reward owed to {@code playerUuid}. */
    public synchronized List<PendingReward> drainRewardsFor(String playerUuid) {
        List<PendingReward> drained = new ArrayList<>();
        List<PendingReward> remaining = new ArrayList<>();
        // Each reward goes into exactly one of the two lists; UUIDs are compared ignoring case, so
        // "ABC" matches "abc".
        for (PendingReward reward : PendingRewards) {
            (reward.getPlayerUuid().equalsIgnoreCase(playerUuid) ? drained : remaining).add(reward);
        }
        // Only unmatched rewards are kept, so a second drain for the same player returns an empty
        // list unless new rewards were added in between.
        PendingRewards = remaining.toArray(PendingReward[]::new);
        return drained;
    }

    /** Spirit Stones owed to one player for one fallen beast. */
    public static final class PendingReward {
        /**
         * Encodes all four fields under their keys.
         */
        public static final BuilderCodec<PendingReward> CODEC = BuilderCodec.builder(PendingReward.class, PendingReward::new)
            .append(new KeyedCodec<>("PlayerUuid", Codec.STRING), (o, v) -> o.playerUuid = v, o -> o.playerUuid).add()
            .append(new KeyedCodec<>("EncounterId", Codec.STRING), (o, v) -> o.encounterId = v, o -> o.encounterId).add()
            .append(new KeyedCodec<>("Amount", Codec.INTEGER), (o, v) -> o.amount = v, o -> o.amount).add()
            .append(new KeyedCodec<>("GrantedAtMillis", Codec.LONG), (o, v) -> o.grantedAtMillis = v, o -> o.grantedAtMillis).add()
            .build();

        /**
         * Defaults to an empty string, so a reward made with the no-arg constructor still has a
         * non-null UUID to compare in drainRewardsFor.
         */
        private String playerUuid = "";
        private String encounterId = "";
        private int amount;
        private long grantedAtMillis;

        /**
         * No-arg constructor used as the codec's factory.
         */
        public PendingReward() {}

        public PendingReward(String playerUuid, String encounterId, int amount, long grantedAtMillis) {
            this.playerUuid = playerUuid;
            this.encounterId = encounterId;
            this.amount = amount;
            this.grantedAtMillis = grantedAtMillis;
        }

        public String getPlayerUuid() { return playerUuid; }
        public int getAmount() { return amount; }
    }
}
