/*
 * Holds the three beast-core tiers' Qi worth and drop chance, plus the meditation bonus the Codex
 * quotes; all of it is loaded and saved through CODEC. Every numeric value is returned by its
 * getter exactly as read, with no clamping. ifConfigUpdate keeps the name and the
 * Description-Cores text at their defaults, lifts an old version, and reports whether it changed
 * any of them.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/* ─── Spirit Core Config: the beast cores slain creatures drop, their Qi worth and drop odds ─── */
public class SpiritCoreConfig {

    /**
     * The " " key is a spacer: it loads into Space but always saves a single space. The
     * description key comes last, after the values it explains.
     */
    public static final BuilderCodec<SpiritCoreConfig> CODEC = BuilderCodec.builder(SpiritCoreConfig.class, SpiritCoreConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, s) -> config.ConfigName = s, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, i) -> config.ConfigVersion = i, config -> config.ConfigVersion).add()

            .append(new KeyedCodec<>(" ", Codec.STRING), (config, s) -> config.Space = s, config -> " ").add()

            .append(new KeyedCodec<>("Spirit-Core-Qi-Value", Codec.FLOAT), (config, f) -> config.SpiritCoreQiValue = f, config -> config.SpiritCoreQiValue).add()
            .append(new KeyedCodec<>("Spirit-Core-Drop-Chance", Codec.FLOAT), (config, f) -> config.SpiritCoreDropChance = f, config -> config.SpiritCoreDropChance).add()
            .append(new KeyedCodec<>("Profound-Core-Qi-Value", Codec.FLOAT), (config, f) -> config.ProfoundCoreQiValue = f, config -> config.ProfoundCoreQiValue).add()
            .append(new KeyedCodec<>("Profound-Core-Drop-Chance", Codec.FLOAT), (config, f) -> config.ProfoundCoreDropChance = f, config -> config.ProfoundCoreDropChance).add()
            .append(new KeyedCodec<>("Divine-Core-Qi-Value", Codec.FLOAT), (config, f) -> config.DivineCoreQiValue = f, config -> config.DivineCoreQiValue).add()
            .append(new KeyedCodec<>("Divine-Core-Drop-Chance", Codec.FLOAT), (config, f) -> config.DivineCoreDropChance = f, config -> config.DivineCoreDropChance).add()
            .append(new KeyedCodec<>("Meditation-Core-Bonus-Multiplier", Codec.FLOAT), (config, f) -> config.MeditationCoreBonusMultiplier = f, config -> config.MeditationCoreBonusMultiplier).add()

            .append(new KeyedCodec<>("Description-Cores", Codec.STRING), (config, s) -> config.CoresDesc = s, config -> config.CoresDesc).add()
            .build();

    private String ConfigNameDefault = "Spirit Core Config";
    private String ConfigName = ConfigNameDefault;

    private final int ConfigVersionDefault = 1;
    private int ConfigVersion = ConfigVersionDefault;

    /**
     * Per the description, a fed core grants its Qi value times the beast config's
     * Beast-Xp-Per-Qi-Item-Point. A Spirit Core thus gives 60 times that factor in beast XP and a
     * Profound Core 200 times it.
     */
    private float SpiritCoreQiValue = 60.0F;
    /**
     * Chances are fractions, not percents: 0.08 is an 8% roll. Per the description, this roll is
     * only reached when the Divine and Profound rolls have both failed.
     */
    private float SpiritCoreDropChance = 0.08F;
    private float ProfoundCoreQiValue = 200.0F;
    private float ProfoundCoreDropChance = 0.02F;
    private float DivineCoreQiValue = 600.0F;
    /**
     * 0.004 is a 0.4% roll, and per the description it is rolled first. A Divine Core is worth ten
     * times a Spirit Core: 600 Qi against 60.
     */
    private float DivineCoreDropChance = 0.004F;
    /**
     * Per the description, this is the figure the Codex quotes for cores; feeding uses the Qi
     * values above instead.
     */
    private float MeditationCoreBonusMultiplier = 1.5F;

    /**
     * Default for Description-Cores. It names the keys it explains, so renaming a key in CODEC
     * also calls for editing this text.
     */
    private String CoresDescDefault = "Slain creatures may drop a beast core, rolled from the highest tier down:"
            + " a Divine Core at Divine-Core-Drop-Chance, else a Profound Core at Profound-Core-Drop-Chance, else"
            + " a Spirit Core at Spirit-Core-Drop-Chance (each a 0-1 chance). Each core holds its *-Qi-Value of"
            + " Qi: fed to a spirit beast with /cultivation beast feed it grants that much times the beast"
            + " config's Beast-Xp-Per-Qi-Item-Point in beast XP. Meditation-Core-Bonus-Multiplier is the"
            + " meditation bonus the Codex quotes for cores.";
    private String CoresDesc = CoresDescDefault;
    private String Space = " ";

    /*
     * Resets the config name and the description to their defaults and raises an older config
     * version to the current one. Returns true if anything was changed.
     */
    public boolean ifConfigUpdate() {
        // Any of the three checks can set this; all of them run, so a single call fixes every
        // field that differs.
        boolean configUpdated = false;
        // Letter case is ignored, so a name that differs only in case is left alone and counts as
        // no change.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        // Any other wording in the file, even a trimmed or extended version, is replaced, so edits
        // to the description do not survive a load.
        if (!CoresDesc.equalsIgnoreCase(CoresDescDefault)) {
            configUpdated = true;
            CoresDesc = CoresDescDefault;
        }
        return configUpdated;
    }

    /**
     * None of these getters clamp: a negative value, or a chance above 1, in the file reaches
     * callers unchanged.
     */
    public float getSpiritCoreQiValue() { return SpiritCoreQiValue; }
    public float getSpiritCoreDropChance() { return SpiritCoreDropChance; }
    public float getProfoundCoreQiValue() { return ProfoundCoreQiValue; }
    public float getProfoundCoreDropChance() { return ProfoundCoreDropChance; }
    public float getDivineCoreQiValue() { return DivineCoreQiValue; }
    public float getDivineCoreDropChance() { return DivineCoreDropChance; }
    public float getMeditationCoreBonusMultiplier() { return MeditationCoreBonusMultiplier; }
}
