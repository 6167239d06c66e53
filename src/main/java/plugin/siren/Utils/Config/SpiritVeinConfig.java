package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

public class SpiritVeinConfig {

    public static final BuilderCodec<SpiritVeinConfig> CODEC = BuilderCodec.builder(SpiritVeinConfig.class, SpiritVeinConfig::new)
            .append(new KeyedCodec<>("ConfigName", Codec.STRING), (c, s) -> c.ConfigName = s, c -> c.ConfigName).add()
            .append(new KeyedCodec<>("ConfigVersion", Codec.INTEGER), (c, i) -> c.ConfigVersion = i, c -> c.ConfigVersion).add()
            .append(new KeyedCodec<>(" ", Codec.STRING), (c, s) -> c.Space = s, c -> " ").add()
            // Spirit Vein Min-Qi - minimum Qi contained in each vein-chunk's Spirit Vein pool.
            .append(new KeyedCodec<>("Spirit-Vein-Min-Qi", Codec.FLOAT), (c, f) -> c.SpiritVeinMinQi = f, c -> c.SpiritVeinMinQi).add()
            // Spirit Vein Max-Qi - maximum Qi contained in each vein-chunk's Spirit Vein pool.
            .append(new KeyedCodec<>("Spirit-Vein-Max-Qi", Codec.FLOAT), (c, f) -> c.SpiritVeinMaxQi = f, c -> c.SpiritVeinMaxQi).add()
            .append(new KeyedCodec<>("Description-Spirit-Vein-Min-Max-Qi", Codec.STRING), (c, s) -> c.MinMaxQiDesc = s, c -> c.MinMaxQiDesc).add()
            // Spirit Vein Rich Chance - probability (0-1) that a chunk's Spirit Vein rolls as
            // "rich" instead of normal, using RichMinQi/RichMaxQi as its range instead.
            .append(new KeyedCodec<>("Spirit-Vein-Rich-Chance", Codec.FLOAT), (c, f) -> c.SpiritVeinRichChance = f, c -> c.SpiritVeinRichChance).add()
            // Spirit Vein Rich Min-Qi - minimum Qi pool for a "rich" vein chunk.
            .append(new KeyedCodec<>("Spirit-Vein-Rich-Min-Qi", Codec.FLOAT), (c, f) -> c.SpiritVeinRichMinQi = f, c -> c.SpiritVeinRichMinQi).add()
            // Spirit Vein Rich Max-Qi - maximum Qi pool for a "rich" vein chunk.
            .append(new KeyedCodec<>("Spirit-Vein-Rich-Max-Qi", Codec.FLOAT), (c, f) -> c.SpiritVeinRichMaxQi = f, c -> c.SpiritVeinRichMaxQi).add()
            .append(new KeyedCodec<>("Description-Spirit-Vein-Rich", Codec.STRING), (c, s) -> c.RichVeinDesc = s, c -> c.RichVeinDesc).add()
            // Spirit Vein Dragon Chance - the rarest vein quality, rolled before the "rich" roll,
            // deterministically per chunk like every other spirit-vein roll. A dragon vein uses
            // DragonMinQi/DragonMaxQi as its pool range, and meditating players are told when
            // they sit on one.
            .append(new KeyedCodec<>("Spirit-Vein-Dragon-Chance", Codec.FLOAT), (c, f) -> c.SpiritVeinDragonChance = f, c -> c.SpiritVeinDragonChance).add()
            .append(new KeyedCodec<>("Spirit-Vein-Dragon-Min-Qi", Codec.FLOAT), (c, f) -> c.SpiritVeinDragonMinQi = f, c -> c.SpiritVeinDragonMinQi).add()
            .append(new KeyedCodec<>("Spirit-Vein-Dragon-Max-Qi", Codec.FLOAT), (c, f) -> c.SpiritVeinDragonMaxQi = f, c -> c.SpiritVeinDragonMaxQi).add()
            // How far one chunk's Qi may stray from the smooth regional surface, in percent of its
            // tier band.
            .append(new KeyedCodec<>("Spirit-Vein-Terrain-Jitter-Percent", Codec.FLOAT), (c, f) -> c.SpiritVeinTerrainJitterPercent = f, c -> c.SpiritVeinTerrainJitterPercent).add()
            .append(new KeyedCodec<>("Description-Spirit-Vein-Terrain", Codec.STRING), (c, s) -> c.TerrainDesc = s, c -> c.TerrainDesc).add()
            .append(new KeyedCodec<>("Description-Spirit-Vein-Dragon", Codec.STRING), (c, s) -> c.DragonVeinDesc = s, c -> c.DragonVeinDesc).add()
            // Regeneration multipliers for rich/dragon veins - a higher-quality vein is worth
            // more than just its bigger one-time pool, it also recharges faster over time.
            // Keep (multiplier * RegenPerSecond) BELOW DrainPerSecond, or the vein regenerates
            // faster than one player can drain it and turns into an infinite Qi source.
            .append(new KeyedCodec<>("Spirit-Vein-Rich-Regen-Multiplier", Codec.FLOAT), (c, f) -> c.SpiritVeinRichRegenMultiplier = f, c -> c.SpiritVeinRichRegenMultiplier).add()
            .append(new KeyedCodec<>("Spirit-Vein-Dragon-Regen-Multiplier", Codec.FLOAT), (c, f) -> c.SpiritVeinDragonRegenMultiplier = f, c -> c.SpiritVeinDragonRegenMultiplier).add()
            .append(new KeyedCodec<>("Description-Spirit-Vein-Regen-Multipliers", Codec.STRING), (c, s) -> c.RegenMultipliersDesc = s, c -> c.RegenMultipliersDesc).add()
            // Spirit Vein Regen-Per-Second - how much Qi a Spirit Vein chunk regenerates per second.
            .append(new KeyedCodec<>("Spirit-Vein-Regen-Per-Second", Codec.FLOAT), (c, f) -> c.SpiritVeinRegenPerSecond = f, c -> c.SpiritVeinRegenPerSecond).add()
            // Spirit Vein Drain-Per-Second - how much Qi gets drained from a Spirit Vein chunk
            // per second, per meditating player draining from it.
            .append(new KeyedCodec<>("Spirit-Vein-Drain-Per-Second", Codec.FLOAT), (c, f) -> c.SpiritVeinDrainPerSecond = f, c -> c.SpiritVeinDrainPerSecond).add()
            // Spirit Vein Drain-Radius-Chunks - how many neighboring chunk rings a meditating
            // player can draw from once the chunk beneath them runs low.
            .append(new KeyedCodec<>("Spirit-Vein-Drain-Radius-Chunks", Codec.INTEGER), (c, i) -> c.SpiritVeinDrainRadiusChunks = i, c -> c.SpiritVeinDrainRadiusChunks).add()
            .append(new KeyedCodec<>("Description-Spirit-Vein-Drain-Radius-Chunks", Codec.STRING), (c, s) -> c.DrainRadiusDesc = s, c -> c.DrainRadiusDesc).add()
            .append(new KeyedCodec<>("  ", Codec.STRING), (c, s) -> c.Space = s, c -> " ").add()
            // Spirit Sense - gates are realm + stage pairs. Realm ordinals are 0-based
            // (0 Body Refinement, 1 Qi Condensation, 2 Foundation Establishment). Stage ordinals:
            // 0 Early, 1 Middle, 2 Late, 3 Peak.
            .append(new KeyedCodec<>("Spirit-Sense-Enabled", Codec.BOOLEAN), (c, b) -> c.SpiritSenseEnabled = b, c -> c.SpiritSenseEnabled).add()
            .append(new KeyedCodec<>("Spirit-Sense-Qualitative-Min-Realm", Codec.INTEGER), (c, i) -> c.SpiritSenseQualitativeMinRealm = i, c -> c.SpiritSenseQualitativeMinRealm).add()
            .append(new KeyedCodec<>("Spirit-Sense-Qualitative-Min-Stage", Codec.INTEGER), (c, i) -> c.SpiritSenseQualitativeMinStage = i, c -> c.SpiritSenseQualitativeMinStage).add()
            .append(new KeyedCodec<>("Spirit-Sense-Precise-Min-Realm", Codec.INTEGER), (c, i) -> c.SpiritSensePreciseMinRealm = i, c -> c.SpiritSensePreciseMinRealm).add()
            .append(new KeyedCodec<>("Spirit-Sense-Precise-Min-Stage", Codec.INTEGER), (c, i) -> c.SpiritSensePreciseMinStage = i, c -> c.SpiritSensePreciseMinStage).add()
            // Scan radius starts at Base-Radius-Chunks, widens by Radius-Per-Realm for every realm
            // past the unlocking one, and is capped at Max-Radius-Chunks.
            .append(new KeyedCodec<>("Spirit-Sense-Base-Radius-Chunks", Codec.INTEGER), (c, i) -> c.SpiritSenseBaseRadiusChunks = i, c -> c.SpiritSenseBaseRadiusChunks).add()
            .append(new KeyedCodec<>("Spirit-Sense-Radius-Per-Realm", Codec.INTEGER), (c, i) -> c.SpiritSenseRadiusPerRealm = i, c -> c.SpiritSenseRadiusPerRealm).add()
            .append(new KeyedCodec<>("Spirit-Sense-Max-Radius-Chunks", Codec.INTEGER), (c, i) -> c.SpiritSenseMaxRadiusChunks = i, c -> c.SpiritSenseMaxRadiusChunks).add()
            .append(new KeyedCodec<>("Description-Spirit-Sense", Codec.STRING), (c, s) -> c.SpiritSenseDesc = s, c -> c.SpiritSenseDesc).add()
            // TickInterval is how often the sense re-reads the world and re-pulses its particles -
            // lowering it thickens the effect and costs more packets. MoteBudget caps how many
            // ambient motes one player's pulse may carry, which is the main cost knob.
            // BeaconMinTier is the lowest vein tier that raises a beacon column: 1 = rich and
            // better, 2 = dragon only, 3 = never, 0 = every chunk.
            .append(new KeyedCodec<>("Spirit-Sense-Tick-Interval-Seconds", Codec.FLOAT), (c, f) -> c.SpiritSenseTickIntervalSeconds = f, c -> c.SpiritSenseTickIntervalSeconds).add()
            .append(new KeyedCodec<>("Spirit-Sense-Mote-Budget", Codec.INTEGER), (c, i) -> c.SpiritSenseMoteBudget = i, c -> c.SpiritSenseMoteBudget).add()
            .append(new KeyedCodec<>("Spirit-Sense-Beacon-Min-Tier", Codec.INTEGER), (c, i) -> c.SpiritSenseBeaconMinTier = i, c -> c.SpiritSenseBeaconMinTier).add()
            .append(new KeyedCodec<>("Description-Spirit-Sense-Visuals", Codec.STRING), (c, s) -> c.SpiritSenseVisualsDesc = s, c -> c.SpiritSenseVisualsDesc).add()
            .append(new KeyedCodec<>("    ", Codec.STRING), (c, s) -> c.Space = s, c -> " ").add()
            // Meditation - the movement threshold is how far, in blocks, a meditating player may
            // drift from where they sat down before meditation is cancelled.
            .append(new KeyedCodec<>("Meditation-Tick-Interval-Seconds", Codec.FLOAT), (c, f) -> c.MeditationTickIntervalSeconds = f, c -> c.MeditationTickIntervalSeconds).add()
            .append(new KeyedCodec<>("Meditation-Movement-Cancel-Threshold", Codec.FLOAT), (c, f) -> c.MeditationMovementCancelThreshold = f, c -> c.MeditationMovementCancelThreshold).add()
            .append(new KeyedCodec<>("Description-Meditation-Movement-Cancel-Threshold", Codec.STRING), (c, s) -> c.MovementCancelThresholdDesc = s, c -> c.MovementCancelThresholdDesc).add()
            // How often a meditating player's drift is checked against
            // MeditationMovementCancelThreshold.
            .append(new KeyedCodec<>("Meditation-Movement-Check-Interval-Seconds", Codec.FLOAT), (c, f) -> c.MeditationMovementCheckIntervalSeconds = f, c -> c.MeditationMovementCheckIntervalSeconds).add()
            .append(new KeyedCodec<>("   ", Codec.STRING), (c, s) -> c.Space = s, c -> " ").add()
            // Qi Absorption Item Modifiers - each entry multiplies how fast a meditating player
            // drains (and absorbs) Spirit Vein Qi while that item id is held in their active
            // hotbar slot. Only affects Spirit Vein absorption, not core Qi values.
            .append(new KeyedCodec<>("Qi-Absorption-Item-Modifiers", ArrayCodec.ofBuilderCodec(QiAbsorptionItemModifier.CODEC, QiAbsorptionItemModifier[]::new)), (c, arr) -> c.QiAbsorptionItemModifiers = arr, c -> c.QiAbsorptionItemModifiers).add()
            .append(new KeyedCodec<>("Description-Qi-Absorption-Item-Modifiers", Codec.STRING), (c, s) -> c.QiAbsorptionItemModifiersDesc = s, c -> c.QiAbsorptionItemModifiersDesc).add()
            .build();

