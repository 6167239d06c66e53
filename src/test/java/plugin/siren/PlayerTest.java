package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.StandInServer.assertPrinted;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A player's join and leave, the corner HUD, death, and the placeholders. */
class PlayerTest {

    @Test
    void aJoiningPlayerIsSetUpSeesTheHudMeditatesUntilMovedAndKeepsTheQiAcrossARejoin() {
        Path folder = StandInServer.folder("player-join");
        List<String> out = StandInServer.run(folder, ":join Alice", ":entities", "/cultivation meditate", ":wait 6",
                ":tp 5 64 5", ":wait 1", ":papi qi=%cultivation_qi%", ":leave Alice", ":join Alice", ":papi qi=%cultivation_qi%");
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
        StandInServer.set(folder, "DaoConfig", "Pk-Min-Victim-Realm", 0);
        List<String> out = StandInServer.run(folder, ":join Alice", ":join Bob", ":as Alice", ":hit Bob 1000",
                ":papi karma=%cultivation_karma%", ":as Bob", ":respawn", ":as Alice", ":hit Bob 1000",
                ":papi karma=%cultivation_karma%");
        List<String> karma = out.stream().filter(line -> line.startsWith("[papi] karma=")).toList();
        // The first kill tips Alice onto the Devil Path (a kill is a Yin deed), so the farmed repeat costs 25 x 1.5.
        assertEquals(List.of("[papi] karma=8", "[papi] karma=45.5"), karma, String.join("\n", out));
        assertEquals(1, StandInServer.told(out, "Alice").stream().filter(line -> line.startsWith("You devour the fallen's essence")).count());
    }

    @Test
    void placeholdersResolveThePlayersCultivationAndTheLeaderboard() {
        Path folder = StandInServer.folder("player-papi");
        List<String> out = StandInServer.run(folder, ":join Alice op", "/cultivation admin setlevel 5",
                ":papi %cultivation_rank%|%cultivation_level%|%cultivation_realm_index%|%cultivation_qi_required%"
                        + "|%cultivation_race%|%cultivation_path%|%cultivation_in_sect%|%cultivation_top_name_1%"
                        + "|%cultivation_top_name_2%|%cultivation_bogus%");
        assertPrinted(out, "[papi] Qi Condensation Middle|5|2|1152.81|Human|Unaligned|no|Alice||%cultivation_bogus%");
    }

    @Test
    void marriedCultivatorsMeditatingTogetherSeeTheirPartnerOnTheHud() {
        Path folder = StandInServer.folder("player-partner");
        List<String> out = StandInServer.run(folder, ":join Alice", ":join Bob", ":marry Alice Bob",
                "/cultivation meditate", ":as Alice", "/cultivation meditate", ":wait 6");
        assertPrinted(out, "[to Alice] You cultivate alongside your Dao partner Bob.");
        assertPrinted(out, "#CultivationHud #PartnerLabel.TextSpans = Cultivating with Bob");
        assertPrinted(out, "#CultivationHud #PartnerLabel.TextSpans = Cultivating with Alice");
    }
}
