/*
 * Registers three codex entries in the "self" category whose body callbacks fetch the Dao
 * comprehension config each time a page is built, so the current values are shown rather than the
 * values at registration. Each body checks its own enable flag first and, if the feature is off,
 * writes a single disabled note and stops. The personal Dao page loops over every registered
 * personal Dao and routes each call into a Dao through the safe* helpers, which log the exception
 * and fall back so that one Dao that throws cannot break the page. The viewer's own progress is
 * only added when their cultivation data can be read.
 */
package plugin.siren.Utils.Codex;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.ECS.Components.CultivationComponent;
import plugin.siren.ECS.Dao.HeavenlyDaoRank;
import plugin.siren.ECS.Dao.PersonalDao;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.Utils.Config.DaoComprehensionConfig;
import plugin.siren.Utils.Dao.DaoComprehensionManager;
import plugin.siren.Utils.Text;

/**
 * Codex entries for the heavenly Dao, the personal Daos and Dao enlightenment. The pages read the
 * {@link plugin.siren.Utils.Config.DaoComprehensionConfig} when built and show the viewer's own
 * heavenly Dao rank and personal Dao comprehension.
 */
final class CodexDaoEntries {
	/**
	 * Every title, summary and stat label is this prefix plus a suffix naming the entry and the
	 * line.
	 */
	private static final String KEY = "server.customUI.cultivation.codex.";

	private CodexDaoEntries() {}

	/**
	 * Each helper makes exactly one registerCodexEntry call.
	 */
	static void register() {
		heavenlyDao();
		personalDaos();
		daoEnlightenment();
	}

