package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.StandInServer.assertNotPrinted;
import static plugin.siren.StandInServer.assertPrinted;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The navigation rail of the cultivation pages, the rankings and the profiles. */
class CultivationMenuTest {

    /** The lines printed after a console line, up to the next one, but for the particles that periodic systems draw meanwhile. */
    private static List<String> after(List<String> output, String line) {
        // indexOf finds the first echo of the line, so a script must not repeat a console line it
        // inspects; this is why the later placeholder queries carry the suffixes "during" and
        // "after".
        int start = output.indexOf("> " + line);
        assertTrue(start >= 0, "no console line " + line);
        // The slice runs until the next echoed console line or the end of the output, whichever
        // comes first.
        int end = start + 1;
        while (end < output.size() && !output.get(end).startsWith("> ")) end++;
        // Particle lines are dropped because periodic systems can print them between any two
        // steps, which would shift the positions the tests index into.
        return output.subList(start + 1, end).stream().filter(printed -> !printed.startsWith("[particle] ")).toList();
    }

    @Test
    void cultivationOpensTheOverviewAndTheRailWalksEveryPage() {
        // Alice joins as an operator, clicks rail buttons 1 to 7 in turn and finally 0, which
        // brings her back to the overview page.
        List<String> output = StandInServer.run(StandInServer.folder("menu-nav"),
                ":join Alice op",
                "/cultivation",
                ":click #NavRail[1] #NavButton",
                ":click #NavRail[2] #NavButton",
                ":click #NavRail[3] #NavButton",
                ":click #NavRail[4] #NavButton",
                ":click #NavRail[5] #NavButton",
                ":click #NavRail[6] #NavButton",
                ":click #NavRail[7] #NavButton",
                ":click #NavRail[0] #NavButton");
        // The overview is opened together with the rail document, so both appear on the same page
        // line.
        assertEquals("[page Alice] Pages/Cultivation/CultivationStatsPage.ui, Pages/Cultivation/CultivationNav.ui",
                after(output, "/cultivation").getFirst());
        // Entry i is the page expected after clicking button (i + 1) % 8: for i = 0 that is button
        // 1, and for i = 7 it is button 0, the stats page.
        List<String> pages = List.of("SkillTreePage", "DaoComprehensionPage", "SpiritSensePage", "CultivationSettingsPage",
                "TechniqueKeybindsPage", "CultivationInfoPage", "CultivationAdminPage", "CultivationStatsPage");
        for (int i = 0; i < pages.size(); i++) {
            List<String> shown = after(output, ":click #NavRail[" + (i + 1) % pages.size() + "] #NavButton");
            // The page line is expected as the second line after each click, and a failure prints
            // the whole run.
            assertEquals("[page Alice] Pages/Cultivation/" + pages.get(i) + ".ui, Pages/Cultivation/CultivationNav.ui",
                    shown.get(1), String.join("\n", output));
            // The page on show has its own button disabled.
            assertTrue(shown.contains("  #NavRail[" + (i + 1) % pages.size() + "] #NavButton.Disabled = true"), pages.get(i));
        }
    }

    @Test
    void topRanksTheOnlinePlayersAndShowsAPlayerAloneTheirStanding() {
        // Alice raises herself to level 10 and Bob to level 5, then Bob asks for the ranking;
        // after Alice leaves he asks again.
        List<String> output = StandInServer.run(StandInServer.folder("menu-top"),
                ":join Bob",
                ":join Alice op",
                "/cultivation admin setlevel 10",
                "/cultivation admin setlevel 5 player Bob",
                ":as Bob",
                "/cultivation top",
                ":leave Alice",
                "/cultivation leaderboard");
        List<String> top = after(output, "/cultivation top");
        // Rows are ordered by level, so Alice at 10 comes before Bob at 5.
        assertEquals(List.of("[to Bob] Foremost cultivators:",
                "[to Bob] #1 Alice - Foundation Establishment, Late Stage",
                "[to Bob] #2 Bob - Qi Condensation, Middle Stage"), top.subList(0, 3));
        // Row index 1 is the second row, Bob's, and it is marked because Bob is the one viewing.
        assertTrue(top.contains("  #RankList[1] #Player.TextSpans = Bob (you)"), String.join("\n", top));
        assertTrue(top.contains("  #RankList[1] #Level.TextSpans = Level 5, 0 ascensions"), String.join("\n", top));
        assertTrue(top.contains("  #SelfLabel.TextSpans = Your place: 2 of 2"), String.join("\n", top));
        // Alone online (Leaderboard-Solo-Threshold 1), Bob is told his own standing instead.
        List<String> alone = after(output, "/cultivation leaderboard");
        // With only Bob left online, the solo threshold is reached and the reply switches to his
        // own realm and stage.
        assertEquals(List.of("[to Bob] Your standing:", "[to Bob] Qi Condensation, Middle Stage"), alone.subList(0, 2));
        assertNotPrinted(alone, "Foremost");
    }

