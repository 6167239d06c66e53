/*
 * Runs scripted sessions through StandInServer: each test takes a folder, may set config values in
 * it, runs a list of commands and colon-prefixed inputs (join, give, click, wait, hit, and so on),
 * then checks the printed output or the lines told to one player. The tests cover claiming, paying
 * upkeep on and abandoning an abode, its land rules, and beast tides started from their page or by
 * command, including the beacon whose fall ends a tide. Where a test runs twice on one folder, the
 * second run starts from what the first saved, so the order of the runs matters.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.StandInServer.assertNotPrinted;
import static plugin.siren.StandInServer.assertPrinted;
import static plugin.siren.StandInServer.told;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The abode (/cultivation abode claim, its page) and the beast tides that strike it (/tide, its page, the waves). */
class AbodeTideTest {

    @Test
    void anAbodeIsClaimedShownAndAbandonedOnASecondClick() throws IOException {
        Path folder = StandInServer.folder("abode");
        Path data = folder.resolve("mods/Siren_Cultivation/DwellingsData.json");
        // The first deposit is made with an empty hand and is refused; after three spirit stones
        // are given, the second deposit brings the paid upkeep from 0 to 72 hours.
        List<String> out = StandInServer.run(folder, ":join Alice", "/cultivation abode", "/cultivation abode claim",
                "/cultivation abode deposit", ":give Cultivation_SpiritStone 3", "/cultivation abode deposit",
                "/cultivation abode", ":click #AbandonButton", ":quit");
        assertPrinted(out, "#NoAbodeLabel.Visible = true");
        assertPrinted(told(out, "Alice"), "At chunk 0, 0 in default, radius 1 chunks.");
        assertPrinted(told(out, "Alice"), "Upkeep paid for 0 more hours.");
        assertPrinted(told(out, "Alice"), "Hold an upkeep tribute in your hand, such as spirit stones.");
        assertPrinted(told(out, "Alice"), "Upkeep paid for 72 more hours.");
        assertPrinted(out, "#LocationLabel.TextSpans = Chunk 0, 0 in default (radius 1)");
        // The first click only turns the button into a confirmation, so the abode still exists
        // when this session ends.
        assertPrinted(out, "#AbandonButton.Text = Confirm abandon");
        // The saved dwellings file naming the world shows the claim reached disk, which the second
        // run below depends on.
        assertTrue(Files.readString(data).contains("\"default\""));

        // Same folder, so the abode saved above is loaded: two clicks abandon it, the second
        // player can then claim the freed ground, and the first player's new claim on it is
        // refused.
        List<String> again = StandInServer.run(folder, ":join Alice", "/cultivation abode", ":click #AbandonButton",
                ":click #AbandonButton", ":join Bob", "/cultivation abode claim", ":as Alice", "/cultivation abode claim");
        assertPrinted(again, "#StatusLabel.TextSpans = You have abandoned your abode.");
        assertPrinted(told(again, "Bob"), "Your abode");
        assertPrinted(told(again, "Alice"), "Another cultivator already dwells on this ground.");
    }

    @Test
    void theLandRulesOfTheAbodeStoodOnOpenByCommand() {
        Path folder = StandInServer.folder("abode-land");
        // With upkeep off, the claim stands without any tribute.
        StandInServer.set(folder, "DwellingConfig", "Upkeep-Enabled", false);
        List<String> out = StandInServer.run(folder, ":join Alice", "/cultivation abode claim", "/cultivation abode land",
                ":click #RuleList[0] #OutsiderCell #CheckBox true");
        assertPrinted(out, "Abode of Alice");
        assertPrinted(told(out, "Alice"), "Outsiders may now: Break blocks.");

        // The abode claimed while upkeep was off stays once upkeep is on, also after a deposit into it.
        StandInServer.set(folder, "DwellingConfig", "Upkeep-Enabled", true);
        List<String> later = StandInServer.run(folder, ":join Alice", ":give Cultivation_SpiritStone 3",
                "/cultivation abode deposit", "/cultivation abode");
        // Visible false means the abode is still there after upkeep was switched on and a deposit
        // was made.
        assertPrinted(later, "#NoAbodeLabel.Visible = false");
    }

