/*
 * Holds the tunable numbers and explanatory texts for breakthrough, sub-stage advancement,
 * tribulation, Heart-Devil and Ascension rituals, and maps them to and from a keyed config
 * document. CODEC reads each named key into its field through a setter lambda and writes it back
 * through a getter lambda, so a new setting needs a field, an append entry and usually an accessor
 * pair. After decoding, ifConfigUpdate rewrites the config name, the version and the description
 * texts it checks to this build's defaults, and reports whether anything changed. The remaining
 * methods are plain accessors with no range checks over the decoded instance.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/**
 * A mutable bean built through its no-argument constructor, so the field initializers are the
 * values every fresh instance carries before any decoded value is applied through the setter
 * lambdas.
 */
public class BreakthroughConfig {
    /**
     * Each append pairs a key with a value codec, a setter lambda used when decoding and a getter
     * lambda used when encoding. The key text is what appears in the file, so a value stored under
     * an old key name is no longer read into the field after a rename. The blank keys of one to
     * five spaces act as separators: their widths differ so every key stays distinct, decoding
     * drops their value into Space, and encoding always writes a single space whatever was read.
     * Description keys are encoded like settings, but ifConfigUpdate restores the ones it checks,
     * so edits to them are undone.
     */
    public static final BuilderCodec<BreakthroughConfig> CODEC = BuilderCodec
            .builder(BreakthroughConfig.class, BreakthroughConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (config, value) -> config.ConfigName = value, config -> config.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (config, value) -> config.ConfigVersion = value, config -> config.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

            .append(new KeyedCodec<>("Breakthrough-Min-Chunk-Qi", Codec.FLOAT), (config, value) -> config.BreakthroughMinChunkQi = value, config -> config.BreakthroughMinChunkQi).add()
            .append(new KeyedCodec<>("Description-Breakthrough-Min-Chunk-Qi", Codec.STRING), (config, value) -> config.MinChunkQiDesc = value, config -> config.MinChunkQiDesc).add()
            .append(new KeyedCodec<>("Breakthrough-Base-Seconds", Codec.FLOAT), (config, value) -> config.BreakthroughBaseSeconds = value, config -> config.BreakthroughBaseSeconds).add()
            .append(new KeyedCodec<>("Breakthrough-Duration-Realm-Multiplier", Codec.FLOAT), (config, value) -> config.BreakthroughDurationRealmMultiplier = value, config -> config.BreakthroughDurationRealmMultiplier).add()
            .append(new KeyedCodec<>("Description-Breakthrough-Duration", Codec.STRING), (config, value) -> config.DurationDesc = value, config -> config.DurationDesc).add()
            .append(new KeyedCodec<>("  ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

            .append(new KeyedCodec<>("Advancement-Min-Chunk-Qi", Codec.FLOAT), (config, value) -> config.AdvancementMinChunkQi = value, config -> config.AdvancementMinChunkQi).add()
            .append(new KeyedCodec<>("Description-Advancement-Min-Chunk-Qi", Codec.STRING), (config, value) -> config.AdvancementMinChunkQiDesc = value, config -> config.AdvancementMinChunkQiDesc).add()
            .append(new KeyedCodec<>("Advancement-Base-Seconds", Codec.FLOAT), (config, value) -> config.AdvancementBaseSeconds = value, config -> config.AdvancementBaseSeconds).add()
            .append(new KeyedCodec<>("Advancement-Duration-Realm-Multiplier", Codec.FLOAT), (config, value) -> config.AdvancementDurationRealmMultiplier = value, config -> config.AdvancementDurationRealmMultiplier).add()
            .append(new KeyedCodec<>("Description-Advancement-Duration", Codec.STRING), (config, value) -> config.AdvancementDurationDesc = value, config -> config.AdvancementDurationDesc).add()
            .append(new KeyedCodec<>("   ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

            .append(new KeyedCodec<>("Tribulation-Enabled", Codec.BOOLEAN), (config, value) -> config.TribulationEnabled = value, config -> config.TribulationEnabled).add()
            .append(new KeyedCodec<>("Tribulation-Strike-Interval-Seconds", Codec.FLOAT), (config, value) -> config.TribulationStrikeIntervalSeconds = value, config -> config.TribulationStrikeIntervalSeconds).add()
            .append(new KeyedCodec<>("Tribulation-Damage-Percent-Of-Max-Health", Codec.FLOAT), (config, value) -> config.TribulationDamagePercentOfMaxHealth = value, config -> config.TribulationDamagePercentOfMaxHealth).add()
            .append(new KeyedCodec<>("Tribulation-Damage-Realm-Multiplier", Codec.FLOAT), (config, value) -> config.TribulationDamageRealmMultiplier = value, config -> config.TribulationDamageRealmMultiplier).add()
            .append(new KeyedCodec<>("Tribulation-Lethal", Codec.BOOLEAN), (config, value) -> config.TribulationLethal = value, config -> config.TribulationLethal).add()
            .append(new KeyedCodec<>("Description-Tribulation", Codec.STRING), (config, value) -> config.TribulationDesc = value, config -> config.TribulationDesc).add()

            .append(new KeyedCodec<>("Advancement-Tribulation-Enabled", Codec.BOOLEAN), (config, value) -> config.AdvancementTribulationEnabled = value, config -> config.AdvancementTribulationEnabled).add()
            .append(new KeyedCodec<>("Advancement-Tribulation-Damage-Percent-Of-Max-Health", Codec.FLOAT), (config, value) -> config.AdvancementTribulationDamagePercentOfMaxHealth = value, config -> config.AdvancementTribulationDamagePercentOfMaxHealth).add()
            .append(new KeyedCodec<>("Description-Advancement-Tribulation", Codec.STRING), (config, value) -> config.AdvancementTribulationDesc = value, config -> config.AdvancementTribulationDesc).add()

            .append(new KeyedCodec<>("Tribulation-Storm-Enabled", Codec.BOOLEAN), (config, value) -> config.TribulationStormEnabled = value, config -> config.TribulationStormEnabled).add()
            .append(new KeyedCodec<>("Tribulation-Storm-Radius", Codec.FLOAT), (config, value) -> config.TribulationStormRadius = value, config -> config.TribulationStormRadius).add()
            .append(new KeyedCodec<>("Tribulation-Storm-Transition-Seconds", Codec.FLOAT), (config, value) -> config.TribulationStormTransitionSeconds = value, config -> config.TribulationStormTransitionSeconds).add()
            .append(new KeyedCodec<>("Tribulation-Storm-Weather-White", Codec.STRING), (config, value) -> config.TribulationStormWeatherWhite = value, config -> config.TribulationStormWeatherWhite).add()
            .append(new KeyedCodec<>("Tribulation-Storm-Weather-Blue", Codec.STRING), (config, value) -> config.TribulationStormWeatherBlue = value, config -> config.TribulationStormWeatherBlue).add()
            .append(new KeyedCodec<>("Tribulation-Storm-Weather-Gold", Codec.STRING), (config, value) -> config.TribulationStormWeatherGold = value, config -> config.TribulationStormWeatherGold).add()
            .append(new KeyedCodec<>("Description-Tribulation-Storm", Codec.STRING), (config, value) -> config.TribulationStormDesc = value, config -> config.TribulationStormDesc).add()
            .append(new KeyedCodec<>("    ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

            .append(new KeyedCodec<>("HeartDevil-Enabled", Codec.BOOLEAN), (config, value) -> config.HeartDevilEnabled = value, config -> config.HeartDevilEnabled).add()
            .append(new KeyedCodec<>("HeartDevil-Lean-Threshold", Codec.FLOAT), (config, value) -> config.HeartDevilLeanThreshold = value, config -> config.HeartDevilLeanThreshold).add()
            .append(new KeyedCodec<>("HeartDevil-Max-Composure", Codec.FLOAT), (config, value) -> config.HeartDevilMaxComposure = value, config -> config.HeartDevilMaxComposure).add()
            .append(new KeyedCodec<>("HeartDevil-Composure-Drain-Per-Pulse", Codec.FLOAT), (config, value) -> config.HeartDevilComposureDrainPerPulse = value, config -> config.HeartDevilComposureDrainPerPulse).add()
            .append(new KeyedCodec<>("HeartDevil-Debuff-Effect", Codec.STRING), (config, value) -> config.HeartDevilDebuffEffect = value, config -> config.HeartDevilDebuffEffect).add()
            .append(new KeyedCodec<>("HeartDevil-Debuff-Duration-Seconds", Codec.FLOAT), (config, value) -> config.HeartDevilDebuffDurationSeconds = value, config -> config.HeartDevilDebuffDurationSeconds).add()
            .append(new KeyedCodec<>("HeartDevil-Deviation-Demotes", Codec.BOOLEAN), (config, value) -> config.HeartDevilDeviationDemotes = value, config -> config.HeartDevilDeviationDemotes).add()
            .append(new KeyedCodec<>("HeartDevil-Deviation-Qi-Loss-Percent", Codec.FLOAT), (config, value) -> config.HeartDevilDeviationQiLossPercent = value, config -> config.HeartDevilDeviationQiLossPercent).add()
            .append(new KeyedCodec<>("HeartDevil-On-Advancement", Codec.BOOLEAN), (config, value) -> config.HeartDevilOnAdvancement = value, config -> config.HeartDevilOnAdvancement).add()
            .append(new KeyedCodec<>("Description-HeartDevil", Codec.STRING), (config, value) -> config.HeartDevilDesc = value, config -> config.HeartDevilDesc).add()
            .append(new KeyedCodec<>("     ", Codec.STRING), (config, value) -> config.Space = value, config -> " ").add()

            .append(new KeyedCodec<>("Ascension-Enabled", Codec.BOOLEAN), (config, value) -> config.AscensionEnabled = value, config -> config.AscensionEnabled).add()
            .append(new KeyedCodec<>("Ascension-Min-Chunk-Qi", Codec.FLOAT), (config, value) -> config.AscensionMinChunkQi = value, config -> config.AscensionMinChunkQi).add()
            .append(new KeyedCodec<>("Description-Ascension-Min-Chunk-Qi", Codec.STRING), (config, value) -> config.AscensionMinChunkQiDesc = value, config -> config.AscensionMinChunkQiDesc).add()
            .append(new KeyedCodec<>("Ascension-Base-Seconds", Codec.FLOAT), (config, value) -> config.AscensionBaseSeconds = value, config -> config.AscensionBaseSeconds).add()
            .append(new KeyedCodec<>("Ascension-Duration-Per-Ascension-Multiplier", Codec.FLOAT), (config, value) -> config.AscensionDurationPerAscensionMultiplier = value, config -> config.AscensionDurationPerAscensionMultiplier).add()
            .append(new KeyedCodec<>("Description-Ascension-Duration", Codec.STRING), (config, value) -> config.AscensionDurationDesc = value, config -> config.AscensionDurationDesc).add()
            .append(new KeyedCodec<>("Ascension-Strike-Interval-Seconds", Codec.FLOAT), (config, value) -> config.AscensionStrikeIntervalSeconds = value, config -> config.AscensionStrikeIntervalSeconds).add()
            .append(new KeyedCodec<>("Ascension-Damage-Percent-Of-Max-Health", Codec.FLOAT), (config, value) -> config.AscensionDamagePercentOfMaxHealth = value, config -> config.AscensionDamagePercentOfMaxHealth).add()
            .append(new KeyedCodec<>("Ascension-Damage-Escalation-Per-Strike", Codec.FLOAT), (config, value) -> config.AscensionDamageEscalationPerStrike = value, config -> config.AscensionDamageEscalationPerStrike).add()
            .append(new KeyedCodec<>("Ascension-Lethal", Codec.BOOLEAN), (config, value) -> config.AscensionLethal = value, config -> config.AscensionLethal).add()
            .append(new KeyedCodec<>("Ascension-Cooldown-Seconds-On-Failure", Codec.FLOAT), (config, value) -> config.AscensionCooldownSecondsOnFailure = value, config -> config.AscensionCooldownSecondsOnFailure).add()
            .append(new KeyedCodec<>("Description-Ascension-Tribulation", Codec.STRING), (config, value) -> config.AscensionTribulationDesc = value, config -> config.AscensionTribulationDesc).add()
            .append(new KeyedCodec<>("Ascension-Storm-Radius", Codec.FLOAT), (config, value) -> config.AscensionStormRadius = value, config -> config.AscensionStormRadius).add()
            .append(new KeyedCodec<>("Ascension-Storm-Weather-Crimson", Codec.STRING), (config, value) -> config.AscensionStormWeatherCrimson = value, config -> config.AscensionStormWeatherCrimson).add()
            .append(new KeyedCodec<>("Description-Ascension-Storm", Codec.STRING), (config, value) -> config.AscensionStormDesc = value, config -> config.AscensionStormDesc).add()
            .append(new KeyedCodec<>("Ascension-Prestige-Enabled", Codec.BOOLEAN), (config, value) -> config.AscensionPrestigeEnabled = value, config -> config.AscensionPrestigeEnabled).add()
            .append(new KeyedCodec<>("Ascension-Prestige-Qi-Gain-Percent-Per-Stack", Codec.FLOAT), (config, value) -> config.AscensionPrestigeQiGainPercentPerStack = value, config -> config.AscensionPrestigeQiGainPercentPerStack).add()
            .append(new KeyedCodec<>("Ascension-Prestige-Ritual-Ease-Percent-Per-Stack", Codec.FLOAT), (config, value) -> config.AscensionPrestigeRitualEasePercentPerStack = value, config -> config.AscensionPrestigeRitualEasePercentPerStack).add()
            .append(new KeyedCodec<>("Ascension-Prestige-Max-Stacks", Codec.INTEGER), (config, value) -> config.AscensionPrestigeMaxStacks = value, config -> config.AscensionPrestigeMaxStacks).add()
            .append(new KeyedCodec<>("Ascension-Prestige-Dao-Affinity-Nudge-Per-Stack", Codec.FLOAT), (config, value) -> config.AscensionPrestigeDaoAffinityNudgePerStack = value, config -> config.AscensionPrestigeDaoAffinityNudgePerStack).add()
            .append(new KeyedCodec<>("Ascension-Prestige-Starting-Technique-Id", Codec.STRING), (config, value) -> config.AscensionPrestigeStartingTechniqueId = value, config -> config.AscensionPrestigeStartingTechniqueId).add()
            .append(new KeyedCodec<>("Description-Ascension-Prestige", Codec.STRING), (config, value) -> config.AscensionPrestigeDesc = value, config -> config.AscensionPrestigeDesc).add()
            .build();

    /**
     * Compared case-insensitively with ConfigName in ifConfigUpdate; any other name read from the
     * file is replaced by this text.
     */
    private String ConfigNameDefault = "Breakthrough Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * Version this build writes. ifConfigUpdate raises a lower stored ConfigVersion to it but
     * leaves a higher one alone, and a stored value below 2 also triggers the breakthrough-timing
     * reset.
     */
    private final int ConfigVersionDefault = 7;
    /**
     * Holds the file's version until ifConfigUpdate runs, and the migration checks compare against
     * that decoded value, not against the default.
     */
    private int ConfigVersion = ConfigVersionDefault;

    // Minimum Spirit Vein Qi the meditation chunk must hold for a breakthrough to progress (a presence check,
    // not a drain).
    private float BreakthroughMinChunkQi = 750f;
    /**
     * Default text for Description-Breakthrough-Min-Chunk-Qi; ifConfigUpdate puts it back whenever
     * the stored text differs other than in letter case.
     */
    private String MinChunkQiDescDefault = "The chunk a player is meditating in must hold at least this much Spirit Vein Qi for their breakthrough attempt to make progress - this is a presence check, not a drain, so the vein isn't consumed by it.";
    /**
     * To the codec this is just another string; only ifConfigUpdate treats it as owned by the code
     * rather than by the file.
     */
    private String MinChunkQiDesc = MinChunkQiDescDefault;

    // Breakthrough duration = BreakthroughBaseSeconds * BreakthroughDurationRealmMultiplier ^ realmIndex.
    private float BreakthroughBaseSeconds = 24f;
    /**
     * Compounds per realm. With the defaults realmIndex 0 gives 24 s, realmIndex 2 gives 24 *
     * 1.35^2 = 24 * 1.8225 = 43.74 s, and realmIndex 4 gives 24 * 3.3215 ≈ 79.7 s. A multiplier of
     * exactly 1 makes every realm take the base time, and one below 1 makes later realms shorter.
     */
    private float BreakthroughDurationRealmMultiplier = 1.35f;
    private String DurationDescDefault = "Total breakthrough duration (seconds) = Breakthrough-Base-Seconds * Breakthrough-Duration-Realm-Multiplier ^ realmIndex, before any race-based speed bonus is applied.";
    private String DurationDesc = DurationDescDefault;

    // Same presence check as BreakthroughMinChunkQi, but for sub-stage advancement.
    private float AdvancementMinChunkQi = 200f;
    /**
     * 200 is just over a quarter of the 750 breakthrough bar, so a vein too weak for a
     * breakthrough can still host advancements.
     */
    private String AdvancementMinChunkQiDescDefault = "The chunk a player is meditating in must hold at least this much Spirit Vein Qi for their sub-stage advancement attempt to make progress - same presence-check mechanism as Breakthrough-Min-Chunk-Qi, just a lower bar since advancements happen far more often than breakthroughs.";
    private String AdvancementMinChunkQiDesc = AdvancementMinChunkQiDescDefault;

    // Advancement duration = AdvancementBaseSeconds * AdvancementDurationRealmMultiplier ^ realmIndex.
    private float AdvancementBaseSeconds = 8f;
    /**
     * With the defaults realmIndex 2 gives 8 * 1.30^2 = 8 * 1.69 = 13.52 s, roughly 31 % of the
     * 43.74 s breakthrough at the same realm, and the gap widens with realm because 1.30 grows
     * more slowly than 1.35.
     */
    private float AdvancementDurationRealmMultiplier = 1.30f;
    /**
     * Reset by ifConfigUpdate like the other description defaults, so the formula text in the file
     * always matches this wording.
     */
    private String AdvancementDurationDescDefault = "Total sub-stage advancement duration (seconds) = Advancement-Base-Seconds * Advancement-Duration-Realm-Multiplier ^ realmIndex, before any race-based speed bonus is applied. Same formula shape as breakthroughs, just shorter.";
    private String AdvancementDurationDesc = AdvancementDurationDescDefault;

    // Tribulation lightning during realm breakthrough rituals.
    private boolean TribulationEnabled = true;
    /**
     * Measured in ritual progress per the description text, so the 24 s realmIndex 0 breakthrough
     * spans 24 / 6 = 4 intervals, while the 43.74 s realmIndex 2 one spans about 7.3.
     */
    private float TribulationStrikeIntervalSeconds = 6.0f;
    /**
     * A percentage, not a fraction: 15 means 15 % of max health before the realm multiplier is
     * applied.
     */
    private float TribulationDamagePercentOfMaxHealth = 15.0f;
    /**
     * Per the description, realmIndex 3 scales the default 15 % by 1.12^3 = 1.404928 to about
     * 21.07 % of max health per strike; at realmIndex 6 the factor is about 1.974, close to 29.6
     * %.
     */
    private float TribulationDamageRealmMultiplier = 1.12f;
    /**
     * When false, the description promises a strike leaves a sliver of health; this class only
     * stores the flag, and nothing here enforces it.
     */
    private boolean TribulationLethal = true;
    private String TribulationDescDefault = "While a realm breakthrough ritual progresses, tribulation lightning strikes the cultivator every Tribulation-Strike-Interval-Seconds of ritual progress, dealing Tribulation-Damage-Percent-Of-Max-Health % of their max health, multiplied by Tribulation-Damage-Realm-Multiplier ^ realmIndex. If Tribulation-Lethal is false, a strike always leaves at least a sliver of health instead of killing.";
    private String TribulationDesc = TribulationDescDefault;

    // Optional tribulation for sub-stage advancement rituals, with its own damage percent.
    private boolean AdvancementTribulationEnabled = false;
    /**
     * Takes the place of the 15 % breakthrough figure while the realm multiplier still applies per
     * the description: at realmIndex 3 the default 6 % becomes about 6 * 1.404928 ≈ 8.43 %. It has
     * effect only once AdvancementTribulationEnabled, false by default, is turned on.
     */
    private float AdvancementTribulationDamagePercentOfMaxHealth = 6.0f;
    private String AdvancementTribulationDescDefault = "If Advancement-Tribulation-Enabled is true, sub-stage advancement rituals also call down tribulation lightning - same interval, realm scaling, and lethality rule as breakthroughs, but using this (much lower) damage percent.";
    private String AdvancementTribulationDesc = AdvancementTribulationDescDefault;

    // Storm sky shown around a tribulation; each weather name is a Weather asset id per realm band.
    private boolean TribulationStormEnabled = true;
    /**
     * Horizontal radius in blocks per the description; it decides who shares the storm, and
     * AscensionStormRadius replaces it for Ascension attempts.
     */
    private float TribulationStormRadius = 96.0f;
    /**
     * One duration covers both the sky closing in and clearing, and the Ascension storm reuses it
     * rather than having its own.
     */
    private float TribulationStormTransitionSeconds = 2.5f;
    /**
     * Weather asset ids chosen by realm band; they are stored as plain strings with no check here
     * that the named asset exists.
     */
    private String TribulationStormWeatherWhite = "Cultivation_Tribulation_White";
    private String TribulationStormWeatherBlue = "Cultivation_Tribulation_Blue";
    private String TribulationStormWeatherGold = "Cultivation_Tribulation_Gold";
    /**
     * Default text for Description-Tribulation-Storm, written through the codec getter like the
     * other descriptions.
     */
    private String TribulationStormDescDefault = "While a tribulation runs, the sky turns to night and a cloud deck forms over the ritual ground, coloured by how far the cultivator has climbed: WHITE through Foundation Establishment, BLUE through Nascent Soul, GOLD at Soul Formation and above. The lightning is coloured to match. Anyone within Tribulation-Storm-Radius blocks of the cultivator sees it, horizontally - so witnesses share the storm and the rest of the server keeps its own weather and time of day untouched. Tribulation-Storm-Transition-Seconds is how long the sky takes to close in and to clear afterwards. Each Tribulation-Storm-Weather-* key names the Weather asset that band uses; point one at any weather in any pack to change that sky (the Heart-Devil Trial darkens the sky the same way, without the lightning).";
    private String TribulationStormDesc = TribulationStormDescDefault;

    // Heart-Devil Trial: replaces the lightning for cultivators with a strong Yin/Yang lean.
    private boolean HeartDevilEnabled = true;
    /**
     * Compared with the stronger of the Yin and Yang lean fractions; at the default 0.5 a
     * cultivator whose stronger side reaches half qualifies for the Heart-Devil Trial instead of
     * lightning.
     */
    private float HeartDevilLeanThreshold = 0.5f;
    /**
     * Per-attempt pool the pulses drain; a larger pool means more pulses survived before Qi
     * Deviation.
     */
    private float HeartDevilMaxComposure = 100f;
    /**
     * Per the description each pulse drains 34 * (0.5 + leanFraction). At lean 0.5 that is 34, so
     * the 100-point pool stands at 32 after two pulses and hits zero on the third; at lean 1.0 it
     * is 51, so the second pulse already reaches 102 and empties it.
     */
    private float HeartDevilComposureDrainPerPulse = 34f;
    /**
     * Entity effect looked up by name; a misspelt id is not caught by this class.
     */
    private String HeartDevilDebuffEffect = "Stun";
    /**
     * Seconds the debuff lasts on each pulse; per the description it is applied once per pulse.
     */
    private float HeartDevilDebuffDurationSeconds = 1.5f;
    private boolean HeartDevilDeviationDemotes = true;
    /**
     * Used only when HeartDevilDeviationDemotes is false, per the description: 100 removes all
     * banked Qi, 25 removes a quarter.
     */
    private float HeartDevilDeviationQiLossPercent = 100.0f;
    /**
     * Extends the trial to sub-stage advancement rituals; false by default, so only breakthroughs
     * use it unless a file turns it on.
     */
    private boolean HeartDevilOnAdvancement = false;
    private String HeartDevilDescDefault = "When HeartDevil-Enabled is true, a breakthrough tribulation for a cultivator whose stronger Yin/Yang lean fraction reaches HeartDevil-Lean-Threshold takes the form of an inner-demon torment instead of lightning. Each Tribulation-Strike-Interval-Seconds pulse drains HeartDevil-Composure-Drain-Per-Pulse * (0.5 + leanFraction) from a per-attempt pool of HeartDevil-Max-Composure and applies the HeartDevil-Debuff-Effect entity effect for HeartDevil-Debuff-Duration-Seconds. A banked Clear-Mind Pill charge negates one pulse's drain. If composure hits zero the cultivator suffers Qi Deviation: if HeartDevil-Deviation-Demotes they drop a sub-stage, otherwise they lose HeartDevil-Deviation-Qi-Loss-Percent % of banked Qi; either way the ritual fails. HeartDevil-On-Advancement extends this to sub-stage advancement rituals too.";
    private String HeartDevilDesc = HeartDevilDescDefault;

    // Ascension - the capstone ritual.
    private boolean AscensionEnabled = true;
    /**
     * 4500 is six times the 750 breakthrough bar and 22.5 times the 200 advancement bar, which is
     * what keeps weaker veins from hosting an Ascension.
     */
    private float AscensionMinChunkQi = 4500f;
    private String AscensionMinChunkQiDescDefault = "The chunk a player is meditating in must hold at least this much Spirit Vein Qi for their Ascension attempt to make progress - same presence-check mechanism as Breakthrough-Min-Chunk-Qi, set high enough that only a Dragon vein can ever host it. Ascension-Enabled switches the whole capstone off.";
    private String AscensionMinChunkQiDesc = AscensionMinChunkQiDescDefault;

    // Ascension duration = AscensionBaseSeconds * AscensionDurationPerAscensionMultiplier ^ priorAscensionCount.
    private float AscensionBaseSeconds = 900f;
    /**
     * Compounds per completed prestige loop: the first attempt takes 900 s (15 minutes), the
     * second 1080 s, the third 1296 s, and the fifth 900 * 1.2^4 = 1866.24 s, before any speed
     * bonus.
     */
    private float AscensionDurationPerAscensionMultiplier = 1.2f;
    private String AscensionDurationDescDefault = "Total Ascension duration (seconds) = Ascension-Base-Seconds * Ascension-Duration-Per-Ascension-Multiplier ^ priorAscensionCount, before any race/skill-tree/Ascension-Prestige-Ritual-Ease speed bonus. priorAscensionCount is how many times this cultivator has already completed the prestige loop (0 the first time), so repeating it is deliberately, and increasingly, harder - see the field comments for the exact tuning reasoning.";
    private String AscensionDurationDesc = AscensionDurationDescDefault;

    // Ascension tribulation: damage escalates per strike rather than per realm.
    private float AscensionStrikeIntervalSeconds = 20.0f;
    /**
     * Percentage for the first strike only; later strikes grow from it through the escalation
     * factor.
     */
    private float AscensionDamagePercentOfMaxHealth = 8.0f;
    /**
     * Per the description, strike index k deals 8 * 1.015^k %. Strike 10 deals about 9.28 %, and a
     * 900 s attempt at the 20 s interval spans 45 intervals, so strike 44 reaches about 8 * 1.925
     * ≈ 15.4 %. A value of 1 keeps every strike equal.
     */
    private float AscensionDamageEscalationPerStrike = 1.015f;
    /**
     * Same meaning as TribulationLethal, but kept separate so Ascension can be lethal while realm
     * tribulations are not, or the other way round.
     */
    private boolean AscensionLethal = true;

    // Cooldown before another Ascension attempt may begin after a failed one.
    private float AscensionCooldownSecondsOnFailure = 3600.0f;
    /**
     * Default text for Description-Ascension-Tribulation; the one-hour default cooldown it
     * mentions is the 3600 s stored in AscensionCooldownSecondsOnFailure.
     */
    private String AscensionTribulationDescDefault = "While an Ascension attempt progresses, crimson tribulation lightning strikes every Ascension-Strike-Interval-Seconds, dealing Ascension-Damage-Percent-Of-Max-Health % of max health for the first strike, multiplied by Ascension-Damage-Escalation-Per-Strike ^ strikeIndex for every strike after it - so a long attempt starts survivable and ends fearsome. Ascension-Lethal false leaves a sliver of health, same rule as Tribulation-Lethal. Walking away mid-attempt (or dying) costs the same stage demotion a failed breakthrough does, plus Ascension-Cooldown-Seconds-On-Failure before another attempt may begin.";
    private String AscensionTribulationDesc = AscensionTribulationDescDefault;

    // Storm sky over an Ascension attempt, with its own wider radius.
    private float AscensionStormRadius = 160.0f;
    /**
     * Weather asset id for the Ascension sky, stored as read; it is switched and blended by the
     * shared Tribulation-Storm settings.
     */
    private String AscensionStormWeatherCrimson = "Cultivation_Tribulation_Crimson";
    private String AscensionStormDescDefault = "The sky over an Ascension attempt, on the same per-player-override mechanism as the realm-band tribulation storms (see Description-Tribulation-Storm), switched by the same Tribulation-Storm-Enabled and blended at the same Tribulation-Storm-Transition-Seconds - just its own, wider radius, since this is meant to be seen from further away. Ascension-Storm-Weather-Crimson names the Weather asset; blank falls back to the shipped crimson sky.";
    private String AscensionStormDesc = AscensionStormDescDefault;

    /**
     * Prestige loop switch, false by default; per the description the per-stack values below
     * matter only when it is on.
     */
    private boolean AscensionPrestigeEnabled = false;
    /**
     * With 4 % per stack and a 10-stack cap the Qi bonus tops out at 40 %; an eleventh or later
     * completion still raises the count but adds nothing more.
     */
    private float AscensionPrestigeQiGainPercentPerStack = 4.0f;
    /**
     * At 2 % per stack and 10 stacks the ritual ease peaks at 20 %, which per the description
     * shortens rituals and softens their strikes together.
     */
    private float AscensionPrestigeRitualEasePercentPerStack = 2.0f;
    /**
     * Read through Codec.INTEGER, unlike the float settings; it caps the bonuses, not the
     * completion count.
     */
    private int AscensionPrestigeMaxStacks = 10;
    /**
     * Per the description the nudge moves the Yin-Yang balance toward the existing lean on every
     * completion, so repeated loops deepen the lean.
     */
    private float AscensionPrestigeDaoAffinityNudgePerStack = 1.5f;
    /**
     * Technique granted once, on the first completed loop, per the description.
     */
    private String AscensionPrestigeStartingTechniqueId = "";
    private String AscensionPrestigeDescDefault = "If Ascension-Prestige-Enabled, completing an Ascension may reset the cultivator to Body Refinement Early Stage with 0 Qi instead of leaving them at the peak - everything else (skill tree, techniques, dao, sect membership, equipment, titles) is kept. Each completed prestige loop raises the cultivator's Ascension count by one, which permanently grants Ascension-Prestige-Qi-Gain-Percent-Per-Stack % more Qi from every source and eases every timed ritual (shorter, and its tribulation strikes softer) by Ascension-Prestige-Ritual-Ease-Percent-Per-Stack %, both stacking up to Ascension-Prestige-Max-Stacks times - the count itself may climb past that cap (it still names the cultivator's title tier), but the bonus stops growing there. Ascension-Prestige-Dao-Affinity-Nudge-Per-Stack additionally nudges the cultivator's Yin-Yang balance toward their existing lean on every completion, and Ascension-Prestige-Starting-Technique-Id (if set) grants that technique once, the very first time the loop is completed.";
    private String AscensionPrestigeDesc = AscensionPrestigeDescDefault;

    // Value stored under the blank separator keys of the config file.
    private String Space = " ";

    // Restores the config name and description texts to their defaults, migrates pre-version-2 breakthrough
    // timings and raises the version; returns whether anything changed.
    public boolean ifConfigUpdate() {
        // Checks accumulate instead of returning early, so one call applies every needed reset;
        // true means at least one field here was rewritten.
        boolean configUpdated = false;
        // Case-insensitive: a name differing only in letter case counts as unchanged and is left
        // exactly as read.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // Must run before the version is raised below, because once ConfigVersion becomes 7 this
        // branch can never match. A version 1 file with a 30 s base is put back to 24 s and 1.35,
        // while a version 5 file keeps any custom timing.
        if (ConfigVersion < 2) {
            configUpdated = true;
            BreakthroughBaseSeconds = 24f;
            BreakthroughDurationRealmMultiplier = 1.35f;
        }
        // Raises only: a file at version 6 is moved to 7 and counts as an update, a file already
        // at 9 stays at 9 and does not.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        // Each block from here on follows one pattern: a stored text that differs from its default
        // other than in letter case is overwritten, so reworded default texts reach existing files
        // and hand edits are lost.
        if (!MinChunkQiDesc.equalsIgnoreCase(MinChunkQiDescDefault)) {
            configUpdated = true;
            MinChunkQiDesc = MinChunkQiDescDefault;
        }
        if (!DurationDesc.equalsIgnoreCase(DurationDescDefault)) {
            configUpdated = true;
            DurationDesc = DurationDescDefault;
        }
        if (!AdvancementMinChunkQiDesc.equalsIgnoreCase(AdvancementMinChunkQiDescDefault)) {
            configUpdated = true;
            AdvancementMinChunkQiDesc = AdvancementMinChunkQiDescDefault;
        }
        if (!AdvancementDurationDesc.equalsIgnoreCase(AdvancementDurationDescDefault)) {
            configUpdated = true;
            AdvancementDurationDesc = AdvancementDurationDescDefault;
        }
        if (!TribulationDesc.equalsIgnoreCase(TribulationDescDefault)) {
            configUpdated = true;
            TribulationDesc = TribulationDescDefault;
        }
        if (!AdvancementTribulationDesc.equalsIgnoreCase(AdvancementTribulationDescDefault)) {
            configUpdated = true;
            AdvancementTribulationDesc = AdvancementTribulationDescDefault;
        }
        // The Heart-Devil text is reset like the others even though its formula describes settings
        // a file may change, so the text never reflects custom values.
        if (!HeartDevilDesc.equalsIgnoreCase(HeartDevilDescDefault)) {
            configUpdated = true;
            HeartDevilDesc = HeartDevilDescDefault;
        }
        if (!AscensionMinChunkQiDesc.equalsIgnoreCase(AscensionMinChunkQiDescDefault)) {
            configUpdated = true;
            AscensionMinChunkQiDesc = AscensionMinChunkQiDescDefault;
        }
        if (!AscensionDurationDesc.equalsIgnoreCase(AscensionDurationDescDefault)) {
            configUpdated = true;
            AscensionDurationDesc = AscensionDurationDescDefault;
        }
        if (!AscensionTribulationDesc.equalsIgnoreCase(AscensionTribulationDescDefault)) {
            configUpdated = true;
            AscensionTribulationDesc = AscensionTribulationDescDefault;
        }
        if (!AscensionStormDesc.equalsIgnoreCase(AscensionStormDescDefault)) {
            configUpdated = true;
            AscensionStormDesc = AscensionStormDescDefault;
        }
        // Last description checked; a description key added to CODEC gets this reset only if it
        // also gets its own block here.
        if (!AscensionPrestigeDesc.equalsIgnoreCase(AscensionPrestigeDescDefault)) {
            configUpdated = true;
            AscensionPrestigeDesc = AscensionPrestigeDescDefault;
        }
        // False only when the name, the version and every description checked above already
        // matched their defaults.
        return configUpdated;
    }

    /**
     * Accessors from here on return and store raw values with no validation; a setter changes only
     * this in-memory instance, and the file sees the change only when the codec encodes the
     * instance again.
     */
    public boolean isTribulationEnabled() {
        return TribulationEnabled;
    }

    public void setTribulationEnabled(boolean value) {
        TribulationEnabled = value;
    }

    /**
     * Seconds of ritual progress between strikes; zero or negative values are not rejected here.
     */
    public float getTribulationStrikeIntervalSeconds() {
        return TribulationStrikeIntervalSeconds;
    }

    public void setTribulationStrikeIntervalSeconds(float value) {
        TribulationStrikeIntervalSeconds = value;
    }

    /**
     * Percentage of max health, so 15 means 15 % rather than 0.15.
     */
    public float getTribulationDamagePercentOfMaxHealth() {
        return TribulationDamagePercentOfMaxHealth;
    }

    public void setTribulationDamagePercentOfMaxHealth(float value) {
        TribulationDamagePercentOfMaxHealth = value;
    }

    /**
     * Raised to realmIndex per the description, so small changes compound: 1.12 versus 1.15 at
     * realmIndex 6 is about 1.97 versus 2.31.
     */
    public float getTribulationDamageRealmMultiplier() {
        return TribulationDamageRealmMultiplier;
    }

    public void setTribulationDamageRealmMultiplier(float value) {
        TribulationDamageRealmMultiplier = value;
    }

    public boolean isTribulationLethal() {
        return TribulationLethal;
    }

    public void setTribulationLethal(boolean value) {
        TribulationLethal = value;
    }

    public boolean isAdvancementTribulationEnabled() {
        return AdvancementTribulationEnabled;
    }

    public void setAdvancementTribulationEnabled(boolean value) {
        AdvancementTribulationEnabled = value;
    }

    /**
     * Only meaningful while isAdvancementTribulationEnabled returns true, per the description.
     */
    public float getAdvancementTribulationDamagePercentOfMaxHealth() {
        return AdvancementTribulationDamagePercentOfMaxHealth;
    }

    public void setAdvancementTribulationDamagePercentOfMaxHealth(float value) {
        AdvancementTribulationDamagePercentOfMaxHealth = value;
    }

    public boolean isTribulationStormEnabled() {
        return TribulationStormEnabled;
    }

    public void setTribulationStormEnabled(boolean value) {
        TribulationStormEnabled = value;
    }

    /**
     * Blocks, measured horizontally per the description.
     */
    public float getTribulationStormRadius() {
        return TribulationStormRadius;
    }

    public void setTribulationStormRadius(float value) {
        TribulationStormRadius = value;
    }

    public float getTribulationStormTransitionSeconds() {
        return TribulationStormTransitionSeconds;
    }

    public void setTribulationStormTransitionSeconds(float value) {
        TribulationStormTransitionSeconds = value;
    }

    /**
     * Asset ids are returned as stored; resolving them to Weather assets happens outside this
     * class.
     */
    public String getTribulationStormWeatherWhite() {
        return TribulationStormWeatherWhite;
    }

    public void setTribulationStormWeatherWhite(String value) {
        TribulationStormWeatherWhite = value;
    }

    public String getTribulationStormWeatherBlue() {
        return TribulationStormWeatherBlue;
    }

    public void setTribulationStormWeatherBlue(String value) {
        TribulationStormWeatherBlue = value;
    }

    public String getTribulationStormWeatherGold() {
        return TribulationStormWeatherGold;
    }

    public void setTribulationStormWeatherGold(String value) {
        TribulationStormWeatherGold = value;
    }

    public boolean isHeartDevilEnabled() {
        return HeartDevilEnabled;
    }

    public void setHeartDevilEnabled(boolean value) {
        HeartDevilEnabled = value;
    }

    /**
     * Fraction on the same scale as the lean values it is compared with, with 0.5 meaning half.
     */
    public float getHeartDevilLeanThreshold() {
        return HeartDevilLeanThreshold;
    }

    public void setHeartDevilLeanThreshold(float value) {
        HeartDevilLeanThreshold = value;
    }

    public float getHeartDevilMaxComposure() {
        return HeartDevilMaxComposure;
    }

    public void setHeartDevilMaxComposure(float value) {
        HeartDevilMaxComposure = value;
    }

    /**
     * Base drain before the (0.5 + leanFraction) factor the description gives, so at lean 0.5 the
     * getter's value is the actual drain.
     */
    public float getHeartDevilComposureDrainPerPulse() {
        return HeartDevilComposureDrainPerPulse;
    }

    public void setHeartDevilComposureDrainPerPulse(float value) {
        HeartDevilComposureDrainPerPulse = value;
    }

    /**
     * Effect id by name, returned without any check that it resolves.
     */
    public String getHeartDevilDebuffEffect() {
        return HeartDevilDebuffEffect;
    }

    public void setHeartDevilDebuffEffect(String value) {
        HeartDevilDebuffEffect = value;
    }

    public float getHeartDevilDebuffDurationSeconds() {
        return HeartDevilDebuffDurationSeconds;
    }

    public void setHeartDevilDebuffDurationSeconds(float value) {
        HeartDevilDebuffDurationSeconds = value;
    }

    public boolean isHeartDevilDeviationDemotes() {
        return HeartDevilDeviationDemotes;
    }

    public void setHeartDevilDeviationDemotes(boolean value) {
        HeartDevilDeviationDemotes = value;
    }

    /**
     * Percentage of banked Qi, with 100 meaning all of it.
     */
    public float getHeartDevilDeviationQiLossPercent() {
        return HeartDevilDeviationQiLossPercent;
    }

    public void setHeartDevilDeviationQiLossPercent(float value) {
        HeartDevilDeviationQiLossPercent = value;
    }

    public boolean isHeartDevilOnAdvancement() {
        return HeartDevilOnAdvancement;
    }

    public void setHeartDevilOnAdvancement(boolean value) {
        HeartDevilOnAdvancement = value;
    }

    /**
     * Presence threshold in Spirit Vein Qi; the description states the vein is not drained by it.
     */
    public float getBreakthroughMinChunkQi() {
        return BreakthroughMinChunkQi;
    }

    public void setBreakthroughMinChunkQi(float value) {
        BreakthroughMinChunkQi = value;
    }

    /**
     * Base term of the breakthrough duration, used with getBreakthroughDurationRealmMultiplier;
     * ifConfigUpdate resets it only for files older than version 2.
     */
    public float getBreakthroughBaseSeconds() {
        return BreakthroughBaseSeconds;
    }

    public void setBreakthroughBaseSeconds(float value) {
        BreakthroughBaseSeconds = value;
    }

    public float getBreakthroughDurationRealmMultiplier() {
        return BreakthroughDurationRealmMultiplier;
    }

    public void setBreakthroughDurationRealmMultiplier(float value) {
        BreakthroughDurationRealmMultiplier = value;
    }

    /**
     * Advancement counterpart of getBreakthroughMinChunkQi, with a lower default bar of 200.
     */
    public float getAdvancementMinChunkQi() {
        return AdvancementMinChunkQi;
    }

    public void setAdvancementMinChunkQi(float value) {
        AdvancementMinChunkQi = value;
    }

    public float getAdvancementBaseSeconds() {
        return AdvancementBaseSeconds;
    }

    public void setAdvancementBaseSeconds(float value) {
        AdvancementBaseSeconds = value;
    }

    public float getAdvancementDurationRealmMultiplier() {
        return AdvancementDurationRealmMultiplier;
    }

    public void setAdvancementDurationRealmMultiplier(float value) {
        AdvancementDurationRealmMultiplier = value;
    }

    /**
     * Switches the whole Ascension capstone off, per the description of Ascension-Min-Chunk-Qi.
     */
    public boolean isAscensionEnabled() {
        return AscensionEnabled;
    }

    public void setAscensionEnabled(boolean value) {
        AscensionEnabled = value;
    }

    public float getAscensionMinChunkQi() {
        return AscensionMinChunkQi;
    }

    public void setAscensionMinChunkQi(float value) {
        AscensionMinChunkQi = value;
    }

    public float getAscensionBaseSeconds() {
        return AscensionBaseSeconds;
    }

    public void setAscensionBaseSeconds(float value) {
        AscensionBaseSeconds = value;
    }

    /**
     * Exponent is the prior Ascension count, not the realm, unlike the breakthrough and
     * advancement multipliers.
     */
    public float getAscensionDurationPerAscensionMultiplier() {
        return AscensionDurationPerAscensionMultiplier;
    }

    public void setAscensionDurationPerAscensionMultiplier(float value) {
        AscensionDurationPerAscensionMultiplier = value;
    }

    public float getAscensionStrikeIntervalSeconds() {
        return AscensionStrikeIntervalSeconds;
    }

    public void setAscensionStrikeIntervalSeconds(float value) {
        AscensionStrikeIntervalSeconds = value;
    }

    public float getAscensionDamagePercentOfMaxHealth() {
        return AscensionDamagePercentOfMaxHealth;
    }

    public void setAscensionDamagePercentOfMaxHealth(float value) {
        AscensionDamagePercentOfMaxHealth = value;
    }

    /**
     * Per-strike growth factor; values below 1 would make later strikes weaker than the first.
     */
    public float getAscensionDamageEscalationPerStrike() {
        return AscensionDamageEscalationPerStrike;
    }

    public void setAscensionDamageEscalationPerStrike(float value) {
        AscensionDamageEscalationPerStrike = value;
    }

    public boolean isAscensionLethal() {
        return AscensionLethal;
    }

    public void setAscensionLethal(boolean value) {
        AscensionLethal = value;
    }

    /**
     * Seconds, so the 3600 default is one hour before another attempt may begin.
     */
    public float getAscensionCooldownSecondsOnFailure() {
        return AscensionCooldownSecondsOnFailure;
    }

    public void setAscensionCooldownSecondsOnFailure(float value) {
        AscensionCooldownSecondsOnFailure = value;
    }

    /**
     * Separate from getTribulationStormRadius, so the wider Ascension storm can be tuned on its
     * own.
     */
    public float getAscensionStormRadius() {
        return AscensionStormRadius;
    }

    public void setAscensionStormRadius(float value) {
        AscensionStormRadius = value;
    }

    public String getAscensionStormWeatherCrimson() {
        return AscensionStormWeatherCrimson;
    }

    public void setAscensionStormWeatherCrimson(String value) {
        AscensionStormWeatherCrimson = value;
    }

    public boolean isAscensionPrestigeEnabled() {
        return AscensionPrestigeEnabled;
    }

    public void setAscensionPrestigeEnabled(boolean value) {
        AscensionPrestigeEnabled = value;
    }

    public float getAscensionPrestigeQiGainPercentPerStack() {
        return AscensionPrestigeQiGainPercentPerStack;
    }

    public void setAscensionPrestigeQiGainPercentPerStack(float value) {
        AscensionPrestigeQiGainPercentPerStack = value;
    }

    public float getAscensionPrestigeRitualEasePercentPerStack() {
        return AscensionPrestigeRitualEasePercentPerStack;
    }

    public void setAscensionPrestigeRitualEasePercentPerStack(float value) {
        AscensionPrestigeRitualEasePercentPerStack = value;
    }

    /**
     * Caps how many stacks grant bonuses; the completion count itself may exceed it.
     */
    public int getAscensionPrestigeMaxStacks() {
        return AscensionPrestigeMaxStacks;
    }

    public void setAscensionPrestigeMaxStacks(int value) {
        AscensionPrestigeMaxStacks = value;
    }

    public float getAscensionPrestigeDaoAffinityNudgePerStack() {
        return AscensionPrestigeDaoAffinityNudgePerStack;
    }

    public void setAscensionPrestigeDaoAffinityNudgePerStack(float value) {
        AscensionPrestigeDaoAffinityNudgePerStack = value;
    }

    /**
     * Returned as stored; whether and how it is granted is decided by the caller.
     */
    public String getAscensionPrestigeStartingTechniqueId() {
        return AscensionPrestigeStartingTechniqueId;
    }

    public void setAscensionPrestigeStartingTechniqueId(String value) {
        AscensionPrestigeStartingTechniqueId = value;
    }
}
