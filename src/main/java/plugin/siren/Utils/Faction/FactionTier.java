package plugin.siren.Utils.Faction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.FactionConfig;

/**
 * Reputation tiers for faction standing, ordered ascending so the enum ordinal doubles as both
 * unlock ordering and comparison. Faction titles unlock as the player's standing climbs through
 * these tiers.
 *
 * <p>The constructor values are <b>defaults</b>; the active thresholds come from the faction
 * config. NEUTRAL's threshold is always 0 (it is the floor, not a tier you climb into), so
 * {@link #of(float)} treats it as the implicit baseline.
 */
public enum FactionTier {

	NEUTRAL(0.0f),
	FRIENDLY(100.0f),
	HONORED(500.0f),
	EXALTED(2000.0f);

	/** Default standing required to reach this tier (see {@link #threshold()} for the
	 * configured active value). */
	private final float defaultThreshold;

	FactionTier(float defaultThreshold) {
		this.defaultThreshold = defaultThreshold;
	}

	/** @return this tier's default standing threshold (see {@link #threshold()} for the live value). */
	public float getDefaultThreshold() {
		return this.defaultThreshold;
	}

	/**
	 * Standing required to hold this tier, read from the faction config on each call.
	 * NEUTRAL is always 0.
	 */
	public float threshold() {
		FactionConfig config = Cultivation.getFactionConfig().get();
		return switch (this) {
			case NEUTRAL -> 0.0f;
			case FRIENDLY -> config.getFriendlyThreshold();
			case HONORED -> config.getHonoredThreshold();
			case EXALTED -> config.getExaltedThreshold();
		};
	}

	/** Resolve the highest tier whose threshold the given standing meets (below every threshold is NEUTRAL). */
	public static @Nonnull FactionTier of(float standing) {
		FactionTier result = NEUTRAL;
		for (FactionTier t : values()) {
			if (standing >= t.threshold() && t.ordinal() > result.ordinal()) {
				result = t;
			}
		}
		return result;
	}

	/** The next tier up, or null when this is already the ceiling. */
	@Nullable
	public FactionTier next() {
		FactionTier[] all = values();
		int idx = this.ordinal() + 1;
		return idx < all.length ? all[idx] : null;
	}

	/** Tier by name (case-insensitive), defaulting to NEUTRAL when unknown. */
	public static @Nonnull FactionTier fromName(@Nullable String name) {
		if (name != null) {
			for (FactionTier t : values()) {
				if (t.name().equalsIgnoreCase(name.trim())) {
					return t;
				}
			}
		}
		return NEUTRAL;
	}
}
