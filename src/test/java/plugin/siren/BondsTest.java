package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.StandInServer.told;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The bonds between two cultivators: oaths, masters and disciples, Dao partners. */
class BondsTest {

    /**
     * Same name-based UUID used as the key of each player's file.
     */
    private static UUID uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    /** The records of a plugin data file; none while the file was never written. */
    private static JsonArray records(Path folder, String file, String key) throws Exception {
        Path path = folder.resolve("mods/Siren_Cultivation/" + file + ".json");
        // An empty array for a file never written, so "no records" can be checked before the first
        // save.
        return Files.exists(path) ? JsonParser.parseString(Files.readString(path)).getAsJsonObject().getAsJsonArray(key) : new JsonArray();
    }

    @Test
    void aMasterTeachOathIsSwornOnlyOverABondAndBrokenWhenTheMasterDissolvesIt() throws Exception {
        Path folder = StandInServer.folder("bonds-oath");
        // Refused: a master-teach oath without a bond, a second acceptance, a bond across too small a realm gap.
        StandInServer.run(folder, ":join Alice op", ":join Bob op", ":join Carol op",
                ":as Alice", "/cultivation admin setlevel 12", "/cultivation oath offer Bob master_teach",
                ":as Bob", "/cultivation oath accept Alice", "/cultivation oath accept Alice",
                ":as Carol", "/cultivation admin setlevel 5", "/cultivation masterdisciple offer Bob",
                ":as Bob", "/cultivation masterdisciple accept Carol");
        assertEquals(0, records(folder, "OathsData", "Oaths").size());
        assertEquals(0, records(folder, "MasterDiscipleData", "Bonds").size());

        // Same folder as the first run, so its state carries over into this one.
        List<String> out = StandInServer.run(folder, ":join Alice op", ":join Bob op",
                ":as Alice", "/cultivation admin setqi 1000", "/cultivation masterdisciple offer Bob",
                ":as Bob", "/cultivation masterdisciple accept Alice",
                ":as Alice", "/cultivation oath offer Bob master_teach",
                ":as Bob", "/cultivation oath accept Alice",
                ":as Alice", "/cultivation masterdisciple dissolve Bob");
        assertTrue(told(out, "Alice").contains("You broke an oath! You lose 150 Qi, gain 25 karma, and your Dao heart is flawed for 30 min."),
                String.join("\n", out));
        assertTrue(told(out, "Bob").contains("Alice broke their oath to you."), String.join("\n", out));
        JsonArray oaths = records(folder, "OathsData", "Oaths");
        assertEquals(1, oaths.size());
        JsonObject oath = oaths.get(0).getAsJsonObject();
        assertEquals("MASTER_TEACH", oath.get("Type").getAsString());
        assertEquals("BROKEN", oath.get("Status").getAsString());
        assertEquals(uuid("Alice").toString(), oath.get("BrokenBy").getAsString());
        // Dissolving the bond removes it from the bond file, while the oath stays recorded as
        // broken.
        assertEquals(0, records(folder, "MasterDiscipleData", "Bonds").size());

        // The flaw burns down while the oath-breaker meditates beside the wronged disciple meditating.
        StandInServer.set(folder, "OathConfig", "Flaw-Companion-Cure-Multiplier", 1000);
        // Both must meditate. The large multiplier is meant to wear the 30 min flaw down within
        // the 2.5 s wait.
        out = StandInServer.run(folder, ":join Alice op", ":join Bob op",
                ":as Bob", "/cultivation meditate", ":as Alice", "/cultivation meditate", ":wait 2.5");
        assertTrue(told(out, "Alice").contains("The flaw in your Dao heart has faded."), String.join("\n", out));
    }

    @Test
    void aDaoHeartFlawWearsOffByItselfWhileItsBearerMeditates() {
        Path folder = StandInServer.folder("bonds-flaw-expiry");
        // The expiry is wall-clock time when the file is written. The 4 s wait outlasts those 2 s
        // even after server start-up.
        PlayerFiles.save(folder, "Alice", "{\"DaoHeartFlaw\": {\"AfflictedUntilMillis\": " + (System.currentTimeMillis() + 2000) + "}}");
        List<String> out = StandInServer.run(folder, ":join Alice", "/cultivation meditate", ":wait 4");
        assertTrue(told(out, "Alice").contains("The flaw in your Dao heart has faded."), String.join("\n", out));
    }

