/*
 * Sets up the built-in codex: it registers four categories with ascending sort values and then
 * calls each content class to register its entries under those category ids.
 */
package plugin.siren.Utils.Codex;

import plugin.siren.API.CodexCategory;
import plugin.siren.API.CultivationAPI;

/**
 * Built-in Cultivation Codex content: the categories entries are filed under and every built-in page.
 */
public final class CultivationCodex {

    private CultivationCodex() {
    }

    /** Registers the built-in categories, then all built-in entries. */
    public static void registerBuiltins() {
        // Category ids "path", "self", "world" and "craft" are the strings entries pass to
        // category(...), e.g. "path" and "world" in the path and quest entries.
        CultivationAPI.registerCodexCategory(CodexCategory.of(
                "path", "server.customUI.cultivation.codex.category.path", 100));
        CultivationAPI.registerCodexCategory(CodexCategory.of(
                "self", "server.customUI.cultivation.codex.category.self", 200));
        CultivationAPI.registerCodexCategory(CodexCategory.of(
                "world", "server.customUI.cultivation.codex.category.world", 300));
        CultivationAPI.registerCodexCategory(CodexCategory.of(
                "craft", "server.customUI.cultivation.codex.category.craft", 400));

        // Entries are registered only after all four categories exist.
        CodexPathEntries.register();
        CodexSelfEntries.register();
        CodexJournalEntries.register();
        CodexWorldEntries.register();
        CodexHeavenEntries.register();
        CodexBountyEntries.register();
        CodexCraftEntries.register();
        CodexDaoEntries.register();
        CodexQuestEntries.register();
    }
}
