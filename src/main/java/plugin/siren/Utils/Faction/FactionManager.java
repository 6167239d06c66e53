package plugin.siren.Utils.Faction;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Components.DaoComponent;
import plugin.siren.ECS.Components.FactionStandingComponent;
import plugin.siren.ECS.Dao.CultivationPath;
import plugin.siren.Utils.Config.FactionConfig;
import plugin.siren.Utils.DaoManager;

/**
 * The single gateway for all faction standing.
 *
 * <p>Policy for a standing change — gating on factions being enabled, scaling gains for players
 * on the opposing path, and applying the cross-faction rivalry penalty — lives here, so callers
 * simply report a standing delta and never touch the component directly.</p>
 */
public final class FactionManager {

	private FactionManager() {
	}

	/** @return true if factions are enabled (host-configured). */
	public static boolean isEnabled() {
		return Cultivation.getFactionConfig().get().isFactionEnabled();
	}

	/** Fetch the player's standing component, attaching an empty one if missing. */
	public static @Nonnull FactionStandingComponent getOrCreate(@Nonnull ComponentAccessor<EntityStore> componentAccessor,
																@Nonnull Ref<EntityStore> playerRef) {
		FactionStandingComponent standing = componentAccessor.getComponent(playerRef, FactionStandingComponent.getComponentType());
		if (standing == null) {
			standing = new FactionStandingComponent();
			componentAccessor.putComponent(playerRef, FactionStandingComponent.getComponentType(), standing);
		}
		return standing;
	}

	/** Read-only standing lookup (0 if untouched). */
	public static float getStanding(@Nonnull ComponentAccessor<EntityStore> componentAccessor,
									@Nonnull Ref<EntityStore> playerRef,
									@Nonnull FactionId factionId) {
		FactionStandingComponent standing = componentAccessor.getComponent(playerRef, FactionStandingComponent.getComponentType());
		// Reads never attach a component, so looking up standing does not create state on the
		// player.
		return standing == null ? 0.0f : standing.getStanding(factionId);
	}

	/** Current tier for {@code factionId} (NEUTRAL while standing is below Friendly). */
	public static @Nonnull FactionTier getTier(@Nonnull ComponentAccessor<EntityStore> componentAccessor,
											   @Nonnull Ref<EntityStore> playerRef,
											   @Nonnull FactionId factionId) {
		return FactionTier.of(getStanding(componentAccessor, playerRef, factionId));
	}

	/**
	 * The single point of truth for a gain in standing: gates everything on factions being enabled,
	 * scales the gain by the opposing-path multiplier (see {@link #opposingPathMultiplier}), then
	 * applies the gain and drains the factions it is paired against by a share of that same scaled
	 * gain (see {@link #applyRivalryPenalty}).
	 *
	 * @param playerRefComponent the recipient's player ref (nullable for callers without one)
	 */
	public static void addStanding(@Nonnull ComponentAccessor<EntityStore> componentAccessor,
								   @Nonnull Ref<EntityStore> playerRef,
								   @Nonnull FactionId factionId,
								   float amount,
								   @Nullable PlayerRef playerRefComponent) {
		// Only positive gains are accepted here; amounts of zero or below do nothing.
		if (!isEnabled() || amount <= 0.0f) {
			return;
		}
		// Gains toward a faction opposed to the player's path are scaled down; the rivalry drain
		// is computed from the scaled gain.
		float scaled = amount * opposingPathMultiplier(componentAccessor, playerRef, factionId);
		// A configured multiplier of 0 stops the gain here, before any component is attached or
		// any rival is drained.
		if (scaled <= 0.0f) {
			return;
		}
		FactionStandingComponent standing = getOrCreate(componentAccessor, playerRef);
		standing.addStanding(factionId, scaled);
		applyRivalryPenalty(standing, factionId, scaled);
	}

	/**
	 * Restores standing to {@code factionId} as the inverse of an accepted spend — no
	 * opposing-path scaling and no rivalry penalty. Does nothing when factions are disabled or
	 * {@code amount} is not positive.
	 */
	public static void refundStanding(@Nonnull ComponentAccessor<EntityStore> componentAccessor,
									  @Nonnull Ref<EntityStore> playerRef,
									  @Nonnull FactionId factionId,
									  float amount) {
		if (!isEnabled() || amount <= 0.0f) {
			return;
		}
		// Refunds skip scaling and rivalry so that a spend followed by its refund restores the
		// exact prior value.
		getOrCreate(componentAccessor, playerRef).addStanding(factionId, amount);
	}

	/** Spends standing from {@code factionId}. See {@link FactionStandingComponent#spendStanding}. */
	public static boolean spendStanding(@Nonnull ComponentAccessor<EntityStore> componentAccessor,
										@Nonnull Ref<EntityStore> playerRef,
										@Nonnull FactionId factionId,
										float amount) {
		if (!isEnabled()) {
			return false;
		}
		// The amount is not validated here; the component's spendStanding decides what it accepts.
		return getOrCreate(componentAccessor, playerRef).spendStanding(factionId, amount);
	}

