/*
 * Holds the fist-art settings as an object that Hytale's BuilderCodec reads and writes through
 * CODEC, with each key bound to one field. The field initializers supply the default values.
 * ifConfigUpdate puts the name, version and description back to their defaults and reports whether
 * it changed anything. The setters store raw values, and the numeric getters clamp them into fixed
 * ranges each time they are read.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class FistConfig
{
	/**
	 * Each append pairs a key with a decode setter and an encode getter. The " " entry's getter
	 * always emits a literal single space whatever Space holds, so the encoded output carries a
	 * spacer line between the header keys and the settings.
	 */
	public static final BuilderCodec<FistConfig> CODEC = BuilderCodec.builder(FistConfig.class, FistConfig::new).append(
		new KeyedCodec<>("ConfigName", Codec.STRING),
		(config, value) -> config.ConfigName = value,
		(config) -> config.ConfigName
    ).add().append(
		new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
		(config, value) -> config.ConfigVersion = value,
		(config) -> config.ConfigVersion
	).add().append(
		new KeyedCodec<>(" ", Codec.STRING),
		(config, value) -> config.Space = value,
		(config) -> " "
	).add().append(
		new KeyedCodec<>("Fist-Arts-Enabled", Codec.BOOLEAN),
		(config, value) -> config.FistArtsEnabled = value,
		(config) -> config.FistArtsEnabled
	).add().append(
		new KeyedCodec<>("Unarmed-Requires-Empty-Hand", Codec.BOOLEAN),
		(config, value) -> config.UnarmedRequiresEmptyHand = value,
		(config) -> config.UnarmedRequiresEmptyHand
	).add().append(
		new KeyedCodec<>("Max-Level", Codec.INTEGER),
		(config, value) -> config.MaxLevel = value,
		(config) -> config.MaxLevel
	).add().append(
		new KeyedCodec<>("Base-Xp-Requirement", Codec.FLOAT),
		(config, value) -> config.BaseXpRequirement = value,
		(config) -> config.BaseXpRequirement
	).add().append(
		new KeyedCodec<>("Xp-Growth-Rate", Codec.FLOAT),
		(config, value) -> config.XpGrowthRate = value,
		(config) -> config.XpGrowthRate
	).add().append(
		new KeyedCodec<>("Xp-Per-Damage-Dealt", Codec.FLOAT),
		(config, value) -> config.XpPerDamageDealt = value,
		(config) -> config.XpPerDamageDealt
	).add().append(
		new KeyedCodec<>("Xp-Per-Block-Broken", Codec.FLOAT),
		(config, value) -> config.XpPerBlockBroken = value,
		(config) -> config.XpPerBlockBroken
	).add().append(
		new KeyedCodec<>("Damage-Bonus-Percent-At-Max", Codec.FLOAT),
		(config, value) -> config.DamageBonusPercentAtMax = value,
		(config) -> config.DamageBonusPercentAtMax
	).add().append(
		new KeyedCodec<>("Damage-Bonus-Percent-Per-Realm", Codec.FLOAT),
		(config, value) -> config.DamageBonusPercentPerRealm = value,
		(config) -> config.DamageBonusPercentPerRealm
	).add().append(
		new KeyedCodec<>("Description-Fist-Arts", Codec.STRING),
		(config, value) -> config.FistArtsDesc = value,
		(config) -> config.FistArtsDesc
	).add().build();

	/**
	 * ifConfigUpdate compares the stored name against this default, ignoring case.
	 */
	private String ConfigNameDefault = "Fist Art Config";
	private String ConfigName = ConfigNameDefault;
	/**
	 * ifConfigUpdate raises the stored version to this value only when the stored version is
	 * lower. A higher stored version is kept as it is.
	 */
	private final int ConfigVersionDefault = 1;
	private int ConfigVersion = ConfigVersionDefault;

	private boolean FistArtsEnabled = true;
	private boolean UnarmedRequiresEmptyHand = false;
	private int MaxLevel = 100;
	private float BaseXpRequirement = 30;
	private float XpGrowthRate = 1.075f;
	private float XpPerDamageDealt = 0.5f;
	private float XpPerBlockBroken = 3;
	private float DamageBonusPercentAtMax = 220;
	private float DamageBonusPercentPerRealm = 12;

	/**
	 * The description is restored to this default by ifConfigUpdate whenever it differs, so edits
	 * to the text are reverted. Changing this default changes what ends up in the stored data.
	 */
	private String FistArtsDescDefault = "The fist art (拳道) - the third ladder, climbed by striking with nothing in your hands. Independent of both the Qi realms and body tempering: nothing about a realm raises it, and it raises no realm. Landing a bare-handed blow banks Xp-Per-Damage-Dealt per point of damage that ACTUALLY landed, read after armor and every other mitigation - so a blow that did nothing teaches nothing, and hitting something soft teaches more than hitting something plated. Breaking a block with a completely empty hand banks a flat Xp-Per-Block-Broken - any item in hand at all, tool or not, earns nothing, since this is about the fists and not about what you mined it with. Levels cost Base-Xp-Requirement x Xp-Growth-Rate^(level-1), the same geometric curve body tempering uses, up to Max-Level. The reward is Damage-Bonus-Percent-At-Max applied in proportion to how far up the ladder you are (level 50 of 100 gets half), plus Damage-Bonus-Percent-Per-Realm for each cultivation realm reached. It applies ONLY to bare-handed blows and to the fist techniques, never to a weapon. Unarmed-Requires-Empty-Hand decides what unarmed means: false (the default) counts any hand holding no weapon, so a torch or a block is fine; true demands a completely empty hand. A weapon always disqualifies either way. Set Fist-Arts-Enabled false and bare hands go back to doing exactly what the engine says they do, the ladder stops earning, and every fist technique refuses.";
	private String FistArtsDesc = FistArtsDescDefault;
	private String Space = " ";

	/**
	 * The three checks run independently, so several fields can be reset in one call. The method
	 * returns true if at least one was reset, which tells the caller the stored copy no longer
	 * matches. Because the comparisons ignore case, a name of "fist art config" counts as matching
	 * and is left alone.
	 */
	public boolean ifConfigUpdate()
	{
		boolean configUpdated = false;

		if( !this.ConfigName.equalsIgnoreCase( this.ConfigNameDefault ) )
		{
			configUpdated = true;
			this.ConfigName = this.ConfigNameDefault;
		}

		if( this.ConfigVersionDefault > this.ConfigVersion )
		{
			configUpdated = true;
			this.ConfigVersion = this.ConfigVersionDefault;
		}

		// The null check comes first so that a missing description is reset instead of throwing at
		// equalsIgnoreCase.
		if ( this.FistArtsDesc == null || !this.FistArtsDesc.equalsIgnoreCase( this.FistArtsDescDefault ) )
		{
			configUpdated = true;
			this.FistArtsDesc = this.FistArtsDescDefault;
		}

		return configUpdated;
	}

	public boolean isFistArtsEnabled()
	{
		return this.FistArtsEnabled;
	}

	/**
	 * Like every setter here, this stores the value without checks. Any clamping happens only in
	 * the matching getter.
	 */
	public void setFistArtsEnabled(boolean value)
	{
		this.FistArtsEnabled = value;
	}

	public boolean isUnarmedRequiresEmptyHand()
	{
		return this.UnarmedRequiresEmptyHand;
	}

	public void setUnarmedRequiresEmptyHand(boolean value)
	{
		this.UnarmedRequiresEmptyHand = value;
	}

	public int getMaxLevel()
	{
		// A stored value of zero or below reads as 1, so a max level is never below one.
		return Math.max(1, MaxLevel);
	}

	public void setMaxLevel(int value)
	{
		this.MaxLevel = value;
	}

	public float getBaseXpRequirement()
	{
		// A stored requirement below 1 is read as 1. For example, 0.5 becomes 1.
		return Math.max(1, BaseXpRequirement);
	}

	public void setBaseXpRequirement(float value)
	{
		this.BaseXpRequirement = value;
	}

	public float getXpGrowthRate()
	{
		// The rate is clamped to the range 1 to 2. A stored 2.5 reads as 2, a stored 0.9 reads as
		// 1, and the default 1.075 passes through unchanged.
		return Math.max(1, Math.min(2, XpGrowthRate));
	}

	public void setXpGrowthRate(float value)
	{
		this.XpGrowthRate = value;
	}

	public float getXpPerDamageDealt()
	{
		// A negative rate reads as 0, so this getter never returns a negative amount.
		return Math.max(0, XpPerDamageDealt);
	}

	public void setXpPerDamageDealt(float value)
	{
		this.XpPerDamageDealt = value;
	}

	public float getXpPerBlockBroken()
	{
		return Math.max(0, XpPerBlockBroken);
	}

	public void setXpPerBlockBroken(float value)
	{
		this.XpPerBlockBroken = value;
	}

	/**
	 * A negative stored percent reads as 0. The default of 220 is returned unchanged.
	 */
	public float getDamageBonusPercentAtMax()
	{
		return Math.max(0, DamageBonusPercentAtMax);
	}

	public void setDamageBonusPercentAtMax(float value)
	{
		this.DamageBonusPercentAtMax = value;
	}

	/**
	 * A negative per-realm percent is floored at 0, and the default of 12 passes through
	 * unchanged.
	 */
	public float getDamageBonusPercentPerRealm()
	{
		return Math.max(0, DamageBonusPercentPerRealm);
	}

	public void setDamageBonusPercentPerRealm(float value)
	{
		this.DamageBonusPercentPerRealm = value;
	}
}
