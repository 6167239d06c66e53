/*
 * Holds the Bounty Board settings and maps them to and from keyed config entries through a builder
 * codec. Decoding writes each key straight into its field, and encoding reads the raw fields back,
 * so saved values are exactly what was loaded, with no clamping. ifConfigUpdate resets the name,
 * raises the version and restores the three description strings to their defaults, returning true
 * when any of them changed. The public getters clamp raw values into usable ranges at read time,
 * while the setters store whatever they are given.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * Fields are stored raw and may hold out-of-range or swapped values from the file; every range
 * rule lives in the getters, so code that needs safe values should read through them and not
 * through the fields or the codec.
 */
public class BountyConfig {
    /**
     * Keys are encoded in the order they are appended here. The encoder for the " " key always
     * emits a single space, not the Space field's value. The encoders read fields directly instead
     * of through the getters, so a negative board size or a Min above its Max is written back
     * unchanged. Retrieve-Item-Pool uses an ArrayCodec of strings to produce a String[].
     */
    public static final BuilderCodec<BountyConfig> CODEC = BuilderCodec.builder(BountyConfig.class, BountyConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (config, value) -> config.Space = value, config -> " ").add()
            .append(new KeyedCodec<>("Bounty-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.BountyEnabled = value, config -> config.BountyEnabled).add()
            // -- Board pacing --
            .append(new KeyedCodec<>("Bounty-Rotation-Tick-Interval-Seconds", Codec.FLOAT),
                    (config, value) -> config.BountyRotationTickIntervalSeconds = value, config -> config.BountyRotationTickIntervalSeconds).add()
            .append(new KeyedCodec<>("Bounty-Board-Size", Codec.INTEGER),
                    (config, value) -> config.BountyBoardSize = value, config -> config.BountyBoardSize).add()
            .append(new KeyedCodec<>("Bounty-Rotation-Hours", Codec.FLOAT),
                    (config, value) -> config.BountyRotationHours = value, config -> config.BountyRotationHours).add()
            .append(new KeyedCodec<>("Bounty-History-Per-Player", Codec.INTEGER),
                    (config, value) -> config.BountyHistoryPerPlayer = value, config -> config.BountyHistoryPerPlayer).add()
            .append(new KeyedCodec<>("Bounty-Max-Accepted", Codec.INTEGER),
                    (config, value) -> config.BountyMaxAccepted = value, config -> config.BountyMaxAccepted).add()
            .append(new KeyedCodec<>("Description-Board", Codec.STRING),
                    (config, value) -> config.BoardDesc = value, config -> config.BoardDesc).add()
            // -- Generation: archetype mix, target-count ranges, retrieve material pool --
            .append(new KeyedCodec<>("Bounty-Hunt-Weight", Codec.FLOAT),
                    (config, value) -> config.BountyHuntWeight = value, config -> config.BountyHuntWeight).add()
            .append(new KeyedCodec<>("Bounty-Retrieve-Weight", Codec.FLOAT),
                    (config, value) -> config.BountyRetrieveWeight = value, config -> config.BountyRetrieveWeight).add()
            .append(new KeyedCodec<>("Bounty-Temper-Weight", Codec.FLOAT),
                    (config, value) -> config.BountyTemperWeight = value, config -> config.BountyTemperWeight).add()
            .append(new KeyedCodec<>("Bounty-Hunt-Target-Count-Min", Codec.INTEGER),
                    (config, value) -> config.BountyHuntTargetCountMin = value, config -> config.BountyHuntTargetCountMin).add()
            .append(new KeyedCodec<>("Bounty-Hunt-Target-Count-Max", Codec.INTEGER),
                    (config, value) -> config.BountyHuntTargetCountMax = value, config -> config.BountyHuntTargetCountMax).add()
            .append(new KeyedCodec<>("Bounty-Retrieve-Target-Count-Min", Codec.INTEGER),
                    (config, value) -> config.BountyRetrieveTargetCountMin = value, config -> config.BountyRetrieveTargetCountMin).add()
            .append(new KeyedCodec<>("Bounty-Retrieve-Target-Count-Max", Codec.INTEGER),
                    (config, value) -> config.BountyRetrieveTargetCountMax = value, config -> config.BountyRetrieveTargetCountMax).add()
            .append(new KeyedCodec<>("Bounty-Temper-Target-Count-Min", Codec.INTEGER),
                    (config, value) -> config.BountyTemperTargetCountMin = value, config -> config.BountyTemperTargetCountMin).add()
            .append(new KeyedCodec<>("Bounty-Temper-Target-Count-Max", Codec.INTEGER),
                    (config, value) -> config.BountyTemperTargetCountMax = value, config -> config.BountyTemperTargetCountMax).add()
            .append(new KeyedCodec<>("Retrieve-Item-Pool", new ArrayCodec<>(Codec.STRING, String[]::new)),
                    (config, value) -> config.RetrieveItemPool = value, config -> config.RetrieveItemPool).add()
            .append(new KeyedCodec<>("Description-Generation", Codec.STRING),
                    (config, value) -> config.GenerationDesc = value, config -> config.GenerationDesc).add()
            // -- Rewards --
            .append(new KeyedCodec<>("Bounty-Reward-Qi-Per-Unit-Min", Codec.FLOAT),
                    (config, value) -> config.BountyRewardQiPerUnitMin = value, config -> config.BountyRewardQiPerUnitMin).add()
            .append(new KeyedCodec<>("Bounty-Reward-Qi-Per-Unit-Max", Codec.FLOAT),
                    (config, value) -> config.BountyRewardQiPerUnitMax = value, config -> config.BountyRewardQiPerUnitMax).add()
            .append(new KeyedCodec<>("Bounty-Reward-Pill-Chance", Codec.FLOAT),
                    (config, value) -> config.BountyRewardPillChance = value, config -> config.BountyRewardPillChance).add()
            .append(new KeyedCodec<>("Bounty-Reward-Manual-Chance", Codec.FLOAT),
                    (config, value) -> config.BountyRewardManualChance = value, config -> config.BountyRewardManualChance).add()
            .append(new KeyedCodec<>("Description-Reward", Codec.STRING),
                    (config, value) -> config.RewardDesc = value, config -> config.RewardDesc).add()
            .build();
    // ConfigName
    private String ConfigNameDefault = "Bounty Board Config";
    /**
     * ConfigName starts at its default. ifConfigUpdate compares the two without regard to case and
     * overwrites any other value, so a name edited in the file does not survive an update pass.
     */
    private String ConfigName = ConfigNameDefault;
    // ConfigVersion
    private final int ConfigVersionDefault = 1;
    /**
     * The default is final, and ifConfigUpdate only ever raises this value to it. A stored version
     * of 0 becomes 1 and is reported as changed, while a stored 5 stays 5 and is not reported.
     */
    private int ConfigVersion = ConfigVersionDefault;
    // Bounty-Enabled - Master toggle for the Bounty Board.
    private boolean BountyEnabled = true;
    // Bounty-Rotation-Tick-Interval-Seconds - How often the board's rotation logic runs (at least 1 second).
    private float BountyRotationTickIntervalSeconds = 60f;
    // Bounty-Board-Size - How many contracts are posted on the board at once.
    private int BountyBoardSize = 5;
    // Bounty-Rotation-Hours - Roughly how often the board is refreshed.
    private float BountyRotationHours = 24.0f;
    // Bounty-History-Per-Player - How many claimed contracts are kept per player; the oldest are dropped past this cap.
    private int BountyHistoryPerPlayer = 20;
    // Bounty-Max-Accepted - The most contracts one player may hold open at once, completed-but-unclaimed ones included.
    private int BountyMaxAccepted = 2;
    // Description-Board
    private String BoardDescDefault = "Bounty-Enabled is the master toggle for the Bounty Board - rotating solo PvE contracts, " +
            "independent of sects and the Auction House. Bounty-Board-Size contracts are posted at once, refreshed roughly every " +
            "Bounty-Rotation-Hours (a contract with any of YOUR progress still on it is always carried forward rather than " +
            "replaced, so a rotation never costs you what you already earned). Bounty-History-Per-Player bounds how many claimed " +
            "contracts are kept per player for record-keeping (oldest dropped past the cap). Bounty-Max-Accepted is how many " +
            "contracts one cultivator may hold open at once, completed-but-unclaimed ones included.";
    /**
     * Like GenerationDesc and RewardDesc, this text is restored from its default whenever it
     * differs by more than letter case. The copy in the file is therefore always rewritten to
     * match the code, and user edits to it are discarded.
     */
    private String BoardDesc = BoardDescDefault;
    // Bounty-Hunt-Weight - Archetype weights: the relative odds each archetype is chosen for a freshly generated contract.
    private float BountyHuntWeight = 1.0f;
    // Bounty-Retrieve-Weight
    private float BountyRetrieveWeight = 1.0f;
    // Bounty-Temper-Weight
    private float BountyTemperWeight = 1.0f;
    // Bounty-Hunt-Target-Count-Min - Target-count range each generated contract rolls its TargetCount from, per archetype.
    private int BountyHuntTargetCountMin = 5;
    // Bounty-Hunt-Target-Count-Max
    private int BountyHuntTargetCountMax = 15;
    // Bounty-Retrieve-Target-Count-Min
    private int BountyRetrieveTargetCountMin = 5;
    // Bounty-Retrieve-Target-Count-Max
    private int BountyRetrieveTargetCountMax = 20;
    // Bounty-Temper-Target-Count-Min
    private int BountyTemperTargetCountMin = 1;
    // Bounty-Temper-Target-Count-Max
    private int BountyTemperTargetCountMax = 3;
    // Retrieve-Item-Pool - Item ids a RETRIEVE contract may ask for.
    private String[] RetrieveItemPool = new String[]{"Cultivation_SpiritHerb", "Cultivation_SpiritStone"};
    // Description-Generation
    private String GenerationDescDefault = "Bounty-Hunt-Weight/-Retrieve-Weight/-Temper-Weight are relative odds each archetype is chosen for a " +
            "freshly generated contract (a kind whose own pool is empty is skipped regardless of its weight). Each archetype rolls its " +
            "TargetCount between its own -Target-Count-Min and -Max: HUNT is a creature kill tally against a role drawn from Beast-Species " +
            "(see BeastConfig), RETRIEVE is an item hand-in tally against Retrieve-Item-Pool, and TEMPER is how many tribulation strikes to " +
            "survive in one breakthrough ritual. Retrieve-Item-Pool is a list of item ids a RETRIEVE contract may ask for.";
    private String GenerationDesc = GenerationDescDefault;
    // Bounty-Reward-Qi-Per-Unit-Min - Reward: RewardQi = TargetCount * a per-unit roll between Min and Max.
    private float BountyRewardQiPerUnitMin = 15f;
    // Bounty-Reward-Qi-Per-Unit-Max
    private float BountyRewardQiPerUnitMax = 40f;
    // Bounty-Reward-Pill-Chance - Independent per-contract chance (rolled once, at generation) for an additional spirit pill reward.
    private float BountyRewardPillChance = 0.35f;
    // Bounty-Reward-Manual-Chance - Independent per-contract chance (rolled once, at generation) for an additional manual reward.
    private float BountyRewardManualChance = 0.15f;
    // Description-Reward
    private String RewardDescDefault = "Every contract pays Qi: RewardQi is TargetCount times a per-unit roll between " +
            "Bounty-Reward-Qi-Per-Unit-Min and -Max, so a harder contract pays more. Bounty-Reward-Pill-Chance and " +
            "Bounty-Reward-Manual-Chance are independent per-contract rolls (checked once, at generation) for an ADDITIONAL spirit " +
            "pill or manual reward - which specific pill effect or manual is rolled the same way an ordinary drop would be, but " +
            "delivery at claim time is guaranteed, not re-rolled.";
    private String RewardDesc = RewardDescDefault;
    // Internal spacing
    private String Space = " ";


    //- Config Updater -//
    public boolean ifConfigUpdate() {
        // The flag accumulates across all five independent checks with no early return. One call
        // therefore resets every stale field and reports true if at least one of them was touched.
        boolean configUpdated = false;

        // Because the comparison ignores case, a name such as "bounty board config" counts as
        // current. It is neither rewritten to the default's casing nor reported as changed.
        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            configUpdated = true;
            this.ConfigName = this.ConfigNameDefault;
        }

        // The check is one-directional, so a file written with a higher version keeps that number.
        // Only a version lower than the default triggers an update.
        if (this.ConfigVersionDefault > this.ConfigVersion) {
            configUpdated = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }

        // A description differing only in capitalisation is left as is. Any other difference, even
        // one extra space, replaces the whole text with the default.
        if (!this.BoardDesc.equalsIgnoreCase(this.BoardDescDefault)) {
            configUpdated = true;
            this.BoardDesc = this.BoardDescDefault;
        }

        // This check follows the same rule as the board description: it overwrites any text that
        // differs by more than case.
        if (!this.GenerationDesc.equalsIgnoreCase(this.GenerationDescDefault)) {
            configUpdated = true;
            this.GenerationDesc = this.GenerationDescDefault;
        }

        // This check follows the same rule for the reward description, and it is the last field
        // that ifConfigUpdate inspects.
        if (!this.RewardDesc.equalsIgnoreCase(this.RewardDescDefault)) {
            configUpdated = true;
            this.RewardDesc = this.RewardDescDefault;
        }

        return configUpdated;
    }

//- Getters and Setters -//

    public boolean isBountyEnabled() {
        return BountyEnabled;
    }

    /**
     * As with every setter here, the value is stored without validation. Range limits are applied
     * only when the matching getter reads it back.
     */
    public void setBountyEnabled(boolean bountyEnabled) {
        BountyEnabled = bountyEnabled;
    }

    public float getBountyRotationTickIntervalSeconds() {
        // The floor of 1 means a stored 0 or negative interval is read as 1 second, while 0.5 is
        // also raised to 1. Values above 1 pass through unchanged.
        return Math.max(1f, BountyRotationTickIntervalSeconds);
    }

    public void setBountyRotationTickIntervalSeconds(float bountyRotationTickIntervalSeconds) {
        BountyRotationTickIntervalSeconds = bountyRotationTickIntervalSeconds;
    }

    public int getBountyBoardSize() {
        // Negative sizes are read as 0. Zero itself is allowed, and there is no upper bound.
        return Math.max(0, BountyBoardSize);
    }

    public void setBountyBoardSize(int bountyBoardSize) {
        BountyBoardSize = bountyBoardSize;
    }

    public float getBountyRotationHours() {
        // The floor is 0.1 hours, which is six minutes, so a stored 0 or negative value cannot
        // produce a zero or negative rotation period.
        return Math.max(0.1f, BountyRotationHours);
    }

    public void setBountyRotationHours(float bountyRotationHours) {
        BountyRotationHours = bountyRotationHours;
    }

    public int getBountyHistoryPerPlayer() {
        // Negative caps are read as 0, while zero and positive values are returned as stored.
        return Math.max(0, BountyHistoryPerPlayer);
    }

    public void setBountyHistoryPerPlayer(int bountyHistoryPerPlayer) {
        BountyHistoryPerPlayer = bountyHistoryPerPlayer;
    }

    public int getBountyMaxAccepted() {
        // The floor is 1 rather than 0, so a stored 0 or negative value still allows a player one
        // open contract.
        return Math.max(1, BountyMaxAccepted);
    }

    public void setBountyMaxAccepted(int bountyMaxAccepted) {
        BountyMaxAccepted = bountyMaxAccepted;
    }

    public float getBountyHuntWeight() {
        // Negative weights are read as 0. The three weights are relative to one another and are
        // not normalised here: 2, 1 and 1 reads back as 2, 1 and 1.
        return Math.max(0f, BountyHuntWeight);
    }

    public void setBountyHuntWeight(float bountyHuntWeight) {
        BountyHuntWeight = bountyHuntWeight;
    }

    public float getBountyRetrieveWeight() {
        return Math.max(0f, BountyRetrieveWeight);
    }

    public void setBountyRetrieveWeight(float bountyRetrieveWeight) {
        BountyRetrieveWeight = bountyRetrieveWeight;
    }

    public float getBountyTemperWeight() {
        return Math.max(0f, BountyTemperWeight);
    }

    public void setBountyTemperWeight(float bountyTemperWeight) {
        BountyTemperWeight = bountyTemperWeight;
    }

    public int getBountyHuntTargetCountMin() {
        // The smaller of the raw Min and Max is taken first, then raised to at least 1. With Min
        // 15 and Max 5 this returns 5, and with Min -3 and Max 10 it returns 1.
        return Math.max(1, Math.min(BountyHuntTargetCountMin, BountyHuntTargetCountMax));
    }

    public void setBountyHuntTargetCountMin(int bountyHuntTargetCountMin) {
        BountyHuntTargetCountMin = bountyHuntTargetCountMin;
    }

    public int getBountyHuntTargetCountMax() {
        // This returns the larger of the raw Min and Max, so swapped values still produce a usable
        // range. With Min 15 and Max 5, the Min and Max getters give 5 and 15. The floor of 1
        // applies only to the Min getter.
        return Math.max(BountyHuntTargetCountMin, BountyHuntTargetCountMax);
    }

    public void setBountyHuntTargetCountMax(int bountyHuntTargetCountMax) {
        BountyHuntTargetCountMax = bountyHuntTargetCountMax;
    }

    public int getBountyRetrieveTargetCountMin() {
        // Retrieve uses the same swap-then-floor rule as Hunt. With the defaults of 5 and 20 it
        // returns 5.
        return Math.max(1, Math.min(BountyRetrieveTargetCountMin, BountyRetrieveTargetCountMax));
    }

    public void setBountyRetrieveTargetCountMin(int bountyRetrieveTargetCountMin) {
        BountyRetrieveTargetCountMin = bountyRetrieveTargetCountMin;
    }

    public int getBountyRetrieveTargetCountMax() {
        // This is the larger of the raw Retrieve Min and Max. With the defaults it returns 20.
        return Math.max(BountyRetrieveTargetCountMin, BountyRetrieveTargetCountMax);
    }

    public void setBountyRetrieveTargetCountMax(int bountyRetrieveTargetCountMax) {
        BountyRetrieveTargetCountMax = bountyRetrieveTargetCountMax;
    }

    public int getBountyTemperTargetCountMin() {
        // Temper follows the same rule. With the defaults of 1 and 3 it returns 1, and a stored
        // Min of 0 with Max 3 also gives 1.
        return Math.max(1, Math.min(BountyTemperTargetCountMin, BountyTemperTargetCountMax));
    }

    public void setBountyTemperTargetCountMin(int bountyTemperTargetCountMin) {
        BountyTemperTargetCountMin = bountyTemperTargetCountMin;
    }

    public int getBountyTemperTargetCountMax() {
        // This is the larger of the raw Temper Min and Max. With the defaults it returns 3.
        return Math.max(BountyTemperTargetCountMin, BountyTemperTargetCountMax);
    }

    public void setBountyTemperTargetCountMax(int bountyTemperTargetCountMax) {
        BountyTemperTargetCountMax = bountyTemperTargetCountMax;
    }

    public String[] getRetrieveItemPool() {
        // A null pool reads as a fresh empty array, so callers can iterate without a null check.
        // Otherwise the stored array itself is returned, and writes into it change this config.
        return RetrieveItemPool == null ? new String[0] : RetrieveItemPool;
    }

    public void setRetrieveItemPool(String[] retrieveItemPool) {
        RetrieveItemPool = retrieveItemPool;
    }

    public float getBountyRewardQiPerUnitMin() {
        // The smaller of the two per-unit values is taken, then floored at 0. With Min 40 and Max
        // 15 this returns 15, and with Min -5 and Max 40 it returns 0.
        return Math.max(0f, Math.min(BountyRewardQiPerUnitMin, BountyRewardQiPerUnitMax));
    }

    public void setBountyRewardQiPerUnitMin(float bountyRewardQiPerUnitMin) {
        BountyRewardQiPerUnitMin = bountyRewardQiPerUnitMin;
    }

    public float getBountyRewardQiPerUnitMax() {
        // This is the larger of the raw per-unit values, with no floor applied. With Min 40 and
        // Max 15 the Min and Max getters read 15 and 40.
        return Math.max(BountyRewardQiPerUnitMin, BountyRewardQiPerUnitMax);
    }

    public void setBountyRewardQiPerUnitMax(float bountyRewardQiPerUnitMax) {
        BountyRewardQiPerUnitMax = bountyRewardQiPerUnitMax;
    }

    public float getBountyRewardPillChance() {
        // The value is clamped into the 0 to 1 range, so 1.5 reads as 1 and -0.2 reads as 0.
        // Values inside the range are returned unchanged.
        return Math.max(0f, Math.min(1f, BountyRewardPillChance));
    }

    public void setBountyRewardPillChance(float bountyRewardPillChance) {
        BountyRewardPillChance = bountyRewardPillChance;
    }

    public float getBountyRewardManualChance() {
        // The same 0 to 1 clamp applies here. The default 0.15 is returned as stored.
        return Math.max(0f, Math.min(1f, BountyRewardManualChance));
    }

    public void setBountyRewardManualChance(float bountyRewardManualChance) {
        BountyRewardManualChance = bountyRewardManualChance;
    }
} //End of BountyConfig Class
