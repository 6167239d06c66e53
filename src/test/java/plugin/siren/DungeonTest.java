/*
 * Checks the Sunken Foundry dungeon end to end. One run drives a live server line by line, because
 * the boss's entity id is only known after it spawns; it lets a party of two fight through the
 * phases and then reads the saved inventories to check rewards by damage share. A second, scripted
 * run checks each condition for entering. Both tests first place the entrance in the default world
 * through `entrance`.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static plugin.siren.StandInServer.assertPrinted;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A party enters the Sunken Foundry, fights its warden and is paid by each member's share of the damage. */
class DungeonTest {

    /** A folder whose dungeon entrance is at 0 64 0 of the default world. */
    private static Path entrance(String name) {
        Path folder = StandInServer.folder(name);
        // The entrance world must be set before the run starts, so it is written into the config
        // file of the folder.
        StandInServer.set(folder, "DungeonConfig", "Dungeon-Entrance-World", "default");
        return folder;
    }

    @Test
    void aPartyOfTwoDefeatsTheBossAndIsRewardedByShare() {
        Path folder = entrance("dungeon-run");
        // With kill drops switched off, every spirit stone a player carries comes from the dungeon
        // reward, which keeps the counts exact.
        StandInServer.set(folder, "DwellingConfig", "SpiritStone-Kill-Drop-Chance", 0.0);
        LiveServer server = new LiveServer(folder);
        List<String> party = server.send(":join Alice op", ":join Bob", ":as Alice", "/cultivation party invite Bob",
                ":as Bob", "/cultivation party accept Alice", "/cultivation party", ":as Alice", "/cultivation dungeon enter");
        assertPrinted(party, "[to Bob] Party of Alice (2 members):");
        assertPrinted(party, "[to Bob] You enter the dungeon.");
        // This waits up to five seconds for the boss to appear and takes the last NPC listed.
        String boss = server.idOf("NPCEntity", 5);
        assertPrinted(server.send(":break -12 64 0"), "Cultivation_Foundry_Wall at -12 64 0");
        // Bob deals 100 and Alice 2000; the wait that follows shows the fight has moved to phase
        // 2.
        server.send(":as Bob", ":hit " + boss + " 100", ":as Alice", ":hit " + boss + " 2000");
        assertPrinted(server.send(":wait 1"), "#DungeonHud #StageLabel.TextSpans = Phase 2");
        // Alice's 3900 more brings the total to 6000; the later waits let the run end and send the
        // party back to the default world.
        List<String> end = server.send(":hit " + boss + " 3900", ":wait 1", ":wait 5");
        assertPrinted(end, "[to Alice] The dungeon's master is slain!");
        assertPrinted(end, "to world default from dungeon-cultivation-sunkenfoundry-");
        // Quitting makes the server save the players, whose files are read below.
        server.quit();

        // Shares of 5900 and 100 damage fall in the 500 and 50 tiers of "50:15,200:40,500:80".
        assertEquals(80, LiveServer.carried(LiveServer.player(folder, "Alice"), "Cultivation_SpiritStone"));
        assertEquals(15, LiveServer.carried(LiveServer.player(folder, "Bob"), "Cultivation_SpiritStone"));
        // No reward is left pending, so both shares were delivered into the inventories.
        assertEquals(0, LiveServer.data(folder, "DungeonRewardData").getAsJsonArray("PendingRewards").size());
    }

    @Test
    void entryNeedsALeaderWithHisPartyAtTheEntranceAndNoRunUnderWay() {
        Path folder = entrance("dungeon-entry");
        // Alice tries alone, then with Bob, then with Bob teleported far off, then with Bob back
        // beside the entrance, and finally once more after the run has started.
        List<String> out = StandInServer.run(folder, ":join Alice op", ":join Bob", ":as Alice", "/cultivation dungeon enter",
                "/cultivation party invite Bob", ":as Bob", "/cultivation party accept Alice", "/cultivation dungeon enter",
                ":tp 100 64 100", ":as Alice", "/cultivation dungeon enter",
                ":as Bob", ":tp 2 64 2", ":as Alice", "/cultivation dungeon enter", ":wait 1", "/cultivation dungeon enter");
        assertEquals(List.of("You must be in a party.", "You invite Bob to your party.", "Bob joins the party.",
                "A party member is too far away.", "You enter the dungeon.", "Your party is already in a dungeon."),
                // The boss appears on the dungeon's own clock, whenever its first tick comes; the wait lets Alice arrive in it.
                StandInServer.told(out, "Alice").stream().filter(line -> !line.equals("The dungeon's master appears!")).toList());
        // Bob's own attempt to enter is refused because Alice leads the party.
        assertPrinted(StandInServer.told(out, "Bob"), "Only the party leader can enter.");
    }
}