    private String ConfigNameDefault = "Spirit Vein Config";
    private String ConfigName = ConfigNameDefault;
    private final int ConfigVersionDefault = 7;
    private int ConfigVersion = 7;

    // Every chunk's Spirit Vein is seeded on first access with a random maxQi between these
    // two values (deterministic per-chunk via the world seed), and starts full - unless it
    // rolls as a "rich" vein, see the Rich* fields below.
    private float SpiritVeinMinQi = 150f;
    private float SpiritVeinMaxQi = 500f;
    private String MinMaxQiDescDefault = "Every chunk's Spirit Vein is seeded on first access "
        + "with a random maxQi between these two values (deterministic per-chunk via the world "
        + "seed), and starts full - unless it rolls as a rich vein, see Spirit-Vein-Rich-* below.";
    private String MinMaxQiDesc = MinMaxQiDescDefault;
    // A rare, richer vein-chunk: rolled once per chunk, deterministically, the same as the
    // normal Min/Max range above. Defaults: ~3% of chunks, a 1200-2600 Qi pool range each.
    private float SpiritVeinRichChance = 0.03f;
    private float SpiritVeinRichMinQi = 1200f;
    private float SpiritVeinRichMaxQi = 2600f;
    private String RichVeinDescDefault = "Spirit-Vein-Rich-Chance is the odds (0-1) that a given "
        + "chunk's Spirit Vein rolls as \"rich\" instead of normal, using Spirit-Vein-Rich-Min-Qi/"
        + "Max-Qi as its range instead of the regular Spirit-Vein-Min/Max-Qi above. Rolled once per "
        + "chunk, deterministically, the same as the normal range.";
    private String RichVeinDesc = RichVeinDescDefault;
    // A rarer tier above rich: Spirit-Vein-Dragon-* - rolled before the rich roll, using its
    // own pool range. Defaults: ~0.3% of chunks.
    private float SpiritVeinDragonChance = 0.003f;
    private float SpiritVeinDragonMinQi = 3500f;
    private float SpiritVeinDragonMaxQi = 5500f;
    // Maximum per-chunk deviation from the regional surface, in percent of the tier band.
    private float SpiritVeinTerrainJitterPercent = 6.0f;
    private String TerrainDescDefault = "Spirit Veins are laid out as a LANDSCAPE, not rolled "
        + "independently per chunk. A chunk's strength within its tier's Min/Max band comes from "
        + "smooth noise over the world, so neighbouring chunks form slopes and ridges - walk one "
        + "way and the Qi rises, walk back and it falls, over roughly eight chunks per rise. That "
        + "is what makes it worth reading the land instead of hopping chunk to chunk hoping for a "
        + "lucky roll. Spirit-Vein-Terrain-Jitter-Percent is how far one chunk may stray from that "
        + "surface, as a percent of its band; a few percent keeps the numbers from looking "
        + "mathematical, while a large value brings back the old spiky field. Rich and dragon "
        + "veins are still rolled at their own configured chances, but those chances are "
        + "redistributed toward spirit-rich REGIONS, so the rare tiers cluster into areas worth "
        + "searching rather than being sprinkled evenly. Existing worlds keep the veins they "
        + "already seeded - only ground no cultivator has visited yet is laid out the new way.";
    private String TerrainDesc = TerrainDescDefault;
    private String DragonVeinDescDefault = "Spirit-Vein-Dragon-Chance is the odds (0-1) that a "
        + "chunk's Spirit Vein rolls as a \"dragon vein\" - the rarest tier, using "
        + "Spirit-Vein-Dragon-Min-Qi/Max-Qi as its pool range. Rolled before the rich-vein roll, "
        + "deterministically per chunk. Meditating players are told when they sit on a rich or "
        + "dragon vein.";
    private String DragonVeinDesc = DragonVeinDescDefault;
    // Rich and dragon veins regenerate their Qi this many times faster than a normal vein -
    // the real long-term reward of finding one. Must keep
    // (multiplier * SpiritVeinRegenPerSecond) below SpiritVeinDrainPerSecond, or the vein
    // regenerates faster than a single player can drain it and it becomes an unlimited Qi
    // source rather than a renewable one.
    private float SpiritVeinRichRegenMultiplier = 1.25f;
    private float SpiritVeinDragonRegenMultiplier = 1.6f;
    private String RegenMultipliersDescDefault = "Rich and dragon veins regenerate their Qi this "
        + "many times faster than Spirit-Vein-Regen-Per-Second - the real long-term value of a "
        + "high-quality vein, beyond its bigger one-time pool. Keep (multiplier x "
        + "Spirit-Vein-Regen-Per-Second) BELOW Spirit-Vein-Drain-Per-Second, or the vein "
        + "regenerates faster than one meditator can drain it and becomes an infinite Qi "
        + "source.";
    private String RegenMultipliersDesc = RegenMultipliersDescDefault;
    // Base vein regeneration and per-meditator drain, in Qi per second.
    private float SpiritVeinRegenPerSecond = 1.5f;
    private float SpiritVeinDrainPerSecond = 2.75f;
    private int SpiritVeinDrainRadiusChunks = 1;
    private String DrainRadiusDescDefault = "How many rings of neighboring chunks a meditating "
        + "player can also drain from once the chunk they're standing in runs low (0 = only "
        + "their own chunk, 1 = a 3x3 area, etc.).";
    private String DrainRadiusDesc = DrainRadiusDescDefault;

