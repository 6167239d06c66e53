package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static plugin.siren.StandInServer.assertPrinted;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The Deeper Depths of a secret realm: its run page, opened by /cultivation depths. */
class DepthsTest {

    @Test
    void theDepthsPageOpensInAnOpenRealmForAHighEnoughCultivator() {
        Path folder = StandInServer.folder("depths");
        // No presence pass turns the cultivator, below the realm's entry floor until the setlevel, out of it meanwhile.
        StandInServer.set(folder, "SecretRealmConfig", "Realm-Presence-Tick-Interval-Seconds", 3600.0);
        // The commands run in gate order: no realm yet, realm open but level too low, level 27
        // allows the descent, and the last call finds her already below.
        List<String> out = StandInServer.run(folder, ":join Alice op", "/cultivation depths",
                "/cultivation realms open", "/cultivation depths", "/cultivation admin setlevel 27",
                "/cultivation depths", ":click #RefreshButton", "/cultivation depths");
        List<String> told = StandInServer.told(out, "Alice");
        assertEquals("Enter a secret realm first.", told.get(0));
        // The fourth line told comes from the second depths call, made after the realm has opened.
        assertPrinted(told.subList(3, 4), "The depths call for Golden Core Formation.");
        assertPrinted(told, "You descend into the depths.");
        assertPrinted(told, "You are already in the depths.");
        assertPrinted(out, "[page Alice] Pages/Cultivation/DepthsPage.ui");
        assertPrinted(out, "#DepthLabel.TextSpans = Depth 1");
        // The page's refresh button sends its action back as an event, and that event is printed
        // here.
        assertPrinted(out, "[page Alice] event #RefreshButton {\"Action\":\"refresh\"}");
    }
}
