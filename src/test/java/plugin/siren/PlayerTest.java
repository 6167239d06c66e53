/*
 * Tests, through scripted StandInServer sessions, a player's join and rejoin, the corner and
 * inventory HUDs, kills and duels with their Qi and karma, and the cultivation placeholders, plain
 * and relational. Each script acts as one player at a time, switching with :join or :as. It then
 * checks the echoed commands, what each player was told, the HUD and particle lines, and the
 * values that :papi and :papirel print.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.StandInServer.assertNotPrinted;
import static plugin.siren.StandInServer.assertPrinted;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A player's join and leave, the corner and inventory HUDs, death, and the placeholders. */
class PlayerTest {

    @Test
    void aJoiningPlayerIsSetUpSeesTheHudMeditatesUntilMovedAndKeepsTheQiAcrossARejoin() {
        Path folder = StandInServer.folder("player-join");
        // Six seconds of meditation gather some Qi before the teleport moves Alice and breaks it;
        // the qi placeholder is read before she leaves and after she rejoins, so equal values show
        // the Qi was saved and reloaded.
        List<String> out = StandInServer.run(folder, ":join Alice", ":entities", "/cultivation meditate", ":wait 6",
                ":tp 5 64 5", ":wait 1", ":papi qi=%cultivation_qi%", ":leave Alice", ":join Alice", ":papi qi=%cultivation_qi%");
        // Alice, the only player, is entity #1, and her line must name the cultivation components
        // her join adds.
        assertTrue(out.stream().anyMatch(line -> line.startsWith("[entity] #1 Alice")
                && line.contains(" Cultivation ") && line.contains(" CultivationStateComponent ") && line.contains(" SkillTree ")
                && line.contains(" MeridianInjury ") && line.contains(" CultivationSettings ")), String.join("\n", out));
        assertPrinted(out, "[hud Alice] Hud/Cultivation/CultivationHud.ui");
        assertPrinted(out, "#CultivationHud #RealmLabel.TextSpans = Body Refinement, Early Stage");
        assertPrinted(out, "[to Alice] You moved; your meditation is broken.");
        List<String> qi = out.stream().filter(line -> line.startsWith("[papi] qi=")).toList();
        assertEquals(2, qi.size(), String.join("\n", out));
        assertTrue(Float.parseFloat(qi.get(0).substring("[papi] qi=".length())) > 0f, qi.get(0));
        assertEquals(qi.get(0), qi.get(1));
    }

    @Test
    void killingAPlayerWeighsOnTheKillersKarmaAndAFarmedKillPaysNoQi() {
        Path folder = StandInServer.folder("player-death");
        // Setting Pk-Min-Victim-Realm to 0 lets kills of a first-realm player like Bob count.
        StandInServer.set(folder, "DaoConfig", "Pk-Min-Victim-Realm", 0);
        List<String> out = StandInServer.run(folder, ":join Alice", ":join Bob", ":as Alice", ":hit Bob 1000",
                ":papi karma=%cultivation_karma%", ":as Bob", ":respawn", ":as Alice", ":hit Bob 1000",
                ":papi karma=%cultivation_karma%");
        List<String> karma = out.stream().filter(line -> line.startsWith("[papi] karma=")).toList();
        // The first kill tips Alice onto the Devil Path (a kill is a Yin deed), so the farmed repeat costs 25 x 1.5.
        assertEquals(List.of("[papi] karma=8", "[papi] karma=45.5"), karma, String.join("\n", out));
        // Only the first kill pays Qi, so the devour message appears once.
        assertEquals(1, StandInServer.told(out, "Alice").stream().filter(line -> line.startsWith("You devour the fallen's essence")).count());
    }

    @Test
    void placeholdersResolveThePlayersCultivationAndTheLeaderboard() {
        Path folder = StandInServer.folder("player-papi");
        List<String> out = StandInServer.run(folder, ":join Alice op", "/cultivation admin setlevel 5",
                ":papi %cultivation_rank%|%cultivation_level%|%cultivation_realm_index%|%cultivation_qi_required%"
                        + "|%cultivation_race%|%cultivation_path%|%cultivation_in_sect%|%cultivation_top_name_1%"
                        + "|%cultivation_top_name_2%|%cultivation_bogus%");
        // Alice is the only player, so the second leaderboard name resolves empty and the unknown
        // placeholder stays as written.
        assertPrinted(out, "[papi] Qi Condensation Middle|5|2|1152.81|Human|Unaligned|no|Alice||%cultivation_bogus%");
    }

    @Test
    void marriedCultivatorsMeditatingTogetherSeeTheirPartnerOnTheHud() {
        Path folder = StandInServer.folder("player-partner");
        // The first meditate runs as Bob, the last to join, before :as switches to Alice; the
        // six-second wait lets both HUDs show the partner.
        List<String> out = StandInServer.run(folder, ":join Alice", ":join Bob", ":marry Alice Bob",
                "/cultivation meditate", ":as Alice", "/cultivation meditate", ":wait 6");
        assertPrinted(out, "[to Alice] You cultivate alongside your Dao partner Bob.");
        assertPrinted(out, "#CultivationHud #PartnerLabel.TextSpans = Cultivating with Bob");
        assertPrinted(out, "#CultivationHud #PartnerLabel.TextSpans = Cultivating with Alice");
    }

