/*
 * Drives the cultivation plugin through whole console sessions to check meditation, spirit sense,
 * the sense and Ascension pages, the Ascension ritual and treasure caches. Each test gets a fresh
 * folder from StandInServer.folder and writes the config keys it needs with StandInServer.set
 * before the run, so the plugin reads them when it starts. It then hands the console lines to
 * StandInServer.run. The assertions read the printed output, the lines told to one player, and
 * JSON files the session left behind. The player helper finds a saved player file from the
 * player's name alone.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.StandInServer.assertNotPrinted;
import static plugin.siren.StandInServer.assertPrinted;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Meditation, spirit sense (command, map markers, page), treasure caches and the Ascension ritual, from the console. */
class SpiritVeinTest {

    @Test
    void meditationStartsDrawsQiStopsAndBreaksWhenThePlayerMoves() throws Exception {
        Path folder = StandInServer.folder("vein-meditate");
        // Alice sits, meditates for two seconds, rises, and sits again. The teleport to 20 0 20
        // breaks that second sitting, and the half-second wait lets the break be reported before
        // the last meditate sits her down a third time.
        List<String> out = StandInServer.run(folder, ":join Alice op",
                "/cultivation meditate", ":wait 2", "/cultivation meditate",
                "/cultivation meditate", ":tp 20 0 20", ":wait 0.5", "/cultivation meditate");
        List<String> told = StandInServer.told(out, "Alice");
        // Three sittings are expected in all. The whole output is passed as the message so that a
        // wrong count shows what the server printed.
        assertEquals(3, told.stream().filter(line -> line.contains("You sit and draw the Qi")).count(), String.join("\n", out));
        assertPrinted(told, "You rise from meditation.");
        assertPrinted(told, "You moved; your meditation is broken.");
        // The move broke the second sitting, so the last command sits down a third time.
        assertEquals("You sit and draw the Qi of heaven and earth.", told.getLast());
        // The player file is read after the run has quit, so Qi drawn during the two-second
        // sitting must have reached the saved Cultivation component.
        assertTrue(player(folder, "Alice").getAsJsonObject("Cultivation").get("Qi").getAsFloat() > 0f);
    }

    @Test
    void senseTogglesAndTheMapShowsVeinsOnlyWhileItIsExtended() {
        Path folder = StandInServer.folder("vein-sense");
        // A rich chance of 1 with a dragon chance of 0 makes the vein kind predictable, which the
        // later search for a "Rich Vein" marker depends on.
        StandInServer.set(folder, "SpiritVeinConfig", "Spirit-Vein-Rich-Chance", 1.0);
        StandInServer.set(folder, "SpiritVeinConfig", "Spirit-Vein-Dragon-Chance", 0.0);
        // Bob's two sense commands are both refused. Alice never types sense before the first
        // :map, yet that map must show a vein, so at her level the sense must already be extended.
        // Her next toggle withdraws it, and the final one extends it again, which is her last told
        // line.
        List<String> out = StandInServer.run(folder, ":join Bob", "/cultivation sense", "/cultivation sense",
                ":join Alice op", "/cultivation admin setlevel 27", ":wait 3", ":map",
                "/cultivation sense", ":wait 3", ":map", "/cultivation sense");
        // Below the gate the sense cannot be extended.
        assertPrinted(StandInServer.told(out, "Bob"), "Spiritual sense awakens at Body Refinement, Peak Stage.");
        List<String> told = StandInServer.told(out, "Alice");
        assertPrinted(told, "Spiritual sense withdrawn.");
        assertEquals("Spiritual sense extended.", told.getLast());
        // Splitting at the second :map separates the map taken while the sense was extended from
        // the one taken after it was withdrawn.
        int second = out.lastIndexOf("> :map");
        assertPrinted(out.subList(0, second), "\"Rich Vein\"");
        // Only the part from the second :map on is searched, so the marker layer printed by the
        // first map does not count.
        assertNotPrinted(out.subList(second, out.size()), "marker cultivation_spirit_veins");
    }

