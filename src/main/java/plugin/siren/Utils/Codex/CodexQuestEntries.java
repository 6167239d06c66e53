/*
 * Registers quest-related codex pages in the "world" category, each carrying a visibility
 * predicate that takes the viewing player's PlayerRef. One page depends only on the global quests
 * switch; the other appears only after the player has completed a specific quest.
 */
package plugin.siren.Utils.Codex;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import plugin.siren.API.CodexEntry;
import plugin.siren.API.CultivationAPI;
import plugin.siren.Utils.Quest.QuestManager;

/** Codex entries for quest content; each is shown only while its visibility condition holds. */
final class CodexQuestEntries {

    /**
     * Same translation-key prefix as the other codex entry classes.
     */
    private static final String KEY = "server.customUI.cultivation.codex.";

    private CodexQuestEntries() {
    }

    static void register() {
        wanderingOnes();
        sunkenTerrace();
    }

    private static void wanderingOnes() {
        // The visibility predicate ignores the player and checks only whether quests are enabled,
        // so every player sees this page or none do.
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:wanderingOnes")
                .category("world")
                .sortOrder(1150)
                .title(KEY + "wanderingOnes.title")
                .summary(KEY + "wanderingOnes.summary")
                .visible(playerRef -> QuestManager.config().isQuestsEnabled())
                .body(page -> page.paragraph(KEY + "wanderingOnes.body1")
                        .paragraph(KEY + "wanderingOnes.body2")
                        .heading(KEY + "wanderingOnes.givers")
                        .paragraph(KEY + "wanderingOnes.giversBody")
                        .heading(KEY + "wanderingOnes.tasks")
                        .paragraph(KEY + "wanderingOnes.tasksBody")
                        .heading(KEY + "wanderingOnes.rewards")
                        .paragraph(KEY + "wanderingOnes.rewardsBody")
                        .note(KEY + "wanderingOnes.discoveryNote"))
                .build());
    }

    private static void sunkenTerrace() {
        // Visible per player only after the grave warden quest is completed.
        CultivationAPI.registerCodexEntry(CodexEntry.builder("cultivation:sunkenTerrace")
                .category("world")
                .sortOrder(1200)
                .title(KEY + "sunkenTerrace.title")
                .summary(KEY + "sunkenTerrace.summary")
                .visible(CodexQuestEntries::hasFinishedGraveWarden)
                .body(page -> page.paragraph(KEY + "sunkenTerrace.body1")
                        .paragraph(KEY + "sunkenTerrace.body2")
                        .heading(KEY + "sunkenTerrace.drowning")
                        .paragraph(KEY + "sunkenTerrace.drowningBody")
                        .heading(KEY + "sunkenTerrace.warden")
                        .paragraph(KEY + "sunkenTerrace.wardenBody")
                        .heading(KEY + "sunkenTerrace.vigil")
                        .paragraph(KEY + "sunkenTerrace.vigilBody")
                        .divider()
                        .note(KEY + "sunkenTerrace.epilogueNote"))
                .build());
    }

    /**
     * Resolves the player's entity ref and asks QuestManager whether "cultivation:graveWarden" is
     * completed.
     */
    private static boolean hasFinishedGraveWarden(@Nonnull PlayerRef playerRef) {
        Ref<EntityStore> ref = playerRef.getReference();
        // A missing or invalid ref returns false, which hides the page instead of querying a store
        // that cannot be reached.
        if (ref == null || !ref.isValid()) {
            return false;
        }
        Store<EntityStore> store = ref.getStore();
        return QuestManager.hasCompleted(store, ref, "cultivation:graveWarden");
    }
}
