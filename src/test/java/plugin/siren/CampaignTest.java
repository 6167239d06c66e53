/*
 * Takes a player through the built-in campaign by console lines, then checks the replies, the page
 * field lines and the saved player JSON. Figures are placed through config keys, and one test
 * starts from progress written straight into the player file. runReadingSpawns starts its own
 * server process so that the id printed for each spawned entity can be substituted into later
 * lines. The tests cover completing chapter 1, the realm gate with an unplaced figure, and the
 * final choice with its kill filter and rewards.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static plugin.siren.StandInServer.assertNotPrinted;
import static plugin.siren.StandInServer.assertPrinted;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The built-in campaign: begun from its log page, advanced by turn-ins, kills, reports and a choice. */
class CampaignTest {

    /** Places a chapter's figure at 0 0 0 of the default world. */
    private static void figure(Path folder, String chapterFigure) {
        // The key is built from the figure's name; "Ch1-Mentor", for example, gives
        // "Campaign-Ch1-Mentor-World", set to the default world.
        StandInServer.set(folder, "CampaignConfig", "Campaign-" + chapterFigure + "-World", "default");
    }

    /**
     * Runs the server as {@link StandInServer#run} does, but as a person would read a spawned entity's
     * network id off the console: after each {@code :spawn} it waits for the answer, and later lines
     * get that id in place of {@code #spawned}.
     */
    private static List<String> runReadingSpawns(Path folder, String... lines) throws Exception {
        // Merging stderr into stdout makes server errors part of the collected output that every
        // failure message prints.
        Process process = new ProcessBuilder("stubs/run-server", folder.toString()).redirectErrorStream(true).start();
        // The list is synchronized because the reader thread appends to it while the test thread
        // may join it into a failure message.
        List<String> output = Collections.synchronizedList(new ArrayList<>());
        // Each line read goes both to the full output and to this queue; the spawn loop takes only
        // the lines it has not yet seen.
        BlockingQueue<String> fresh = new LinkedBlockingQueue<>();
        Thread reader = Thread.ofVirtual().start(() -> new BufferedReader(new InputStreamReader(
                process.getInputStream(), StandardCharsets.UTF_8)).lines().forEach(line -> {
            output.add(line);
            fresh.add(line);
        }));
        // Until a spawn has answered, #spawned is replaced by itself, so lines before any spawn
        // are sent unchanged.
        String spawned = "#spawned";
        try (Writer in = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String line : lines) {
                // Flushing after every line makes the server receive a :spawn before the loop
                // below starts waiting for its answer.
                in.write(line.replace("#spawned", spawned) + "\n");
                in.flush();
                // After a :spawn line, this polls fresh lines until one starts with "[spawn]".
                // Every polled line overwrites spawned with its last space-separated word, but the
                // loop ends on the [spawn] line, so its final word wins; an answer ending in " 17"
                // leaves spawned as "17".
                for (String answer = ""; line.startsWith(":spawn") && !answer.startsWith("[spawn]"); ) {
                    // This waits up to 30 seconds per line. A null means the wait ran out, and the
                    // test fails with all output so far.
                    answer = fresh.poll(30, TimeUnit.SECONDS);
                    if (answer == null) throw new AssertionError("No spawn:\n" + String.join("\n", output));
                    spawned = answer.substring(answer.lastIndexOf(' ') + 1);
                }
            }
            // :quit is written inside the try, so the writer closes, and the process's stdin with
            // it, only after the server has been told to stop.
            in.write(":quit\n");
        }
        // A server that does not exit within 120 seconds, or exits nonzero, fails the test with
        // its full output.
        if (!process.waitFor(120, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new AssertionError("The server did not stop cleanly:\n" + String.join("\n", output));
        }
        // The reader ends when the process's output closes, so joining it guarantees every line is
        // in the list before it is returned.
        reader.join();
        return output;
    }

    @Test
    void aChapterAdvancesFromTurnInKillAndReportAndTheLogShowsIt() throws Exception {
        Path folder = StandInServer.folder("campaign-chapter");
        figure(folder, "Ch1-Mentor");
        // A herb count of 2 and a slay count of 1 let the single :give of two herbs and the single
        // kill finish both steps.
        StandInServer.set(folder, "CampaignConfig", "Campaign-Ch1-Herb-Count", 2);
        StandInServer.set(folder, "CampaignConfig", "Campaign-Ch1-Slay-Count", 1);
        // :tp 0 0 0 puts Alice on the spot where figure() placed the mentor.
        List<String> out = runReadingSpawns(folder, ":join Alice op", ":tp 0 0 0",
                "/cultivation campaign", ":click #CampaignList[0] #BeginButton",
                ":give Cultivation_SpiritHerb 2", ":wait 1.5",
                ":spawn Cultivation_Corrupted_Beast 3 0 3", ":hit #spawned 1000", ":wait 1.5",
                "/cultivation campaign");
        assertPrinted(out, "#CampaignList[0] #StatusBadge.TextSpans = Not started");
        List<String> told = StandInServer.told(out, "Alice");
        assertPrinted(told, "Elder Shen asks for 2 spirit herbs.");
        assertPrinted(told, "You hand the items to Elder Shen.");
        assertPrinted(told, "Slain: 1/1");
        assertPrinted(told, "Chapter 1 complete: The Elder's Request");
        // Everything from the last echoed log command onward is the page as it stands after
        // chapter 1 is complete.
        int log = out.lastIndexOf("> /cultivation campaign");
        List<String> page = out.subList(log, out.size());
        assertPrinted(page, "#CampaignList[0] #StatusBadge.TextSpans = In progress");
        assertPrinted(page, "#CampaignList[0] #ChapterList[0] #ChapterStatus.TextSpans = Complete");
        assertPrinted(page, "#CampaignList[0] #ChapterList[1] #ChapterStatus.TextSpans = Current");

        JsonObject saved = SpiritVeinTest.player(folder, "Alice");
        JsonObject progress = saved.getAsJsonObject("CultivationCampaign").getAsJsonArray("Campaigns").get(0).getAsJsonObject();
        // ChapterIndex counts from zero, so 1 is the second chapter, which matches the "Current"
        // status at #ChapterList[1].
        assertEquals(1, progress.get("ChapterIndex").getAsInt());
        assertEquals(250f, saved.getAsJsonObject("Cultivation").get("Qi").getAsFloat());
        // The herbs were handed over.
        assertNotPrinted(List.of(saved.getAsJsonObject("InventoryHotbar").toString()), "Cultivation_SpiritHerb");
    }

