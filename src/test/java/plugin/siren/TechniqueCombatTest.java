/*
 * Checks techniques cast by command and by bound keys, their effect on hits between players, and
 * Sword Flight's Qi drain. Each test runs one session of console lines. The after helper cuts out
 * what followed a given console echo, ignoring particle lines. The entities helper picks :entities
 * lines holding a text. Because after finds an echo with indexOf, repeated commands are written
 * differently, such as "tech" for "technique", altered case or ":entities again", so that each
 * echo is unique.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.StandInServer.assertNotPrinted;
import static plugin.siren.StandInServer.assertPrinted;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Techniques cast by command and by bound keys, their buffs in the damage pipeline, and Sword Flight. */
class TechniqueCombatTest {

    /** The lines printed after a console line, up to the next one, but for the particles that periodic systems draw meanwhile. */
    private static List<String> after(List<String> output, String line) {
        // indexOf needs the whole echoed line to match and returns the first match, so a console
        // line typed twice identically would always resolve to its first occurrence.
        int start = output.indexOf("> " + line);
        // A console line missing from the echoes fails here, rather than giving an empty or wrong
        // slice.
        assertTrue(start >= 0, "no console line " + line);
        int end = start + 1;
        while (end < output.size() && !output.get(end).startsWith("> ")) end++;
        // Particle lines can appear between any two commands, so they are dropped to keep the
        // exact-list assertions stable.
        return output.subList(start + 1, end).stream().filter(printed -> !printed.startsWith("[particle] ")).toList();
    }

    /** The :entities line of a player, or of every entity whose line holds the text. */
    private static List<String> entities(List<String> lines, String text) {
        // Callers wrap a name in spaces, as in " Carol ", so that a name does not also match
        // inside a longer word on the line.
        return lines.stream().filter(line -> line.startsWith("[entity]") && line.contains(text)).toList();
    }

    @Test
    void techniqueUseCastsOnlyWhenLearnedInRealmWithQiAndOffCooldown() {
        // The casts run through every refusal in turn: unknown name, not learned, realm too low,
        // not enough Qi. The fifth succeeds, and the last is refused by cooldown. "iron_body",
        // "Iron_Body" and "IRON_BODY" all resolve to the same technique, which also keeps each
        // echo distinct.
        List<String> output = StandInServer.run(StandInServer.folder("technique-use"),
                ":join Alice op",
                "/cultivation technique use no_such_art",
                "/cultivation technique use iron_body",
                "/cultivation admin granttechnique iron_body",
                "/cultivation tech use iron_body",
                "/cultivation admin setlevel 30",
                "/cultivation technique use Iron_Body",
                "/cultivation admin setqi 500",
                "/cultivation technique use IRON_BODY",
                ":papi %cultivation_qi%",
                "/cultivation tech use IRON_BODY");
        assertEquals(List.of("[to Alice] No technique by that name."), after(output, "/cultivation technique use no_such_art"));
        assertEquals(List.of("[to Alice] You have not learned Iron Body."), after(output, "/cultivation technique use iron_body"));
        assertEquals(List.of("[to Alice] Your realm is too low for Iron Body."), after(output, "/cultivation tech use iron_body"));
        // At level 30 with no Qi set, the cast fails on its 25 Qi cost.
        assertEquals(List.of("[to Alice] Iron Body needs 25 Qi."), after(output, "/cultivation technique use Iron_Body"));
        assertEquals(List.of("[to Alice] Your body turns to iron: 52% less damage for 10s."),
                after(output, "/cultivation technique use IRON_BODY"));
        // 500 Qi minus the 25 spent on the cast leaves 475.
        assertEquals(List.of("[papi] 475"), after(output, ":papi %cultivation_qi%"));
        assertEquals(List.of("[to Alice] Iron Body is ready in 20s."), after(output, "/cultivation tech use IRON_BODY"));
    }

    /**
     * The bind page is set up so that the first bind's default combo of Alt + 6 casts Iron Body, Q
     * is bound to Qi Barrier, and one menu bind uses KEY_6 to open settings. A second menu bind
     * opens the skill tree. The keys are then pressed after the page is closed.
     */
    @Test
    void boundKeysCastTechniquesAndOpenMenuPages() {
        List<String> output = StandInServer.run(StandInServer.folder("technique-keys"),
                ":join Alice op",
                "/cultivation admin setlevel 30",
                "/cultivation admin setqi 500",
                "/cultivation admin granttechnique iron_body",
                "/cultivation admin granttechnique qi_barrier",
                "/cultivation",
                ":click #NavRail[5] #NavButton",
                ":click #BindList[0] #TechniqueRow #Input iron_body",
                ":click #BindList[1] #KeyRow #Input Q",
                ":click #BindList[1] #TechniqueRow #Input qi_barrier",
                // A menu bind on the same combo as a technique loses to it; one of its own opens its page.
                ":click #MenuBindList[0] #KeyRow #Input KEY_6",
                ":click #MenuBindList[0] #TechniqueRow #Input settings",
                ":click #MenuBindList[1] #TechniqueRow #Input skilltree",
                ":close",
                ":key NONE 6",
                ":key ALT 6",
                ":key ALT Q",
                ":key ALT 2");
        assertPrinted(output, "#StatusList[0] #Combo.Text = Alt + 6");
        // Without the Alt modifier, 6 triggers nothing.
        assertEquals(List.of(), after(output, ":key NONE 6"));
        assertEquals(List.of("[to Alice] Your body turns to iron: 52% less damage for 10s."), after(output, ":key ALT 6"));
        // Q, E and R stay off while Technique-Hotkeys-QER-Enabled is false.
        assertEquals(List.of(), after(output, ":key ALT Q"));
        // Alt + 2 is the skill-tree menu bind's combo, so its page is the first thing printed.
        assertTrue(after(output, ":key ALT 2").getFirst().startsWith("[page Alice] Pages/Cultivation/SkillTreePage.ui"),
                String.join("\n", output));
        // The settings menu bind shares Alt + 6 with Iron Body and never opens its page.
        assertNotPrinted(output, "CultivationSettingsPage.ui");
    }