	/**
	 * For every rivalry pair involving {@code gainedFactionId}, the other faction in the pair loses
	 * {@code amountGained} times the pair's fraction. Losses never cascade — the rival's loss does
	 * not in turn drain its own rivals.
	 */
	private static void applyRivalryPenalty(@Nonnull FactionStandingComponent standing,
											@Nonnull FactionId gainedFactionId,
											float amountGained) {
		// Each matching entry drains separately, so a pair listed twice drains twice. The config
		// is re-read on every gain, so edits take effect on the next call.
		for (RivalryPair pair : parseRivalryPairs()) {
			final FactionId rival;
			if (pair.a() == gainedFactionId) {
				rival = pair.b();
			} else if (pair.b() == gainedFactionId) {
				rival = pair.a();
			} else {
				continue;
			}
			// Example: a scaled gain of 10 with fraction 0.25 drains 2.5 from the rival. The
			// fraction is not clamped, so 2.0 would drain 20.
			float drain = amountGained * pair.fraction();
			// Zero or negative fractions are skipped, so a pair can never raise a rival's
			// standing.
			if (drain <= 0.0f) {
				continue;
			}
			// Set directly on the component so the drain triggers no further rivalry penalties.
			standing.setStanding(rival, standing.getStanding(rival) - drain);
		}
	}

	/**
	 * Multiplier in {@code [0, 1]} applied to a positive gain toward {@code factionId}. Only bites
	 * when the faction leans onto a different path than the player's: standing with a neutral
	 * faction ({@link CultivationPath#UNALIGNED}), for an unaligned player, or with a faction on the
	 * player's own path is never scaled. On an opposed path the dampening depends on the standing
	 * tier ({@link #getTier}):
	 *
	 * <ul>
	 *   <li><b>Exalted</b> — the configured {@code opposingPathExaltedMultiplier}.</li>
	 *   <li><b>Honored</b> — the configured {@code opposingPathHonoredMultiplier}.</li>
	 *   <li><b>Friendly / Neutral</b> — no penalty (1.0).</li>
	 * </ul>
	 */
	private static float opposingPathMultiplier(@Nonnull ComponentAccessor<EntityStore> componentAccessor,
												@Nonnull Ref<EntityStore> playerRef,
												@Nonnull FactionId factionId) {
		CultivationPath leansTo = factionId.getAlignmentLean();
		if (leansTo == CultivationPath.UNALIGNED) {
			// Neutral faction — equally available to every path.
			return 1.0f;
		}
		DaoComponent dao = componentAccessor.getComponent(playerRef, DaoComponent.getComponentType());
		CultivationComponent cultivation = componentAccessor.getComponent(playerRef, CultivationComponent.getComponentType());
		// A player missing either component is treated as unaligned and gets the full gain.
		if (dao == null || cultivation == null) {
			// No Dao or cultivation data — nothing to be opposed to.
			return 1.0f;
		}
		CultivationPath playerPath = DaoManager.getPath(dao, cultivation);
		if (playerPath == CultivationPath.UNALIGNED || playerPath == leansTo) {
			// Unaligned player or same side — full progression.
			return 1.0f;
		}
		FactionConfig factionConfig = Cultivation.getFactionConfig().get();
		// The tier comes from standing before this gain is applied. So a gain that first carries a
		// player into Honored is unscaled, and only later gains are dampened.
		return switch (getTier(componentAccessor, playerRef, factionId)) {
			// Clamping stops an out-of-range config value from amplifying a gain or turning it
			// into a loss.
			case EXALTED -> clamp01(factionConfig.getOpposingPathExaltedMultiplier());
			case HONORED -> clamp01(factionConfig.getOpposingPathHonoredMultiplier());
			case FRIENDLY, NEUTRAL -> 1.0f;
		};
	}

	private static float clamp01(float value) {
		return Math.max(0.0f, Math.min(1.0f, value));
	}

	/** One parsed rivalry pair: a gain toward either faction drains {@code fraction} of it from the other. */
	private record RivalryPair(@Nonnull FactionId a, @Nonnull FactionId b, float fraction) {
	}

	/**
	 * Parses the rivalry-pairs config (see {@link plugin.siren.Utils.Config.FactionConfig}) into
	 * rivalry pairs: comma-separated entries of exactly {@code factionA:factionB:fraction}.
	 * Entries with the wrong number of fields, unknown or identical faction names, or an
	 * unparseable fraction are skipped rather than failing, so a typo only disables that one pair.
	 * Parsed fresh on each call.
	 */
	private static @Nonnull List<RivalryPair> parseRivalryPairs() {
		List<RivalryPair> pairs = new ArrayList<>();
		String csv = Cultivation.getFactionConfig().get().getRivalryPairs();
		// A null or blank config means no rivalries, so gains never drain other factions.
		if (csv == null || csv.isBlank()) {
			return pairs;
		}
		for (String entry : csv.split(",")) {
			// String.split drops trailing empty fields, so an entry like "a:b:" has two parts and
			// is skipped. Blank entries between commas are skipped the same way.
			String[] parts = entry.split(":");
			if (parts.length != 3) {
				continue;
			}
			FactionId a = FactionId.fromName(parts[0].trim());
			FactionId b = FactionId.fromName(parts[1].trim());
			if (a == null || b == null || a == b) {
				continue;
			}
			try {
				pairs.add(new RivalryPair(a, b, Float.parseFloat(parts[2].trim())));
			} catch (NumberFormatException ignored) {
			}
		}
		return pairs;
	}
}