    @Test
    void anAdminTriggersATideOnAnAbodeAndItsWavesRun() {
        Path folder = StandInServer.folder("tide");
        StandInServer.set(folder, "DwellingConfig", "Upkeep-Enabled", false);
        // A minimum realm ordinal of 0 lets a level-1 abode be targeted; a warning of 0.02 minutes
        // is 1.2 seconds, and two waves one second apart fit within the 8-second wait.
        StandInServer.set(folder, "TideConfig", "Tide-Abode-Min-Realm-Ordinal", 0);
        StandInServer.set(folder, "TideConfig", "Tide-Warning-Duration-Minutes", 0.02);
        StandInServer.set(folder, "TideConfig", "Tide-Wave-Spacing-Seconds", 1.0);
        StandInServer.set(folder, "TideConfig", "Tide-Wave-Count", 2);
        StandInServer.set(folder, "CelestialConfig", "Celestial-Check-Interval-Seconds", 1.0);
        // The second player joins without op, so no event is bound to the trigger button on their
        // page; the first player's first trigger comes before any claim and fails, and the later
        // one succeeds.
        List<String> out = StandInServer.run(folder, ":join Bob", "/tide", ":click #TriggerButton", ":join Alice op",
                "/tide", ":click #TriggerButton", "/cultivation abode claim", "/cultivation admin setlevel 1",
                ":click #TriggerButton", ":wait 8",
                ":click #RefreshButton");
        assertNotPrinted(told(out, "Bob"), "summoned");
        assertPrinted(out, "#GroundNoneLabel.Visible = true");
        List<String> alice = told(out, "Alice");
        assertPrinted(alice, "No beast tide could be summoned.");
        assertPrinted(alice, "A beast tide gathers against Alice!");
        assertPrinted(out, "#AssaultList[0] #Phase.TextSpans = Gathering");
        assertPrinted(alice, "The beasts breach Alice!");
        assertPrinted(alice, "The beast tide overran Alice.");
        // After the tide overruns the abode, the page shows a cooldown during which it is safe
        // from tides.
        assertPrinted(out, "#GroundAbodeCooldownLabel.TextSpans = Safe from tides for");
        assertPrinted(out, "[page Bob] error: no event is bound to #TriggerButton");
    }

    @Test
    void anAdminTriggersATideOnANamedAbodeOrSectByCommand() {
        Path folder = StandInServer.folder("tide-command");
        StandInServer.set(folder, "DwellingConfig", "Upkeep-Enabled", false);
        StandInServer.set(folder, "TideConfig", "Tide-Abode-Min-Realm-Ordinal", 0);
        // A sect name that does not exist summons nothing; the abode named after its owner is
        // found.
        List<String> out = StandInServer.run(folder, ":join Alice op", "/cultivation abode claim",
                "/cultivation admin setlevel 1", "/tide trigger sect Nosuch", "/tide trigger abode Alice");
        List<String> alice = told(out, "Alice");
        assertPrinted(alice, "No beast tide could be summoned.");
        assertPrinted(alice, "A beast tide is summoned.");
        assertPrinted(alice, "A beast tide gathers against Alice!");
    }

    @Test
    void blowsOnTheBeaconCountOnceTheWavesComeAndItsFallBeatsTheTideBack() {
        Path folder = StandInServer.folder("tide-beacon");
        StandInServer.set(folder, "DwellingConfig", "Upkeep-Enabled", false);
        StandInServer.set(folder, "TideConfig", "Tide-Abode-Min-Realm-Ordinal", 0);
        StandInServer.set(folder, "TideConfig", "Tide-Warning-Duration-Minutes", 0.02);
        StandInServer.set(folder, "TideConfig", "Tide-Wave-Count", 1);
        // The huge integrity and the 60-second resolution delay keep the tide from ending another
        // way within the waits, so the beacon's fall is what ends it.
        StandInServer.set(folder, "TideConfig", "Tide-Assault-Integrity-Max", 100000);
        StandInServer.set(folder, "TideConfig", "Tide-Resolution-Delay-Seconds", 60);
        StandInServer.set(folder, "CelestialConfig", "Celestial-Check-Interval-Seconds", 1.0);
        // Entity #3 is the beacon the tide raises beside Alice's abode.
        List<String> out = StandInServer.run(folder, ":join Alice op", "/cultivation abode claim", "/cultivation admin setlevel 1",
                "/tide", ":click #TriggerButton", ":wait 1", ":hit #3 100", ":wait 4", ":hit #3 200", ":click #RefreshButton",
                ":hit #3 400", ":wait 2", ":entities");
        // The beacon has 500 health: the 100 blow lands within the 1.2-second gathering and is
        // ignored, the 200 blow leaves 300, and the 400 blow brings it down.
        assertNotPrinted(out, "No entity");
        // The blow while the tide still gathers is not counted.
        assertPrinted(out, "#AssaultList[0] #Beacon.TextSpans = Beacon: 300 / 500");
        assertPrinted(told(out, "Alice"), "The beast tide against Alice is beaten back!");
        // Its beasts are gone with it.
        assertNotPrinted(out.subList(out.indexOf("> :entities"), out.size()), "Cultivation_Corrupted");
    }
}
