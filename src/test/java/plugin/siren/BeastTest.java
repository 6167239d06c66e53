/*
 * Tests the spirit beast commands end to end on a server process driven line by line, so later
 * lines can refer to entities by the network ids that earlier lines printed. run() does the
 * driving and records ids from spawn and entity-listing lines, and tamingFolder() makes taming
 * certain. player() and hotbarSlot() read the saved player file after the server has quit. Each
 * test chains many commands through one run, then checks the chat lines and the saved SpiritBeast
 * data.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.StandInServer.assertNotPrinted;
import static plugin.siren.StandInServer.assertPrinted;
import static plugin.siren.StandInServer.told;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Spirit beasts from the console: taming, summoning, feeding, mounting, evolving, expeditions, breeding, release. */
class BeastTest {

    /**
     * Captures the role and network id from a spawn line such as "[spawn] Fox #12".
     */
    private static final Pattern SPAWNED = Pattern.compile("\\[spawn] (\\S+) (#\\d+)");
    /**
     * Captures the id and role from an :entities line such as "[entity] #12 Fox ..."; the groups
     * come in the other order from SPAWNED.
     */
    private static final Pattern LISTED = Pattern.compile("\\[entity] (#\\d+) (\\S+) .*");

    /**
     * Runs the lines as {@link StandInServer#run} does, one at a time, so that "{Role}" in a line can stand
     * for the entity the last ":spawn Role" made, or the last ":entities" listed (network ids are not known before the run).
     */
    static List<String> run(Path folder, String... lines) throws Exception {
        // Starts the server script on the folder with stderr merged into stdout, so error lines
        // land in the same output list the assertions read.
        Process process = new ProcessBuilder("stubs/run-server", folder.toString()).redirectErrorStream(true).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        Writer console = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
        List<String> output = new ArrayList<>();
        Map<String, String> spawned = new HashMap<>();
        for (String line : lines) {
            // Placeholders are replaced with the ids known when this line is sent; a {Role} not
            // yet seen passes through unchanged.
            for (Map.Entry<String, String> entity : spawned.entrySet()) line = line.replace("{" + entity.getKey() + "}", entity.getValue());
            // ":wait 0" follows each line as a marker; its echo tells the reader that every line
            // this command printed has arrived.
            console.write(line + "\n:wait 0\n");
            console.flush();
            // Reads until the marker's echo, which is left out of the output, or until the stream
            // ends. The next line is sent only after this, so any id it needs is already in the
            // map.
            for (String got = in.readLine(); got != null && !got.equals("> :wait 0"); got = in.readLine()) {
                output.add(got);
                Matcher matcher = SPAWNED.matcher(got);
                if (matcher.matches()) spawned.put(matcher.group(1), matcher.group(2));
                Matcher listed = LISTED.matcher(got);
                // A listing overwrites a spawn entry for the same role; when several listed
                // entities share a role, the one listed last wins.
                if (listed.matches()) spawned.put(listed.group(2), listed.group(1));
            }
        }
        // Quitting and closing the console lets the server exit; lines printed while it shuts down
        // are then drained into the output.
        console.write(":quit\n");
        console.close();
        in.lines().forEach(output::add);
        // The && calls exitValue only once the process has exited within 60 seconds, since it
        // throws otherwise. The collected output becomes the failure message.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0, String.join("\n", output));
        return output;
    }

    /** A folder whose taming always succeeds once the tamer has a realm (Tame-Chance-Max 1). */
    static Path tamingFolder(String name) {
        Path folder = StandInServer.folder(name);
        // BeastCombatTest also starts each of its tests from such a folder.
        StandInServer.set(folder, "BeastConfig", "Tame-Chance-Bonus-Per-Realm", 1);
        StandInServer.set(folder, "BeastConfig", "Tame-Chance-Max", 1);
        return folder;
    }

    private static JsonObject player(Path folder, String name) throws Exception {
        // An offline player's UUID is name-based (MD5 of "OfflinePlayer:" plus the name), so the
        // same name always finds the same file under universe/players.
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        return JsonParser.parseString(Files.readString(folder.resolve("universe/players/" + uuid + ".json"))).getAsJsonObject();
    }