    // --- Spirit Sense -------------------------------
    //
    // Scan radius is not a flat unlock: it is "Spirit-Sense-Base-Radius-Chunks" AT the
    // qualitative gate, plus "Spirit-Sense-Radius-Per-Realm" for every realm beyond it,
    // capped at "Spirit-Sense-Max-Radius-Chunks". The defaults give 5x5 at Body Refinement Peak,
    // 7x7 at Qi Condensation and 9x9 from Foundation Establishment on.
    private boolean SpiritSenseEnabled = true;
    // Realm ordinals are 0-based. Stage ordinals: 0 Early, 1 Middle, 2 Late, 3 Peak.
    // Qualitative (words + readiness verdict) opens at Body Refinement Peak by default, and
    // precise (numbers) at Foundation Establishment Peak.
    private int SpiritSenseQualitativeMinRealm = 0;
    private int SpiritSenseQualitativeMinStage = 3;
    private int SpiritSensePreciseMinRealm = 2;
    private int SpiritSensePreciseMinStage = 3;
    private int SpiritSenseBaseRadiusChunks = 2;
    private int SpiritSenseRadiusPerRealm = 1;
    private int SpiritSenseMaxRadiusChunks = 4;
    private String SpiritSenseDescDefault = "Spirit Sense lets a cultivator perceive the ambient "
        + "Qi in the world around them, and above all whether the ground they are on can carry "
        + "their next rank-up. It opens in two stages, each gated on a realm AND a stage within "
        + "it (realm ordinals are 0-based: 0 Body Refinement, 2 Foundation Establishment; stage "
        + "ordinals are 0 Early, 1 Middle, 2 Late, 3 Peak). QUALITATIVE, at "
        + "Spirit-Sense-Qualitative-Min-Realm / -Min-Stage, reads the land in words - a vein's "
        + "tier, how full it feels (Barren/Thin/Steady/Ample/Overflowing), and a plain verdict "
        + "on whether the chunk underfoot can host the ritual you are ready for. PRECISE, at "
        + "Spirit-Sense-Precise-Min-Realm / -Min-Stage, adds exact Qi figures and the number the "
        + "ritual is measured against. The defaults put those at Body Refinement Peak and "
        + "Foundation Establishment Peak - the first two moments a cultivator has to go looking "
        + "for stronger ground, which is the problem the sense exists to solve. Perception "
        + "starts at Spirit-Sense-Base-Radius-Chunks and widens by "
        + "Spirit-Sense-Radius-Per-Realm for every realm past the unlocking one, up to "
        + "Spirit-Sense-Max-Radius-Chunks: at the defaults that is 5x5 at Body Refinement Peak, "
        + "7x7 at Qi Condensation and 9x9 from Foundation Establishment on. Do not set the base "
        + "to 0 - a perception reaching exactly as far as your own feet cannot answer 'where "
        + "should I go', which is what the sense is for.";
    private String SpiritSenseDesc = SpiritSenseDescDefault;