    @Test
    void swornCultivatorsDissolveTheirOathsOnlyWhenBothAgree() throws Exception {
        Path folder = StandInServer.folder("bonds-oath-dissolve");
        // Alice's request is first declined. It is then agreed to when Bob asks in turn and Alice
        // agrees.
        List<String> out = StandInServer.run(folder, ":join Alice op", ":join Bob op",
                ":as Alice", "/cultivation oath offer Bob non_aggression",
                ":as Bob", "/cultivation oath accept Alice",
                ":as Alice", "/cultivation oath dissolve Bob",
                ":as Bob", "/cultivation oath decline Alice", "/cultivation oath dissolve Alice",
                ":as Alice", "/cultivation oath dissolve Bob");
        assertTrue(told(out, "Bob").contains("Alice asks that your oaths be dissolved. Agree with /cultivation oath dissolve Alice"
                + " or refuse with /cultivation oath decline Alice."), String.join("\n", out));
        assertTrue(told(out, "Alice").contains("Bob declined your offer."), String.join("\n", out));
        assertTrue(told(out, "Alice").contains("You and Bob are released from your oaths, without penalty."), String.join("\n", out));
        assertTrue(told(out, "Bob").contains("You and Alice are released from your oaths, without penalty."), String.join("\n", out));
        // A dissolved oath keeps its record, with status DISSOLVED.
        assertEquals("DISSOLVED", records(folder, "OathsData", "Oaths").get(0).getAsJsonObject().get("Status").getAsString());
    }

    @Test
    void aBlowStruckUnderANonAggressionOathBreaksIt() throws Exception {
        Path folder = StandInServer.folder("bonds-oath-non-aggression");
        List<String> out = StandInServer.run(folder, ":join Alice op", ":join Bob op",
                ":as Alice", "/cultivation oath offer Bob non_aggression",
                ":as Bob", "/cultivation oath accept Alice", ":hit Alice 5");
        assertTrue(told(out, "Alice").contains("Bob broke their oath to you."), String.join("\n", out));
        assertEquals("BROKEN", records(folder, "OathsData", "Oaths").get(0).getAsJsonObject().get("Status").getAsString());
    }

    @Test
    void aMasterTeachesADiscipleAnArtOncePerTeachCooldown() {
        Path folder = StandInServer.folder("bonds-teach");
        // Teaching is refused before the bond exists and before Alice knows the art. The last
        // attempt, 0.5 s after the first lesson, meets the cooldown.
        List<String> out = StandInServer.run(folder, ":join Alice op", ":join Bob op",
                ":as Alice", "/cultivation admin setlevel 12", "/cultivation masterdisciple teach Bob cloud_step",
                "/cultivation masterdisciple offer Bob", ":as Bob", "/cultivation masterdisciple accept Alice",
                ":as Alice", "/cultivation masterdisciple teach Bob cloud_step",
                "/cultivation admin granttechnique cloud_step", "/cultivation masterdisciple teach Bob cloud_step",
                ":wait 0.5", "/cultivation masterdisciple teach Bob cloud_step");
        List<String> alice = told(out, "Alice");
        assertTrue(alice.contains("That cultivator is not your disciple."), String.join("\n", out));
        assertTrue(alice.contains("You cannot teach an art you do not know."), String.join("\n", out));
        assertTrue(alice.contains("You teach Bob Cloud Step."), String.join("\n", out));
        assertTrue(alice.contains("You may teach Bob again in 24h 0m."), String.join("\n", out));
        assertTrue(told(out, "Bob").contains("You have been taught Cloud Step."), String.join("\n", out));
    }

    @Test
    void marriedCultivatorsMeditatingTogetherCultivateAsPartners() {
        Path folder = StandInServer.folder("bonds-partner");
        List<String> out = StandInServer.run(folder, ":join Alice op", ":join Bob op",
                ":as Alice", "/cultivation partner", ":marry Alice Bob",
                ":as Bob", "/cultivation meditate", ":as Alice", "/cultivation meditate", ":wait 2.5",
                "/cultivation partner");
        List<String> alice = told(out, "Alice");
        // The first line comes from "/cultivation partner" before the marriage.
        assertEquals("You have no Dao partner.", alice.get(0));
        assertTrue(alice.contains("You cultivate alongside your Dao partner Bob."), String.join("\n", out));
        assertTrue(told(out, "Bob").contains("You cultivate alongside your Dao partner Alice."), String.join("\n", out));
        assertTrue(alice.contains("Cultivating with Bob: Qi gain x1.25."), String.join("\n", out));
    }
}
