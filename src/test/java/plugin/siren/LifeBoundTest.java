/*
 * Checks two features tied to a bound blade. A life-bound item gains levels from its owner's blows
 * and refuses a second bind. A weapon spirit wakes after the set number of kills, takes Qi as
 * nurture, and warns once when its owner is close to death. Both tests let the players leave at
 * the end, then read the blade's metadata from Alice's saved hotbar with `heldMetadata`.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.StandInServer.assertNotPrinted;
import static plugin.siren.StandInServer.told;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Life-bound treasures that grow with their owner's blows, and the weapon spirits that wake in them. */
class LifeBoundTest {

    /** The metadata of the item in a player's first hotbar slot, as saved when they left. */
    private static JsonObject heldMetadata(Path folder, String name) {
        // Slot "0" of the saved hotbar is the one the given blade lands in, since Alice's hotbar
        // starts empty.
        return JsonParser.parseString(PlayerFiles.read(folder, name)).getAsJsonObject().getAsJsonObject("InventoryHotbar")
                .getAsJsonObject("Items").getAsJsonObject("Items").getAsJsonObject("0").getAsJsonObject("Metadata");
    }

    @Test
    void aBladeBoundInHandLevelsWithItsOwnersBlowsUntilItAwakensAndCannotBeBoundAgain() {
        Path folder = StandInServer.folder("lifebound");
        // Level 2 needs 10 experience, and level 3 is set as the highest level.
        StandInServer.set(folder, "LifeBoundConfig", "LifeBound-Base-Xp-Requirement", 10);
        StandInServer.set(folder, "LifeBoundConfig", "LifeBound-Max-Level", 3);
        // Each blow of 30 banks about 15 experience: level 2 at 10, level 3 (the highest) at 15 more.
        List<String> out = StandInServer.run(folder, ":join Alice op", ":join Bob op", ":as Alice",
                "/cultivation lifebound bind", ":give Cultivation_Weapon_SpiritForgedBlade", "/cultivation lifebound bind",
                ":hit Bob 30", "/cultivation lifebound bind", ":hit Bob 30");
        List<String> alice = told(out, "Alice");
        assertTrue(alice.contains("Your life-bound item reaches level 2."), String.join("\n", out));
        // A second bind would have started the blade again at level 1, short of awakening.
        assertEquals("Your life-bound item awakens!", alice.getLast(), String.join("\n", out));
        // No error is printed at any point in the run.
        assertNotPrinted(out, "[error]");
        JsonObject bound = heldMetadata(folder, "Alice").getAsJsonObject("LifeBound");
        // The owner is stored as the UUID derived from the offline player name, the same id used
        // for player files.
        assertEquals(UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8)).toString(),
                bound.get("Owner").getAsString());
        assertEquals(3, bound.get("Level").getAsInt());
        // At the highest level no experience is kept.
        assertEquals(0f, bound.get("Xp").getAsFloat());
    }

    @Test
    void aSpiritWakesAfterItsOwnersKillsIsNurturedWithQiOnceACooldownAndWarnsNearDeath() {
        Path folder = StandInServer.folder("weapon-spirit");
        // Tier 0 lets a freshly given blade awaken, 2 kills are needed, and each point of Qi gives
        // one point of experience.
        StandInServer.set(folder, "WeaponSpiritConfig", "WeaponSpirit-Awaken-Required-Refinement-Tier", 0);
        StandInServer.set(folder, "WeaponSpiritConfig", "WeaponSpirit-Awaken-Required-Kills", 2);
        StandInServer.set(folder, "WeaponSpiritConfig", "WeaponSpirit-Nurture-Qi-To-Xp-Rate", 1);
        // Bob is killed, respawns and is killed again; Alice then nurtures twice, and Carol's
        // blows of 85 and 1 bring Alice near death twice.
        List<String> out = StandInServer.run(folder, ":join Alice op", ":join Bob op", ":join Carol",
                ":as Alice", ":give Cultivation_Weapon_SpiritForgedBlade", "/cultivation spirit nurture 100",
                "/cultivation lifebound bind", ":hit Bob 1000", ":as Bob", ":respawn", ":as Alice", ":hit Bob 1000",
                "/cultivation admin setqi 1000", "/cultivation spirit nurture 500", "/cultivation spirit nurture 100",
                ":as Carol", ":hit Alice 85", ":hit Alice 1");
        String awake = "[to Alice] [Weapon Spirit] \"...Who wields me? I am awake.\"";
        // The first kill only starts the count; the second wakes the spirit.
        assertTrue(out.indexOf(awake) > out.lastIndexOf("> :hit Bob 1000"), String.join("\n", out));
        // The awakening line appears exactly once, even though Alice kills twice.
        assertEquals(1, out.stream().filter(awake::equals).count());
        // 500 offered, 400 (the most per use) taken: 400 experience lifts the spirit past the 300 of level 1.
        List<String> alice = told(out, "Alice");
        assertTrue(alice.contains("[Weapon Spirit] \"I grow stronger with you. Level 2.\""), String.join("\n", out));
        // The warning is given only once, although both of Carol's blows leave Alice close to
        // death.
        assertEquals(1, alice.stream().filter(line -> line.contains("Do not fall here, master!")).count(), String.join("\n", out));

        JsonObject spirit = heldMetadata(folder, "Alice").getAsJsonObject("WeaponSpirit");
        assertEquals(2, spirit.get("Kills").getAsInt());
        assertEquals(2, spirit.get("Level").getAsInt());
        // 400 experience less the 300 needed for level 1 leaves 100.
        assertEquals(100f, spirit.get("Xp").getAsFloat());
        // Only the 400 was taken: the nurture before binding and the one inside the cooldown added
        // nothing.
        assertEquals(400f, spirit.get("NurtureTotal").getAsFloat());
        JsonObject cultivation = JsonParser.parseString(PlayerFiles.read(folder, "Alice")).getAsJsonObject().getAsJsonObject("Cultivation");
        // Of the 1000 Qi that was set, the 400 taken leaves 600.
        assertEquals(600f, cultivation.get("Qi").getAsFloat());
    }
}