    @Test
    void senseAndAscensionPagesShowTheirStateAndButtonsAnswer() {
        Path folder = StandInServer.folder("vein-pages");
        // The menu's fourth rail button opens the sense page at level 0, and /ascend opens the
        // Ascension page while Alice is not ready. After setlevel 27 the Refresh and Begin clicks
        // update that page, and reopening the sense page then shows the precise view.
        List<String> out = StandInServer.run(folder, ":join Alice op",
                "/cultivation", ":click #NavRail[3] #NavButton", "/ascend",
                "/cultivation admin setlevel 27", ":click #RefreshButton", ":click #BeginButton",
                "/cultivation", ":click #NavRail[3] #NavButton");
        assertPrinted(out, "#Standing.TextSpans = Your sense awakens at Body Refinement, Peak Stage.");
        assertPrinted(out, "#StateLabel.TextSpans = Not ready");
        assertPrinted(out, "#BeginButton.Disabled = true");
        // Only the slice between the Refresh and Begin clicks is checked, so the Ready state and
        // the enabled button must come from the refresh itself and not from a later update.
        int refresh = out.indexOf("> :click #RefreshButton");
        List<String> afterRefresh = out.subList(refresh, out.indexOf("> :click #BeginButton"));
        assertPrinted(afterRefresh, "#StateLabel.TextSpans = Ready");
        assertPrinted(afterRefresh, "#BeginButton.Disabled = false");
        assertPrinted(out, "#StateLabel.TextSpans = Ascending");
        assertPrinted(StandInServer.told(out, "Alice"), "The Ascension ritual begins.");
        // At the peak the sense is precise: a 9x9 grid of chunks, the player's own marked.
        assertPrinted(out, "#Standing.TextSpans = Precise sense across 9x9 chunks");
        // The regex takes single-digit indices only, so it counts cells [0][0] to [8][8]: 9 × 9 =
        // 81 cells inserted from the cell layout.
        assertEquals(81, out.stream().filter(line -> line.matches("\\s*#Grid\\[\\d]\\[\\d] <- .*SpiritSenseCell.ui")).count());
        // Index 4 is the middle of 0..8, so the focus sits on the player's own chunk at the grid's
        // centre.
        assertPrinted(out, "#Grid[4][4] #Focus.Visible = true");
        // Only the label's prefix is checked; whatever follows "Underfoot: " is left free.
        assertPrinted(out, "#Underfoot.TextSpans = Underfoot: ");
    }

    @Test
    void ascensionIsRefusedBelowThePeakAndCompletesOnAVeinThatHoldsEnough() throws Exception {
        Path folder = StandInServer.folder("vein-ascend");
        // A minimum chunk Qi of 0 lets any vein under Alice hold enough, and a two-second base
        // keeps the ritual short enough for the 3.5-second wait below.
        StandInServer.set(folder, "BreakthroughConfig", "Ascension-Min-Chunk-Qi", 0);
        StandInServer.set(folder, "BreakthroughConfig", "Ascension-Base-Seconds", 2);
        // The first begin is refused at level 0. After setlevel 27 the second begin starts the
        // ritual and the third is told it is already running. Meditating over the wait lets the
        // ritual reach 50% and finish, so the final begin meets the already-ascended reply.
        List<String> out = StandInServer.run(folder, ":join Alice op", "/ascend begin",
                "/cultivation admin setlevel 27", "/ascend begin", "/ascend begin",
                "/cultivation meditate", ":wait 3.5", "/ascend begin");
        List<String> told = StandInServer.told(out, "Alice");
        assertPrinted(told, "Reach the peak of the final realm before you ascend.");
        assertPrinted(told, "The Ascension ritual begins.");
        assertPrinted(told, "You are already attempting Ascension.");
        assertPrinted(told, "The Ascension is 50% complete.");
        assertPrinted(told, "You have achieved true Ascension.");
        assertEquals("You have already achieved true Ascension.", told.getLast());
        // The finished Ascension must be saved, not only announced.
        assertTrue(player(folder, "Alice").getAsJsonObject("Ascension").get("TrueAscension").getAsBoolean());
    }

    @Test
    void ascensionWaitsOnAShallowVeinAndFailsWhenThePlayerStandsUp() throws Exception {
        Path folder = StandInServer.folder("vein-ascend-fail");
        // With both chances at 0 the vein is neither rich nor dragon, and the default minimum
        // chunk Qi then stays out of reach: Alice is told 4500 is needed and no progress is ever
        // printed.
        StandInServer.set(folder, "SpiritVeinConfig", "Spirit-Vein-Rich-Chance", 0.0);
        StandInServer.set(folder, "SpiritVeinConfig", "Spirit-Vein-Dragon-Chance", 0.0);
        // The second meditate stands Alice up mid-ritual, which fails it and drops her a stage.
        // The second setlevel 27 puts her back at the peak, so the last begin is refused only by
        // the recovery cooldown.
        List<String> out = StandInServer.run(folder, ":join Alice op", "/cultivation admin setlevel 27",
                "/ascend begin", "/cultivation meditate", ":wait 1.5", "/cultivation meditate",
                "/cultivation admin setlevel 27", "/ascend begin");
        List<String> told = StandInServer.told(out, "Alice");
        assertPrinted(told, "Ascension needs 4500.");
        assertNotPrinted(told, "% complete");
        assertPrinted(told, "You broke your meditation; the Ascension fails.");
        assertPrinted(told, "you fall back to Void Refinement, Late Stage.");
        assertTrue(told.getLast().startsWith("Your spirit must recover for "), told.getLast());
        JsonObject ascension = player(folder, "Alice").getAsJsonObject("Ascension");
        // The saved cooldown end is compared with the clock after the run, so it must reach past
        // the end of the session.
        assertTrue(ascension.get("CooldownUntilMillis").getAsLong() > System.currentTimeMillis());
        assertTrue(!ascension.get("TrueAscension").getAsBoolean());
    }