    @Test
    void hitsPassThroughIronBodyAndQiBarrier() {
        // Bob, who is not an operator, is the attacker. Alice casts Iron Body and Qi Barrier
        // before taking two blows of 290 and 289; Carol, at the same level, has neither.
        List<String> output = StandInServer.run(StandInServer.folder("technique-combat"),
                ":join Bob",
                ":join Carol op",
                "/cultivation admin setlevel 30",
                ":join Alice op",
                "/cultivation admin setlevel 30",
                "/cultivation admin setqi 500",
                "/cultivation admin granttechnique iron_body",
                "/cultivation admin granttechnique qi_barrier",
                "/cultivation technique use iron_body",
                "/cultivation technique use qi_barrier",
                ":as Bob",
                ":hit Alice 290",
                ":hit Alice 289",
                ":hit Carol 290",
                ":entities");
        // Carol (208 health) falls to the blow; Alice's Iron Body halves it and her barrier of 150 takes the rest,
        // breaking on the second blow. (Carol is hit last: a kill sets Bob on the Devil Path, which adds damage.)
        assertNotPrinted(after(output, ":hit Alice 290"), "barrier shatters");
        // With 52% less damage, 290 becomes 139.2, which the 150 barrier absorbs with 10.8 left.
        // The next blow of 289 becomes about 138.7, which breaks it, and the shatter message
        // appears once.
        assertEquals(1, after(output, ":hit Alice 289").stream().filter(line -> line.equals("[to Alice] Your Qi barrier shatters!")).count());
        List<String> entities = after(output, ":entities");
        // The DeathComponent on Carol's entity line marks her as dead.
        assertTrue(entities(entities, " Carol ").getFirst().contains("DeathComponent"), String.join("\n", entities));
        assertTrue(!entities(entities, " Alice ").getFirst().contains("DeathComponent"), String.join("\n", entities));
    }

    @Test
    void aKillByAnElementalTechniqueGrowsThatElementsAffinity() {
        Path folder = StandInServer.folder("technique-element-kill");
        // Alice's saved Dao component is seeded with EARTH as her chosen element before she first
        // joins.
        PlayerFiles.save(folder, "Alice", "{\"Dao\": {\"ChosenElement\": \"EARTH\"}}");
        // The fox is worn down by a 25-damage hit so that the Mountain Press cast lands the kill.
        StandInServer.run(folder, ":join Alice op", "/cultivation admin setlevel 12", "/cultivation admin setqi 500",
                "/cultivation admin granttechnique mountain_press", ":spawn Fox", ":hit #2 25",
                "/cultivation technique use mountain_press");
        JsonObject dao = JsonParser.parseString(PlayerFiles.read(folder, "Alice")).getAsJsonObject().getAsJsonObject("Dao");
        // Affinities are saved as ELEMENT:value, and one kill leaves EARTH at 1.0.
        assertEquals("EARTH:1.0", dao.get("Affinities").getAsString());
    }

    @Test
    void swordFlightRidesASwordThatDrainsQiUntilLandingOrRunningDry() {
        // Bob starts flying with only 5 Qi, and Alice with 500. After 3.1 seconds Bob has run dry,
        // and Alice's second use steps her down.
        List<String> output = StandInServer.run(StandInServer.folder("technique-flight"),
                ":join Bob op",
                "/cultivation admin setlevel 30",
                "/cultivation admin setqi 5",
                "/cultivation admin granttechnique sword_flying",
                ":join Alice op",
                "/cultivation admin setlevel 30",
                "/cultivation admin setqi 500",
                "/cultivation admin granttechnique sword_flying",
                "/cultivation technique use sword_flying",
                ":as Bob",
                "/cultivation tech use sword_flying",
                ":entities",
                ":wait 3.1",
                ":as Alice",
                "/cultivation tech use Sword_Flying",
                ":papi %cultivation_qi%",
                ":entities again");
        assertPrinted(output, "[to Alice] Your sword rises beneath you. You fly!");
        // Two flights are active, so two NPCEntity lines are expected, one sword each.
        assertEquals(2, entities(after(output, ":entities"), "NPCEntity").size());
        assertPrinted(output, "[to Bob] Your Qi runs dry; your sword descends.");
        assertEquals(List.of("[to Alice] You step down from your sword."), after(output, "/cultivation tech use Sword_Flying"));
        // After both landings, no NPCEntity remains.
        assertEquals(List.of(), entities(after(output, ":entities again"), "NPCEntity"));
        // 6 Qi a second, 5% less per realm above the first: 4.2 a second at Void Refinement.
        float qi = Float.parseFloat(after(output, ":papi %cultivation_qi%").getFirst().substring("[papi] ".length()));
        // 4.2 is 6 × 0.7. At 4.2 a second, Bob's 5 Qi lasts about 1.2 s, well inside the
        // 3.1-second wait. Alice's Qi must lie between 500 − 5 × 4.2 = 479 and 500 − 2 × 4.2 +
        // 0.01 = 491.61, that is, between two and five seconds' worth of drain.
        assertTrue(qi < 500f - 2 * 4.2f + 0.01f && qi > 500f - 5 * 4.2f, String.valueOf(qi));
    }
}
