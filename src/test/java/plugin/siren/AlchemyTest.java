/*
 * Tests pill refining at a placed cauldron and pill swallowing through scripted server runs. It
 * checks chat replies, the item counts a player carries and the saved cauldron list. Config values
 * are written into the folder before a run so that refining is quick and cannot fail.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static plugin.siren.StandInServer.assertPrinted;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Pill refining at a placed Pill Cauldron. */
class AlchemyTest {

    @Test
    void aPillIsRefinedInAPlacedCauldron() {
        Path folder = StandInServer.folder("alchemy-refine");
        // A 1-second refine with zero base and minimum failure chance finishes, and succeeds,
        // inside the 2.5-second wait below.
        StandInServer.set(folder, "AlchemyConfig", "Refine-Duration-Seconds", 1.0);
        StandInServer.set(folder, "AlchemyConfig", "Refine-Base-Failure-Chance", 0.0);
        StandInServer.set(folder, "AlchemyConfig", "Refine-Min-Failure-Chance", 0.0);
        List<String> out = StandInServer.run(folder, ":join Alice op",
                ":give Cultivation_PillCauldronFlag", ":use Cultivation_PlaceCauldron", "/cultivation alchemy",
                "/cultivation admin setqi 100", ":give Cultivation_SpiritHerb 3",
                "/cultivation alchemy refine qigain", ":wait 2.5");
        List<String> told = StandInServer.told(out, "Alice");
        assertPrinted(told, "Cauldron placed.");
        // The cauldron's position is reported as 0, 64, 0 in the world named default.
        assertPrinted(told, "Your cauldron stands at 0, 64, 0 in default.");
        assertPrinted(told, "pill forms in the cauldron.");

        JsonObject alice = LiveServer.player(folder, "Alice");
        // One pill was made from the three herbs, and placing the cauldron used up the flag item.
        assertEquals(1, LiveServer.carried(alice, "Cultivation_QiGatheringPill"));
        assertEquals(0, LiveServer.carried(alice, "Cultivation_SpiritHerb"));
        assertEquals(0, LiveServer.carried(alice, "Cultivation_PillCauldronFlag"));
        // Exactly one cauldron is saved in the plugin's CauldronsData file.
        assertEquals(1, LiveServer.data(folder, "CauldronsData").getAsJsonArray("Cauldrons").size());
    }

    @Test
    void aRefineNeedsCauldronKnownEffectQiHerbsAndNearnessAndRunsOneAtATime() {
        Path folder = StandInServer.folder("alchemy-rules");
        List<String> out = StandInServer.run(folder, ":join Alice op",
                "/cultivation alchemy refine qigain",
                ":give Cultivation_PillCauldronFlag", ":use Cultivation_PlaceCauldron",
                "/cultivation alchemy refine bogus", "/cultivation alchemy refine qigain",
                "/cultivation admin setqi 100", "/cultivation alchemy refine qigain",
                ":give Cultivation_MistcapHerb 3", ":tp 20 64 0", "/cultivation alchemy refine clearmind",
                ":tp 1 64 0", "/cultivation alchemy refine clearmind", "/cultivation alchemy refine clearmind",
                "/cultivation alchemy cancel", "/cultivation alchemy cancel");
        List<String> told = StandInServer.told(out, "Alice");
        // Ten slash commands plus the use that places the cauldron make eleven, so each is
        // expected to produce exactly one line.
        assertEquals(11, told.size(), String.join("\n", told));
        assertEquals("You have no cauldron. Place one first.", told.get(0));
        // Index 1 is skipped; index 2 is the reply to the unknown effect "bogus", which lists the
        // valid ones.
        assertPrinted(told.subList(2, 3), "Unknown pill effect. Choose one of: qigain, ritualspeed");
        // The checks run in order. Qi comes first (20 needed, none held), then herbs (none carried
        // for qigain), then distance, tested 20 blocks from the cauldron.
        assertEquals(List.of("Refining needs 20 Qi.", "Your Qi was set to 100.", "Refining needs 3 herbs.",
                "Stand beside your cauldron to refine."), told.subList(3, 7));
        // After the move to 1, 64, 0, next to the cauldron, the refine starts.
        assertPrinted(told.subList(7, 8), "The cauldron glows.");
        assertEquals(List.of("You are already refining a pill.", "You let the cauldron cool; the refining is abandoned.",
                "You are not refining anything."), told.subList(8, 11));
        // A cancelled refine keeps the herbs spent.
        assertEquals(0, LiveServer.carried(LiveServer.player(folder, "Alice"), "Cultivation_MistcapHerb"));
    }

    @Test
    void aSwallowedPillTakesEffectAndAMendingPillIsKeptWhenNothingNeedsMending() {
        Path folder = StandInServer.folder("alchemy-swallow");
        // Alice starts with a deviation ten minutes long, so one of the pills has a deviation to
        // cure.
        PlayerFiles.save(folder, "Alice", "{\"QiDeviation\": {\"AfflictedUntilMillis\": " + (System.currentTimeMillis() + 600_000L) + "}}");
        List<String> out = StandInServer.run(folder, ":join Alice", ":give Cultivation_MeridianMendingPill",
                ":use Cultivation_ConsumePill", ":give Cultivation_ClearMindPill", ":slot 1", ":use Cultivation_ConsumePill",
                ":give Cultivation_WakingBellCharm", ":slot 1", ":use Cultivation_ConsumePill");
        List<String> told = StandInServer.told(out, "Alice");
        assertPrinted(told, "Your meridians need no mending.");
        assertPrinted(told, "The pill steadies your Qi; the deviation is cured.");
        assertPrinted(told, "You swallow the Clear Mind Pill.");

        JsonObject alice = LiveServer.player(folder, "Alice");
        // The mending pill is still carried because nothing needed mending, while the Clear Mind
        // pill was used up.
        assertEquals(1, LiveServer.carried(alice, "Cultivation_MeridianMendingPill"));
        assertEquals(0, LiveServer.carried(alice, "Cultivation_ClearMindPill"));
        // Each of the two pill effects leaves one charge recorded in the player's PillEffect
        // object.
        assertEquals(1, alice.getAsJsonObject("PillEffect").get("ClearMindCharges").getAsInt());
        assertEquals(1, alice.getAsJsonObject("PillEffect").get("WakingBellCharges").getAsInt());
    }
}
