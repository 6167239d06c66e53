package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static plugin.siren.StandInServer.assertPrinted;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A wandering rival cultivator: it appears near a player, is challenged by talking to it, and pays when slain. */
class RivalTest {

    @Test
    void aWanderingRivalIsChallengedOnceAndPaysWhenSlain() {
        Path folder = StandInServer.folder("rival");
        // Rivals come at the shortest interval (half a minute at most), right beside the player, with Qi as their only reward.
        StandInServer.set(folder, "RivalConfig", "Rival-Spawn-Interval-Min-Minutes", 0.0);
        StandInServer.set(folder, "RivalConfig", "Rival-Spawn-Interval-Max-Minutes", 0.0);
        StandInServer.set(folder, "RivalConfig", "Rival-Spawn-Anchor-Min-Radius-Chunks", 0);
        StandInServer.set(folder, "RivalConfig", "Rival-Spawn-Anchor-Max-Radius-Chunks", 0);
        StandInServer.set(folder, "RivalConfig", "Rival-Reward-Manual-Chance", 0.0);
        StandInServer.set(folder, "RivalConfig", "Rival-Reward-Material-Chance", 0.0);
        // A LiveServer stays up between sends, so the state from one batch carries into the next.
        LiveServer server = new LiveServer(folder);
        // A rival's body that the rival system did not send is no rival to challenge.
        List<String> spawned = server.send(":join Alice op", ":spawn Cultivation_RivalCultivator");
        // The spawned body's id is the third field of the last line the spawn prints.
        String stray = spawned.get(spawned.size() - 1).split(" ")[2];
        assertPrinted(server.send(":talk " + stray), "[to Alice] This rival will not cross blades with you now.");

        // The real rival is the entity carrying RivalCultivatorComponent.
        String rival = server.idOf("RivalCultivatorComponent", 40);
        // The second talk is refused because the challenge is already running. The blow of 300
        // then slays the rival.
        List<String> talk = server.send(":talk " + rival, ":talk " + rival, ":hit " + rival + " 300");
        assertEquals(List.of("The rival accepts your challenge. Defend yourself!", "This rival will not cross blades with you now."),
                StandInServer.told(talk, "Alice").subList(0, 2));
        assertPrinted(talk, "[to Alice] You defeat the rival and take 150 Qi.");
        // The server quits first, so the player's data is on disk before it is read.
        server.quit();
        // With manual and material rewards at zero chance, the saved Qi is exactly the 150 from
        // the kill.
        assertEquals(150f, LiveServer.player(folder, "Alice").getAsJsonObject("Cultivation").get("Qi").getAsFloat());
    }
}
