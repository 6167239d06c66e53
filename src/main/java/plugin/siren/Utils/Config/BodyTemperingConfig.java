/*
 * Holds the tunable settings for the body tempering system and maps them to and from named keys
 * through one builder codec, where each key pairs a setter lambda used when reading with a getter
 * lambda used when writing. Instances come from the no-argument constructor, so every field starts
 * at its initializer value before any decoded key overwrites it. Numeric getters clamp the stored
 * value into a fixed range on every read, while the field itself keeps whatever was loaded.
 * ifConfigUpdate restores the name, the version floor and the four description texts, and reports
 * whether any of them changed.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class BodyTemperingConfig {
    /**
     * Keys are appended in the order they should appear, each with a setter run on decode and a
     * getter run on encode. The keys made only of spaces are distinct because each has a different
     * length (one to four). All four decode into the single Space field and always encode as a
     * literal single space, so they hold no setting and only sit between the groups of real keys.
     */
    public static final BuilderCodec<BodyTemperingConfig> CODEC = BuilderCodec.builder(BodyTemperingConfig.class, BodyTemperingConfig::new)
            .append(new KeyedCodec<String>("ConfigName", Codec.STRING),
                    ((config, value) -> { config.ConfigName = value; }), ((config) -> config.ConfigName)).add()
            .append(new KeyedCodec<Integer>("ConfigVersion", Codec.INTEGER),
                    (config, value) -> { config.ConfigVersion = value; }, (config) -> config.ConfigVersion).add()
            .append(new KeyedCodec<String>(" ", Codec.STRING),
                    ((config, value) -> { config.Space = value; }), ((config) -> " ")).add()

            .append(new KeyedCodec<Boolean>("Body-Tempering-Enabled", Codec.BOOLEAN),
                    (config, value) -> { config.BodyTemperingEnabled = value; }, (config) -> config.BodyTemperingEnabled).add()
            .append(new KeyedCodec<Integer>("Max-Level", Codec.INTEGER),
                    (config, value) -> { config.MaxLevel = value; }, (config) -> config.MaxLevel).add()
            .append(new KeyedCodec<String>("  ", Codec.STRING),
                    ((config, value) -> { config.Space = value; }), ((config) -> " ")).add()

            .append(new KeyedCodec<Float>("Base-Xp-Requirement", Codec.FLOAT),
                    (config, value) -> { config.BaseXpRequirement = value; }, (config) -> config.BaseXpRequirement).add()
            .append(new KeyedCodec<Float>("Xp-Growth-Rate", Codec.FLOAT),
                    (config, value) -> { config.XpGrowthRate = value; }, (config) -> config.XpGrowthRate).add()
            .append(new KeyedCodec<Float>("Xp-Per-Damage-Taken", Codec.FLOAT),
                    (config, value) -> { config.XpPerDamageTaken = value; }, (config) -> config.XpPerDamageTaken).add()
            .append(new KeyedCodec<Float>("Min-Damage-For-Xp", Codec.FLOAT),
                    (config, value) -> { config.MinDamageForXp = value; }, (config) -> config.MinDamageForXp).add()
            .append(new KeyedCodec<String>("Curve-Desc", Codec.STRING),
                    ((config, value) -> { config.CurveDesc = value; }), ((config) -> config.CurveDesc)).add()

            .append(new KeyedCodec<Float>("Attrition-Min-Damage-Percent-Of-Max-Health", Codec.FLOAT),
                    (config, value) -> { config.AttritionMinDamagePercentOfMaxHealth = value; }, (config) -> config.AttritionMinDamagePercentOfMaxHealth).add()
            .append(new KeyedCodec<Float>("Attrition-Xp-Interval-Seconds", Codec.FLOAT),
                    (config, value) -> { config.AttritionXpIntervalSeconds = value; }, (config) -> config.AttritionXpIntervalSeconds).add()
            .append(new KeyedCodec<String>("Attrition-Desc", Codec.STRING),
                    ((config, value) -> { config.AttritionDesc = value; }), ((config) -> config.AttritionDesc)).add()
            .append(new KeyedCodec<String>("   ", Codec.STRING),
                    ((config, value) -> { config.Space = value; }), ((config) -> " ")).add()

            .append(new KeyedCodec<Float>("Bare-Skin-Xp-Multiplier", Codec.FLOAT),
                    (config, value) -> { config.BareSkinXpMultiplier = value; }, (config) -> config.BareSkinXpMultiplier).add()
            .append(new KeyedCodec<Float>("Full-Armor-Xp-Multiplier", Codec.FLOAT),
                    (config, value) -> { config.FullArmorXpMultiplier = value; }, (config) -> config.FullArmorXpMultiplier).add()
            .append(new KeyedCodec<Float>("Bare-Skin-Reduction-Percent", Codec.FLOAT),
                    (config, value) -> { config.BareSkinReductionPercent = value; }, (config) -> config.BareSkinReductionPercent).add()
            .append(new KeyedCodec<Float>("Full-Armor-Reduction-Percent", Codec.FLOAT),
                    (config, value) -> { config.FullArmorReductionPercent = value; }, (config) -> config.FullArmorReductionPercent).add()
            .append(new KeyedCodec<String>("Reward-Desc", Codec.STRING),
                    ((config, value) -> { config.RewardDesc = value; }), ((config) -> config.RewardDesc)).add()
            .append(new KeyedCodec<String>("    ", Codec.STRING),
                    ((config, value) -> { config.Space = value; }), ((config) -> " ")).add()

            .append(new KeyedCodec<String>("Protection-Mode", Codec.STRING),
                    ((config, value) -> { config.ProtectionMode = value; }), ((config) -> config.ProtectionMode)).add()
            .append(new KeyedCodec<String>("Protection-Family-Scores", Codec.STRING),
                    ((config, value) -> { config.ProtectionFamilyScores = value; }), ((config) -> config.ProtectionFamilyScores)).add()
            .append(new KeyedCodec<Float>("Protection-Other-Armor-Score", Codec.FLOAT),
                    (config, value) -> { config.ProtectionOtherArmorScore = value; }, (config) -> config.ProtectionOtherArmorScore).add()
            .append(new KeyedCodec<String>("Protection-Damage-Causes", Codec.STRING),
                    ((config, value) -> { config.ProtectionDamageCauses = value; }), ((config) -> config.ProtectionDamageCauses)).add()
            .append(new KeyedCodec<Float>("Protection-Full-Resistance-Percent", Codec.FLOAT),
                    (config, value) -> { config.ProtectionFullResistancePercent = value; }, (config) -> config.ProtectionFullResistancePercent).add()
            .append(new KeyedCodec<Float>("Protection-Resistance-Weight", Codec.FLOAT),
                    (config, value) -> { config.ProtectionResistanceWeight = value; }, (config) -> config.ProtectionResistanceWeight).add()
            .append(new KeyedCodec<Float>("Protection-Health-Weight", Codec.FLOAT),
                    (config, value) -> { config.ProtectionHealthWeight = value; }, (config) -> config.ProtectionHealthWeight).add()
            .append(new KeyedCodec<Float>("Protection-Full-Health-Bonus", Codec.FLOAT),
                    (config, value) -> { config.ProtectionFullHealthBonus = value; }, (config) -> config.ProtectionFullHealthBonus).add()
            .append(new KeyedCodec<Float>("Protection-Item-Level-Weight", Codec.FLOAT),
                    (config, value) -> { config.ProtectionItemLevelWeight = value; }, (config) -> config.ProtectionItemLevelWeight).add()
            .append(new KeyedCodec<Float>("Protection-Full-Item-Level", Codec.FLOAT),
                    (config, value) -> { config.ProtectionFullItemLevel = value; }, (config) -> config.ProtectionFullItemLevel).add()
            .append(new KeyedCodec<String>("Protection-Score-Desc", Codec.STRING),
                    ((config, value) -> { config.ProtectionScoreDesc = value; }), ((config) -> config.ProtectionScoreDesc)).add()

            .build();

    /**
     * Not final, but it serves as the reference value ifConfigUpdate compares ConfigName against,
     * and ConfigName is then forced back to it.
     */
    private String ConfigNameDefault = "Body Tempering Config";
    private String ConfigName = ConfigNameDefault;
    /**
     * A loaded ConfigVersion below this is raised to it by ifConfigUpdate. A loaded version above
     * it is left alone.
     */
    private final int ConfigVersionDefault = 2;
    private int ConfigVersion = ConfigVersionDefault;

    private boolean BodyTemperingEnabled = true;
    /**
     * Stored raw; getMaxLevel clamps it to 1..1000 when read.
     */
    private int MaxLevel = 100;
    private float BaseXpRequirement = 40.0f;
    /**
     * Stored raw; getXpGrowthRate clamps it to 1.0..2.0, so a rate below 1 can never make later
     * levels cheaper than earlier ones.
     */
    private float XpGrowthRate = 1.085f;
    private float XpPerDamageTaken = 1.0f;
    private float MinDamageForXp = 0.5f;
    /**
     * Explanatory text only; no code in this class reads the numbers in it. ifConfigUpdate
     * replaces the loaded text with this default whenever the two differ other than by letter
     * case.
     */
    private String CurveDescDefault = "The ladder. Body-Tempering-Enabled switches the whole system off, including its damage reduction. Max-Level is the ceiling; the reward below is paid out in full only there. XP comes from DAMAGE ACTUALLY TAKEN - after armor, after every other reduction, and only from blows that got through - at Xp-Per-Damage-Taken per point of health lost, scaled by what you were wearing. Blows under Min-Damage-For-Xp are ignored outright; sustained damage that nothing is holding is governed separately by the two Attrition keys below. The requirement for level N is Base-Xp-Requirement x Xp-Growth-Rate^(N-1), so at the defaults level 2 costs 40 and level 100 costs roughly 120,000, with about 1.5 million total damage taken bare-skinned to cap out. Lower Xp-Growth-Rate to flatten the climb; it compounds, so small changes here move the ceiling a very long way.";
    private String CurveDesc = CurveDescDefault;
    /**
     * Read back clamped to 0..99.
     */
    private float AttritionMinDamagePercentOfMaxHealth = 8.0f;
    /**
     * Read back with a floor of 0 and no upper bound.
     */
    private float AttritionXpIntervalSeconds = 5.0f;
    private String AttritionDescDefault = "Anti-farm, and the ONLY thing here that treats one blow differently from another. Attrition means damage with no entity behind it: an effect ticking (Burn, Poison), drowning, suffocation, a fall, a damaging block. A mob or a player hitting you is never attrition, so ordinary combat is not touched by either key. Both must be satisfied for attrition to temper at all. Attrition-Min-Damage-Percent-Of-Max-Health makes the bar scale with the body instead of standing still: a blow must cost at least this share of your MAXIMUM health, so a hazard that genuinely threatens a novice is beneath the notice of a cultivator who has doubled his health pool. Attrition-Xp-Interval-Seconds then allows attrition to temper at most once per that many seconds, because the real problem with a burning block is not how hard it hits but that it hits forever. Together they close the standing-in-a-fire loop: a vanilla brazier applies Burn for 5 Fire damage a second, which a resistant body shrugs off while a healing item outpaces it entirely - free progress for standing still. The 8 percent default is chosen against that specific number: a player's base maximum health is 100, so the bar sits at 8 and Burn's 5 does not clear it even on a bare-skinned novice with no fire resistance at all, while a bad fall or a lava bath still counts. Raise it if your pack has harsher ambient hazards; lower it toward 5 if you WANT fire to temper, remembering that 5 is exactly Burn's damage and so re-opens the loop for anyone at base health. Set either key to 0 to switch it off; setting both to 0 restores the pre-0.7.4 behaviour where a fire tempered you as fast as it could tick.";
    private String AttritionDesc = AttritionDescDefault;

    /**
     * Both XP multipliers are floored at 0 on read but have no ceiling, so a value above 1 passes
     * through unchanged.
     */
    private float BareSkinXpMultiplier = 1.0f;
    private float FullArmorXpMultiplier = 0.1f;
    /**
     * Both reduction percents read back clamped to 0..95, so a stored 100 or more never yields
     * full immunity.
     */
    private float BareSkinReductionPercent = 40.0f;
    private float FullArmorReductionPercent = 15.0f;
    private String RewardDescDefault = "What armor costs you and what tempering pays back. Both scale linearly with the protection score described below, between the Bare-Skin value (score 0) and the Full-Armor value (score 1). Bare-Skin-Xp-Multiplier / Full-Armor-Xp-Multiplier scale the XP a blow is worth: naked you earn full value, in the most protective set on the server you earn a tenth. Bare-Skin-Reduction-Percent / Full-Armor-Reduction-Percent are the damage reduction a MAXED body grants, and are themselves multiplied by how far up the ladder you are - so a level 50 of 100 body wearing nothing gets half of 40%. This reduction is the tempered body itself and stacks with the armor's own resistance rather than replacing it.";
    private String RewardDesc = RewardDescDefault;

    /**
     * Only the trimmed text "live", in any case, selects live mode in isTieredProtectionMode.
     * Every other value, including null, counts as tiered.
     */
    private String ProtectionMode = "Tiered";
    /**
     * A single raw string; nothing here splits or validates the family=score pairs, and the getter
     * only swaps null for an empty string.
     */
    private String ProtectionFamilyScores = "Prisma=1.0,Onyxium=0.85";
    /**
     * Read back clamped to 0..1, the same range as the protection score.
     */
    private float ProtectionOtherArmorScore = 0.7222f;
    /**
     * A raw comma-separated list, returned as stored except that null becomes an empty string.
     */
    private String ProtectionDamageCauses = "Physical,Projectile,Fire,Fall";
    /**
     * Each Full value in this group reads back with a floor of 1, so a stored 0 or negative value
     * is never returned. The weights are floored at 0 instead, and a weight of 0 is allowed.
     */
    private float ProtectionFullResistancePercent = 40.0f;
    private float ProtectionResistanceWeight = 1.0f;
    private float ProtectionHealthWeight = 0.5f;
    private float ProtectionFullHealthBonus = 68.0f;
    /**
     * Defaults to 0, so item level contributes no weight unless this key is raised.
     */
    private float ProtectionItemLevelWeight = 0.0f;
    private float ProtectionFullItemLevel = 75.0f;
    private String ProtectionScoreDescDefault = "How 'how armored am I' is measured, as a score from 0 (bare skin) to 1. Protection-Mode picks between two ways of getting there. TIERED (the default) scores each worn piece by its family using Protection-Family-Scores, a comma-separated table of family=score matched against the item id as a substring - so 'Prisma=1.0' scores every Armor_Prisma_* piece, including one a mod added. Anything worn whose family is not listed scores Protection-Other-Armor-Score. The scores are AVERAGED over the armor slots, so a full set of a listed family reaches its listed score and a single piece is a quarter of it; empty slots score 0, which is what keeps bare skin worth the most XP. At the defaults a full Prisma set scores 1.0 (the least XP and the weakest reward), Onyxium 0.85, and every other armor 0.7222 - which is exactly a x0.35 XP multiplier, a 65% loss. LIVE instead ignores the family table and reads what each worn piece actually says at runtime: summed percent resistance across Protection-Damage-Causes, the max-health it grants, and optionally item level, each normalised against its Full value and combined by its Weight. Live is the mod-aware option - it scores a server on ITS OWN numbers, so an asset pack that retunes armor is honoured without editing anything here - and it is the one to switch to when your pack already sets the values you want. It is not the default because a STOCK server's numbers do not rank Prisma top: vanilla Prisma matches Iron on both resistance (25%) and health (+46), and Mithril and Adamantite are the genuinely tankiest sets at 40%/+68. The Live-only keys (Protection-Damage-Causes through Protection-Full-Item-Level) are ignored entirely in Tiered mode.";
    private String ProtectionScoreDesc = ProtectionScoreDescDefault;

    /**
     * Shared sink for all four space-only keys. Its value is never written back, because their
     * getters ignore it and emit " ".
     */
    private String Space = " ";

    /**
     * Runs every check in sequence rather than returning at the first mismatch, so a single call
     * corrects all of the stale fields at once. The result is true if at least one field was
     * reset.
     */
    public boolean ifConfigUpdate(){
        boolean configUpdated = false;
        // Comparison ignores case. A name differing only in capitalisation is kept as loaded and
        // does not count as a change.
        if (!ConfigName.equalsIgnoreCase(ConfigNameDefault)){
            configUpdated = true;
            ConfigName = ConfigNameDefault;
        }
        // A one-way check. Loading version 1 sets it to 2 and reports a change; loading 3 leaves 3
        // and reports nothing.
        if (ConfigVersionDefault > ConfigVersion){
            configUpdated = true;
            ConfigVersion = ConfigVersionDefault;
        }
        // Each description check works the same way: an edited or outdated text is overwritten
        // with the built-in default, so user edits to these texts do not survive.
        if (!CurveDesc.equalsIgnoreCase(CurveDescDefault)){
            configUpdated = true;
            CurveDesc = CurveDescDefault;
        }
        if (!AttritionDesc.equalsIgnoreCase(AttritionDescDefault)){
            configUpdated = true;
            AttritionDesc = AttritionDescDefault;
        }
        if (!RewardDesc.equalsIgnoreCase(RewardDescDefault)){
            configUpdated = true;
            RewardDesc = RewardDescDefault;
        }
        if (!ProtectionScoreDesc.equalsIgnoreCase(ProtectionScoreDescDefault)){
            configUpdated = true;
            ProtectionScoreDesc = ProtectionScoreDescDefault;
        }
        return configUpdated;
    }

    /**
     * Plain flag with no clamping.
     */
    public boolean isBodyTemperingEnabled(){ return BodyTemperingEnabled; }
    public void setBodyTemperingEnabled(boolean value){ BodyTemperingEnabled = value; }

    /**
     * Clamps to 1..1000. For example, a stored 0 reads as 1 and a stored 5000 reads as 1000.
     */
    public int getMaxLevel(){ return Math.max(1, Math.min(1000, MaxLevel)); }
    public void setMaxLevel(int value){ MaxLevel = value; }

    /**
     * Floored at 1, so a stored 0 or negative requirement reads as 1.
     */
    public float getBaseXpRequirement(){ return Math.max(1.0f, BaseXpRequirement); }
    public void setBaseXpRequirement(float value){ BaseXpRequirement = value; }

    /**
     * A stored 0.9 reads as 1.0 and a stored 3.0 reads as 2.0.
     */
    public float getXpGrowthRate(){ return Math.max(1.0f, Math.min(2.0f, XpGrowthRate)); }
    public void setXpGrowthRate(float value){ XpGrowthRate = value; }

    /**
     * Floored at 0, so a negative rate cannot turn damage into lost XP.
     */
    public float getXpPerDamageTaken(){ return Math.max(0.0f, XpPerDamageTaken); }
    public void setXpPerDamageTaken(float value){ XpPerDamageTaken = value; }

    /**
     * Floored at 0. At 0 the threshold itself excludes nothing.
     */
    public float getMinDamageForXp(){ return Math.max(0.0f, MinDamageForXp); }
    public void setMinDamageForXp(float value){ MinDamageForXp = value; }

    /**
     * Upper bound 99. For example, a stored 150 reads as 99 and a stored -5 reads as 0.
     */
    public float getAttritionMinDamagePercentOfMaxHealth(){ return Math.max(0.0f, Math.min(99.0f, AttritionMinDamagePercentOfMaxHealth)); }
    public void setAttritionMinDamagePercentOfMaxHealth(float value){ AttritionMinDamagePercentOfMaxHealth = value; }

    /**
     * Floored at 0 with no ceiling.
     */
    public float getAttritionXpIntervalSeconds(){ return Math.max(0.0f, AttritionXpIntervalSeconds); }
    public void setAttritionXpIntervalSeconds(float value){ AttritionXpIntervalSeconds = value; }

    /**
     * Floored at 0 only; a stored 2.5 reads as 2.5.
     */
    public float getBareSkinXpMultiplier(){ return Math.max(0.0f, BareSkinXpMultiplier); }
    public void setBareSkinXpMultiplier(float value){ BareSkinXpMultiplier = value; }

    /**
     * Same rule as the bare-skin multiplier: floored at 0 with no ceiling.
     */
    public float getFullArmorXpMultiplier(){ return Math.max(0.0f, FullArmorXpMultiplier); }
    public void setFullArmorXpMultiplier(float value){ FullArmorXpMultiplier = value; }

    /**
     * A stored 120 reads as 95, and a stored -10 reads as 0.
     */
    public float getBareSkinReductionPercent(){ return Math.max(0.0f, Math.min(95.0f, BareSkinReductionPercent)); }
    public void setBareSkinReductionPercent(float value){ BareSkinReductionPercent = value; }

    /**
     * Same 0..95 clamp as the bare-skin reduction.
     */
    public float getFullArmorReductionPercent(){ return Math.max(0.0f, Math.min(95.0f, FullArmorReductionPercent)); }
    public void setFullArmorReductionPercent(float value){ FullArmorReductionPercent = value; }

    /** Anything not explicitly "live" is tiered, so a hand-edited mode that is
     * misspelt falls back to the default rather than silently changing meaning. */
    public boolean isTieredProtectionMode(){
        // The null guard keeps trim from being called on null. The trim means " LIVE " still
        // selects live mode.
        String mode = ProtectionMode == null ? "" : ProtectionMode.trim();
        // Negated so that only an exact, case-insensitive "live" returns false. A misspelt "lvie"
        // returns true.
        return !"live".equalsIgnoreCase(mode);
    }
    /**
     * Returns the raw text, misspellings included, with only null replaced by "Tiered". Mode
     * decisions go through isTieredProtectionMode instead.
     */
    public String getProtectionMode(){ return ProtectionMode == null ? "Tiered" : ProtectionMode; }
    public void setProtectionMode(String value){ ProtectionMode = value; }

    /**
     * Null becomes an empty string, so callers get a non-null string to split.
     */
    public String getProtectionFamilyScores(){ return ProtectionFamilyScores == null ? "" : ProtectionFamilyScores; }
    public void setProtectionFamilyScores(String value){ ProtectionFamilyScores = value; }

    /**
     * A stored 1.5 reads as 1.0, and a stored -0.2 reads as 0.
     */
    public float getProtectionOtherArmorScore(){ return Math.max(0.0f, Math.min(1.0f, ProtectionOtherArmorScore)); }
    public void setProtectionOtherArmorScore(float value){ ProtectionOtherArmorScore = value; }

    /**
     * Null becomes an empty string, matching getProtectionFamilyScores.
     */
    public String getProtectionDamageCauses(){ return ProtectionDamageCauses == null ? "" : ProtectionDamageCauses; }
    public void setProtectionDamageCauses(String value){ ProtectionDamageCauses = value; }

    /**
     * Floored at 1, so a stored 0 reads as 1.
     */
    public float getProtectionFullResistancePercent(){ return Math.max(1.0f, ProtectionFullResistancePercent); }
    public void setProtectionFullResistancePercent(float value){ ProtectionFullResistancePercent = value; }

    /**
     * Floored at 0 with no ceiling.
     */
    public float getProtectionResistanceWeight(){ return Math.max(0.0f, ProtectionResistanceWeight); }
    public void setProtectionResistanceWeight(float value){ ProtectionResistanceWeight = value; }

    /**
     * Floored at 0 with no ceiling.
     */
    public float getProtectionHealthWeight(){ return Math.max(0.0f, ProtectionHealthWeight); }
    public void setProtectionHealthWeight(float value){ ProtectionHealthWeight = value; }

    /**
     * Floored at 1, the same rule as the other Full values.
     */
    public float getProtectionFullHealthBonus(){ return Math.max(1.0f, ProtectionFullHealthBonus); }
    public void setProtectionFullHealthBonus(float value){ ProtectionFullHealthBonus = value; }

    /**
     * Floored at 0 with no ceiling.
     */
    public float getProtectionItemLevelWeight(){ return Math.max(0.0f, ProtectionItemLevelWeight); }
    public void setProtectionItemLevelWeight(float value){ ProtectionItemLevelWeight = value; }

    /**
     * Floored at 1, so a stored 0 or negative full item level reads as 1.
     */
    public float getProtectionFullItemLevel(){ return Math.max(1.0f, ProtectionFullItemLevel); }
    public void setProtectionFullItemLevel(float value){ ProtectionFullItemLevel = value; }
}
