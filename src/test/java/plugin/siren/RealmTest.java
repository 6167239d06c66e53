/*
 * Exercises secret realms through scripted server runs. It covers an operator opening, listing and
 * sealing a realm by command, the schedule opening one by itself, and a map fragment that needs a
 * cultivation level and refuses claimed ground. It also covers the depths inside a realm, the
 * dream trial with its configured world and rest period, and kill loot that differs inside an open
 * realm. Each test takes its own server folder and sets config keys on it before running. It then
 * checks the lines a player was told, the echoed output or the data files left behind.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.StandInServer.assertNotPrinted;
import static plugin.siren.StandInServer.assertPrinted;
import static plugin.siren.StandInServer.told;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Secret realms (/cultivation realms, the schedule, map fragments), the depths and the dream trial. */
class RealmTest {

    @Test
    void adminOpensListsAndClosesRealms() {
        Path folder = StandInServer.folder("realms");
        List<String> alice = told(StandInServer.run(folder, ":join Alice op", "/cultivation realms",
                "/cultivation realms open", "/cultivation realms", "/cultivation realms close 5",
                "/cultivation realms close", "/cultivation realms close 1", "/cultivation realms"), "Alice");
        // Before anything opens, the list reports no realm.
        assertEquals("No secret realm is open.", alice.get(0));
        assertPrinted(alice, "A secret realm opens in default at 16, 16!");
        assertPrinted(alice, "1. default at 16, 16 - open, 44 min");
        // With one realm listed, index 5 is out of range and the reply names the valid span, 1 to
        // 1.
        assertPrinted(alice, "Choose a number from 1 to 1.");
        // The bare close lacks its index argument.
        assertPrinted(alice, "Missing argument <index>");
        assertPrinted(alice, "The secret realm at 16, 16 in default is sealed.");
        // Closing index 1 leaves no realm, so the last list matches the first.
        assertEquals("No secret realm is open.", alice.get(alice.size() - 1));
    }

    @Test
    void realmsOpenOnTheirSchedule() {
        Path folder = StandInServer.folder("realm-schedule");
        // Ticking every second with both interval bounds at 0.01 minutes (0.6 seconds) lets a
        // realm open well within ":wait 4".
        StandInServer.set(folder, "SecretRealmConfig", "Realm-Schedule-Tick-Interval-Seconds", 1.0);
        StandInServer.set(folder, "SecretRealmConfig", "Schedule-Interval-Min-Minutes", 0.01);
        StandInServer.set(folder, "SecretRealmConfig", "Schedule-Interval-Max-Minutes", 0.01);
        List<String> out = StandInServer.run(folder, ":join Alice", ":wait 4", "/cultivation realms");
        assertPrinted(told(out, "Alice"), "A secret realm opens in default");
        assertPrinted(told(out, "Alice"), "1. default at ");
    }

    @Test
    void aMapFragmentOpensARealmForOneHighEnough() throws IOException {
        Path folder = StandInServer.folder("realm-fragment");
        // Two fragments are given. The first use is refused below the needed level, the second,
        // after setlevel 8, opens a realm at 0, 0, and the third is refused on that ground.
        List<String> out = StandInServer.run(folder, ":join Alice op", ":give Cultivation_RealmMapFragment 2",
                ":use Cultivation_UseRealmFragment", "/cultivation admin setlevel 8",
                ":use Cultivation_UseRealmFragment", ":use Cultivation_UseRealmFragment");
        List<String> alice = told(out, "Alice");
        assertPrinted(alice, "The fragment needs Foundation Establishment to read.");
        assertPrinted(alice, "The map fragment flares; a secret realm opens at 0, 0.");
        assertPrinted(alice, "This ground is claimed; the fragment cannot open a realm here.");
        assertTrue(Files.readString(folder.resolve("mods/Siren_Cultivation/SecretRealmsData.json")).contains("\"default\""));
        // Only the successful use consumes a fragment, so of the two given one stays in the saved
        // inventory.
        assertTrue(PlayerFiles.read(folder, "Alice").contains("\"Cultivation_RealmMapFragment\""), "one fragment is left");
    }

