/*
 * Holds one player's leaderboard snapshot: an identifier, a display name, realm and stage
 * ordinals, Qi, level, a title id and an ascension count. The static codec creates an empty entry
 * with the no-argument constructor and fills it through the field setters. The full constructor
 * builds entries directly, and the getters expose the values read-only.
 */
package plugin.siren.Utils;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class LeaderboardEntry {
    /**
     * Each key is written from and read into the field of the same name, so renaming a key changes
     * the stored format.
     */
    public static final BuilderCodec<LeaderboardEntry> CODEC = BuilderCodec.builder(LeaderboardEntry.class, LeaderboardEntry::new)
            .append(new KeyedCodec<>("Uuid", Codec.STRING), (entry, value) -> entry.Uuid = value, entry -> entry.Uuid).add()
            .append(new KeyedCodec<>("Username", Codec.STRING), (entry, value) -> entry.Username = value, entry -> entry.Username).add()
            .append(new KeyedCodec<>("RealmOrdinal", Codec.INTEGER), (entry, value) -> entry.RealmOrdinal = value, entry -> entry.RealmOrdinal).add()
            .append(new KeyedCodec<>("StageOrdinal", Codec.INTEGER), (entry, value) -> entry.StageOrdinal = value, entry -> entry.StageOrdinal).add()
            .append(new KeyedCodec<>("Qi", Codec.FLOAT), (entry, value) -> entry.Qi = value, entry -> entry.Qi).add()
            .append(new KeyedCodec<>("Level", Codec.INTEGER), (entry, value) -> entry.Level = value, entry -> entry.Level).add()
            .append(new KeyedCodec<>("TitleId", Codec.STRING), (entry, value) -> entry.TitleId = value, entry -> entry.TitleId).add()
            .append(new KeyedCodec<>("AscensionCount", Codec.INTEGER), (entry, value) -> entry.AscensionCount = value, entry -> entry.AscensionCount).add().build();
    /**
     * The string fields start as empty strings, so a decoded entry with a missing key keeps ""
     * rather than null.
     */
    private String Uuid = "";
    private String Username = "";

    private int RealmOrdinal;
    private int StageOrdinal;
    private float Qi;
    private int Level;
    private String TitleId = "";
    private int AscensionCount;
    /**
     * The codec uses this constructor as its factory, so it must stay public and take no
     * arguments.
     */
    public LeaderboardEntry() {
    }
    public LeaderboardEntry(String uuid, String username, int realmOrdinal, int stageOrdinal, float qi, int level, String titleId, int ascensionCount) {
        this.AscensionCount = ascensionCount;
        this.Uuid = uuid;
        this.Username = username;
        this.RealmOrdinal = realmOrdinal;
        this.StageOrdinal = stageOrdinal;
        this.Qi = qi;
        this.Level = level;
        // Only titleId is turned from null into ""; a null uuid or username passed here is stored
        // as null.
        this.TitleId = (titleId == null) ? "" : titleId;
    }

    public String getUuid() { return this.Uuid; }

    public String getUsername() { return this.Username; }

    public int getRealmOrdinal() { return this.RealmOrdinal; }

    public int getStageOrdinal() { return this.StageOrdinal; }

    public float getQi() { return this.Qi; }

    public int getLevel() { return this.Level; }

    public String getTitleId() { return this.TitleId; }

    public int getAscensionCount() { return this.AscensionCount; }
}