    // --- Spirit Sense: particle visuals -----------
    private float SpiritSenseTickIntervalSeconds = 2.5f;
    private int SpiritSenseMoteBudget = 10;
    private int SpiritSenseBeaconMinTier = 1;
    private String SpiritSenseVisualsDescDefault = "Spirit-Sense-Tick-Interval-Seconds is how "
        + "often the sense re-reads the world and re-pulses its particles - the particle assets "
        + "are sized to finish inside one interval, so raising it thins the effect out and "
        + "lowering it thickens it (and costs more packets). Spirit-Sense-Mote-Budget caps how "
        + "many ambient motes may be spawned per pulse for one player, the main cost knob. "
        + "Spirit-Sense-Beacon-Min-Tier is the lowest vein tier that raises a visible beacon "
        + "column (0 = every chunk, 1 = rich veins and better, 2 = dragon veins only, 3 = "
        + "never).";
    private String SpiritSenseVisualsDesc = SpiritSenseVisualsDescDefault;

    // Cadence of the meditation tick, in seconds.
    private float MeditationTickIntervalSeconds = 1.0f;
    private float MeditationMovementCancelThreshold = 0.35f;
    private String MovementCancelThresholdDescDefault = "How far, in blocks, a meditating player "
        + "may drift from where they sat down before meditation is automatically cancelled.";
    private String MovementCancelThresholdDesc = MovementCancelThresholdDescDefault;
    // Separate cadence for the movement check against MeditationMovementCancelThreshold.
    private float MeditationMovementCheckIntervalSeconds = 0.25f;
    private QiAbsorptionItemModifier[] QiAbsorptionItemModifiers = new QiAbsorptionItemModifier[]{
        new QiAbsorptionItemModifier("Cultivation_QiGatheringTalisman", 1.5f)
    };
    private String QiAbsorptionItemModifiersDescDefault = "Each entry multiplies how fast a "
        + "meditating player drains (and absorbs) Spirit Vein Qi while that item id is held in "
        + "their hotbar's active slot. Only affects Spirit Vein absorption, not core Qi values. "
        + "Other mods may register additional entries in Java through CultivationAPI.";
    private String QiAbsorptionItemModifiersDesc = QiAbsorptionItemModifiersDescDefault;
    private String Space = " ";