    private static JsonObject hotbarSlot(JsonObject player, int slot) {
        // Walks InventoryHotbar, Items, Items down to the slot number used as a key. An empty slot
        // has no entry and yields null, so callers then fail on it.
        return player.getAsJsonObject("InventoryHotbar").getAsJsonObject("Items").getAsJsonObject("Items").getAsJsonObject(String.valueOf(slot));
    }

    @Test
    void tamingNeedsAWeakenedBeastOfTheTamersRealmAndSpendsTheTalismanOnlyOnABinding() throws Exception {
        Path folder = tamingFolder("beast-tame");
        // Alice holds three talismans and first tries each failing case: no beast yet, a player as
        // target, an unweakened Fox, and a Black Wolf above her realm at level 0. After level 5
        // the Fox binds, and the Wolf is refused because she already keeps one beast.
        List<String> out = run(folder, ":join Alice op", ":join Bob", ":as Alice",
                ":spawn Fox", ":spawn Wolf_Black", ":give Cultivation_BeastTamingTalisman 3",
                "/cultivation beast summon",
                ":use Cultivation_TameBeast Bob",
                ":use Cultivation_TameBeast {Fox}",
                ":hit {Fox} 80", ":hit {Wolf_Black} 80",
                ":use Cultivation_TameBeast {Wolf_Black}",
                "/cultivation admin setlevel 5",
                ":use Cultivation_TameBeast {Fox}",
                ":use Cultivation_TameBeast {Wolf_Black}");
        List<String> alice = told(out, "Alice");
        assertTrue(alice.contains("You keep no spirit beast."), String.join("\n", out));
        assertTrue(alice.contains("That creature cannot be tamed."), String.join("\n", out));
        assertPrinted(out, "Weaken it first, to 30% health or less.");
        assertPrinted(out, "Your cultivation is too low to bind the Black Wolf.");
        assertPrinted(out, "The Fox submits and is bound to you!");
        assertPrinted(out, "You already keep Fox.");
        assertEquals("Fox", player(folder, "Alice").getAsJsonObject("SpiritBeast").get("SpeciesRoleId").getAsString());
        // Three talismans less one: of the five uses tried, only the successful binding spent a
        // talisman.
        assertEquals(2, hotbarSlot(player(folder, "Alice"), 0).get("Quantity").getAsInt());
    }

    @Test
    void aTamedBeastIsFedSummonedRiddenDismissedAndReleasedOnlyWithConfirm() throws Exception {
        Path folder = tamingFolder("beast-life");
        // A huge XP yield per Qi item point lets one spirit stone push the beast several realms in
        // a single feed.
        StandInServer.set(folder, "BeastConfig", "Beast-Xp-Per-Qi-Item-Point", 100000);
        List<String> out = run(folder, ":join Alice op",
                ":spawn Tiger_Sabertooth", ":hit {Tiger_Sabertooth} 80", "/cultivation admin setlevel 16",
                ":give Cultivation_BeastTamingTalisman", ":use Cultivation_TameBeast {Tiger_Sabertooth}",
                "/cultivation beast feed",
                "/cultivation beast mount",
                ":give Cultivation_SpiritStone", "/cultivation beast feed",
                "/cultivation beast summon", ":entities",
                "/cultivation beast mount", ":entities",
                "/cultivation beast dismiss", ":entities",
                "/cultivation beast release",
                "/cultivation beast",
                "/cultivation beast release confirm",
                "/cultivation beast");
        assertPrinted(out, "Hold food in your hand to feed your beast.");
        // The first feed, with nothing in hand, and the first mount, before any feed, both fail.
        // The stone fed afterwards lifts the tiger to Nascent Soul, past the Golden Core that
        // mounting needs.
        assertPrinted(out, "Sabertooth Tiger must reach Golden Core Formation before it can carry you.");
        assertPrinted(out, "Sabertooth Tiger advances to Nascent Soul, Peak Stage!");
        assertPrinted(out, "Sabertooth Tiger answers your call.");
        assertPrinted(out, "Sabertooth Tiger lowers itself for you to ride.");
        assertPrinted(out, "Sabertooth Tiger returns to its spirit space.");
        // the summoned beast, then the mount in its place, each owned; none after the dismissal
        List<String> owned = out.stream().filter(line -> line.startsWith("[entity]") && line.contains("BeastOwnerComponent")).toList();
        assertEquals(2, owned.size(), String.join("\n", out));
        // A bare release only asks; the confirm form releases, after which the beast report says
        // none is kept.
        assertPrinted(out, "Release Sabertooth Tiger (Nascent Soul) forever?");
        assertPrinted(out, "Sabertooth Tiger is released into the wild.");
        List<String> alice = told(out, "Alice");
        assertEquals("You keep no spirit beast.", alice.get(alice.size() - 1));
    }

