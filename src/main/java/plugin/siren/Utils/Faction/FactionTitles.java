package plugin.siren.Utils.Faction;

import java.util.Locale;

import plugin.siren.API.CultivationAPI;
import plugin.siren.API.CultivationTitle;
import plugin.siren.Utils.Text;

/**
 * Registers one title per faction per non-neutral standing tier (3 factions × 3 tiers = 9 titles).
 * Each title unlocks once the player's standing with that faction reaches the configured threshold
 * for that tier.
 *
 * <p>The display name embeds the faction; the {@code section} key is shared so all faction titles
 * group together under a single heading.
 */
public final class FactionTitles {

	private FactionTitles() {
	}

	/** Registers the built-in faction titles. */
	public static void registerBuiltins() {
		for (FactionId factionId : FactionId.values()) {
			for (FactionTier tier : FactionTier.values()) {
				if (tier == FactionTier.NEUTRAL) {
					// NEUTRAL is the floor, not something to climb to — no title.
					continue;
				}
				registerTitle(factionId, tier);
			}
		}
	}

	private static void registerTitle(FactionId factionId, FactionTier tier) {
		// Stable id built from enum names, not from translated text.
		String id = "cultivation:faction:" + factionId.name().toLowerCase(Locale.ROOT)
				+ ":" + tier.name().toLowerCase(Locale.ROOT);
		CultivationTitle title = CultivationTitle.builder(id)
				// Display name combines the faction and tier names.
				.name(() -> Text.of("server.customUI.cultivation.faction.titleName")
						.param("faction", Text.of(factionId.getTranslationKey()))
						.param("tier", Text.of(tierTranslationKey(tier))))
				.section("server.customUI.cultivation.title.section.faction") // shared by all faction titles
				.unlocked((store, ref, playerRef) ->
						FactionManager.getStanding(store, ref, factionId) >= tier.threshold())
				.hint(() -> Text.of("server.customUI.cultivation.faction.titleHint")
						.param("faction", Text.of(factionId.getTranslationKey()))
						.param("tier", Text.of(tierTranslationKey(tier)))
						.param("threshold", Math.round(tier.threshold())))
				.build();
		CultivationAPI.registerTitle(title);
	}

	private static String tierTranslationKey(FactionTier tier) {
		return "server.customUI.cultivation.faction.tier." + tier.name().toLowerCase(Locale.ROOT);
	}
}
