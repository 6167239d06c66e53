/*
 * Holds the leaderboard settings that a BuilderCodec reads from and writes to a keyed config
 * document, with a fixed description text stored beside the value it explains. ifConfigUpdate puts
 * the name, version and description back to their defaults where they differ, so the solo
 * threshold is the only field whose stored value it leaves alone. getSoloThreshold and
 * setSoloThreshold read and change that threshold.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class LeaderboardConfig {
    /**
     * Each append pairs a key with a setter used when decoding and a getter used when encoding.
     * The " " entry always encodes a single space, whatever was decoded into Space, so it acts
     * only as a spacer between the header keys and the settings.
     */
    public static final BuilderCodec<LeaderboardConfig> CODEC = BuilderCodec.builder(LeaderboardConfig.class, LeaderboardConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value,
                    config -> config.ConfigName)
            .add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value,
                    config -> config.ConfigVersion)
            .add()
            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ")
            .add()
            .append(new KeyedCodec<>("Leaderboard-Solo-Threshold", Codec.INTEGER),
                    (config, value) -> config.LeaderboardSoloThreshold = value,
                    config -> config.LeaderboardSoloThreshold)
            .add()
            .append(new KeyedCodec<>("Description-Leaderboard-Solo-Threshold", Codec.STRING),
                    (config, value) -> config.LeaderboardSoloThresholdDesc = value,
                    config -> config.LeaderboardSoloThresholdDesc)
            .add()
            .build();

    private String ConfigNameDefault = "Leaderboard Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private int LeaderboardSoloThreshold = 1;
    private String LeaderboardSoloThresholdDescDefault =
            "When the server's online player count is at or below this, /top and the Rankings UI page show a Personal Bests panel (fastest breakthrough, longest meditation streak, ascension count) for the viewer instead of the ranked leaderboard - a leaderboard with this few players online isn't a meaningful ranking.";
    private String LeaderboardSoloThresholdDesc = LeaderboardSoloThresholdDescDefault;

    private String Space = " ";

    /**
     * Returns true when any header or description field was reset. Both string checks ignore case,
     * so a description that differs only in letter case is left as stored. The version only moves
     * upward: a stored version of 3 against the default of 1 is kept.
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

        if (!LeaderboardSoloThresholdDesc.equalsIgnoreCase(LeaderboardSoloThresholdDescDefault)) {
            configUpdated = true;
            LeaderboardSoloThresholdDesc = LeaderboardSoloThresholdDescDefault;
        }

        return configUpdated;
    }

    public int getSoloThreshold() {
        return LeaderboardSoloThreshold;
    }

    public void setSoloThreshold(int value) {
        this.LeaderboardSoloThreshold = value;
    }
}