    public SpiritVeinConfig() {
    }

    public boolean ifConfigUpdate() {
        boolean configUpdate = false;
        // Configs older than version 3 get the current rich-vein max Qi default.
        if (ConfigVersion < 3) {
            configUpdate = true;
            SpiritVeinRichMaxQi = 2600f;
        }
        // Configs older than version 5 get the rich/dragon tier defaults reset once.
        if (ConfigVersion < 5) {
            configUpdate = true;
            SpiritVeinRichChance = 0.03f;
            SpiritVeinDragonChance = 0.003f;
            SpiritVeinDragonMinQi = 3500f;
            SpiritVeinDragonMaxQi = 5500f;
            SpiritVeinRichRegenMultiplier = 1.25f;
            SpiritVeinDragonRegenMultiplier = 1.6f;
        }
        if (!this.ConfigName.equalsIgnoreCase(this.ConfigNameDefault)) {
            configUpdate = true;
            this.ConfigName = this.ConfigNameDefault;
        }
        if (this.ConfigVersionDefault > this.ConfigVersion) {
            configUpdate = true;
            this.ConfigVersion = this.ConfigVersionDefault;
        }
        if (!this.MinMaxQiDesc.equalsIgnoreCase(this.MinMaxQiDescDefault)) {
            configUpdate = true;
            this.MinMaxQiDesc = this.MinMaxQiDescDefault;
        }
        if (!this.RichVeinDesc.equalsIgnoreCase(this.RichVeinDescDefault)) {
            configUpdate = true;
            this.RichVeinDesc = this.RichVeinDescDefault;
        }
        if (!this.DragonVeinDesc.equalsIgnoreCase(this.DragonVeinDescDefault)) {
            configUpdate = true;
            this.DragonVeinDesc = this.DragonVeinDescDefault;
        }
        if (!this.RegenMultipliersDesc.equalsIgnoreCase(this.RegenMultipliersDescDefault)) {
            configUpdate = true;
            this.RegenMultipliersDesc = this.RegenMultipliersDescDefault;
        }
        if (!this.DrainRadiusDesc.equalsIgnoreCase(this.DrainRadiusDescDefault)) {
            configUpdate = true;
            this.DrainRadiusDesc = this.DrainRadiusDescDefault;
        }
        if (!this.MovementCancelThresholdDesc.equalsIgnoreCase(this.MovementCancelThresholdDescDefault)) {
            configUpdate = true;
            this.MovementCancelThresholdDesc = this.MovementCancelThresholdDescDefault;
        }
        if (!this.QiAbsorptionItemModifiersDesc.equalsIgnoreCase(this.QiAbsorptionItemModifiersDescDefault)) {
            configUpdate = true;
            this.QiAbsorptionItemModifiersDesc = this.QiAbsorptionItemModifiersDescDefault;
        }
        if (!this.SpiritSenseDesc.equalsIgnoreCase(this.SpiritSenseDescDefault)) {
            configUpdate = true;
            this.SpiritSenseDesc = this.SpiritSenseDescDefault;
        }
        if (!this.SpiritSenseVisualsDesc.equalsIgnoreCase(this.SpiritSenseVisualsDescDefault)) {
            configUpdate = true;
            this.SpiritSenseVisualsDesc = this.SpiritSenseVisualsDescDefault;
        }
        if (!this.TerrainDesc.equalsIgnoreCase(this.TerrainDescDefault)) {
            configUpdate = true;
            this.TerrainDesc = this.TerrainDescDefault;
        }
        return configUpdate;
    }

