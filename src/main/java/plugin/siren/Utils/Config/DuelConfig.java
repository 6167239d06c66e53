/*
 * Holds the duel settings, read and written through a BuilderCodec that maps each quoted key to
 * one field. The getters clamp negative numbers up to zero, so callers never see a negative wager
 * cap or time. ifConfigUpdate puts the name, version and description back to their defaults and
 * returns whether any of them changed, so a caller can tell whether to save the file again.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class DuelConfig {
    /**
     * The " " key reads into Space but always writes a single space, so it only serves as a blank
     * separator entry in the saved file.
     */
    public static final BuilderCodec<DuelConfig> CODEC = BuilderCodec.builder(DuelConfig.class, DuelConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()
            .append(new KeyedCodec<>("Duels-Enabled", Codec.BOOLEAN), (config, value) -> config.DuelsEnabled = value, config -> config.DuelsEnabled).add()
            .append(new KeyedCodec<>("Duel-Max-Wager", Codec.INTEGER), (config, value) -> config.DuelMaxWager = value, config -> config.DuelMaxWager).add()
            .append(new KeyedCodec<>("Duel-Challenge-Expiry-Seconds", Codec.FLOAT), (config, value) -> config.DuelChallengeExpirySeconds = value, config -> config.DuelChallengeExpirySeconds).add()
            .append(new KeyedCodec<>("Duel-Max-Duration-Seconds", Codec.FLOAT), (config, value) -> config.DuelMaxDurationSeconds = value, config -> config.DuelMaxDurationSeconds).add()
            .append(new KeyedCodec<>("Duel-Overrides-World-Pvp", Codec.BOOLEAN), (config, value) -> config.DuelOverridesWorldPvp = value, config -> config.DuelOverridesWorldPvp).add()
            .append(new KeyedCodec<>("Description-Duels", Codec.STRING), (config, value) -> config.DuelsDesc = value, config -> config.DuelsDesc).add()
            .build();

    private String ConfigNameDefault = "Duel Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * A loaded ConfigVersion below this value is raised to it by ifConfigUpdate; a higher loaded
     * version is kept as it is.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean DuelsEnabled = true;
    private int DuelMaxWager = 0;                      // 0 == uncapped Qi wager
    private float DuelChallengeExpirySeconds = 60.0F;  // unanswered challenge lapses
    private float DuelMaxDurationSeconds = 300.0F;     // 0 == no time limit; a longer duel is voided
    private boolean DuelOverridesWorldPvp = true;

    private String DuelsDescDefault = "Duels-Enabled is the master toggle for player duels. Any cultivator may challenge any other who is not already dueling, with an optional Qi wager of at most Duel-Max-Wager (0 means uncapped); the challenge lapses after Duel-Challenge-Expiry-Seconds unless accepted. Once accepted, the first side to fall loses, and the winner takes what was actually taken from the loser's Qi (a broke loser owes only what he has). A duel still running after Duel-Max-Duration-Seconds (0 means no limit), or one whose side goes offline, is voided with no payout. With Duel-Overrides-World-Pvp the two duelists may hurt each other even where world PvP is off.";
    private String DuelsDesc = DuelsDescDefault;

    private String Space = " ";

    public boolean ifConfigUpdate() {
        boolean configUpdated = false;
        // The name is compared ignoring case, so a file saying "duel config" counts as unchanged
        // and keeps its own spelling.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        // Any edit to Description-Duels in the file is overwritten here, so the text always
        // matches the shipped default after an update pass.
        if (!DuelsDesc.equalsIgnoreCase(DuelsDescDefault)) {
            configUpdated = true;
            DuelsDesc = DuelsDescDefault;
        }
        return configUpdated;
    }

    public boolean isDuelsEnabled() { return DuelsEnabled; }

    /**
     * A negative Duel-Max-Wager such as -5 comes back as 0, which by the field's note means the
     * wager is uncapped.
     */
    public int getDuelMaxWager() { return Math.max(0, DuelMaxWager); }

    public float getDuelChallengeExpirySeconds() { return Math.max(0F, DuelChallengeExpirySeconds); }

    /**
     * A negative setting is returned as 0, which by the field's note means no time limit rather
     * than voiding every duel at once.
     */
    public float getDuelMaxDurationSeconds() { return Math.max(0F, DuelMaxDurationSeconds); }

    public boolean isDuelOverridesWorldPvp() { return DuelOverridesWorldPvp; }
}
