/*
 * Holds the settings for sect tournaments and moves them to and from a config file through CODEC,
 * which maps each hyphenated file key onto a field. Decoding writes raw file values straight into
 * the fields. The numeric getters clamp those values to a floor when read, and ifConfigUpdate
 * restores the name, version and description text to their defaults, so those three entries cannot
 * be changed from the file.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * Settings for sect tournaments (/sect tournament): the eligibility floor,
 * the champion contribution, and both cadences (manual start vs. the
 * automatic run).
 */
public class TournamentConfig {

    /**
     * ifConfigUpdate compares ConfigName with this default ignoring case, so a stored "tournament
     * config" is kept while any other text is replaced.
     */
    private String ConfigNameDefault = "Tournament Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * The version is only ever raised to this default. A stored value above 1 is left alone.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean TournamentsEnabled = true;
    // The fewest online members a sect needs before any tournament will start.
    private int TournamentMinEntrants = 2;
    // Paid to the champion.
    private int TournamentChampionContribution = 150;
    // Rate-limits a Patriarch's own /sect tournament start.
    private float TournamentManualCooldownHours = 4f;
    // Automatic run on a fixed interval.
    private boolean TournamentAutoStartEnabled = false;
    private float TournamentAutoStartIntervalHours = 24f;

    /**
     * Any stored text that differs from this default other than by letter case is replaced by
     * ifConfigUpdate, so edits made to the description in the file do not last.
     */
    private String TournamentsDescDefault = "Tournaments-Enabled is the master toggle for /sect tournament, a single-elimination bracket run among one sect's own currently-ONLINE members - there is no separate signup step; whoever is online when it starts is entered. Tournament-Min-Entrants is the fewest online members a start (manual or scheduled) requires. Each round pairs the field and runs every pair as a real duel through the existing /cultivation duel machinery (0 Qi wager - nothing changes hands but standing), announced to the sect as each round resolves; a player who disconnects mid-match forfeits to whoever is still online, or the pair is dropped if both are gone. The champion is paid Tournament-Champion-Contribution and may wear the Tournament Champion title from then on. Tournament-Manual-Cooldown-Hours rate-limits a Patriarch's own /sect tournament start; Tournament-Auto-Start-Enabled/Tournament-Auto-Start-Interval-Hours instead run one automatically on that same clock whenever a sect has enough members online and none is already running.";
    private String TournamentsDesc = TournamentsDescDefault;
    /**
     * Holds whatever is decoded under the single-space key, but the CODEC encoder ignores it and
     * always writes a single space.
     */
    private String Space = " ";

    /**
     * Each append pairs a file key with a setter used when decoding and a getter used when
     * encoding. The encoders read the raw fields rather than the clamped getters, so an
     * out-of-range value such as a min-entrants of 0 is written back as 0.
     */
    public static final BuilderCodec<TournamentConfig> CODEC = BuilderCodec.builder(TournamentConfig.class, TournamentConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, val) -> config.ConfigName = val, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, val) -> config.ConfigVersion = val, config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (config, val) -> config.Space = val, config -> " ").add()
            .append(new KeyedCodec<>("Tournaments-Enabled", Codec.BOOLEAN), (config, val) -> config.TournamentsEnabled = val, config -> config.TournamentsEnabled).add()
            .append(new KeyedCodec<>("Tournament-Min-Entrants", Codec.INTEGER), (config, val) -> config.TournamentMinEntrants = val, config -> config.TournamentMinEntrants).add()
            .append(new KeyedCodec<>("Tournament-Champion-Contribution", Codec.INTEGER), (config, val) -> config.TournamentChampionContribution = val, config -> config.TournamentChampionContribution).add()
            .append(new KeyedCodec<>("Tournament-Manual-Cooldown-Hours", Codec.FLOAT), (config, val) -> config.TournamentManualCooldownHours = val, config -> config.TournamentManualCooldownHours).add()
            .append(new KeyedCodec<>("Tournament-Auto-Start-Enabled", Codec.BOOLEAN), (config, val) -> config.TournamentAutoStartEnabled = val, config -> config.TournamentAutoStartEnabled).add()
            .append(new KeyedCodec<>("Tournament-Auto-Start-Interval-Hours", Codec.FLOAT), (config, val) -> config.TournamentAutoStartIntervalHours = val, config -> config.TournamentAutoStartIntervalHours).add()
            .append(new KeyedCodec<>("Description-Tournaments", Codec.STRING), (config, val) -> config.TournamentsDesc = val, config -> config.TournamentsDesc).add()
            .build();

    /**
     * Rewrites metadata/default text fields back to their known values.
     *
     * @return true if any field was reset
     */
    public boolean ifConfigUpdate() {
        // The three checks are independent, so every out-of-date field is reset in one call. The
        // result is true if at least one of them changed.
        boolean configUpdated = false;
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // Example: a stored version of 0 becomes 1 and the method reports a change. A stored
        // version of 3 fails the check and stays 3.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        if (!TournamentsDesc.equalsIgnoreCase(TournamentsDescDefault)) {
            configUpdated = true;
            TournamentsDesc = TournamentsDescDefault;
        }

        return configUpdated;
    }

    public boolean isTournamentsEnabled() {
        return TournamentsEnabled;
    }

    public void setTournamentsEnabled(boolean tournamentsEnabled) {
        this.TournamentsEnabled = tournamentsEnabled;
    }

    public int getTournamentMinEntrants() {
        // A bracket needs at least two players, so anything lower is raised. Stored 1 or -5 yields
        // 2, while stored 6 yields 6. The setter itself accepts any value.
        return Math.max(2, TournamentMinEntrants);
    }

    public void setTournamentMinEntrants(int tournamentMinEntrants) {
        this.TournamentMinEntrants = tournamentMinEntrants;
    }

    public int getTournamentChampionContribution() {
        // A negative contribution is read as 0, so the champion is never charged. Stored -20
        // yields 0.
        return Math.max(0, TournamentChampionContribution);
    }

    public void setTournamentChampionContribution(int tournamentChampionContribution) {
        this.TournamentChampionContribution = tournamentChampionContribution;
    }

    public float getTournamentManualCooldownHours() {
        // Negative hours read as 0, which is also the smallest value a caller can get. Stored -1.5
        // yields 0.
        return Math.max(0f, TournamentManualCooldownHours);
    }

    public void setTournamentManualCooldownHours(float tournamentManualCooldownHours) {
        this.TournamentManualCooldownHours = tournamentManualCooldownHours;
    }

    public boolean isTournamentAutoStartEnabled() {
        return TournamentAutoStartEnabled;
    }

    public void setTournamentAutoStartEnabled(boolean tournamentAutoStartEnabled) {
        this.TournamentAutoStartEnabled = tournamentAutoStartEnabled;
    }

    public float getTournamentAutoStartIntervalHours() {
        // Like the cooldown, a negative interval is read as 0. Stored -24 yields 0, and stored 12
        // yields 12.
        return Math.max(0f, TournamentAutoStartIntervalHours);
    }

    public void setTournamentAutoStartIntervalHours(float tournamentAutoStartIntervalHours) {
        this.TournamentAutoStartIntervalHours = tournamentAutoStartIntervalHours;
    }

}