    public boolean isSpiritSenseEnabled() { return this.SpiritSenseEnabled; }
    public void setSpiritSenseEnabled(boolean enabled) { this.SpiritSenseEnabled = enabled; }
    public int getSpiritSenseQualitativeMinRealm() { return this.SpiritSenseQualitativeMinRealm; }
    public int getSpiritSenseQualitativeMinStage() { return this.SpiritSenseQualitativeMinStage; }
    public int getSpiritSensePreciseMinRealm() { return this.SpiritSensePreciseMinRealm; }
    public int getSpiritSensePreciseMinStage() { return this.SpiritSensePreciseMinStage; }
    public int getSpiritSenseBaseRadiusChunks() { return Math.max(1, this.SpiritSenseBaseRadiusChunks); }
    public int getSpiritSenseRadiusPerRealm() { return this.SpiritSenseRadiusPerRealm; }
    public int getSpiritSenseMaxRadiusChunks() { return this.SpiritSenseMaxRadiusChunks; }

    public float getSpiritSenseTickIntervalSeconds() { return this.SpiritSenseTickIntervalSeconds; }
    public int getSpiritSenseMoteBudget() { return this.SpiritSenseMoteBudget; }
    public int getSpiritSenseBeaconMinTier() { return this.SpiritSenseBeaconMinTier; }