    @Test
    void aBeastEvolvesInMeditationThenGoesOnAnExpeditionClaimedWhenItIsBack() throws Exception {
        Path folder = tamingFolder("beast-evolve");
        StandInServer.set(folder, "BeastConfig", "Beast-Xp-Per-Qi-Item-Point", 100000);
        // A one-second evolution that always succeeds and needs no chunk Qi, so the 2.5-second
        // wait during meditation is enough to finish it.
        StandInServer.set(folder, "BeastConfig", "Evolution-Duration-Seconds", 1);
        StandInServer.set(folder, "BeastConfig", "Evolution-Base-Success-Chance", 1);
        StandInServer.set(folder, "BeastConfig", "Evolution-Min-Chunk-Qi", 0);
        List<String> out = run(folder, ":join Alice op",
                ":spawn Wolf_Black", ":hit {Wolf_Black} 80", "/cultivation admin setlevel 20",
                ":give Cultivation_BeastTamingTalisman", ":use Cultivation_TameBeast {Wolf_Black}",
                "/cultivation beast evolve",
                ":give Cultivation_SpiritStone", "/cultivation beast feed",
                "/cultivation beast evolve",
                "/cultivation admin setqi 5000", "/cultivation beast evolve",
                "/cultivation meditate", ":wait 2.5",
                "/cultivation beast expedition send nowhere",
                "/cultivation beast expedition send hunt",
                "/cultivation beast summon",
                "/cultivation beast expedition claim");
        assertPrinted(out, "Black Wolf must reach Golden Core Formation before it can evolve.");
        // Evolving first needs the Golden Core realm, reached through the fed stone, and then 800
        // Qi, met by setqi 5000.
        assertPrinted(out, "Evolution needs 800 Qi.");
        assertPrinted(out, "Black Wolf begins to evolve into Emberwulf: 100% chance, 1s.");
        assertPrinted(out, "Your Black Wolf evolves into Emberwulf!");
        // The name nowhere is refused with the list of valid ids, while hunt is accepted and
        // starts the Hunt expedition.
        assertPrinted(out, "Unknown expedition. Choose one of: forage_misty_vale, hunt_the_ridge, delve_old_cavern");
        assertPrinted(out, "Emberwulf sets out on a Hunt expedition for 4 hours.");
        // Summoning and claiming while the beast is away both report the time left, one minute
        // under the four hours because some time has passed.
        assertPrinted(out, "Your beast is on a Hunt expedition: returns in 3h 59m.");
        assertPrinted(out, "The Hunt expedition returns in 3h 59m.");
        JsonObject beast = player(folder, "Alice").getAsJsonObject("SpiritBeast");
        assertEquals("Emberwulf", beast.get("SpeciesRoleId").getAsString());
        assertEquals(1, beast.get("Evolutions").getAsInt());

        // The expedition comes back: its end is moved into the past, as four hours would.
        Path data = folder.resolve("mods/Siren_Cultivation/ExpeditionsData.json");
        // Zeroes every EndMillis so the expedition counts as over; the regex expects exactly one
        // space after the colon, as the file is written.
        Files.writeString(data, Files.readString(data).replaceAll("\"EndMillis\": \\d+", "\"EndMillis\": 0"));
        // A second server run on the same folder, so the expedition state is read back from the
        // data file.
        out = run(folder, ":join Alice op",
                "/cultivation beast expedition claim", "/cultivation beast expedition claim");
        assertPrinted(out, "Emberwulf returns from the Hunt expedition with 12 Cultivation_DivineCore");
        assertPrinted(out, "All spoils of the expedition are yours.");
        // The first claim delivers the spoils, the second finds no expedition left, and afterwards
        // the data file's list is empty.
        assertPrinted(out, "Your beast is not on an expedition.");
        assertEquals("Cultivation_DivineCore", hotbarSlot(player(folder, "Alice"), 0).get("Id").getAsString());
        assertTrue(Files.readString(data).contains("\"Expeditions\": []"), Files.readString(data));
    }

