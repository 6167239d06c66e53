/*
 * Checks two gated places through scripted runs. One is the Sea of Consciousness, gated by
 * cultivation level, with its menu page and its enter and leave commands. The other is the
 * Heavenly Realm, gated by an ascension count read from a player file saved before the run.
 * Assertions check both the told lines and the teleport echoes that name the destination worlds.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static plugin.siren.StandInServer.assertPrinted;
import static plugin.siren.StandInServer.told;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The Sea of Consciousness (/cultivation sea, its page) and the Heavenly Realm (/cultivation heaven). */
class SeaHeavenTest {

    @Test
    void seaOpensAtQiCondensationAndIsEnteredFromItsPage() {
        // The sea is first tried at Body Refinement, by command and by menu. Setlevel 5 then
        // reaches Qi Condensation and the page's button is clicked. Enter and leave are each
        // repeated to reach the already-in and not-in answers.
        List<String> out = StandInServer.run(StandInServer.folder("sea"), ":join Alice op", "/cultivation sea",
                "/cultivation sea enter", "/cultivation sea menu", "/cultivation admin setlevel 5",
                "/cultivation sea menu", ":click #EnterButton", ":wait 1", "/cultivation sea", "/cultivation sea enter",
                "/cultivation sea leave", ":wait 1", "/cultivation sea leave");
        List<String> alice = told(out, "Alice");
        assertPrinted(alice, "It opens at Qi Condensation; you are at Body Refinement.");
        assertPrinted(alice, "Your Sea of Consciousness opens at Qi Condensation; you are at Body Refinement.");
        // The menu page shows the same gate as a sealed label.
        assertPrinted(out, "#GateLabel.TextSpans = Sealed: it opens at Qi Condensation; you are at Body Refinement.");
        // After setlevel 5 the same page enables the button.
        assertPrinted(out, "#EnterButton.Disabled = false");
        assertPrinted(alice, "Your Sea of Consciousness takes shape for the first time...");
        assertPrinted(out, "[teleport] Ref#1 to world cultivation-sea-");
        assertPrinted(alice, "You stand within it now.");
        assertPrinted(alice, "You are already in your Sea of Consciousness.");
        assertPrinted(alice, "You surface from your Sea of Consciousness.");
        // The second leave finds the player already out.
        assertEquals("You are not in your Sea of Consciousness.", alice.get(alice.size() - 1));
    }

    @Test
    void onlyTheAscendedEnterTheHeavenlyRealm() {
        Path folder = StandInServer.folder("heaven");
        // Alice's file is written before the run with one ascension. Bob has no such file, so he
        // is refused.
        PlayerFiles.save(folder, "Alice", "{\"Ascension\": {\"AscensionCount\": 1}}");
        List<String> out = StandInServer.run(folder, ":join Bob", "/cultivation heaven ascend", "/cultivation heaven descend",
                ":join Alice", "/cultivation heaven", "/cultivation heaven ascend", ":wait 1", "/cultivation heaven",
                "/cultivation heaven descend", ":wait 1", "/cultivation heaven");
        assertEquals(List.of("Only the ascended may enter the Heavenly Realm.", "You are not in the Heavenly Realm."),
                told(out, "Bob"));
        List<String> alice = told(out, "Alice");
        assertPrinted(alice, "You have ascended and may enter.");
        // The status before the first ascend reports that the realm was never opened.
        assertPrinted(alice, "The Heavenly Realm has never been opened.");
        assertPrinted(alice, "The heavens open for the first time...");
        assertPrinted(out, "to world cultivation-heavenly-realm from default");
        assertPrinted(alice, "You are already in the Heavenly Realm.");
        assertPrinted(alice, "You descend from the Heavenly Realm.");
        assertPrinted(out, "to world default from cultivation-heavenly-realm");
        // After descending, the status answers with how to enter again.
        assertEquals("Enter with /cultivation heaven ascend.", alice.get(alice.size() - 1));
    }
}
