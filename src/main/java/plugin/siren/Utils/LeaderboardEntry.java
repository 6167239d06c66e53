package plugin.siren.Utils;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class LeaderboardEntry {
    public static final BuilderCodec<LeaderboardEntry> CODEC = ((BuilderCodec.Builder) (Object) ((BuilderCodec.Builder) (Object) ((BuilderCodec.Builder) (Object) ((BuilderCodec.Builder) (Object) ((BuilderCodec.Builder) (Object) ((BuilderCodec.Builder) (Object) ((BuilderCodec.Builder) (Object) ((BuilderCodec.Builder) (Object) BuilderCodec.builder(LeaderboardEntry.class, LeaderboardEntry::new)
            .append(new KeyedCodec("Uuid", (Codec) Codec.STRING), (entry, value) -> ((LeaderboardEntry)(Object)entry).Uuid = value, entry -> ((LeaderboardEntry)(Object)entry).Uuid).add()).
            append(new KeyedCodec("Username", (Codec) Codec.STRING), (entry, value) -> ((LeaderboardEntry)(Object)entry).Username = (String) value, entry -> ((LeaderboardEntry)(Object)entry).Username).add()).
            append(new KeyedCodec("RealmOrdinal", (Codec) Codec.INTEGER), (entry, value) -> ((LeaderboardEntry)(Object)entry).RealmOrdinal = (Integer) value, entry -> ((LeaderboardEntry)(Object)entry).RealmOrdinal).add()).
            append(new KeyedCodec("StageOrdinal", (Codec) Codec.INTEGER), (entry, value) -> ((LeaderboardEntry)(Object)entry).StageOrdinal = (Integer) value, entry -> ((LeaderboardEntry)(Object)entry).StageOrdinal).add()).
            append(new KeyedCodec("Qi", (Codec) Codec.FLOAT), (entry, value) -> ((LeaderboardEntry)(Object)entry).Qi = (Float) value, entry -> ((LeaderboardEntry)(Object)entry).Qi).add()).
            append(new KeyedCodec("Level", (Codec) Codec.INTEGER), (entry, value) -> ((LeaderboardEntry)(Object)entry).Level = (Integer) value, entry -> ((LeaderboardEntry)(Object)entry).Level).add()).
            append(new KeyedCodec("TitleId", (Codec) Codec.STRING), (entry, value) -> ((LeaderboardEntry)(Object)entry).TitleId = (String) value, entry -> ((LeaderboardEntry)(Object)entry).TitleId).add()).
            append(new KeyedCodec("AscensionCount", (Codec) Codec.INTEGER), (entry, value) -> ((LeaderboardEntry)(Object)entry).AscensionCount = (Integer) value, entry -> ((LeaderboardEntry)(Object)entry).AscensionCount).add()).build();
    private String Uuid = "";
    private String Username = "";

    private int RealmOrdinal;
    private int StageOrdinal;
    private float Qi;
    private int Level;
    private String TitleId = "";
    private int AscensionCount;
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
