/*
 * Starts the server once on a fresh folder and checks that the plugin and a joining player are
 * announced and that MarketConfig.json is written. A second run reads that file back after a
 * listing limit and the fixed ConfigName have been edited. The edited setting must survive while
 * the name is restored, byte for byte.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void pluginStartsWritesItsConfigsAndReadsThemBack() throws Exception {
        Path folder = StandInServer.folder("start");
        List<String> first = StandInServer.run(folder, ":join Alice op");
        // contains is an exact whole-line match, so the announcement must print precisely this
        // text.
        assertTrue(first.contains("[server] Started Siren:Cultivation in world default"), String.join("\n", first));
        assertTrue(first.contains("[server] Alice joined default"), String.join("\n", first));

        Path market = folder.resolve("mods/Siren_Cultivation/MarketConfig.json");
        String written = Files.readString(market);
        assertTrue(written.contains("\"ConfigName\": \"Market Config\""), written);

        // A second run reads the file back: an edited setting stays, an edited fixed name is healed.
        String edited = written.replace("\"ConfigName\": \"Market Config\"", "\"ConfigName\": \"Edited\"")
                .replaceFirst("\"Market-Auction-Max-Listings-Per-Player\": \\d+", "\"Market-Auction-Max-Listings-Per-Player\": 77");
        Files.writeString(market, edited);
        // A run with no console lines still starts and quits the server, which loads the edited
        // file and writes it out again.
        StandInServer.run(folder);
        // The expected text is the edited file with only the ConfigName reverted, so the limit of
        // 77 and the formatting must both come back unchanged.
        assertEquals(edited.replace("\"ConfigName\": \"Edited\"", "\"ConfigName\": \"Market Config\""), Files.readString(market));
    }
}
