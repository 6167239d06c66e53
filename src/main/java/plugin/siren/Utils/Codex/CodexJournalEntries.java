/*
 * Builds a codex page from the viewer's journal component. It counts selected entry kinds into
 * milestone stats, then lists up to 25 entries starting from the end of the list. Each listed
 * entry goes through its JournalKind translation key, with its two raw parameters turned into
 * labels according to the kind. A missing component is treated the same as an empty journal.
 */
package plugin.siren.Utils.Codex;

import com.hypixel.hytale.server.core.Message;

import java.util.List;

import javax.annotation.Nonnull;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CodexPage;
import plugin.siren.API.CultivationAPI;
import plugin.siren.ECS.Components.CultivationJournalComponent;
import plugin.siren.ECS.Dao.DaoElement;
import plugin.siren.ECS.Dao.PersonalDao;
import plugin.siren.ECS.Realms.CultivationRealm;
import plugin.siren.ECS.Technique.Technique;
import plugin.siren.Utils.Dao.DaoComprehensionManager;
import plugin.siren.Utils.Journal.JournalEntry;
import plugin.siren.Utils.Journal.JournalKind;
import plugin.siren.Utils.Oath.OathType;
import plugin.siren.Utils.Text;

/**
 * Codex entry showing the viewer's {@link CultivationJournalComponent}: per-kind milestone totals
 * first, then the most recent entries. The page only reads the component.
 */
final class CodexJournalEntries {
	/**
	 * Prefix for every translation key on the journal page.
	 */
	private static final String KEY = "server.customUI.cultivation.codex.journal.";

	/** Most recent entries listed on the page. */
	private static final int MAX_SHOWN = 25;

	private CodexJournalEntries() {}

