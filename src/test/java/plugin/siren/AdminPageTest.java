/*
 * Drives the admin page through scripted server runs, once as an operator and once as a
 * non-operator, and checks the echoed UI state, the chat messages and the config JSON files that a
 * save writes. Each test passes its console lines to StandInServer.run. It then uses after() to
 * cut out the lines one command produced, so each assertion sees only that command's effect.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.StandInServer.assertNotPrinted;
import static plugin.siren.StandInServer.assertPrinted;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The admin page: config sections saved to their files, player actions, and its refusal of non-operators. */
class AdminPageTest {

    /** The lines printed after a console line, up to the next one, but for the particles that periodic systems draw meanwhile. */
    private static List<String> after(List<String> output, String line) {
        // indexOf finds the first echo of the line, so for a command sent twice, as
        // #SetRealmButton is, the slice belongs to its first use. The match is exact, so ":papi
        // %cultivation_realm_id%" does not pick up the later line that has " after reset"
        // appended.
        int start = output.indexOf("> " + line);
        assertTrue(start >= 0, "no console line " + line);
        // Scans forward to the next echoed console line, or to the end of output, which marks
        // where this command's effects stop.
        int end = start + 1;
        while (end < output.size() && !output.get(end).startsWith("> ")) end++;
        return output.subList(start + 1, end).stream().filter(printed -> !printed.startsWith("[particle] ")).toList();
    }

    private static JsonObject config(Path folder, String name) throws Exception {
        // name is the file name without .json, as in BreakthroughConfig.
        return JsonParser.parseString(Files.readString(folder.resolve("mods/Siren_Cultivation/" + name + ".json"))).getAsJsonObject();
    }

    @Test
    void savedEditsReachTheConfigFilesAndUnsavedOnesDoNot() throws Exception {
        Path folder = StandInServer.folder("admin-config");
        // Alice opens the admin page from nav rail index 7 and edits section 0. She switches to
        // section 1 and back, saves, and then makes one more edit.
        List<String> output = StandInServer.run(folder,
                ":join Alice op",
                "/cultivation",
                ":click #NavRail[7] #NavButton",
                ":click #ConfigList[0] #Input false",
                ":click #ConfigList[1] #Input 5000",
                ":click #ConfigList[3] #Input many",
                ":click #SectionList[1]",
                ":click #ConfigList[1] #Input 0.5",
                ":click #SectionList[0]",
                ":click #SaveButton",
                ":click #ConfigList[2] #Input 1000");
        // An edit survives switching sections until it is saved.
        assertPrinted(after(output, ":click #SectionList[0]"), "#ConfigList[1] #Input.Value = 5000.0");
        // The save click prints more than one line; the second must be exactly the confirmation to
        // Alice.
        assertEquals(List.of("[to Alice] Settings saved."), after(output, ":click #SaveButton").subList(1, 2));

        JsonObject breakthrough = config(folder, "BreakthroughConfig");
        assertEquals(false, breakthrough.get("Ascension-Enabled").getAsBoolean());
        assertEquals(5000.0, breakthrough.get("Ascension-Min-Chunk-Qi").getAsDouble());
        // Must still hold 1.2 after the save, though the page was sent the non-numeric entry
        // "many" before it.
        assertEquals(1.2, breakthrough.get("Ascension-Duration-Per-Ascension-Multiplier").getAsDouble(), 1e-6);
        // The value is 900 rather than 1000, because the edit of #ConfigList[2] came after the
        // save click and stays only on the page.
        assertEquals(900.0, breakthrough.get("Ascension-Base-Seconds").getAsDouble());
        // The 0.5 was typed in the second section, which was then left for section 0 before
        // saving. So one save writes edits from more than one section, each to its own file.
        assertEquals(0.5, config(folder, "ReclusiveConfig").get("Reclusive-Tribulation-Damage-Multiplier").getAsDouble());
    }

    @Test
    void playerActionsReachTheNamedPlayerAndResetWaitsForConfirmation() {
        List<String> output = StandInServer.run(StandInServer.folder("admin-players"),
                ":join Bob",
                ":join Alice op",
                "/cultivation",
                ":click #NavRail[7] #NavButton",
                ":click #PlayersTabButton",
                ":click #PlayerNameRow #Input Nobody",
                ":click #SetRealmButton",
                ":click #PlayerNameRow #Input Bob",
                ":click #RealmRow #Input QI_CONDENSATION",
                ":click #SetRealmButton",
                ":click #ResetPlayerButton",
                ":click #SetStageButton",
                ":click #ConfirmResetButton",
                ":as Bob",
                ":papi %cultivation_realm_id%",
                ":as Alice",
                ":click #ResetPlayerButton",
                ":click #ConfirmResetButton",
                ":as Bob",
                ":papi %cultivation_realm_id% after reset");
        // The first set-realm click names a player who is not online, so it only reports an error
        // to Alice.
        assertPrinted(after(output, ":click #SetRealmButton"), "[to Alice] No player named Nobody is online.");
        assertPrinted(output, "[to Bob] Your realm was set to Qi Condensation.");
        // A reset is only done by the confirm button right after it; any other action in between disarms it.
        assertPrinted(after(output, ":click #ResetPlayerButton"), "#ConfirmResetButton.Visible = true");
        // This confirm click follows a set-stage click rather than the reset, so it must leave Bob
        // untouched and tell him nothing.
        assertNotPrinted(after(output, ":click #ConfirmResetButton"), "[to Bob]");
        // Bob's realm id after the set-realm and the disarmed reset.
        assertEquals(List.of("[papi] QI_CONDENSATION"), after(output, ":papi %cultivation_realm_id%"));
        // Only the reset confirmed straight after its button brings the realm id back to
        // BODY_REFINEMENT.
        assertEquals(List.of("[papi] BODY_REFINEMENT after reset"), after(output, ":papi %cultivation_realm_id% after reset"));
    }

    @Test
    void aNonOperatorHasNoWayIntoTheAdminPage() {
        List<String> output = StandInServer.run(StandInServer.folder("admin-refused"),
                ":join Bob",
                "/cultivation",
                ":click #NavRail[5] #NavButton",
                ":click #MenuBindList[0] #TechniqueRow #Input admin",
                ":close",
                ":key ALT 1",
                "/cultivation admin setlevel 5");
        // For a non-operator, the overview printed by /cultivation ends its nav rail at index 6,
        // the Guide button. It has no index 7, the entry the operator tests click to reach the
        // admin page.
        List<String> overview = after(output, "/cultivation");
        assertTrue(overview.contains("  #NavRail[6] #NavButton.Text = Guide"), String.join("\n", overview));
        assertNotPrinted(output, "#NavRail[7]");
        // A menu bind set to admin, fired by its key after the page is closed, must print nothing
        // at all.
        assertEquals(List.of(), after(output, ":key ALT 1"));
        assertEquals(List.of("[to Bob] You do not have permission to use /cultivation admin setlevel."),
                after(output, "/cultivation admin setlevel 5"));
        // None of these routes loads the admin page's UI file for Bob.
        assertNotPrinted(output, "CultivationAdminPage.ui");
    }
}