    public float getSpiritVeinMinQi() { return this.SpiritVeinMinQi; }
    public float getSpiritVeinMaxQi() { return this.SpiritVeinMaxQi; }

    public float getSpiritVeinRichChance() { return this.SpiritVeinRichChance; }
    public void setSpiritVeinRichChance(float value) { this.SpiritVeinRichChance = value; }
    public float getSpiritVeinRichMinQi() { return this.SpiritVeinRichMinQi; }
    public float getSpiritVeinRichMaxQi() { return this.SpiritVeinRichMaxQi; }

    public float getSpiritVeinDragonChance() { return this.SpiritVeinDragonChance; }
    public void setSpiritVeinDragonChance(float value) { this.SpiritVeinDragonChance = value; }
    public float getSpiritVeinDragonMinQi() { return this.SpiritVeinDragonMinQi; }
    public void setSpiritVeinDragonMinQi(float value) { this.SpiritVeinDragonMinQi = value; }
    public float getSpiritVeinTerrainJitterPercent() { return this.SpiritVeinTerrainJitterPercent; }
    public void setSpiritVeinTerrainJitterPercent(float value) {
        this.SpiritVeinTerrainJitterPercent = Math.max(0f, Math.min(100f, value));
    }
    public float getSpiritVeinDragonMaxQi() { return this.SpiritVeinDragonMaxQi; }
    public void setSpiritVeinDragonMaxQi(float value) { this.SpiritVeinDragonMaxQi = value; }

