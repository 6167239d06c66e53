package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static plugin.siren.StandInServer.assertPrinted;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The bounty board: contracts listed, taken on its page, fulfilled by kills or deliveries, and paid. */
class BountyTest {

    /**
     * The keys match the saved board's field names; Map.of rejects null values, so an absent
     * target or pill must be passed as "", as the temper and hunt contracts do.
     */
    private static Map<String, Object> bounty(String id, String type, String target, int count, float qi, String pill) {
        return Map.of("Id", id, "Type", type, "TargetKey", target, "TargetCount", count, "RewardQi", qi, "RewardPillEffect", pill);
    }

    /** A folder whose board holds just these contracts and does not rotate during the run. */
    @SafeVarargs
    private static Path board(String name, Map<String, Object>... bounties) {
        Path folder = StandInServer.folder(name);
        StandInServer.set(folder, "BountiesData", "Board", List.of(bounties));
        // With rotation never due, #PostedList[0] keeps pointing at the first contract given here
        // for the whole run.
        StandInServer.set(folder, "BountiesData", "RotationDueMillis", Long.MAX_VALUE);
        return folder;
    }

    @Test
    void aListedHuntIsTakenKilledAndPaid() {
        Path folder = board("bounty-hunt", bounty("h1", "HUNT", "Cultivation_Corrupted_Beast", 1, 50f, ""));
        // LiveServer keeps one server running across send calls, so the beast's id can be read
        // after it spawns and used in a later line.
        LiveServer server = new LiveServer(folder);
        assertPrinted(server.send(":join Alice op", "/bounty list"), "[to Alice] [Hunt] Slay 1 Cultivation_Corrupted_Beast - 50 Qi");
        assertPrinted(server.send("/bounty", ":click #PostedList[0] #AcceptButton"), "[to Alice] Contract accepted.");
        server.send(":spawn Cultivation_Corrupted_Beast");
        // The 1000-point hit must kill the beast for the contract to read 1/1 and become
        // claimable.
        server.send(":hit " + server.idOf("NPCEntity", 0) + " 1000");
        List<String> out = server.send("/bounty contracts", "/bounty", ":click #ContractList[0] #ClaimButton");
        assertPrinted(out, "[to Alice] [Ready to claim] Slay Cultivation_Corrupted_Beast: 1/1 - 50 Qi");
        assertPrinted(out, "[to Alice] Reward claimed.");
        server.quit();

        // After quit, a nonzero ClaimedMillis and a Qi of exactly 50 show that the one reward was
        // recorded and paid.
        JsonObject taken = LiveServer.data(folder, "BountiesData").getAsJsonArray("Acceptances").get(0).getAsJsonObject();
        assertNotEquals(0L, taken.get("ClaimedMillis").getAsLong());
        assertEquals(50f, LiveServer.player(folder, "Alice").getAsJsonObject("Cultivation").get("Qi").getAsFloat());
    }

    @Test
    void contractsAreCappedAndDeliveredOnlyInFull() {
        Path folder = board("bounty-rules",
                bounty("r1", "RETRIEVE", "Cultivation_SpiritHerb", 5, 30f, "mending"),
                bounty("t1", "TEMPER", "", 1, 10f, ""),
                bounty("h1", "HUNT", "Cultivation_Corrupted_Beast", 2, 10f, ""));
        // The third accept hits the cap of two held contracts. The first delivery, with 3 of the 5
        // herbs needed, is refused whole. The second, with 6 carried, succeeds and leaves the
        // contract ready to claim.
        List<String> out = StandInServer.run(folder, ":join Alice op", "/bounty",
                ":click #PostedList[0] #AcceptButton", ":click #PostedList[0] #AcceptButton",
                ":click #PostedList[0] #AcceptButton",
                ":give Cultivation_SpiritHerb 3", ":click #ContractList[0] #DeliverButton",
                ":give Cultivation_SpiritHerb 3", ":click #ContractList[0] #DeliverButton",
                ":click #ContractList[0] #ClaimButton");
        assertEquals(List.of("Contract accepted.", "Contract accepted.", "You hold as many contracts as you may.",
                "You do not carry what it asks for.", "Delivered.", "Reward claimed."),
                StandInServer.told(out, "Alice"));

        JsonObject alice = LiveServer.player(folder, "Alice");
        // One herb is left of the six given, so the delivery took exactly the target count of 5
        // and no more.
        assertEquals(1, LiveServer.carried(alice, "Cultivation_SpiritHerb"));
        assertEquals(1, LiveServer.carried(alice, "Cultivation_MeridianMendingPill"));
        assertEquals(30f, alice.getAsJsonObject("Cultivation").get("Qi").getAsFloat());
    }
}
