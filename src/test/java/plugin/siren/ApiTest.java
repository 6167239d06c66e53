/*
 * Loads a small test plugin next to this one and checks, from the server output, what it achieves
 * through the public API: cancelling meditation and reading the codex.
 */
package plugin.siren;

import static plugin.siren.StandInServer.assertNotPrinted;
import static plugin.siren.StandInServer.assertPrinted;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The public API as another plugin uses it. */
class ApiTest {

    /** A folder whose server also loads the test plugin of that name, from mods/NAME/manifest.json. */
    private static Path withPlugin(String folderName, String plugin) throws Exception {
        Path folder = StandInServer.folder(folderName);
        // The manifest's Main names the class plugin.siren.<plugin>Plugin, so the test classpath
        // must hold a class of that name.
        Files.createDirectories(folder.resolve("mods/" + plugin));
        Files.writeString(folder.resolve("mods/" + plugin + "/manifest.json"),
                "{\"Group\": \"Test\", \"Name\": \"" + plugin + "\", \"Version\": \"1.0.0\", \"Main\": \"plugin.siren." + plugin + "Plugin\"}");
        return folder;
    }

    @Test
    void aListenerCancellingThePreEventKeepsAPlayerFromMeditating() throws Exception {
        Path folder = withPlugin("api-cancel", "CancelMeditation");
        List<String> out = StandInServer.run(folder, ":join Alice", "/cultivation meditate", ":wait 2", ":papi %cultivation_meditating%");
        // The startup line shows the test plugin was loaded, so a missing meditation message below
        // comes from its listener.
        assertPrinted(out, "[server] Started Test:CancelMeditation");
        assertNotPrinted(out, "You sit and draw the Qi");
        // Two seconds later the meditating placeholder still reads no.
        assertPrinted(out, "[papi] no");
    }

    @Test
    void theCodexShowsEveryEntryWithTheReadersOwnState() throws Exception {
        Path folder = withPlugin("api-codex", "CodexReader");
        List<String> out = StandInServer.run(folder, ":join Alice op", "/codex");
        assertPrinted(out, "[to Alice] Races");
        assertPrinted(out, "[to Alice] Your race: Human. Race changes left: 1.");
        assertNotPrinted(out, "[to Alice] server.");
    }
}
