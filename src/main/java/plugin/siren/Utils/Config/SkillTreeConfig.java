/*
 * Holds the skill-point rules (points per advancement and per breakthrough), the cap on Qi-cost
 * reduction and the respec switch. Each is paired with a description string stored beside it in
 * the file. CODEC maps the fields to keys. ifConfigUpdate restores the name and all three
 * descriptions, raises an old version, and returns whether it changed anything. The getters return
 * the stored values without clamping.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class SkillTreeConfig {
    /**
     * Spacer keys of one, two and three spaces separate the groups. They all load into Space and
     * always save as " ", and each group ends with the description that explains its values.
     */
    public static final BuilderCodec<SkillTreeConfig> CODEC = BuilderCodec.builder(SkillTreeConfig.class, SkillTreeConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

            .append(new KeyedCodec<>("Points-Per-Advancement", Codec.INTEGER), (config, value) -> config.PointsPerAdvancement = value, config -> config.PointsPerAdvancement).add()
            .append(new KeyedCodec<>("Points-Per-Breakthrough", Codec.INTEGER), (config, value) -> config.PointsPerBreakthrough = value, config -> config.PointsPerBreakthrough).add()
            .append(new KeyedCodec<>("Description-Points", Codec.STRING), (config, value) -> config.PointsDesc = value, config -> config.PointsDesc).add()
            .append(new KeyedCodec<>("  ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

            .append(new KeyedCodec<>("Qi-Cost-Reduction-Cap-Percent", Codec.FLOAT), (config, value) -> config.QiCostReductionCapPercent = value, config -> config.QiCostReductionCapPercent).add()
            .append(new KeyedCodec<>("Description-Qi-Cost-Reduction-Cap-Percent", Codec.STRING), (config, value) -> config.QiCostCapDesc = value, config -> config.QiCostCapDesc).add()
            .append(new KeyedCodec<>("   ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

            .append(new KeyedCodec<>("Respec-Enabled", Codec.BOOLEAN), (config, value) -> config.RespecEnabled = value, config -> config.RespecEnabled).add()
            .append(new KeyedCodec<>("Description-Respec-Enabled", Codec.STRING), (config, value) -> config.RespecDesc = value, config -> config.RespecDesc).add()
            .build();

    private String ConfigNameDefault = "Skill Tree Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    // One point per sub-stage advancement, and one more on top of it for a realm breakthrough
    // (the code gives no numbers; these are the plainest).
    private int PointsPerAdvancement = 1;
    /**
     * Per the points description a breakthrough earns both amounts. With these defaults a
     * breakthrough gives 1 + 1 = 2 points, while a plain sub-stage advancement gives 1.
     */
    private int PointsPerBreakthrough = 1;
    /**
     * Default for Description-Points. ifConfigUpdate restores it whenever the file's text differs
     * other than by letter case.
     */
    private String PointsDescDefault = "Every sub-stage advancement and every realm breakthrough grants Points-Per-Advancement skill points; a realm breakthrough grants Points-Per-Breakthrough more on top. Being demoted a sub-stage takes Points-Per-Advancement back; points already spent become a debt that later points pay off first.";
    private String PointsDesc = PointsDescDefault;

    // Ceiling on the skill tree's reduction of the Qi needed for the next advancement or breakthrough.
    private float QiCostReductionCapPercent = 50f;
    /**
     * Example of the cap, per its description: at 50%, a cultivator whose nodes add up to a 70%
     * reduction still pays half. A 1000 Qi step costs 500, not 300.
     */
    private String QiCostCapDescDefault = "However many Qi-cost-reduction nodes a cultivator unlocks, the Qi needed for their next advancement or breakthrough is never reduced by more than this percent.";
    private String QiCostCapDesc = QiCostCapDescDefault;

    // Whether unlocked nodes may be refunded; the mod offers no respec, so it is off.
    private boolean RespecEnabled = false;
    private String RespecDescDefault = "Whether cultivators may reset their skill tree and get their points back. Shown in the codex.";
    private String RespecDesc = RespecDescDefault;

    private String Space = " ";

    /**
     * All five checks run on every call, and all of them ignore letter case. The version is only
     * raised, never lowered, so a file at version 3 stays at 3 and does not count as changed.
     */
    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        if (!PointsDesc.equalsIgnoreCase(PointsDescDefault)) {
            configUpdated = true;
            PointsDesc = PointsDescDefault;
        }
        if (!QiCostCapDesc.equalsIgnoreCase(QiCostCapDescDefault)) {
            configUpdated = true;
            QiCostCapDesc = QiCostCapDescDefault;
        }
        if (!RespecDesc.equalsIgnoreCase(RespecDescDefault)) {
            configUpdated = true;
            RespecDesc = RespecDescDefault;
        }
        return configUpdated;
    }

    public int getPointsPerAdvancement() {
        // Returned exactly as read; a negative value in the file reaches the caller unchanged. The
        // same holds for the other three getters.
        return PointsPerAdvancement;
    }

    public int getPointsPerBreakthrough() {
        return PointsPerBreakthrough;
    }

    public float getQiCostReductionCapPercent() {
        // No clamp here, so a value above 100 or below 0 is passed on as written.
        return QiCostReductionCapPercent;
    }

    public boolean isRespecEnabled() {
        return RespecEnabled;
    }
}
