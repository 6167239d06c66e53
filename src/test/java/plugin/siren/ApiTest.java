package plugin.siren;

import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static plugin.siren.StandInServer.assertNotPrinted;
import static plugin.siren.StandInServer.assertPrinted;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The public API as another plugin uses it. */
class ApiTest {

    /** Needs the stand-in server to load the plugins its folder's plugins.txt names (see the issue notes). */
    @Test
    void aListenerCancellingThePreEventKeepsAPlayerFromMeditating() throws Exception {
        Path folder = StandInServer.folder("api-cancel");
        Files.writeString(folder.resolve("plugins.txt"), CancelMeditationPlugin.class.getName() + "\n");
        List<String> out = StandInServer.run(folder, ":join Alice", "/cultivation meditate", ":wait 2", ":papi %cultivation_meditating%");
        assumeTrue(out.stream().anyMatch(line -> line.startsWith("[server] Loading") && line.contains("CancelMeditation")),
                "the stand-in server does not load other plugins yet");
        assertNotPrinted(out, "You sit and draw the Qi");
        assertPrinted(out, "[papi] no");
    }

    /** Needs the stand-in server to load the plugins its folder's plugins.txt names (see the issue notes). */
    @Test
    void theCodexShowsEveryEntryWithTheReadersOwnState() throws Exception {
        Path folder = StandInServer.folder("api-codex");
        Files.writeString(folder.resolve("plugins.txt"), CodexReaderPlugin.class.getName() + "\n");
        List<String> out = StandInServer.run(folder, ":join Alice op", "/codex");
        assumeTrue(out.stream().anyMatch(line -> line.startsWith("[server] Loading") && line.contains("CodexReader")),
                "the stand-in server does not load other plugins yet");
        assertPrinted(out, "[to Alice] Races");
        assertPrinted(out, "[to Alice] Your race: Human. Race changes left: 1.");
        assertNotPrinted(out, "[to Alice] server.");
    }
}