	static void register() {
		CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:journal").category("self")
				.sortOrder(800).title(KEY + "title").summary(KEY + "summary").body(CodexJournalEntries::body)
				.build());
	}

	private static void body(@Nonnull CodexPage result) {
		CultivationJournalComponent journal = result.getAccessor().getComponent(result.getRef(),
				CultivationJournalComponent.getComponentType());
		// A viewer without the component gets an empty list, so the page shows the intro and the
		// empty note.
		List<JournalEntry> entries = journal == null ? List.of() : journal.getEntries();

		result.paragraph(KEY + "body1").paragraph(KEY + "body2");
		if (entries.isEmpty()) {
			result.note(KEY + "empty");
			return;
		}

		// Each stat is an exact kind-id count over the whole journal. Ascensions add both
		// ascension kinds, so 2 plain and 1 prestige ascension show as 3.
		result.heading(KEY + "milestones")
				.stat(KEY + "statBreakthroughs", countOf(entries, "cultivation:breakthrough"))
				.stat(KEY + "statTribulations", countOf(entries, "cultivation:tribulationSurvived"))
				.stat(KEY + "statTechniques", countOf(entries, "cultivation:techniqueMasteryMax"))
				.stat(KEY + "statBeasts", countOf(entries, "cultivation:beastBind"))
				.stat(KEY + "statAscensions", countOf(entries, "cultivation:ascension")
						+ countOf(entries, "cultivation:ascensionPrestige"));

		// Newest first.
		result.divider().heading(KEY + "recent");
		int total = entries.size();
		int shown = 0;
		// The loop walks back from the last element until 25 have been written: with 30 entries it
		// shows indices 29 down to 5.
		for (int i = total - 1; i >= 0 && shown < MAX_SHOWN; i--, shown++) {
			result.paragraph(renderEntry(entries.get(i)));
		}
		// The note counts the entries left out, 5 in the 30-entry example, and appears only when
		// more than 25 exist.
		result.noteIf(total > MAX_SHOWN, Text.of(KEY + "moreEntries").param("count", total - MAX_SHOWN));
	}

	private static int countOf(@Nonnull List<JournalEntry> entries, @Nonnull String kindId) {
		int count = 0;
		for (JournalEntry entry : entries) {
			// Calling equals on kindId means a null kind in an entry is never counted.
			if (kindId.equals(entry.getKind())) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Renders one entry through its kind's translation key. An unregistered kind falls back to its
	 * raw id rather than vanishing.
	 */
	@Nonnull
	private static Message renderEntry(@Nonnull JournalEntry entry) {
		String kindId = entry.getKind();
		JournalKind kind = JournalKind.get(kindId);
		// The kind id is still returned as raw text when no kind is registered under it, and the
		// same parameters are attached.
		Message message = kind != null ? Text.of(kind.getTranslationKey()) : Message.raw(kindId);
		return message.param("when", formatRelativeTime(entry.getMillis()))
				.param("a", resolveParam(kindId, true, entry.getParamA()))
				.param("b", resolveParam(kindId, false, entry.getParamB()));
	}

	/**
	 * Turns one raw parameter into a label: element / personal Dao / realm / oath / technique / beast
	 * species translations where the kind names one, the raw text for anything else.
	 */
	@Nonnull
	private static Message resolveParam(@Nonnull String kindId, boolean isParamA, @Nonnull String raw) {
		// isParamA matters only for the oath kinds; every other kind resolves both parameters the
		// same way.
		switch (kindId) {
			case "cultivation:daoChosen" -> {
				DaoElement element = DaoElement.fromName(raw);
				return element != null ? Text.of(element.getTranslationKey()) : Message.raw(raw);
			}
			case "cultivation:personalDaoManifest" -> {
				PersonalDao dao = DaoComprehensionManager.getPersonalDao(raw);
				return dao != null ? dao.getName() : Message.raw(raw);
			}
			case "cultivation:breakthrough", "cultivation:advancementPeak" -> {
				CultivationRealm realm = CultivationRealm.fromName(raw);
				return realm != null ? Text.of(realm.getTranslationKey()) : Message.raw(raw);
			}
			case "cultivation:oathSworn", "cultivation:oathBreach" -> {
				if (isParamA) {
					OathType type = OathType.fromName(raw);
					return type != null ? Text.of(type.getTranslationKey()) : Message.raw(raw);
				}
				// For oaths, parameter B is the other cultivator's raw text, and an empty value
				// becomes the translated unknown-cultivator label.
				return raw.isEmpty() ? Text.of(KEY + "unknownCultivator") : Message.raw(raw);
			}
			case "cultivation:techniqueLearn", "cultivation:techniqueMasteryMax" -> {
				Technique technique = Technique.fromId(raw);
				return technique != null ? technique.toNameMessage() : Message.raw(raw);
			}
			case "cultivation:beastBind", "cultivation:beastEvolveSuccess", "cultivation:beastEvolveFail" -> {
				// An empty species reads blank.
				return raw.isEmpty() ? Message.raw("") : Text.of("server.cultivation.beast.species." + raw);
			}
			default -> {
				return Message.raw(raw);
			}
		}
	}

	/** Coarse, locale-free age of the entry ("3d ago" / "2h ago" / "5m ago" / "just now"). */
	@Nonnull
	private static String formatRelativeTime(long recordedMillis) {
		// The age is clamped at zero so that a timestamp in the future reads "just now". Only the
		// largest non-zero unit is kept: 90061 seconds is 1 day, 1 hour and 1 minute, and reads
		// "1d ago". Anything under 60 seconds reads "just now".
		long elapsedSeconds = Math.max(0L, (System.currentTimeMillis() - recordedMillis) / 1000L);
		long days = elapsedSeconds / 86400L;
		long hours = (elapsedSeconds % 86400L) / 3600L;
		long minutes = (elapsedSeconds % 3600L) / 60L;
		if (days > 0L) {
			return days + "d ago";
		}
		if (hours > 0L) {
			return hours + "h ago";
		}
		if (minutes > 0L) {
			return minutes + "m ago";
		}
		return "just now";
	}
}
