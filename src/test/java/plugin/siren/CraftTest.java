package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.StandInServer.assertPrinted;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** Forging at a placed anchor and inscribing talismans at a placed desk. */
class CraftTest {

    private static JsonObject player(Path folder, String name) throws Exception {
        // The UUID comes from "OfflinePlayer:" plus the name, the key the server's save file is
        // named by; if no such file exists, readString throws and the test fails.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return JsonParser.parseString(Files.readString(folder.resolve("universe/players/" + uuid + ".json"))).getAsJsonObject();
    }

    private static JsonObject hotbar(JsonObject player) {
        // The hotbar's slots sit two "Items" levels down, keyed "0", "1" and so on, with empty
        // slots absent, so size() counts only the filled ones.
        return player.getAsJsonObject("InventoryHotbar").getAsJsonObject("Items").getAsJsonObject("Items");
    }

    @Test
    void aHeldBladeIsForgedBesideTheAnchorWithQiAndMaterialsAndACancelGivesItBack() throws Exception {
        Path folder = StandInServer.folder("craft-forge");
        // A one-second ritual finishes inside the later 2.5-second wait, and zero failure chances
        // keep the result from resting on a roll.
        StandInServer.set(folder, "ForgingConfig", "Forge-Ritual-Duration-Seconds", 1);
        StandInServer.set(folder, "ForgingConfig", "Forge-Base-Failure-Chance", 0);
        StandInServer.set(folder, "ForgingConfig", "Forge-Min-Failure-Chance", 0);
        // Each combine meets the next missing requirement in turn: no weapon held, no anchor, too
        // little Qi, too few materials, and standing too far away. After the teleport back, the
        // forge starts and completes. A second forge is then started and cancelled, and a second
        // cancel finds nothing running.
        List<String> out = StandInServer.run(folder, ":join Alice op",
                "/cultivation forge combine",
                ":give Cultivation_Weapon_SpiritForgedBlade", "/cultivation forge combine",
                ":slot 1", ":give Cultivation_ForgeAnchorFlag", ":use Cultivation_PlaceForgeAnchor", ":slot 0",
                "/cultivation forge combine",
                "/cultivation admin setqi 100", "/cultivation forge combine",
                ":give Cultivation_ForgingMaterial_Common 5",
                ":tp 20 64 0", "/cultivation forge combine", ":tp 0 64 0",
                "/cultivation forge combine", ":wait 2.5",
                "/cultivation forge combine", "/cultivation forge cancel", "/cultivation forge cancel");
        assertPrinted(out, "Hold a weapon or armour piece that can be forged.");
        assertPrinted(out, "You have no forge anchor. Place one first.");
        assertPrinted(out, "Forge anchor placed.");
        assertPrinted(out, "Forging needs 20 Qi.");
        assertPrinted(out, "Forging needs 2 materials.");
        assertPrinted(out, "Stand beside your forge anchor to forge.");
        assertPrinted(out, "Forged to I with");
        assertPrinted(out, "The forging is abandoned.");
        assertPrinted(out, "You are not forging anything.");

        JsonObject hotbar = hotbar(player(folder, "Alice"));
        JsonObject blade = hotbar.getAsJsonObject("0");
        assertEquals("Cultivation_Weapon_SpiritForgedBlade", blade.get("Id").getAsString());
        assertEquals(1, blade.getAsJsonObject("Metadata").getAsJsonObject("Forging").get("Tier").getAsInt());
        // two materials for the forging, two more spent on the cancelled one
        assertEquals(1, hotbar.getAsJsonObject("1").get("Quantity").getAsInt());
        // The saved anchor record names the default world.
        assertTrue(Files.readString(folder.resolve("mods/Siren_Cultivation/ForgeAnchorsData.json")).contains("\"World\": \"default\""));
    }

