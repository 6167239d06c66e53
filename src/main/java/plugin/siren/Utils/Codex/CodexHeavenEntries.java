/*
 * Registers one "world" category entry whose body fetches the Heavenly Realm config each time the
 * page is built. When the realm is enabled it shows fixed translated text; otherwise it shows only
 * a disabled note.
 */
package plugin.siren.Utils.Codex;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CultivationAPI;
import plugin.siren.Cultivation;
import plugin.siren.Utils.Config.HeavenlyRealmConfig;

/** Codex entry for the Heavenly Realm. */
final class CodexHeavenEntries {
	private static final String KEY = "server.customUI.cultivation.codex.heaven.";

	private CodexHeavenEntries() {}

	static void register() {
		CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:heavenlyRealm").category("world")
				.sortOrder(1300).title(KEY + "title").summary(KEY + "summary").body(result -> {
					// Fetched on every build, so toggling the realm changes the page without
					// registering the entry again.
					HeavenlyRealmConfig config = Cultivation.getHeavenlyRealmConfig().get();
					if (!config.isEnabled()) {
						result.note(KEY + "disabled");
						return;
					}
					result.paragraph(KEY + "body1").paragraph(KEY + "body2").heading(KEY + "vsCourt")
							.paragraph(KEY + "vsCourtBody").note(KEY + "hint");
				}).build());
	}
}