	private static void heavenlyDao() {
		CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:heavenlyDao").category("self")
				.sortOrder(800).title(KEY + "heavenlyDao.title").summary(KEY + "heavenlyDao.summary")
				.body(result -> {
					// Fetched inside the callback rather than at registration, so config changes
					// show up the next time the page is built.
					DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
					if (!config.isHeavenlyDaoEnabled()) {
						result.note(KEY + "heavenlyDao.disabled");
						return;
					}
					// Percent settings are stored as whole numbers and divided by 100 before
					// formatPercent, so a configured 25 becomes 0.25. The enlightenment multiplier
					// and the strike count are passed through unchanged.
					result.paragraph(KEY + "heavenlyDao.body1").paragraph(KEY + "heavenlyDao.body2")
							.heading(KEY + "heavenlyDao.growth")
							.stat(KEY + "heavenlyDao.perMeditationSecond", config.getHeavenlyDaoPerMeditationSecond())
							.stat(KEY + "heavenlyDao.perTribulationSurvived", config.getHeavenlyDaoPerTribulationSurvived())
							.stat(KEY + "heavenlyDao.perAdvancement", config.getHeavenlyDaoPerAdvancement())
							.stat(KEY + "heavenlyDao.perBreakthrough", config.getHeavenlyDaoPerBreakthrough())
							.stat(KEY + "heavenlyDao.max", config.getHeavenlyDaoMax())
							.heading(KEY + "heavenlyDao.cost").paragraph(KEY + "heavenlyDao.costBody")
							.stat(KEY + "heavenlyDao.tribulationDamage",
									CodexPage.formatPercent(config.getHeavenlyDaoTribulationDamagePercentAtMax() / 100f))
							.stat(KEY + "heavenlyDao.tribulationStrikes", config.getHeavenlyDaoTribulationExtraStrikesAtMax())
							.heading(KEY + "heavenlyDao.payback").paragraph(KEY + "heavenlyDao.paybackBody")
							.stat(KEY + "heavenlyDao.qiGainBonus",
									CodexPage.formatPercent(config.getHeavenlyDaoQiGainPercentAtMax() / 100f))
							.stat(KEY + "heavenlyDao.enlightenmentMultiplier",
									config.getHeavenlyDaoEnlightenmentChanceMultiplierAtMax())
							.heading(KEY + "heavenlyDao.ranks");
					// One stat per rank, in enum order, with the threshold truncated to a whole
					// percent: a minFraction of 0.335 shows as 33.
					for (HeavenlyDaoRank rank : HeavenlyDaoRank.values()) {
						result.stat(Text.of(rank.getTranslationKey()),
								Text.of(KEY + "heavenlyDao.rankAt").param("percent",
										(int) (rank.getMinFraction() * 100f)));
					}

					// A null component means the viewer has no cultivation data, so the personal
					// rank line is left off and only the general text shows.
					CultivationComponent cultivation = CultivationAPI.getCultivationComponent(result.getAccessor(),
							result.getRef());
					if (cultivation != null) {
						// The fraction is truncated for display: 0.678 maps to its rank through
						// forFraction and shows as 67 percent.
						float fraction = DaoComprehensionManager.getHeavenlyFraction(result.getAccessor(), result.getRef());
						HeavenlyDaoRank current = HeavenlyDaoRank.forFraction(fraction);
						result.divider().note(Text.of(KEY + "heavenlyDao.you").param("rank", Text.of(current.getTranslationKey()))
								.param("percent", (int) (fraction * 100f)));
					}
				}).build());
	}

	private static void personalDaos() {
		CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:personalDaos").category("self")
				.sortOrder(820).title(KEY + "personalDao.title").summary(KEY + "personalDao.summary")
				.body(result -> {
					DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
					if (!config.isPersonalDaoEnabled()) {
						result.note(KEY + "personalDao.disabled");
						return;
					}
					result.paragraph(KEY + "personalDao.body1").paragraph(KEY + "personalDao.body2")
							.stat(KEY + "personalDao.maxManifested", config.getPersonalDaoMaxManifested())
							.stat(KEY + "personalDao.setAsideCooldown", config.getPersonalDaoSetAsideCooldownHours())
							.paragraph(KEY + "personalDao.setAsideBody");

					// A Dao is skipped entirely when safeVisible returns false, including when its
					// visibility check throws.
					for (PersonalDao dao : DaoComprehensionManager.getPersonalDaos()) {
						if (!safeVisible(dao, result.getPlayerRef())) {
							continue;
						}
						float comprehension = DaoComprehensionManager.getPersonalDaoComprehension(result.getAccessor(),
								result.getRef(), dao.getKey());
						boolean manifested = DaoComprehensionManager.isPersonalDaoManifested(result.getAccessor(),
								result.getRef(), dao.getKey());
						// Manifesting alone reveals a Dao even at zero comprehension. Otherwise a
						// flagged Dao stays hidden while its comprehension is zero or below.
						boolean hidden = dao.isHiddenUntilComprehended() && comprehension <= 0.0f && !manifested;

						result.divider();
						if (hidden) {
							// The heading exists, but not the name, and only a nudge shows.
							result.heading(Message.raw("???")).note(KEY + "personalDao.hidden");
							// Skipping the stats keeps the threshold and maximum of a hidden Dao
							// off the page as well as its name.
							continue;
						}
						result.heading(safeName(dao)).paragraph(safeDescription(dao))
								.stat(KEY + "personalDao.howTo", safeHowTo(dao))
								.stat(KEY + "personalDao.manifestThreshold", dao.getManifestThreshold())
								.stat(KEY + "personalDao.maxComprehension", dao.getMaxComprehension());
						// The progress note appears only once there is some progress. Its
						// threshold is the maximum after manifesting and the manifest threshold
						// before, both truncated: comprehension 42.9 against a threshold of 100
						// reads 42 of 100.
						if (comprehension > 0.0f || manifested) {
							result.note(Text.of(KEY + (manifested ? "personalDao.youManifested" : "personalDao.you"))
									.param("comprehension", (int) comprehension)
									.param("threshold", (int) (manifested ? dao.getMaxComprehension()
											: dao.getManifestThreshold())));
						}
					}
				}).build());
	}

	private static void daoEnlightenment() {
		CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:daoEnlightenment").category("self")
				.sortOrder(840).title(KEY + "daoEnlightenment.title").summary(KEY + "daoEnlightenment.summary")
				.body(result -> {
					DaoComprehensionConfig config = Cultivation.getDaoComprehensionConfig().get();
					if (!config.isDaoEnlightenmentEnabled()) {
						result.note(KEY + "daoEnlightenment.disabled");
						return;
					}
					// The units differ by setting: chancePerComprehension and the Qi cap are
					// already fractions and go to formatPercent directly, while the comprehension
					// and Qi percentages are whole numbers divided by 100.
					result.paragraph(KEY + "daoEnlightenment.body1").paragraph(KEY + "daoEnlightenment.body2")
							.heading(KEY + "daoEnlightenment.odds")
							.stat(KEY + "daoEnlightenment.chancePerComprehension",
									CodexPage.formatPercent(config.getDaoEnlightenmentChancePerComprehension()))
							.stat(KEY + "daoEnlightenment.cooldown", config.getDaoEnlightenmentCooldownHours())
							.stat(KEY + "daoEnlightenment.unlockRealm",
									Text.of(unlockRealmKey(config.getDaoEnlightenmentUnlockRealm())))
							.heading(KEY + "daoEnlightenment.reward")
							.stat(KEY + "daoEnlightenment.comprehensionPercent",
									CodexPage.formatPercent(config.getDaoEnlightenmentComprehensionPercentOfMax() / 100f))
							.stat(KEY + "daoEnlightenment.qiPercent",
									CodexPage.formatPercent(config.getDaoEnlightenmentQiPercentOfRequirement() / 100f))
							.stat(KEY + "daoEnlightenment.qiCap",
									CodexPage.formatPercent(config.getDaoEnlightenmentQiCapFractionOfRequirement()))
							.paragraph(KEY + "daoEnlightenment.rewardBody")
							.note(KEY + "daoEnlightenment.notTechniqueEnlightenment");
				}).build());
	}

	/** Resolves a Dao's name, falling back to its key if the Dao throws. */
	@Nonnull
	private static Message safeName(@Nonnull PersonalDao dao) {
		// Catching Throwable rather than Exception also keeps Errors raised inside a Dao from
		// escaping the page build.
		try {
			return dao.getName();
		} catch (Throwable e) {
			Cultivation.LOGGER.atWarning().withCause(e).log(
					"Personal Dao '%s' threw while resolving its name - showing its key instead.", dao.getKey());
			return Message.raw(dao.getKey());
		}
	}

	/** Resolves a Dao's description, leaving it blank if the Dao throws. */
	@Nonnull
	private static Message safeDescription(@Nonnull PersonalDao dao) {
		try {
			return dao.getDescription();
		} catch (Throwable e) {
			Cultivation.LOGGER.atWarning().withCause(e).log(
					"Personal Dao '%s' threw while resolving its description - leaving it blank.", dao.getKey());
			return Message.raw("");
		}
	}

	/** Resolves a Dao's how-to-comprehend text, leaving it blank if the Dao throws. */
	@Nonnull
	private static Message safeHowTo(@Nonnull PersonalDao dao) {
		try {
			return dao.getHowToComprehend();
		} catch (Throwable e) {
			Cultivation.LOGGER.atWarning().withCause(e).log(
					"Personal Dao '%s' threw while resolving its howToComprehend - leaving it blank.", dao.getKey());
			return Message.raw("");
		}
	}

	/** Asks {@link PersonalDao#isVisibleTo}; a Dao that throws is hidden. */
	private static boolean safeVisible(@Nonnull PersonalDao dao, @Nonnull PlayerRef playerRef) {
		try {
			// Failing closed means that a Dao which throws disappears from the list instead of
			// showing with broken text.
			return dao.isVisibleTo(playerRef);
		} catch (Throwable e) {
			Cultivation.LOGGER.atWarning().withCause(e).log(
					"Personal Dao '%s' threw while deciding whether to show itself - hiding it.", dao.getKey());
			return false;
		}
	}

	/** Resolves the configured Dao Enlightenment unlock realm, tolerating an unrecognized name. */
	@Nonnull
	private static String unlockRealmKey(@Nonnull String configured) {
		// A configured name that fromName does not recognise yields null, and the page then labels
		// the unlock realm as Body Refinement.
		CultivationRealm realm = CultivationRealm.fromName(configured);
		return realm != null ? realm.getTranslationKey() : CultivationRealm.BODY_REFINEMENT.getTranslationKey();
	}
}
