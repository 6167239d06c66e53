/*
 * Runs scripted sessions through StandInServer.run and checks what the plugin tells players about
 * techniques: the list, use and cooldown, fusion checks, a charged beam's Qi drain, hotkey presets
 * and manuals read from hand. Each test takes its own folder from StandInServer.folder, feeds
 * commands and colon-prefixed directives in order, then asserts on printed lines or on the player
 * JSON read back through LiveServer.
 */
package plugin.siren;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static plugin.siren.StandInServer.assertPrinted;
import static plugin.siren.StandInServer.told;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** /cultivation technique: the list, use with its cooldown, charged techniques, and fusions. */
class TechniqueTest {

    @Test
    void techniquesAreListedUsedAndCooledDown() {
        // The assertions rely on this order: the list and the first uses come before any level, Qi
        // or grant, so Alice knows nothing yet; after the admin steps, the first use fires and the
        // one straight after it meets the cooldown.
        List<String> alice = told(StandInServer.run(StandInServer.folder("technique"), ":join Alice op",
                "/cultivation technique", "/cultivation technique use cloud_step", "/cultivation technique use nosuch",
                "/cultivation admin setlevel 5", "/cultivation admin setqi 500",
                "/cultivation admin granttechnique cloud_step", "/cultivation technique use cloud_step",
                "/cultivation technique use cloud_step"), "Alice");
        assertPrinted(alice, "Cloud Step (Qi Condensation) - not learned: beyond your path for now");
        // The list is read before the grant, so the known count is still 0.
        assertPrinted(alice, "Known: 0 of 35.");
        assertPrinted(alice, "You have not learned Cloud Step.");
        assertPrinted(alice, "No technique by that name.");
        assertPrinted(alice, "You walk on clouds for");
        assertPrinted(alice, "Cloud Step is ready in");
    }

    @Test
    void fusionNeedsAKnownIdAndBothParents() {
        List<String> alice = told(StandInServer.run(StandInServer.folder("technique-fusion"), ":join Alice",
                "/cultivation technique fusions", "/cultivation technique fuse nosuch",
                "/cultivation technique fuse thunderous_blade_requiem"), "Alice");
        // Index 0 means the fusion list header is the first line told to Alice after she joins.
        assertEquals("Technique fusions:", alice.get(0));
        assertPrinted(alice, "[thunderous_blade_requiem] Sword Qi Slash + Nine Heavens Thunder Palm = Thunderous Blade Requiem");
        assertPrinted(alice, "No fusion by that id.");
        // Alice is never granted either parent, so fusing a real id fails on the parent check, and
        // that refusal is the last line she is told.
        assertEquals("You must know both Sword Qi Slash and Nine Heavens Thunder Palm.", alice.get(alice.size() - 1));
    }

    @Test
    void aChargeDrainsQiScattersWhenTheCasterMovesAndFiresWhenTheQiRunsOut() {
        // Alice charges for a second, then the teleport moves her and scatters the charge before
        // the Qi placeholder is read. Bob charges the same way, but dropping his Qi to 1 runs the
        // drain out, so his beam fires and hits nothing.
        List<String> out = StandInServer.run(StandInServer.folder("technique-charge"),
                ":join Alice op", "/cultivation admin setlevel 27", "/cultivation admin setqi 5000",
                "/cultivation admin granttechnique qi_beam", "/cultivation technique use qi_beam", ":wait 1",
                ":tp 10 64 10", ":wait 0.5", ":papi %cultivation_qi%", "/cultivation technique use qi_beam",
                ":join Bob op", "/cultivation admin setlevel 27", "/cultivation admin setqi 5000",
                "/cultivation admin granttechnique qi_beam", "/cultivation technique use qi_beam", ":wait 1",
                "/cultivation admin setqi 1", ":wait 0.5");
        List<String> alice = told(out, "Alice");
        assertPrinted(alice, "You were disturbed; the Qi for Qi Beam scatters.");
        assertPrinted(alice, "Qi Beam is ready in");
        // 45 Qi to begin, then 14 a second while it gathered.
        float qi = Float.parseFloat(out.stream().filter(line -> line.startsWith("[papi] ")).findFirst().orElseThrow().substring(7));
        // One second of gathering from 5000 leaves 5000 - 45 - 14 = 4941; the open bounds allow
        // for tick timing.
        assertTrue(qi > 4920f && qi < 4950f, String.join("\n", out));
        assertPrinted(told(out, "Bob"), "Qi beam strikes nothing.");
    }

    @Test
    void hotkeyPresetsAreAddedUpToTheCapRenamedAndRemovedButNeverTheLast() {
        Path folder = StandInServer.folder("technique-presets");
        List<String> out = StandInServer.run(folder, ":join Alice", "/cultivation technique preset add Fire",
                "/cultivation technique preset rename Blaze", "/cultivation technique preset add Two",
                "/cultivation technique preset add Three", "/cultivation technique preset remove",
                "/cultivation technique preset remove", "/cultivation technique preset remove");
        // Alice starts with one preset, so adding Fire makes 2 of 3, and the rename acts on the
        // preset in use. Three is refused at the cap of 3. Each remove drops the preset in use,
        // Two then Blaze, and the last remove is refused.
        assertEquals(List.of("Hotkey preset in use: Fire (2 of 3).", "Hotkey preset in use: Blaze (2 of 3).",
                "Hotkey preset in use: Two (3 of 3).", "You already have 3 presets.", "Hotkey preset in use: Blaze (2 of 3).",
                "Hotkey preset in use: Preset 1 (1 of 3).", "Your last preset cannot be deleted."),
                told(out, "Alice").stream().filter(line -> line.contains("preset")).toList());
    }

    @Test
    void aManualInHandIsReadIntoANodeOrATechniqueAndOneTeachingNothingNewIsKept() {
        Path folder = StandInServer.folder("technique-manual");
        // ':slot 1' makes the last read use the Qi Barrier manual rather than the Iron Sinew one
        // still carried.
        List<String> out = StandInServer.run(folder, ":join Alice", ":give Cultivation_Manual_IronSinew", ":use Cultivation_ReadManual",
                ":give Cultivation_Manual_IronSinew", ":use Cultivation_ReadManual",
                ":give Cultivation_Manual_QiBarrier", ":slot 1", ":use Cultivation_ReadManual");
        assertPrinted(out, "[to Alice] You study the manual and master Health 1.");
        assertPrinted(out, "[to Alice] You already know what this manual teaches.");
        assertPrinted(out, "[to Alice] You study the manual and learn Qi Barrier.");
        JsonObject alice = LiveServer.player(folder, "Alice");
        // Of the two Iron Sinew manuals given, one was used up by the read that taught Health 1;
        // the one that taught nothing is kept.
        assertEquals(1, LiveServer.carried(alice, "Cultivation_Manual_IronSinew"));
        assertEquals(0, LiveServer.carried(alice, "Cultivation_Manual_QiBarrier"));
    }
}