    @Test
    void aTreasureCacheIsLaidOnTheGroundNearAPlayerAndThePreciseSenseFindsIt() throws Exception {
        Path folder = StandInServer.folder("vein-treasure");
        // Zero-minute intervals make a site due on the next scheduler pass, and equal minimum and
        // maximum radii pin the anchor distance to 2 chunks.
        StandInServer.set(folder, "TreasureConfig", "Schedule-Interval-Min-Minutes", 0);
        StandInServer.set(folder, "TreasureConfig", "Schedule-Interval-Max-Minutes", 0);
        StandInServer.set(folder, "TreasureConfig", "Schedule-Anchor-Min-Radius-Chunks", 2);
        StandInServer.set(folder, "TreasureConfig", "Schedule-Anchor-Max-Radius-Chunks", 2);
        // Allowing no concurrent vaults is what leaves CACHE as the expected tier of the laid
        // site.
        StandInServer.set(folder, "TreasureConfig", "Vault-Max-Concurrent-Per-World", 0);
        // The schedule runs every 10 s: its first pass arms the world's deadline, the next lays a site.
        List<String> out = StandInServer.run(folder, ":join Alice op", "/cultivation admin setlevel 27", ":wait 21");
        // The test reads the first site of the saved TreasureCachesData.json, whose Sites array
        // the plugin writes.
        JsonObject site = JsonParser.parseString(Files.readString(folder.resolve("mods/Siren_Cultivation/TreasureCachesData.json")))
                .getAsJsonObject().getAsJsonArray("Sites").get(0).getAsJsonObject();
        assertEquals("CACHE", site.get("Tier").getAsString());
        assertEquals(64, site.get("BlockY").getAsInt()); // one above the grassland's ground at 63
        // The chunk distance from the origin is the larger absolute chunk coordinate, using
        // 32-block chunks and floorDiv so negative blocks round down. For example, BlockX 70 gives
        // chunk 2 and BlockZ -5 gives chunk -1, so the distance is max(2, 1) = 2.
        int chunks = Math.max(Math.abs(Math.floorDiv(site.get("BlockX").getAsInt(), 32)), Math.abs(Math.floorDiv(site.get("BlockZ").getAsInt(), 32)));
        assertTrue(chunks >= 1 && chunks <= 2, site.toString());
        // The HUD label must show the same chunk count the test derived from the saved
        // coordinates.
        assertPrinted(out, "#CultivationHud #TreasureLabel.TextSpans = A buried cache, " + chunks + " chunks away");
    }

    @Test
    void aCacheIsClaimedOnceAndAVaultIsEnteredWithItsGuardians() {
        Path folder = StandInServer.folder("vein-treasure-claim");
        // Fixing both the minimum and maximum at 2 makes the number of guardians counted below
        // exact.
        StandInServer.set(folder, "TreasureConfig", "Vault-Guardian-Count-Min", 2);
        StandInServer.set(folder, "TreasureConfig", "Vault-Guardian-Count-Max", 2);
        // Two sites are seeded into the data file before the run: a cache at (40, 64, 40) and a
        // vault at (-40, 64, 40), both in world default.
        StandInServer.set(folder, "TreasureCachesData", "Sites", List.of(
                Map.of("Id", "cache", "World", "default", "BlockX", 40, "BlockY", 64, "BlockZ", 40, "Tier", "CACHE"),
                Map.of("Id", "vault", "World", "default", "BlockX", -40, "BlockY", 64, "BlockZ", 40, "Tier", "VAULT")));
        // Teleporting to (41, 64, 42) puts Alice about 2.2 blocks from the cache, inside the
        // 5-block reach. The first claim digs it up; the second finds nothing near. At the vault,
        // the one-second wait gives the guardians time to appear before :entities lists them.
        List<String> out = StandInServer.run(folder, ":join Alice op", ":tp 41 64 42",
                "/cultivation treasure claim", "/cultivation treasure claim", ":tp -40 64 40", "/cultivation treasure enter", ":wait 1", ":entities");
        List<String> told = StandInServer.told(out, "Alice");
        assertPrinted(told, "You dig up the buried cache: 80 Qi.");
        assertPrinted(told, "No buried cache lies within 5 blocks.");
        assertPrinted(told, "You open the ruin vault: 260 Qi.");
        // Entering the vault moves Alice to a world whose name begins with "vault-".
        assertPrinted(out, "to world vault-");
        // Exactly two guardians must exist, each at full health of 220.
        assertEquals(2, out.stream().filter(line -> line.matches("\\[entity] #\\d+ Cultivation_RuinGuardian .*Health=220.0/220.0")).count(), String.join("\n", out));
    }

    /** The saved components of a player. */
    static JsonObject player(Path folder, String name) throws Exception {
        // The UUID is the name-based (MD5, type 3) UUID of "OfflinePlayer:" plus the name, which
        // is how each saved player file under universe/players is named here.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return JsonParser.parseString(Files.readString(folder.resolve("universe/players/" + uuid + ".json"))).getAsJsonObject();
    }
}