    @Test
    void twoBeastsBreedOnAnAcceptedOfferAtASharedPenAndTheOffererHatchesTheEgg() throws Exception {
        Path folder = tamingFolder("beast-breed");
        StandInServer.set(folder, "BreedingConfig", "Breeding-Ritual-Duration-Seconds", 2);
        // A two-second ritual and zero-hour incubation let the egg be laid and hatched within the
        // same run.
        StandInServer.set(folder, "BreedingConfig", "Incubation-Hours-Min", 0);
        StandInServer.set(folder, "BreedingConfig", "Incubation-Hours-Max", 0);
        // Alice keeps a Fox and Bob a Black Wolf. Offers are accepted by the wrong player,
        // declined, accepted again after the decline, accepted without a pen, and finally accepted
        // with a pen placed. Alice then hatches twice: once while still keeping the Fox, and once
        // after releasing it.
        List<String> out = run(folder, ":join Alice op", ":join Bob op", ":join Carol op",
                ":as Alice", ":spawn Fox", ":spawn Wolf_Black", ":hit {Fox} 80", ":hit {Wolf_Black} 80",
                "/cultivation admin setlevel 5", "/cultivation admin setqi 500",
                ":give Cultivation_BeastTamingTalisman", ":use Cultivation_TameBeast {Fox}",
                ":as Bob", "/cultivation admin setlevel 5", "/cultivation admin setqi 500",
                ":give Cultivation_BeastTamingTalisman", ":use Cultivation_TameBeast {Wolf_Black}",
                ":as Alice", "/cultivation beast breed offer Bob",
                ":as Carol", "/cultivation beast breed accept Alice",
                ":as Bob", "/cultivation beast breed decline Alice", "/cultivation beast breed accept Alice",
                ":wait 3", ":as Alice", "/cultivation beast breed offer Bob",
                ":as Bob", "/cultivation beast breed accept Alice", "/cultivation beast breed cancel",
                ":wait 3", ":as Alice", ":give Cultivation_BeastPenFlag", ":use Cultivation_PlaceBeastPen",
                "/cultivation beast breed offer Bob",
                ":as Bob", "/cultivation beast breed accept Alice", ":wait 3.5",
                ":as Alice", ":use Cultivation_HatchBeastEgg",
                "/cultivation beast release confirm", ":use Cultivation_HatchBeastEgg");
        assertTrue(told(out, "Carol").contains("No breeding offer awaits you from that player."), String.join("\n", out));
        assertTrue(told(out, "Bob").contains("You decline Alice's offer."), String.join("\n", out));
        assertTrue(told(out, "Alice").contains("Bob declined your breeding offer."), String.join("\n", out));
        // The decline used up Alice's first offer, so Bob's next accept finds none.
        assertTrue(told(out, "Bob").contains("No breeding offer awaits you from that player."), String.join("\n", out));
        // The second offer is accepted before any pen exists, so the ritual does not start and
        // Bob's cancel finds no breeding.
        assertTrue(told(out, "Bob").contains("Both beasts must be near the same beast pen."), String.join("\n", out));
        assertTrue(told(out, "Bob").contains("Your beast is not breeding."), String.join("\n", out));
        assertPrinted(out, "The breeding with Bob bore an egg.");
        assertTrue(told(out, "Bob").contains("The breeding with Alice is complete; the egg went to them."), String.join("\n", out));
        assertNotPrinted(out, "was interrupted");
        // The first hatch is refused while Alice still keeps her Fox; after the release the second
        // hatches.
        assertPrinted(out, "You already keep Fox.");
        assertPrinted(out, "The egg hatches!");
        JsonObject alice = player(folder, "Alice");
        // Alice keeps a beast again, and no egg is left in her hotbar.
        assertTrue(!alice.getAsJsonObject("SpiritBeast").get("SpeciesRoleId").getAsString().isEmpty(), alice.toString());
        assertTrue(!alice.getAsJsonObject("InventoryHotbar").toString().contains("Cultivation_SpiritBeastEgg"), alice.toString());
    }
}
