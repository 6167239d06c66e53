/*
 * Seeds player files with an active Qi deviation or a meridian injury before the server starts. It
 * then reads the chat replies of the two report commands and checks that a short injury heals
 * while the server runs.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.StandInServer.assertPrinted;
import static plugin.siren.StandInServer.told;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** /cultivation deviation and /cultivation injuries, and the system that lets injuries heal. */
class AfflictionsTest {

    @Test
    void deviationReportsAnAfflictionUntilItEnds() {
        Path folder = StandInServer.folder("deviation");
        // The deviation ends ten minutes ahead. A few seconds pass before the command runs, so the
        // expected "10 more minutes" means the remaining time is not cut down to 9.
        long until = System.currentTimeMillis() + 10 * 60_000L;
        PlayerFiles.save(folder, "Alice", "{\"QiDeviation\": {\"AfflictedUntilMillis\": " + until + "}}");
        List<String> out = StandInServer.run(folder, ":join Alice", ":join Bob", ":as Alice", "/cultivation deviation",
                ":as Bob", "/cultivation deviation");
        assertPrinted(told(out, "Alice"), "Qi deviation: -");
        assertPrinted(told(out, "Alice"), "for 10 more minutes.");
        assertEquals(List.of("Your Qi flows true; you suffer no deviation."), told(out, "Bob"));
    }

    @Test
    void injuriesAreListedAndHealWhenTheirTimeRunsOut() {
        Path folder = StandInServer.folder("injuries");
        // One SlackHand injury of magnitude 0.5, shown as 50%, with 2 seconds left; the 4-second
        // wait outlasts it.
        PlayerFiles.save(folder, "Alice", "{\"MeridianInjury\": {\"Magnitudes\": \"SlackHand:0.5\", "
                + "\"RemainingSeconds\": \"SlackHand:2\", \"SpillRatePerSecond\": 0.0, \"EverInjuredCount\": 1}}");
        List<String> alice = told(StandInServer.run(folder, ":join Alice", "/cultivation injuries", ":wait 4",
                "/cultivation injuries"), "Alice");
        int listed = alice.indexOf("Slack Hand: 50% for about 1 min.");
        // The healed report must come after the listing, not merely somewhere in Alice's lines.
        assertTrue(listed >= 0 && alice.subList(listed, alice.size()).contains("Your meridians are whole."), alice.toString());
    }
}