    @Test
    void aTalismanIsInscribedAtTheDeskInTheNamedElement() throws Exception {
        Path folder = StandInServer.folder("craft-talisman");
        // A one-second inscription and zero failure chances make the final attempt finish inside
        // the 2.5-second wait with a known outcome.
        StandInServer.set(folder, "TalismanConfig", "Inscribe-Duration-Seconds", 1);
        StandInServer.set(folder, "TalismanConfig", "Inscribe-Base-Failure-Chance", 0);
        StandInServer.set(folder, "TalismanConfig", "Inscribe-Min-Failure-Chance", 0);
        // The inscribe commands fail in order: no desk, unknown talisman, missing element, unknown
        // element, too little Qi, too little paper. With 6 paper given, the first inscription uses
        // 3 and is cancelled, and the second uses the other 3.
        List<String> out = StandInServer.run(folder, ":join Alice op",
                "/cultivation talisman inscribe explosive fire",
                ":give Cultivation_TalismanDeskFlag", ":use Cultivation_PlaceTalismanDesk",
                "/cultivation talisman inscribe bogus fire",
                "/cultivation talisman inscribe explosive",
                "/cultivation talisman inscribe explosive mud",
                "/cultivation talisman inscribe explosive fire",
                "/cultivation admin setqi 100", "/cultivation talisman inscribe explosive fire",
                ":give Cultivation_TalismanPaper 6",
                "/cultivation talisman inscribe explosive fire", "/cultivation talisman cancel",
                "/cultivation talisman inscribe explosive fire", ":wait 2.5");
        assertPrinted(out, "You have no talisman desk. Place one first.");
        assertPrinted(out, "Talisman desk placed.");
        assertPrinted(out, "No talisman by that name.");
        assertPrinted(out, "This talisman needs an element; name one or choose your Dao first.");
        assertPrinted(out, "No element by that name.");
        assertPrinted(out, "Inscribing needs 20 Qi.");
        assertPrinted(out, "Inscribing needs 3 materials.");
        assertPrinted(out, "You set down the brush; the inscription is abandoned.");
        assertPrinted(out, "Fire talisman.");

        JsonObject alice = player(folder, "Alice");
        JsonObject talisman = hotbar(alice).getAsJsonObject("0");
        assertEquals("Cultivation_Talisman_Explosive", talisman.get("Id").getAsString());
        assertEquals("FIRE", talisman.getAsJsonObject("Metadata").getAsJsonObject("TalismanInscription").get("Element").getAsString());
        // Positive mastery Xp shows that the finished inscription was credited; the full player
        // JSON is the failure message.
        assertTrue(alice.getAsJsonObject("TalismanMastery").get("Xp").getAsFloat() > 0f, alice.toString());
    }

    @Test
    void anInscribedConcealingTalismanUsedInHandHidesItsBearerAndIsSpent() throws Exception {
        Path folder = StandInServer.folder("craft-talisman-use");
        StandInServer.set(folder, "TalismanConfig", "Inscribe-Duration-Seconds", 1);
        StandInServer.set(folder, "TalismanConfig", "Inscribe-Base-Failure-Chance", 0);
        StandInServer.set(folder, "TalismanConfig", "Inscribe-Min-Failure-Chance", 0);
        // Zero jitter takes the random part out of the grade, so the exact concealment message can
        // be asserted.
        StandInServer.set(folder, "TalismanConfig", "Grade-Random-Jitter", 0);
        // Bob joins first and stands near Alice's spot, so the "[sight Bob]" line shows how Alice
        // looks to another player once she is hidden.
        List<String> out = StandInServer.run(folder, ":join Bob", ":tp 3 64 3", ":join Alice op",
                ":give Cultivation_TalismanDeskFlag", ":use Cultivation_PlaceTalismanDesk", "/cultivation admin setqi 100",
                ":give Cultivation_TalismanPaper 3", "/cultivation talisman inscribe concealing wind", ":wait 2.5",
                ":use Cultivation_UseTalisman", ":wait 1.5");
        assertPrinted(out, "[to Alice] You vanish from sight for 30s.");
        assertPrinted(out, "[sight Bob] Alice is hidden");
        // An empty hotbar shows that the three papers were all used and the talisman itself was
        // consumed on use.
        assertEquals(0, hotbar(player(folder, "Alice")).size(), "the talisman's one charge is spent");
    }

    @Test
    void aHeldWeaponIsRefinedTowardAnElementInMeditationOnceTheRealmAndQiAllowIt() throws Exception {
        Path folder = StandInServer.folder("craft-refine");
        // A one-second base duration, no minimum Qi chunk and a 100 success chance let one
        // three-second meditation finish a refinement with a known result.
        StandInServer.set(folder, "RefinementConfig", "Refinement-Base-Duration-Seconds", 1);
        StandInServer.set(folder, "RefinementConfig", "Refinement-Min-Chunk-Qi", 0);
        StandInServer.set(folder, "RefinementConfig", "Refinement-Base-Success-Chance", 100);
        // The first refine is refused for the realm and the second for Qi. After setqi 500, the
        // third is accepted and completes during meditation.
        List<String> out = StandInServer.run(folder, ":join Alice op", "/cultivation refine fire", "/cultivation admin setlevel 12",
                ":give Cultivation_Weapon_SpiritForgedBlade", "/cultivation refine fire", "/cultivation admin setqi 500",
                "/cultivation refine fire", "/cultivation meditate", ":wait 3");
        assertPrinted(out, "[to Alice] Weapon refinement opens at Foundation Establishment.");
        assertPrinted(out, "[to Alice] Refinement needs 200 Qi.");
        assertPrinted(out, "[to Alice] Your weapon is refined with Fire to tier I.");
        JsonObject blade = hotbar(player(folder, "Alice")).getAsJsonObject("0");
        assertEquals(1, blade.getAsJsonObject("Metadata").getAsJsonObject("Refinement").get("Tier").getAsInt(), blade.toString());
    }
}