    @Test
    void leavingMidDepthsEndsTheRun() {
        Path folder = StandInServer.folder("depths-leave");
        // No presence pass turns the cultivator, below the realm's entry floor until the setlevel, out of it meanwhile.
        StandInServer.set(folder, "SecretRealmConfig", "Realm-Presence-Tick-Interval-Seconds", 3600.0);
        // The first depths call comes before any realm exists. After the realm opens and the level
        // is raised the descent starts, and rejoining after :leave is checked below.
        List<String> alice = told(StandInServer.run(folder, ":join Alice op",
                "/cultivation depths", "/cultivation realms open", "/cultivation admin setlevel 12",
                "/cultivation depths", ":leave Alice", ":join Alice op", "/cultivation depths"), "Alice");
        assertPrinted(alice, "Enter a secret realm first.");
        assertPrinted(alice, "You descend into the depths. Survive the waves!");
        assertPrinted(alice, "The depths are sealed to you for");
        // The rejoin must not find the old run still in progress.
        assertNotPrinted(alice, "You are already in the depths.");
    }

    @Test
    void theDreamTrialIsBuiltEnteredHeldAndRested() {
        Path folder = StandInServer.folder("dream-trial");
        List<String> before = told(StandInServer.run(folder, ":join Alice", "/cultivation dreamtrial"), "Alice");
        // With no trial world configured, the command answers with this single line.
        assertEquals(List.of("The dream trial has not been built."), before);

        // Duration 2 s with 1 s pulses and zero drain per pulse means composure never falls, so
        // the trial can pass inside the :wait 4.
        StandInServer.set(folder, "DreamTrialConfig", "DreamTrial-World", "default");
        StandInServer.set(folder, "DreamTrialConfig", "DreamTrial-Duration-Seconds", 2.0);
        StandInServer.set(folder, "DreamTrialConfig", "DreamTrial-Pulse-Interval-Seconds", 1.0);
        StandInServer.set(folder, "DreamTrialConfig", "DreamTrial-Composure-Drain-Per-Pulse", 0.0);
        List<String> out = StandInServer.run(folder, ":join Alice op", "/cultivation dreamtrial",
                "/cultivation admin setlevel 8", "/cultivation dreamtrial", "/cultivation dreamtrial", ":wait 4",
                "/cultivation dreamtrial");
        List<String> alice = told(out, "Alice");
        // Index 1 is not checked. Indexes 2 and 3 answer the two dreamtrial calls made after
        // setlevel 8.
        assertEquals("The dream trial calls for Foundation Establishment.", alice.get(0));
        assertEquals("You sink into the dream trial.", alice.get(2));
        assertEquals("You are already dreaming.", alice.get(3));
        assertPrinted(out, "[title Alice] Dream Trial - ");
        assertPrinted(out, "[title Alice] Trial Passed - Your mind held firm");
        // The call after the pass is refused for the rest period.
        assertPrinted(alice, "Your mind must rest");
    }

    @Test
    void aKillTurnsUpAMapFragmentAnywhereAndABonusManualOnlyInsideAnOpenRealm() {
        Path folder = StandInServer.folder("realm-kill-loot");
        // Both chances at 1 make each drop certain, so the counts below depend only on where each
        // kill happens.
        StandInServer.set(folder, "SecretRealmConfig", "Manual-Bonus-Drop-Chance", 1);
        StandInServer.set(folder, "SecretRealmConfig", "Fragment-Kill-Drop-Chance", 1);
        // No presence pass turns the killer, below the realm's entry floor, out of it before the second kill.
        StandInServer.set(folder, "SecretRealmConfig", "Realm-Presence-Tick-Interval-Seconds", 3600.0);
        // The hits name #2 and #3, the foxes spawned just before them. The first dies before the
        // realm opens, the second after it.
        List<String> out = StandInServer.run(folder, ":join Alice op", ":spawn Fox", ":hit #2 500",
                "/cultivation realms open", ":spawn Fox", ":hit #3 500");
        List<String> told = StandInServer.told(out, "Alice");
        // Fragments drop anywhere, so both kills yield one, while the manual comes from the second
        // kill alone.
        assertEquals(2, told.stream().filter(line -> line.equals("You find a realm map fragment!")).count(), String.join("\n", told));
        assertEquals(1, told.stream().filter(line -> line.equals("Among the spoils of the secret realm lies a technique manual!")).count(),
                String.join("\n", told));
    }
}