    @Test
    void beginIsGatedByRealmAndAnUnplacedFigureHoldsTheChapter() {
        Path folder = StandInServer.folder("campaign-gates");
        // A minimum realm ordinal of 1 refuses the first begin; after setlevel 4 the second begin
        // is accepted.
        StandInServer.set(folder, "CampaignConfig", "Campaign-Ch1-Min-Realm-Ordinal", 1);
        List<String> out = StandInServer.run(folder, ":join Alice op", "/cultivation campaign",
                ":click #CampaignList[0] #BeginButton",
                "/cultivation admin setlevel 4", ":click #CampaignList[0] #BeginButton",
                ":wait 1.5", "/cultivation campaign choose trust");
        assertPrinted(out, "#StatusLabel.TextSpans = Your realm is too low to begin.");
        assertPrinted(out, "#StatusLabel.TextSpans = The campaign begins.");
        assertPrinted(out, "#CampaignList[0] #BeginButton.Visible = false");
        List<String> told = StandInServer.told(out, "Alice");
        // No figure is placed for chapter 1, so it does not begin.
        assertNotPrinted(told, "chapter 1:");
        // No choice is pending because chapter 1 never began, so the final choose command gets the
        // refusal.
        assertEquals("There is no choice to make now.", told.getLast());
    }

    @Test
    void theChoiceDecidesTheLastChaptersRewardsAndOnlyMatchingKillsCount() throws Exception {
        Path folder = StandInServer.folder("campaign-choice");
        figure(folder, "Ch3-Mentor");
        figure(folder, "Ch4-Antagonist");
        StandInServer.set(folder, "CampaignConfig", "Campaign-Ch4-Slay-Count", 1);
        StandInServer.set(folder, "CampaignConfig", "Campaign-Ch4-Min-Realm-Ordinal", 0);
        // Saved progress: chapter 3 begun, at its choice.
        UUID alice = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));
        Path file = folder.resolve("universe/players/" + alice + ".json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"CultivationCampaign\": {\"Campaigns\": [{\"CampaignId\": \"cultivation:azureDawnShadow\","
                + " \"State\": 1, \"ChapterIndex\": 2, \"ChapterBegun\": true, \"StepIndex\": 1}]}}");
        // "choose 3" is refused as no choice. The bear kill must not count toward the slay step,
        // so exactly one "Slain:" line, from the corrupted beast, is asserted below.
        List<String> out = runReadingSpawns(folder, ":join Alice op", ":tp 0 0 0",
                "/cultivation campaign choose 3", "/cultivation campaign choose confront",
                ":spawn Cultivation_Mount_Bear_Grizzly 3 0 3", ":hit #spawned 1000",
                ":spawn Cultivation_Corrupted_Beast 3 0 3", ":hit #spawned 1000", ":wait 1.5");
        List<String> told = StandInServer.told(out, "Alice");
        assertPrinted(told, "There is no choice to make now.");
        assertPrinted(told, "You chose: Confront.");
        assertEquals(1, told.stream().filter(line -> line.startsWith("Slain:")).count(), String.join("\n", out));
        assertPrinted(told, "The campaign Shadow over Azure Dawn is complete.");

        JsonObject saved = SpiritVeinTest.player(folder, "Alice");
        JsonObject progress = saved.getAsJsonObject("CultivationCampaign").getAsJsonArray("Campaigns").get(0).getAsJsonObject();
        // State 2 after the run, against the seeded 1, marks the campaign as finished.
        assertEquals(2, progress.get("State").getAsInt());
        // Chapter 3 pays 300 Qi; confronting pays 1300 Qi and 40 Azure Dawn standing (trusting would pay 900).
        assertEquals(1600f, saved.getAsJsonObject("Cultivation").get("Qi").getAsFloat());
        assertPrinted(List.of(saved.getAsJsonObject("FactionStanding").get("Standings").getAsString()), "AZURE_DAWN:40.0");
    }
}
