/*
 * Holds the persisted leaderboard entries, which CODEC reads and writes as an "Entries" array of
 * LeaderboardEntry.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Root data structure for the leaderboard data file: one {@link LeaderboardEntry} per player seen.
 */
public class LeaderboardData {

    public static final BuilderCodec<LeaderboardData> CODEC = BuilderCodec.builder(LeaderboardData.class, LeaderboardData::new)
        .append(new KeyedCodec<>("Entries", ArrayCodec.ofBuilderCodec(LeaderboardEntry.CODEC, LeaderboardEntry[]::new)),
            (d, v) -> d.Entries = v, d -> d.Entries).add()
        .build();

    private LeaderboardEntry[] Entries = new LeaderboardEntry[0];

    /**
     * The setter and the codec may store null here, so callers get a fresh empty array instead and
     * can always loop over the result.
     */
    public LeaderboardEntry[] getEntries() { return Entries == null ? new LeaderboardEntry[0] : Entries; }
    public void setEntries(LeaderboardEntry[] v) { this.Entries = v; }
}
