/*
 * Checks the flag items that place stations where the player stands. A first run places a
 * cauldron, a forge anchor, a beast pen and a Qi gathering formation, then inspects the replies,
 * the data files and the saved inventory. A second run lays a trapping formation and compares the
 * health of its owner with that of a later arrival.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.StandInServer.assertPrinted;
import static plugin.siren.StandInServer.told;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The items whose use places a cauldron, forge anchor, formation or beast pen where the player stands. */
class InteractionsTest {

    @Test
    void flagsPlaceTheirStationsAndAreUsedUp() throws IOException {
        Path folder = StandInServer.folder("interactions");
        // The second cauldron use moves the existing cauldron, and the second formation use in the
        // same chunk removes the formation instead of laying another.
        List<String> out = StandInServer.run(folder, ":join Alice",
                ":give Cultivation_PillCauldronFlag 2", ":use Cultivation_PlaceCauldron", ":use Cultivation_PlaceCauldron",
                ":give Cultivation_ForgeAnchorFlag", ":use Cultivation_PlaceForgeAnchor",
                ":give Cultivation_SpiritGatheringFlag 2", ":use Cultivation_PlaceFormation", ":use Cultivation_PlaceFormation",
                ":give Cultivation_BeastPenFlag", ":slot 1", ":use Cultivation_PlaceBeastPen");
        assertEquals(List.of("Cauldron placed. Refine pills with /cultivation alchemy refine.", "Your cauldron is moved here.",
                "Forge anchor placed.", "Qi Gathering Formation laid at chunk 0, 0.", "Qi Gathering Formation removed.",
                "Beast pen placed."), told(out, "Alice"));
        for (String data : List.of("CauldronsData", "ForgeAnchorsData", "BeastPensData")) {
            String json = Files.readString(folder.resolve("mods/Siren_Cultivation/" + data + ".json"));
            // Each data file records the world the station was placed in, here the default world.
            assertTrue(json.contains("\"default\""), data + ": " + json);
        }
        String inventory = PlayerFiles.read(folder, "Alice");
        assertTrue(!inventory.contains("Cultivation_PillCauldronFlag") && !inventory.contains("Cultivation_ForgeAnchorFlag")
                && !inventory.contains("Cultivation_BeastPenFlag"), inventory);
        // Whitespace is removed so the check holds however the saved JSON is formatted; of the two
        // formation flags, one was used and the removal used none.
        assertTrue(inventory.replaceAll("\\s", "").contains("\"Id\":\"Cultivation_SpiritGatheringFlag\",\"Quantity\":1"),
                "placing uses one flag, removing none: " + inventory);
    }

    @Test
    void aTrappingFormationHarmsIntrudersButNotItsController() {
        Path folder = StandInServer.folder("interactions-trap");
        // Alice owns the formation; Bob joins afterwards, and the wait gives the formation time to
        // act on him.
        List<String> out = StandInServer.run(folder, ":join Alice", ":give Cultivation_ImmortalBindingFlag", ":use Cultivation_PlaceFormation",
                ":join Bob", ":wait 4.5", ":entities");
        assertPrinted(out, "[particle] VoidImpact at 0.0 64.0 0.0");
        // The owner stays at full health while the intruder has lost some.
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[entity] #1 Alice ") && line.endsWith("Health=100.0/100.0")), String.join("\n", out));
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[entity] #2 Bob ") && !line.endsWith("Health=100.0/100.0")), String.join("\n", out));
    }
}
