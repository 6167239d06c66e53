/*
 * Tests the abode's spirit field through whole console sessions. Each test builds a folder with
 * fast growth and no upkeep, sends Alice's commands through StandInServer, then checks what Alice
 * was told and the saved state that LiveServer reads back. The first test covers planting, growing
 * and harvesting. The second covers the refusals and a harvest into a full pack.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static plugin.siren.StandInServer.assertPrinted;

import com.google.gson.JsonArray;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The spirit field of an abode: a herb variety planted, grown over time and harvested. */
class SpiritFieldTest {

    /** A folder whose fields grow a herb in two seconds with no upkeep to pay. Runs wait for the ground to load before a claim. */
    private static Path fastFields(String name) {
        Path folder = StandInServer.folder(name);
        StandInServer.set(folder, "DwellingConfig", "Upkeep-Enabled", false);
        // 1800 herbs per hour is one herb every 3600 / 1800 = 2 seconds, so each 2.5-second wait
        // below leaves exactly one herb ready.
        StandInServer.set(folder, "DwellingConfig", "Field-Herbs-Per-Hour", 1800.0);
        return folder;
    }

    @Test
    void aPlantedVarietyGrowsAndIsHarvested() {
        Path folder = fastFields("field-harvest");
        // The 1.2-second wait comes before the claim so the ground has loaded.
        List<String> out = StandInServer.run(folder, ":join Alice op", ":wait 1.2", "/cultivation abode claim",
                "/cultivation abode field plant sunpetal", ":wait 2.5", "/cultivation abode field",
                "/cultivation abode field harvest");
        List<String> told = StandInServer.told(out, "Alice");
        assertPrinted(told, "At chunk 0, 0 in default");
        assertPrinted(told, "The field is sown.");
        assertPrinted(told, "Planted: Sunpetal (Fire)");
        assertPrinted(told, "You harvest 1 herbs of 35% quality.");

        // The harvested herb is checked in Alice's saved inventory as a count of one.
        assertEquals(1, LiveServer.carried(LiveServer.player(folder, "Alice"), "Cultivation_SunpetalHerb"));
        JsonArray plots = LiveServer.data(folder, "FieldsData").getAsJsonArray("Plots");
        // The saved plot keeps the variety's lowercase key, while the message shows "Sunpetal
        // (Fire)".
        assertEquals("sunpetal", plots.get(0).getAsJsonObject().get("Variety").getAsString());
    }

    @Test
    void aFieldNeedsAnAbodeAKnownVarietyAndTakesOnePlanting() {
        Path folder = fastFields("field-rules");
        // The first plant command comes before any claim, so its refusal is the first line Alice
        // is told.
        List<String> out = StandInServer.run(folder, ":join Alice op",
                "/cultivation abode field plant", ":wait 1.2", "/cultivation abode claim",
                "/cultivation abode field plant bogus", "/cultivation abode field plant",
                "/cultivation abode field plant mistcap", "/cultivation abode field harvest");
        List<String> told = StandInServer.told(out, "Alice");
        assertEquals("You need an abode to tend a field.", told.get(0));
        // These four messages answer the last four commands in order. A bare plant sows the
        // default variety, and planting mistcap afterwards is refused.
        assertEquals(List.of("No herb variety by that name.", "The field is sown.", "That variety already grows in your field.",
                "Nothing is ready to harvest yet."), told.subList(told.size() - 4, told.size()));

        JsonArray plots = LiveServer.data(folder, "FieldsData").getAsJsonArray("Plots");
        // The refused plantings add no plot, so only the first sowing is saved.
        assertEquals(1, plots.size());
        assertEquals("spirit", plots.get(0).getAsJsonObject().get("Variety").getAsString());

        // A harvest into a full pack leaves the herbs in the field.
        Path full = fastFields("field-full");
        List<String> fullTold = StandInServer.told(StandInServer.run(full, ":join Alice op", ":wait 1.2",
                "/cultivation abode claim", "/cultivation abode field plant", ":give Rock_Stone 4500", ":wait 2.5",
                "/cultivation abode field harvest", "/cultivation abode field"), "Alice");
        assertPrinted(fullTold, "Your pack is full; the herbs stay in the field.");
        // After the refused harvest, the field still reports its one ready herb.
        assertPrinted(fullTold, "herbs grown (1 ready)");
    }
}