    @Test
    void theOpenInventoryTakesTheCornerHudsPlaceWhichComesBackOnlyWhileThePlayerKeepsItOn() {
        Path folder = StandInServer.folder("player-inventory");
        // Each :inventory opens or closes the inventory window, with a short wait between; the
        // settings page at #NavRail[4] turns the corner HUD off before the second open and close.
        List<String> out = StandInServer.run(folder, ":join Alice", ":inventory", ":wait 0.3", ":inventory", ":wait 0.3",
                "/cultivation", ":click #NavRail[4] #NavButton", ":click #HudToggle #CheckBox false", ":close",
                ":inventory", ":wait 0.3", ":inventory", ":wait 0.3");
        int settings = out.indexOf("> /cultivation");
        List<String> before = out.subList(0, settings);
        List<String> after = out.subList(settings, out.size());
        assertPrinted(before, "[hud Alice] Hud/Cultivation/CultivationInventoryHud.ui");
        assertPrinted(before, "#InvStage.TextSpans = Early Stage (level 0)");
        // The corner HUD must be shown again after the inventory window closes.
        assertPrinted(before.subList(before.indexOf("[window Alice] closed PocketCrafting"), before.size()),
                "[hud Alice] Hud/Cultivation/CultivationHud.ui");
        // With the HUD turned off in the settings, closing the inventory leaves the corner empty.
        assertPrinted(after, "[hud Alice] Hud/Cultivation/CultivationInventoryHud.ui");
        // Closing now removes the inventory HUD and draws nothing in its place.
        assertPrinted(after, "[hud Alice] removed plugin.siren:cultivation_inventory_hud");
        assertNotPrinted(after, "[hud Alice] Hud/Cultivation/CultivationHud.ui");
    }

    @Test
    void relationalPlaceholdersCompareTwoPlayersSectsAndRealms() {
        Path folder = StandInServer.folder("player-papirel");
        String all = "%rel_cultivation_same_sect%|%rel_cultivation_sect_relation%|%rel_cultivation_realm_difference%"
                + "|%rel_cultivation_higher_realm%|%rel_cultivation_dueling%|%rel_cultivation_bogus%";
        // Bob founds Crimson and Alice, raised to level 5, founds Azure, while Carol joins no
        // sect. Read from Alice, Bob is in another sect, a rival, 5 apart and not duelling, and
        // Carol's relation is none; from Bob the difference turns to -5.
        List<String> out = StandInServer.run(folder, ":join Alice op", ":join Bob", ":join Carol",
                ":as Bob", "/sect create Crimson CRM", ":as Alice", "/cultivation admin setlevel 5", "/sect create Azure AZS",
                ":papirel Bob " + all, ":papirel Carol %rel_cultivation_sect_relation%",
                ":as Bob", ":papirel Alice %rel_cultivation_realm_difference%|%rel_cultivation_higher_realm%");
        assertPrinted(out, "[papi] no|rival|5|yes|no|%rel_cultivation_bogus%");
        assertPrinted(out, "[papi] none");
        assertPrinted(out, "[papi] -5|no");
    }

    @Test
    void aWageredDuelIsChallengedAcceptedAndItsWagerPaidByTheLoserOnHisDeath() {
        Path folder = StandInServer.folder("player-duel-wager");
        // Bob, an operator, sets his own Qi to 100. Alice first tries to challenge herself, then
        // challenges him for 40; once he accepts, her 5000 blow kills him and his Qi falls to 100
        // - 40 = 60.
        List<String> out = StandInServer.run(folder, ":join Alice", ":join Bob op", "/cultivation admin setqi 100",
                ":as Alice", "/cultivation duel challenge Alice", "/cultivation duel challenge Bob 40",
                ":as Bob", "/cultivation duel accept Alice", ":as Alice", ":hit Bob 5000", ":as Bob", ":papi qi=%cultivation_qi%");
        assertPrinted(out, "[to Alice] You cannot duel yourself.");
        assertPrinted(out, "[to Bob] Alice challenges you to a duel for 40 Qi.");
        assertPrinted(out, "[to Alice] Your duel with Bob begins.");
        assertPrinted(out, "[to Alice] You won the duel and 40 Qi.");
        assertPrinted(out, "[papi] qi=60");
    }

    @Test
    void deathInATournamentDuelSettlesItForTheKillerAndTheRespawnedPlayerSitsAtTheSpawnPoint() {
        Path folder = StandInServer.folder("player-duel-death");
        // Alice founds Azure and invites from the sect page so Bob can join; the tournament then
        // puts them in a duel. Alice moves to 10 64 10 before Bob kills her, so the Qi particle at
        // 0 64 0 after her respawn places her at the spawn point, not where she fell.
        List<String> out = StandInServer.run(folder, ":join Alice", ":join Bob",
                ":as Alice", "/sect create Azure AZS", "/sect", ":click #InviteButton", ":close",
                ":as Bob", "/sect join Azure", ":as Alice", "/sect tournament start",
                ":papirel Bob %rel_cultivation_dueling%|%rel_cultivation_same_sect%|%rel_cultivation_sect_relation%",
                ":tp 10 64 10", ":as Bob", ":hit Alice 1000",
                ":as Alice", ":papirel Bob %rel_cultivation_dueling%", ":respawn", "/cultivation meditate", ":wait 1.2");
        assertPrinted(out, "[papi] yes|yes|same");
        assertPrinted(out, "[to Bob] You slew Alice and won the duel.");
        assertPrinted(out, "[to Alice] You fell to Bob and lost the duel.");
        assertPrinted(out, "[to Alice] Bob is crowned tournament champion");
        assertPrinted(out, "[papi] no");
        int respawn = out.indexOf("> :respawn");
        assertPrinted(out.subList(respawn, out.size()), "[to Alice] You sit and draw the Qi of heaven and earth.");
        assertPrinted(out.subList(respawn, out.size()), "[particle] Cultivation_QiGathering at 0.0 64.0 0.0");
    }
}
