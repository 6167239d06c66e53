/*
 * Describes one sect mission as decoded through CODEC or built with the full constructor. The
 * getters clamp numeric values into usable ranges on every read and resolve the stored rank text
 * to a Sect.Rank. Id also forms the mission's translation key.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import plugin.siren.Utils.Sect.Sect;

public class SectMissionType {

    /**
     * The factory is the no-argument constructor, so the field values below apply to any key that
     * does not set a value.
     */
    public static final BuilderCodec<SectMissionType> CODEC =
            BuilderCodec.builder(SectMissionType.class, SectMissionType::new)
                    .append(new KeyedCodec<>("Id", Codec.STRING),
                            (t, v) -> t.Id = v, t -> t.Id).add()
                    .append(new KeyedCodec<>("Metric", Codec.STRING),
                            (t, v) -> t.Metric = v, t -> t.Metric).add()
                    .append(new KeyedCodec<>("TargetItemId", Codec.STRING),
                            (t, v) -> t.TargetItemId = v, t -> t.TargetItemId).add()
                    .append(new KeyedCodec<>("TargetCount", Codec.INTEGER),
                            (t, v) -> t.TargetCount = v, t -> t.TargetCount).add()
                    .append(new KeyedCodec<>("RewardContribution", Codec.INTEGER),
                            (t, v) -> t.RewardContribution = v, t -> t.RewardContribution).add()
                    .append(new KeyedCodec<>("MinRank", Codec.STRING),
                            (t, v) -> t.MinRank = v, t -> t.MinRank).add()
                    .append(new KeyedCodec<>("CooldownHours", Codec.FLOAT),
                            (t, v) -> t.CooldownHours = v, t -> t.CooldownHours).add()
                    .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN),
                            (t, v) -> t.Enabled = v, t -> t.Enabled).add()
                    .build();

    /**
     * Raw values are stored without checks; the clamping happens in the getters.
     */
    private String Id = "";
    private String Metric = "";
    private String TargetItemId = "";
    private int TargetCount = 1;
    private int RewardContribution = 10;
    private String MinRank = "outer";
    private float CooldownHours = 12f;
    private boolean Enabled = true;

    public SectMissionType() {
    }

    /**
     * Leaves Enabled at its default of true, because it has no parameter for it.
     */
    public SectMissionType(String id, String metric, String targetItemId, int targetCount,
                           int rewardContribution, String minRank, float cooldownHours) {
        this.Id = id;
        this.Metric = metric;
        this.TargetItemId = targetItemId;
        this.TargetCount = targetCount;
        this.RewardContribution = rewardContribution;
        this.MinRank = minRank;
        this.CooldownHours = cooldownHours;
    }

    public String getId() {
        return Id;
    }

    public String getMetric() {
        return Metric;
    }

    public String getTargetItemId() {
        return TargetItemId;
    }

    public int getTargetCount() {
        // Never below 1. For example, a stored 0 or -5 reads as 1.
        return Math.max(1, TargetCount);
    }

    public int getRewardContribution() {
        // A negative reward reads as 0, so a mission cannot take contribution away.
        return Math.max(0, RewardContribution);
    }

    public Sect.Rank getMinRank() {
        // Looked up from the stored text on every call, with "outer" as the default. What comes
        // back for an unknown name is decided by Sect.Rank.fromName.
        return Sect.Rank.fromName(MinRank);
    }

    public float getCooldownHours() {
        // A negative cooldown reads as 0 hours.
        return Math.max(0f, CooldownHours);
    }

    public boolean isEnabled() {
        return Enabled;
    }

    public String getTranslationKey() {
        // Built from the raw Id. For example, Id "gather_wood" gives
        // "server.cultivation.sect.mission.gather_wood", and an empty Id gives a key ending in a
        // dot.
        return "server.cultivation.sect.mission." + Id;
    }
}
