/*
 * Holds the settings for cave abodes, spirit springs, upkeep, the sect-hall spring, spirit-stone
 * drops, seclusion, spirit fields and field weather, with each value seeded by its field
 * initializer. CODEC pairs every field with a hyphenated key and two lambdas. Decoding builds an
 * instance through the no-argument constructor and writes each value it reads into the matching
 * field; encoding reads the fields back out. After decoding, ifConfigUpdate resets the name,
 * raises a stale version and puts back every description text, and it reports whether any of these
 * changed. Callers read settings through the getters: the field and grace getters clamp
 * out-of-range values, while the earlier groups return the stored value as written.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class DwellingConfig {

    /**
     * Expected value of the ConfigName key. ifConfigUpdate compares against it ignoring case, so a
     * file holding the same words in different capitals keeps its spelling, while any other name
     * is replaced.
     */
    private String ConfigNameDefault = "Dwelling Config";
    /**
     * Starts equal to the default and is overwritten only when CODEC decodes a ConfigName key or
     * ifConfigUpdate resets it.
     */
    private String ConfigName = ConfigNameDefault;

    /**
     * The version this code expects, held as an instance field rather than a static constant.
     * ifConfigUpdate only ever raises ConfigVersion up to it: a stored 3 becomes 5, but a stored 7
     * stays 7.
     */
    private final int ConfigVersionDefault = 5;

    /**
     * Defaults to the current version, so an instance built without a file needs no bump in
     * ifConfigUpdate.
     */
    private int ConfigVersion = ConfigVersionDefault;

    // Master toggle for the Dwelling system.
    private boolean DwellingsEnabled = true;
    /**
     * Returned by its getter without any bound, so a zero or negative radius from the file reaches
     * callers unchanged.
     */
    private int DwellingRadiusChunks = 1;
    /**
     * Both regen multipliers are plain floats with no clamp in their getters. Whatever the file
     * holds, including values below zero, is handed to callers as written.
     */
    private float DwellingOwnerRegenMultiplier = 1.25f;
    private float DwellingOutsiderRegenMultiplier = 0.5f;
    /**
     * Help text stored under the Description-Dwellings key. ifConfigUpdate replaces any stored
     * text that differs from this default other than by letter case, so hand edits to it do not
     * survive that call.
     */
    private String DwellingsDescDefault = "Dwellings-Enabled is the master toggle for Cave Abodes. A cultivator claims one with /cultivation abode claim while standing in the chunk they want as its heart; it covers Dwelling-Radius-Chunks chunks in every direction and only one abode may be held per cultivator. While an abode is sustained (see Upkeep-*), its owner meditates inside it at Dwelling-Owner-Regen-Multiplier and everyone else at Dwelling-Outsider-Regen-Multiplier, and outsiders cannot inscribe formations on its ground.";
    /**
     * The description fields have no getters in this class. They are only carried through CODEC
     * and checked by ifConfigUpdate.
     */
    private String DwellingsDesc = DwellingsDescDefault;

    /**
     * None of the five spring values below is bounded by its getter. Combining the rate, the vein
     * multipliers and the cap parts into an actual figure is not done here.
     */
    private float SpringQiPerHour = 60.0f;
    private float SpringRichVeinMultiplier = 1.5f;
    private float SpringDragonVeinMultiplier = 2.5f;
    /**
     * The pool cap is stored as two separate inputs, a base and a per-realm step. This class never
     * adds or scales them, and neither getter rejects negatives.
     */
    private float SpringPoolBaseCap = 500.0f;
    private float SpringPoolCapPerRealm = 250.0f;
    /**
     * Spring help text, restored by ifConfigUpdate under the same case-insensitive rule as the
     * other descriptions.
     */
    private String SpringDescDefault = "The Spirit Spring gathers Spring-Qi-Per-Hour of Qi every real-world hour, multiplied by Spring-Rich-Vein-Multiplier or Spring-Dragon-Vein-Multiplier when the abode sits on a rich or dragon Spirit Vein. It fills whether or not the owner is online, but it stops at a pool cap of Spring-Pool-Base-Cap plus Spring-Pool-Cap-Per-Realm per realm the owner has reached - an abandoned abode overflows and wastes what it gathers. Collect the pool with /cultivation abode collect while standing inside it; it cannot be collected from afar.";
    private String SpringDesc = SpringDescDefault;

    /**
     * The upkeep toggle and the four upkeep settings that follow are all returned raw by their
     * getters.
     */
    private boolean UpkeepEnabled = true;
    // Comma-separated itemId:hours pairs.
    private String UpkeepItemHoursDefault = "Cultivation_SpiritStone:24,Cultivation_DivineCore:36,Cultivation_ProfoundCore:12,Cultivation_SpiritCore:4,Cultivation_QiGatheringPill:6,Cultivation_ClarityPill:6,Cultivation_TribulationWardPill:8,Cultivation_ClearMindPill:8";
    /**
     * The tribute list stays a single string here. This class never splits or validates it, so a
     * malformed entry passes through the getter untouched.
     */
    private String UpkeepItemHours = UpkeepItemHoursDefault;
    /**
     * Zero by default. The getter does not clamp, so a negative grant from the file would reach
     * callers as written.
     */
    private float UpkeepInitialFreeHours = 0.0f;
    private float UpkeepMaxBankedHours = 720.0f; // 30 days
    /**
     * Like the banked-hours cap above it, this value is stored as hours in a float and returned
     * without a bound.
     */
    private float UpkeepGraceHours = 168.0f; // 7 days
    private String UpkeepDescDefault = "An abode must be fed. Upkeep-Item-Hours lists itemId:hours tribute - deposit the stack in your hand with /cultivation abode deposit and each item extends the abode's sustenance by its hours. A newly claimed abode starts with Upkeep-Initial-Free-Hours paid (0 by default: its spring stays dry until you first feed it - note that any grant here is handed out again on every new claim, so a generous value lets players abandon and re-claim to dwell for free), and no abode may bank more than Upkeep-Max-Banked-Hours at once. When upkeep runs out the spring stops gathering immediately; after a further Upkeep-Grace-Hours the claim is released entirely and the banked pool is lost. A sect hall's spring is never released this way - it belongs to the hall and simply stops gathering until fed. Set Upkeep-Enabled false to make abodes permanent and free.";
    private String UpkeepDesc = UpkeepDescDefault;

    /**
     * The sect-hall toggle and its two multipliers are stored raw, with no clamping on read.
     */
    private boolean SectHallSpringEnabled = true;
    private float SectSpringRateMultiplier = 1.5f;
    private float SectSpringPoolCapMultiplier = 2.0f;

    private String SectSpringDescDefault = "With Sect-Hall-Spring-Enabled, a sect's claimed hall grows its own Spirit Spring - gathering at Sect-Spring-Rate-Multiplier times the personal rate into a pool Sect-Spring-Pool-Cap-Multiplier times as deep, and collectable by ANY member standing in the hall (first there takes it, so it rewards showing up). It follows the hall: moving the hall moves the spring, losing the hall in a siege hands the spring to the victor, and it takes upkeep exactly like a personal abode.";
    private String SectSpringDesc = SectSpringDescDefault;

    /**
     * Both drop chances are floats returned unchanged. Unlike getSpringGraceFillFraction, their
     * getters do not hold them inside 0..1.
     */
    private float SpiritStoneKillDropChance = 0.04f;
    private float SpiritStoneTribulationDropChance = 0.35f;
    private String SpiritStoneDescDefault = "Spirit Stones are the currency abodes are sustained with. SpiritStone-Kill-Drop-Chance is rolled when a cultivator slays a creature (independent of the cultivation-core roll, so a kill can yield both), and SpiritStone-Tribulation-Drop-Chance when they SURVIVE a tribulation strike - the heavens' lightning crystallizes the Qi it scatters.";
    private String SpiritStoneDesc = SpiritStoneDescDefault;

    /**
     * SeclusionQiPerHour and SeclusionMaxHours below have getters but no setters. They change only
     * through CODEC decoding or their initializers.
     */
    private boolean SeclusionEnabled = true;
    private float SeclusionQiPerHour = 25.0f;
    private float SeclusionMaxHours = 24.0f;

    // Whether seclusion Qi is drawn from the Spirit Spring instead of generated on its own
    private boolean SeclusionDrainsSpring = true;

    private String SeclusionDescDefault = "Closed-door seclusion (\u95ed\u5173). Begin meditating inside your own Cave Abode (or your sect's hall) and then log out, and you enter seclusion: you keep gathering Seclusion-Qi-Per-Hour of Qi per real-world hour while offline, credited the moment you next log in. It counts at most Seclusion-Max-Hours of any one absence, requires the abode's upkeep to still be paid, and is deliberately slower than sitting there awake - it exists so a cultivator who cannot spend forty minutes meditating still advances, not as a better way to cultivate. With Seclusion-Drains-Spring the Qi is taken FROM the abode's Spirit Spring rather than created, so seclusion and /cultivation abode collect draw on the same pool and the abode never pays twice for the same hours; turn it off to let seclusion generate Qi independently of the spring. Set Seclusion-Enabled false to disable it entirely.";
    private String SeclusionDesc = SeclusionDescDefault;

    /**
     * This section starts the settings whose getters clamp. The raw fields keep whatever the file
     * held, and CODEC's getters encode those raw values. A Field-Pool-Cap of -2 therefore reads as
     * 0 through getFieldPoolCap but is written back as -2.
     */
    private boolean FieldsEnabled = true;
    /**
     * Floored at zero on read, so a negative growth rate reads as 0.
     */
    private float FieldHerbsPerHour = 0.5f;
    /**
     * Both vein multipliers are floored at zero but have no upper bound.
     */
    private float FieldRichVeinMultiplier = 1.6f;
    private float FieldDragonVeinMultiplier = 2.5f;
    private float FieldPoolCap = 8.0f;
    /**
     * The three quality bases are clamped to 0..1 by their getters. The formation bonus scale
     * below them is only floored at 0, so it may exceed 1.
     */
    private float HerbQualityNormalBase = 0.35f;
    private float HerbQualityRichBase = 0.6f;
    private float HerbQualityDragonBase = 0.9f;
    private float HerbQualityFormationBonusScale = 0.5f;
    /**
     * Fields help text, restored by ifConfigUpdate like the others.
     */
    private String FieldsDescDefault = "Fields-Enabled is the master toggle for Spirit Field plots. /cultivation abode field plant starts a plot in your claimed Cave Abode (one per abode); it then grows Field-Herbs-Per-Hour of Spirit Herb progress every real-world hour - multiplied by Field-Rich-Vein-Multiplier or Field-Dragon-Vein-Multiplier on a rich or dragon vein, and by any Qi-Gathering formation covering the chunk (via Herb-Quality-Formation-Bonus-Scale, which ALSO lifts quality, not just yield) - up to a flat Field-Pool-Cap. It only accrues while the abode's upkeep is sustained, exactly like the spring. /cultivation abode field harvest banks whole herbs into your inventory, each stamped with a quality between Herb-Quality-Normal-Base, Herb-Quality-Rich-Base or Herb-Quality-Dragon-Base (by the CURRENT vein tier at harvest time) plus the formation bonus - that quality feeds directly into the Pill Cauldron's grade roll (see AlchemyConfig's Description-AlchemyGrade). A plot is dropped if its owner's abode ever lapses or is abandoned, the same self-healing rule Dwellings applies to itself.";
    private String FieldsDesc = FieldsDescDefault;

    /**
     * A float written with an integer-looking literal. Its getter enforces a floor of one second,
     * so 0, 0.5 or a negative value in the file reads as 1.
     */
    private float FieldWeatherSampleIntervalSeconds = 60f;

    /**
     * Floored at zero by its getter, so a negative file value reads as 0 while the field keeps the
     * negative number.
     */
    private float FieldWeatherSampleTtlMinutes = 20.0f;
    /**
     * The two weather multipliers and the two affinity multipliers below are floored at zero only,
     * with no upper cap.
     */
    private float FieldWeatherMatchMultiplier = 1.5f;

    private float FieldWeatherAmbientMultiplier = 1.1f;
    private float HerbAffinityMatchedMultiplier = 1.35f;

    private float HerbAffinityMismatchedMultiplier = 0.9f;
    /**
     * Field-weather help text, kept in step with its default by ifConfigUpdate.
     */
    private String FieldWeatherDescDefault = "Every Field-Weather-Sample-Interval-Seconds, each online cultivator's current weather is sampled and its element resolved the same way Weather-Qi resolves one for meditation (Weather-Element-Keywords). An elemental Spirit Field variety (Sunpetal/Fire, Mistcap/Water, Bramblewort/Wood - see /cultivation abode field varieties) then grows at Field-Weather-Match-Multiplier when the sampled weather shares its element, Field-Weather-Ambient-Multiplier under any OTHER elemental weather, or neutral (1x) under unmapped/clear weather; the base Spirit Herb never matches and only ever reads ambient-or-neutral. A sampled reading is applied across the WHOLE elapsed accrual window rather than integrated per second (the same simplification Description-Fields already documents for vein tier and quality), and lapses back to neutral if a plot goes unsampled for Field-Weather-Sample-Ttl-Minutes - so a long-offline plot never keeps riding one lucky reading forever. Separately, refining a pill for a specific effect at the Pill Cauldron weighs any herb whose variety favors that effect by Herb-Affinity-Matched-Multiplier, and any other variety by Herb-Affinity-Mismatched-Multiplier - the base Spirit Herb is always neutral (1x) regardless of the target effect.";
    private String FieldWeatherDesc = FieldWeatherDescDefault;

    /**
     * The grace hour cap is floored at 0. The fill fraction is clamped into 0..1, so 1.4 reads as
     * 1.0 and -0.1 reads as 0.
     */
    private float SpringGraceMaxHours = 8.0f;
    private float SpringGraceFillFraction = 0.25f;

    /**
     * Spring-grace help text. It is the last description checked by ifConfigUpdate.
     */
    private String SpringGraceDescDefault = "When a Spirit Spring's pool is full and would otherwise waste what it gathers, Spring-Grace-Fill-Fraction of that overflowed time is banked instead as grace, up to a cap of Spring-Grace-Max-Hours. Banked grace is spent automatically the next time the pool has room, letting it fill past what elapsed real time alone would have earned - a small, capped softening of the cliff for a cultivator who occasionally misses a day, not a way to bank unlimited offline hours. Grace only ever derives from time the abode's upkeep actually covered; a lapsed, unpaid abode's dry time is untouched by this and still earns nothing.";
    private String SpringGraceDesc = SpringGraceDescDefault;

    /**
     * Receives whatever the spacer key holds when a file is decoded, but CODEC's encoder always
     * writes a single space whatever this field holds, and no other member reads it.
     */
    private String Space = " ";

    /**
     * Each append(...).add() step registers one key with a setter used on decode and a getter used
     * on encode, and build() ends the chain. If a key string is renamed, a file still using the
     * old key no longer feeds that field. If a field is renamed, only its two lambdas need
     * updating. The getters here read the raw fields rather than the clamping accessors, so
     * clamped values are never written back to the file.
     */
    public static final BuilderCodec<DwellingConfig> CODEC = BuilderCodec.builder(DwellingConfig.class, DwellingConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING),
                    (config, value) -> config.ConfigName = value,
                    config -> config.ConfigName)
            .add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> config.ConfigVersion = value,
                    config -> config.ConfigVersion)
            .add()
            // Blank spacer entry in the written file
            .append(new KeyedCodec<>(" ", Codec.STRING),
                    (config, value) -> config.Space = value,
                    config -> " ")
            .add()
            .append(new KeyedCodec<>("Dwellings-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.DwellingsEnabled = value,
                    config -> config.DwellingsEnabled)
            .add()
            .append(new KeyedCodec<>("Dwelling-Radius-Chunks", Codec.INTEGER),
                    (config, value) -> config.DwellingRadiusChunks = value,
                    config -> config.DwellingRadiusChunks)
            .add()
            .append(new KeyedCodec<>("Dwelling-Owner-Regen-Multiplier", Codec.FLOAT),
                    (config, value) -> config.DwellingOwnerRegenMultiplier = value,
                    config -> config.DwellingOwnerRegenMultiplier)
            .add()
            .append(new KeyedCodec<>("Dwelling-Outsider-Regen-Multiplier", Codec.FLOAT),
                    (config, value) -> config.DwellingOutsiderRegenMultiplier = value,
                    config -> config.DwellingOutsiderRegenMultiplier)
            .add()
            .append(new KeyedCodec<>("Description-Dwellings", Codec.STRING),
                    (config, value) -> config.DwellingsDesc = value,
                    config -> config.DwellingsDesc)
            .add()
            .append(new KeyedCodec<>("Spring-Qi-Per-Hour", Codec.FLOAT),
                    (config, value) -> config.SpringQiPerHour = value,
                    config -> config.SpringQiPerHour)
            .add()
            .append(new KeyedCodec<>("Spring-Rich-Vein-Multiplier", Codec.FLOAT),
                    (config, value) -> config.SpringRichVeinMultiplier = value,
                    config -> config.SpringRichVeinMultiplier)
            .add()
            .append(new KeyedCodec<>("Spring-Dragon-Vein-Multiplier", Codec.FLOAT),
                    (config, value) -> config.SpringDragonVeinMultiplier = value,
                    config -> config.SpringDragonVeinMultiplier)
            .add()
            .append(new KeyedCodec<>("Spring-Pool-Base-Cap", Codec.FLOAT),
                    (config, value) -> config.SpringPoolBaseCap = value,
                    config -> config.SpringPoolBaseCap)
            .add()
            .append(new KeyedCodec<>("Spring-Pool-Cap-Per-Realm", Codec.FLOAT),
                    (config, value) -> config.SpringPoolCapPerRealm = value,
                    config -> config.SpringPoolCapPerRealm)
            .add()
            .append(new KeyedCodec<>("Description-Spring", Codec.STRING),
                    (config, value) -> config.SpringDesc = value,
                    config -> config.SpringDesc)
            .add()
            .append(new KeyedCodec<>("Upkeep-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.UpkeepEnabled = value,
                    config -> config.UpkeepEnabled)
            .add()
            .append(new KeyedCodec<>("Upkeep-Item-Hours", Codec.STRING),
                    (config, value) -> config.UpkeepItemHours = value,
                    config -> config.UpkeepItemHours)
            .add()
            .append(new KeyedCodec<>("Upkeep-Initial-Free-Hours", Codec.FLOAT),
                    (config, value) -> config.UpkeepInitialFreeHours = value,
                    config -> config.UpkeepInitialFreeHours)
            .add()
            .append(new KeyedCodec<>("Upkeep-Max-Banked-Hours", Codec.FLOAT),
                    (config, value) -> config.UpkeepMaxBankedHours = value,
                    config -> config.UpkeepMaxBankedHours)
            .add()
            .append(new KeyedCodec<>("Upkeep-Grace-Hours", Codec.FLOAT),
                    (config, value) -> config.UpkeepGraceHours = value,
                    config -> config.UpkeepGraceHours)
            .add()
            .append(new KeyedCodec<>("Description-Upkeep", Codec.STRING),
                    (config, value) -> config.UpkeepDesc = value,
                    config -> config.UpkeepDesc)
            .add()
            .append(new KeyedCodec<>("Sect-Hall-Spring-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.SectHallSpringEnabled = value,
                    config -> config.SectHallSpringEnabled)
            .add()
            .append(new KeyedCodec<>("Sect-Spring-Rate-Multiplier", Codec.FLOAT),
                    (config, value) -> config.SectSpringRateMultiplier = value,
                    config -> config.SectSpringRateMultiplier)
            .add()
            .append(new KeyedCodec<>("Sect-Spring-Pool-Cap-Multiplier", Codec.FLOAT),
                    (config, value) -> config.SectSpringPoolCapMultiplier = value,
                    config -> config.SectSpringPoolCapMultiplier)
            .add()
            .append(new KeyedCodec<>("Description-SectSpring", Codec.STRING),
                    (config, value) -> config.SectSpringDesc = value,
                    config -> config.SectSpringDesc)
            .add()
            .append(new KeyedCodec<>("SpiritStone-Kill-Drop-Chance", Codec.FLOAT),
                    (config, value) -> config.SpiritStoneKillDropChance = value,
                    config -> config.SpiritStoneKillDropChance)
            .add()
            .append(new KeyedCodec<>("SpiritStone-Tribulation-Drop-Chance", Codec.FLOAT),
                    (config, value) -> config.SpiritStoneTribulationDropChance = value,
                    config -> config.SpiritStoneTribulationDropChance)
            .add()
            .append(new KeyedCodec<>("Description-SpiritStone", Codec.STRING),
                    (config, value) -> config.SpiritStoneDesc = value,
                    config -> config.SpiritStoneDesc)
            .add()
            .append(new KeyedCodec<>("Seclusion-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.SeclusionEnabled = value,
                    config -> config.SeclusionEnabled)
            .add()
            .append(new KeyedCodec<>("Seclusion-Qi-Per-Hour", Codec.FLOAT),
                    (config, value) -> config.SeclusionQiPerHour = value,
                    config -> config.SeclusionQiPerHour)
            .add()
            .append(new KeyedCodec<>("Seclusion-Max-Hours", Codec.FLOAT),
                    (config, value) -> config.SeclusionMaxHours = value,
                    config -> config.SeclusionMaxHours)
            .add()
            .append(new KeyedCodec<>("Seclusion-Drains-Spring", Codec.BOOLEAN),
                    (config, value) -> config.SeclusionDrainsSpring = value,
                    config -> config.SeclusionDrainsSpring)
            .add()
            .append(new KeyedCodec<>("Description-Seclusion", Codec.STRING),
                    (config, value) -> config.SeclusionDesc = value,
                    config -> config.SeclusionDesc)
            .add()
            .append(new KeyedCodec<>("Fields-Enabled", Codec.BOOLEAN),
                    (config, value) -> config.FieldsEnabled = value,
                    config -> config.FieldsEnabled)
            .add()
            .append(new KeyedCodec<>("Field-Herbs-Per-Hour", Codec.FLOAT),
                    (config, value) -> config.FieldHerbsPerHour = value,
                    config -> config.FieldHerbsPerHour)
            .add()
            .append(new KeyedCodec<>("Field-Rich-Vein-Multiplier", Codec.FLOAT),
                    (config, value) -> config.FieldRichVeinMultiplier = value,
                    config -> config.FieldRichVeinMultiplier)
            .add()
            .append(new KeyedCodec<>("Field-Dragon-Vein-Multiplier", Codec.FLOAT),
                    (config, value) -> config.FieldDragonVeinMultiplier = value,
                    config -> config.FieldDragonVeinMultiplier)
            .add()
            .append(new KeyedCodec<>("Field-Pool-Cap", Codec.FLOAT),
                    (config, value) -> config.FieldPoolCap = value,
                    config -> config.FieldPoolCap)
            .add()
            .append(new KeyedCodec<>("Herb-Quality-Normal-Base", Codec.FLOAT),
                    (config, value) -> config.HerbQualityNormalBase = value,
                    config -> config.HerbQualityNormalBase)
            .add()
            .append(new KeyedCodec<>("Herb-Quality-Rich-Base", Codec.FLOAT),
                    (config, value) -> config.HerbQualityRichBase = value,
                    config -> config.HerbQualityRichBase)
            .add()
            .append(new KeyedCodec<>("Herb-Quality-Dragon-Base", Codec.FLOAT),
                    (config, value) -> config.HerbQualityDragonBase = value,
                    config -> config.HerbQualityDragonBase)
            .add()
            .append(new KeyedCodec<>("Herb-Quality-Formation-Bonus-Scale", Codec.FLOAT),
                    (config, value) -> config.HerbQualityFormationBonusScale = value,
                    config -> config.HerbQualityFormationBonusScale)
            .add()
            .append(new KeyedCodec<>("Description-Fields", Codec.STRING),
                    (config, value) -> config.FieldsDesc = value,
                    config -> config.FieldsDesc)
            .add()
            .append(new KeyedCodec<>("Field-Weather-Sample-Interval-Seconds", Codec.FLOAT),
                    (config, value) -> config.FieldWeatherSampleIntervalSeconds = value,
                    config -> config.FieldWeatherSampleIntervalSeconds)
            .add()
            .append(new KeyedCodec<>("Field-Weather-Sample-Ttl-Minutes", Codec.FLOAT),
                    (config, value) -> config.FieldWeatherSampleTtlMinutes = value,
                    config -> config.FieldWeatherSampleTtlMinutes)
            .add()
            .append(new KeyedCodec<>("Field-Weather-Match-Multiplier", Codec.FLOAT),
                    (config, value) -> config.FieldWeatherMatchMultiplier = value,
                    config -> config.FieldWeatherMatchMultiplier)
            .add()
            .append(new KeyedCodec<>("Field-Weather-Ambient-Multiplier", Codec.FLOAT),
                    (config, value) -> config.FieldWeatherAmbientMultiplier = value,
                    config -> config.FieldWeatherAmbientMultiplier)
            .add()
            .append(new KeyedCodec<>("Herb-Affinity-Matched-Multiplier", Codec.FLOAT),
                    (config, value) -> config.HerbAffinityMatchedMultiplier = value,
                    config -> config.HerbAffinityMatchedMultiplier)
            .add()
            .append(new KeyedCodec<>("Herb-Affinity-Mismatched-Multiplier", Codec.FLOAT),
                    (config, value) -> config.HerbAffinityMismatchedMultiplier = value,
                    config -> config.HerbAffinityMismatchedMultiplier)
            .add()
            .append(new KeyedCodec<>("Description-FieldWeather", Codec.STRING),
                    (config, value) -> config.FieldWeatherDesc = value,
                    config -> config.FieldWeatherDesc)
            .add()
            .append(new KeyedCodec<>("Spring-Grace-Max-Hours", Codec.FLOAT),
                    (config, value) -> config.SpringGraceMaxHours = value,
                    config -> config.SpringGraceMaxHours)
            .add()
            .append(new KeyedCodec<>("Spring-Grace-Fill-Fraction", Codec.FLOAT),
                    (config, value) -> config.SpringGraceFillFraction = value,
                    config -> config.SpringGraceFillFraction)
            .add()
            .append(new KeyedCodec<>("Description-SpringGrace", Codec.STRING),
                    (config, value) -> config.SpringGraceDesc = value,
                    config -> config.SpringGraceDesc)
            .add()
            .build();

    // Restores the name, version and description texts to the built-in defaults;
    // returns true if anything had to be changed.
    public boolean ifConfigUpdate() {
        // Starts false and is set by any of the checks below. The checks are independent, so every
        // one runs even after an earlier one has already fired.
        boolean configUpdated = false;

        // Because the comparison ignores case, a name that differs only in capitals is left alone
        // and does not count as a change.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)) {
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // Only a lower stored version is corrected: a stored 4 triggers the bump, while a stored 5
        // or 9 does not. Numeric and boolean settings are never touched by this method, so a
        // version bump leaves the file's tuning values in place.
        if (ConfigVersionDefault > ConfigVersion) {
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }

        // Each description is compared to its default ignoring case. An edited text is replaced
        // wholesale, and one differing only in case is kept. Each check calls a method on the
        // stored text, so these fields must be non-null when this runs.
        if (!DwellingsDesc.equalsIgnoreCase(DwellingsDescDefault)) {
            configUpdated = true;
            DwellingsDesc = DwellingsDescDefault;
        }
        // Same rule as above, applied to the spring description.
        if (!SpringDesc.equalsIgnoreCase(SpringDescDefault)) {
            configUpdated = true;
            SpringDesc = SpringDescDefault;
        }
        if (!UpkeepDesc.equalsIgnoreCase(UpkeepDescDefault)) {
            configUpdated = true;
            UpkeepDesc = UpkeepDescDefault;
        }
        if (!SectSpringDesc.equalsIgnoreCase(SectSpringDescDefault)) {
            configUpdated = true;
            SectSpringDesc = SectSpringDescDefault;
        }
        if (!SpiritStoneDesc.equalsIgnoreCase(SpiritStoneDescDefault)) {
            configUpdated = true;
            SpiritStoneDesc = SpiritStoneDescDefault;
        }
        // Same rule, applied to the seclusion text.
        if (!SeclusionDesc.equalsIgnoreCase(SeclusionDescDefault)) {
            configUpdated = true;
            SeclusionDesc = SeclusionDescDefault;
        }
        if (!FieldsDesc.equalsIgnoreCase(FieldsDescDefault)) {
            configUpdated = true;
            FieldsDesc = FieldsDescDefault;
        }
        if (!FieldWeatherDesc.equalsIgnoreCase(FieldWeatherDescDefault)) {
            configUpdated = true;
            FieldWeatherDesc = FieldWeatherDescDefault;
        }
        // Last check. Its outcome joins the shared flag like all the others.
        if (!SpringGraceDesc.equalsIgnoreCase(SpringGraceDescDefault)) {
            configUpdated = true;
            SpringGraceDesc = SpringGraceDescDefault;
        }
        // True means at least one field was reset in memory. This method writes nothing out
        // itself.
        return configUpdated;
    }

    /**
     * Plain accessor. Every setter in this class stores its argument directly with no validation.
     */
    public boolean isDwellingsEnabled() {
        return DwellingsEnabled;
    }

    public void setDwellingsEnabled(boolean value) {
        DwellingsEnabled = value;
    }

    /**
     * Returned exactly as stored, so 0 or a negative radius is passed through.
     */
    public int getDwellingRadiusChunks() {
        return DwellingRadiusChunks;
    }

    public void setDwellingRadiusChunks(int value) {
        DwellingRadiusChunks = value;
    }

    public float getDwellingOwnerRegenMultiplier() {
        return DwellingOwnerRegenMultiplier;
    }

    public void setDwellingOwnerRegenMultiplier(float value) {
        DwellingOwnerRegenMultiplier = value;
    }

    public float getDwellingOutsiderRegenMultiplier() {
        return DwellingOutsiderRegenMultiplier;
    }

    public void setDwellingOutsiderRegenMultiplier(float value) {
        DwellingOutsiderRegenMultiplier = value;
    }

    /**
     * Unclamped, as are all the spring getters that follow.
     */
    public float getSpringQiPerHour() {
        return SpringQiPerHour;
    }

    public void setSpringQiPerHour(float value) {
        SpringQiPerHour = value;
    }

    public float getSpringRichVeinMultiplier() {
        return SpringRichVeinMultiplier;
    }

    public void setSpringRichVeinMultiplier(float value) {
        SpringRichVeinMultiplier = value;
    }

    public float getSpringDragonVeinMultiplier() {
        return SpringDragonVeinMultiplier;
    }

    public void setSpringDragonVeinMultiplier(float value) {
        SpringDragonVeinMultiplier = value;
    }

    public float getSpringPoolBaseCap() {
        return SpringPoolBaseCap;
    }

    public void setSpringPoolBaseCap(float value) {
        SpringPoolBaseCap = value;
    }

    public float getSpringPoolCapPerRealm() {
        return SpringPoolCapPerRealm;
    }

    public void setSpringPoolCapPerRealm(float value) {
        SpringPoolCapPerRealm = value;
    }

    public boolean isUpkeepEnabled() {
        return UpkeepEnabled;
    }

    public void setUpkeepEnabled(boolean value) {
        UpkeepEnabled = value;
    }

    /**
     * Returns the raw comma-separated string. No parsing or checking of the pairs happens in this
     * class.
     */
    public String getUpkeepItemHours() {
        return UpkeepItemHours;
    }

    public void setUpkeepItemHours(String value) {
        UpkeepItemHours = value;
    }

    /**
     * Returned without a floor, unlike the field-group getters further down.
     */
    public float getUpkeepInitialFreeHours() {
        return UpkeepInitialFreeHours;
    }

    public void setUpkeepInitialFreeHours(float value) {
        UpkeepInitialFreeHours = value;
    }

    public float getUpkeepMaxBankedHours() {
        return UpkeepMaxBankedHours;
    }

    public void setUpkeepMaxBankedHours(float value) {
        UpkeepMaxBankedHours = value;
    }

    /**
     * Unclamped, so a negative grace period reaches callers as stored.
     */
    public float getUpkeepGraceHours() {
        return UpkeepGraceHours;
    }

    public void setUpkeepGraceHours(float value) {
        UpkeepGraceHours = value;
    }

    public boolean isSectHallSpringEnabled() {
        return SectHallSpringEnabled;
    }

    public void setSectHallSpringEnabled(boolean value) {
        SectHallSpringEnabled = value;
    }

    public float getSectSpringRateMultiplier() {
        return SectSpringRateMultiplier;
    }

    public void setSectSpringRateMultiplier(float value) {
        SectSpringRateMultiplier = value;
    }

    public float getSectSpringPoolCapMultiplier() {
        return SectSpringPoolCapMultiplier;
    }

    public void setSectSpringPoolCapMultiplier(float value) {
        SectSpringPoolCapMultiplier = value;
    }

    public boolean isSeclusionEnabled() {
        return SeclusionEnabled;
    }

    public void setSeclusionEnabled(boolean value) {
        SeclusionEnabled = value;
    }

    /**
     * This getter and getSeclusionMaxHours have no matching setters, so their values change only
     * when CODEC decodes a file.
     */
    public float getSeclusionQiPerHour() {
        return SeclusionQiPerHour;
    }

    public float getSeclusionMaxHours() {
        return SeclusionMaxHours;
    }

    /**
     * Plain boolean read. Its setter below is the only seclusion setter in the class.
     */
    public boolean isSeclusionDrainsSpring() {
        return SeclusionDrainsSpring;
    }

    public void setSeclusionDrainsSpring(boolean value) {
        SeclusionDrainsSpring = value;
    }

    /**
     * Returned raw. A chance above 1 or below 0 is not corrected here.
     */
    public float getSpiritStoneKillDropChance() {
        return SpiritStoneKillDropChance;
    }

    public void setSpiritStoneKillDropChance(float value) {
        SpiritStoneKillDropChance = value;
    }

    public float getSpiritStoneTribulationDropChance() {
        return SpiritStoneTribulationDropChance;
    }

    public void setSpiritStoneTribulationDropChance(float value) {
        SpiritStoneTribulationDropChance = value;
    }

    public boolean isFieldsEnabled() {
        return FieldsEnabled;
    }

    public void setFieldsEnabled(boolean value) {
        FieldsEnabled = value;
    }

    /**
     * Math.max with the int literal 0 promotes it to float, so a negative stored rate reads as
     * 0.0f while the field itself keeps the negative value.
     */
    public float getFieldHerbsPerHour() {
        return Math.max(0, FieldHerbsPerHour);
    }

    /**
     * Stores the value unclamped. The floor applies only when the value is read through the
     * getter.
     */
    public void setFieldHerbsPerHour(float value) {
        FieldHerbsPerHour = value;
    }

    /**
     * Floored at zero with no upper cap, so a multiplier of 10 passes through as 10.
     */
    public float getFieldRichVeinMultiplier() {
        return Math.max(0, FieldRichVeinMultiplier);
    }

    public void setFieldRichVeinMultiplier(float value) {
        FieldRichVeinMultiplier = value;
    }

    public float getFieldDragonVeinMultiplier() {
        return Math.max(0, FieldDragonVeinMultiplier);
    }

    public void setFieldDragonVeinMultiplier(float value) {
        FieldDragonVeinMultiplier = value;
    }

    /**
     * A negative cap reads as 0. The raw field, and therefore the encoded file value, is left
     * unchanged.
     */
    public float getFieldPoolCap() {
        return Math.max(0, FieldPoolCap);
    }

    public void setFieldPoolCap(float value) {
        FieldPoolCap = value;
    }

    /**
     * Clamped into 0..1 by applying min first and then max: 1.2 reads as 1.0, -0.3 reads as 0, and
     * 0.35 is returned as is.
     */
    public float getHerbQualityNormalBase() {
        return Math.max(0f, Math.min(1f, HerbQualityNormalBase));
    }

    public void setHerbQualityNormalBase(float value) {
        HerbQualityNormalBase = value;
    }

    /**
     * Same 0..1 clamp as the normal base, so a rich base of 1.5 from the file reads as 1.0.
     */
    public float getHerbQualityRichBase() {
        return Math.max(0f, Math.min(1f, HerbQualityRichBase));
    }

    public void setHerbQualityRichBase(float value) {
        HerbQualityRichBase = value;
    }

    /**
     * Same 0..1 clamp again. With the defaults, the three bases read 0.35, 0.6 and 0.9 untouched.
     */
    public float getHerbQualityDragonBase() {
        return Math.max(0f, Math.min(1f, HerbQualityDragonBase));
    }

    public void setHerbQualityDragonBase(float value) {
        HerbQualityDragonBase = value;
    }

    /**
     * Floored at 0 but not capped, unlike the three quality bases above.
     */
    public float getHerbQualityFormationBonusScale() {
        return Math.max(0f, HerbQualityFormationBonusScale);
    }

    public void setHerbQualityFormationBonusScale(float value) {
        HerbQualityFormationBonusScale = value;
    }

    /**
     * Enforces a floor of one second: 0.2 or a negative value reads as 1.0, while 60 passes
     * through.
     */
    public float getFieldWeatherSampleIntervalSeconds() {
        return Math.max(1f, FieldWeatherSampleIntervalSeconds);
    }

    public void setFieldWeatherSampleIntervalSeconds(float value) {
        FieldWeatherSampleIntervalSeconds = value;
    }

    /**
     * Floored at zero only, so any non-negative number of minutes is returned as stored.
     */
    public float getFieldWeatherSampleTtlMinutes() {
        return Math.max(0f, FieldWeatherSampleTtlMinutes);
    }

    public void setFieldWeatherSampleTtlMinutes(float value) {
        FieldWeatherSampleTtlMinutes = value;
    }

    /**
     * Floored at zero. Values below 1 are kept, so a match multiplier of 0.5 reads as 0.5.
     */
    public float getFieldWeatherMatchMultiplier() {
        return Math.max(0f, FieldWeatherMatchMultiplier);
    }

    public void setFieldWeatherMatchMultiplier(float value) {
        FieldWeatherMatchMultiplier = value;
    }

    /**
     * Floored at zero with no upper bound.
     */
    public float getFieldWeatherAmbientMultiplier() {
        return Math.max(0f, FieldWeatherAmbientMultiplier);
    }

    public void setFieldWeatherAmbientMultiplier(float value) {
        FieldWeatherAmbientMultiplier = value;
    }

    /**
     * Floored at zero. A negative file value reads as 0.
     */
    public float getHerbAffinityMatchedMultiplier() {
        return Math.max(0f, HerbAffinityMatchedMultiplier);
    }

    public void setHerbAffinityMatchedMultiplier(float value) {
        HerbAffinityMatchedMultiplier = value;
    }

    /**
     * Floored at zero, so the default 0.9 passes through unchanged.
     */
    public float getHerbAffinityMismatchedMultiplier() {
        return Math.max(0f, HerbAffinityMismatchedMultiplier);
    }

    public void setHerbAffinityMismatchedMultiplier(float value) {
        HerbAffinityMismatchedMultiplier = value;
    }

    /**
     * Floored at zero, so a negative hour cap reads as 0.
     */
    public float getSpringGraceMaxHours() {
        return Math.max(0f, SpringGraceMaxHours);
    }

    public void setSpringGraceMaxHours(float value) {
        SpringGraceMaxHours = value;
    }

    /**
     * Clamped into 0..1: 1.5 reads as 1.0, -0.2 reads as 0, and the default 0.25 is returned as
     * is.
     */
    public float getSpringGraceFillFraction() {
        return Math.max(0f, Math.min(1f, SpringGraceFillFraction));
    }

    /**
     * Stores the raw fraction. Only the getter above applies the 0..1 bound.
     */
    public void setSpringGraceFillFraction(float value) {
        SpringGraceFillFraction = value;
    }
}
