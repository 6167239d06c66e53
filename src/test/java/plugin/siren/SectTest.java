package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.StandInServer.assertNotPrinted;
import static plugin.siren.StandInServer.assertPrinted;
import static plugin.siren.StandInServer.told;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class SectTest {

    /** Both players found a sect; Alice's hall is raised in chunk 0, 0 where she stands. */
    private static final String[] TWO_SECTS_ALICE_HALL = {
            ":join Alice", ":join Bob", ":wait 1.5",
            ":as Bob", "/sect create Crimson CRM",
            ":as Alice", "/sect create Azure AZS", "/sect", ":click #ClaimHallButton", ":close",
            ":place Rock_Stone 2 60 2", ":place Rock_Stone 3 60 3"};

    /**
     * A minimum vein tier of 0 lets a hall be claimed on whatever chunk the player stands in.
     */
    private static Path hallFolder(String name) {
        Path folder = StandInServer.folder(name);
        StandInServer.set(folder, "SectConfig", "Sect-Hall-Min-Vein-Tier", 0);
        return folder;
    }

    /** What a player was told, without the territory crossings (they come on the territory system's own clock). */
    private static List<String> toldPlain(List<String> out, String player) {
        // Drops any line containing " the lands of ", so that the order of the other messages is
        // stable.
        return told(out, player).stream().filter(line -> !line.contains(" the lands of ")).toList();
    }

    /**
     * Copies the setup first and the test's own lines after it into one array for a single run.
     */
    private static List<String> run(Path folder, String[] setup, String... lines) {
        String[] all = new String[setup.length + lines.length];
        System.arraycopy(setup, 0, all, 0, setup.length);
        System.arraycopy(lines, 0, all, setup.length, lines.length);
        return StandInServer.run(folder, all);
    }

    @Test
    void foundingRefusesTakenNamesAndBadAbbreviations() throws Exception {
        Path folder = StandInServer.folder("sect-found");
        // Bob tries a name that differs only in case, two abbreviations that are refused, and
        // Alice's abbreviation in lower case.
        List<String> out = StandInServer.run(folder, ":join Alice", ":join Bob",
                ":as Alice", "/sect create Azure AZS",
                ":as Bob", "/sect create azure BBB", "/sect create Crimson CR", "/sect create Crimson azs",
                "/sect create Crimson CRM", "/sect abbr X", "/sect abbr CRIM", "/sect info");
        assertTrue(told(out, "Alice").contains("You found the Azure sect."), String.join("\n", out));
        // "azure" and "azs" count as taken, so names and abbreviations clash regardless of case.
        // Abbreviations of one or two letters are refused, while CRM and CRIM are accepted.
        assertEquals(List.of("That name is taken.", "That abbreviation is not allowed.", "That abbreviation is taken.",
                "You found the Crimson sect.", "That abbreviation is not allowed.", "The sect's abbreviation is now CRIM.",
                "Crimson [CRIM]", "Members (1/12): Bob ★"), told(out, "Bob").subList(0, 8));
        // The saved sects file must hold Azure's name and Crimson's renamed abbreviation.
        String data = Files.readString(folder.resolve("mods/Siren_Cultivation/SectsData.json"));
        assertTrue(data.contains("\"Name\": \"Azure\"") && data.contains("\"Abbreviation\": \"CRIM\""), data);
    }

    @Test
    void donationsMissionsAndThePavilionTradeInContribution() {
        Path folder = StandInServer.folder("sect-contribution");
        // Each stone donated gives 5 contribution, so 4 stones give 20. The pill offer costs 15
        // and the right costs 5, which leaves 0, so the second right is refused. The 3 pavilion
        // stones then go to the stone mission, Rock_Stone to it is refused, and a stack of 20 in
        // slot 1 completes it.
        List<String> out = StandInServer.run(folder, ":join Alice", "/sect donate", "/sect create Azure AZS",
                "/sect donate", ":give Cultivation_SpiritStone 4", "/sect donate",
                "/sect pavilion additem pill Cultivation_SpiritStone 3 15 outer", "/sect pavilion addright right 5 outer",
                "/sect pavilion buy pill", "/sect pavilion buy right", "/sect pavilion buy right",
                "/sect pavilion remove right", "/sect pavilion buy right",
                "/sect mission deposit gather_spirit_stones", ":give Rock_Stone 2",
                "/sect mission deposit gather_spirit_stones", "/sect mission deposit slay_spirit_beasts",
                ":slot 1", ":give Cultivation_SpiritStone 20", "/sect mission deposit gather_spirit_stones",
                "/sect mission list", "/sect pavilion list");
        assertEquals(List.of("You are not in a sect.", "You found the Azure sect.", "Hold spirit stones to donate.",
                "You donate 4 spirit stones: +20 contribution (now 20).", "Offer pill saved.", "Offer right saved.",
                "Bought 3 items for 15 contribution (5 left).", "You gain the right.", "You lack the contribution.",
                "Offer removed.", "No such offer.",
                "You deposit 3 items for Gather spirit stones.", "That is not the item the mission asks for.",
                "That mission takes no deposits.",
                // The pavilion's 3 stones and the held 20 fill the 20-stone mission: its 30 contribution is paid.
                "Sect mission complete: Gather spirit stones. +30 contribution.",
                "You deposit 20 items for Gather spirit stones.", "Sect missions:"), told(out, "Alice").subList(0, 17));
        // The completed mission reports its cooldown.
        assertPrinted(out, "[to Alice] Gather spirit stones - ready again in 719 min");
        // Spending took contribution to 0, and the mission's reward of 30 is all she has.
        assertPrinted(out, "[to Alice] Your contribution: 30");
        assertPrinted(out, "[to Alice] [pill] 3 Cultivation_SpiritStone - 15 contribution, rank Outer Disciple");

        // With room for only 2 of the 3 stones the purchase is refused and refunded, and none of it is handed out.
        List<String> full = StandInServer.run(folder, ":join Alice", ":give Rock_Stone 4398", ":give Cultivation_SpiritStone 98",
                "/sect pavilion buy pill", "/sect pavilion list");
        // The second run opens with the full-pack refusal, and her contribution is still 30
        // because it was refunded.
        assertEquals(List.of("Your pack is full.", "Your contribution: 30"), told(full, "Alice").subList(0, 2));
        // Her 98 stones stay as they were, so none of the 3 bought stones were added.
        assertTrue(PlayerFiles.read(folder, "Alice").replaceAll("\\s", "").contains("\"Id\":\"Cultivation_SpiritStone\",\"Quantity\":98}"));
    }

    @Test
    void theHallGuardsItsLandFromOutsidersUntilItsRulesAllow() {
        Path folder = hallFolder("sect-land");
        // ":map" prints the hall's map marker. Bob breaks and places on the hall chunk and places
        // far away at 40, 60, 40; Alice breaks her own stone, then opens the hall rules and lets
        // outsiders break blocks; Bob breaks again.
        List<String> out = run(folder, TWO_SECTS_ALICE_HALL, ":map",
                ":as Bob", ":break 2 60 2", ":place Rock_Stone 4 60 4", ":place Rock_Stone 40 60 40",
                ":as Alice", ":break 3 60 3",
                "/sect", ":click #HallRulesButton", ":click #RuleList[0] #OutsiderCell #CheckBox true", ":close",
                ":as Bob", ":break 2 60 2");
        assertPrinted(out, "marker cultivation_sect_halls_default_0_0 UserC.png at 16.0 0.0 16.0 \"Azure Hall\"");
        // Outsiders are refused on the hall's chunk only; the hall's own sect passes.
        assertEquals(List.of("[block] kept Rock_Stone at 2 60 2", "[block] did not place Rock_Stone at 4 60 4",
                "[block] placed Rock_Stone at 40 60 40", "[block] broke Rock_Stone at 3 60 3",
                "[block] broke Rock_Stone at 2 60 2"),
                out.stream().filter(line -> line.startsWith("[block] ")).toList().subList(2, 7));
        assertTrue(told(out, "Bob").contains("You cannot break blocks on the hall of the Azure sect."), String.join("\n", out));
        assertPrinted(out, "[to Alice] Outsiders may now: Break blocks.");

        // The claim and its rules are saved: after a restart the place is still refused.
        List<String> again = StandInServer.run(folder, ":join Bob", ":place Rock_Stone 4 60 4", "/sect info");
        assertPrinted(again, "[block] did not place Rock_Stone at 4 60 4");
        assertPrinted(again, "[to Bob] Crimson [CRM]");
    }

    @Test
    void inscribingTakesTheHeldManualInsideTheHall() {
        Path folder = hallFolder("sect-inscribe");
        // Inscribing fails without a hall, then when Alice stands at 200, 60, 200 away from it,
        // then when Rock_Stone is selected in slot 1. With the manual in slot 0 it succeeds, and
        // then two more inscriptions follow with her hand empty.
        List<String> out = StandInServer.run(folder, ":join Alice", ":wait 1.5", "/sect create Azure AZS",
                "/sect inscribe", "/sect", ":click #ClaimHallButton", ":close", ":give Cultivation_Manual_CloudStep",
                ":tp 200 60 200", "/sect inscribe", ":tp 5 60 5", ":give Rock_Stone", ":slot 1", "/sect inscribe",
                ":slot 0", "/sect inscribe", "/sect info", "/sect inscribe", "/sect inscribe");
        List<String> alice = toldPlain(out, "Alice");
        // Index 0 is the founding message, so the slice starts at 1.
        assertEquals(List.of("Your sect has no hall.", "The sect hall is raised at chunk 0, 0.", "Stand in your sect hall.",
                "Hold a technique manual.", "Cloud Step is inscribed on the sect hall."), alice.subList(1, 6));
        assertTrue(alice.contains("Hall inscription: Cloud Step"), String.join("\n", out));
        // The manual was used up, so an empty hand wipes the inscription, and then there is nothing to wipe.
        assertEquals(List.of("The hall's inscription is wiped clean.", "Nothing is inscribed on the hall."),
                alice.subList(alice.size() - 2, alice.size()));
    }

    @Test
    void aDeclaredWarIsWonByHoldingTheHall() {
        Path folder = hallFolder("sect-war");
        // Holding the hall for 2 seconds wins the war, well within the 4-second wait.
        StandInServer.set(folder, "WarConfig", "War-Required-Hold-Seconds", 2.0);
        // Alice declares on Crimson before it has a hall. Bob raises Crimson's hall 200 blocks
        // away, then tries his own sect, an unknown one, and Azure twice. He breaks a stone on
        // Azure's hall and stands in it until the war is won.
        List<String> out = run(folder, TWO_SECTS_ALICE_HALL, "/sect war declare Crimson", ":tp 300 60 300",
                ":as Bob", ":tp 200 60 200", ":wait 1.5", "/sect", ":click #ClaimHallButton", ":close",
                "/sect war declare Crimson", "/sect war declare Nowhere", "/sect war declare Azure",
                "/sect war declare Azure", "/sect war status", ":as Alice", "/sect war status",
                ":as Bob", ":break 2 60 2", ":tp 5 60 5", ":wait 4", "/sect info", ":as Alice", "/sect war status");
        // Index 2 follows Alice's founding and hall-raising messages.
        assertEquals("That sect has no hall to besiege.", toldPlain(out, "Alice").get(2));
        List<String> bob = toldPlain(out, "Bob");
        assertEquals(List.of("The sect hall is raised at chunk 6, 6.", "You cannot war on your own sect.", "No such sect.",
                "Your sect has declared war on Azure! Hold their hall to win.", "That sect is already under siege."),
                bob.subList(1, 6));
        // The status line is checked only up to the hold, which starts at 0 of 2 seconds.
        assertTrue(bob.get(6).startsWith("Besieging Azure: hall held 0 of 2s"), String.join("\n", out));
        assertPrinted(out, "[to Alice] Besieged by Crimson");
        // While besieged the defender's hall is open to the attackers.
        assertPrinted(out, "[block] broke Rock_Stone at 2 60 2");
        assertPrinted(out, "[to Bob] You enter the lands of the Azure sect.");
        assertPrinted(out, "[to Bob] Victory! Your sect has taken the hall of Azure.");
        assertPrinted(out, "[to Alice] Defeat. Crimson has taken your hall.");
        assertPrinted(out, "[to Bob] Sect hall at chunk 0, 0 in default");
        // After losing, Azure is shielded from new sieges for about a day.
        assertPrinted(out, "[to Alice] No sect may besiege yours for 23h");
    }

    @Test
    void anInvitedPlayerJoinsAndATournamentNeedsTwoOnline() {
        Path folder = StandInServer.folder("sect-tournament");
        // Alice starts a tournament alone, then Bob tries to join without an invitation. After the
        // invite he joins and tries again; Alice starts, checks the status and starts once more.
        List<String> out = StandInServer.run(folder, ":join Alice", ":join Bob",
                ":as Alice", "/sect create Azure AZS", "/sect tournament start",
                ":as Bob", "/sect join Azure",
                ":as Alice", "/sect", ":click #InviteButton", ":close",
                ":as Bob", "/sect join Azure", "/sect join Azure",
                ":as Alice", "/sect tournament start", "/sect tournament status", "/sect tournament start");
        assertEquals(List.of("You have not been invited.", "Alice invites you to the Azure sect. Accept with /sect join Azure.",
                "You join the Azure sect.", "You are already in a sect."), told(out, "Bob").subList(0, 4));
        List<String> alice = told(out, "Alice");
        // Index 1 is her first failed start, right after the founding message.
        assertEquals("Not enough disciples are online for a tournament.", alice.get(1));
        assertPrinted(out, "[to Bob] A sect tournament begins with 2 contenders!");
        assertPrinted(out, "[to Alice] Tournament round 1: 2 contenders remain.");
        assertPrinted(out, "[to Alice] Your opponent: Bob");
        assertPrinted(out, "[to Alice] A tournament is already under way.");
        assertNotPrinted(out, "[error]");

        // Alice is in another duel when the tournament starts, and Bob leaves before their match: Alice advances.
        List<String> forfeit = told(StandInServer.run(StandInServer.folder("sect-tournament-forfeit"), ":join Alice", ":join Bob",
                ":as Alice", "/sect create Azure AZS", "/sect", ":click #InviteButton", ":close", ":as Bob", "/sect join Azure",
                ":join Carol", ":as Alice", "/cultivation duel challenge Carol", ":as Carol", "/cultivation duel accept Alice",
                ":as Alice", "/sect tournament start", ":leave Bob", ":leave Carol", ":wait 3"), "Alice");
        assertPrinted(forfeit, "Alice advances without a match.");
        assertPrinted(forfeit, "You are the tournament champion!");
    }

    @Test
    void aTournamentStartsByItselfOnceTwoAreOnlineAndADuelPastItsTimeEndsIt() {
        Path folder = StandInServer.folder("sect-tournament-auto");
        // Auto-start is turned on, and a duel ends after 2 seconds.
        StandInServer.set(folder, "TournamentConfig", "Tournament-Auto-Start-Enabled", true);
        StandInServer.set(folder, "DuelConfig", "Duel-Max-Duration-Seconds", 2);
        List<String> out = StandInServer.run(folder, ":join Alice", ":join Bob",
                ":as Alice", "/sect create Azure AZS", ":wait 1.5", "/sect", ":click #InviteButton", ":close",
                ":as Bob", "/sect join Azure", ":wait 1.5", "/sect tournament status", ":wait 4", "/sect tournament status");
        // Nothing before Bob's join may announce a tournament, since Alice alone is not enough.
        assertNotPrinted(out.subList(0, out.indexOf("> /sect join Azure")), "tournament begins");
        List<String> bob = told(out, "Bob");
        assertPrinted(bob, "A sect tournament begins with 2 contenders!");
        assertPrinted(bob, "Tournament round 1: 2 contenders remain.");
        // The timed-out duel is void: neither advances, nobody is crowned, and the next one waits a day.
        assertPrinted(bob, "both fall; neither advances.");
        assertPrinted(bob, "The tournament ends with no champion.");
        // The last two lines answer the final status command after the void duel.
        assertEquals(List.of("No tournament is under way.", "The next tournament may begin in 23h 59m."), bob.subList(bob.size() - 2, bob.size()));
    }

    @Test
    void aHallShinesTheBeaconOfItsVeinUntilItsSectFliesABanner() throws Exception {
        Path folder = hallFolder("sect-beacon");
        // A dragon chance of 10 gives a dragon vein here, and its beacon shows every second.
        StandInServer.set(folder, "SpiritVeinConfig", "Spirit-Vein-Dragon-Chance", 10.0);
        StandInServer.set(folder, "SectConfig", "Sect-Hall-Beacon-Interval-Seconds", 1.0);
        // A plugin of the tests' own offers the "jade" banner.
        Files.createDirectories(folder.resolve("mods/SectBanner"));
        // The manifest names the banner plugin class so that the server loads it from mods.
        Files.writeString(folder.resolve("mods/SectBanner/manifest.json"),
                "{\"Group\": \"Test\", \"Name\": \"SectBanner\", \"Version\": \"1.0.0\", \"Main\": \"plugin.siren.SectBannerPlugin\"}");
        // Alice claims the hall, and 1.2 seconds give the beacon one pulse before she types "jade"
        // in the banner row; another 1.2 seconds follow.
        List<String> out = StandInServer.run(folder, ":join Alice", ":wait 1.5", "/sect create Azure AZS",
                "/sect", ":click #ClaimHallButton", ":wait 1.2", ":click #BannerRow #Input jade", ":close", ":wait 1.2");
        // The banner click splits the output: the vein's beacon before it, the banner's after.
        int banner = out.indexOf("> :click #BannerRow #Input jade");
        assertPrinted(out.subList(0, banner), "[particle] Cultivation_HallBeaconDragon at 16.5 64.0 16.5");
        assertPrinted(out.subList(banner, out.size()), "[particle] Test_JadeBeacon at 16.5 64.0 16.5");
    }
}