    @Test
    void profilesSaveAndSwitchTheProgressionWithinTheirLimit() throws Exception {
        // The folder is kept so the profile file can be read once the run has ended.
        Path folder = StandInServer.folder("menu-profiles");
        List<String> output = StandInServer.run(folder,
                ":join Alice op",
                "/cultivation profile",
                ":click #SaveButton Main",
                "/cultivation admin setlevel 10",
                "/cultivation profiles",
                ":click #SaveButton Alt",
                ":click #SaveButton bad/name",
                ":click #ProfileList[0] #SwitchButton",
                ":papi %cultivation_level%",
                ":click #SaveButton Third",
                ":click #SaveButton Fourth");
        assertPrinted(after(output, ":click #SaveButton Alt"), "#ActiveLabel.TextSpans = Active profile: Alt");
        // The name with a slash is not saved, so the count stays at 2 of the limit of 3.
        assertPrinted(after(output, ":click #SaveButton bad/name"), "#CountLabel.TextSpans = Profiles: 2 / 3");
        assertPrinted(after(output, ":click #ProfileList[0] #SwitchButton"), "#ActiveLabel.TextSpans = Active profile: Main");
        // Switching back to Main restores the level it was saved with, which was 0.
        assertEquals(List.of("[papi] 0"), after(output, ":papi %cultivation_level%"));
        assertPrinted(after(output, ":click #SaveButton Third"), "#CountLabel.TextSpans = Profiles: 3 / 3");
        // At 3 of 3 a fourth save is refused; the next line confirms no row ever showed that name.
        assertPrinted(after(output, ":click #SaveButton Fourth"), "#CountLabel.TextSpans = Profiles: 3 / 3");
        assertNotPrinted(output, "#Name.TextSpans = Fourth");

        // The file keeps each profile's snapshot; leaving saved the state into the active one.
        JsonObject player = JsonParser.parseString(Files.readString(folder.resolve("mods/Siren_Cultivation/ProfilesData.json")))
                .getAsJsonObject().getAsJsonArray("Players").get(0).getAsJsonObject();
        // Third is active because it was the last profile saved, after the switch back to Main.
        assertEquals("Third", player.get("Active").getAsString());
        Map<String, Integer> realms = new HashMap<>();
        for (JsonElement profile : player.getAsJsonArray("Profiles")) {
            // Each snapshot is itself a JSON string inside the file, so it is parsed a second
            // time.
            JsonObject snapshot = JsonParser.parseString(profile.getAsJsonObject().get("Snapshot").getAsString()).getAsJsonObject();
            realms.put(profile.getAsJsonObject().get("Name").getAsString(), snapshot.getAsJsonObject("Cultivation").get("Realm").getAsInt());
        }
        // Alt was saved after the level was set to 10, while Main and Third both hold the level-0
        // state.
        assertEquals(Map.of("Main", 0, "Alt", 2, "Third", 0), realms);
    }

    @Test
    void aTestProfileLetsQiBeSetAndGivesTheTrueStateBack() {
        // The first Qi command comes before any test profile exists; the placeholder query then
        // reads 0, showing it did not take effect.
        List<String> output = StandInServer.run(StandInServer.folder("menu-test-profile"),
                ":join Alice op",
                "/cultivation profile qi 500",
                ":papi %cultivation_qi%",
                "/cultivation profile",
                ":click #StartTestButton",
                "/cultivation profile qi 750",
                ":papi %cultivation_qi% during",
                ":click #EndTestButton",
                ":papi %cultivation_qi% after");
        assertEquals(List.of("[papi] 0"), after(output, ":papi %cultivation_qi%"));
        // The test profile remembers the profile it started from, here Main.
        assertPrinted(after(output, ":click #StartTestButton"), "#ActiveLabel.TextSpans = Testing from: Main");
        assertEquals(List.of("[to Alice] Test profile Qi set to 750."), after(output, "/cultivation profile qi 750"));
        assertEquals(List.of("[papi] 750 during"), after(output, ":papi %cultivation_qi% during"));
        // Ending the test gives back the saved state, so the 750 Qi set during the test is gone.
        assertEquals(List.of("[papi] 0 after"), after(output, ":papi %cultivation_qi% after"));
    }
}
