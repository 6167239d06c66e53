/*
 * Holds the settings for the faction and reputation system and converts them to and from stored
 * data through a BuilderCodec. Each key is mapped to one field by a setter lambda and a getter
 * lambda. Decoding starts from an instance made by the no-argument constructor, so the field
 * initializers act as the defaults. ifConfigUpdate puts the name, the version and the three
 * description strings back to their built-in values and reports whether any of them changed. The
 * remaining tuning values are exposed through plain getters and setters that store whatever they
 * are given.
 */
package plugin.siren.Utils.Config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

public class FactionConfig
{
	/**
	 * Each append names a stored key and its codec, then the setter and getter lambdas, and add()
	 * closes that entry. The key strings are the stored names, so renaming one leaves values saved
	 * under the old key unread into the field.
	 */
	public static final BuilderCodec<FactionConfig> CODEC = BuilderCodec.builder(FactionConfig.class, FactionConfig::new).append(
		new KeyedCodec<>("ConfigName", Codec.STRING),
		(config, value) -> config.ConfigName = value,
		(config) -> config.ConfigName
    ).add().append(
		new KeyedCodec<>("ConfigVersion", Codec.INTEGER),
		(config, value) -> config.ConfigVersion = value,
		(config) -> config.ConfigVersion
	).add().append(
		new KeyedCodec<>("Faction-Enabled", Codec.BOOLEAN),
		(config, value) -> config.FactionEnabled = value,
		(config) -> config.FactionEnabled
	).add().append(
		new KeyedCodec<>("Faction-Standing-Per-Quest-Chain", Codec.FLOAT),
		(config, value) -> config.FactionStandingPerQuestChain = value,
		(config) -> config.FactionStandingPerQuestChain
	).add().append(
		new KeyedCodec<>("Description-Faction-Basics", Codec.STRING),
		(config, value) -> config.FactionBasicsDesc = value,
		(config) -> config.FactionBasicsDesc
	).add().append(
		new KeyedCodec<>("Faction-Tier-Friendly-Threshold", Codec.FLOAT),
		(config, value) -> config.FriendlyThreshold = value,
		(config) -> config.FriendlyThreshold
	).add().append(
		new KeyedCodec<>("Faction-Tier-Honored-Threshold", Codec.FLOAT),
		(config, value) -> config.HonoredThreshold = value,
		(config) -> config.HonoredThreshold
	).add().append(
		new KeyedCodec<>("Faction-Tier-Exalted-Threshold", Codec.FLOAT),
		(config, value) -> config.ExaltedThreshold = value,
		(config) -> config.ExaltedThreshold
	).add().append(
		new KeyedCodec<>("Description-Faction-Tiers", Codec.STRING),
		(config, value) -> config.FactionTiersDesc = value,
		(config) -> config.FactionTiersDesc
	).add().append(
		new KeyedCodec<>("Faction-Rivalry-Pairs", Codec.STRING),
		(config, value) -> config.FactionRivalryPairs = value,
		(config) -> config.FactionRivalryPairs
	).add().append(
		new KeyedCodec<>("Faction-Opposing-Path-Honored-Multiplier", Codec.FLOAT),
		(config, value) -> config.OpposingPathHonoredMultiplier = value,
		(config) -> config.OpposingPathHonoredMultiplier
	).add().append(
		new KeyedCodec<>("Faction-Opposing-Path-Exalted-Multiplier", Codec.FLOAT),
		(config, value) -> config.OpposingPathExaltedMultiplier = value,
		(config) -> config.OpposingPathExaltedMultiplier
	).add().append(
		new KeyedCodec<>("Description-Faction-Rivalry", Codec.STRING),
		(config, value) -> config.FactionRivalryDesc = value,
		(config) -> config.FactionRivalryDesc
	).add().build();

	/**
	 * ifConfigUpdate compares ConfigName against this value, and ConfigName starts out as the same
	 * string.
	 */
	private String ConfigNameDefault = "Faction Config";
	private String ConfigName = ConfigNameDefault;
	/**
	 * This is final and has no codec entry. Raising it makes ifConfigUpdate lift any stored
	 * version below it: a stored 1 becomes 2 and the method returns true, while a stored 3 is
	 * kept.
	 */
	private final int ConfigVersionDefault = 2;
	private int ConfigVersion = ConfigVersionDefault;

	private boolean FactionEnabled = true;
	/**
	 * This is a float, so fractional standing such as 7.5 decodes without rounding.
	 */
	private float FactionStandingPerQuestChain = 15;

	/**
	 * The description defaults are text written out with the config, and ifConfigUpdate replaces
	 * any edited copy of them.
	 */
	private String FactionBasicsDescDefault = "Faction-Enabled is the master toggle for the NPC Faction/Reputation system (Azure Dawn Sect, Crimson Abyss Cult, Cloudmere Concord). Faction-Standing-Per-Quest-Chain is the suggested default standing a wandering-NPC quest chain grants toward its sponsoring faction when the chain's own reward doesn't specify an amount - content is free to pass its own value instead.";
	private String FactionBasicsDesc = FactionBasicsDescDefault;

