/*
 * Holds the formation settings: a master switch, a per-controller cap, and the radius and strength
 * of each of the three formation kinds. A BuilderCodec maps each quoted key to a field, and the
 * getters clamp out-of-range numbers. getRadiusChunks picks the radius for a FormationType, so
 * callers need not switch on the kind themselves. ifConfigUpdate puts the name, version and
 * description back to their defaults and returns whether any of them changed, so a caller can tell
 * whether to save the file again.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import plugin.siren.ECS.Formation.FormationType;

public class FormationConfig {

    /**
     * The keys made of one to four spaces are distinct, so each one gives its own blank separator
     * line between sections. All of them read into the same Space field and always write a single
     * space, so what the file holds there has no effect.
     */
    public static final BuilderCodec<FormationConfig> CODEC = BuilderCodec.builder(FormationConfig.class, FormationConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value,
                    config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value,
                    config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ").add()

            .append(new KeyedCodec<>("Formations-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.FormationsEnabled = value,
                    config -> config.FormationsEnabled).add()
            .append(new KeyedCodec<>("Max-Formations-Per-Controller", Codec.INTEGER),
                    (config, value) -> config.MaxFormationsPerController = value,
                    config -> config.MaxFormationsPerController).add()
            .append(new KeyedCodec<>("Description-Formations", Codec.STRING),
                    (config, value) -> config.FormationsDesc = value,
                    config -> config.FormationsDesc).add()
            .append(new KeyedCodec<>("  ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ").add()

            // --- Qi Gathering ---
            .append(new KeyedCodec<>("Qi-Gathering-Radius-Chunks", Codec.INTEGER),
                    (config, value) -> config.QiGatheringRadiusChunks = value,
                    config -> config.QiGatheringRadiusChunks).add()
            .append(new KeyedCodec<>("Qi-Gathering-Regen-Multiplier", Codec.FLOAT),
                    (config, value) -> config.QiGatheringRegenMultiplier = value,
                    config -> config.QiGatheringRegenMultiplier).add()
            .append(new KeyedCodec<>("Qi-Gathering-Benefits-Everyone", Codec.BOOLEAN),
                    (config, value) -> config.QiGatheringBenefitsEveryone = value,
                    config -> config.QiGatheringBenefitsEveryone).add()
            .append(new KeyedCodec<>("   ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ").add()

            // --- Warding ---
            .append(new KeyedCodec<>("Warding-Radius-Chunks", Codec.INTEGER),
                    (config, value) -> config.WardingRadiusChunks = value,
                    config -> config.WardingRadiusChunks).add()
            .append(new KeyedCodec<>("Warding-Outsider-Regen-Multiplier", Codec.FLOAT),
                    (config, value) -> config.WardingOutsiderRegenMultiplier = value,
                    config -> config.WardingOutsiderRegenMultiplier).add()
            .append(new KeyedCodec<>("    ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ").add()

            // --- Trapping ---
            .append(new KeyedCodec<>("Trapping-Radius-Chunks", Codec.INTEGER),
                    (config, value) -> config.TrappingRadiusChunks = value,
                    config -> config.TrappingRadiusChunks).add()
            .append(new KeyedCodec<>("Trapping-Interval-Seconds", Codec.FLOAT),
                    (config, value) -> config.TrappingIntervalSeconds = value,
                    config -> config.TrappingIntervalSeconds).add()
            .append(new KeyedCodec<>("Trapping-Damage-Percent-Of-Max-Health", Codec.FLOAT),
                    (config, value) -> config.TrappingDamagePercentOfMaxHealth = value,
                    config -> config.TrappingDamagePercentOfMaxHealth).add()
            .append(new KeyedCodec<>("Trapping-Lethal", Codec.BOOLEAN),
                    (config, value) -> config.TrappingLethal = value,
                    config -> config.TrappingLethal).add()
            .append(new KeyedCodec<>("Trapping-Debuff-Effect", Codec.STRING),
                    (config, value) -> config.TrappingDebuffEffect = value,
                    config -> config.TrappingDebuffEffect).add()
            .append(new KeyedCodec<>("Trapping-Debuff-Duration-Seconds", Codec.FLOAT),
                    (config, value) -> config.TrappingDebuffDurationSeconds = value,
                    config -> config.TrappingDebuffDurationSeconds).add()
            .build();

    private String ConfigNameDefault = "Formation Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * A loaded ConfigVersion below this value is raised to it by ifConfigUpdate; a higher loaded
     * version is kept as it is.
     */
    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean FormationsEnabled = true;
    private int MaxFormationsPerController = 3;

    /**
     * The description text is the only place that states how the keys relate to gameplay, such as
     * who benefits from a formation and what happens when Formations-Enabled is false.
     * ifConfigUpdate forces the saved text back to this value.
     */
    private String FormationsDescDefault = "Formations are zone effects placed by using a formation flag in the chunk you stand in; using the same flag there again removes it. A formation belongs to your sect when you are in one (benefiting every member) or to you alone otherwise, and covers a square of its type's Radius-Chunks around that chunk. Each controller (a sect, or a sectless player) may hold at most Max-Formations-Per-Controller. Qi Gathering multiplies the Qi flow of its beneficiaries meditating inside by Qi-Gathering-Regen-Multiplier (everyone's, if Qi-Gathering-Benefits-Everyone). Warding multiplies the Qi flow of anyone who is NOT a beneficiary by Warding-Outsider-Regen-Multiplier, and no one else's formation may be laid inside it. Trapping snares intruders and assaulting beasts: every Trapping-Interval-Seconds a beast inside takes Trapping-Damage-Percent-Of-Max-Health of its health (never the killing blow unless Trapping-Lethal) and Trapping-Debuff-Effect for Trapping-Debuff-Duration-Seconds. Set Formations-Enabled false and every formation stops working (they are kept, not deleted).";
    private String FormationsDesc = FormationsDescDefault;

    private int QiGatheringRadiusChunks = 1;
    private float QiGatheringRegenMultiplier = 1.5f;
    private boolean QiGatheringBenefitsEveryone = false;

    private int WardingRadiusChunks = 2;
    private float WardingOutsiderRegenMultiplier = 0.5f;

    private int TrappingRadiusChunks = 1;
    private float TrappingIntervalSeconds = 2f;
    private float TrappingDamagePercentOfMaxHealth = 5f;
    private boolean TrappingLethal = false;
    private String TrappingDebuffEffect = "Slow";
    private float TrappingDebuffDurationSeconds = 3f;

    private String Space = " ";

    public boolean ifConfigUpdate() {
        boolean configUpdated = false;

        // The name is compared ignoring case, so a file saying "formation config" counts as
        // unchanged and keeps its own spelling.
        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            configUpdated = true;
            this.ConfigName = this.ConfigNameDefault;
        }

        if (this.ConfigVersionDefault > this.ConfigVersion) {
            configUpdated = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }

        // The null check comes first, so a file with no Description-Formations entry has the text
        // restored instead of failing on equalsIgnoreCase.
        if (this.FormationsDesc == null || !this.FormationsDesc.equalsIgnoreCase(this.FormationsDescDefault)) {
            configUpdated = true;
            this.FormationsDesc = this.FormationsDescDefault;
        }

        return configUpdated;
    }

    public boolean isFormationsEnabled() {
        return FormationsEnabled;
    }


    public int getMaxFormationsPerController() {
        // A negative setting comes back as 0, which leaves each controller a cap of zero
        // formations rather than an unlimited number.
        return Math.max(0, MaxFormationsPerController);
    }


    /** The square half-width, in chunks, a formation of {@code type} covers. */
    public int getRadiusChunks(FormationType type) {
        // The switch expression has no default, so Java requires it to name every FormationType
        // constant. With the default radii, a Warding formation's half-width of 2 covers a 5 by 5
        // square of chunks around its own chunk.
        return switch (type) {
            case QI_GATHERING -> getQiGatheringRadiusChunks();
            case WARDING -> getWardingRadiusChunks();
            case TRAPPING -> getTrappingRadiusChunks();
        };
    }

    public int getQiGatheringRadiusChunks() {
        return Math.max(0, QiGatheringRadiusChunks);
    }


    public float getQiGatheringRegenMultiplier() {
        // With the default 1.5, a beneficiary's Qi flow while meditating inside rises by half. A
        // negative value is returned as 0, which stops that flow entirely.
        return Math.max(0f, QiGatheringRegenMultiplier);
    }


    public boolean isQiGatheringBenefitsEveryone() {
        // When false, only the owning sect's members or the sectless owner get the Qi Gathering
        // multiplier; when true, everyone inside gets it.
        return QiGatheringBenefitsEveryone;
    }


    public int getWardingRadiusChunks() {
        return Math.max(0, WardingRadiusChunks);
    }


    public float getWardingOutsiderRegenMultiplier() {
        // This applies only to people who are not beneficiaries. The default 0.5 halves their Qi
        // flow, and a negative value is returned as 0.
        return Math.max(0f, WardingOutsiderRegenMultiplier);
    }


    public int getTrappingRadiusChunks() {
        return Math.max(0, TrappingRadiusChunks);
    }


    public float getTrappingIntervalSeconds() {
        // The floor is 0.1 rather than 0, so a 0 or negative setting still gives a positive
        // interval of one tenth of a second between trap pulses.
        return Math.max(0.1f, TrappingIntervalSeconds);
    }


    public float getTrappingDamagePercentOfMaxHealth() {
        // This is a percent of the beast's maximum health taken per pulse. With the default 5, a
        // beast with 200 maximum health loses 10 health every interval.
        return Math.max(0f, TrappingDamagePercentOfMaxHealth);
    }


    public boolean isTrappingLethal() {
        // When false, by the description text, a trap pulse never deals the killing blow to a
        // beast.
        return TrappingLethal;
    }


    public String getTrappingDebuffEffect() {
        // The effect id is returned exactly as read, with no blank check or clamping.
        return TrappingDebuffEffect;
    }


    public float getTrappingDebuffDurationSeconds() {
        // A negative setting is returned as 0, so the debuff lasts no time at all rather than
        // getting a negative duration.
        return Math.max(0f, TrappingDebuffDurationSeconds);
    }

}
