/*
 * Runs /cultivation admin subcommands through scripted servers and checks two things: the chat
 * replies, gathered per player with told(), and the Cultivation object saved in each player's
 * file. A command acts on the sender by default, or on another player named with "player NAME".
 * Bob joins without op, and the commands he sends himself are refused.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static plugin.siren.StandInServer.assertPrinted;
import static plugin.siren.StandInServer.told;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** /cultivation admin: setqi, setlevel, granttechnique, revoketechnique, bypass, on oneself and on others. */
class AdminTest {

    @Test
    void setQiAndLevelOnSelfAndOthersAreSaved() {
        Path folder = StandInServer.folder("admin-set");
        List<String> out = StandInServer.run(folder, ":join Alice op", ":join Bob", ":as Alice",
                "/cultivation admin setqi 50",
                "/cultivation admin setqi -5",
                "/cultivation admin setlevel 3 player Bob",
                "/cultivation admin setqi 77 player Bob",
                "/cultivation admin setqi 9 player Nobody",
                "/cultivation admin setlevel 5",
                ":as Bob", "/cultivation admin setqi 5");
        // told() returns only the lines sent to the named player, in order, so indexes 0 and 1 are
        // the replies to the first two setqi commands.
        List<String> alice = told(out, "Alice");
        assertEquals("Your Qi was set to 50.", alice.get(0));
        assertEquals("Qi must be zero or more.", alice.get(1));
        // Level 3 is saved as Realm 0, Stage 3 and level 5 as Realm 1, Stage 1, as asserted below;
        // both fit level = realm × 4 + stage.
        assertPrinted(alice, "Set Bob to level 3: Body Refinement, Peak Stage.");
        assertPrinted(alice, "Set Bob's Qi to 77.");
        assertPrinted(alice, "no online player is named Nobody");
        assertPrinted(alice, "Your cultivation was set to level 5: Qi Condensation, Middle Stage.");
        assertPrinted(told(out, "Bob"), "Your Qi was set to 77.");
        assertPrinted(told(out, "Bob"), "You do not have permission to use /cultivation admin setqi.");

        JsonObject bob = saved(folder, "Bob");
        // The later setqi on Bob is kept alongside the level set before it.
        assertEquals(77.0, bob.get("Qi").getAsDouble());
        assertEquals(0, bob.get("Realm").getAsInt());
        assertEquals(3, bob.get("Stage").getAsInt());
        JsonObject alicesCultivation = saved(folder, "Alice");
        assertEquals(1, alicesCultivation.get("Realm").getAsInt());
        assertEquals(1, alicesCultivation.get("Stage").getAsInt());
    }

    @Test
    void savedLevelComesBackOnRejoin() {
        Path folder = StandInServer.folder("admin-rejoin");
        List<String> out = StandInServer.run(folder, ":join Alice op", "/cultivation admin setlevel 5",
                ":leave Alice", ":join Alice op", "/cultivation");
        // The level was set, Alice left and rejoined, and the overview page still shows level 5,
        // so the level is read back from the saved file.
        assertPrinted(out, "#LevelLabel.TextSpans = Level 5");
    }

    @Test
    void techniquesAreGrantedAndRevokedOnce() {
        Path folder = StandInServer.folder("admin-techniques");
        List<String> alice = told(StandInServer.run(folder, ":join Alice op",
                "/cultivation admin granttechnique cloud_step",
                "/cultivation admin granttechnique cloud_step",
                "/cultivation admin revoketechnique cloud_step",
                "/cultivation admin revoketechnique cloud_step",
                "/cultivation admin granttechnique nosuch",
                "/cultivation admin granttechnique all",
                "/cultivation admin setlevel 12",
                "/cultivation admin granttechnique all"), "Alice");
        // Each grant and revoke acts once, and repeating either only reports the current state.
        // Granting all at level 0 teaches none.
        assertEquals(List.of("You have been taught Cloud Step.", "Alice already knows Cloud Step.",
                "You have forgotten Cloud Step.", "Alice does not know Cloud Step.", "No technique by that name.",
                "You were taught 0 techniques."), alice.subList(0, 6));
        // Index 6, the reply to setlevel 12, is skipped; at that level granting all teaches 14.
        assertEquals("You were taught 14 techniques.", alice.get(7));
    }

    @Test
    void bypassTogglesAndNeedsTheTargetsPermission() {
        Path folder = StandInServer.folder("admin-bypass");
        List<String> alice = told(StandInServer.run(folder, ":join Alice op", ":join Bob", ":as Alice",
                "/cultivation admin bypass", "/cultivation admin bypass", "/cultivation admin bypass player Bob"), "Alice");
        // The toggle flips on each use. For Bob it is refused, because he joined without op and
        // lacks the permission the message names.
        assertEquals(List.of("Admin bypass enabled.", "Admin bypass disabled.", "Bob lacks the cultivation.admin permission."), alice);
    }

    private static JsonObject saved(Path folder, String player) {
        // Returns the Cultivation object from the player's saved file, which holds the Qi, Realm
        // and Stage values checked above.
        return JsonParser.parseString(PlayerFiles.read(folder, player)).getAsJsonObject().getAsJsonObject("Cultivation");
    }
}
