package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static plugin.siren.StandInServer.assertNotPrinted;
import static plugin.siren.StandInServer.assertPrinted;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The Calamity Beast: summoned, read, dispelled, and slain for rewards by damage share. */
class CalamityTest {

    @Test
    void aCalamityIsTriggeredReadAndStopped() {
        Path folder = StandInServer.folder("calamity-stop");
        List<String> out = StandInServer.run(folder, ":join Alice op", "/calamity status", "/calamity stop",
                "/calamity trigger", "/calamity status", ":wait 1.5", ":entities",
                "/calamity stop", ":wait 1.5", "/calamity status", ":entities");
        List<String> told = StandInServer.told(out, "Alice");
        // The first two replies come before any trigger, so they show the empty-world answers for
        // both status and stop.
        assertEquals(List.of("No calamity stirs in the world.", "There is no calamity to end."), told.subList(0, 2));
        assertPrinted(told, "A calamity has been summoned.");
        assertPrinted(told, "(ACTIVE) at ");
        assertPrinted(told, "The calamity has been dispelled.");
        assertEquals("No calamity stirs in the world.", told.get(told.size() - 1));
        // Splitting the output at the last echoed stop command separates the entity listing taken
        // while the beast lived from the listing taken after it was dispelled.
        int stop = out.lastIndexOf("> /calamity stop");
        assertPrinted(out.subList(0, stop), "WorldBossComponent");
        assertNotPrinted(out.subList(stop, out.size()), "WorldBossComponent");
    }

    @Test
    void aSlainCalamityPaysEachStrikerByShare() {
        Path folder = StandInServer.folder("calamity-slain");
        // A zero drop chance keeps kills from adding stones, so the carried counts below come only
        // from the share rewards.
        StandInServer.set(folder, "DwellingConfig", "SpiritStone-Kill-Drop-Chance", 0.0);
        LiveServer server = new LiveServer(folder);
        server.send(":join Alice op", ":join Bob", ":as Alice", "/calamity trigger");
        // The beast's id is read once, so both players' hits and the killing blow land on the same
        // entity.
        String beast = server.idOf("WorldBossComponent", 5);
        server.send(":hit " + beast + " 100", ":as Bob", ":hit " + beast + " 20", ":as Alice");
        List<String> status = server.send("/calamity status");
        // Status ranks strikers by damage: Alice's 100 puts her above Bob's 20.
        assertPrinted(status, "#1 Alice: ");
        assertPrinted(status, "#2 Bob: ");
        assertPrinted(server.send(":hit " + beast + " 3000", ":wait 1.5"), "[to Bob] The calamity beast in default");
        server.quit();

        // Shares of 3100 and 20 damage fall in the 150 and 10 tiers of "10:20,50:75,150:200".
        assertEquals(200, LiveServer.carried(LiveServer.player(folder, "Alice"), "Cultivation_SpiritStone"));
        assertEquals(20, LiveServer.carried(LiveServer.player(folder, "Bob"), "Cultivation_SpiritStone"));
    }
}