	/**
	 * The setters store these thresholds as given. The defaults rise in order, 100, 500 and 2000,
	 * but nothing in this class keeps them in order.
	 */
	private float FriendlyThreshold = 100;
	private float HonoredThreshold = 500;
	private float ExaltedThreshold = 2000;
	private String FactionTiersDescDefault = "The four standing tiers every faction shares: NEUTRAL from 0, FRIENDLY from Faction-Tier-Friendly-Threshold, HONORED from Faction-Tier-Honored-Threshold, and EXALTED from Faction-Tier-Exalted-Threshold. Titles, vendor offers and anything else gated on standing read these live, so raising a threshold re-locks anyone who hadn't yet crossed it.";
	private String FactionTiersDesc = FactionTiersDescDefault;

	/**
	 * The pairs are kept as one unparsed string, and getRivalryPairs returns exactly what was
	 * decoded or set. The default holds a single pair.
	 */
	private String FactionRivalryPairsDefault = "AZURE_DAWN:CRIMSON_ABYSS:0.35";
	private String FactionRivalryPairs = FactionRivalryPairsDefault;
	/**
	 * Neither multiplier is clamped here. The defaults are 0.5 for the honored tier and 0.0 for
	 * the exalted tier.
	 */
	private float OpposingPathHonoredMultiplier = 0.5f;
	private float OpposingPathExaltedMultiplier = 0.0f;
	private String FactionRivalryDescDefault = "Faction-Rivalry-Pairs lists 'FactionIdA:FactionIdB:fraction' pairs (comma-separated, valid ids are AZURE_DAWN/CRIMSON_ABYSS/CLOUDMERE_CONCORD) - gaining standing with one drains that fraction of the SAME amount from its declared rival. Cloudmere Concord names no rival by default. Standing GAINED with a faction whose alignment opposes the cultivator's own Devil/Righteous Path (see Path-Enabled in the Dao settings) is unaffected at NEUTRAL/FRIENDLY, then multiplied by Faction-Opposing-Path-Honored-Multiplier (0-1) once the player reaches HONORED with that faction, then by Faction-Opposing-Path-Exalted-Multiplier (0-1) once they reach EXALTED - the faction gets more suspicious of an opposite-Path cultivator the deeper into its ranks they try to climb. Either multiplier at 1 disables the friction for that tier; 0 refuses further gains outright.";
	private String FactionRivalryDesc = FactionRivalryDescDefault;

	/**
	 * Each check resets its field to the built-in value and sets the flag, so the result is true
	 * if at least one of the five fields was reset. The tuning values are never touched here.
	 */
	public boolean ifConfigUpdate()
	{
		boolean configUpdated = false;

		// The comparison ignores case, so a stored name that differs only in letter case, such as
		// "faction config", is kept and does not count as a change.
		if( !this.ConfigName.equalsIgnoreCase( this.ConfigNameDefault ) )
		{
			configUpdated = true;
			this.ConfigName = this.ConfigNameDefault;
		}

		// The version is only ever raised, never lowered, so a file written with a newer number
		// keeps that number.
		if( this.ConfigVersionDefault > this.ConfigVersion )
		{
			configUpdated = true;
			this.ConfigVersion = this.ConfigVersionDefault;
		}

		// The three description checks also ignore case, matching the name check above.
		if( !this.FactionBasicsDesc.equalsIgnoreCase( this.FactionBasicsDescDefault ) )
		{
			configUpdated = true;
			this.FactionBasicsDesc = this.FactionBasicsDescDefault;
		}

		if( !this.FactionTiersDesc.equalsIgnoreCase( this.FactionTiersDescDefault ) )
		{
			configUpdated = true;
			this.FactionTiersDesc = this.FactionTiersDescDefault;
		}

		if( !this.FactionRivalryDesc.equalsIgnoreCase( this.FactionRivalryDescDefault ) )
		{
			configUpdated = true;
			this.FactionRivalryDesc = this.FactionRivalryDescDefault;
		}

		return configUpdated;
	}

	public boolean isFactionEnabled()
	{
		return this.FactionEnabled;
	}

	public void setFactionEnabled(boolean value)
	{
		this.FactionEnabled = value;
	}

	public float getFactionStandingPerQuestChain()
	{
		return this.FactionStandingPerQuestChain;
	}

	public void setFactionStandingPerQuestChain(float value)
	{
		this.FactionStandingPerQuestChain = value;
	}

	public float getFriendlyThreshold()
	{
		return this.FriendlyThreshold;
	}

	public void setFriendlyThreshold(float value)
	{
		this.FriendlyThreshold = value;
	}

	public float getHonoredThreshold()
	{
		return this.HonoredThreshold;
	}

	public void setHonoredThreshold(float value)
	{
		this.HonoredThreshold = value;
	}

	public float getExaltedThreshold()
	{
		return this.ExaltedThreshold;
	}

	public void setExaltedThreshold(float value)
	{
		this.ExaltedThreshold = value;
	}

	public String getRivalryPairs()
	{
		return this.FactionRivalryPairs;
	}

	/**
	 * The string is stored without any check of the pair format.
	 */
	public void setRivalryPairs(String value)
	{
		this.FactionRivalryPairs = value;
	}

	public float getOpposingPathHonoredMultiplier()
	{
		return this.OpposingPathHonoredMultiplier;
	}

	/**
	 * Any float is accepted, including values outside the range 0 to 1, and it is stored
	 * unchanged.
	 */
	public void setOpposingPathHonoredMultiplier(float value)
	{
		this.OpposingPathHonoredMultiplier = value;
	}

	public float getOpposingPathExaltedMultiplier()
	{
		return this.OpposingPathExaltedMultiplier;
	}

	public void setOpposingPathExaltedMultiplier(float value)
	{
		this.OpposingPathExaltedMultiplier = value;
	}
}
