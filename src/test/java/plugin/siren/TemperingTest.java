/*
 * Checks that blows taken temper the body and that bare-fisted blows on another player raise fist
 * XP. The results are read from the overview page's labels and from the saved player files. A
 * second test does the same for blocks broken with an empty hand.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.StandInServer.assertPrinted;
import static plugin.siren.StandInServer.told;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Body tempering and fist arts from blows taken and dealt, and the overview page that shows them. */
class TemperingTest {

    /**
     * Save files are keyed by the name-based UUID of "OfflinePlayer:" plus the name, so the file
     * can be found from the name alone.
     */
    private static JsonObject player(Path folder, String name) throws Exception {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return JsonParser.parseString(Files.readString(folder.resolve("universe/players/" + uuid + ".json"))).getAsJsonObject();
    }

    /** The value the n-th page opened in the output set on the selector. */
    private static String pageValue(List<String> out, int page, String selector) {
        // The count starts at -1 so that the first page opened is page 0. Event and update lines
        // do not start a page, so values set later belong to the latest page opened. For example,
        // "#X.Text = Show more" gives "Show more".
        int seen = -1;
        for (String line : out) {
            if (line.startsWith("[page ") && !line.contains(" event ") && !line.contains(" update")) seen++;
            if (seen == page && line.strip().startsWith(selector + " = ")) return line.strip().substring(selector.length() + 3);
        }
        throw new AssertionError("No " + selector + " on page " + page + " in:\n" + String.join("\n", out));
    }

    @Test
    void blowsTakenTemperTheBodyWhileOnlyBareFistsOnAnotherHardenAsTheOverviewPageShows() throws Exception {
        Path folder = StandInServer.folder("tempering");
        // Page 0 is Alice's after she hits herself, page 1 is Bob's while he holds the blade, and
        // page 2 is Alice's at level 8 before the toggle is clicked.
        List<String> out = StandInServer.run(folder, ":join Alice op", ":join Bob op",
                ":as Alice", ":hit Alice 30", "/cultivation",
                ":as Bob", ":give Cultivation_Weapon_SpiritForgedBlade", ":hit Alice 30", ":hit Alice 30", "/cultivation",
                ":as Alice", ":hit Bob 30",
                "/cultivation admin setlevel 8", "/cultivation", ":click #BonusToggleButton");
        // Alice's own blow tempered her body but not her fists; Bob's armed blows tempered her further.
        assertEquals("Level 1 / 100 (0%)", pageValue(out, 0, "#FistLevelLabel.TextSpans"));
        assertTrue(!pageValue(out, 0, "#TemperingLevelLabel.TextSpans").endsWith("(0%)"), String.join("\n", out));
        assertTrue(told(out, "Alice").stream().anyMatch(line -> line.startsWith("Your body is tempered to level")), String.join("\n", out));
        assertEquals("Your hands are not free.", pageValue(out, 1, "#FistHandLabel.TextSpans"));
        assertTrue(told(out, "Bob").stream().noneMatch(line -> line.startsWith("Your fists harden")), String.join("\n", out));

        JsonObject alice = player(folder, "Alice");
        JsonObject bob = player(folder, "Bob");
        // Bob struck only with the blade, so he banks no fist XP. Alice's bare blow on Bob counts
        // for her fists and tempers his body.
        assertEquals(0f, bob.getAsJsonObject("Fist").get("LifetimeXp").getAsFloat());
        assertTrue(alice.getAsJsonObject("Fist").get("LifetimeXp").getAsFloat() > 0f, alice.toString());
        assertTrue(bob.getAsJsonObject("BodyTempering").get("LifetimeXp").getAsFloat() > 0f, bob.toString());

        // With realm bonuses the page offers their breakdown, which the toggle shows.
        assertEquals("Show more", pageValue(out, 2, "#BonusToggleButton.Text"));
        assertPrinted(out, "#BonusDetailSection.Visible = true");
        assertPrinted(out, "#BonusToggleButton.Text = Show less");
    }

    @Test
    void aBlockBrokenWithAnEmptyHandBanksFistXpButNotWithSomethingHeld() throws Exception {
        Path folder = StandInServer.folder("fistblocks");
        StandInServer.set(folder, "FistConfig", "Xp-Per-Block-Broken", 31);
        // Only the first break is bare-handed, because the spirit stone is given before the second
        // break.
        List<String> out = StandInServer.run(folder, ":join Alice op", ":break 0 60 0",
                ":give Cultivation_SpiritStone", ":break 1 60 1");
        assertPrinted(out, "[block] broke");
        assertEquals(List.of("Your fists harden to level 2 of 100 (+1)."),
                told(out, "Alice").stream().filter(line -> line.startsWith("Your fists")).toList());
        // Exactly the configured 31 means only one block counted.
        assertEquals(31f, player(folder, "Alice").getAsJsonObject("Fist").get("LifetimeXp").getAsFloat());
    }
}
