/*
 * Checks the quest giver's dialog and the quest log across two scripted runs on one server folder.
 * The first run, with config shortened so a giver comes quickly, opens the still empty log and
 * lists the entities, and the giver's entity id is read from that listing. The second run rejoins
 * on the same folder, talks to the giver by that id, declines, gathers the items the step asks
 * for, accepts, turns in and opens the log. The saved player file is checked last.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.StandInServer.assertPrinted;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A visiting quest giver opens the quest dialog (the OpenQuestDialog NPC action); /cultivation quests opens the log. */
class QuestTest {

    @Test
    void talkingToTheGiverOpensTheDialogAndAcceptingFillsTheLog() {
        Path folder = StandInServer.folder("quest");
        // 0.0003 hours is about 1.08 seconds (0.0003 × 3600), short enough for a visit inside the
        // first run's ":wait 3".
        StandInServer.set(folder, "QuestConfig", "Quest-Giver-Visit-Interval-Hours", 0.0003);
        StandInServer.set(folder, "QuestConfig", "Quest-Giver-Anchor-Min-Radius-Chunks", 0);
        StandInServer.set(folder, "QuestConfig", "Quest-Giver-Anchor-Max-Radius-Chunks", 0);
        StandInServer.set(folder, "QuestConfig", "Quest-Hermit-Enabled", false);
        StandInServer.set(folder, "QuestConfig", "Quest-Ferry-Enabled", false);
        List<String> out = StandInServer.run(folder, ":join Alice", "/cultivation quests", ":wait 3", ":entities");
        // Before anything is accepted the log shows its empty label.
        assertPrinted(out, "#EmptyLabel.Visible = true");
        String giver = out.stream().filter(line -> line.contains("Cultivation_QuestGiver_GraveWarden")).findFirst()
                .orElseThrow(() -> new AssertionError("No quest giver came:\n" + String.join("\n", out)));
        // The id is taken as the second space-separated token of the entity line, so this relies
        // on the listing putting it there.
        String id = giver.split(" ")[1];

        // The first talk is declined. The 3 spirit paper and the ink are given before the talk
        // that accepts, so the turn-in after it has what the step needs.
        List<String> talk = StandInServer.run(folder, ":join Alice", ":wait 3", ":talk " + id, ":click #DeclineButton",
                ":give Cultivation_SpiritPaper 3", ":give Cultivation_CinnabarInk", ":talk " + id, ":click #AcceptButton",
                ":talk " + id, ":click #TurnInButton", "/cultivation quests", ":click #ChainList[0] #ExpandButton");
        assertPrinted(talk, "[page Alice] Pages/Cultivation/QuestDialogPage.ui");
        assertPrinted(talk, "#AcceptButton.Visible = true");
        assertPrinted(talk, "#StepLine0.TextSpans = ");
        assertPrinted(talk, "[page Alice] Pages/Cultivation/QuestLogPage.ui");
        assertPrinted(talk, "#ChainList[0] #StatusBadge.TextSpans = In progress");
        assertPrinted(talk, "#ChainList[0] #StepList[0] #StepSummary.TextSpans = ");
        assertPrinted(talk, "#ReqLine0.TextSpans = Spirit Paper: 3 / 3");
        assertPrinted(talk, "#StatusLabel.TextSpans = Handed over.");
        assertPrinted(talk, "#ChainList[0] #StepList[0] #StepStatus.TextSpans = Done");
        // The accepted and handed-in quest must reach the saved player file.
        assertTrue(PlayerFiles.read(folder, "Alice").contains("grave"), PlayerFiles.read(folder, "Alice"));
    }
}