    public float getSpiritVeinRichRegenMultiplier() { return this.SpiritVeinRichRegenMultiplier; }
    public void setSpiritVeinRichRegenMultiplier(float value) {
        this.SpiritVeinRichRegenMultiplier = value;
    }
    public float getSpiritVeinDragonRegenMultiplier() { return this.SpiritVeinDragonRegenMultiplier; }
    public void setSpiritVeinDragonRegenMultiplier(float value) {
        this.SpiritVeinDragonRegenMultiplier = value;
    }

    public float getSpiritVeinRegenPerSecond() { return this.SpiritVeinRegenPerSecond; }
    public void setSpiritVeinRegenPerSecond(float value) { this.SpiritVeinRegenPerSecond = value; }
    public float getSpiritVeinDrainPerSecond() { return this.SpiritVeinDrainPerSecond; }
    public void setSpiritVeinDrainPerSecond(float value) { this.SpiritVeinDrainPerSecond = value; }

    public int getSpiritVeinDrainRadiusChunks() { return this.SpiritVeinDrainRadiusChunks; }

    public float getMeditationTickIntervalSeconds() { return this.MeditationTickIntervalSeconds; }
    public float getMeditationMovementCancelThreshold() { return this.MeditationMovementCancelThreshold; }
    public float getMeditationMovementCheckIntervalSeconds() { return this.MeditationMovementCheckIntervalSeconds; }

    public QiAbsorptionItemModifier[] getQiAbsorptionItemModifiers() { return this.QiAbsorptionItemModifiers; }

}
